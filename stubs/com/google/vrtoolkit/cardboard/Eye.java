package com.google.vrtoolkit.cardboard;

import android.opengl.Matrix;

/**
 * Stand-in for the Cardboard SDK's per-eye view: not the real thing.
 */
public class Eye {
	public static final int TYPE_MONOCULAR = 0;
	public static final int TYPE_LEFT = 1;
	public static final int TYPE_RIGHT = 2;

	private final int type;
	final float[] eyeView = new float[16];

	Eye(int type) {
		this.type = type;
		Matrix.setIdentityM(eyeView, 0);
	}

	/**
	 * 1 left, 2 right, 0 monocular.
	 */
	public int getType() {
		return type;
	}

	/**
	 * The view matrix of this eye: the head view shifted by half the lens distance.
	 */
	public float[] getEyeView() {
		// Always the identity matrix in this stub, unlike the Cardboard SDK, which sets each eye's
		// view every frame.
		return eyeView;
	}
}
