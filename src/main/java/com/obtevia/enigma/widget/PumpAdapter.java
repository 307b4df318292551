package com.obtevia.enigma.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;

/**
 * Base of the grid adapters of the pump and dwell screens. It keeps the size of one cell, which
 * the screens use to work out the grid's columns and height.
 */
public abstract class PumpAdapter<T> extends ArrayAdapter<T> {
	protected LayoutInflater inflater;
	protected int layoutId;
	private int width;
	private int height;

	public PumpAdapter(Context context, int resource, T[] objects) {
		super(context, resource, objects);
		this.inflater = LayoutInflater.from(context);
		this.layoutId = resource;
	}

	/**
	 * Records the size of a cell; the view is not laid out yet, so it is measured here.
	 */
	protected void setLayoutSize(View view) {
		view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		width = view.getMeasuredWidth();
		height = view.getMeasuredHeight();
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
