/*
 * Single callback reporting that a head tracker reset was requested.
 */
package com.brisato.lib.vr.listener;

/**
 * Told when a tracker reset arrives. intercepted is true while the app intercepts resets, in which
 * case the tracker was not reset and the app handles it.
 */
public interface NVRTrackerListener {
	public void onResetTrigger(boolean intercepted);
}
