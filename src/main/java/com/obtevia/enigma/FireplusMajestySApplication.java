/*
 * Configures model code YF02 with constant overrides of BaseApplication and reads no preferences.
 * It uses TPS ranges of 0 to 1535 and 2560 to 4000, an ignition sub of -200 to 200 with a full
 * maximum of 650, an injection sub of -7500 to 2500, and a dwell setting of 0 to 200. Its
 * temperature display uses code 1 with the "temperature-majesty" constants. getDataVersion is left
 * to BaseApplication.
 */
package com.obtevia.enigma;

import com.obtevia.enigma.entity.TemperatureConstant;

public class FireplusMajestySApplication extends BaseApplication {
    @Override
    public boolean isTrial() {
        return false;
    }

    @Override
    public String[] getModels() {
        String[] m = {
                "YF02"};
        return m;
    }


    @Override
    public int maxEngineRPM() {
        return 16000;
    }


    @Override
    public int getTPS_LowDefault() {
        return 522;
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
        return 3188;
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
        return 650;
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
    public Boolean showTemperature() {
        return true;
	}

    @Override
    public int whichTemperature() {
        return 1;
    }

    @Override
    public TemperatureConstant getTemperatureConstant() {
        return new TemperatureConstant(getApplicationContext(), "temperature-majesty");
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
    public int getMaxAvailabelVersion() {
        return 210;
    }

    @Override
    public int getSubFullSWRpm(String programDate) {
        return 8000;
    }

    @Override
    public int getSubFullSWHis() {
        return 100;
    }

}
