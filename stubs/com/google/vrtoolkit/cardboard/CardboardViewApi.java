package com.google.vrtoolkit.cardboard;

import android.opengl.GLSurfaceView;

/**
 * Stand-in for the Cardboard SDK's view API: not the real thing. Only the members the VR SDK calls.
 */
public interface CardboardViewApi {
	/**
	 * Returns the GL renderer to install on the surface view; it drives stereoRenderer.
	 */
	GLSurfaceView.Renderer setRenderer(CardboardView.StereoRenderer stereoRenderer);

	void setVRModeEnabled(boolean enabled);

	boolean getVRMode();

	void setDistortionCorrectionEnabled(boolean enabled);

	boolean getDistortionCorrectionEnabled();

	void setAlignmentMarkerEnabled(boolean enabled);

	boolean getAlignmentMarkerEnabled();

	void setSettingsButtonEnabled(boolean enabled);

	void setRestoreGLStateEnabled(boolean enabled);

	void setLowLatencyModeEnabled(boolean enabled);

	void setElectronicDisplayStabilizationEnabled(boolean enabled);

	void setGyroBiasEstimationEnabled(boolean enabled);

	void setNeckModelEnabled(boolean enabled);

	void setChromaticAberrationCorrectionEnabled(boolean enabled);

	void updateCardboardDeviceParams(CardboardDeviceParams params);

	CardboardDeviceParams getCardboardDeviceParams();

	/**
	 * Makes the current head orientation the forward one.
	 */
	void resetHeadTracker();

	void onPause();

	void onResume();

	void onDetachedFromWindow();
}
