/*
 * Configures model code HF03 with constant overrides of BaseApplication and the data model name
 * "MONKEY". It shares the HF01 limits, the data version "2.0" and the "temperature-pcx" constants.
 * It differs in its TPS defaults of 409 and 3653, in turning the pit-in limit off and in turning
 * replacer sync on. Every method returns the same value on each call.
 */
package com.obtevia.enigma;

import com.obtevia.enigma.entity.TemperatureConstant;

public class FireplusMonkeyApplication extends BaseApplication {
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
                "HF03"};
        return m;
    }


    @Override
    public int maxEngineRPM() {
        return 16000;
    }


    @Override
    public int getTPS_LowDefault() {
        return 409;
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
        return 3653;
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
        /**
         * Explicitly false here, whereas the HF01 configuration returns true.
         */
        @Override
        public Boolean showPitInLimit() {
        return false;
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
/**
 * Replacer sync is enabled in addition to the replacer display.
 */
@Override
public Boolean showReplacerSync() {
        return true;
        }
@Override
public String getDataModelName() {
        return "MONKEY";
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
