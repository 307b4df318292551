/*
 * Holds process-wide state and per-flavour settings for the rest of the app. Subclasses supply the
 * model list, TPS and firmware-version limits, and trial status. The other getters give default
 * ranges, initial values and feature switches that subclasses may override. Model codes map to
 * display names and makers through two static tables. On a multi-model build, the chosen model is
 * kept in the default shared preferences. onCreate restores the serialized ApplicationStatus;
 * onTerminate saves it, then asks the device to close its socket and drops the Bluetooth link.
 */
package com.obtevia.enigma;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obtevia.android.bluetooth.BluetoothConnection;
import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.android.widget.TableView;
import com.obtevia.enigma.device.RequestDisconnection;
import com.obtevia.enigma.device.entity.DeviceParameters;
import com.obtevia.enigma.entity.ApplicationStatus;
import com.obtevia.enigma.entity.TemperatureConstant;
import com.obtevia.enigma.entity.modelList;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class BaseApplication extends Application {
	// デバッグフラグ
	static Boolean isDebug = false;
	// ログ出力用タグ
	public static final String LOG_TAG = "MyApplicaton";
	private static final String PREF_KEY = "preference";
	/**
	 * Assigned only inside getModel and setModel on a multi-model build, and reassigned on every
	 * such call, so it is null before the first one.
	 */
	SharedPreferences preferences;

	/**
	 * Falls back to the first entry of getModels() when no model has been stored yet, and yields
	 * null for a code that is missing from the name table.
	 */
	public String getModelName(){
		String model = getModel();
		return (model == null) ? modelToModelNameMap.get(getModels()[0]) : modelToModelNameMap.get(model);
	}
	public String getDataModelName(){ return getModelName(); }
	/**
	 * On a multi-model build, returns the code stored under "Model", or null if setModel was never
	 * called; otherwise returns the single listed model without touching preferences.
	 */
	public String getModel(){
		if(this.isMultiModel()){
			preferences = PreferenceManager.getDefaultSharedPreferences(this);
			return preferences.getString("Model", null);
		}else{
			return getModels()[0];
		}
	}

	/**
	 * Ignored on a single-model build, since getModel never reads preferences there; commit writes
	 * synchronously, so the next getModel sees the new value.
	 */
	public void setModel(final String model){
		if(!this.isMultiModel()) return;

		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		SharedPreferences.Editor edit = preferences.edit();
		edit.putString("Model", model);
		edit.commit();
	}
    public String modelToModelName(String model){
        return modelToModelNameMap.get(model);
    }

	/**
	 * Both tables are keyed by model code, and several codes share one display name. The maker
	 * table holds fewer keys than the name table, so some codes have a name but a null maker.
	 */
	static Map<String, String> modelToModelNameMap = new HashMap<String, String>();
	static Map<String, String> modelToMakerMap = new HashMap<String, String>();
	static{
		modelToModelNameMap.put("Y000", "CYGNUS-X");
		modelToModelNameMap.put("YF00", "CYGNUS-X");
		modelToModelNameMap.put("YW00", "CYGNUS-X");
		modelToModelNameMap.put("YW01", "JOG-ZR");
		modelToModelNameMap.put("YW02", "MAJESTY-S");
		modelToModelNameMap.put("Y001", "JOG-ZR/VOX");
		modelToModelNameMap.put("Y002", "MAJESTY-S/SMAX");
		modelToModelNameMap.put("YF02", "MAJESTY-S/SMAX");
        modelToModelNameMap.put("Y003", "TRICITY125");
		modelToModelNameMap.put("YF04", "CYGNUS-X-4");
        modelToModelNameMap.put("Y005", "NMAX125");
		modelToModelNameMap.put("YF05", "NMAX125");
		modelToModelNameMap.put("SW00", "ADDRESS V125K9L0");
        modelToModelNameMap.put("S000", "ADDRESS V125K9L0");
		modelToModelNameMap.put("H000", "PCX125-JF28");
		modelToModelNameMap.put("HW00", "PCX125");
		modelToModelNameMap.put("HW01", "GROM");
		modelToModelNameMap.put("HW02", "PCX150");
		modelToModelNameMap.put("HW03", "MONKEY-FI");
		modelToModelNameMap.put("HW04", "ZOOMER-X");
		modelToModelNameMap.put("HW05", "CUB50");
		modelToModelNameMap.put("H001", "GROM/MSX125");
		modelToModelNameMap.put("HF01", "GROM/MSX125");
		modelToModelNameMap.put("H002", "PCX150-KF12");
		modelToModelNameMap.put("H003", "MONKEY-FI");
		modelToModelNameMap.put("HF03", "MONKEY-FI");
		modelToModelNameMap.put("H004", "ZOOMER-X");
        modelToModelNameMap.put("H005", "CUB50");
        modelToModelNameMap.put("H006", "APE50");
		modelToModelNameMap.put("H007", "PCX125-JF56");
        modelToModelNameMap.put("H008", "PCX150-KF18");
        modelToModelNameMap.put("HE01", "ENDURANCE-GROM");
        modelToModelNameMap.put("KF00", "Z125/Z125Pro");
        modelToModelNameMap.put("KT00", "FI CON Z125");
        }

	static {
		modelToMakerMap.put("Y000", "YAMAHA");
		modelToMakerMap.put("YW00", "YAMAHA");
		modelToMakerMap.put("YW01", "YAMAHA");
		modelToMakerMap.put("YW02", "YAMAHA");
		modelToMakerMap.put("SW00", "SUZUKI");
		modelToMakerMap.put("S000", "SUZUKI");
		modelToMakerMap.put("H000", "HONDA");
		modelToMakerMap.put("HW00", "HONDA");
		modelToMakerMap.put("HW01", "HONDA");
		modelToMakerMap.put("HW02", "HONDA");
		modelToMakerMap.put("HW03", "HONDA");
		modelToMakerMap.put("HW04", "HONDA");
		modelToMakerMap.put("HW05", "HONDA");
        modelToMakerMap.put("HE01", "HONDA");
		modelToMakerMap.put("YF00", "YAMAHA");
		modelToMakerMap.put("YF02", "YAMAHA");
		modelToMakerMap.put("YF04", "YAMAHA");
		modelToMakerMap.put("YF05", "YAMAHA");
		modelToMakerMap.put("HF01", "HONDA");
		modelToMakerMap.put("HF03", "HONDA");
		modelToMakerMap.put("KF00", "KAWASAKI");
    }

	/**
	 * A fixed list, not derived from modelToMakerMap, which also holds a maker value absent here.
	 */
	public String[] getMakers() { return (new String[]{"YAMAHA", "HONDA", "SUZUKI"}); }
	public abstract String[] getModels();
	public String getEnigmaType(){ return null; }
    public int getMaxDwellSetting(){ return 100; }
	public int getMinDwellSetting(){ return 0; }
	public int getMaxDwellAdjust(){
		return 100;
	}
	public int getMinDwellAdjust() {
		return -100;
	}
	/**
	 * Default dwell table, given as a comma-separated list of zeros.
	 */
	public String getDwellInit() { return "0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0"; }
	public int getMinRevLimit(){ return 5000; }
	/**
	 * The upper rev limit follows maxEngineRPM, so overriding that method moves this bound too:
	 * 14000 by default, giving a 5000 to 14000 range.
	 */
	public int getMaxRevLimit(){ return maxEngineRPM(); }
	public int getMinVVA(){ return 5000; }
	public int getMaxVVA(){ return 8000; }
	public int getInitVVA(){ return 6000; }
	public int getMaxInjectionSub(){ return 2500; }
	public int getMinInjectionSub(){ return -7500; }
	/**
	 * Both ignition-sub bounds default to 0, as do the full-ignition bounds below, giving a
	 * zero-width range unless a subclass overrides them.
	 */
	public int getMaxIgnitionSub(){ return 0; }
	public int getMinIgnitionSub(){ return 0; }
	public int getInitCoolingFanTemp(){ return 1000; }
	public int getMinCoolingFanTemp(){ return 600; }
	public int getMaxCoolingFanTemp(){ return 1200; }
	public int getMinIgnitionFull(){ return 0; }
	public int getMaxIgnitionFull(){ return 0; }
	public int getIgnitionFullInit(){ return 0; }
	public abstract int getTPS_HiDefault();
	public abstract int getTPS_HiUpper();
    public abstract int getTPS_HiUnder();
	public abstract int getTPS_LowDefault();
	public abstract int getTPS_LowUpper();
	public abstract int getTPS_LowUnder();
	public abstract int getSubFullSWRpm(String model);
	public abstract int getSubFullSWHis();
	public abstract int getNoRevLimitHis();
    public int getRPMWarning(){ return 0; }
    public int getHasReplacerVersion(){ return 210; }
    public int getHasTemperatureVersion(){ return 200; }
    public abstract int getMaxAvailabelVersion();
	public String getDataVersion(){ return "1.0"; }
	/** 回転数の最大値 */
	public int maxEngineRPM(){ return 14000; }
    public String getApplicationName(){ return "Enigma"; }
	public int getMinPitInLimit() { return 4000; }
	public int getMaxPitInLimit() { return 9000; }
	public abstract boolean isTrial();
    public Boolean showPitInLimit(){ return false; }
    public Boolean showReplacer(){ return false; }
    public Boolean showReplacerSync(){ return false; }
	public Boolean showTemperature(){ return false; }
	/**
	 * These colour-scale bounds default to the matching value bounds above and can be overridden
	 * separately from them.
	 */
	public int getMinInjectionSubForColor(){ return getMinInjectionSub(); }
	public int getMaxInjectionSubForColor(){ return getMaxInjectionSub(); }
	public int getMinIgnitionSubForColor(){ return getMinIgnitionSub(); }
	public int getMaxIgnitionSubForColor(){ return getMaxIgnitionSub(); }
	public int getMinIgnitionFullForColor(){ return getMinIgnitionFull(); }
	public int getMaxIgnitionFullForColor(){ return getMaxIgnitionFull(); }
	public Boolean showVVA(){ return false; }
    public Boolean showLoopback(){ return false; }
	public Boolean hasTemplate(){ return false; }
	public Boolean showInjectionRate(){ return false; }
	public Boolean showCoolingFanTemp(){ return false; }
	/**
	 * Builds a new TemperatureConstant on every call instead of caching one.
	 */
	public TemperatureConstant getTemperatureConstant(){ return new TemperatureConstant(getApplicationContext(), "temperature-majesty"); }
	public int whichTemperature(){ return 0; }
	/**
	 * A null model list also counts as multi-model, so getModel then reads the stored choice from
	 * preferences.
	 */
	public Boolean isMultiModel(){ return this.getModels() == null || this.getModels().length > 1; }
	/**
	 * The flavour's own models; flavours that sell model data list their model files instead.
	 */
	public modelList[] listModel() {
		// Each entry pairs a code with its display name and maker looked up in the static tables.
		// For example, a code present only in the name table gets a null maker.
		String[] models = getModels();
		modelList[] list = new modelList[models.length];
		for (int i = 0; i < models.length; i++) {
			list[i] = new modelList(null, modelToModelNameMap.get(models[i]), modelToMakerMap.get(models[i]),
					models[i], getApplicationName());
		}
		return list;
	}
    /**
     * Keeps codes in getModels() order whose maker entry equals maker. Codes with no maker entry
     * are never returned, even if they have a display name.
     */
    public String[] getModels(String maker){
        List<String> models = new ArrayList<String>();
        for(String model : getModels()){
            if(modelToMakerMap.containsKey(model) && maker.equals(modelToMakerMap.get(model))){
                models.add(model);
            }
        }
        return models.toArray(new String[0]);
    }
	public PurchaseList[] listPurchase(){ return null; }
	/** アプリケーション全体を通して切替可能なステータス */
	public ApplicationStatus applicationStatus;
	/** Bluetoothデバイス */
	public BluetoothDevice device;
	/** Bluetoothコネクション */
	public BluetoothConnection bluetoothConnection;
	/** 接続しているソケット番号 */
	public String connectionSocketNo;
	/** 接続しているデバイスのパラメーター定義 */
	public DeviceParameters deviceParameters;
	/** シートの拡大率 */
	public float scaleFactorOfSheet = 1.0f;
	/** 直前のアクティビティー */
	protected Class prevActivity = null;
	/** 読み取り状態 */
	protected boolean readingStatus = false;
	/**
	 * Shared flag for the activities; this class itself never reads or sets it.
	 */
	protected boolean paused = false;
	/** シート上で選択されている項目 */
	public Set<TableView.Selected> selectedSetOnSheet;

	
	/** 
	 * 起動時に保存済みのステータスを復元する
	 */
	@Override
	public void onCreate(){
		super.onCreate();
        // Any failure, including a missing file on first launch, is swallowed and leaves
        // applicationStatus null. The check below then supplies a fresh instance, so it is never
        // null after onCreate.
        try{
			FileInputStream in = openFileInput("application_status.ser");
			ObjectInputStream ois = new ObjectInputStream(in);
			applicationStatus = (ApplicationStatus)ois.readObject();
			ois.close();
        }catch(Exception e){}
        if(applicationStatus == null) applicationStatus = new ApplicationStatus(); 
    }
	
	@Override
	public void onTerminate(){
		super.onTerminate();
		// All steps share one try. If saving fails, the disconnect request and Bluetooth teardown
		// are skipped. A null bluetoothConnection also ends here, in the logged exception.
		try{
			// Written to the same private file name that onCreate reads back.
			FileOutputStream out = openFileOutput("application_status.ser", Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(out);
			oos.writeObject(applicationStatus);
			oos.close();
			//ソケット開放
			sendRequestDisconnectionCmd();
			//BT開放
			bluetoothConnection.disconnect();
		}catch(Exception e){
			Logger.e(LOG_TAG, "Error", e);
		}
	}

    /**
     * 切断のリクエスト電文送信
     */
    protected void sendRequestDisconnectionCmd() {
        // Only an open link gets the request. The request names the socket recorded in
        // connectionSocketNo and travels through a string transmitter over the same connection.
        if (bluetoothConnection != null && bluetoothConnection.isOpened()) {
            SocketStringTransmit sst
                    = new SocketStringTransmit(bluetoothConnection);
            RequestDisconnection rd = new RequestDisconnection(sst, null, connectionSocketNo);
            rd.start();
        }
    }

}
