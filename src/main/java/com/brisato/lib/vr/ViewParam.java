/*
 * Four half-angles of an eye's field of view, read directly by NVREye; the 45 degree defaults give
 * a 90 degree view on both axes.
 */
package com.brisato.lib.vr;

/**
 * An eye's field of view, in degrees from its centre to each side.
 */
public class ViewParam {
	float fovLeft = 45.0f;
	float fovRight = 45.0f;
	float fovTop = 45.0f;
	float fovBottom = 45.0f;

	public void setFovLeft(float fovLeft) {
		this.fovLeft = fovLeft;
	}

	public void setFovRight(float fovRight) {
		this.fovRight = fovRight;
	}

	public void setFovTop(float fovTop) {
		this.fovTop = fovTop;
	}

	public void setFovBottom(float fovBottom) {
		this.fovBottom = fovBottom;
	}
}
