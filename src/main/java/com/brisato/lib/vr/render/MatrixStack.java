/*
 * Holds the global rendering matrices as static state: projection and eye set by callers, a fixed
 * view, and a model matrix changed by scale, translate, push and pop. The getters multiply these
 * into one shared result array, which the next call overwrites.
 */
package com.brisato.lib.vr.render;

import android.opengl.Matrix;

import java.nio.ByteBuffer;

/**
 * 矩阵管理
 * 
 */
public final class MatrixStack {

	private static float[] projection = new float[16];
	private static float[] view = new float[16];
	private static float[] model = new float[16];
	private static float[] eyeOffset = new float[16];

	// for scale,rotate,translate
	private static float[][] stack = new float[10][16];
	private static int stackDepth = -1;

	private static float[] eye;
	private static float[] result;
	// multiplyMM's result may not overlap its inputs
	private static float[] temp = new float[16];

	 static {
		ByteBuffer.allocateDirect(12);
		eye =  new float[16];
		result =   new float[16];
	}

	public static void setLookAt(float eyeX, float eyeY, float eyeZ,
			float centerX, float centerY, float centerZ, float upX, float upY,
			float upZ) {
		// the arguments are ignored: the view always looks down -Z from the origin
		Matrix.setLookAtM(view, 0, 0, 0, 0, 0, 0, -1, 0, 1, 0);
	}

	public static void setProjection(float[] p) {
		projection = p;
	}

	/**
	 * Builds projection × eye × model, and puts eyeOffset in front of that product when isfX is
	 * true. Copying back into temp frees result to take the next output.
	 */
	public static float[] getEyeMatrix(boolean isfX) {
		Matrix.multiplyMM(temp, 0, eye, 0, model, 0);
		if (isfX) {
			Matrix.multiplyMM(result, 0, eyeOffset, 0, temp, 0);
			System.arraycopy(result, 0, temp, 0, 16);
		}
		Matrix.multiplyMM(result, 0, projection, 0, temp, 0);
		return result;
	}

	public static void setEye(float[] e) {
		eye = e;
	}

	public static void scale(float x, float y, float z) {
		Matrix.scaleM(model, 0, x, y, z);
	}

	/**
	 * Sets eyeOffset and model to identity, since a rotation of 0 degrees is the identity.
	 */
	public static void reset() {
		Matrix.setIdentityM(eyeOffset, 0);
		Matrix.setRotateM(model, 0, 0, 1, 0, 0);
	}

	public static void translate(float x, float y, float z) {
		Matrix.translateM(model, 0, x, y, z);
	}

	/**
	 * Saves model in the next of 10 slots. More than 10 unpopped pushes, or a pop without a push,
	 * goes outside the array's bounds.
	 */
	public static void push() {
		stackDepth++;
		int i = 0;
		while (i < 16) {
			stack[stackDepth][i] = model[i];
			i++;
		}
	}

	public static void pop() {
		int i = 0;
		while (i < 16) {
			model[i] = stack[stackDepth][i];
			i++;
		}
		stackDepth--;
	}

	public static float[] getView() {
		return view;
	}

	public static float[] getModelViewProjection() {
		Matrix.multiplyMM(temp, 0, view, 0, model, 0);
		Matrix.multiplyMM(result, 0, projection, 0, temp, 0);
		return result;
	}
}
