/*
 * Small helpers around the SDK: version numbers, the native library name, and launching other apps
 * by package through an activity.
 */
package com.brisato.lib.vr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BrisatoVRApi {
	/** version of the native core library, read from it when the GL service starts (0 before) */
	public static int NVR_SDK_VERSION = 0;

	/** version of this Java SDK */
	public static int NVR_JAR_VERSION = 206;

	/**
	 * Name of the native library to load. local asks for the local fallback library instead of
	 * the core one.
	 */
	public static String getNVRLib(Context context, boolean local) {
		return local ? "nvr_local" : "nvr_stub";
	}

	/** launch intent of an installed package, null when there is none */
	public static Intent getLaunchIntentForPackage(Activity activity, String packageName) {
		if (activity == null || packageName == null) {
			return null;
		}
		// Goes through the activity's PackageManager, so a package that is not installed or has no
		// launcher activity gives null.
		return activity.getPackageManager().getLaunchIntentForPackage(packageName);
	}

	/** starts the intent from the activity, false when either is null or nothing handles it */
	public static boolean sendIntent(Activity activity, Intent intent) {
		if (activity == null || intent == null) {
			return false;
		}
		try {
			activity.startActivity(intent);
			return true;
		} catch (Exception e) {
			Log.e(NVRLog.TAG, "start intent failed: " + e.getLocalizedMessage());
		}
		return false;
	}
}
