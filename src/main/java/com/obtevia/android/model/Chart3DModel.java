package com.obtevia.android.model;

import com.obtevia.android.event.Chart3DModelListener;

/**
 * Surface and axes of a 3-D chart that Chart3D draws. X and Z span the ground, Y is the height.
 */
public interface Chart3DModel {

	int getAxisXMin();

	int getAxisXMax();

	int getAxisXScale();

	int getAxisYMin();

	int getAxisYMax();

	int getAxisYScale();

	int getAxisZMin();

	int getAxisZMax();

	int getAxisZScale();

	int getAxisXScaleForValue();

	int getAxisZScaleForValue();

	int getY(int x, int z);

	String getAxisXName(int value);

	String getAxisYName(int value);

	String getAxisZName(int value);

	String getAxisXTitle();

	String getAxisYTitle();

	String getAxisZTitle();

	void addChart3DModelListener(Chart3DModelListener listener);

	void removeChart3DModelListener(Chart3DModelListener listener);

	void noticeChanged();
}
