/*
 * Configures model code HF01 with fixed values overriding BaseApplication, and gives it the data
 * model name "GROM". Unlike the Cygnus configurations, it enables the pit-in limit and uses wider
 * TPS ranges of 0 to 1535 and 2560 to 4000. It also allows a full ignition maximum of 700 and a
 * dwell setting up to 200, and it loads the "temperature-pcx" constants. Every method returns a
 * constant, so the order of calls does not matter.
 */
package com.obtevia.enigma;

import com.obtevia.enigma.entity.TemperatureConstant;

public class FireplusGromApplication extends BaseApplication {
    @Override
    public String getDataVersion() {
        return "2.0";
    }

    @Override
    public boolean isTrial() {
        return false;
    }

    @Override
    public String[] getModels() {
        String[] m = {
                "HF01"};
        return m;
    }


    @Override
    public int maxEngineRPM() {
        return 16000;
    }


    @Override
    public int getTPS_LowDefault() {
        return 423;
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
    public int getTPS_HiDefault() {
        return 3581;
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
    public int getMinIgnitionSub() {
        return -200;
    }

    @Override
    public int getMaxIgnitionSub() {
        return 200;
    }

    @Override
    public int getMinIgnitionFull() {
        return 0;
    }

    @Override
    public int getMaxIgnitionFull() {
        return 700;
    }

    @Override
    public int getMinInjectionSub() {
        return -7500;
    }

    @Override
    public int getMaxInjectionSub() {
        return 2500;
    }

    @Override
    public Boolean showPitInLimit() {
        return true;
    }

    @Override
    public Boolean showTemperature() {
        return true;
    }

    @Override
    public int whichTemperature() {
        return 2;
    }

    @Override
    public TemperatureConstant getTemperatureConstant() {
        return new TemperatureConstant(getApplicationContext(), "temperature-pcx");
    }

    @Override
    public int getMinDwellSetting() {
        return 0;
    }

    @Override
    public int getMaxDwellSetting() {
        return 200;
    }

    @Override
    public int getMinDwellAdjust() {
        return -100;
    }

    @Override
    public int getMaxDwellAdjust() {
        return 100;
    }

    @Override
    public int getNoRevLimitHis() {
        return 10;
    }

    @Override
    public Boolean showReplacer() {
        return true;
    }

    @Override
    public String getDataModelName() {
        return "GROM";
    }

    @Override
    public int getMaxAvailabelVersion() {
        return 210;
    }

    @Override
    public int getSubFullSWRpm(String programDate) {
        return 8500;
    }

    @Override
    public int getSubFullSWHis() {
        return 100;
    }
}
