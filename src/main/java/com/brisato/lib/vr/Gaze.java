/*
 * Holds the gaze point's distance, colour and size, and forwards each change to the attached
 * service when there is one.
 */
package com.brisato.lib.vr;

/**
 * The gaze point. Values are kept here for the Cardboard service, which draws the point itself
 * and reads the public fields; with a service set (GL) each change is also passed to it.
 */
public class Gaze {
	/** set by setColor, cleared by the Cardboard service once it has redrawn the point */
	public boolean colorChanged = false;
	public float red = 1f;
	public float green = 1f;
	public float blue = 1f;
	/** size index 0 to 3 */
	public int size = 0;

	/** distance along the view axis, negative is in front */
	private float distance = -2f;
	private BrisatoVRService service;

	/**
	 * Attaching does not push the values already set; only later setter calls reach the service.
	 */
	public void setBrisatoVRService(BrisatoVRService service) {
		this.service = service;
	}

	public void setDistance(float distance) {
		this.distance = distance;
		if (service != null) {
			service.setGazeDistance(distance);
		}
	}

	public float getDistance() {
		return distance;
	}

	public void setColor(float r, float g, float b) {
		red = r;
		green = g;
		blue = b;
		// Raised on every setColor call, even when the colour is unchanged.
		colorChanged = true;
		if (service != null) {
			service.setGazeColor(r, g, b);
		}
	}

	/** {red, green, blue} */
	public float[] getColor() {
		// A new array on each call, so changing it does not change the gaze.
		return new float[] { red, green, blue };
	}

	public void setSize(int size) {
		this.size = size;
		if (service != null) {
			service.setGazeSize(size);
		}
	}
}
