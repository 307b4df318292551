/*
 * Fixes the settings for model code YF04 with constant overrides of BaseApplication. Its TPS,
 * ignition, injection, dwell and temperature values are the same as the YF00 configuration. It
 * differs by returning 7500 from getSubFullSWRpm, and by not overriding getDataVersion, so that
 * value comes from BaseApplication. No preference is read, so every call returns the same value.
 */
package com.obtevia.enigma;

import com.obtevia.enigma.entity.TemperatureConstant;

public class FireplusCygnus4Application extends BaseApplication {
	@Override
	public boolean isTrial() {
		return false;
	}

    @Override
    public String[] getModels() {
        String[] m = {
                "YF04"};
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
    public int getMinInjectionSub() {
        return -7500;
    }

    @Override
    public int getMaxInjectionSub() {
        return 2500;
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
        return 7500;
    }

    @Override
    public int getSubFullSWHis() {
        return 100;
    }

}
