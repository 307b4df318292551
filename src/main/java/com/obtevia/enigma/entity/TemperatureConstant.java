/*
 * Turns raw A/D readings from a thermistor circuit into Celsius temperatures. The constructor
 * fills the public constants from the default shared preferences and, when the resistance at 25
 * degrees there is not positive, reloads them from the JSON asset named after the instance name.
 * temperatureWithVolt applies the divider and beta equations to one reading, and balanceVold
 * smooths successive readings.
 */
package com.obtevia.enigma.entity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

import com.obtevia.enigma.Logger;

public class TemperatureConstant {
	public static final int NO_TEMPERATURE = 0;
	public static final int WATER_TEMPERATURE = 1;
	public static final int OIL_TEMPERATURE = 2;
	public static final int ENGINE_TEMPERATURE = 3;
	public static final int DIRECT_WATER_TEMPERATURE = 4;
	public static final int DIRECT_OIL_TEMPERATURE = 5;
	public static final int DIRECT_ENGINE_TEMPERATURE = 6;
	
	static final String LOG_TAG = "TemperatureConstant";

	static final float MIN_VOLT = 50.0f;
	static final float MAX_VOLT = 4095.0f;

	public float resistanceWhenThermistor25;
	public float thermistorB;
	public float absoluteTempareture;
	public float resistanceBetweenSourceAndThermistor;
	public float vMaxAfterADConversion;
	/**
	 * Zero or below, like the -1 default, means temperatureWithVolt keeps using the series
	 * resistance even when the engine is stopped.
	 */
	public float resistanceWhenEngineStop;
	private String name;
	protected Context context;

	public TemperatureConstant(Context context, String name) {
		this.context = context;
		this.name = name;
		setPropertiesWithSharedPreferences(context);
		// A model's constants, which setModel puts into the preferences, come first; without
		// them the named set is read from the assets.
		if (resistanceWhenThermistor25 <= 0) {
			try {
				setPropertiesWithJson(readJsonObject());
			} catch (IOException | JSONException e) {
				Logger.e(LOG_TAG, "Error", e);
			}
		}
	}

	/**
	 * Returns 0 while the 25-degree resistance or B is not positive. Otherwise rt = series / (vMax
	 * / volt - 1) and 1/T = 1/(offset + 25) + ln(rt / R25) / B. Example: volt 2046, vMax 4092,
	 * series 1500, R25 1500 and offset 273.15 give rt = 1500, ln 1 = 0 and exactly 25. A reading
	 * above vMax makes rt negative and the result NaN.
	 */
	public float temperatureWithVolt(float volt, boolean engineRun) {
		if (resistanceWhenThermistor25 <= 0 || thermistorB <= 0)
			return 0;
		// エンジン停止時のサーミスタ抵抗値を使う
		float resistanceBetweenSourceAndThermistorend = resistanceBetweenSourceAndThermistor;
		if (!engineRun && resistanceWhenEngineStop > 0)
			resistanceBetweenSourceAndThermistorend = resistanceWhenEngineStop;

		float rt = resistanceBetweenSourceAndThermistorend
				/ ((vMaxAfterADConversion / volt) - 1.0f);
		float vB = 1.0f / thermistorB * (float) Math.log(rt
				/ resistanceWhenThermistor25);
		float celTemp = 1.0f / ((1.0f / (absoluteTempareture + 25.0f)) + vB)
				- absoluteTempareture;
		return celTemp;
	}

	/**
	 * Values are stored as strings; the "000" default parses to 0, which sends the constructor to
	 * the asset. A non-numeric string throws NumberFormatException, which the constructor does not
	 * catch.
	 */
	private void setPropertiesWithSharedPreferences(Context context) {
		SharedPreferences sharedPrf = PreferenceManager
				.getDefaultSharedPreferences(context);
		resistanceWhenThermistor25 = Float.parseFloat(sharedPrf.getString("resistanceWhenThermistor25", "000"));
		thermistorB = Float.parseFloat(sharedPrf.getString("thermistorB", "4100"));
		absoluteTempareture = Float.parseFloat(sharedPrf.getString("absoluteTempareture", "273.15"));
		resistanceBetweenSourceAndThermistor = Float.parseFloat(sharedPrf.getString("resistanceBetweenSourceAndThermistor", "1500"));
		vMaxAfterADConversion = Float.parseFloat(sharedPrf.getString("vMaxAfterADConversion", "4092"));
		resistanceWhenEngineStop = Float.parseFloat(sharedPrf.getString("resistanceWhenEngineStop", "-1"));

	}

	/**
	 * The first five keys are required: a missing one throws JSONException, the constructor logs
	 * it, and fields set before that key keep their new values.
	 */
	private void setPropertiesWithJson(JSONObject json) throws JSONException {
		resistanceWhenThermistor25 = (float) json
				.getDouble("resistanceWhenThermistor25");
		thermistorB = (float) json.getDouble("thermistorB");
		absoluteTempareture = (float) json.getDouble("absoluteTempareture");
		resistanceBetweenSourceAndThermistor = (float) json
				.getDouble("resistanceBetweenSourceAndThermistor");
		vMaxAfterADConversion = (float) json.getDouble("vMaxAfterADConversion");
		if (json.has("resistanceWhenEngineStop"))
			resistanceWhenEngineStop = (float) json.getDouble("resistanceWhenEngineStop");
		else
			resistanceWhenEngineStop = -1;

	}

	/**
	 * Reads the whole asset in 256-character chunks with the platform default charset and closes
	 * the reader in finally.
	 */
	private JSONObject readJsonObject() throws IOException, JSONException {
		AssetManager assetManager = context.getResources().getAssets();
		BufferedReader br = null;
		try {
			char[] buf = new char[256];
			StringBuffer sb = new StringBuffer();
			InputStream is = assetManager.open(filename());
			br = new BufferedReader(new InputStreamReader(is));
			int n = 0;
			while ((n = br.read(buf)) > 0) {
				sb.append(buf, 0, n);
			}
			return new JSONObject(sb.toString());
		} finally {
			if (br != null)
				br.close();
		}
	}

	private String filename() {
		return name + ".json";
	}

	/**
	 * Clamps the new reading to 50..4095, seeds the running value with it when that value is zero,
	 * negative or NaN, then moves 10% of the way toward it. Example: current 1000 and new 2000
	 * give 1100; current 0 and new 30 give 50.
	 */
	public float balanceVold(float newVolt, float currentVolt) {
		if (newVolt < MIN_VOLT) {
			newVolt = MIN_VOLT;
		}
		if (newVolt > MAX_VOLT) {
			newVolt = MAX_VOLT;
		}
		if (!(currentVolt > 0.0f)) {
			currentVolt = newVolt;
		}

		currentVolt = currentVolt + ((newVolt - currentVolt) * 0.1f);

		if (currentVolt < MIN_VOLT) {
			currentVolt = MIN_VOLT;
		}
		if (currentVolt > MAX_VOLT) {
			currentVolt = MAX_VOLT;
		}
		return currentVolt;

	}

}
