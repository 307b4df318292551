package com.obtevia.enigma;

/**
 * Supplies fixed per-build values to BaseApplication: two model codes and TPS high and low bounds
 * whose defaults sit inside their limits (3104 ≤ 3292 ≤ 3849, 401 ≤ 568 ≤ 982). It also returns
 * fixed his counts and flags, and this build is not a trial.
 */
public class MyApplication extends BaseApplication {

    @Override
    public int getMaxAvailabelVersion() {
        return 1;
    }

    @Override
    public String[] getModels() {
        return new String[] { "S000", "Y000" };
    }

    @Override
    public int getTPS_HiDefault() {
        return 3292;
    }

    @Override
    public int getTPS_HiUpper() {
        return 3849;
    }

    @Override
    public int getTPS_HiUnder() {
        return 3104;
    }

    @Override
    public int getTPS_LowDefault() {
        return 568;
    }

    @Override
    public int getTPS_LowUpper() {
        return 982;
    }

    @Override
    public int getTPS_LowUnder() {
        return 401;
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
        return 8000;
    }

    @Override
    public Boolean showPitInLimit() {
        return true;
    }

    @Override
    public boolean isTrial(){
        return false;
    }

}
