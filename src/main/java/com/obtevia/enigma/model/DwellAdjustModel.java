/*
 * Adapts an array of DwellData to a ChartModel: each entry is one x position at its engine speed,
 * and its percent field is the y value, returned relative to the application's dwell-adjust
 * minimum. The y axis has 11 ticks from min toward max in ten equal integer steps.
 */
package com.obtevia.enigma.model;

import com.obtevia.android.model.ChartModel;
import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.entity.DwellData;

public class DwellAdjustModel implements ChartModel {

  /**
   * Static, so every instance shares the range, and the most recently constructed model's bounds
   * apply to all of them.
   */
  private static int max;
  private static int min;
  private DwellData[] datas;

  private BaseApplication application;

  //-----------------------------------------------------------------------------
  public DwellAdjustModel(DwellData[] datas, BaseApplication application) {
    this.datas = datas;
    this.application = application;
    max = application.getMaxDwellAdjust();
    min = application.getMinDwellAdjust();
  }

  //-----------------------------------------------------------------------------
  @Override
  public int getXScaleCount() {
    return datas.length;
  }

  @Override
  public int getX(int index) {
    return datas[index].engineSpeed;
  }

  //-----------------------------------------------------------------------------
  @Override
  public int getYWithIndex(int index) {
    // The step is (max - min) / 10 truncated to an int; with min 0 and max 205 the step is 20, so
    // index 10 gives 200, not 205.
    return index * (int) ((getYMax() - getYMin()) / 10.0f);
  }

  //-----------------------------------------------------------------------------
  @Override
  public int getYScaleCount() {
    return 11;
  }

  //-----------------------------------------------------------------------------
  @Override
  public int getYWithX(int index) {
    return datas[index].percent - getYMin();
  }

  @Override
  public void setYWithX(int value, int index) {
    datas[index].percent = value;
  }

  //-----------------------------------------------------------------------------
  @Override
  public Object getXScaleTitle(int index) {

    // Only even indexes are labelled, with speed in hundreds, so 3500 shows as 35.
    if ((index % 2) == 0) {
      return "" + datas[index].engineSpeed / 100;
    }
    return "";
  }

  //-----------------------------------------------------------------------------
  @Override
  public Object getYScaleTitle(int index) {
    // Adds min back and divides by ten for one decimal place; with min 0 and a step of 20, index 3
    // prints 6.0.
    return "" + String.format("%5.1f", ((float) getYWithIndex(index) + getYMin()) / 10);
  }

  //-----------------------------------------------------------------------------
  public static int getYMax() {
    return max;
  }

  public static int getYMin() {
    return min;
  }
}
