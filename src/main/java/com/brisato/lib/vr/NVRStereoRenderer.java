/*
 * Adds a per-eye draw call and a shutdown call to NVRRenderer.
 */
package com.brisato.lib.vr;

/**
 * A renderer that draws each eye.
 */
public interface NVRStereoRenderer extends NVRRenderer {
	void onDrawEye(NVREye eye);

	void onRendererShutdown();
}
