package com.google.vrtoolkit.cardboard;

import javax.microedition.khronos.egl.EGLConfig;

/**
 * Stand-in for the Cardboard SDK's view class: not the real thing. Only its stereo renderer
 * interface is used; CardboardViewNativeImpl drives it.
 */
public class CardboardView {
	/**
	 * Called on the GL thread: onNewFrame once per frame, onDrawEye once per eye, then
	 * onFinishFrame.
	 */
	public interface StereoRenderer {
		void onNewFrame(HeadTransform headTransform);

		void onDrawEye(Eye eye);

		void onFinishFrame(Viewport viewport);

		/**
		 * The size of one eye's viewport in pixels.
		 */
		void onSurfaceChanged(int width, int height);

		void onSurfaceCreated(EGLConfig config);

		void onRendererShutdown();
	}
}
