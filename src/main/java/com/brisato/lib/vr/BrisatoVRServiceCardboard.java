/*
 * Adapts Cardboard's per-frame stereo callbacks to an NVRStereoRenderer and answers the SDK's
 * client and service calls. At construction it reads log level, debug, distortion, FPS, point
 * mode, performance level and lens config from the "nibiruvr" system service when one exists, and
 * otherwise starts a local BrisatoVRManager. Each frame, onNewFrame turns the head transform into
 * the shared HeadInfo. onDrawEye maps each Cardboard eye onto one of two reused NVREye objects and
 * draws the optional gaze point after the renderer. onFinishFrame counts FPS. A native tracker,
 * when selected and initialised, supplies head and eye views and sensor registration. onResume and
 * onPause pair the Cardboard, tracker and reset-receiver lifecycles.
 */
package com.brisato.lib.vr;

import android.app.Activity;
import android.app.INibiruVRManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.google.vrtoolkit.cardboard.CardboardDeviceParams;
import com.google.vrtoolkit.cardboard.CardboardView;
import com.google.vrtoolkit.cardboard.CardboardViewApi;
import com.google.vrtoolkit.cardboard.CardboardViewNativeImpl;
import com.google.vrtoolkit.cardboard.Eye;
import com.google.vrtoolkit.cardboard.HeadTransform;
import com.google.vrtoolkit.cardboard.Viewport;
import com.brisato.lib.vr.listener.NVRTrackerListener;
import com.brisato.lib.vr.render.MatrixStack;
import com.brisato.lib.vr.render.PointRenderer;
import com.brisato.lib.vr.render.TextureQuad;
import com.brisato.lib.vr.tracker.HeadInfo;
import com.brisato.lib.vr.tracker.TrackerNative;
import com.brisato.vrconfig.NVRConfig;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Bridges Cardboard's stereo callbacks to the registered NVRStereoRenderer. When the "nibiruvr"
 * system service exists, settings and lens config come from it; otherwise a local BrisatoVRManager
 * supplies them.
 */
class BrisatoVRServiceCardboard implements
		CardboardView.StereoRenderer, BrisatoVRClient, BrisatoVRService {

	/**
	 * True between onResume and onPause; onNewFrame blanks the opening frames only while this is
	 * set.
	 */
	boolean resumed = false;
	/**
	 * Frames seen since the last resume. onResume sets it to 0, onPause to -1, and onNewFrame
	 * increments it before comparing it with 50.
	 */
	long frameId = 0;
	private Context mContext;
	private Activity mActivity;
	/**
	 * Non-null exactly while the reset receiver is registered. This lets onResume and onPause
	 * register and unregister it once each.
	 */
	NVRActionReceiver mReceiver;
	/**
	 * Identity matrix, filled in the constructor, that replaces the head view while the tracker is
	 * locked.
	 */
	private float[] unitMatrix=new float[16];
	/**
	 * onVRConfigLoaded notifies this monitor, and getNVRConfigFullStr waits on it for at most 500
	 * ms.
	 */
	final Object mConfigLock = new Object();
	/**
	 * Fallback manager, created only when the system service is absent.
	 */
	BrisatoVRManager mVRManager = null;
	INibiruVRManager mBrisatoVROSManger = null;
	Platform mPlatform ;
	private SensorManager mSensorManager;
	private NVRTrackerListener trackerListener;
	NVRGLStateListener mGLStateListener = null;
	private BrisatoVRView brisatoVRView;
	/**
	 * point ui
	 */
	private TextureQuad gazeTextureRect;
	private int gazeTextureId;
	
	
	private TrackerNative trackerNative;

	/**
	 * When true, a reset broadcast leaves the head tracker alone and only reports to the tracker
	 * listener.
	 */
	boolean interceptTrackerReset = false;

	/**
	 * One HeadInfo reused for every frame; transHeadInfo overwrites its head view each call.
	 */
	HeadInfo headInfo;
	/**
	 * Field-of-view parameters shared by both eyes. setFov edits it and then pushes it to each
	 * eye.
	 */
	ViewParam mPara;
	/**
	 * Reused target of transViewPort, so each call overwrites the previous result.
	 */
	NVRViewPort viewPort;
	NVREye leftEye;
	NVREye rightEye;


	/**
	 * Order matters. The system service values are read before setNVRConfig(getCardboardConfig()),
	 * and the fallback manager is started only after the service lookup fails.
	 */
	BrisatoVRServiceCardboard(Context context, GLSurfaceView surfaceView){
        Matrix.setIdentityM(unitMatrix,0);
		// Copied from NVRCheck before any config call, because isLoadEngineConfig returns this
		// flag.
		isUseVREngine = NVRCheck.useVREngine;
		mCardboardApi = new CardboardViewNativeImpl(context, surfaceView);
		mContext = context;
		if (mActivity == null && mContext instanceof Activity){
			mActivity = (Activity)mContext;
		}
		headInfo = new HeadInfo();
		mPara = new ViewParam();
		viewPort = new NVRViewPort();
		leftEye = new NVREye(0, mPara);
		rightEye = new NVREye(1, mPara);

		mPlatform = new Platform();

        // Level 0 is kept when there is no service, no parameter, or a non-numeric value.
        mPlatform.performanceLevel = 0;

        // A null result selects the local BrisatoVRManager path below.
        mBrisatoVROSManger = (INibiruVRManager)context.getSystemService("nibiruvr");
		if(mBrisatoVROSManger != null){
            // report application to system ( system featrues)
            mBrisatoVROSManger.reportApplicationInVR(mContext.getPackageName(), true);

			NVRLog.logLevel = mBrisatoVROSManger.getLogLevel();
			NVRUtils.DEBUG = mBrisatoVROSManger.isDebug();
			NVRConfig.DISTORTION = mBrisatoVROSManger.isEnableDistortion() ? 1 : 0;
			// Recorded on mPlatform before the config load below, whose path checks mPlatform's
			// service code.
			mPlatform.setOSServiceVersion(mBrisatoVROSManger.getServiceVersion());
			String useTexture = mBrisatoVROSManger.getParameters(SYSTEM_PARAMETER_KEY_POINT_TEXTURE_MODE);
			if (useTexture != null){
				useTexturePoint = TextUtils.equals(useTexture, "1");

			}
			// setFPS must run first: it creates or drops the counter, and enableFPS does nothing
			// without one.
			setFPS(mBrisatoVROSManger.isEnableFPS());
			enableFPS(mBrisatoVROSManger.isEnableFPS());
			mCardboardApi.setDistortionCorrectionEnabled(NVRConfig.DISTORTION == 1);
			setNVRConfig(getCardboardConfig());

			String lev = mBrisatoVROSManger.getParameters("nvr.performance.level");
			if (lev == null) {
				Log.e("ccc","can not read performanceLevel parameter from system !!!");
			} else {
				// A non-numeric level keeps level 0.
				try {
					mPlatform.performanceLevel = Integer.valueOf(lev);
				} catch (NumberFormatException e) {
					Log.e("ccc","performanceLevel parameter is not a number: " + lev);
				}
			}
		}

		mPlatform.printPlatformInfo(mContext);

		// The fallback manager is built only without the system service, so mVRManager stays null
		// whenever mBrisatoVROSManger is set.
		if ( mBrisatoVROSManger == null){
			mVRManager = new BrisatoVRManager();
			// get params from default
			mVRManager.onStart(context, this);
		}


		// Turns off the marker and the settings button, and asks Cardboard to restore GL state
		// around its own drawing.
		mCardboardApi.setAlignmentMarkerEnabled(false);
		mCardboardApi.setSettingsButtonEnabled(false);
		mCardboardApi.setRestoreGLStateEnabled(true);
		setOptMode(true);
		
		// If the native tracker cannot initialise, it is dropped and the global tracker type falls
		// back to ORIGIN, so every later check uses Cardboard tracking.
		if (NVRCheck.trackerType==BrisatoVRActivity.TrackerType.NVR ){
			trackerNative = new TrackerNative(context, 0);
			if (!trackerNative.initAPI()){
				trackerNative = null;
				NVRCheck.trackerType=BrisatoVRActivity.TrackerType.ORIGIN;
			}
		}
		
	}
	
	
	/**
	 * Created lazily on first use and cached for the register and unregister calls.
	 */
	private SensorManager getDefaultSensorManager() {
		if (mSensorManager == null) {
			mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
		}
		return mSensorManager;
	}

	@Override
	public void registerSensorEventListener(SensorEventListener listener) {
		// Without a native tracker, the listener gets the gyroscope at a 2500 µs sampling period,
		// about 400 Hz.
		if (trackerNative == null) {
			getDefaultSensorManager().registerListener(listener,
					getDefaultSensorManager().getDefaultSensor(Sensor.TYPE_GYROSCOPE), 2500);
		} else {
			trackerNative.registerSensorEventListener(listener);
		}
	}

	@Override
	public void unRegisterSensorEventListener(SensorEventListener listener) {
		if (trackerNative == null) {
			getDefaultSensorManager().unregisterListener(listener);
		} else {
			trackerNative.unRegisterSensorEventListener(listener);
		}
	}
	
	
	
	/**
	 * poinit info
	 */
	private PointRenderer pointUI;
	private boolean useTexturePoint = false;
	private boolean showSDKGaze = false;
	
	
	
	/**
	 * Builds only the gaze drawer for the current mode: a textured quad plus a gaze bitmap
	 * texture, or a PointRenderer. An existing drawer is kept. onSurfaceCreated calls it, and so
	 * does onDrawEye when the drawer is missing.
	 */
	private void initPointInfo() {
		
		if (useTexturePoint && gazeTextureRect == null){
			gazeTextureRect = new TextureQuad(mContext, 1f, 1f);
			gazeTextureId = NVRUtils.initTexture(NVRUtils.getGazeBmp(1f,1f,1f), true);
		}else 
		if (!useTexturePoint && pointUI == null){
			pointUI = new PointRenderer();
		}
		
	}

	/**
	 * Returns null without the service, for a service version below 2.0, or for fewer than 12
	 * values. A version string that does not parse as a float makes parseFloat throw.
	 */
	NVRConfig getCardboardConfig() {
		if (mBrisatoVROSManger != null && Float.parseFloat(mBrisatoVROSManger.getServiceVersion()) >= 2.0f) {
			float []config = getNVRConfigFull();
			// Index map: 0 inter-lens distance, 1 vertical distance to lens centre, 2
			// screen-to-lens distance, 3 to 6 left-eye FOV left, right, bottom and top, 7 and 8
			// distortion coefficients, 9 and 10 screen width and height truncated to int, 11
			// border size.
			if (config != null && config.length >= 12) {
				NVRConfig nvrConfig = new NVRConfig();
				nvrConfig.setChannel(mBrisatoVROSManger.getChannelCode());
				nvrConfig.setInter_lens_distance(config[0]);
				nvrConfig.setVertical_distance_to_lens_center(config[1]);
				nvrConfig.setScreen_to_lens_distance(config[2]);
				nvrConfig.setLeft_eye_fov_left(config[3]);
				nvrConfig.setLeft_eye_fov_right(config[4]);
				nvrConfig.setLeft_eye_fov_bottom(config[5]);
				nvrConfig.setLeft_eye_fov_top(config[6]);
				nvrConfig.setDistortion_coef_x(config[7]);
				nvrConfig.setDistortion_coef_y(config[8]);
				nvrConfig.setScreen_width((int)config[9]);
				nvrConfig.setScreen_height((int)config[10]);
				nvrConfig.setBorder_size_meters(config[11]);
				return nvrConfig;
			}
		}
		return null;
	}
	
	
	/**
	 * Decides whether the engine config key is used. It is false without the service, for a null
	 * or empty array, or when the last four values are all zero; otherwise it returns
	 * isUseVREngine.
	 */
	private boolean isLoadEngineConfig(boolean full) {
		if (mBrisatoVROSManger != null){
			float[] engine = mBrisatoVROSManger.getParametersFloatArray(full ? SYSTEM_PARAMETER_KEY_ENGINE_CFG_FULL : SYSTEM_PARAMETER_KEY_ENGINE_CFG);
			if (engine == null|| engine.length == 0){
				return false;
			}else{
				// The all-zero tail check runs only on arrays of four or more values; a non-empty
				// shorter array goes straight to isUseVREngine.
				if (engine != null && engine.length >= 4) {
					if (engine[engine.length-1]==0&&
							engine[engine.length-2]==0&&
							engine[engine.length-3]==0&&
							engine[engine.length-4]==0){
						return false;
					}
					
				}
				return isUseVREngine();
			}
		}
		
		return false;
	}
	
	
	
	
	@Override
	public void setDTRMode(boolean enable){
		
	}

	@Override
	public void setUseVREngine(boolean use) {
		// The config is reloaded because isUseVREngine decides, through isLoadEngineConfig, which
		// array getCardboardConfig reads.
		isUseVREngine = use;
		setNVRConfig(getCardboardConfig());

	}

	@Override
	public boolean isUseVREngine() {
		return isUseVREngine;
	}

	@Override
	public boolean isDTRMode(){
		return false;
	}
	
	@Override
	public void requestRender() {

	}

	@Override
	public NVREye[] getRenderEyes() {
		return null;
	}



	@Override
	public void destory() {

	}


	/**
	 * The frame counter only advances while a renderer is set.
	 */
	@Override
	public void onNewFrame(HeadTransform headTransform) {
		if (mRenderer != null) {
			frameId++;
            // On platforms at performance level 2 or higher, after a resume, frames 1 to 49 are
            // cleared and skipped. needClearColor also makes onDrawEye return early, so frame 50
            // is the first one the renderer sees.
            if (frameId < 50 && mPlatform != null && mPlatform.performanceLevel >=2 && resumed) {
                needClearColor = true;
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                GLES20.glClearColor(0f,0f,0f,1f);
                return;
            } 
            needClearColor = false;
			
			mRenderer.onPreFrame(transHeadInfo(headTransform));
		}
	}

	boolean hasDistortionCorrection = false;
	boolean needClearColor = false;
	
	/**
	 * The returned object is the shared viewPort, overwritten on each call.
	 */
	public NVRViewPort transViewPort(Viewport viewport) {
		viewPort.x = viewport.x;
		viewPort.y = viewport.y;
		viewPort.width = viewport.width;
		viewPort.height = viewport.height;
		return viewPort;
	}

	/**
	 * Maps eye type 1 or 0 to leftEye and type 2 to rightEye, writing the view into that reused
	 * object. Any other type returns null.
	 */
	public NVREye transEye(Eye eye){
		float[] view=eye.getEyeView();
		// With the native tracker active, its per-eye view replaces Cardboard's.
		if (NVRCheck.trackerType==BrisatoVRActivity.TrackerType.NVR&&trackerNative!=null){
			view=trackerNative.getEyeView(eye.getType());
		}
		// Cardboard eye type 1 is left and 2 is right. The monocular eye (type 0, VR mode off) is
		// handed on in the left eye object.
		if (eye.getType() == 1 || eye.getType() == 0) {
			leftEye.updateView(view);
			return leftEye;
		} else if (eye.getType() == 2) {
			rightEye.updateView(view);
			return rightEye;
		}
		return null;
	}

	/**
	 * The updates run in priority order: Cardboard head view, then the native tracker's, then
	 * identity while locked. The last one applied wins.
	 */
	public HeadInfo transHeadInfo(HeadTransform headTransform){
		float[] head = new float[16];
		headTransform.getHeadView(head, 0);
		headInfo.updateHeadView(head);
		if (NVRCheck.trackerType==BrisatoVRActivity.TrackerType.NVR&&trackerNative!=null){
			headInfo.updateHeadView(trackerNative.getHeadInfo(40000000).getHeadView());
		}
		if (isLockTracker){
			headInfo.updateHeadView(unitMatrix);
		}
		return headInfo;
	}

	float[] cameraView = new float[16];
	/**
	 * Gaze scale by size index; onDrawEye maps sizes above 3 to index 0.
	 */
	private float[]gazeTextureRectSize={0.025f, 0.066f, 0.042f, 0.01f};
	/**
	 * The first drawn eye applies the distortion setting once. Each eye is then cleared and drawn
	 * by the renderer, and the gaze point is drawn on top when enabled.
	 */
	public void onDrawEye(Eye eye) {
		if (mRenderer != null) {
			// Set by onNewFrame during the blank start-up frames, so no eye is drawn then.
			if (needClearColor){
				return;
			}
			if (hasDistortionCorrection == false){
				hasDistortionCorrection = true;
				mCardboardApi.setDistortionCorrectionEnabled(NVRConfig.DISTORTION == 1);
				mCardboardApi.setAlignmentMarkerEnabled(false);
				mCardboardApi.setLowLatencyModeEnabled(false);
			}
			// Each eye clears colour and depth before the renderer draws into it.
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

			NVREye transEye = transEye(eye);
			mRenderer.onDrawEye(transEye);
			
			// draw point
			if (showSDKGaze){
				// The drawer is rebuilt if missing, for example after useTexturePoint no longer
				// matches the drawer made at surface creation.
				if ((useTexturePoint && gazeTextureRect ==null)
						||(!useTexturePoint&&pointUI ==null)){
					initPointInfo();
				}
				Gaze gaze = brisatoVRView.getGaze();
				// A colour change is applied once: the texture is rebuilt or the point recoloured,
				// then the flag is cleared.
				if (gaze.colorChanged){
					reCreateGazeTextureId();
					if (pointUI != null){
						pointUI.setColor(gaze.red, gaze.green, gaze.blue);
					}
					gaze.colorChanged = false;
				}				
				
				// reset point ui projection
				MatrixStack.setProjection(transEye.getPerspectiveMatrix());
				// modify camera view
				Matrix.multiplyMM(cameraView, 0, transEye.getView(), 0, MatrixStack.getView(), 0);
		        // cameraView is the eye's view times the stack's view matrix, so the gaze point
		        // follows this eye's pose.
		        MatrixStack.setEye(cameraView);		
				// push and pop keep the gaze translate and scale from leaking into later stack
				// users.
				MatrixStack.push();
				float interLensDistance = mCardboardApi.getCardboardDeviceParams().getInterLensDistance();
				// Eye type 1 shifts by plus half the inter-lens distance, other types by minus
				// half. An inter-lens distance of 0.064 gives +0.032 for the left eye and -0.032
				// for the right.
				float x = (eye.getType() == 1 ? +interLensDistance / 2.0f : -interLensDistance / 2.0f);
				MatrixStack.translate(x, 0f, gaze.getDistance());
				// For example, size 2 gives scale 0.042 and size 5 falls back to 0.025.
				float gazeSize = gazeTextureRectSize[gaze.size>3?0 : gaze.size];
				MatrixStack.scale(gazeSize, gazeSize, 1f);
				if (useTexturePoint&&gazeTextureRect!=null){
					gazeTextureRect.draw(gazeTextureId, false, true);
				} else if (pointUI!=null){
					pointUI.draw(gazeSize);
				}
				MatrixStack.pop();
			}
			
		}
	}
	
	/**
	 * Only in texture mode: the old gaze texture is deleted and a new one is built from the gaze
	 * colour. PointRenderer recolouring is done by the caller.
	 */
	private void reCreateGazeTextureId() {
		if (useTexturePoint) {
			GLES20.glDeleteTextures(1, new int[] { gazeTextureId }, 0);
			float[] c = brisatoVRView.getGaze().getColor();
			gazeTextureId = NVRUtils.initTexture(NVRUtils.getGazeBmp(c[0],c[1],c[2]),true);
		}
		
	}

	/**
	 * Called after both eyes are drawn. The renderer finishes first, then one FPS frame is
	 * counted.
	 */
	public void onFinishFrame(Viewport viewport) {
		if (mRenderer != null) {
			mRenderer.onFinFrame();
		}

		if(null != fpsCounter){
			// Frames are counted only while an FPS counter exists.
			fpsCounter.countFrame();
		}
	}

	/**
	 * Wraps EGL context creation so the GL state listener hears about each creation and
	 * destruction.
	 */
	final class GLContextFactory implements
			GLSurfaceView.EGLContextFactory {
		private int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

		private int clientVersion = 2;

		GLContextFactory() {
		}

		@Override
		public final EGLContext createContext(EGL10 egl,
				EGLDisplay display, EGLConfig config) {
			if (mGLStateListener != null){
				mGLStateListener.onContextCreate();
			}
			// The attribute list pairs the client-version key with clientVersion 2 and ends with
			// EGL_NONE, requesting an OpenGL ES 2 context.
			int[] attrib_list = new int[] { EGL_CONTEXT_CLIENT_VERSION, clientVersion,
					EGL10.EGL_NONE };

			return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT,
					clientVersion != 0 ? attrib_list : null);
		}

		@Override
		public final void destroyContext(EGL10 egl, EGLDisplay display,
				EGLContext context) {
			if (mGLStateListener != null){
				mGLStateListener.onContextDestory();
			}
			if (!egl.eglDestroyContext(display, context)) {
				Log.e("NVRDefaultContextFactory", "display:" + display
						+ " context: " + context);
			}
		}
	}

	/**
	 * Wraps window surface creation and destruction so the GL state listener is told of each.
	 */
	final class GLWindowSurfaceFactory implements
			GLSurfaceView.EGLWindowSurfaceFactory {
		GLWindowSurfaceFactory() {
		}

		@Override
		public final EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display,
				EGLConfig config, Object nativeWindow) {
			if (mGLStateListener != null){
				mGLStateListener.onSurfaceCreate();
			}
			EGLSurface eglSurface = null;
			// An IllegalArgumentException from EGL is logged, and null is returned as the surface.
			try {
				eglSurface = egl.eglCreateWindowSurface(display, config,
						nativeWindow, null);
			} catch (final IllegalArgumentException e) {
				Log.e(this.getClass().getSimpleName(), "eglCreateWindowSurface",
						e);
			}
			return eglSurface;
		}

		@Override
		public final void destroySurface(EGL10 egl, EGLDisplay display,
				EGLSurface surface) {
			if (mGLStateListener != null){
				mGLStateListener.onSurfaceDestory();
			}
			
			egl.eglDestroySurface(display, surface);
		}
	}

	/**
	 * Runs only with a renderer. The renderer's surface setup comes first, then the matrix stack
	 * is reset to a camera at the origin looking down -Z with +Y up, and the gaze drawer is built
	 * on the new context.
	 */
	@Override
	public void onSurfaceCreated(EGLConfig config) {
		if (mRenderer != null) {
			mRenderer.onSurfaceCreated(config);
			MatrixStack.reset();
			MatrixStack.setLookAt(0,0,0, 0, 0, -1,  0f, 1f, 0f);
			initPointInfo();

		}

	}

	@Override
	public void onSurfaceChanged(int width, int height) {
		if (mRenderer != null) {
			mRenderer.onSurfaceChanged(width, height);
		}
	}

	@Override
	public void onRendererShutdown() {
		if (mRenderer != null) {
			mRenderer.onRendererShutdown();
		}
	}

	NVRStereoRenderer mRenderer;


	@Override
	public HeadInfo preDraw() {
		return null;
	}

	@Override
	public int preDrawEye(int eyeID) {
		return 0;
	}

	@Override
	public void postDrawEye(int eyeID) {

	}

	@Override
	public void postDraw() {

	}

	@Override
	public int getAPILevel() {
		return 1;
	}

	@Override
	public void setSurfaceView(GLSurfaceView view) {
		// GLSurfaceView requires its EGL factories to be set before its renderer, so this must
		// precede setRenderer on that view.
		view.setEGLContextFactory(new GLContextFactory());
		view.setEGLWindowSurfaceFactory(new GLWindowSurfaceFactory());
	}

	@Override
	public Context getContext() {
		return mContext;
	}

	@Override
	public void setAlignLine(boolean enable) {
		if (mCardboardApi == null) {
			return;
		}
		mCardboardApi.setAlignmentMarkerEnabled(enable);

	}

	@Override
	public boolean isAlignLine() {
		if (mCardboardApi == null) {
			return false;
		}
		return mCardboardApi.getAlignmentMarkerEnabled();
	}

	/**
	 * mPara is shared by both eyes, so one call updates both. Each eye's updateViewParam re-reads
	 * it.
	 */
	public void setFov(float leftDegree, float rightDegree, float topDegree,
			float bottomDegree) {

		if (mPara != null) {
			mPara.setFovLeft(leftDegree);
			mPara.setFovRight(rightDegree);
			mPara.setFovTop(topDegree);
			mPara.setFovBottom(bottomDegree);
		}
		if (leftEye != null) {
			leftEye.updateViewParam(mPara);
		}
		if (rightEye != null) {
			rightEye.updateViewParam(mPara);
		}
	}





	@Override
	public boolean getVRState() {
		return mCardboardApi.getVRMode();
	}

	@Override
	public void setActivity(Activity activity) {
		// The activity is stored before the check, so a failing check still leaves it in mActivity
		// when the exception is thrown.
		this.mActivity = activity;
		if (!isValidCategory(activity)){
        	throw new IllegalArgumentException(
    				"\nNVR CATEGORY CHECK FAILED:  com.brisato.intent.category.NVR is not declared as category in activity tag. Do you forget to register it in AndroidManifest.xml?\n");
        }
		if (mActivity != null){
			NVRCheck.checkActivity(mActivity);
		}
	}
	
	/**
	 * Passes for a null activity and for the Unreal GameActivity class; any other activity must
	 * declare the NVR category.
	 */
	private boolean isValidCategory(Activity activity) {
		if (activity == null) {
			return true;
		} else {
			boolean isUnreal = activity != null && activity.getClass().getName().equals("com.epicgames.ue4.GameActivity");
			if (isUnreal) {
				return true;
			} else {
				return activity == null || NVRCheck.hasNVRCategory(activity);
			}
			
		}
	}

	/**
	 * The service path takes priority. Without it, a broadcast carries brisato_mode, which is true
	 * only when the argument is 1.
	 */
	@Override
	public void regHandleNKey(int isInGameMode) {
		
		if (mBrisatoVROSManger != null){
			mBrisatoVROSManger.setNKeyHandler(isInGameMode == 1);
			return;
		}
		
		if (mContext != null) {
			Intent mIntent = new Intent(ACTION_HANDLE_NKEY);
			mIntent.putExtra("brisato_mode", isInGameMode == 1);
			mContext.sendBroadcast(mIntent);
		}
	}
	

	/**
	 * A config from the service, if one can be built, replaces the one passed in. The waiter in
	 * getNVRConfigFullStr is then woken. A notify that comes before that wait is not remembered,
	 * so the wait then lasts its full 500 ms.
	 */
	@Override
	public void onVRConfigLoaded(NVRConfig config) {
		if (mBrisatoVROSManger!= null) {
			NVRConfig cardboardConfig = getCardboardConfig();
			if (cardboardConfig != null) {
				config = cardboardConfig;
			}
		}
		setNVRConfig(config);
		synchronized (mConfigLock) {
			mConfigLock.notify();
		}
	}

	
	
	

	@Override
	public void onPause() {
		if (mCardboardApi == null) {
			return;
		}
		resumed = false;
		// -1 rather than 0, so the counter starts from 0 again in onResume.
		frameId = -1;
		mCardboardApi.onPause();
		if (trackerNative!=null){
			trackerNative.onPause();
		}
		// Unregistered only if registered; the field is cleared so onResume can register a fresh
		// receiver.
		if (mContext != null && mReceiver != null) {
			mContext.unregisterReceiver(mReceiver);
			mReceiver = null;
		}

	}

	@Override
	public void onResume() {
		if (mCardboardApi == null) {
			return;
		}
		resumed = true;
		// Restarts the counter, so the blank-frame window in onNewFrame applies again after each
		// resume.
		frameId = 0;
		mCardboardApi.onResume();
		
		if (trackerNative != null){
			trackerNative.onResume();
		}
		// The receiver listens only for ACTION_TRACKER_RESET. RECEIVER_EXPORTED lets broadcasts
		// from other apps reach it.
		if (mReceiver == null && mContext != null) {
			mReceiver = new NVRActionReceiver();
			mContext.registerReceiver(mReceiver, new IntentFilter(
					ACTION_TRACKER_RESET), Context.RECEIVER_EXPORTED);
		}

	}

	/**
	 * Resets both the Cardboard tracker and, when present, the native tracker.
	 */
	@Override
	public void resetHeadTracker() {
		if (mCardboardApi == null) {
			return;
		}
		mCardboardApi.resetHeadTracker();
		if (trackerNative!=null){
			trackerNative.reset();
		}
	}

	@Override
	public void onResetHeadTracker() {
		resetHeadTracker();
	}

	/**
	 * Does nothing unless locked. Once unlocked, both eyes follow tracking again and the head view
	 * is no longer replaced by identity.
	 */
	@Override
	public void unlockTracker() {
		if (!isLockTracker){
			return;
		}
		if (leftEye != null) {
			leftEye.unlock();
		}
		if (rightEye != null) {
			rightEye.unlock();
		}
		isLockTracker = false;
	}

	boolean isLockTracker = false;
	/**
	 * Does nothing if already locked. Locks both eyes in mode 0 without resetting; transHeadInfo
	 * then returns the identity head view.
	 */
	@Override
	public void lockTracker() {

		if (isLockTracker){
			return;
		}

		if (leftEye != null) {
			leftEye.lock(0);
		}
		if (rightEye != null) {
			rightEye.lock(0);
		}
		isLockTracker = true;
	}

	@Override
	public void lockTrackerToFront() {
		lockTrackerFront();
	}
	
	/**
	 * Same as lockTracker, except the head tracker is reset first and the eyes lock in mode 1.
	 */
	@Override
	public void lockTrackerFront(){
		if (isLockTracker){
			return;
		}
		resetHeadTracker();
		if (leftEye != null) {
			leftEye.lock(1);
		}
		if (rightEye != null) {
			rightEye.lock(1);
		}
		isLockTracker = true;
	}

	/**
	 * On a reset broadcast, the tracker is reset unless resets are intercepted. The tracker
	 * listener is told in either case, with the intercept flag.
	 */
	class NVRActionReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.v("test", "Cardboard REV HEAD RESET BROADCAST , intercept = "+interceptTrackerReset);
			if (ACTION_HELPER.equals(intent.getAction())){
				
			}else if (ACTION_TRACKER_RESET
					.equals(intent.getAction())) {
				if (!interceptTrackerReset) {
					resetHeadTracker();
				}
				if (trackerListener != null) {
					trackerListener.onResetTrigger(interceptTrackerReset);
				}
			}
		}
	}

	
	/**
	 * Keys for the system service's parameters; the FULL key returns the longer config array.
	 */
	static String SYSTEM_PARAMETER_KEY_ENGINE_CFG = "get_engine_config";
	static String SYSTEM_PARAMETER_KEY_ENGINE_CFG_FULL = "get_engine_config_full";

	static String SYSTEM_PARAMETER_KEY_POINT_TEXTURE_MODE = "nvr.point.mode";

	@Override
	public void setRenderMode(int mode) {
		
	}

	/**
	 * Launches a package through the activity. It needs both a non-null activity and a package
	 * name, else it logs and returns false.
	 */
	@Override
	public boolean startIntent(String packageName) {

		if (mActivity != null && packageName!=null){

			return BrisatoVRApi.sendIntent(mActivity, BrisatoVRApi.getLaunchIntentForPackage(mActivity, packageName));
		}
		Log.e("ccc", "startIntent failed , mActivity is null !");
		return false;
	}

	@Override
	public boolean startIntent(Intent intent) {

		if (mContext != null && intent!=null){

			return BrisatoVRApi.sendIntent(mActivity, intent);
		}
		
		return false;
	}
	/**
	 * A null config, or no Cardboard API, is ignored. The left-eye FOV values are applied to both
	 * eyes through mPara.
	 */
	@Override
	public void setNVRConfig(NVRConfig config) {
		Log.d("ccc","[ Cardboard setNVRConfig ]LOAD VR CONFIG: "+ (config!=null?config.toFullString():"config is null"));
		if (mCardboardApi == null || config == null) {
			return;
		}
		setFov( config.getLeft_eye_fov_left(),
				config.getLeft_eye_fov_right(),
				config.getLeft_eye_fov_top(),
				config.getLeft_eye_fov_bottom()
				);
		// Device parameters are looked up by the config's channel; with no match, Cardboard keeps
		// its current parameters.
		CardboardDeviceParams cardboardParam = config.getCardboardParam(config.getChannel());
		if (cardboardParam != null) {
			mCardboardApi.updateCardboardDeviceParams(cardboardParam);
		}
	}
	
	@Override
	public float[] getNVRConfigArray(){
		return getNVREngineConfigArray(true);
	}
	
	/**
	 * Non-empty only with the service and a platform service code of 2 or higher.
	 */
	float [] getNVRConfigFull() {
		if (mBrisatoVROSManger == null || mPlatform == null) {			
			return new float[0];
		}
		if (mPlatform.getOSServiceCode() >= 2) {
			return getNVREngineConfigArray(true);
		}else {
			return new float[0];
		}
	}

	/**
	 * With the system array, the values are joined, each followed by "_": {1.0, 2.5} gives
	 * "1.0_2.5_". Without it, the fallback manager's config is used after up to 500 ms of waiting,
	 * or a default NVRConfig if that is null. With neither, "" is returned.
	 */
	@Override
	public String getNVRConfigFullStr() {
		float[] configArray = getNVRConfigFull();
		if (configArray.length == 0) {
			if(mVRManager != null){
				NVRConfig config;
				// Gives the fallback manager up to 500 ms to report its config through
				// onVRConfigLoaded.
				synchronized (mConfigLock) {
					try {
						mConfigLock.wait(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				config = mVRManager.getNVRConfig();
				if (config == null) {
					Log.e(NVRLog.TAG,"NVRConfig is null from BrisatoVRManager !!!");
					config = new NVRConfig();
				}
				return config.toFullString();
			} else {
				Log.e(NVRLog.TAG, "BrisatoVRManager is null from brisatoVRServiceGL !!!");
			}
		}else {
			String nvrConfigFullStr = "";
			for (float f : configArray) {
				nvrConfigFullStr += (f + "_");
			}
			return nvrConfigFullStr;
		}
		return "";
	}

	@Override
	public BrisatoVRManager getOldBrisatoVRManager(){
		return mVRManager;
	}
	
	@Override
	public boolean isSupportMultiView() {
		return false;
	}

	@Override
	public void setEnableMultiView(boolean enable) {
		
	}

	@Override
	public boolean isEnableMultiView() {
		return false;
	}

	@Override
	public boolean isSupportMultiView2() {
		return false;
	}

	
	@Override
	public boolean isDistortionEnabled() {
		if (mCardboardApi == null){
			return true;
		}
		return mCardboardApi.getDistortionCorrectionEnabled();
	}

	@Override
	public void setDistortionEnable(boolean enabled) {
		if (mCardboardApi == null){
			return;
		}
		mCardboardApi.setDistortionCorrectionEnabled(enabled);
		
	}

	@Override
	public NVRTrackerListener getNVRTrackerListener(){
		return trackerListener;
	}

	@Override
	public void setNVRTrackerListener(NVRTrackerListener listener){
		this.trackerListener=listener;
	}
	
	@Override
	public void onAttachWindow(){}
	

	@Override
	public void onDetachWindow(){}

	/**
	 * Turns off stabilization, gyro bias estimation, low latency, neck model and chromatic
	 * aberration correction in Cardboard.
	 */
	@Override
	public void setOptMode(boolean opt) {
		mCardboardApi.setElectronicDisplayStabilizationEnabled(false);
		mCardboardApi.setGyroBiasEstimationEnabled(false);
		mCardboardApi.setLowLatencyModeEnabled(false);
		mCardboardApi.setNeckModelEnabled(false);
		mCardboardApi.setChromaticAberrationCorrectionEnabled(false);;
		
	}

	CardboardViewApi mCardboardApi = null;
	

	/**
	 * Returns the GLSurfaceView.Renderer built by Cardboard around this object, or null with no
	 * API or a null renderer.
	 */
	@Override
	public GLSurfaceView.Renderer setRenderer(NVRRenderer renderer) {
		if (mCardboardApi == null) {
			return null;
		}
		if (renderer != null) {
			// Any renderer that is not an NVRStereoRenderer makes this cast throw
			// ClassCastException.
			mRenderer = (NVRStereoRenderer) renderer;
		} else {
			return null;
		}

		return mCardboardApi.setRenderer(this);
	}

	/**
	 * Present only while FPS is enabled; onFinishFrame counts frames on it.
	 */
	GLUtils2 fpsCounter;
	private boolean isUseVREngine = true;



	@Override
	public void onDetached() {
		if (mCardboardApi == null) {
			return;
		}
		mCardboardApi.onDetachedFromWindow();
	}
	


	@Override
	public void setVRState(boolean vr) {
		if (mCardboardApi == null) {
			return;
		}
		mCardboardApi.setVRModeEnabled(vr);
	}

	@Override
	public void setFPS(boolean enable) {
		// setFPS only creates or drops the counter. enableFPS starts or stops it.
		if (enable){
			if (fpsCounter == null){
				fpsCounter = new GLUtils2();
			}
		}else {
			if(null != fpsCounter){
				fpsCounter.stop();
				fpsCounter = null;
			}
		}
	}

	/**
	 * True whenever a counter exists, even if enableFPS stopped it.
	 */
	@Override
	public boolean isEnableFPS() {
		return fpsCounter != null;
	}


	@Override
	public void setNVRGLStateListener(NVRGLStateListener listener)
    {
        mGLStateListener = listener;
    }


	/**
	 * The gaze point is drawn from the next onDrawEye on; it always returns true.
	 */
	@Override
	public boolean showGaze() {
		showSDKGaze = true;
		return true;
	}


	@Override
	public void onLowPowerMode(boolean enable) {
		
	}

	@Override
	public void setLowPowerMode(boolean enable) {
		
	}

	
	@Override
	public void hideGaze() {
		showSDKGaze = false;
	}

	@Override
	public String getResultStr() {
		return null;
	}

	@Override
	public void setTimeWarpEnable(boolean enable) {

	}

	@Override
	public boolean isTimeWarpEnabled() {
		return false;
	}

	@Override
	public void startVideoMode() {

	}

	@Override
	public void stopVideoMode() {

	}

	@Override
	public int getParameterIFromJni(int paramTag) {
		return 0;
	}

	@Override
	public int getNVRTest() {
		return 0;
	}

	@Override
	public void onSurfaceCreated() {

	}

	@Override
	public void notifyVideoFrameUpdate() {

	}

	@Override
	public void setGameMode(boolean enable) {

	}


	
	@Override
	public int getInputKey(int keycode) {
		// Controller keys map to standard key codes. B acts as BACK, A as DPAD_CENTER.
		// Unmapped keys return -1.
		switch(keycode)
		{
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_BUTTON_B:
			return KeyEvent.KEYCODE_BACK;
		case KeyEvent.KEYCODE_BUTTON_MODE:
			return KeyEvent.KEYCODE_BUTTON_MODE;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_BUTTON_A:
			return KeyEvent.KEYCODE_DPAD_CENTER;
		case KeyEvent.KEYCODE_DPAD_UP:
			return KeyEvent.KEYCODE_DPAD_UP;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			return KeyEvent.KEYCODE_DPAD_DOWN;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			return KeyEvent.KEYCODE_DPAD_LEFT;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return KeyEvent.KEYCODE_DPAD_RIGHT;
		}
		return -1;
	}

	@Override
	public String getClientPackageName() {
		if(null == mContext){
			return "";
		}
		return mContext.getPackageName();
	}

	@Override
	public boolean isVideoMode() {
		return false;
	}


	@Override
	public void setProjectionNearFar(float near, float far) {
		setPerspective(near, far);
	}
	
	/**
	 * Near and far planes go to each eye's own projection.
	 */
	public void setPerspective(float near, float far){
		if (leftEye != null) {
			leftEye.setPerspectiveZ(near, far);
		}
		if (rightEye != null) {
			rightEye.setPerspectiveZ(near, far);
		}
	}

	@Override
	public void setPerformanceLevel(int performanceLevel) {

	}

	@Override
	public boolean isEnableDirectRender() {
		return true;
	}

	@Override
	public boolean isSupportDirectRender() {
		return true;
	}

	@Override
	public void setEnableDirectRender(boolean enable) {
		
		
	}

	@Override
	public boolean isSupportDTR() {
		return false;		
	}

	@Override
	public void setDTRLevel(int level) {
		
	}

	@Override
	public int getDTRLevel() {
		return 0;
	}

	@Override
	public void setEnableDTRPolicy(boolean enable) {
		
	}

	@Override
	public boolean isEnableDTRPolicy() {
		return false;
	}

	@Override
	public void setCPUPerformanceLevel(int level) {
		
	}

	@Override
	public void setGPUPerformanceLevel(int level) {
		
	}

	@Override
	public void setDisplayQuality(int level) {
		
	}

	@Override
	public void setEnableMSAA(boolean enable) {
		
	}

	/**
	 * Creates or drops the counter, then starts or stops it, the same as setEnableFPS.
	 */
	@Override
	public void onFPSEnable(boolean enable) {
		
		setFPS(enable);
		enableFPS(enable);
	}

	/**
	 * Does nothing when no counter exists, so setFPS(true) must come first.
	 */
	@Override
	public void enableFPS(boolean enable) {
		if(null != fpsCounter){
			if(enable){
				fpsCounter.start();
			}else{
				fpsCounter.stop();
			}
		}
	}

	/**
	 * Ignored until setVRView has supplied a view. onDrawEye reads the gaze from that view.
	 */
	@Override
	public void setGazeColor(float r, float g, float b) {
		if (brisatoVRView != null){
			brisatoVRView.getGaze().setColor(r, g, b);
		}
	}

	@Override
	public void setGazeDistance(float distance) {
		if (brisatoVRView != null){
			brisatoVRView.getGaze().setDistance(distance);
		}
	}

	@Override
	public void setGazeSize(int size) {
		if (brisatoVRView != null){
			brisatoVRView.getGaze().setSize(size);
		}
	}

	@Override
	public void setVRView(BrisatoVRView vrView) {
		this.brisatoVRView=vrView;
	}

	@Override
	public boolean isInterceptTrackerReset() {

		return interceptTrackerReset;
	}

	@Override
	public void interceptTrackerResetRev() {

		// From now on, reset broadcasts only reach the tracker listener, until
		// resumeTrackerResetRev.
		interceptTrackerReset = true;
	}

	@Override
	public void resumeTrackerResetRev() {

		interceptTrackerReset = false;
	}


	/**
	 * The service path takes priority. Without it, a broadcast carries vr_mode, which is true for
	 * any non-zero type.
	 */
	@Override
	public void setSystemVRMode(int type){
		if (mBrisatoVROSManger != null){
			mBrisatoVROSManger.setSystemVRMode(type);
			return;
		}
		if (mContext != null){
			Intent intent = new Intent(ACTION_VR_MODE);
			intent.putExtra("vr_mode", type != 0);
			mContext.sendBroadcast(intent);
		}
	}

	@Override
	public void switchSystemVRMode(){
		if(mBrisatoVROSManger != null){
			// Sends a fixed mode code to the service; without the service this does nothing.
			mBrisatoVROSManger.setSystemVRMode(1000);
		}
	}

	@Override
	public void setEnableFPS(boolean enable){
		setFPS(enable);
		enableFPS(enable);
	}

	/**
	 * With the engine config enabled, it reads the engine key array when the service code is 2 or
	 * higher, else returns an empty array. Otherwise it falls back to the service's own full or
	 * short config array.
	 */
	@Override
	public float[] getNVREngineConfigArray(boolean isFull) {
		if (mBrisatoVROSManger == null || mPlatform == null) {
			return new float[0];
		}
		if (isLoadEngineConfig(isFull)) {
			if (mPlatform.getOSServiceCode() >= 2) {
				return  mBrisatoVROSManger.getParametersFloatArray(isFull ? SYSTEM_PARAMETER_KEY_ENGINE_CFG_FULL : SYSTEM_PARAMETER_KEY_ENGINE_CFG);
			}else {
				return new float[0];
			}
		}else{
			if(mBrisatoVROSManger != null){
				return isFull ? mBrisatoVROSManger.getNVRConfigFull() : mBrisatoVROSManger.getNVRConfig();
			} else {
				return new float[0];
			}

		}
	}
	
	@Override
	public int getRenderMode() {
		return 0;
	}

	@Override
	public Platform getPlatform() {
		return mPlatform;
	}

	@Override
	public INibiruVRManager getBrisatoVRManager() {
		return mBrisatoVROSManger;
	}

	@Override
	public Activity getActivity() {
		return mActivity;
	}

	/**
	 * Prefers the service's channel code, then the fallback manager's channel, else "".
	 */
	@Override
	public String getChannel() {
		if (mBrisatoVROSManger != null){
			return mBrisatoVROSManger.getChannelCode();
		}
		if (mVRManager!=null){
			return mVRManager.getChannel();
		}
		return "";
	}
	
}
