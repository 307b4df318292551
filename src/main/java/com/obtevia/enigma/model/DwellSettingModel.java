/*
 * Presents DwellData entries as a ChartModel for the dwell setting range: x is each entry's engine
 * speed and y is its percent minus the setting minimum. Edits made through setYWithX land directly
 * in the DwellData array passed in.
 */
package com.obtevia.enigma.model;

import com.obtevia.android.model.ChartModel;
import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.entity.DwellData;

public class DwellSettingModel implements ChartModel {

  /**
   * Shared by all instances; each constructor overwrites them with the application's current
   * setting bounds.
   */
  private static int max;
  private static int min;
  private DwellData[] datas;

  private BaseApplication application;

  //-----------------------------------------------------------------------------
  public DwellSettingModel(DwellData[] datas, BaseApplication application) {
    this.datas = datas;
    this.application = application;
    max = application.getMaxDwellSetting();
    min = application.getMinDwellSetting();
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
    // Integer step of the 11-tick y axis: min 50 and max 150 give a step of 10, so index 4 is 40
    // above min.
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
    // Offset from min, so percent 80 with min 50 returns 30.
    return datas[index].percent - getYMin();
  }

  @Override
  public void setYWithX(int value, int index) {
    datas[index].percent = value;
  }

  //-----------------------------------------------------------------------------
  @Override
  public Object getXScaleTitle(int index) {

    // Every other tick is labelled, with speed divided by 100 using integer division, so 2450
    // shows as 24.
    if ((index % 2) == 0) {
      return "" + datas[index].engineSpeed / 100;
    }
    return "";
  }

  //-----------------------------------------------------------------------------
  @Override
  public Object getYScaleTitle(int index) {
    // The label is the absolute value divided by ten; with the numbers above, index 4 gives 90 /
    // 10 and prints 9.0 padded to five characters.
    return "" + String.format("%5.1f", ((float) getYWithIndex(index) + getYMin()) / 10);
  }

  //-----------------------------------------------------------------------------
  public static int getYMax() {
    return max;
  }

  //-----------------------------------------------------------------------------
  public static int getYMin() {
    return min;
  }
}
