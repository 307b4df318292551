package com.obtevia.android.event;

import java.util.EventObject;

/**
 * Tells a chart that its model's values have changed.
 */
public class Chart3DMOdelEvent extends EventObject {

	public Chart3DMOdelEvent(Object source) {
		super(source);
	}
}
