/*
 * Configures the application for the single model code YF00 by overriding BaseApplication settings
 * with fixed values rather than preference reads. It sets the 16000 RPM ceiling, the throttle
 * sensor ranges and the ignition, injection and dwell limits. It also enables the temperature and
 * replacer displays, using temperature code 2 with the "temperature-cygnus" constants. Members not
 * overridden here keep the BaseApplication behaviour.
 */
package com.obtevia.enigma;

import com.obtevia.enigma.entity.TemperatureConstant;

public class FireplusCygnus23Application extends BaseApplication {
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
                "YF00"};
        return m;
    }


    @Override
    public int maxEngineRPM() {
        return 16000;
    }


    @Override
    public int getTPS_LowDefault() {
        return 568;
    }

    @Override
    public int getTPS_HiDefault() {
        return 3292;
    }

    @Override
    public int getTPS_LowUnder() {
        return 401;
    }

    @Override
    public int getTPS_LowUpper() {
        return 982;
    }

    @Override
    public int getTPS_HiUnder() {
        return 3104;
    }

    @Override
    public int getTPS_HiUpper() {
        return 3849;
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
        return 2;
    }

    @Override
    public TemperatureConstant getTemperatureConstant() {
        return new TemperatureConstant(getApplicationContext(), "temperature-cygnus");
    }

    @Override
    public int getMinDwellSetting() {
        return 0;
    }

    @Override
    public int getMaxDwellSetting() {
        return 100;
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
