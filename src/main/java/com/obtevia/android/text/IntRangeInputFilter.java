package com.obtevia.android.text;

import android.text.InputFilter;
import android.text.Spanned;

public class IntRangeInputFilter implements InputFilter {

	private int maxValue;
	private int minValue;

	public IntRangeInputFilter(int max, int min) {
		setMaxValue(max);
		setMinValue(min);
	}
	
	public IntRangeInputFilter(int max) {
		setMaxValue(max);
		setMinValue(0);
	}

	public void setMaxValue(int max) {
		maxValue = max;
	}

	public void setMinValue(int min) {
		minValue = min;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {

		// Removes string that is to be replaced from destination
		// and adds the new string in
		
		String strToCompare = dest.toString();
		String destString = strToCompare.substring(0, dstart) + source + strToCompare.substring(dend);

		// A lone minus sign starts a negative value.
		if (destString.equals("-") && minValue < 0) {
			return source;
		}
		// The new string still might not be a number but
		// we just check if it is now an int before we parse it
		if (destString.toString().matches("^-{0,1}[0-9]+$")) {

			// Parses the resulting string
			try {
				// Digit strings beyond int range throw here and are rejected through the catch.
				int val = Integer.valueOf(destString);

				// Check if it is in range, if it is we accept the input
				// otherwise we reject it
				if (val >= minValue && val <= maxValue) {
					return source;
				}
				// A value between zero and the range is still being typed: more digits reach it.
				if ((val >= 0 && val < minValue) || (val <= 0 && val > maxValue)) {
					return source;
				}
			} catch (NumberFormatException nfe) {
			}
		}

		return "";
	}
}
