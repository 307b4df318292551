package com.obtevia.android.widget.table;

/**
 * Makes a cell's new value from its current value and the value that was put in.
 */
public interface CellValueConverter {

	Object convert(Object currentValue, Object inputValue);
}
