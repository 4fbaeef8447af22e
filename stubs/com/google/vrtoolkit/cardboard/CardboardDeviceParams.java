package com.google.vrtoolkit.cardboard;

/**
 * Stand-in for the Cardboard SDK's viewer parameters: not the real thing. Only the values the VR
 * SDK sets or reads.
 */
public class CardboardDeviceParams {
	/**
	 * Distance between the lens centres in meters.
	 */
	private float interLensDistance = 0.06f;

	private String model = "";

	public float getInterLensDistance() {
		return interLensDistance;
	}

	public void setInterLensDistance(float interLensDistance) {
		this.interLensDistance = interLensDistance;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}
}
