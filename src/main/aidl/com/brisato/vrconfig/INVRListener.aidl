package com.brisato.vrconfig;

/**
 * Callbacks from the VR config service to a client that registered with it.
 */
interface INVRListener {
	String getPackageName();

	void resetTracker();

	void setLogLev(int level);

	/**
	 * 1 turns distortion correction on, 0 off.
	 */
	void setDistortionStat(int status);

	int getSdkVersion();

	void setLowPowerMode(boolean enable);

	void setFPS(boolean enable);

	void setDebug(boolean enable);
}
