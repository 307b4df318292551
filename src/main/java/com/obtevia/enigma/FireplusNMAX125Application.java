/*
 * Supplies a fixed configuration to BaseApplication by overriding its hooks with constants: which
 * screens are shown, the temperature table to load, the single accepted model code, and the lower
 * and upper bounds for each adjustable value. No method reads stored settings or keeps state, so
 * every call returns the same value and no call order matters.
 */
package com.obtevia.enigma;

import com.obtevia.enigma.entity.TemperatureConstant;

public class FireplusNMAX125Application extends BaseApplication {
	@Override
	public Boolean showPitInLimit() {
		return false;
	}

	@Override
	public Boolean showReplacer() {
		return false;
	}

	@Override
	public Boolean showTemperature() {
		return true;
	}

	@Override
	public TemperatureConstant getTemperatureConstant(){
        // A new TemperatureConstant is built on each call from the application context and the
        // named table, the same table name that FireplusTypeVApplication loads.
        return new TemperatureConstant(getApplicationContext(), "temperature-nmax");
    }

	@Override
	public Boolean showVVA() {
		return true;
	}

	@Override
	public String getDataModelName() {
		return "NMAX125";
	}

	@Override
	public String getDataVersion() {
		return "2.0";
	}

	@Override
	public int getInitVVA() {
		// The starting value 6000 sits inside the range set by getMinVVA (5000) and getMaxVVA
		// (8000).
		return 6000;
	}

	@Override
	public int getMaxAvailabelVersion() {
		return 200;
	}

	@Override
	public int getMaxDwellAdjust() {
		return 100;
	}

	@Override
	public int getMaxDwellSetting() {
		return 200;
	}

	@Override
	public int getMaxIgnitionFull() {
		return 650;
	}

	@Override
	public int getMaxIgnitionSub() {
		return 200;
	}

	@Override
	public int getMaxInjectionSub() {
		return 2500;
	}

	@Override
	public int getMaxVVA() {
		return 8000;
	}

	@Override
	public int getMinDwellAdjust() {
		return -100;
	}

	@Override
	public int getMinDwellSetting() {
		return 0;
	}

	@Override
	public int getMinIgnitionFull() {
		return 0;
	}

	@Override
	public int getMinIgnitionSub() {
		return -200;
	}

	@Override
	public int getMinInjectionSub() {
		return -7500;
	}

	@Override
	public int getMinVVA() {
		return 5000;
	}

	@Override
	public String[] getModels() {
		return new String[]{"YF05"};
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
		// The programDate argument is ignored, so every date yields 8500.
		return 8500;
	}

	@Override
	public int getTPS_HiDefault() {
		return 3603;
	}

	@Override
	public int getTPS_HiUnder() {
		return 2560;
	}

	@Override
	public int getTPS_HiUpper() {
		return 4000;
	}

	@Override
	public int getTPS_LowDefault() {
		return 384;
	}

	@Override
	public int getTPS_LowUnder() {
		return 0;
	}

	@Override
	public int getTPS_LowUpper() {
		return 1535;
	}

	@Override
	public boolean isTrial() {
		return false;
	}

	@Override
	public int maxEngineRPM() {
		return 16000;
	}

	@Override
	public int whichTemperature() {
		// Code 1 is the value FireplusTypeVApplication.whichTemperature gives for the
		// waterTemperature type.
		return 1;
	}
}
