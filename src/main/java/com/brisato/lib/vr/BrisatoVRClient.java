/*
 * Callbacks a VR client implements to receive the loaded config and the FPS, low power and head
 * tracker reset requests, and to name its own package.
 */
package com.brisato.lib.vr;

import com.brisato.vrconfig.NVRConfig;

/**
 * Receives what BrisatoVRManager gets from the VR config service.
 */
public interface BrisatoVRClient {
	/** the config read from the service once it is connected, may be null */
	public void onVRConfigLoaded(NVRConfig config);

	/** package name the service knows this client by */
	public String getClientPackageName();

	public void onFPSEnable(boolean enable);

	/**
	 * A client without a low power handling (the Unity one) keeps this default, which ignores
	 * the request.
	 */
	public default void onLowPowerMode(boolean enable) {
	}

	public void onResetHeadTracker();
}
