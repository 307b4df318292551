/*
 * Callback a TableModel notifies with a TableModelEvent; TableView implements it to batch its
 * redraws.
 */
package com.obtevia.android.event;

import java.util.EventListener;

public interface TableModelListener extends EventListener {

	void tableChanged(TableModelEvent event);
}
