/*
 * Thin wrapper over android.util.Log with one tag and two filters: a verbosity level and a debug
 * switch.
 */
package com.brisato.lib.vr;

import android.util.Log;

/**
 * SDK log. e always prints; info, d and log print by logLevel (set by the OS service or
 * setLogLev), and debug prints only while DEBUG is on.
 */
public class NVRLog {
	public static final String TAG = "NVR";

	/** switched with NVRUtils.DEBUG by the VR service */
	public static boolean DEBUG = false;

	/** 0 errors only, 1 adds info, 2 adds d, 3 adds log */
	public static int logLevel = 0;

	public static void setLogLev(int level) {
		logLevel = level;
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void info(String msg) {
		// Example: with logLevel 2, info and d print but log does not; e prints at any level.
		if (logLevel >= 1) {
			Log.i(TAG, msg);
		}
	}

	public static void d(String msg) {
		if (logLevel >= 2) {
			Log.d(TAG, msg);
		}
	}

	public static void log(String msg) {
		if (logLevel >= 3) {
			Log.v(TAG, msg);
		}
	}

	public static void debug(String msg) {
		// Independent of logLevel, so debug prints even at level 0 while DEBUG is on.
		if (DEBUG) {
			Log.d(TAG, msg);
		}
	}
}
