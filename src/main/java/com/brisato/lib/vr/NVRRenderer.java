/*
 * Frame callbacks for an app renderer: surface creation and size changes, then for each frame a
 * start call with the head pose and an end call.
 */
package com.brisato.lib.vr;

import com.brisato.lib.vr.tracker.HeadInfo;

import javax.microedition.khronos.egl.EGLConfig;

/**
 * The app's renderer, driven by BrisatoVRView once per frame.
 */
public interface NVRRenderer {
	/** Called first in each frame with a copy of the head pose. */
	void onPreFrame(HeadInfo headInfo);

	/** Called last in each frame. */
	void onFinFrame();

	void onSurfaceChanged(int width, int height);

	void onSurfaceCreated(EGLConfig config);
}
