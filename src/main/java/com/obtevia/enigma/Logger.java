/*
 * Wraps android.util.Log behind two static switches: sDebugFlg gates the d, i, v and w methods,
 * and sErrorFlg gates the e methods. Each level has a form using the fixed tag "MyApplication" and
 * one taking a caller tag. Both switches start false, sErrorFlg by Java's field default, so
 * nothing is written until a caller sets them.
 */
package com.obtevia.enigma;

import android.util.Log;

public class Logger {
	public static boolean sDebugFlg = false;
	public static boolean sErrorFlg;
	private static final String TAG = "MyApplication";
	public static final void d(final String aTAG, final String aMessage) {
		if (sDebugFlg) {
			Log.d(aTAG, aMessage);
		}
	}
	public static final void d(final String aMessage) {
		if (sDebugFlg) {
			Log.d(TAG, aMessage);
		}
	}
	public static final void e(final String aMessage) {
		if (sErrorFlg) {
			Log.e(TAG, aMessage);
		}
	}
	public static final void e(final String aTAG, final String aMessage) {
		if (sErrorFlg) {
			Log.e(aTAG, aMessage);
		}
	}
	/**
	 * Passes the throwable to Log.e, which appends its stack trace to the message.
	 */
	public static final void e(final String aTAG, final String aMessage, final Throwable aThrowable) {
		if (sErrorFlg) {
			Log.e(aTAG, aMessage, aThrowable);
		}
	}
	public static final void i(final String aMessage) {
		if (sDebugFlg) {
			Log.i(TAG, aMessage);
		}
	}
	public static final void i(final String aTAG, final String aMessage) {
		if (sDebugFlg) {
			Log.i(aTAG, aMessage);
		}
	}
	public static final void v(final String aMessage) {
		if (sDebugFlg) {
			Log.v(TAG, aMessage);
		}
	}
	public static final void v(final String aTAG, final String aMessage) {
		if (sDebugFlg) {
			Log.v(aTAG, aMessage);
		}
	}
	public static final void w(final String aMessage) {
		if (sDebugFlg) {
			Log.w(TAG, aMessage);
		}
	}
	public static final void w(final String aTAG, final String aMessage) {
		if (sDebugFlg) {
			Log.w(aTAG, aMessage);
		}
	}
}
