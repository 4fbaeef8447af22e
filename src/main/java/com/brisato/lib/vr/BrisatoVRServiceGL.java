/*
 * Bridges an app's GLSurfaceView and activity to a native VR render service, held as a long
 * handle, and to an optional OS VR manager system service. The constructors run init. It loads the
 * core or fallback native library, creates the native service, reads platform info and chooses
 * between DTR and default mode. setSurfaceView then installs either this class or the Java default
 * factories as the view's EGL context and surface factories. Most settings are integer or
 * float-array parameters sent to or read from the native handle, and each such access is skipped
 * or returns 0 once the handle is 0. Lifecycle callbacks forward state ids to native;
 * onDetachWindow releases the handle and onAttachWindow runs init again when it is 0.
 */
package com.brisato.lib.vr;

import android.app.Activity;
import android.app.Application;
import android.app.INibiruVRManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.brisato.lib.vr.engine.VsyncCallbackLoop;
import com.brisato.lib.vr.engine.VsyncListener;
import com.brisato.lib.vr.listener.NVRTrackerListener;
import com.brisato.lib.vr.tracker.HeadInfo;
import com.brisato.lib.vr.tracker.SensorTracker;
import com.brisato.vrconfig.NVRConfig;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Serves as its own EGL context and window surface factory when DTR is usable, and as a
 * VsyncListener so the vsync loop can reach onVSync.
 */
class BrisatoVRServiceGL implements GLSurfaceView.EGLContextFactory,
		GLSurfaceView.EGLWindowSurfaceFactory, BrisatoVRClient, BrisatoVRService, VsyncListener {

	@Override
	public native int getNVRTest();

	/**
	 * Indices into the array built by getNVREnvParam: log level, debug flag and distortion flag,
	 * with the FPS flag following at index 3.
	 */
	final static int PARAM_LOG = 0;
	final static int PARAM_DEBUG = 1;
	final static int PARAM_DISTORT = 2;

	/**
	 * Keys for getParametersFloatArray on the OS manager; the full key is used when the full
	 * variant is asked for.
	 */
	static String SYSTEM_PARAMETER_KEY_ENGINE_CFG = "get_engine_config";
	static String SYSTEM_PARAMETER_KEY_ENGINE_CFG_FULL = "get_engine_config_full";

	/**
	 * Command ids passed as the param argument of the native get and set parameter calls; changing
	 * a value changes which id native receives.
	 */
	private static final int NVR_PROJECTION_NEARFAR = 1;
	private static final int NVR_PERFORMANCE = 3;
	private static final int NVR_CPU = 4;
	private static final int NVR_GPU = 5;
	private static final int NVR_RENDER_MODE = 6;
	private static final int NVR_LOW_POWER = 7;
	private static final int NVR_DTR_MODE = 8;
	private static final int NVR_DTR_LEVEL = 9;
	private static final int NVR_DISTORTION = 10;
	private static final int NVR_FRAME_LEVEL = 11;

	private static final int NVR_ENABLE_MSAA = 12;
	private static final int NVR_STATE_CHANGED = 13;
	private static final int NVR_STATE_SURFACE_CREATED = 14;
	private static final int NVR_STATE_SURFACE_CHANGED = 15;
	private static final int NVR_GAME_MODE = 16;

	private static final int NVR_GET_SDK_VERSION = 17;
	private static final int NVR_DISPLAY_QUALITY = 18;
	private static final int NVR_DTR_SUPPORT = 19;
	private static final int NVR_ENABLE_FPS = 20;
	private static final int NVR_LOCK_SENSOR = 21;
	private static final int NVR_GAZE_COLOR = 22;
	private static final int NVR_GAZE_SIZE = 23;
	private static final int NVR_GAZE_DISTANCE = 24;
	private static final int NVR_GAZE_SUPPORT = 25;
	private static final int NVR_MULTIVIEW_ENABLE = 26;
	private static final int NVR_MULTIVIEW_SUPPORT = 27;
	private static final int NVR_VIDEO_MODE = 28;
	private static final int NVR_REQUEST_RENDER = 29;
	private static final int NVR_MULTIVIEW_2_SUPPORT = 30;

	private static final int NVR_ENABLE_GAZE = 2;
	private static final int NVR_ENABLE_TIMEWARP = 33;
	private static final int NVR_SUPPORT_DIRECT_RENDER = 32;
	public static final int NVR_ENABLE_ADJUST_DTR_FRAME = 35;
	public static final int NVR_ENABLE_VRUI = 34;
	private static final int NVR_DIRECT_RENDER = 31;

	/**
	 * Values written under NVR_RENDER_MODE: startVideoMode selects demand, stopVideoMode selects
	 * continuous, and isVideoMode treats demand as video mode.
	 */
	private static final int RENDER_MODE_DEMAND = 0;
	private static final int RENDER_MODE_CONTINUOUS = 1;

	/**
	 * State values sent with NVR_STATE_CHANGED by the lifecycle callbacks; surface creation sends
	 * NVR_STATE_SURFACE_CREATED under the same command instead.
	 */
	private static final int NVR_STATE_RESUME = 0;
	private static final int NVR_STATE_PAUSE = 1;
	private static final int NVR_STATE_DETACH = 2;
	private static final int NVR_STATE_ATTACH = 3;

	/**
	 * associated activity
	 */
	Activity mActivity = null;
	Context mContext;
	Handler mHandler;

	NVRActionReceiver mReceiver;
	GLSurfaceView mView = null;

	/**
	 * Landscape screen size; onSurfaceChanged updates it only when width exceeds height, and
	 * getNVRConfig copies it into the config under the same test.
	 */
	int mWidth = 1920;
	int mHeight = 1080;
	// handle of the native service
	long mNativeService = 0;

	/**
	 * Engine type passed to native. init sets it to -1 when the OS manager reports DTR disabled
	 * for this package, which forces default mode and the Java default EGL factories.
	 */
	int mEngineType = 0;
	final static int EYE_NUM = 2;

	/** 0  left->right  ,   1 */
	static final int RENDER_LR = 0;
	/** 1  right->left  */
	static final int RENDER_RL = 1;
	/** 原始顺序 **/
	int mRenderOrder = RENDER_LR;

	BrisatoVRManager mVRManager = null;
	INibiruVRManager mBrisatoVROSManger = null;
	/** left and right eye config data from native */
	NVREye[] mEyeInternal;
	/** rendered eyes for app, maybe reverted */
	NVREye[] mEyeApp;
	/** common config for both eyes */
	NVRConfig mConfig;

	VsyncCallbackLoop mVSync = null;
	Handler mVsyncHandler;
	HandlerThread vsyncThread;

	SensorTracker mSensorManager;

	/**
	 * Monitor for the 500 ms bounded waits in getNVRConfig and getNVRConfigFullStr;
	 * onVRConfigLoaded notifies it when the manager delivers a config.
	 */
	final Object mConfigLock = new Object();
	NVRHelperCallback mHelperCallback;

	/** version of the OS VR service */
	int mOSServiceVersion = -1;
	/** platform info for the engine */
	Platform mPlatform;

	NVRGLStateListener mGLStateListener = null;

	int[] mParam;

	HeadInfo mHeadInfo;

	private boolean mFPS = false;
	private boolean isUseVREngine;

	private ArrayList<SensorEventListener> sensorEventListeners = new ArrayList<SensorEventListener>();
	private NVRTrackerListener trackerListener;

	/** true if the local fallback lib is loaded instead of the core lib */
	boolean isLocalSupport = false;
	boolean isSupportGaze = false;
	boolean isDFTMode = false;
	boolean isEnableDTR = true;

	/**
	 * -1 means setEnableFPS has not been called; otherwise 1 or 0, and init reapplies that choice
	 * to each newly created native handle.
	 */
	int isEnableFPS = -1;

	/**
	 * The pool is created with the object. destory shuts it down and clears the field, and init
	 * creates it again on the next attach.
	 */
	ExecutorService fixedThreadPool = Executors.newFixedThreadPool(3);
	private NVRConfig manualConfig;

	/**
	 * Hands an event id to native and checks the handle only when it runs, so an event queued
	 * before destory is dropped instead of reaching a zeroed handle.
	 */
	final class EventRunnable implements Runnable {

		private int eventId;

		public EventRunnable(int eventId) {
			this.eventId = eventId;
		}

		@Override
		public final void run() {
			if (mNativeService != 0) {
				handleNVREventNative(mNativeService, eventId);
			}
		}
	}

	/**
	 * queue a native event on a thread
	 * 
	 * @param eventId
	 *            native event id
	 * @param threadType
	 *            is which thread the runnable run on, 0 for main thread, 1 for
	 *            gl thread, 2 for thread pool
	 */
	void sendEventForThread(int eventId, int threadType) {
		// Main thread path. initHandle may only post the handler creation to the UI thread, so
		// mHandler can still be null here, and the event is then dropped.
		if (threadType == 0) {
			if (mHandler == null) {
				initHandle();
			}
			if (mHandler != null) {
				mHandler.post(new EventRunnable(eventId));
			}
		} else if (threadType == 1) {
			// GL thread path through the view's event queue; without a surface view the event is
			// dropped.
			if (mView != null) {
				mView.queueEvent(new EventRunnable(eventId));
			}
		} else if (threadType == 2) {
			// Pool path. It runs on one of the pool's three threads, so several events sent this
			// way may run at the same time and in any order.
			fixedThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					new EventRunnable(eventId).run();
				}
			});
		}
	}

	public ExecutorService getThreadPool() {
		return fixedThreadPool;
	}

	public BrisatoVRServiceGL(GLSurfaceView view, Activity activity,
			int engineType) {
		// Without a view the constructor returns before init, so mNativeService stays 0 and every
		// native-backed call becomes a no-op.
		if (view == null) {
			Log.e(NVRLog.TAG, "gl surface view is null?");
			return;
		}

		this.mEngineType = engineType;
		// init runs before setSurfaceView, so native is created while mView is still null.
		// setSurfaceView later hands the view over through setView when the SDK version is at
		// least 206.
		init(view.getContext());

		if (null != view) {
			setSurfaceView(view);
		}

		if (null != activity) {
			setActivity(activity);
		}
	}

	public BrisatoVRServiceGL(Context context, int engineType) {
		this.mEngineType = engineType;
		init(context);
	}

	/**
	 * mActivity is set before init so that the category check and NVRCheck.bindActivity inside
	 * init use this activity rather than the context.
	 */
	public BrisatoVRServiceGL(Context context, Activity activity, int engineType) {
		this.mActivity = activity;
		this.mEngineType = engineType;
		init(context);

		if (null != activity) {
			setActivity(activity);
		}
	}

	/**
	 * The order of steps matters: checks, handler, OS manager lookup, library load, native
	 * creation, and then the queries that need the handle. getNVRParamI returns 0 until
	 * mNativeService is assigned, so every native query must come after initNativeApi.
	 * onAttachWindow calls this again after destory.
	 */
	private void init(Context context) {
		logStateMachine("=== init Context===");
		// 开启引擎
		isUseVREngine = true;
		// The category check runs before the null-context check and throws for an activity without
		// the NVR category; isValidCategory lets a null activity pass.
		if (!isValidCategory(mActivity)) {
			throw new IllegalArgumentException(
					"\nNVR CATEGORY CHECK FAILED:  com.brisato.intent.category.NVR"
							+ " is not declared as category in activity tag. "
							+ "Do you forget to register it " + "in AndroidManifest.xml?\n");
		}
		if (context == null) {
			throw new IllegalArgumentException("\nNVR CONTEXT CHECK FAILED: why context is null?\n");
		}

		if (mActivity != null) {
			NVRCheck.bindActivity(mActivity);
		} else if (context instanceof Activity) {
			NVRCheck.bindActivity((Activity) context);
		}
		// 如果传入的context是activity，那么把它作为关联的activity
		if (mActivity == null && context instanceof Activity) {
			this.mActivity = (Activity) context;
		}
		this.mContext = context;
		// destory clears the pool, so a re-init after detach builds a new one with three threads.
		if (fixedThreadPool == null) {
			fixedThreadPool = Executors.newFixedThreadPool(3);
		}
		this.initHandle();

		// When this system service is absent, a local BrisatoVRManager is created below and the
		// OS-only settings fall back to broadcasts or default values.
		mBrisatoVROSManger = (INibiruVRManager) mContext.getSystemService("nibiruvr");
		if (mBrisatoVROSManger != null) {
			if (!mBrisatoVROSManger.isEnableDTR(mContext.getPackageName())) mEngineType = -1;
			try {
				// The version string is parsed as a float and truncated, so "2.5" gives 2; a parse
				// failure is swallowed and leaves -1.
				mOSServiceVersion = (int) Float.parseFloat(mBrisatoVROSManger.getServiceVersion());
			} catch (Exception e) {
			}
		}

		// Tries the core library named by BrisatoVRApi first, then the local fallback, and ends
		// the process if both fail. isLocalSupport records which one loaded; the local one later
		// turns off DTR and gaze.
		final String lib = BrisatoVRApi.getNVRLib(context, false);
		try {
			System.loadLibrary(lib);
			isLocalSupport = false;
		} catch (Throwable error) {
			Log.e(NVRLog.TAG, "can not link core lib");
			try {
				System.loadLibrary("nvr_local");
				isLocalSupport = true;
			} catch (Throwable error1) {
				Log.e(NVRLog.TAG, "can not link local lib");
				System.exit(-1);
			}
		}

		if (mBrisatoVROSManger != null) {
			// notify brisato manager we are in vr mode now
			mBrisatoVROSManger.reportApplicationInVR(mContext.getPackageName(), true);
		}
		mParam = new int[128];
		mHeadInfo = new HeadInfo();
		if (mBrisatoVROSManger == null) {
			// no os service, use the local manager instance
			mVRManager = new BrisatoVRManager();
			mVRManager.onStart(mContext, this);
		}
		// init eyes
		initEye();
		// init native
		mNativeService = initNativeApi(mView, mActivity, mEngineType);
		// read sdk version from native, then platform info
		BrisatoVRApi.NVR_SDK_VERSION = getNVRParamI(NVR_GET_SDK_VERSION);
		mPlatform = new Platform(getPlatformInfo(mNativeService));
		if (mBrisatoVROSManger != null) {
			mBrisatoVROSManger.setPlatformId(mPlatform.getPlatform());
			mPlatform.setOSServiceVersion(mOSServiceVersion);
		}

		// read performanceLevel parameter from system
		if (mBrisatoVROSManger != null) {
			String pLevelStr = mBrisatoVROSManger.getParameters("nvr.performance.level");
			if (pLevelStr == null) {
				Log.e("ccc", "can not read performanceLevel parameter from system !!!");
			} else {
				try {
					// A non-numeric value is only logged, and the platform keeps its previous
					// performanceLevel.
					mPlatform.performanceLevel = Integer.valueOf(pLevelStr);
				} catch (NumberFormatException e) {
					Log.e("ccc", "performanceLevel parameter is not a number: " + pLevelStr);
				}
			}
		}

		mPlatform.printPlatformInfo(mContext);
		// Gaze needs native to report 1 and the core library to be loaded; with the local library
		// it is never supported.
		if (getNVRParamI(NVR_GAZE_SUPPORT) == 1) {
			if (isLocalSupport) {
				isSupportGaze = false;
			} else {
				isSupportGaze = true;
			}
		} else {
			isSupportGaze = false;
		}

		/** 可以使用DTR. 本地引擎不能使用DTR */
		if (mEngineType == -1 || isLocalSupport) {
			isDFTMode = true;
		} else {
			isDFTMode = false;
		}

		// fall back to default mode if the platform does not support dtr for this engine
		if (mEngineType == 3 && (!mPlatform.isSupportUnityDTR())) {
			isDFTMode = true;
		}

		if (mEngineType == 4 && (!mPlatform.isSupportUnrealDTR())) {
			isDFTMode = true;
		}

		// For example, engine type 0 on a platform whose isSupportSDKDTR is false ends with
		// isDFTMode true even though the core library is loaded.
		if ((mEngineType == 0 ||
				mEngineType == 1)
				&& (!mPlatform.isSupportSDKDTR())) {
			isDFTMode = true;
		}

		// Reapplies an FPS choice made before a re-init, since the new native handle starts
		// without it.
		if (isEnableFPS >= 0) {
			setEnableFPS(isEnableFPS == 1);
		}
		/** 渲染顺序由平台的刷新方向决定 */
		if(mPlatform.isLRRefresh()){
			mRenderOrder = RENDER_LR;
		}else{
			mRenderOrder = RENDER_RL;
		}
		// Only engine type 3 registers the application-wide pause callback from addWindowCallBack.
		if (mEngineType == 3) addWindowCallBack();

		setImmersiveSticky();
		logStateMachine("=== init vr service ===");
		// 如果不使用DTR，并且系统支持直接渲染， 那么打开直接渲染
		if (isDFTMode && isSupportDirectRender()) {
			Log.d(NVRLog.TAG, "ENABLE DIRECT RENDER");
			setEnableDirectRender(true);
		} else if (isDFTMode) {
			Log.d(NVRLog.TAG, "NO SUPPORT DIRECT RENDER");
		}
		// Runs last so the native handle exists for isBrisatoApp and verifyTokenData. It may
		// throw, which aborts construction.
		verifyAppToken();
	}

	private native long initNativeApi(GLSurfaceView view, Activity activity,
			int engineType);

	private native long initNativeApi2(GLSurfaceView view, int engineType);

	/**
	 * default context factory, used when the native context cannot be used
	 */
	final class DefaultContextFactory implements
			GLSurfaceView.EGLContextFactory {
		/**
		 * EGL attribute key paired with clientVersion in the attribute list built below.
		 */
		private int EGL_CONTEXT_CLIENT_VERSION = 12440;

		/* opengl es client version, 2 for GLES 2.x, 3 for GLES 3.x */
		private int clientVersion = 2;

		@Override
		public EGLContext createContext(EGL10 egl, EGLDisplay display,
				EGLConfig eglConfig) {
			if (mGLStateListener != null) {
				mGLStateListener.onContextCreate();
			}

			int[] attrib_list = { EGL_CONTEXT_CLIENT_VERSION, clientVersion,
					EGL10.EGL_NONE };

			// A clientVersion of 0 passes no attribute list, which leaves the client version to
			// EGL's default.
			return egl.eglCreateContext(display, eglConfig,
					EGL10.EGL_NO_CONTEXT,
					clientVersion != 0 ? attrib_list : null);
		}

		@Override
		public void destroyContext(EGL10 egl, EGLDisplay display,
				EGLContext context) {

			if (mGLStateListener != null) {
				mGLStateListener.onContextDestory();
			}

			// A failed destroy is only logged with the EGL error; the listener has already been
			// told about it.
			if (!egl.eglDestroyContext(display, context)) {
				Log.e("NVRDefaultContextFactory", "display:" + display
						+ " context: " + context);
				logStateMachine("NVRDefaultContextFactory ,eglDestroyContex Failed : " + egl.eglGetError());
			}
		}
	}

	final class DefaultWindowSurfaceFactory implements
			GLSurfaceView.EGLWindowSurfaceFactory {
		@Override
		public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display,
				EGLConfig config, Object nativeWindow) {
			EGLSurface result = null;

			if (mGLStateListener != null) {
				mGLStateListener.onSurfaceCreate();
			}

			// A bad native window makes eglCreateWindowSurface throw IllegalArgumentException. The
			// exception is logged and null is returned, and GLSurfaceView treats a null surface as
			// a creation failure.
			try {
				result = egl.eglCreateWindowSurface(display, config,
						nativeWindow, null);
			} catch (IllegalArgumentException e) {
				Log.e(this.getClass().getSimpleName(), "eglCreateWindowSurface", e);
			}
			return result;
		}

		@Override
		public void destroySurface(EGL10 egl, EGLDisplay display,
				EGLSurface surface) {

			if (mGLStateListener != null) {
				mGLStateListener.onSurfaceDestory();
			}

			egl.eglDestroySurface(display, surface);
		}
	}

	private native void createNVRSurface(long handle, long display, Surface surface);

	private native void destoryNVRSurface(long handle);

	private native void createNVRContext(long handle, long display, Surface surface);

	private native void destoryNVRContext(long handle);

	private native void createDTRContextSurface(long handle, Surface surface);

	private native void destoryDTRContextSurface(long handle);

	private native void onDTRReady(long handle);

	private native void onDTREnd(long handle);

	final native void notifyVSync(long handle, long time);

	private native long[] getPlatformInfo(long handle);

	private synchronized native float[] preDraw(long handle);

	private native int preDrawEye(long handle, int eyeIndex);

	private native float[] getEyeView(long handle, int eyeIndex);

	private native float[] getProjection(long handle, int eyeIndex);

	private native void postDrawEye(long handle, int eventId);

	private native void postDraw(long handle);

	private native int getNVRParamI(long handle, int param);

	private native void setNVRParamI(long handle, int param, int value);

	private native void setNVRParamFloatArray(long handle, int param,
			float[] value);

	private native void requestRender(long handle);

	private native void lockTracker(long handle);

	private native void unlockTracker(long handle);

	private native void resetTracker(long handle);

	private native int enterNVRMode(long handle);

	private native void leaveNVRMode(long handle);

	private native void destoryNativeApi(long handle);

	private native boolean isBrisatoApp(long handle);

	private native void onRevSensorData(long handle, int type, long time,
			int accuracy, float[] values);

	private native boolean isLauncherApp(String pkgName);

	private synchronized native float[] getHeadInfo(long handle);

	private native int isDTRSupport(long handle);

	private native void createTokenData(long handle);

	/** 检查是否需要创建token */
	private void createVerifyToken() {
		if (NVRCheck.skipVerify) {
			return;
		}
		if (NVRUtils.isBrisatoOS()) {
			return;
		}
		if (mNativeService == 0 || !isBrisatoApp(mNativeService)) {
			Log.i("ccc", "not need createVerifyToken !");
			return;
		}
		createTokenData(mNativeService);
	}

	private native boolean verifyTokenData(long handle, String initiatorPkgName);

	private native void setActivity(long handle, Activity activity);

	private native void setView(long handle, GLSurfaceView view);

	private native int getInputKey(long handle, int defaultKey);

	private native void handleNVREventNative(long handle, int eventId);

	/**
	 * Native creates the surface from the holder's Surface, and this method returns the draw
	 * surface that is current on this thread afterwards. GLSurfaceView therefore gets a usable
	 * surface only if the native call made one current. Returns null without a view.
	 */
	@Override
	public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display,
			EGLConfig config, Object nativeWindow) {
		if (mView == null)
			return null;
		if (mNativeService != 0) {
			logStateMachine("=== create surface ===");
			createNVRSurface(mNativeService, getEGLDisplay(display), mView.getHolder().getSurface());
		}
		if (mGLStateListener != null) {
			mGLStateListener.onSurfaceCreate();
		}
		return egl.eglGetCurrentSurface(EGL10.EGL_DRAW);
	}

	/**
	 * The listener is told first, then native tears the surface down; with a 0 handle only a log
	 * line is written.
	 */
	@Override
	public void destroySurface(EGL10 egl, EGLDisplay display,
			EGLSurface surface) {
		if (mGLStateListener != null) {
			mGLStateListener.onSurfaceDestory();
		}
		if (mNativeService != 0) {
			logStateMachine("=== destory surface ===");
			destoryNVRSurface(mNativeService);
		} else {
			logStateMachine("=== destory surface SERVICE IS NULL ===");
		}
	}

	@Override
	public void destroyContext(EGL10 egl, EGLDisplay display,
			EGLContext context) {

		if (mGLStateListener != null) {
			mGLStateListener.onContextDestory();
		}

		if (mNativeService != 0) {
			logStateMachine("== destory context ==");
			destoryNVRContext(mNativeService);
		} else {
			logStateMachine("== destory context SERVICE IS NULL==");
		}
	}

	/**
	 * Like createWindowSurface, this returns the context that is current after the native call
	 * instead of creating one in Java. mView must be set, because its Surface is passed to native.
	 */
	@Override
	public EGLContext createContext(EGL10 egl, EGLDisplay display,
			EGLConfig eglConfig) {
		if (mNativeService != 0) {
			logStateMachine("=== create context ===");
			createNVRContext(mNativeService, getEGLDisplay(display), mView.getHolder().getSurface());
		} else {
			logStateMachine("native service has already 0");
		}

		if (mGLStateListener != null) {
			mGLStateListener.onContextCreate();
		}

		return egl.eglGetCurrentContext();
	}

	/**
	 * Reads the private mEGLDisplay field of the EGLDisplay implementation by reflection to get
	 * the raw display handle for native. Any failure is logged and 0 is returned.
	 */
	long getEGLDisplay(EGLDisplay display) {
		Class<?> clz = display.getClass();
		try {
			Field displayField = clz.getDeclaredField("mEGLDisplay");
			displayField.setAccessible(true);
			return displayField.getLong(display);
		} catch (NoSuchFieldException e) {
			Log.e("ccc", "getEGLDisplay 0 failed !! " + e.getLocalizedMessage());
		} catch (IllegalAccessException e) {
			Log.e("ccc", "getEGLDisplay 1 failed !! " + e.getLocalizedMessage());
		} catch (IllegalArgumentException e) {
			Log.e("ccc", "getEGLDisplay 2 failed !! " + e.getLocalizedMessage());
		}
		return 0L;
	}

	@Override
	public void enableFPS(boolean flag) {

	}

	/**
	 * Only the first non-null view is taken and later calls are ignored, so the factories chosen
	 * here stay in place for the life of this object.
	 */
	@Override
	public void setSurfaceView(final GLSurfaceView view) {
		if (view != null) {
			if (mView == null) {
				mView = view;
				if (BrisatoVRApi.NVR_SDK_VERSION >= 206 && mNativeService != 0) {
					setView(mNativeService, mView);
				}

				logStateMachine("========set_view_" + isSupportDTR() + "," + isLocalSupport + "," + mEngineType);
				// This class becomes the EGL factory only when native reports DTR, the core
				// library is loaded and the engine type is not -1. Otherwise the Java default
				// factories create an ordinary context and surface.
				if (isSupportDTR() && !isLocalSupport && mEngineType != -1) {
					this.mView.setEGLContextFactory(this);
					this.mView.setEGLWindowSurfaceFactory(this);
				} else {
					this.mView.setEGLContextFactory(new DefaultContextFactory());
					this.mView.setEGLWindowSurfaceFactory(new DefaultWindowSurfaceFactory());
				}
				// keep the egl context on pause
				this.mView.setPreserveEGLContextOnPause(true);
			}
		}
	}

	/**
	 * Throws before binding when the activity lacks the category. On success it binds NVRCheck,
	 * makes sure a handler exists, passes the activity to native on SDK 206 or newer and runs the
	 * token check again.
	 */
	@Override
	public void setActivity(Activity activity) {
		this.mActivity = activity;
		if (!isValidCategory(mActivity)) {
			throw new IllegalArgumentException(
					"\nNVR CATEGORY CHECK FAILED:  com.brisato.intent.category.NVR"
							+ " is not declared as category in activity tag. "
							+ "Do you forget to register it "
							+ "in AndroidManifest.xml?\n");
		}
		if (mActivity != null) {
			NVRCheck.bindActivity(mActivity);
		}
		initHandle();
		if (BrisatoVRApi.NVR_SDK_VERSION >= 206 && mNativeService != 0) {
			setActivity(mNativeService, activity);
		}
		// 校验签名
		verifyAppToken();
	}

	/**
	 * A null activity passes. Any other activity passes if its class name equals the string below
	 * or if NVRCheck.checkCategory accepts it.
	 */
	private boolean isValidCategory(Activity ac) {
		if (ac == null) return true;
		//check unreal
		boolean unreal = false;
		if (ac != null) {
			String className = ac.getClass().getName();
			unreal = className.equals("com.epicgames.ue4.GameActivity");
		}
		return unreal || (ac == null || NVRCheck.checkCategory(ac));
	}

	@Override
	public void onSurfaceCreated() {
		logStateMachine("=== on surface created ===");
		setNVRParamI(NVR_STATE_CHANGED, NVR_STATE_SURFACE_CREATED);
	}

	/**
	 * Every size goes to native, but it is stored only in landscape. 1920x1080 updates mWidth,
	 * mHeight and the config, while 1080x1920 keeps the previous values.
	 */
	@Override
	public void onSurfaceChanged(int width, int height) {
		logStateMachine("=== on surface changed ===" + width + ", " + height);
		float[] wh = new float[] { width, height };
		if (width > height) {
			this.mWidth = width;
			this.mHeight = height;
			if (this.mConfig != null) {
				this.mConfig.setScreen_width(this.mWidth);
				this.mConfig.setScreen_height(this.mHeight);
			}
		}

		setNVRParamFloatArray(NVR_STATE_SURFACE_CHANGED, wh);
	}

	@Override
	public void onResume() {
		logStateMachine("=== on resume  ===");
		setNVRParamI(NVR_STATE_CHANGED, NVR_STATE_RESUME);
		onResumeInternal();
	}

	/**
	 * Restarts the local manager and registers the helper and tracker-reset receiver; a non-null
	 * mReceiver stops a second registration.
	 */
	void onResumeInternal() {
		logStateMachine("=== on resume internal ===");
		if (mContext == null) return;
		if (mVRManager != null) mVRManager.onStart(mContext, this);
		if (mReceiver == null) {
			mReceiver = new NVRActionReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(ACTION_HELPER);
			filter.addAction(ACTION_TRACKER_RESET);
			mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
		}
		setImmersiveSticky();
	}

	/**
	 * Native gets the pause state before VR mode is left and the receiver is removed.
	 */
	@Override
	public void onPause() {
		logStateMachine("=== on pause  ===");
		setNVRParamI(NVR_STATE_CHANGED, NVR_STATE_PAUSE);
		leaveVRMode();
		onPauseInternal();


	}

	/**
	 * Clearing mConfig makes the next getNVRConfig without an OS manager fetch the config again.
	 */
	void onPauseInternal() {
		logStateMachine("=== on pause internal ===");
		if (mVRManager != null) {
			if (mContext != null) {
				mVRManager.onStop(mContext, this);
			}
		}
		// drop config and unregister receiver
		mConfig = null;
		if (mReceiver != null && mContext != null) {
			mContext.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}

	/**
	 * After onDetachWindow the handle is 0, so attaching again rebuilds everything through init
	 * before the attach state is sent.
	 */
	@Override
	public void onAttachWindow() {
		logStateMachine("=== on attach window ===");
		if (mNativeService == 0) {
			// recreate after destory
			if (mContext != null) init(mContext);
		}
		setNVRParamI(NVR_STATE_CHANGED, NVR_STATE_ATTACH);
	}

	@Override
	public void onDetachWindow() {
		logStateMachine("=== on detach window ===");
		setNVRParamI(NVR_STATE_CHANGED, NVR_STATE_DETACH);
		destory();
		BrisatoVR.destoryBrisatoVRService();
	}

	@Override
	public void onFPSEnable(boolean enable) {
		mFPS = enable;
	}

	@Override
	public void onDetached() {

	}

	@Override
	public void onLowPowerMode(boolean enable) {
		this.setLowPowerMode(enable);

	}

	/**
	 * Both DTR events are queued on the GL thread and check the handle when they run, so an event
	 * that runs after destory does nothing.
	 */
	public void endDTR() {
		// use surface view to queue dtr event on render thread
		if (mView == null) return;
		mView.queueEvent(new Runnable() {
			@Override
			public void run() {
				if (mNativeService != 0) onDTREnd(mNativeService);
			}
		});
	}

	public void readyDTR() {
		// use surface view to queue dtr event on render thread
		if (mView == null) return;
		mView.queueEvent(new Runnable() {
			@Override
			public void run() {
				if (mNativeService != 0) onDTRReady(mNativeService);
			}
		});
	}

	/*** release native service, listeners and thread pool */
	@Override
	public void destory() {

		// The handle is zeroed after release so that every guarded native call becomes a no-op.
		if (mNativeService != 0) {
			destoryNativeApi(mNativeService);
			mNativeService = 0;
		}
		sensorEventListeners.clear();
		// shutdownNow interrupts running pool tasks and drops queued ones, including events sent
		// with thread type 2.
		if (fixedThreadPool != null && !fixedThreadPool.isShutdown()) {
			fixedThreadPool.shutdownNow();
			fixedThreadPool = null;
		}
		// init registers the window callbacks again on the next attach
		if (windowCallback != null) {
			mActivity.getApplication().unregisterActivityLifecycleCallbacks(windowCallback);
			windowCallback = null;
		}
	}

	@Override
	public void onResetHeadTracker() {

	}

	@Override
	public void resetHeadTracker() {
		if (mNativeService != 0)
			resetTracker(mNativeService);
	}

	@Override
	public INibiruVRManager getBrisatoVRManager() {
		return mBrisatoVROSManger;
	}

	@Override
	public BrisatoVRManager getOldBrisatoVRManager() {
		return mVRManager;
	}

	@Override
	public void requestRender() {
		if (mNativeService != 0)
			requestRender(mNativeService);
	}

	@Override
	public void registerSensorEventListener(SensorEventListener listener) {
		// Duplicates are ignored so that each listener receives each event once.
		if (sensorEventListeners.contains(listener))
			return;

		sensorEventListeners.add(listener);
	}

	@Override
	public void unRegisterSensorEventListener(SensorEventListener listener) {
		if (sensorEventListeners.contains(listener))
			sensorEventListeners.remove(listener);

	}

	/** forward sensor accuracy changes to registered listeners on the main thread */
	private void notityAccuracyChanged(final Sensor sensor, final int accuracy) {
		// Skips posting when no listener is registered. Delivery happens later on the main thread,
		// and the notification is dropped if mHandler is still null after initHandle.
		if (sensorEventListeners.size() == 0) return;
		if (mHandler == null) {
			initHandle();
		}
		if (mHandler == null) return;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (sensorEventListeners) {
					for (SensorEventListener listener : sensorEventListeners) {
						listener.onAccuracyChanged(sensor, accuracy);
					}
				}
			}
		});
	}

	/** forward sensor events to registered listeners on the main thread */
	private void notitySensorChanged(final SensorEvent event) {
		if (sensorEventListeners.size() == 0) return;
		if (mHandler == null) {
			initHandle();
		}
		if (mHandler == null) return;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (sensorEventListeners) {
					for (SensorEventListener listener : sensorEventListeners) {
						listener.onSensorChanged(event);
					}
				}
			}
		});
	}

	@Override
	public void notifyVideoFrameUpdate() {
		requestRender();
	}

	@Override
	public float[] getNVRConfigArray() {
		return getNVREngineConfigArray(true);
	}

	/**
	 * Uses the native full config when there is one, as floats joined with a trailing underscore:
	 * {1.0, 2.5} gives "1.0_2.5_". Otherwise, with a local manager, it waits up to 500 ms for
	 * onVRConfigLoaded and formats the manager's config, or a default one when that is null.
	 */
	@Override
	public String getNVRConfigFullStr() {
		float[] fullData = getNVRConfigFull();
		if (fullData.length == 0) {
			if (mVRManager != null) {
				synchronized (mConfigLock) {
					try {
						mConfigLock.wait(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				NVRConfig config = mVRManager.getNVRConfig();
				if (config == null) {
					Log.e(NVRLog.TAG, "NVRConfig is null from BrisatoVRManager !!!");
					config = new NVRConfig();
				}
				return config.toFullString();
			} else {
				Log.e(NVRLog.TAG, "BrisatoVRManager is null from brisatoVRServiceGL !!!");
			}
			return "";
		} else {
			String str = "";
			for (float f : fullData) {
				str += (f + "_");
			}
			return str;
		}
	}

	@Override
	public Activity getActivity() {
		return this.mActivity;
	}

	@Override
	public Context getContext() {
		return this.mContext;
	}

	@Override
	public void interceptTrackerResetRev() {
		interceptTrackerReset = true;
	}

	@Override
	public void resumeTrackerResetRev() {
		interceptTrackerReset = false;
	}

	@Override
	public void onVRConfigLoaded(NVRConfig config) {
		// A null config keeps the current one but still wakes any waiter, so it stops waiting
		// early.
		if (config != null) this.mConfig = config;
		synchronized (mConfigLock) {
			mConfigLock.notify();
		}
	}

	private void enterVRMode() {
		if (mNativeService != 0)
			enterNVRMode(mNativeService);
	}

	/**
	 * Called by onPause and by the application-wide pause callback from addWindowCallBack.
	 */
	public void leaveVRMode() {
		if (mNativeService != 0)
			leaveNVRMode(mNativeService);
	}

	@Override
	public boolean isAlignLine() {
		return false;
	}

	/***
	 * lock tracker to front
	 */
	@Override
	public void lockTrackerFront() {
		this.lockTrackerToFront();
	}

	@Override
	public void lockTrackerToFront() {
		setNVRParamI(NVR_LOCK_SENSOR, 1);
	}


	@Override
	public Platform getPlatform() {
		return mPlatform;
	}

	@Override
	public int getInputKey(int keyValue) {
		// Returns -1 without a native handle; otherwise native maps the key.
		if (mNativeService != 0) {
			return getInputKey(mNativeService, keyValue);
		}
		return -1;
	}

	@Override
	public void setPerformanceLevel(int mode) {
		// Sends the one mode to both the CPU and GPU settings of the OS manager and as the
		// combined performance level to native.
		if (mBrisatoVROSManger != null) {
			mBrisatoVROSManger.setCPULevel(mode);
			mBrisatoVROSManger.setGPULevel(mode);
		}
		setNVRParamI(NVR_PERFORMANCE, mode);
	}

	@Override
	public void setCPUPerformanceLevel(int level) {
		if (mBrisatoVROSManger != null) mBrisatoVROSManger.setCPULevel(level);
		setNVRParamI(NVR_CPU, level);
	}

	@Override
	public void setGPUPerformanceLevel(int level) {
		if (mBrisatoVROSManger != null) mBrisatoVROSManger.setGPULevel(level);
		setNVRParamI(NVR_GPU, level);
	}

	@Override
	public void setLowPowerMode(boolean mode) {
		setNVRParamI(NVR_LOW_POWER, mode ? 1 : 0);
	}

	/***
	 * true for dtr, false for not
	 */
	@Override
	public void setDTRMode(boolean mode) {

		setNVRParamI(NVR_DTR_MODE, mode ? 1 : 0);
	}

	@Override
	public boolean isSupportDTR() {

		// Native must return exactly 1; the local library or a 0 handle always gives false.
		if (isLocalSupport) {
			return false;
		}

		int mode = 0;
		if (mNativeService != 0) {
			mode = isDTRSupport(mNativeService);
		}

		if (mode == 1) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void setDTRLevel(int level) {
		if (mBrisatoVROSManger != null) mBrisatoVROSManger.setDTRLevel(level);
		setNVRParamI(NVR_DTR_LEVEL, level);
	}

	/**
	 * 开启关闭DTR策略
	 * true 允许DTR策略改变dtr等级，false不能
	 *
	 * @param enable
	 */
	@Override
	public void setEnableDTRPolicy(boolean enable) {
		setNVRParamI(NVR_ENABLE_ADJUST_DTR_FRAME, enable ? 1 : 0);
	}

	@Override
	public boolean isEnableDTRPolicy() {
		return 1 == getNVRParamI(NVR_ENABLE_ADJUST_DTR_FRAME);
	}

	@Override
	public void setDistortionEnable(boolean mode) {
		setNVRParamI(NVR_DISTORTION, mode ? 1 : 0);
	}

	/***
	 * distortion state from os service if present, else from native
	 */
	@Override
	public boolean isDistortionEnabled() {

		boolean isOn;
		if (mBrisatoVROSManger != null) {
			isOn = mBrisatoVROSManger.isEnableDistortion();
		} else {
			isOn = getNVRParamI(NVR_DISTORTION) == 1;
		}
		return isOn;
	}

	/***
	 * projection near and far planes
	 */
	@Override
	public void setProjectionNearFar(float near, float far) {
		float[] nearFar = new float[] { near, far };
		setNVRParamFloatArray(NVR_PROJECTION_NEARFAR, nearFar);
	}

	@Override
	public void setOptMode(boolean mode) {
	}

	/***
	 * show gaze, returns whether gaze is supported
	 */
	@Override
	public boolean showGaze() {
		// Asks native to show gaze in every case, while the return value tells the caller whether
		// gaze is supported at all.
		setNVRParamI(NVR_ENABLE_GAZE, 1);
		return isSupportGaze;
	}

	@Override
	public void hideGaze() {
		setNVRParamI(NVR_ENABLE_GAZE, 0);
	}

	@Override
	public void setAlignLine(boolean mode) {
	}

	/***
	 * set N key handling, mode 1 to handle it
	 */
	@Override
	public void regHandleNKey(int mode) {

		// With no OS manager the request goes out as a broadcast whose brisato_mode extra is true
		// only for mode 1.
		if (mBrisatoVROSManger != null) {
			mBrisatoVROSManger.setNKeyHandler(mode == 1);
		} else {
			if (mContext != null) {
				Intent requestIntent = new Intent(ACTION_HANDLE_NKEY);
				requestIntent.putExtra("brisato_mode", mode == 1);
				mContext.sendBroadcast(requestIntent);
			}
		}
	}

	@Override
	public void setRenderMode(int mode) {
		setNVRParamI(NVR_RENDER_MODE, mode);
	}

	@Override
	public void setGameMode(boolean mode) {
		setNVRParamI(NVR_GAME_MODE, mode ? 1 : 0);
	}

	/***
	 * gaze size
	 */
	@Override
	public void setGazeSize(int size) {
		setNVRParamI(NVR_GAZE_SIZE, size);
	}

	/***
	 * gaze color
	 */
	@Override
	public void setGazeColor(float r, float g, float b) {
		float[] config = { r, g, b };
		setNVRParamFloatArray(NVR_GAZE_COLOR, config);
	}

	/***
	 * gaze distance
	 */
	@Override
	public void setGazeDistance(float dis) {
		float[] config = { dis };
		setNVRParamFloatArray(NVR_GAZE_DISTANCE, config);
	}

	@Override
	public void setSystemVRMode(int mode) {
		if (mBrisatoVROSManger != null) {
			mBrisatoVROSManger.setSystemVRMode(mode);
		} else {
			// Without an OS manager the mode goes out as a broadcast whose vr_mode extra is true
			// for any non-zero mode.
			if (mContext != null) {
				Intent requestIntent = new Intent(ACTION_VR_MODE);
				requestIntent.putExtra("vr_mode", mode != 0);
				mContext.sendBroadcast(requestIntent);
			}
		}
	}

	/***
	 * start an app by package name
	 */
	@Override
	public boolean startIntent(String name) {
		if (mActivity == null || name == null) {
			Log.e("ccc", "startIntent failed , mActivity is null !");
			return false;
		}
		boolean success = BrisatoVRApi.sendIntent(mActivity, BrisatoVRApi.getLaunchIntentForPackage(mActivity, name));
		// A token is created only after a successful launch.
		if (success) {
			createVerifyToken();
		}
		return success;
	}

	/***
	 * start an app or activity by intent
	 */
	@Override
	public boolean startIntent(Intent intent) {
		if (mActivity == null || intent == null) return false;
		boolean success = BrisatoVRApi.sendIntent(mActivity, intent);
		if (success) {
			createVerifyToken();
		}
		return success;
	}

	@Override
	public void switchSystemVRMode() {
		if (mBrisatoVROSManger != null) mBrisatoVROSManger.setSystemVRMode(1000);
	}

	@Override
	public boolean getVRState() {
		return false;
	}

	@Override
	public void setVRState(boolean mode) {
	}

	@Override
	public void setEnableFPS(boolean enable) {
		// Remembering the choice in isEnableFPS lets init reapply it to a new handle.
		isEnableFPS = enable ? 1 : 0;
		setNVRParamI(NVR_ENABLE_FPS, enable ? 1 : 0);
	}

	@Override
	public void setEnableMSAA(boolean mode) {
		if (mNativeService != 0) {
			setNVRParamI(NVR_ENABLE_MSAA, mode ? 1 : 0);
		}
	}

	@Override
	public void lockTracker() {
		if (mNativeService != 0)
			lockTracker(mNativeService);

	}

	@Override
	public void unlockTracker() {
		if (mNativeService != 0)
			unlockTracker(mNativeService);
	}

	@Override
	public int getAPILevel() {
		return 2;
	}

	/***
	 * always enables the engine regardless of the flag
	 */
	@Override
	public void setUseVREngine(boolean mode) {
		isUseVREngine = true;

	}

	@Override
	public boolean isUseVREngine() {
		return isUseVREngine;
	}

	@Override
	public void setVRView(BrisatoVRView mode) {

	}

	@Override
	public GLSurfaceView.Renderer setRenderer(NVRRenderer renderer) {
		return null;
	}

	@Override
	public void startVideoMode() {
		setNVRParamI(NVR_RENDER_MODE, RENDER_MODE_DEMAND);
	}

	@Override
	public void stopVideoMode() {
		setNVRParamI(NVR_RENDER_MODE, RENDER_MODE_CONTINUOUS);
	}

	@Override
	public boolean isVideoMode() {
		// With a 0 handle getNVRParamI returns 0, which equals RENDER_MODE_DEMAND, so this reports
		// true.
		return getNVRParamI(NVR_RENDER_MODE) == RENDER_MODE_DEMAND;
	}

	@Override
	public void setEnableMultiView(boolean use) {
		setNVRParamI(NVR_MULTIVIEW_ENABLE, use ? 1 : 0);
	}

	@Override
	public boolean isEnableMultiView() {
		return 1 == getNVRParamI(NVR_MULTIVIEW_ENABLE);
	}

	@Override
	public boolean isSupportMultiView() {
		return 1 == getNVRParamI(NVR_MULTIVIEW_SUPPORT);
	}

	@Override
	public boolean isSupportMultiView2() {
		return 1 == getNVRParamI(NVR_MULTIVIEW_2_SUPPORT);
	}

	/**
	 * Creates the main-thread handler once. With an activity it is built later on the UI thread,
	 * so callers must check mHandler again; without one the context's main looper is used at once,
	 * which needs mContext to be set.
	 */
	private void initHandle() {
		if (mHandler != null) return;
		if (mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mHandler == null) mHandler = new Handler();
				}
			});
		} else {
			mHandler = new Handler(mContext.getMainLooper());
		}
	}

	@Override
	public boolean isTimeWarpEnabled() {
		return getNVRParamI(NVR_ENABLE_TIMEWARP) == 1;
	}

	@Override
	public void setTimeWarpEnable(boolean enable) {
		setNVRParamI(NVR_ENABLE_TIMEWARP, enable ? 1 : 0);
	}

	@Override
	public boolean isSupportDirectRender() {
		// A native value of 0 or 1 decides. A negative value falls back to direct render only when
		// neither DTR nor OS distortion is on, and without an OS manager distortion counts as off.
		// With a 0 handle the query returns 0, so the answer is false.
		int supportDR = getNVRParamI(NVR_SUPPORT_DIRECT_RENDER);
		if (supportDR >= 0) {
			// native value takes precedence when set
			return supportDR == 1;
		}
		boolean supportDTR = isSupportDTR();
		boolean enableDistorte;
		if (mBrisatoVROSManger != null) {
			enableDistorte = mBrisatoVROSManger.isEnableDistortion();
		} else {
			enableDistorte = false;
		}
		return !supportDTR && !enableDistorte;
	}

	@Override
	public boolean isEnableDirectRender() {
		return getNVRParamI(NVR_DIRECT_RENDER) == 1;
	}

	@Override
	public void setEnableDirectRender(boolean enable) {
		setNVRParamI(NVR_DIRECT_RENDER, enable ? 1 : 0);
	}

	@Override
	public void setDisplayQuality(final int def) {
		this.setNVRParamI(NVR_DISPLAY_QUALITY, def);
	}

	/**
	 * These three push a level to whichever managers exist, without writing the native parameter.
	 */
	void setCPULevelJNI(int level) {
		if (mVRManager != null) mVRManager.setCPUPerformanceLevel(level);
		if (mBrisatoVROSManger != null) mBrisatoVROSManger.setCPULevel(level);
	}

	void setDTRLevelJNI(int level) {
		if (mVRManager != null) mVRManager.setDTRLevel(level);
		if (mBrisatoVROSManger != null) mBrisatoVROSManger.setDTRLevel(level);
	}

	void setGPULevelJNI(int level) {
		if (mVRManager != null) mVRManager.setGPUPerformanceLevel(level);
		if (mBrisatoVROSManger != null) mBrisatoVROSManger.setGPULevel(level);
	}

	/**
	 * 通过系统服务为本进程的线程设置FIFO调度
	 *
	 * @param tid
	 * @param policy
	 * @return 1 on success, otherwise 0
	 */
	int setFIFOSched(int tid, int policy) {
		if (mBrisatoVROSManger != null) {
			// Sends the package name, this process id and the thread id; without an OS manager the
			// result is always 0.
			boolean success = mBrisatoVROSManger.setThreadSchedFifo(getClientPackageName(),
					android.os.Process.myPid(), tid, policy);
			return success ? 1 : 0;
		} else {

			Log.e(NVRLog.TAG, "set fifo sched failed since manager is null");

			return 0;
		}
	}

	private Application.ActivityLifecycleCallbacks windowCallback;

	private void addWindowCallBack() {
		// Does nothing without an activity.
		if (mActivity == null) return;
		// These callbacks are application-wide, so pausing any activity of the app leaves VR mode.
		// destory unregisters them.
		mActivity.getApplication().registerActivityLifecycleCallbacks(windowCallback =
				new Application.ActivityLifecycleCallbacks() {
					@Override
					public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
					}

					@Override
					public void onActivityStarted(Activity activity) {

					}

					@Override
					public void onActivityResumed(Activity activity) {

					}

					@Override
					public void onActivityPaused(Activity activity) {
						Log.d("ccc", "onActivityPaused");
						leaveVRMode();
					}

					@Override
					public void onActivityStopped(Activity activity) {

					}

					@Override
					public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

					}

					@Override
					public void onActivityDestroyed(Activity activity) {

					}
				}
		);
	}

	@Override
	public int getDTRLevel() {
		return getNVRParamI(NVR_DTR_LEVEL);
	}

	@Override
	public boolean isDTRMode() {
		return getNVRParamI(NVR_DTR_MODE) == 1;
	}

	public int getFrameLevel() {
		// Returns 0 without a handle.
		if (mNativeService != 0) {
			return getNVRParamI(NVR_FRAME_LEVEL);
		} else {
			return 0;
		}
	}

	@Override
	public void setFPS(boolean show) {
		//no op
	}

	int getJavaSDKVersion() {
		return BrisatoVRApi.NVR_JAR_VERSION;
	}

	@Override
	public String getChannel() {
		String channel = "";
		if (mBrisatoVROSManger != null) {
			channel = mBrisatoVROSManger.getChannelCode();
		} else if (mVRManager != null) {
			channel = mVRManager.getChannel();
		}
		return channel;
	}

	@Override
	public int getRenderMode() {
		return getNVRParamI(NVR_RENDER_MODE);
	}

	@Override
	public boolean isEnableFPS() {
		return false;
	}

	public int getEngineType() {
		return this.mEngineType;
	}

	int getEnv() {
		// Returns 1 when NVRCheck reports the NVR state for the context, else 0.
		if (NVRCheck.getNVRState(mContext)) {
			return 1;
		}
		return 0;
	}

	/**
	 * With the OS manager, the engine config array is returned, or empty if null. Without it, the
	 * cached config is used: wait up to 500 ms for onVRConfigLoaded, then try the manager's
	 * config, then manualConfig or a default NVRConfig. The screen size is applied only in
	 * landscape before the config is turned into native floats.
	 */
	float[] getNVRConfig() {
		float[] config;
		if (mBrisatoVROSManger != null) {
			config = getNVREngineConfigArray(false);
			if (config == null) {
				Log.e(NVRLog.TAG, "NVR Config is null!");
				return new float[0];
			}
		} else {
			if (mConfig == null) {
				synchronized (mConfigLock) {
					try {
						mConfigLock.wait(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if (mConfig == null) {
					mConfig = mVRManager.getNVRConfig();
					if (mConfig == null) {
						mConfig = new NVRConfig();
						// fall back to manual config
						if (manualConfig != null) {
							mConfig = manualConfig;
						}
					}
				}
			}
			// apply landscape screen size
			if (mWidth > 0 && mHeight > 0 && mWidth > mHeight) {
				mConfig.setScreen_width(mWidth);
				mConfig.setScreen_height(mHeight);
			}
			config = mConfig.getNativeData();
			if (config == null) {
				Log.e(NVRLog.TAG, "NVR Config is null2!");
				config = new float[0];
			}
		}
		return config;
	}

	/**
	 * get config with full mode, if os service < 2 , then return empty data
	 * without os service, return manual config if set
	 */
	float[] getNVRConfigFull() {
		// An OS service code below 2 gives an empty array even with a manager. manualConfig is
		// used only when there is no manager or no platform.
		if (mBrisatoVROSManger != null && mPlatform != null) {
			if (mPlatform.getOSServiceCode() >= 2) {
				return getNVREngineConfigArray(true);
			}
			return new float[0];
		} else if (manualConfig != null) {
			return manualConfig.getNativeData();
		}

		return new float[0];
	}

	/**
	 * Refreshes the static log, debug, distortion and FPS values from the OS manager when it
	 * exists, then packs them in PARAM_LOG, PARAM_DEBUG, PARAM_DISTORT order with FPS last.
	 * Without the manager the current static values are sent.
	 */
	int[] getNVREnvParam() {
		if (mBrisatoVROSManger != null) {
			NVRLog.logLevel = mBrisatoVROSManger.getLogLevel();

			NVRUtils.DEBUG = mBrisatoVROSManger.isDebug();
			NVRConfig.DISTORTION = mBrisatoVROSManger.isEnableDistortion() ? 1
					: 0;

			mFPS = mBrisatoVROSManger.isEnableFPS();

			Log.v(NVRLog.TAG,
					"=== log level: " + NVRLog.logLevel + " distortion: "
							+ NVRConfig.DISTORTION);
		} else {
			Log.w(NVRLog.TAG, "=== cannot find vr os manager");
		}

		final int[] ipcParam = new int[] { NVRLog.logLevel,
				NVRUtils.DEBUG ? 1 : 0, NVRConfig.DISTORTION, mFPS ? 1 : 0 };

		return ipcParam;
	}

	/**** 系统级配置 ****/

	String getNVROSParametersString(String key) {
		if (mBrisatoVROSManger != null) {
			String value = mBrisatoVROSManger.getParameters(key);
			// Null and empty both become "", which the typed getters treat as missing.
			return (value != null && value.length() > 0) ? value : "";
		} else {
			return "";
		}
	}

	float[] getNVROSParameters(String key) {

		if (mBrisatoVROSManger != null) {
			float[] result = mBrisatoVROSManger.getParametersFloatArray(key);
			return result == null ? new float[0] : result;
		} else {
			return new float[0];
		}
	}

	float getNVROSParameterFloat(String key) {
		String strValue = getNVROSParametersString(key);
		if (strValue == null || strValue.length() == 0) {
			// -255 is returned for a missing or unparsable value.
			return -255.0f;
		}
		try {
			return Float.parseFloat(strValue);
		} catch (Exception e) {
			Log.e(NVRLog.TAG, "getNVROSParameterFloat Failed , key=" + key + " , " + e.getLocalizedMessage());
		}
		return -255.0f;
	}

	int getBrisatoOSVersion() {
		if (mBrisatoVROSManger != null) {

			return mBrisatoVROSManger.getNVROSVersionCode();
		}
		return 0;
	}

	/**
	 * Reads data.nvr from the files directory of another installed package through a package
	 * context and decodes it as UTF-8. Each caught failure is logged and gives an empty string.
	 */
	String getNVRData(String skinName) {
		// 获取指定包的context。
		try {
			final String dataName = "data.nvr";
			Context skinContext = mContext.createPackageContext(skinName,
					Context.CONTEXT_IGNORE_SECURITY
							| Context.CONTEXT_INCLUDE_CODE);
			FileInputStream in = skinContext.openFileInput(dataName);

			int size = in.available();
			byte[] buffer = new byte[size];

			in.read(buffer);
			String str = new String(buffer, "UTF-8");

			in.close();

			return str;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("ccc", "NameNotFoundException getDataFromPkg failed ,"
					+ skinName + "," + e.getLocalizedMessage());
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			Log.e("ccc", "FileNotFoundException getDataFromPkg failed ,"
					+ skinName + "," + e.getLocalizedMessage());
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			Log.e("ccc", "UnsupportedEncodingException getDataFromPkg failed ,"
					+ skinName + "," + e.getLocalizedMessage());
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("ccc", "IOException getDataFromPkg failed ," + skinName + ","
					+ e.getLocalizedMessage());
			e.printStackTrace();
		}
		return "";
	}

	public String getExternalStorageDirectory() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/**
	 * "/data/app" becomes "/data/app/", a path already ending in '/' is unchanged, and null or
	 * empty gives "/".
	 */
	public String toFolderPathFormat(String path) {
		if (path == null || path.length() == 0) {
			return "/";
		}
		if (path.charAt(path.length() - 1) != '/') {
			path += "/";
		}
		return path;
	}

	/**
	 * files dir of the activity, view or context, ending with '/'
	 *
	 * @return 路径
	 */
	public String getInternalStorageFilesDir() {
		// Prefers the activity, then the view's context, then mContext; the result is an empty
		// string only when all three are null.
		String filesDir = "";
		if (mActivity != null) {
			filesDir = mActivity.getFilesDir().getPath();
		} else if (mView != null) {
			filesDir = mView.getContext().getFilesDir().getPath();
		} else if (mContext != null) {
			filesDir = mContext.getFilesDir().getPath();
		} else {
			Log.e("ccc", "Activity and View is null in getInternalStorageFilesDir method");
			return "";
		}
		return toFolderPathFormat(filesDir);
	}

	/**
	 * 获取数据目录路径
	 *
	 * @return 数据目录路径
	 */
	public String getInternalStorageRootDir() {
		return toFolderPathFormat(Environment.getDataDirectory().getPath());
	}

	/**
	 * 获取系统服务的版本
	 */
	int getOSServiceVersion() {
		return mOSServiceVersion;
	}

	@Override
	public int getParameterIFromJni(int cmd) {
		return getNVRParamI(cmd);
	}

	/** eyes in render order */
	@Override
	public NVREye[] getRenderEyes() {
		// Refills mEyeApp from the fixed internal eyes on each call. With RENDER_RL, index 0
		// returns internal eye 1 and index 1 returns internal eye 0. The same array object is
		// returned every time.
		if (mRenderOrder == RENDER_LR) {
			mEyeApp[0] = mEyeInternal[0];
			mEyeApp[1] = mEyeInternal[1];
		} else {
			mEyeApp[0] = mEyeInternal[1];
			mEyeApp[1] = mEyeInternal[0];
		}
		return mEyeApp;
	}

	@Override
	public String getResultStr() {
		// Joins the handle, DTR flag, distortion flag and core-library flag with underscores:
		// handle 42 in DTR mode, distortion off, core library gives "42_1_0_1".
		return getNativeService() + "_" + (!isDFTMode ? 1 : 0) + "_"
				+ (isDistortionEnabled() ? 1 : 0) + "_" + (!isLocalSupport ? 1 : 0);
	}

	Surface getSurface() {
		if (mView != null) {
			return mView.getHolder().getSurface();
		}
		return null;
	}

	long getNativeService() {
		return mNativeService;
	}

	/**
	 * 每次前后一样，因为internal位置始终不变， 变得只是渲染顺序被调换了。
	 */
	void initEye() {

		// Keeps an existing config. Otherwise it builds one from getNVRConfig when the OS manager
		// exists, or a default one; init calls this before mNativeService is set.
		if (mConfig == null) {
			if (mBrisatoVROSManger != null) {
				mConfig = new NVRConfig(getNVRConfig());
			} else {
				mConfig = new NVRConfig();
			}
		}

		//eye data from engine
		mEyeInternal = new NVREye[EYE_NUM];
		mEyeApp = new NVREye[EYE_NUM];

		// Both eyes point to the same NVRConfig object, so changing it affects both.
		for (int i = 0; i < EYE_NUM; i++) {
			//same param for different eye
			mEyeInternal[i] = new NVREye(i, true);
			mEyeInternal[i].mConfig = mConfig;
		}
	}

	@Override
	public HeadInfo preDraw() {
		if (mNativeService != 0) {
			float[] headview = preDraw(mNativeService);
			// Native returns the head view, and fewer than 16 floats, one 4x4 matrix, gives null.
			// Without a handle the previous mHeadInfo is returned unchanged.
			if (headview == null || headview.length < 16) {
				return null;
			}
			//update headview for pose
			mHeadInfo.updateHeadView(headview);
			//update head rotation for eye
			for (int i = 0; i < mEyeInternal.length; i++) {
				mEyeInternal[i].updateRotation(headview);
			}
		}
		return mHeadInfo;
	}

	@Override
	public int preDrawEye(int eyeIndex) {
		// Returns -1 without a native handle; otherwise the value native returns for that eye.
		int target_texture = -1;
		if (mNativeService != 0) {
			target_texture = preDrawEye(mNativeService, eyeIndex);
		}
		return target_texture;
	}

	@Override
	public void postDrawEye(int eyeIndex) {
		if (mNativeService != 0) {
			postDrawEye(mNativeService, eyeIndex);
		}
	}

	@Override
	public void postDraw() {
		if (mNativeService != 0) {
			postDraw(mNativeService);
		}
	}

	@Override
	public boolean isInterceptTrackerReset() {
		return interceptTrackerReset;
	}

	void updateEyeView(int eyeIndex, float[] view) {
		// eyeIndex must be 0 or 1; any other value throws ArrayIndexOutOfBoundsException.
		if (mEyeInternal != null && view != null) {
			mEyeInternal[eyeIndex].updateNativeView(view);
		}
	}

	void updateEyeProjection(int eyeIndex, float[] proj) {
		if (mEyeInternal != null && proj != null) {
			mEyeInternal[eyeIndex].updateNativeProjection(proj);
		}
	}

	/**
	 * These wrappers guard every parameter access against a 0 handle: writes are skipped and reads
	 * return 0.
	 */
	private void setNVRParamI(int cmd, int value) {
		if (mNativeService != 0) setNVRParamI(mNativeService, cmd, value);
	}

	private void setNVRParamFloatArray(int cmd, float[] value) {
		if (mNativeService != 0) setNVRParamFloatArray(mNativeService, cmd, value);
	}

	private int getNVRParamI(int cmd) {
		if (mNativeService != 0) {
			return getNVRParamI(mNativeService, cmd);
		}
		return 0;
	}

	void setNVROSParameterInt(String key, int value) {
		if (mBrisatoVROSManger != null && key != null) {
			// Values are stored as strings, and getNVROSParameterInt parses them back, with -255
			// for a missing or unparsable value.
			mBrisatoVROSManger.setParameters(key, value + "");
		}
	}

	void setNVROSParameterFloat(String key, float value) {
		if (mBrisatoVROSManger != null && key != null) {
			mBrisatoVROSManger.setParameters(key, value + "");
		}
	}

	int getNVROSParameterInt(String key) {
		String intValue = getNVROSParametersString(key);
		if (intValue == null || intValue.length() == 0) {
			return -255;
		}
		try {
			return Integer.parseInt(intValue);
		} catch (Exception e) {
			Log.e(NVRLog.TAG, "getNVROSParameterInt Failed , key=" + key + " , " + e.getLocalizedMessage());
			return -255;
		}
	}

	void setNVROSParameterString(String key, String value) {
		if (mBrisatoVROSManger != null && key != null && value != null) {
			mBrisatoVROSManger.setParameters(key, value);
		}
	}

	void setNVROSParameters(String key, float[] value) {
		// Null or empty arrays are not sent.
		if (mBrisatoVROSManger != null && value != null && value.length > 0) {
			mBrisatoVROSManger.setParametersFloatArray(key, value);
		}
	}

	@Override
	public float[] getNVREngineConfigArray(boolean full) {
		// Returns empty without a manager or platform. When isLoadEngineConfig accepts the stored
		// array, it is read only on OS service code 2 or higher; otherwise the manager's own
		// config getters supply the data. The acceptance check always looks at the full key, even
		// when full is false.
		if (mBrisatoVROSManger == null || mPlatform == null) {
			return new float[0];
		}
		if (isLoadEngineConfig(true)) {
			if (mPlatform.getOSServiceCode() >= 2) {
				return mBrisatoVROSManger.getParametersFloatArray(full ?
						SYSTEM_PARAMETER_KEY_ENGINE_CFG_FULL : SYSTEM_PARAMETER_KEY_ENGINE_CFG);
			} else {
				return new float[0];
			}
		} else if (mBrisatoVROSManger != null) {
			if (full) {
				return mBrisatoVROSManger.getNVRConfigFull();
			} else {
				return mBrisatoVROSManger.getNVRConfig();
			}
		}
		return new float[0];
	}

	/**
	 * Rejects a missing or empty array and one whose last four values are all zero: [1, 2, 0, 0,
	 * 0, 0] is rejected and [1, 2, 3] is accepted. An accepted array still depends on
	 * isUseVREngine.
	 */
	private boolean isLoadEngineConfig(boolean flag) {
		if (mBrisatoVROSManger != null) {
			//check data is cfg or not, if cfg we use it , if not we not use
			final float[] valueArray = mBrisatoVROSManger.getParametersFloatArray(
					flag ? SYSTEM_PARAMETER_KEY_ENGINE_CFG_FULL : SYSTEM_PARAMETER_KEY_ENGINE_CFG);
			if (valueArray == null || valueArray.length == 0) {
				return false;
			}
			if (valueArray != null && valueArray.length >= 4) {
				if (valueArray[valueArray.length - 1] == 0 &&
						valueArray[valueArray.length - 2] == 0 &&
						valueArray[valueArray.length - 3] == 0 &&
						valueArray[valueArray.length - 4] == 0) {
					return false;
				}
			}
			return isUseVREngine();
		}
		return false;
	}

	String getSignData() {
		return NVRCheck.getChecker(mContext);
	}

	void setImmersiveSticky() {
		if (mActivity == null) return;
		// Posted to the UI thread because window flags and system UI visibility have to be changed
		// there. It keeps the screen on and hides the status and navigation bars in sticky
		// immersive mode.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				mActivity.getWindow().getDecorView().setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_LAYOUT_STABLE
								| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
								| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide system nav bar
								| View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
								| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			}
		});
	}

	/** start the sensor tracker and feed its data to the native service */
	void startSensor(int type) {
		// The tracker is built with the type given the first time. A later call with another type
		// reuses it until stopSensor clears it.
		if (mSensorManager == null) {
			mSensorManager = new SensorTracker(mContext, type);
		}
		mSensorManager.resume(new SensorEventListener() {
			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
				notityAccuracyChanged(sensor, accuracy);
			}

			@Override
			public void onSensorChanged(SensorEvent event) {
				// Sensor data reaches native and the app listeners only while a handle exists.
				if (mNativeService != 0) {
					onRevSensorData(mNativeService, event.sensor.getType(), event.timestamp, event.accuracy,
							event.values);
					notitySensorChanged(event);
				}
			}
		});
	}

	void stopSensor() {
		if (mSensorManager != null) {
			mSensorManager.pause();
			mSensorManager = null;
		}
	}

	/** run the vsync loop on its own thread */
	void startVSync() {
		// An old live thread is asked to quit before it is replaced, so only the newest thread
		// keeps mVsyncHandler.
		if (vsyncThread != null && vsyncThread.isAlive()) {
			Log.w(NVRLog.TAG, "already has vsync thread");
			vsyncThread.quitSafely();
		}
		vsyncThread = new HandlerThread("java_vsync");
		vsyncThread.start();
		mVsyncHandler = new Handler(vsyncThread.getLooper());
		// The loop object is created and started on the vsync thread rather than on the caller's
		// thread.
		mVsyncHandler.post(new Runnable() {
			@Override
			public void run() {
				mVSync = new VsyncCallbackLoop(BrisatoVRServiceGL.this);
				mVSync.start();
			}
		});
	}

	@Override
	public void onVSync(long frameTimeNanos) {
		if (mNativeService != 0) {
			notifyVSync(mNativeService, frameTimeNanos);
		}
	}

	void stopVSync() {
		if (mVsyncHandler != null) {
			// The quit is posted before quitSafely, and quitSafely still runs messages already
			// due, so mVSync.quit runs on the vsync thread before its looper ends.
			mVsyncHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mVSync != null) {
						mVSync.quit();
						mVSync = null;
					}
				}
			});
		}
		if (vsyncThread != null) {
			vsyncThread.quitSafely();
			vsyncThread = null;
		}
		mVsyncHandler = null;
	}

	/**
	 * Skips when NVRCheck turns verification off, on the OS, without a context or activity, or for
	 * a launcher package. The brisato_sign_verify extra defaults to true, and then the app must
	 * pass isBrisatoApp. The brisato_vr_pkg extra must be present in every case and be accepted by
	 * verifyTokenData. Each failure throws RuntimeException.
	 */
	void verifyAppToken() {
		if (NVRCheck.skipVerify) {
			return;
		}
		if (NVRUtils.isBrisatoOS()) {
			return;
		}
		if (mContext == null) return;
		Activity activity = null;
		if (mContext instanceof Activity) {
			activity = (Activity) mContext;
		} else if (mActivity != null) { //如果context不是Activity， 但是curActivity不为null. 用于校验
			activity = mActivity;
		}
		if (activity == null) return;
		String packageName = activity.getPackageName();
		if (isLauncherApp(packageName)) {
			return;
		}
		boolean valid = activity.getIntent().getBooleanExtra("brisato_sign_verify", true);
		if (valid && !isBrisatoApp(mNativeService)) {
			throw new RuntimeException("VerifyTokenData failed , App is not use System Signature, please check it !!!");
		}
		// 发起方的包名不能为null
		String targetPkg = activity.getIntent().getStringExtra("brisato_vr_pkg");
		if (targetPkg == null)
			throw new RuntimeException("VerifyTokenData failed , initiatorPkgName is null , please check the intent extra !!!");
		if (!verifyTokenData(mNativeService, targetPkg)) {
			throw new RuntimeException("VerifyTokenData failed , please check it !!!");
		} else {
			Log.d(NVRLog.TAG, "VerifyTokenData success");
		}
	}

	boolean isUseNibSignature() {
		if (mNativeService == 0) {
			return false;
		}
		return isBrisatoApp(mNativeService);
	}

	/**
	 * Helper broadcasts carry act: 0 shows the helper and any other value hides it. Tracker-reset
	 * broadcasts reset native unless interception is on, and the tracker listener hears of every
	 * reset broadcast along with the current intercept flag.
	 */
	class NVRActionReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, final Intent intent) {
			Log.v("test", "REV HEAD RESET BROADCAST , intercept = "
					+ interceptTrackerReset);
			if (ACTION_HELPER.equals(intent.getAction())) {
				int action = intent.getIntExtra("act", 0);
				if (mHelperCallback != null) {
					if (action == 0) {
						mHelperCallback.onHelperShow();
					} else {
						mHelperCallback.onHelperHide();
					}
				}
			} else if (ACTION_TRACKER_RESET.equals(intent
					.getAction())) {

				if (mNativeService != 0 && !interceptTrackerReset) {
					resetTracker(mNativeService);
				}
				if (trackerListener != null) {
					trackerListener
							.onResetTrigger(interceptTrackerReset);
				}
			}
		}
	}

	/**
	 * Set by interceptTrackerResetRev and cleared by resumeTrackerResetRev; read by the receiver,
	 * which runs on the main thread.
	 */
	boolean interceptTrackerReset = false;

	public void registerHelperCallback(NVRHelperCallback callback) {
		mHelperCallback = callback;
		// Turns on the local manager's helper only when a callback is given; with the OS manager
		// only the callback is stored.
		if (mHelperCallback != null && mVRManager != null) {
			mVRManager.setEnableHelper(true);
		}
	}

	public void unregisterHelperCallback() {
		mHelperCallback = null;
		if (mVRManager != null) {
			mVRManager.setEnableHelper(false);
		}
	}

	@Override
	public NVRTrackerListener getNVRTrackerListener() {
		return trackerListener;
	}

	@Override
	public void setNVRTrackerListener(NVRTrackerListener listener) {
		this.trackerListener = listener;
	}

	@Override
	public void setNVRGLStateListener(NVRGLStateListener listener) {
		mGLStateListener = listener;
	}

	@Override
	public void setNVRConfig(NVRConfig config) {
		// A non-null manual config replaces the current config at once and becomes the fallback in
		// getNVRConfig and getNVRConfigFull; null only clears the fallback.
		this.manualConfig = config;
		if (manualConfig != null) {
			//use manual config
			mConfig = manualConfig;
		}
	}

	@Override
	public String getClientPackageName() {
		if (this.mContext == null) {
			return "";
		}
		return this.mContext.getPackageName();
	}

	private void logStateMachine(String msg) {
		// Prefixes each state log with the context's class name, or with empty brackets before
		// mContext is set.
		String clz = "";
		if (mContext != null) {
			clz = mContext.getClass().getName();
		}
		Log.v(NVRLog.TAG, "[" + clz + "] " + msg);
	}
}
