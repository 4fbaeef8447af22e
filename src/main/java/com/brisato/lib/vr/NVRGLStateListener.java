/*
 * Callbacks for EGL context and window surface creation and destruction, in pairs.
 */
package com.brisato.lib.vr;

/**
 * Told by the EGL context and window surface factories when they create or destroy.
 */
public interface NVRGLStateListener {
	void onContextCreate();

	void onContextDestory();

	void onSurfaceCreate();

	void onSurfaceDestory();
}
