/*
 * Supplies per-model application settings read from the default SharedPreferences, with built-in
 * defaults for absent keys and fixed values for the rest. setModel fills those preferences: it
 * clears a fixed key list, then copies the values for the chosen model's entry found through
 * ZipUtil. Numeric settings are stored as strings and parsed with Integer.parseInt, so a
 * non-numeric stored value throws NumberFormatException. listModel supplies the entries setModel
 * searches.
 */
package com.obtevia.enigma;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obtevia.enigma.entity.TemperatureConstant;
import com.obtevia.enigma.entity.modelList;

import java.util.ArrayList;
import java.util.Map;

public class EnigmaBasicApplication extends BaseApplication {

	@Override
	public boolean isTrial() {
		return false;
	}
	@Override	
	public String getModel() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Null when no model has been set, which showTemperature checks.
		return sharedPreferences.getString("enigma_model", null);
	}
	
	@Override	
	public String getModelName() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Falls back to "FREE TRIAL" when no model name is stored.
		return sharedPreferences.getString("model_name", "FREE TRIAL");

	}

	@Override	
	public String getEnigmaType() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		return sharedPreferences.getString("enigma_type", null);
	}
	@Override	
	public Boolean isMultiModel() {
	    return false;
	}


	@Override	
	public int getMaxAvailabelVersion() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults to 299 when no model has supplied a value.
		return Integer.parseInt(sharedPreferences.getString("connectMaxVersion", "299"));
	}
	@Override	
	public Boolean showPitInLimit() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Needs an exact, case-sensitive "YES". A missing key reads as "NO" and gives false.
		return sharedPreferences.getString("hasPitInLimit", "NO").equals("YES");
	}
	// tps for customize flag
	@Override	
	public int getTPS_LowDefault(){
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The TPS defaults give a low range of 0..1023 with default 0 and a high range of
		// 2048..4095 with default 2048.
		return Integer.parseInt(sharedPreferences.getString("tps_low_default", "0"));
	}
	@Override	
	public int getTPS_HiDefault(){
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		return Integer.parseInt(sharedPreferences.getString("tps_hi_default", "2048"));
	}
	@Override	
	public int getTPS_LowUnder(){
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		return Integer.parseInt(sharedPreferences.getString("tps_low_under", "0"));
	}
	@Override	
	public int getTPS_LowUpper(){
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		return Integer.parseInt(sharedPreferences.getString("tps_low_upper", "1023"));
	}
	@Override	
	public int getTPS_HiUnder(){
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		return Integer.parseInt(sharedPreferences.getString("tps_hi_under", "2048"));
	}
	@Override	
	public int getTPS_HiUpper(){
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		return Integer.parseInt(sharedPreferences.getString("tps_hi_upper", "4095"));
	}
	//Replacer
	
	@Override	
	public Boolean showReplacer(){
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		// "ALL" always gives true, and "Version" uses the stored boolean below. Any other value,
		// including the "NONE" default, gives false.
		String waterSensor = sharedPreferences.getString("hasReplacer", "NONE");
		Integer replacerVersion = Integer.valueOf(Integer.parseInt(sharedPreferences.getString("hasReplacerVersion", "0")));
		 
		if (waterSensor.equals("ALL")){
			return true;
		}else if (waterSensor.equals("Version")){
			// The firmware's flag, stored by the connection reply.
			return sharedPreferences.getBoolean("replacer", false);
		}
		return false;
	}

	//temperature
	@Override	
	public Boolean showTemperature(){
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		String waterSensor = sharedPreferences.getString("hasWaterTemperature", "NONE");
		Integer temperatureVersion = Integer.parseInt(sharedPreferences.getString("hasTemperatureVersion", "0"));
		 
		// && binds tighter than ||. The result is true if a model is set and the version is 0, or
		// if the version is positive and the "temperature" flag is set. With no model and version
		// 0 it is false.
		if(getModel() != null && temperatureVersion == 0 || temperatureVersion > 0 && sharedPreferences.getBoolean("temperature", false) ){
			return true;
		}else{
			return false;
		}
		
	}


	@Override	
	public int whichTemperature(){
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		String waterSensor = sharedPreferences.getString("hasWaterTemperature", "NONE");
		Integer temperatureVersion = Integer.parseInt(sharedPreferences.getString("hasTemperatureVersion", "0"));
		 
		// Uses the same version test without the model check. It then maps the six sensor names to
		// codes 1 to 6, for example version 0 with "oilTemperature" gives 2. Any other case
		// returns 0.
		if(temperatureVersion == 0 || temperatureVersion > 0 && sharedPreferences.getBoolean("temperature", false) ){
			if(waterSensor.equals("oilTemperature"))
			{
				return 2;
			}else if(waterSensor.equals("waterTemperature"))
			{
				return 1;
			}else if(waterSensor.equals("engineTemperature"))
			{
				return 3;
			}else if(waterSensor.equals("directOilTemperature"))
			{
				return 5;
			}else if(waterSensor.equals("directWaterTemperature"))
			{
				return 4;
			}else if(waterSensor.equals("directEngineTemperature"))
			{
				return 6;
			}	
			
			
		}
		return 0;
	}
	//resistance , an thermistor Constant 'B',absolute temperature, source voltage, max AD Value ,
	@Override	
	public TemperatureConstant getTemperatureConstant(){
		// Builds a new TemperatureConstant on each call from the named resource.
		return new TemperatureConstant(this.getApplicationContext(), "temperature-nmax");
		
	}

	//injectionsub limit SV
	@Override	
	public int getMaxInjectionSub(){
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults to 2500 here and -2500 for the minimum when no model overrides them.
		return Integer.parseInt(sharedPreferences.getString("injectionSubMax", "2500"));
	}
	//injectionsub limit MV
	@Override	
	public int getMinInjectionSub() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		return Integer.parseInt(sharedPreferences.getString("injectionSubMin", "-2500"));
	}
	
	//color injectionsub limit SV
	@Override	
	public int getMaxInjectionSubForColor(){
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		return Integer.parseInt(sharedPreferences.getString("injectionSubMaxForColor", "2500"));
	}
	//color injectionsub limit MV
	@Override	
	public int getMinInjectionSubForColor() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		return Integer.parseInt(sharedPreferences.getString("injectionSubMinForColor", "-2500"));
	}
	
	@Override	
	public int getSubFullSWHis(){
		// Fixed values, not read from preferences.
		return 100;
	}
	@Override	
	public int getSubFullSWRpm(String programDate){
		return 8500;
	}
	
	@Override	
	public Boolean showVVA() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		return sharedPreferences.getString("hasVVA", "NO").equals("YES");
	}
	
	@Override	
	public int getMinVVA() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Default range 5000..8000, which contains the fixed initial value 6000 returned by
		// getInitVVA.
		return Integer.parseInt(sharedPreferences.getString("minVVASwitch", "5000"));
	}
	@Override	
	public int getMaxVVA() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		return Integer.parseInt(sharedPreferences.getString("maxVVASwitch", "8000"));
	}
	
	@Override	
	public int getNoRevLimitHis() {
		return 10;
	}
	
	@Override	
	public int getRPMWarning() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// 0 when no model supplies a warning value.
		return Integer.parseInt(sharedPreferences.getString("RPMWarning", "0"));
	}
	
	@Override	
	public int getInitVVA() {
		return 6000;
	}

	@Override	
	public String[] getModels() {
		// A single empty entry.
		String[] model_list = {
				"",		
		};
		return model_list;
	}
	
	@Override	
	public int maxEngineRPM() {
	// Fixed at 14000 for every model.
	return 14000;
	}
	
	@Override
	public modelList[] listModel(){
		// Index 0 is always a free-trial entry with a null model, and the ZipUtil entries follow
		// shifted by one. An empty file list gives a one-element array.
		ArrayList<modelList> list = ZipUtil.fileList(this);
		modelList[] res = new modelList[list.size()+1];
		// add free trial
		res [0] = new modelList (null, getString(R.string.model_select_free_trial), null, null, null);
		for( int i = 0; i < list.size(); i++){
			res[i+1] = list.get(i);
		}
		return res;
	}

	@Override
	public void setModel(String modelName){
		int i;
		// Exactly these keys are cleared and then copied, so a key outside this list is never
		// written by setModel.
		String[] keys = {
				"enigma_model", "model_name", "enigma_type", "maker_name", "connectMinVersion"
				, "connectMaxVersion", "hasPitInLimit"
				, "hasTemperatureVersion", "hasWaterTemperature", "hasReplacer", "hasReplacerVersion"
				, "idleSync", "hasLoopback", "hasInjectionRate", "hasVVA"
				, "maxVVASwitch", "minVVASwitch", "RPMWarning"
				, "injectionSubMax", "injectionSubMin"
				, "injectionSubMaxForColor", "injectionSubMinForColor"
				, "tps_low_default", "tps_hi_default", "tps_low_under", "tps_low_upper"
				, "tps_hi_under", "tps_hi_upper"
				, "resistanceWhenThermistor25","thermistorB","absoluteTempareture","resistanceBetweenSourceAndThermistor","vMaxAfterADConversion"
				, "resistanceWhenEngineStop"
		};
		
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		
		// Clears and commits first, so no value from the previous model survives a partial copy.
		for( i = 0; i<keys.length ; i++){
			editor.remove(keys[i]);
		}
		editor.commit();
		
        if( modelName != null){
        	// The free-trial entry's null model is skipped. Only keys present in the map are
        	// written, so absent ones fall back to the getters' defaults. The method returns after
        	// the first match with data.
        	for(modelList ml : listModel()){
        		if( ml.model != null &&  ml.model.equals(modelName)){
        			Map<String, String> modelMap = ZipUtil.getModelData(ml.filename);
        			if ( modelMap != null){
        				for( i=0; i<keys.length; i++){
        					String k = keys[i];
        					if (modelMap.containsKey(k)) editor.putString(k, modelMap.get(k));
        				}
        				editor.commit();
        				return;
        			}
        		}
        	}
        }   

		// no model data found: clear the model settings
		for( i = 0; i<keys.length ; i++){
			// Reached for a null name, no matching entry or a null map. The keys are already
			// cleared, so preferences end with no model values.
			editor.remove(keys[i]);
		}
		editor.commit();
	}
	
	@Override
	public PurchaseList[] listPurchase(){
		// One fixed purchase entry.
		PurchaseList [] plist = {
			new PurchaseList("HONDA", "GYRO JBH-TD02/TA03", "ebd302")
		};
		return plist;
			
	}


	@Override
	public String getDataVersion() {
		// A fixed data version, not read from preferences.
		return "1.0";
	}
}
