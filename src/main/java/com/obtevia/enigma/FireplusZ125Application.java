/*
 * Supplies a fixed configuration to BaseApplication through constant overrides, including the
 * pit-in limit and temperature screens, its own temperature table and a fixed RPM warning value.
 * Nothing is read from storage, so results never change between calls.
 */
package com.obtevia.enigma;

import com.obtevia.enigma.entity.TemperatureConstant;

public class FireplusZ125Application extends BaseApplication {
	@Override
	public Boolean showPitInLimit() {
		return true;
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
		// The table name differs from the one the other two classes in this package load, so a
		// different TemperatureConstant table is built on each call.
		return new TemperatureConstant(getApplicationContext(), "temperature-z125");
	}

	@Override
	public String getDataModelName() {
		return "Z125";
	}

	@Override
	public String getDataVersion() {
		return "2.0";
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
		return 700;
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
	public String[] getModels() {
		return new String[]{"KF00"};
	}

	@Override
	public int getNoRevLimitHis() {
		return 10;
	}

	@Override
	public int getRPMWarning() {
		// Fixed at 11000, whereas FireplusTypeVApplication reads this from stored model data with
		// a default of 0.
		return 11000;
	}

	@Override
	public int getSubFullSWHis() {
		return 100;
	}

	@Override
	public int getSubFullSWRpm(String programDate) {
		// The programDate argument is ignored; every date gives 9000, where the other two classes
		// give 8500.
		return 9000;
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
		// Code 2 matches what FireplusTypeVApplication.whichTemperature returns for the
		// oilTemperature type.
		return 2;
	}
}
