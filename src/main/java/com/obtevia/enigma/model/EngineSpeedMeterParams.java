/*
 * Feeds an analog engine-speed meter a range from 0 to the application's maximum RPM, with every
 * tick spacing derived from a fixed 1000 major step.
 */
package com.obtevia.enigma.model;

import com.obtevia.android.opengl.AnalogMeter;
import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.io.InjectionData;

public class EngineSpeedMeterParams implements AnalogMeter.Params {

  private InjectionData injectionData;

  private BaseApplication application;
  private Integer redZoneValue = null;

  public EngineSpeedMeterParams(BaseApplication application) {
    this.application = application;
  }

  private void setInjectionData(InjectionData injectionData) {
    this.injectionData = injectionData;
  }

  @Override
  public int getMinValue() {
    return 0;
  }

  @Override
  public int getMaxValue() {
    return application.maxEngineRPM();
  }

  @Override
  public int getScale() {
    // Minor ticks every 200, from 1000 / 5.
    return getLargeScale() / 5;
  }

  @Override
  public int getMediumScale() {
    // Medium ticks every 500.
    return getLargeScale() / 2;
  }

  @Override
  public Integer getRedZoneValue() {
    // Stays null until setRedZoneValue supplies a value.
    return redZoneValue;
  }

  @Override
  public String getScaleText(int num) {
    // Labels are in thousands with integer division, so 7000 reads 7.
    return "" + (num) / 1000;
  }

  @Override
  public int scaleTextInterval() {
    return getLargeScale();
  }

  public void setRedZoneValue(Integer val) {
    this.redZoneValue = val;
  }

  @Override
  public int getLargeScale() {
    return 1000;
  }
}
