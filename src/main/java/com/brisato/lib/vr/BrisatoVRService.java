package com.brisato.lib.vr;

import android.app.Activity;
import android.app.INibiruVRManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.opengl.GLSurfaceView;

import com.brisato.lib.vr.listener.NVRTrackerListener;
import com.brisato.lib.vr.tracker.HeadInfo;
import com.brisato.vrconfig.NVRConfig;

/**
 * What BrisatoVRView and BrisatoVRActivity ask of the VR service: BrisatoVRServiceGL drives the
 * native core, BrisatoVRServiceCardboard the Cardboard SDK.
 */
public interface BrisatoVRService {
	/**
	 * Implicit action that BrisatoVRManager resolves to an explicit service before binding.
	 */
	public final static String VR_SERVICE_NAME = "com.brisato.vr.sdk.service";

	/**
	 * Broadcasts the services receive (helper, tracker reset) and send (VR mode, N key handling)
	 * when the OS service is absent, and the category an NVR activity declares.
	 */
	public final static String ACTION_HELPER = "com.brisato.vr.sdk.action.helper";

	public final static String ACTION_TRACKER_RESET = "com.brisato.vr.sdk.action.reset";

	public final static String ACTION_VR_MODE = "com.brisato.vr.sdk.action.switchvr";

	public final static String ACTION_HANDLE_NKEY = "com.brisato.mode.self.action";

	public final static String INTENT_CATEGORY_VR = "com.brisato.intent.category.NVR";

	public boolean isEnableDirectRender();

	public boolean isSupportDirectRender();

	public int preDrawEye(int eye);

	public void postDrawEye(int eye);

	public Platform getPlatform();

	public void setGameMode(boolean isGameMode);

	public void resumeTrackerResetRev();

	public void interceptTrackerResetRev();

	public boolean isInterceptTrackerReset();

	public void setTimeWarpEnable(boolean isTimeWarp);

	public void onSurfaceCreated();

	public boolean isTimeWarpEnabled();

	public HeadInfo preDraw();

	public void postDraw();

	public boolean isUseVREngine();

	public float[] getNVRConfigArray();

	public float[] getNVREngineConfigArray(boolean isFull);

	public int getInputKey(int keyCode);

	public void setUseVREngine(boolean isUseVREngine);

	public String getChannel();

	public Context getContext();

	public void setEnableDirectRender(boolean isEnableDirectRender);

	public void setSurfaceView(GLSurfaceView view);

	public void setVRView(BrisatoVRView view);

	public GLSurfaceView.Renderer setRenderer(NVRRenderer renderer);

	/**
	 * Returns this package's service-binding manager. getBrisatoVRManager below returns the OS
	 * service, an android.app.INibiruVRManager, instead.
	 */
	public BrisatoVRManager getOldBrisatoVRManager();

	public INibiruVRManager getBrisatoVRManager();

	public void setOptMode(boolean enable);

	public boolean getVRState();

	public void setVRState(boolean isVR);

	public void onAttachWindow();

	public void onDetachWindow();

	/**
	 * One overload launches an installed package by name, the other a full Intent.
	 */
	public boolean startIntent(String packageName);

	public boolean startIntent(Intent intent);

	public void resetHeadTracker();

	public void setSystemVRMode(int mode);

	public void switchSystemVRMode();

	public void setRenderMode(int mode);

	public int getRenderMode();

	public NVREye[] getRenderEyes();

	public boolean isVideoMode();

	public void startVideoMode();

	public void stopVideoMode();

	public void setDistortionEnable(boolean isEnable);

	public boolean isDistortionEnabled();

	public void notifyVideoFrameUpdate();

	public void setEnableDTRPolicy(boolean policy);

	public void setEnableMSAA(boolean isEnable);

	public boolean isEnableDTRPolicy();

	public boolean isEnableMultiView();

	public void setEnableMultiView(boolean isEnable);

	public boolean isSupportMultiView2();

	public boolean isSupportMultiView();

	public boolean isSupportDTR();

	public void onResume();

	public void onPause();

	/**
	 * Name is kept as spelled, so implementations must match it.
	 */
	public void destory();

	public void requestRender();

	public boolean isDTRMode();

	public void setDTRMode(boolean mode);

	public Activity getActivity();

	public void setActivity(Activity activity);

	public void onSurfaceChanged(int width, int height);

	public void setNVRTrackerListener(NVRTrackerListener listener);

	public void onDetached();

	/**
	 * Three FPS setters are declared. BrisatoVRManager's listener forwards service FPS requests to
	 * BrisatoVRClient.onFPSEnable, not to any of these.
	 */
	public void setEnableFPS(boolean enabled);

	public void enableFPS(boolean enabled);

	public void setFPS(boolean enabled);

	public void setLowPowerMode(boolean enable);

	public void setDisplayQuality(int quality);

	public int getAPILevel();

	public boolean isEnableFPS();

	public NVRTrackerListener getNVRTrackerListener();

	public void setPerformanceLevel(int level);

	public void setGPUPerformanceLevel(int level);

	public void setCPUPerformanceLevel(int level);

	public void setAlignLine(boolean aligned);

	public boolean isAlignLine();

	public boolean showGaze();

	public void hideGaze();

	public void setGazeSize(int size);

	public void setGazeColor(float r, float g, float b);

	public void setGazeDistance(float distance);

	/**
	 * BrisatoVRManager.setDTRLevel forwards a level to the remote service only while bound.
	 */
	public void setDTRLevel(int level);

	public int getDTRLevel();

	public String getResultStr();

	public void setProjectionNearFar(float near, float far);

	public int getNVRTest();

	public String getNVRConfigFullStr();

	public int getParameterIFromJni(int param);

	public void lockTracker();

	public void lockTrackerFront();

	public void lockTrackerToFront();

	public void unlockTracker();

	public void regHandleNKey(int mode);

	public void setNVRGLStateListener(NVRGLStateListener listener);

	public void registerSensorEventListener(SensorEventListener listener);
	
	public void unRegisterSensorEventListener(SensorEventListener listener);
	
	/**
	 * BrisatoVRManager.getNVRConfig supplies a config whose channel is already filled in from the
	 * service.
	 */
	public void setNVRConfig(NVRConfig config);
}
