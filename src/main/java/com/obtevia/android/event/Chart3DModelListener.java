/*
 * Listener that a Chart3DModel registers and notifies with a Chart3DMOdelEvent.
 */
package com.obtevia.android.event;

import java.util.EventListener;

public interface Chart3DModelListener extends EventListener {

	void chartModelChanged(Chart3DMOdelEvent event);
}
