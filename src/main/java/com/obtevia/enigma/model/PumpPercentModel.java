/*
 * Adapts an array of pump-percent entries to ChartModel, using each entry's engine speed as X and
 * its percent as the editable Y. The Y axis is fixed at five ticks: 0, 25, 50, 75 and 100.
 */
package com.obtevia.enigma.model;

import com.obtevia.android.model.ChartModel;
import com.obtevia.enigma.entity.PumpPercentData;

public class PumpPercentModel implements ChartModel {

    private PumpPercentData[] datas;

    public PumpPercentModel(PumpPercentData[] datas){
        // The array is kept by reference, so setYWithX edits the caller's entries.
        this.datas = datas;
    }

    @Override
    public int getXScaleCount() {
        return datas.length;
    }

    @Override
    public int getX(int index) {
        return datas[index].engineSpeed;
    }

    @Override
    public int getYWithX(int x) {
        // Here x is an array index, not an engine speed.
        return datas[x].percent;
    }

    @Override
    public void setYWithX(int y, int x) {
        datas[x].percent = y;
    }

    @Override
    public Object getXScaleTitle(int i) {
        // Engine speed is shown in thousands using integer division, so 12500 shows as "12".
        return "" + datas[i].engineSpeed / 1000;
    }

    @Override
    public Object getYScaleTitle(int i) {
        return "" + getYWithIndex(i);
    }

    @Override
    public int getYWithIndex(int i) {
        return i * 25;
    }

    public static int getYMax(){
        return 100;
    }

    @Override
    public int getYScaleCount(){
        return 5;
    }
}
