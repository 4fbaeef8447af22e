/*
 * A plain rectangle in pixels: an origin plus a width and a height.
 */
package com.brisato.lib.vr;

/**
 * A viewport in pixels.
 */
public class NVRViewPort {
	public int x;
	public int y;
	public int width;
	public int height;
}
