package com.google.vrtoolkit.cardboard;

/**
 * Stand-in for the Cardboard SDK's viewport rectangle in pixels: not the real thing.
 */
public class Viewport {
	public int x;
	public int y;
	public int width;
	public int height;

	void setViewport(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
