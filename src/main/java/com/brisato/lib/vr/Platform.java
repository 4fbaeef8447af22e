/*
 * Turns the native platform info array into typed queries, and also carries the OS service version
 * and performance level that callers set afterwards.
 */
package com.brisato.lib.vr;

import android.content.Context;
import android.util.Log;

/**
 * What the device platform supports. The native core fills the array getPlatformInfo returns:
 * <pre>
 * index 0: platform id (also handed to the OS service and the native tracker)
 * index 1: DTR support bits, 1 SDK engines (types 0 and 1), 2 Unity (type 3), 4 Unreal (type 4)
 * index 2: refresh direction, 0 left to right, 1 right to left
 * index 3: 1 when the platform is an ACT platform, else 0
 * </pre>
 * Missing entries (a null or short array) keep the defaults of Platform(): id 0, no DTR, left
 * to right, not ACT.
 */
public class Platform {
	static final int DTR_SDK = 1;
	static final int DTR_UNITY = 2;
	static final int DTR_UNREAL = 4;

	private int platform = 0;
	private long dtrSupport = 0;
	private boolean lrRefresh = true;
	private boolean platformACT = false;

	/** performance level from the OS parameter nvr.performance.level */
	public int performanceLevel = 0;

	/** version of the OS VR service, -1 when unknown */
	private int osServiceCode = -1;

	public Platform() {
	}

	public Platform(long[] info) {
		if (info == null) {
			return;
		}
		if (info.length > 0) {
			// Narrowed from long to int, so only the low 32 bits survive.
			platform = (int) info[0];
		}
		if (info.length > 1) {
			// Example: 5 (bits 1 and 4) reports SDK and Unreal DTR but not Unity.
			dtrSupport = info[1];
		}
		if (info.length > 2) {
			// Any value other than 0 counts as right to left.
			lrRefresh = info[2] == 0;
		}
		if (info.length > 3) {
			// Only exactly 1 marks ACT; 2 or -1 do not.
			platformACT = info[3] == 1;
		}
	}

	public void setOSServiceVersion(int version) {
		osServiceCode = version;
	}

	/**
	 * The version string as the OS service reports it, kept as a whole number like the GL service
	 * reads it: "2.5" is 2, and a string that is no number leaves -1.
	 */
	public void setOSServiceVersion(String version) {
		try {
			// Float parsing accepts forms like "2.5" or " 3 ". The cast then drops the fraction
			// toward zero, so "-0.5" gives 0. A null version throws NullPointerException and also
			// ends in -1.
			osServiceCode = (int) Float.parseFloat(version);
		} catch (Exception e) {
			osServiceCode = -1;
		}
	}

	public int getOSServiceCode() {
		return osServiceCode;
	}

	public int getPlatform() {
		return platform;
	}

	public boolean isSupportSDKDTR() {
		// Each support query masks one bit of dtrSupport, so several can be true at once.
		return (dtrSupport & DTR_SDK) != 0;
	}

	public boolean isSupportUnityDTR() {
		return (dtrSupport & DTR_UNITY) != 0;
	}

	public boolean isSupportUnrealDTR() {
		return (dtrSupport & DTR_UNREAL) != 0;
	}

	/** true when the screen refreshes from left to right */
	public boolean isLRRefresh() {
		return lrRefresh;
	}

	public boolean isPlatformACT() {
		return platformACT;
	}

	public void printPlatformInfo(Context context) {
		// Logs at info level whatever logLevel is set to, since it calls Log.i directly.
		Log.i(NVRLog.TAG, "platform info [" + (context != null ? context.getPackageName() : "") + "] id: " + platform
				+ ", dtr sdk: " + isSupportSDKDTR() + ", dtr unity: " + isSupportUnityDTR()
				+ ", dtr unreal: " + isSupportUnrealDTR() + ", lr refresh: " + lrRefresh
				+ ", act: " + platformACT + ", performance: " + performanceLevel
				+ ", os service: " + osServiceCode);
	}
}
