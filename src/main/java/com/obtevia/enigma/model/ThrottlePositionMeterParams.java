/*
 * Sets the throttle position meter to 0 to 100, the range RunningStatusAttribute clamps its scaled
 * position to, with plain decimal labels.
 */
package com.obtevia.enigma.model;

import com.obtevia.android.opengl.PeakMeter;

/**
 * Meter settings for the throttle position bar, running from 0 to 100 %.
 */
public class ThrottlePositionMeterParams implements PeakMeter.Params {

  @Override
  public int getMinValue() {
    return 0;
  }

  @Override
  public int getMaxValue() {
    return 100;
  }

  @Override
  public int getScale() {
    return 25;
  }

  @Override
  public String getScaleText(int num) {
    // Concatenation gives the decimal text, so 75 becomes "75".
    return "" + num;
  }

  @Override
  public int scaleTextInterval() {
    return 50;
  }
}
