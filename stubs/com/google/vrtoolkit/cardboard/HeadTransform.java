package com.google.vrtoolkit.cardboard;

import android.opengl.Matrix;

/**
 * Stand-in for the Cardboard SDK's head pose of one frame: not the real thing.
 */
public class HeadTransform {
	final float[] headView = new float[16];

	HeadTransform() {
		Matrix.setIdentityM(headView, 0);
	}

	/**
	 * Copies the 4x4 head view matrix into headView at offset.
	 */
	public void getHeadView(float[] headView, int offset) {
		if (offset + 16 > headView.length) {
			throw new IllegalArgumentException("Not enough space to write the result");
		}
		// Always copies the identity matrix here, whereas the Cardboard SDK gives the tracked head
		// pose.
		System.arraycopy(this.headView, 0, headView, offset, 16);
	}
}
