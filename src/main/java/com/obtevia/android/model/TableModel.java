/*
 * Rows and columns are zero-based indices checked against the counts. In TableView, adjustValue
 * fits a value to its cell before storing. isRunningAt chooses activeCellColor over colorFor, and
 * a null colour leaves the cell untinted.
 */
package com.obtevia.android.model;

import com.obtevia.android.event.TableModelListener;

/**
 * Cells, headers, colours and editing rules of a table that TableView shows.
 */
public interface TableModel {

	int getRowCount();

	int getColumnCount();

	Object getValueAt(int row, int column);

	void setValueAt(Object value, int row, int column);

	Object adjustValue(Object value, int row, int column);

	boolean isCellEditable(int row, int column);

	Object getColumnName(int column);

	Object getRowName(int row);

	Object getColumnHeaderName();

	Object getRowHeaderName();

	boolean hasRowHeader();

	boolean isRunningAt(int row, int column);

	Integer colorFor(int row, int column);

	Integer activeCellColor(int row, int column);

	void addTableModelListener(TableModelListener listener);

	void removeTableModelListener(TableModelListener listener);
}
