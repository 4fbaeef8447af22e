/*
 * Single callback with the vsync frame time in nanoseconds.
 */
package com.brisato.lib.vr.engine;

/**
 * Told by VsyncCallbackLoop at each vsync.
 */
public interface VsyncListener {
	void onVSync(long frameTimeNanos);
}
