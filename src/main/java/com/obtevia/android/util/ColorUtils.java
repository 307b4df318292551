/*
 * Converts HSV with hue in degrees and saturation and value on 0..255 into RGB components. It also
 * turns a number in min..max into a full-saturation, full-value color whose hue falls from
 * startingHue by up to hueWidth degrees.
 */
package com.obtevia.android.util;

import android.graphics.Color;

public class ColorUtils {

	public static int[] HSVToRGBArray(int h, int s, int v) {

		int[] rgb = new int[3];

		float ratio_hue = (float) h / 60;

		// 360 wraps to sector 0; a negative hue gives a negative remainder that matches no case
		// and leaves 0, 0, 0.
		int mode = ((int) Math.floor(ratio_hue)) % 6;

		int val1 = Math.round(v * (1 - (((float) s) / 255)));
		// For h 90, s 255, v 255: sector 1, fraction 0.5, so the result is 128, 255, 0.
		int val2 = Math.round(v * (1 - (((float) s) / 255) * (ratio_hue - (float) Math.floor(ratio_hue))));
		int val3 = Math.round(v * (1 - (((float) s) / 255) * (1 - (ratio_hue - (float) Math.floor(ratio_hue)))));

		switch (mode) {
		case 0:
			rgb[0] = v;
			rgb[1] = val3;
			rgb[2] = val1;
			break;
		case 1:
			rgb[0] = val2;
			rgb[1] = v;
			rgb[2] = val1;
			break;
		case 2:
			rgb[0] = val1;
			rgb[1] = v;
			rgb[2] = val3;
			break;
		case 3:
			rgb[0] = val1;
			rgb[1] = val2;
			rgb[2] = v;
			break;
		case 4:
			rgb[0] = val3;
			rgb[1] = val1;
			rgb[2] = v;
			break;
		case 5:
			rgb[0] = v;
			rgb[1] = val1;
			rgb[2] = val2;
			break;
		}

		return rgb;
	}

	public static int HSVToARGB(int h, int s, int v){

		int[] rgb = HSVToRGBArray(h, s, v);
		return Color.argb(0xff, rgb[0], rgb[1], rgb[2]);
		
	}
	
	public static int valueToARGB(int maxValue, int minValue, int crrentValue,
			int hueWidth, int startingHue) {

		int hue = valueToHue(maxValue, minValue, crrentValue,
				hueWidth, startingHue);

		int[] rgb = HSVToRGBArray(hue, 255, 255);

		return Color.argb(0xff, rgb[0], rgb[1], rgb[2]);
	}

	public static int[] valueToRGBArray(int maxValue, int minValue, int crrentValue,
			int hueWidth, int startingHue) {

		int hue = valueToHue(maxValue, minValue, crrentValue,
				hueWidth, startingHue);

		return HSVToRGBArray(hue, 255, 255);
	}

	private static int valueToHue(int maxValue, int minValue, int crrentValue,
			int hueWidth, int startingHue) {

		// With max 100, min 0 and width 120, 25 lowers a starting hue of 120 by 30 to 90; only
		// hues below 0 are clamped.
		float ratioColorValue = (float) (maxValue - minValue) / hueWidth;

		int hue = startingHue
				- (int) ((float) (crrentValue - minValue) / ratioColorValue);

		if (hue < 0) {
			hue = 0;
		}

		return hue;
	}

}
