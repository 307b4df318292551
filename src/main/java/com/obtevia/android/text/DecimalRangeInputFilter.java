package com.obtevia.android.text;

import android.text.InputFilter;
import android.text.Spanned;

import java.math.BigDecimal;

public class DecimalRangeInputFilter implements InputFilter {

	private BigDecimal maxValue;
	private BigDecimal minValue;

	public DecimalRangeInputFilter(BigDecimal max, BigDecimal min) {
		
		setMaxValue(max);
		setMinValue(min);
	}
	
	public DecimalRangeInputFilter(BigDecimal max) {
		this(max, BigDecimal.valueOf(0));
	}

	public void setMaxValue(BigDecimal max) {
		maxValue = max;
	}

	public void setMinValue(BigDecimal min) {
		minValue = min;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {

		// Removes string that is to be replaced from destination
		// and adds the new string in
		
		String strToCompare = dest.toString();
		// The filter checks the text that would result from the edit, not just the inserted
		// characters, so deletions and mid-string edits are judged too.
		String destString = strToCompare.substring(0, dstart) + source + strToCompare.substring(dend);

		// A lone minus sign starts a negative value.
		if (destString.equals("-") && minValue.signum() < 0) {
			return source;
		}
		// The new string still might not be a number but
		// we just check if it looks like a decimal before we parse it
		if (destString.toString().matches("^\\-{0,1}[0-9]+(\\.{0,1}[0-9]{0,1}){0,1}?$")) {

			// Parses the resulting string
			try {
				BigDecimal number = new BigDecimal(destString);

				// Check if it is in range, if it is we accept the input
				// otherwise we reject it
				if (number.compareTo(minValue) >= 0 && number.compareTo(maxValue) <= 0) {
					return source;
				}
				// A value between zero and the range is still being typed: more digits reach it.
				if ((number.signum() >= 0 && number.compareTo(minValue) < 0) || (number.signum() <= 0 && number.compareTo(maxValue) > 0)) {
					return source;
				}
			} catch (NumberFormatException nfe) {
			}
		}

		// Returning an empty string drops the edit and leaves the field unchanged.
		return "";
	}
}
