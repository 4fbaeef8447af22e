/*
 * Owns a video target: an external OES texture, a SurfaceTexture bound to it, and a Surface
 * wrapping that for a producer to draw into, plus a quad that can render it. init and release make
 * GL calls, so they must run on the thread that holds the GL context.
 */
package com.brisato.lib.vr.render;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.view.Surface;

import com.brisato.lib.vr.NVRUtils;

/**
 * 一个渲染视频的面板
 * 
 */
public final class VideoSurface {

	private SurfaceTexture surfaceTexture;
	private float[] cameraView = new float[16];

	private Surface surface;
	private int textureId;
	private boolean active = false;
	private boolean rendering = false;

	private float distanceX = 100;
	private float distanceY = 100;

	private boolean hasFrame = false;

	private TextureQuad quad;

	public final void init(Context mContext) {
		MatrixStack.reset();
		MatrixStack.setLookAt(0, 0, 0, 0, 0, -1, 0, 1, 0);
		quad = new TextureQuad(mContext, 1, 1, true);

		textureId = NVRUtils.createOESTextureID();
		surfaceTexture = new SurfaceTexture(textureId);

		surface = new Surface(surfaceTexture);

	}

	/**
	 * Clears the state flags and releases both surfaces before deleting the texture.
	 */
	public final void release() {
		active = false;
		hasFrame = false;

		rendering = false;
		if (surfaceTexture != null) {
			surfaceTexture.release();
		}
		if (surface != null) {
			surface.release();
		}
		GLES20.glDeleteTextures(1, new int[] { textureId }, 0);
	}

	private float depthOffset = -2f;

}
