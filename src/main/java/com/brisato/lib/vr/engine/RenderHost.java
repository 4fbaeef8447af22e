/*
 * Read-only view of the host renderer's config and its distortion, gaze point and timewarp
 * switches.
 */
package com.brisato.lib.vr.engine;

import com.brisato.vrconfig.NVRConfig;

/**
 * What DistortionRenderer reads from the renderer that hosts it.
 */
interface RenderHost {
	NVRConfig getConfig();

	boolean isEnableDistort();

	boolean isEnablePoint();

	boolean isUseTimewarp();
}
