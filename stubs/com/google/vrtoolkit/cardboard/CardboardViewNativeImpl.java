package com.google.vrtoolkit.cardboard;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the Cardboard SDK's view implementation: not the real thing. Its renderer draws a
 * plain frame with no distortion pass: the head view from the device's rotation vector sensor
 * (identity without one), onNewFrame, onDrawEye for the left then the right eye, each in its half
 * of the surface with the head view shifted by half the lens distance (one mono eye over the whole
 * surface while VR mode is off), then onFinishFrame. The switches it has no use for only keep
 * their values.
 */
public class CardboardViewNativeImpl implements CardboardViewApi {
	private final GLSurfaceView surfaceView;
	private final HeadTracker headTracker;

	private CardboardView.StereoRenderer stereoRenderer;
	private volatile CardboardDeviceParams deviceParams = new CardboardDeviceParams();

	private volatile boolean vrMode = true;
	private boolean distortionCorrection = true;
	private boolean alignmentMarker = true;
	private boolean settingsButton = true;
	private boolean restoreGLState = true;
	private boolean lowLatencyMode = false;
	private boolean electronicDisplayStabilization = false;
	private boolean gyroBiasEstimation = true;
	private boolean neckModel = true;
	private boolean chromaticAberrationCorrection = false;

	public CardboardViewNativeImpl(Context context, GLSurfaceView surfaceView) {
		this.surfaceView = surfaceView;
		this.headTracker = new HeadTracker(context);
	}

	@Override
	public GLSurfaceView.Renderer setRenderer(CardboardView.StereoRenderer stereoRenderer) {
		this.stereoRenderer = stereoRenderer;
		return stereoRenderer == null ? null : new FrameRenderer(stereoRenderer);
	}

	@Override
	public void setVRModeEnabled(boolean enabled) {
		vrMode = enabled;
	}

	@Override
	public boolean getVRMode() {
		return vrMode;
	}

	@Override
	public void setDistortionCorrectionEnabled(boolean enabled) {
		distortionCorrection = enabled;
	}

	@Override
	public boolean getDistortionCorrectionEnabled() {
		return distortionCorrection;
	}

	@Override
	public void setAlignmentMarkerEnabled(boolean enabled) {
		alignmentMarker = enabled;
	}

	@Override
	public boolean getAlignmentMarkerEnabled() {
		return alignmentMarker;
	}

	@Override
	public void setSettingsButtonEnabled(boolean enabled) {
		settingsButton = enabled;
	}

	@Override
	public void setRestoreGLStateEnabled(boolean enabled) {
		restoreGLState = enabled;
	}

	@Override
	public void setLowLatencyModeEnabled(boolean enabled) {
		lowLatencyMode = enabled;
	}

	@Override
	public void setElectronicDisplayStabilizationEnabled(boolean enabled) {
		electronicDisplayStabilization = enabled;
	}

	@Override
	public void setGyroBiasEstimationEnabled(boolean enabled) {
		gyroBiasEstimation = enabled;
	}

	@Override
	public void setNeckModelEnabled(boolean enabled) {
		neckModel = enabled;
	}

	@Override
	public void setChromaticAberrationCorrectionEnabled(boolean enabled) {
		chromaticAberrationCorrection = enabled;
	}

	@Override
	public void updateCardboardDeviceParams(CardboardDeviceParams params) {
		if (params != null) {
			deviceParams = params;
		}
	}

	@Override
	public CardboardDeviceParams getCardboardDeviceParams() {
		return deviceParams;
	}

	@Override
	public void resetHeadTracker() {
		headTracker.reset();
	}

	@Override
	public void onPause() {
		headTracker.stop();
	}

	@Override
	public void onResume() {
		headTracker.start();
	}

	/**
	 * Stops head tracking and has the renderer shut down on the GL thread.
	 */
	@Override
	public void onDetachedFromWindow() {
		headTracker.stop();
		final CardboardView.StereoRenderer renderer = stereoRenderer;
		if (renderer != null && surfaceView != null) {
			surfaceView.queueEvent(new Runnable() {
				@Override
				public void run() {
					renderer.onRendererShutdown();
				}
			});
		}
	}

	/**
	 * Head orientation from the game rotation vector sensor, else the rotation vector sensor. The
	 * first sample, and the latest one at each reset, is the forward orientation: the head view
	 * is the rotation from it to the latest sample. The device is taken to be in landscape.
	 */
	static final class HeadTracker implements SensorEventListener {
		private final SensorManager sensorManager;
		private final Sensor sensor;
		private final float[] rotation = new float[16];
		private final float[] current = new float[16];
		private final float[] reference = new float[16];
		private final float[] referenceT = new float[16];
		private boolean hasSample = false;
		private boolean started = false;

		HeadTracker(Context context) {
			sensorManager = context == null ? null
					: (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
			Sensor s = null;
			if (sensorManager != null) {
				// Head tracking here rests on the OS's fused rotation vector sensors. The
				// Cardboard SDK's head tracker instead fuses gyroscope and accelerometer readings
				// itself.
				s = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
				if (s == null) {
					s = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
				}
			}
			sensor = s;
			Matrix.setIdentityM(current, 0);
			Matrix.setIdentityM(reference, 0);
		}

		synchronized void start() {
			if (!started && sensor != null) {
				started = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
			}
		}

		synchronized void stop() {
			if (started) {
				sensorManager.unregisterListener(this);
				started = false;
			}
		}

		synchronized void reset() {
			System.arraycopy(current, 0, reference, 0, 16);
		}

		/**
		 * The 4x4 sensor matrices read as OpenGL (column-major) matrices are the transposed
		 * rotations, so the head view is current * transpose(reference).
		 */
		synchronized void getHeadView(float[] headView) {
			Matrix.transposeM(referenceT, 0, reference, 0);
			Matrix.multiplyMM(headView, 0, current, 0, referenceT, 0);
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			SensorManager.getRotationMatrixFromVector(rotation, event.values);
			synchronized (this) {
				SensorManager.remapCoordinateSystem(rotation, SensorManager.AXIS_Y,
						SensorManager.AXIS_MINUS_X, current);
				if (!hasSample) {
					hasSample = true;
					System.arraycopy(current, 0, reference, 0, 16);
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	}

	final class FrameRenderer implements GLSurfaceView.Renderer {
		private final CardboardView.StereoRenderer stereo;
		private final HeadTransform headTransform = new HeadTransform();
		private final Eye leftEye = new Eye(Eye.TYPE_LEFT);
		private final Eye rightEye = new Eye(Eye.TYPE_RIGHT);
		private final Eye monoEye = new Eye(Eye.TYPE_MONOCULAR);
		private final Viewport viewport = new Viewport();
		private final float[] eyeShift = new float[16];
		private int width;
		private int height;
		/**
		 * The VR mode the last onSurfaceChanged sizes were for.
		 */
		private boolean sizedForVRMode;

		FrameRenderer(CardboardView.StereoRenderer stereo) {
			this.stereo = stereo;
		}

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			stereo.onSurfaceCreated(config);
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			this.width = width;
			this.height = height;
			reportSize();
		}

		/**
		 * Reports one eye's size: half the width in VR mode, the whole surface otherwise.
		 */
		private void reportSize() {
			sizedForVRMode = vrMode;
			stereo.onSurfaceChanged(sizedForVRMode ? width / 2 : width, height);
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			if (sizedForVRMode != vrMode) {
				reportSize();
			}
			headTracker.getHeadView(headTransform.headView);
			stereo.onNewFrame(headTransform);
			if (sizedForVRMode) {
				float halfLensDistance = deviceParams.getInterLensDistance() / 2f;
				// The left eye sits at -half in head space, so its view moves the world by +half.
				drawEye(leftEye, halfLensDistance, 0, width / 2);
				drawEye(rightEye, -halfLensDistance, width / 2, width - width / 2);
			} else {
				drawEye(monoEye, 0f, 0, width);
			}
			GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
			GLES20.glViewport(0, 0, width, height);
			viewport.setViewport(0, 0, width, height);
			stereo.onFinishFrame(viewport);
		}

		/**
		 * The scissor keeps an eye's clear inside its own viewport.
		 */
		private void drawEye(Eye eye, float shift, int x, int eyeWidth) {
			Matrix.setIdentityM(eyeShift, 0);
			Matrix.translateM(eyeShift, 0, shift, 0f, 0f);
			// Only eyeView is written for each eye. The Cardboard SDK also fills each Eye's field
			// of view and viewport from the viewer and screen parameters.
			Matrix.multiplyMM(eye.eyeView, 0, eyeShift, 0, headTransform.headView, 0);
			GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
			GLES20.glScissor(x, 0, eyeWidth, height);
			GLES20.glViewport(x, 0, eyeWidth, height);
			stereo.onDrawEye(eye);
		}
	}
}
