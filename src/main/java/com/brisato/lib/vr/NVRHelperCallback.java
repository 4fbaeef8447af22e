/*
 * Receives the show and hide requests for the helper.
 */
package com.brisato.lib.vr;

/**
 * Told when the helper broadcast asks to show or hide the helper.
 */
public interface NVRHelperCallback {
	void onHelperShow();

	void onHelperHide();
}
