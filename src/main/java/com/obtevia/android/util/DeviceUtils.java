/*
 * Stateless helpers that read the given context's display metrics and window rotation. dpiToPx
 * goes through TypedValue.applyDimension, and pxTpDpi divides by density; both truncate.
 * isScreenReverse counts 180 and 270 degree rotations as reversed.
 */
package com.obtevia.android.util;

import android.content.Context;
import android.util.TypedValue;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Screen helpers: dp and px conversion, and whether the display is turned upside down.
 */
public class DeviceUtils {

	public static int dpiToPx(int dp, Context context) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics());
	}

	public static int pxTpDpi(int px, Context context) {
		return (int) (px / context.getResources().getDisplayMetrics().density);
	}

	public static boolean isScreenReverse(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		int rotation = wm.getDefaultDisplay().getRotation();
		return rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270;
	}
}
