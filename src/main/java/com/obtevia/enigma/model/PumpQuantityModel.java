/*
 * Adapts an array of pump-quantity entries to ChartModel, with throttle position as X and quantity
 * as the editable Y. Y is capped at 2000 both when read and when written, and the Y axis has five
 * ticks: 0, 500, 1000, 1500 and 2000.
 */
package com.obtevia.enigma.model;

import com.obtevia.android.model.ChartModel;
import com.obtevia.enigma.entity.PumpQuantityData;

public class PumpQuantityModel implements ChartModel {

    private PumpQuantityData[] datas;

    public PumpQuantityModel(PumpQuantityData[] datas){
        // The array is kept by reference, so setYWithX writes into the caller's entries.
        this.datas = datas;
    }

    @Override
    public int getXScaleCount() {
        return datas.length;
    }

    @Override
    public int getX(int index) {
        return datas[index].throttlePosition;
    }

    @Override
    public int getYWithX(int x) {
        // A stored quantity above 2000 is reported as 2000, and the entry itself is left
        // unchanged.
        if (datas[x].quantity > getYMax())
            return getYMax();
        else
            return datas[x].quantity;
    }

    @Override
    public void setYWithX(int y, int x) {
        int value = y;
        // Only the upper bound is enforced, so values at or below 2000, negatives included, are
        // stored as given.
        if (y > getYMax())
            value = getYMax();
        datas[x].quantity = value;
    }

    @Override
    public Object getXScaleTitle(int i) {
        return "" + datas[i].throttlePosition;
    }

    @Override
    public Object getYScaleTitle(int i) {
        return "" + getYWithIndex(i);
    }

    @Override
    public int getYWithIndex(int i) {
        return i * 500;
    }

    public static int getYMax(){
        return 2000;
    }

    @Override
    public int getYScaleCount(){
        return 5;
    }
}
