/*
 * Holds one eye's view, rotation and projection matrices for rendering. frustumM rebuilds the
 * projection whenever the field of view or the near and far planes change, and
 * updateNativeProjection overwrites it until the next such change. Per-frame view updates are
 * ignored while locked, except that a front lock still takes the eye's translation.
 */
package com.brisato.lib.vr;

import android.opengl.Matrix;

import com.brisato.vrconfig.NVRConfig;

/**
 * One eye: its type (0 left, 1 right), its view and projection matrices and the head rotation.
 * The projection is built from the field of view and the near/far planes, unless the native core
 * hands one in. While locked the view stays as it was (lock(0)) or faces front (lock(1)), each
 * eye keeping its offset.
 */
public class NVREye {
	private final int type;
	public NVRConfig mConfig;
	private final ViewParam param = new ViewParam();
	private final float[] view = new float[16];
	private final float[] rotation = new float[16];
	private final float[] projection = new float[16];
	private float near = 0.1f;
	private float far = 100.0f;
	private boolean locked = false;
	private boolean front = false;

	public NVREye(int type) {
		this.type = type;
		Matrix.setIdentityM(view, 0);
		Matrix.setIdentityM(rotation, 0);
		updateProjection();
	}

	/** nativeData: the view and projection come from the native core (updateNative*). */
	public NVREye(int type, boolean nativeData) {
		this(type);
	}

	public NVREye(int type, ViewParam param) {
		this(type);
		updateViewParam(param);
	}

	public int getType() {
		return type;
	}

	public void setConfig(NVRConfig config) {
		mConfig = config;
	}

	/** The head rotation of this frame. */
	public void updateRotation(float[] headView) {
		if (!locked) {
			System.arraycopy(headView, 0, rotation, 0, 16);
		}
	}

	public void setHeadTransform(float[] headView) {
		updateView(headView);
	}

	public void updateView(float[] eyeView) {
		// eyeView needs at least 16 floats; a null view leaves the current one as it is.
		if (!locked && eyeView != null) {
			System.arraycopy(eyeView, 0, view, 0, 16);
		} else if (front && eyeView != null) {
			// facing front still takes the eye's offset, the view's translation
			System.arraycopy(eyeView, 12, view, 12, 3);
		}
	}

	public void updateNativeView(float[] eyeView) {
		updateView(eyeView);
	}

	public void updateNativeProjection(float[] proj) {
		// Replaced again by the next setFov, setPerspectiveZ or updateViewParam, because each of
		// them rebuilds the projection from the field of view.
		System.arraycopy(proj, 0, projection, 0, 16);
	}

	public void updateViewParam(ViewParam p) {
		setFov(p.fovLeft, p.fovRight, p.fovTop, p.fovBottom);
	}

	public void setFov(float left, float right, float top, float bottom) {
		param.setFovLeft(left);
		param.setFovRight(right);
		param.setFovTop(top);
		param.setFovBottom(bottom);
		updateProjection();
	}

	public void setPerspectiveZ(float near, float far) {
		this.near = near;
		this.far = far;
		updateProjection();
	}

	private void updateProjection() {
		// Each side of the frustum at the near plane is tan(fov) * near. Example: 45 degrees each
		// way with near 0.1 gives -0.1 to 0.1 on both axes, a 90 degree view; left 40 and right 50
		// give -0.0839 to 0.1192.
		Matrix.frustumM(projection, 0, -tan(param.fovLeft) * near, tan(param.fovRight) * near,
				-tan(param.fovBottom) * near, tan(param.fovTop) * near, near, far);
	}

	private static float tan(float degree) {
		return (float) Math.tan(Math.toRadians(degree));
	}

	/**
	 * Returns the eye's own arrays rather than copies, so callers see later updates and their
	 * writes change the eye.
	 */
	public float[] getPerspectiveMatrix() {
		return projection;
	}

	public float[] getView() {
		return view;
	}

	/** mode 0 keeps the current view, mode 1 turns it to the front; updateView keeps its offset. */
	public void lock(int mode) {
		// Mode 1 resets view and rotation to identity; any other mode leaves them as they are.
		front = mode == 1;
		if (front) {
			Matrix.setIdentityM(view, 0);
			Matrix.setIdentityM(rotation, 0);
		}
		locked = true;
	}

	public void unlock() {
		locked = false;
	}
}
