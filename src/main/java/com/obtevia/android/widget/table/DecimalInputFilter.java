/*
 * Accepts or rejects each edit to a text field by building the text as it would read after the
 * edit and matching it against a signed-decimal pattern. The pattern limits the integer part to
 * maxFigure digits and, when scale is nonzero, the fraction to scale digits.
 */
package com.obtevia.android.widget.table;

import android.text.InputFilter;
import android.text.Spanned;

public class DecimalInputFilter implements InputFilter {

	private int scale = 0;
	private int maxFigure;
	
	public DecimalInputFilter(int maxFigure, int scale) {
		this.maxFigure = maxFigure;
		this.scale = scale;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
		String strDecimal = dest.toString();
		// With maxFigure 4 and scale 1, typing 4 after "12.3" builds "12.34", which fails both
		// patterns and is rejected.
		strDecimal = strDecimal.substring(0, dstart) + source + strDecimal.substring(dend);
		if(scale == 0) {
			// Partial text such as "" or "-" matches, so a value can be typed one character at a
			// time.
			if(strDecimal.toString().matches("^-{0,1}[0-9]{0," + maxFigure + "}$")) {
				return source;
			} else if(strDecimal.toString().matches("^-{0,1}[0-9]{0," + maxFigure + "}\\.[0-9]+$")){
				return source;
			}
		} else {
			if(strDecimal.toString().matches("^-{0,1}[0-9]{0," + maxFigure + "}$")) {
				return source;
			} else if(strDecimal.toString().matches("^-{0,1}[0-9]{0," + maxFigure + "}\\.[0-9]{0," + scale + "}+$")){
				return source;
			}
		}
		// Returning the text that the edit would replace rejects the edit and leaves dest unchanged.
		return dest.subSequence(dstart, dend);
	}

}
