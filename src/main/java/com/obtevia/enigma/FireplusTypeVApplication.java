/*
 * Supplies model-dependent configuration to BaseApplication by reading string entries from the
 * default SharedPreferences, so the selected model decides most values. setModel fills those
 * entries from the data ZipUtil returns for the chosen model, and listModel builds the list that
 * setModel searches, with a free-trial entry first. Until setModel has stored a model, or after it
 * was given null or an unknown name, every getter falls back to its built-in default. Numeric
 * settings are stored as strings, so each numeric getter parses on every call, and a stored value
 * that is not an integer makes Integer.parseInt throw NumberFormatException. A few methods return
 * constants.
 */
package com.obtevia.enigma;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obtevia.enigma.entity.TemperatureConstant;
import com.obtevia.enigma.entity.modelList;

import java.util.List;
import java.util.Map;

public class FireplusTypeVApplication extends BaseApplication {
	@Override
	public String getModel() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Null means no model is selected, and showTemperature relies on this to decide whether
		// the temperature screen appears.
		return prefs.getString("enigma_model", null);
	}

	@Override
	public String getModelName() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The default label appears whenever model_name is absent, which is the state setModel
		// leaves after a null or unmatched name.
		return prefs.getString("model_name", "FREE TRIAL");
	}

	@Override
	public Boolean isMultiModel() {
		return false;
	}

	@Override
	public String getEnigmaType() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return prefs.getString("enigma_type", null);
	}

	@Override
    public int getMaxAvailabelVersion() {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	// Defaults to 320 when the selected model data carries no connectMaxVersion.
    	return Integer.parseInt(prefs.getString("connectMaxVersion", "320"));
    }

	@Override
	public Boolean showPitInLimit() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String hasPitInLimit = prefs.getString("hasPitInLimit", "NO");
		// Only the exact string YES turns the screen on; any other value, or an absent key, gives
		// false. showVVA, showLoopback, showInjectionRate, showReplacerSync and showCoolingFanTemp
		// use the same YES test.
		if (hasPitInLimit.equals("YES"))
			return true;
		return false;
	}

	@Override
	public int getTPS_LowDefault() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return Integer.parseInt(prefs.getString("tps_low_default", "0"));
	}

	@Override
	public int getTPS_HiDefault() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Without model data the high throttle default is 2048, the same as the tps_hi_under
		// default, and the low range defaults to 0 to 1023.
		return Integer.parseInt(prefs.getString("tps_hi_default", "2048"));
	}

	@Override
	public int getTPS_LowUnder() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return Integer.parseInt(prefs.getString("tps_low_under", "0"));
	}

	@Override
	public int getTPS_LowUpper() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return Integer.parseInt(prefs.getString("tps_low_upper", "1023"));
	}

	@Override
	public int getTPS_HiUnder() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return Integer.parseInt(prefs.getString("tps_hi_under", "2048"));
	}

	@Override
	public int getTPS_HiUpper() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return Integer.parseInt(prefs.getString("tps_hi_upper", "4092"));
	}

	@Override
	public Boolean showReplacer() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String type = prefs.getString("hasReplacer", "NONE");
		Integer version = Integer.parseInt(prefs.getString("hasReplacerVersion", "0"));
		// ALL shows the replacer for every firmware, Version defers to the boolean replacer entry,
		// and NONE (the default) or any other text hides it.
		if (type.equals("ALL"))
			return true;
		else if (type.equals("Version")) {
			// The firmware's flag, stored by the connection reply.
			return prefs.getBoolean("replacer", false);
		}
		return false;
	}

	@Override
	public Boolean showTemperature() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String type = prefs.getString("hasWaterTemperature", "NONE");
		Integer version = Integer.parseInt(prefs.getString("hasTemperatureVersion", "0"));
		// Two paths give true: with hasTemperatureVersion absent or 0, any selected model shows
		// it; with a positive version, the boolean temperature entry decides. Example: version "3"
		// and temperature false give false even with a model set, and a negative version never
		// gives true.
		if ((getModel() != null && version == 0) || (version > 0 && prefs.getBoolean("temperature", false)))
			return true;
		return false;
	}

	@Override
	public int whichTemperature() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String type = prefs.getString("hasWaterTemperature", "NONE");
		Integer version = Integer.parseInt(prefs.getString("hasTemperatureVersion", "0"));
		// Unlike showTemperature, version 0 passes here without checking that a model is selected,
		// so hasWaterTemperature alone picks the code.
		if ((version == 0) || (version > 0 && prefs.getBoolean("temperature", false))) {
			// Plain types map to 1 to 3 and the direct variants to 4 to 6, pairing water with 1
			// and 4, oil with 2 and 5, engine with 3 and 6. Example: version 0 and
			// directOilTemperature give 5, while NONE or unknown text gives 0.
			if (type.equals("oilTemperature")) {
				return 2;
			} else if (type.equals("waterTemperature")) {
				return 1;
			} else if (type.equals("engineTemperature")) {
				return 3;
			} else if (type.equals("directOilTemperature")) {
				return 5;
			} else if (type.equals("directWaterTemperature")) {
				return 4;
			} else if (type.equals("directEngineTemperature")) {
				return 6;
			}
			return 0;
		} else
			return 0;
	}

	@Override
	public TemperatureConstant getTemperatureConstant(){
		// A fresh TemperatureConstant for the same fixed table is built on each call, whatever
		// model is selected.
		return new TemperatureConstant(getApplicationContext(), "temperature-nmax");
	}

	@Override
	public int getMaxInjectionSub() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return Integer.parseInt(prefs.getString("injectionSubMax", "2500"));
	}

	@Override
	public int getMinInjectionSub() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return Integer.parseInt(prefs.getString("injectionSubMin", "-7500"));
	}

	@Override
	public int getMaxInjectionSubForColor() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The ForColor bounds are stored under separate keys from injectionSubMax and
		// injectionSubMin, though both pairs default to 2500 and -7500.
		return Integer.parseInt(prefs.getString("injectionSubMaxForColor", "2500"));
	}

	@Override
	public int getMinInjectionSubForColor() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return Integer.parseInt(prefs.getString("injectionSubMinForColor", "-7500"));
	}

	@Override
	public int getMaxIgnitionSub() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return Integer.parseInt(prefs.getString("ignitionSubMax", "200"));
	}

	@Override
	public int getMinIgnitionSub() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return Integer.parseInt(prefs.getString("ignitionSubMin", "-200"));
	}

	@Override
	public int getMaxIgnitionSubForColor() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return Integer.parseInt(prefs.getString("ignitionSubMaxForColor", "200"));
	}

	@Override
	public int getMinIgnitionSubForColor() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return Integer.parseInt(prefs.getString("ignitionSubMinForColor", "-200"));
	}


	@Override
	public int getMaxIgnitionFull() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return Integer.parseInt(prefs.getString("ignitionFullMax", "700"));
	}

	@Override
	public int getMinIgnitionFull() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return Integer.parseInt(prefs.getString("ignitionFullMin", "0"));
	}

	@Override
	public int getMaxIgnitionFullForColor() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Without model data these ForColor bounds default to -200 to 200, unlike the 0 to 700
		// range of getMinIgnitionFull and getMaxIgnitionFull.
		return Integer.parseInt(prefs.getString("ignitionFullMaxForColor", "200"));
	}

	@Override
	public int getMinIgnitionFullForColor() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return Integer.parseInt(prefs.getString("ignitionFullMinForColor", "-200"));
	}

	@Override
	public int getMaxDwellAdjust() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return Integer.parseInt(prefs.getString("dwellSubMax", "100"));
	}

	@Override
	public int getMinDwellAdjust() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return Integer.parseInt(prefs.getString("dwellSubMin", "-100"));
	}

	@Override
	public int getMaxDwellSetting() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return Integer.parseInt(prefs.getString("dwellFullMax", "200"));
	}

	@Override
	public int getMinDwellSetting() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return Integer.parseInt(prefs.getString("dwellFullMin", "0"));
	}

	@Override
	public String getDwellInit() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Unlike the numeric getters this returns the raw comma-separated text, and the default is
		// a list of zeros.
		return prefs.getString("dwellFullInit", "0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0");
	}

	@Override
	public Boolean showVVA() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String hasVVA = prefs.getString("hasVVA", "NO");
		if (hasVVA.equals("YES"))
			return true;
		return false;
	}

	@Override
	public int getMinVVA() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return Integer.parseInt(prefs.getString("minVVASwitch", "5000"));
	}

	@Override
	public int getMaxVVA() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return Integer.parseInt(prefs.getString("maxVVASwitch", "8000"));
	}

	@Override
	public int getRPMWarning() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return Integer.parseInt(prefs.getString("RPMWarning", "0"));
	}

	@Override
	public Boolean showLoopback() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String hasLoopback = prefs.getString("hasLoopback", "NO");
		if (hasLoopback.equals("YES"))
			return true;
		return false;
	}

    @Override
    public Boolean showInjectionRate() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String hasLoopback = prefs.getString("hasInjectionRate", "NO");
		if (hasLoopback.equals("YES"))
			return true;
		return false;
	}

    @Override
    public Boolean showReplacerSync() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String hasLoopback = prefs.getString("idleSync", "NO");
		if (hasLoopback.equals("YES"))
			return true;
		return false;
	}

    @Override
    public int getIgnitionFullInit() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return Integer.parseInt(prefs.getString("ignitionFullInit", "0"));
	}

    @Override
    public int getMinRevLimit() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The rev-limit range defaults to 5000 to 16000, the upper end equal to maxEngineRPM.
		return Integer.parseInt(prefs.getString("revLimitMin", "5000"));
	}

    @Override
    public int getMaxRevLimit() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return Integer.parseInt(prefs.getString("revLimitMax", "16000"));
	}

	@Override
	public int getMinPitInLimit() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return Integer.parseInt(prefs.getString("pitInLimitMin", "4000"));
	}

	@Override
	public int getMaxPitInLimit() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return Integer.parseInt(prefs.getString("pitInLimitMax", "9000"));
	}

    @Override
    public Boolean showCoolingFanTemp() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String hasLoopback = prefs.getString("hasCoolingFanTemp", "NO");
		if (hasLoopback.equals("YES"))
			return true;
		return false;
	}

    @Override
    public int getMinCoolingFanTemp() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return Integer.parseInt(prefs.getString("coolingFanTempMin", "600"));
	}

    @Override
    public int getInitCoolingFanTemp() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return Integer.parseInt(prefs.getString("coolingFanTempStandard", "1000"));
	}

    @Override
    public int getMaxCoolingFanTemp() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return Integer.parseInt(prefs.getString("coolingFanTempMax", "1200"));
	}

	@Override
	public modelList[] listModel() {
		// Slot 0 is reserved, so the array is one longer than the file list: three model files
		// give four entries.
		List<modelList> listModel = ZipUtil.fileList(this);
		modelList[] list = new modelList[listModel.size()+1];
		// The placeholder has a null model field, so the match loop in setModel never selects it.
		list[0] = new modelList(null, getString(R.string.model_select_free_trial), null, null, null);
		for (int i=0;i<listModel.size();i++) {
			// Files keep the order ZipUtil gave them, each one slot later.
			list[i+1] = listModel.get(i);
		}
		return list;
	}

	@Override
	public void setModel(String name) {
		// Holds every key the getters read with getString, plus several this class never reads;
		// the boolean temperature and replacer entries are not in it, so setModel leaves them in
		// place.
		String[] setting =
			{"enigma_model","model_name","enigma_type","maker_name","connectMinVersion",
			 "connectMaxVersion","hasPitInLimit","hasTemperatureVersion","hasWaterTemperature","hasReplacer",
			 "hasReplacerVersion","idleSync","hasLoopback","hasInjectionRate","hasVVA",
			 "maxVVASwitch","minVVASwitch","RPMWarning","injectionSubMax","injectionSubMin",
			 "injectionSubMaxForColor","injectionSubMinForColor","tps_low_default","tps_hi_default","tps_low_under",
			 "tps_low_upper","tps_hi_under","tps_hi_upper","resistanceWhenThermistor25","thermistorB",
			 "absoluteTempareture","resistanceBetweenSourceAndThermistor","vMaxAfterADConversion","resistanceWhenEngineStop","ignitionSubMax",
			 "ignitionSubMin","ignitionSubMaxForColor","ignitionSubMinForColor","dwellSubMax","dwellSubMin",
			 "ignitionFullMax","ignitionFullMin","ignitionFullMaxForColor","ignitionFullMinForColor","dwellFullMax",
			 "dwellFullMin","dwellFullInit","ignitionFullInit","hasCoolingFanTemp","coolingFanTempMax",
			 "coolingFanTempMin","coolingFanTempStandard","revLimitMax","revLimitMin","pitInLimitMax",
			 "pitInLimitMin"};
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		// Clearing and committing first means a key missing from the new model's data falls back
		// to its getter default instead of keeping the previous model's value.
		for (String key : setting) {
			editor.remove(key);
		}
		editor.commit();
		if (name != null) {
			modelList[] modellist = listModel();
			for (modelList model : modellist) {
				// The first entry whose model equals name is tried; if ZipUtil returns null data
				// for it, the scan goes on to later entries with the same name.
				if (model.model != null && model.model.equals(name)) {
					Map<String, String> data = ZipUtil.getModelData(model.filename);
					if (data != null) {
						for (String key : setting) {
							// Only keys present in the data are written, each as a string, which
							// is why the numeric getters parse.
							if (data.containsKey(key))
								editor.putString(key, data.get(key));
						}
						editor.commit();
						// Returning here skips the final clear, which runs only when name is null
						// or no matching entry yielded data.
						return;
					}
				}
			}
		}
		// This leaves every listed key absent, so getModel returns null and getModelName returns
		// the free-trial label.
		for (String key : setting) {
			editor.remove(key);
		}
		editor.commit();
	}

	@Override
	public PurchaseList[] listPurchase() {
		// A fixed array of five entries, each built from three strings, that does not depend on
		// the selected model.
		PurchaseList[] list = {
			 new PurchaseList("HONDA", "GROM JC75", "fpv335"),
			 new PurchaseList("YAMAHA", "CYGNUS-X SED8J", "fpv213"),
			 new PurchaseList("YAMAHA", "CYGNUS-X SEA5J", "fpv211"),
			 new PurchaseList("HONDA", "GROM JC61", "fpv330"),
			 new PurchaseList("SUZUKI", "GSX-R125 DL33B/S125 DL32B", "fpv430")
		};
		return list;
	}

	@Override
	public String getDataVersion() {
		return "2.0";
	}

	@Override
	public int getInitVVA() {
		return 6000;
	}

	@Override
	public String[] getModels() {
		// Returns one empty string, whereas the fixed-model classes in this package return one
		// model code.
		return new String[]{""};
	}

	@Override
	public int getNoRevLimitHis() {
		return 10;
	}

	@Override
	public int getSubFullSWHis() {
		return 100;
	}

	@Override
	public int getSubFullSWRpm(String programDate) {
		// The programDate argument is ignored.
		return 8500;
	}

	@Override
	public boolean isTrial() {
		return false;
	}

	@Override
	public int maxEngineRPM() {
		return 16000;
	}

}
