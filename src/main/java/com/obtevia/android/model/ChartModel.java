package com.obtevia.android.model;

/**
 * Points and scales of a line chart that LineChartView draws.
 */
public interface ChartModel {

	int getXScaleCount();

	int getX(int index);

	int getYWithX(int index);

	void setYWithX(int y, int index);

	int getYScaleCount();

	int getYWithIndex(int index);

	Object getXScaleTitle(int index);

	Object getYScaleTitle(int index);
}
