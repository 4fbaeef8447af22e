/*
 * A GLSurfaceView subclass that holds one service object, taken in the constructor, and passes
 * most public calls through to it, returning a fixed default when the service is null.
 * NVRCheck.cardboardSdkMode picks one of two setups in initService and setNVRRenderer. In
 * cardboard mode the service builds the GL renderer itself. Otherwise the inner ViewRenderer
 * drives each frame: preDraw, then either one multiview call or a per-eye loop of preDrawEye,
 * onDrawEye and postDrawEye, then postDraw, all around the app's NVRRenderer. The rendererSet flag
 * gates the GLSurfaceView calls that need a GL thread, which exists only once a renderer has been
 * registered.
 */
package com.brisato.lib.vr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.SensorEventListener;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;

import com.brisato.lib.vr.listener.NVRTrackerListener;
import com.brisato.lib.vr.render.VideoSurface;
import com.brisato.lib.vr.tracker.HeadInfo;
import com.brisato.vrconfig.NVRConfig;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 
 * @descripiton : the Brisato VR View is a container which uses mBrisatoVRService to render and distort the callback image, pass the HMD's sensor and tracker data, and change the render's mode. 
 * 			BrisatoVRView supports Cardboard SDK and Brisato SDK.
 */

public class BrisatoVRView extends GLSurfaceView {
	/**
	 * Assigned in initService from one of two factory calls; the methods below still check it for
	 * null and fall back to a default.
	 */
	protected BrisatoVRService  mBrisatoVRService;	
	/**
	 * Built on the GL thread in onSurfaceCreated when the service's NVR_ENABLE_VRUI parameter is
	 * 1, and released in onDetachedFromWindow.
	 */
	private VideoSurface uiLayer;
	/**
	 * Recomputed on each surface creation; when true, the frame loop skips the app's eye drawing
	 * but still makes the service's per-eye pre and post calls.
	 */
	private boolean nvrTestMode = false;
	/**
	 * Read each frame; when true and the service does not support DTR, the whole frame is handed
	 * to an NVRStereoRenderer4 and the service pipeline is skipped.
	 */
	private boolean directRenderToScreen = false;
	/**
	 * Created at most once, in the non-cardboard branch of setNVRRenderer, because GLSurfaceView
	 * accepts only one setRenderer call.
	 */
	private ViewRenderer viewRenderer;
	/**
	 * Becomes true only after super.setRenderer has run in either branch of setNVRRenderer.
	 */
	private boolean rendererSet = false;
	/**
	 * Local copy that onDrawFrame reads to pick the multiview path; setEnableMultiView updates it
	 * only when a service exists.
	 */
	boolean enableMultiView = false;
	/**
	 * The app's renderer; only the non-cardboard branch of setNVRRenderer stores it here.
	 */
	NVRRenderer renderer;
	/**
	 * Written by onPause and onResume, and read by onDrawFrame to drop frames while paused.
	 */
	boolean paused = false; 
	/**
	 * Created in both setups, but only the non-cardboard setup links it to the service.
	 */
	private Gaze gaze;
	/**
	 * Taken from NVRCheck in cardboard mode; false turns the service's VR state off right after
	 * the service is obtained.
	 */
	private boolean nvrState = false; 
	
	/**
	 * init class with a context
	 * to get service from application and init BrisatoVRView properties<br/>
	 */
	public  BrisatoVRView(Context context) {
		super(context);
		initService(context);
	}

	/**
	 * init class from XML with a context
	 * to get service from application and init BrisatoVRView properties<br/>
	 */
	public  BrisatoVRView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initService(context);
	}
	/**
	 * The Activity argument is not read; initService takes the Activity from context when context
	 * is one.
	 */
	public  BrisatoVRView(Context context, Activity act) {
		super(context);
		initService(context);
	}
	/**
	 * Runs from every constructor, so setEGLContextClientVersion is called before any setRenderer
	 * call, as GLSurfaceView requires. A missing package entry is only logged. In cardboard mode,
	 * a manifest without the required category makes the constructor throw
	 * IllegalArgumentException before any service is obtained.
	 */
	private void initService(Context context){
		try {
			PackageInfo packageInfo =  context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			Log.d("ccc", "App Ver ["+packageInfo.versionName+" Base "+packageInfo.versionCode+"]"+packageInfo.packageName);
	    } catch (PackageManager.NameNotFoundException e) {
	    	Log.e("ccc", e.getLocalizedMessage());
	    }
		if(NVRCheck.cardboardSdkMode)
		{
			if(!NVRCheck.checkCategory(context))
			{
				throw new IllegalArgumentException( "\nTHE CATEGORY CHECK FAILED:  com.brisato.intent.category.NVR is not declared as category in activity tag. Do you forget to register it in AndroidManifest.xml?\n");
			}
			nvrState = NVRCheck.getNVRState(context);
			mBrisatoVRService = BrisatoVR.getBrisatoVRServiceForCardboard(context, this);
			if(!nvrState)
				mBrisatoVRService.setVRState(false);
			mBrisatoVRService.setSurfaceView(this);
			if (context instanceof Activity)
		    	mBrisatoVRService.setActivity((Activity) context);
			gaze = new Gaze();
			 
			setEGLContextClientVersion(2);
			// Keeping the EGL context across pauses is requested only when NVRUtils reports a
			// version of 11 or above.
			if(NVRUtils.getAndroidVersion()>=11)setPreserveEGLContextOnPause(true);
		} else 
		{
			setEGLContextClientVersion(2);
			mBrisatoVRService = BrisatoVR.getBrisatoVRService(context);
			mBrisatoVRService.setSurfaceView(this);
		    if (context instanceof Activity)
		    	mBrisatoVRService.setActivity((Activity) context);
		    gaze = new Gaze();
		    gaze.setBrisatoVRService(mBrisatoVRService);
		}
	}
	/**
	 * Without a service, the getters below return fixed defaults: API level 1, an empty channel,
	 * -1 for keys, an empty config array and continuous render mode.
	 */
	public int 	getAPILevel(){ return (mBrisatoVRService==null)?1:mBrisatoVRService.getAPILevel();}
	public String  getChannel(){ return (mBrisatoVRService!=null)?mBrisatoVRService.getChannel():"";}
	public Gaze getGaze() {return gaze;}
	public int  getInputKey(int keyCode) {return (mBrisatoVRService!=null)?mBrisatoVRService.getInputKey(keyCode):-1;}
	public float[] getNVRConfigArray() {return (mBrisatoVRService!=null)?mBrisatoVRService.getNVRConfigArray():new float[0];}
	public BrisatoVRService getBrisatoVRService(){return mBrisatoVRService;}
	public VideoSurface getBrisatoVRUILayer(){return uiLayer;}
	public int getRenderMode(){ return (mBrisatoVRService!=null)?mBrisatoVRService.getRenderMode():GLSurfaceView.RENDERMODE_CONTINUOUSLY;}
	public void hideGaze() {if(mBrisatoVRService!=null) mBrisatoVRService.hideGaze();}
	/**
	  *	intercept or resume the tracker reset
	  *
	  * @param intercept : true for intercept the rev_notify
	  * @return : no returns
	  */

	public void interceptTrackerReset(boolean intercept) {
		// Does nothing without a service; true and false pick the intercept and resume calls.
		if(mBrisatoVRService == null) return;
		if(intercept) 
			mBrisatoVRService.interceptTrackerResetRev();
		else
			mBrisatoVRService.resumeTrackerResetRev();	
	}
	/**
	 * Without a service, this and the feature queries below report false.
	 */
	public boolean isAlignLine() {return (mBrisatoVRService == null) ? false : mBrisatoVRService.isAlignLine();}
	/**
	 * check if the distortion is enabled
	 */
	public boolean isDistortionEnabled() {return (mBrisatoVRService==null)?true:mBrisatoVRService.isDistortionEnabled();} 
	public boolean isEnableDTRPolicy() {return (mBrisatoVRService!=null)?mBrisatoVRService.isEnableDTRPolicy():false;}
	public boolean isEnableDirectRender() {return (mBrisatoVRService!=null)?mBrisatoVRService.isEnableDirectRender():false;}
	public boolean isEnableMultiView() {return (mBrisatoVRService!=null)?mBrisatoVRService.isEnableMultiView():false;}
	public boolean isSupportDTR() {return (mBrisatoVRService!=null)?mBrisatoVRService.isSupportDTR():false;}
	public boolean isSupportDirectRender() {return (mBrisatoVRService!=null)?mBrisatoVRService.isSupportDirectRender():false;}
	public boolean isSupportMultiView() {return (mBrisatoVRService!=null)?mBrisatoVRService.isSupportMultiView():false;}
	public boolean isSupportMultiView2() {return (mBrisatoVRService!=null)?mBrisatoVRService.isSupportMultiView2():false;}
	public boolean isVideoMode() {return (mBrisatoVRService!=null)?mBrisatoVRService.isVideoMode():false;}
	/**
	 * lock the tracker<br/>
	 */
	public void lockTracker() {if(mBrisatoVRService!=null)mBrisatoVRService.lockTracker();}
	public void lockTrackerToFront() {if(mBrisatoVRService!=null)mBrisatoVRService.lockTrackerToFront();}
	/**
	 * notify the service of a video frame update<br/>
	 */
	public void notifyVideoFrameUpdate() {if(mBrisatoVRService!=null)mBrisatoVRService.notifyVideoFrameUpdate();}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Forwards to the service only after GLSurfaceView has done its own attach work.
		if(mBrisatoVRService!=null)mBrisatoVRService.onAttachWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if(mBrisatoVRService!=null)mBrisatoVRService.onDetachWindow();
		// rendererSet stays: GLSurfaceView starts a new GL thread when the view is attached again,
		// and onPause, onResume and queueEvent keep reaching it.
		if(uiLayer!=null)
			uiLayer.release();
	}
	@Override
	public void onPause() {
		// Set before the GL thread is paused, so any frame already queued returns at once in
		// onDrawFrame.
		paused = true;
		// GLSurfaceView.onPause and onResume need the GL thread that setRenderer creates, so they
		// are skipped until a renderer is registered.
		if(rendererSet)super.onPause();
		if(mBrisatoVRService!=null){
			mBrisatoVRService.onPause();
			// FPS reporting is switched off while paused when isEnableFPS reports it on; onResume
			// switches it back on under the same check.
			if(mBrisatoVRService.isEnableFPS())mBrisatoVRService.enableFPS(false);
		}
	}
	@Override
	public void onResume() {
		paused = false;
		if(rendererSet)super.onResume();
		if(mBrisatoVRService!=null){
			mBrisatoVRService.onResume();
			if(mBrisatoVRService.isEnableFPS())mBrisatoVRService.enableFPS(true);
		}
	}

	@Override
	public void queueEvent(Runnable runnable) {
		// without a renderer there is no GL thread, so run directly
		if(!rendererSet)
	        runnable.run();
		else
			super.queueEvent(runnable);
	}
	/**
	 * Without a service the key is not registered and an error with the key code is logged.
	 */
	public void regHandleNKey(int nkey) {if(mBrisatoVRService!=null)mBrisatoVRService.regHandleNKey(nkey);else Log.e("ccc","regHandleNKey failed, mBrisatoVRService is null ,"+nkey);}
	/**
	  * register sensor event listener
	  *
	  * @param listener : sensor listener 
	  * @return : no returns
	  */

	public void registerSensorEventListener(SensorEventListener listener) {
		if(mBrisatoVRService == null) return;
		mBrisatoVRService.registerSensorEventListener(listener);
	}
	/**
	 * Overrides GLSurfaceView.requestRender without calling super, so redraw requests go only to
	 * the service.
	 */
	@Override
	public void requestRender() {
		if(mBrisatoVRService!=null){
			mBrisatoVRService.requestRender();
		}
	}
	public void setAlignLine(boolean alignLine) {
		if(mBrisatoVRService == null) return;
		mBrisatoVRService.setAlignLine(alignLine);
	}
	/**
	 * A plain flag with no service call; it takes effect on the next onDrawFrame.
	 */
	public void setDirectRenderToScreen(boolean b) {directRenderToScreen = b;}
	public void setDisplayQuality(int value) {
		if(mBrisatoVRService!=null)mBrisatoVRService.setDisplayQuality(value);
	}

	/**
	  * enable or disable distortion
	  *
	  * @param en : true to enable, false to disable
	  * @return : no returns
	  */

	public void setDistortionEnable(boolean en) {
		if(mBrisatoVRService == null) return;
		mBrisatoVRService.setDistortionEnable(en);
	}
	public void setEnableDTRPolicy(boolean enable) {if(mBrisatoVRService!=null)mBrisatoVRService.setEnableDTRPolicy(enable);}
	public void setEnableDirectRender(boolean enable) { if(mBrisatoVRService!=null)mBrisatoVRService.setEnableDirectRender(enable);}
	public void setEnableFPS(boolean enable) {if(mBrisatoVRService!=null)mBrisatoVRService.setEnableFPS(enable);	}
	/**
	 * The type check applies only when a renderer is already set. For example, enabling multiview
	 * while an NVRStereoRenderer that is not an NVRStereoRenderer2 is set throws before the
	 * service is touched. setNVRRenderer repeats the check for renderers set later.
	 */
	public void setEnableMultiView(boolean enableMultiView) {
		// ViewRenderer casts to NVRStereoRenderer2 when multiview is enabled, as setNVRRenderer checks.
		if(enableMultiView&&renderer!=null&&!(renderer instanceof NVRStereoRenderer2))
			throw new IllegalArgumentException( "\nNVR RENDERER CHECK FAILED: MultiView is ONLY supported by NVRStereoRenderer2 !!\n");
		if(mBrisatoVRService!=null){
			mBrisatoVRService.setEnableMultiView(enableMultiView);
			this.enableMultiView = enableMultiView;
		}
	}
	
	public void setGameMode(boolean mode) {
		if(mBrisatoVRService!=null)mBrisatoVRService.setGameMode(mode);
	}
	/**
	 * set gaze point distance<br/>
	 * @param dis: the distance
	 */
	public void setGazeDistance(float dis) {gaze.setDistance(dis);}
	public void setLowPowerMode(boolean mode){
		if(mBrisatoVRService!=null)mBrisatoVRService.setLowPowerMode(mode);
	}
	/**
	 * set the parameter setting<br/>
	 * @param config : NVRConfig object
	 */
	public void setNVRConfig(NVRConfig config) {
		if(mBrisatoVRService!=null)mBrisatoVRService.setNVRConfig(config);
	}
	/**
	 * set the gl state listener<br/>
	 * @param listener: the gl state listener
	 */
	public void setNVRGLStateListener(NVRGLStateListener listener) {
		if(mBrisatoVRService!=null)mBrisatoVRService.setNVRGLStateListener(listener);
	}

	/**
	 * force to set a renderer, which should imp NVRRenderer in this project<br/>
	 */
	public void setNVRRenderer(NVRRenderer renderer) {
		// In cardboard mode the service wraps the app renderer and returns the
		// GLSurfaceView.Renderer to register; a second call or a null return does nothing, and
		// rendererSet stays false after a null. In the other mode a null renderer is ignored.
		// ViewRenderer is registered only on the first call, so later calls just replace
		// this.renderer, which the next frame picks up.
		if(NVRCheck.cardboardSdkMode)
		{	if(rendererSet){Log.d("ccc","useCardboardSDK && hasRender seted");return;}				
			if(mBrisatoVRService==null)return;
			mBrisatoVRService.setVRView(this);
			GLSurfaceView.Renderer glr = mBrisatoVRService.setRenderer(renderer);
			if(glr==null)return;
			super.setRenderer(glr);
			rendererSet = true;
		}else
		{
			if(renderer==null)return;
			// Both multiview checks ask the service, not the local field. For example, no
			// multiview support, an NVRStereoRenderer2 and multiview enabled ends in an exception.
			if(!isSupportMultiView()&&!isSupportMultiView2()&&renderer instanceof NVRStereoRenderer2&&isEnableMultiView()){
				throw new IllegalArgumentException("\nNVR RENDERER CHECK FAILED: MultiView is NOT SUPPORT but SET A MultiView Renderer!!\n");
			}
			if(isEnableMultiView()&&!(renderer instanceof NVRStereoRenderer2))
				throw new IllegalArgumentException( "\nNVR RENDERER CHECK FAILED: MultiView is ONLY supported by NVRStereoRenderer2 !!\n");
			this.renderer = renderer;
			if(viewRenderer==null){viewRenderer=new ViewRenderer();super.setRenderer(viewRenderer);}
			rendererSet = true;
		}
	}
	/**
	 * set  the tracker listener<br/>
	 * @param listener : the tracker listener
	 */
	public void setNVRTrackerListener(NVRTrackerListener listener) {
		if(mBrisatoVRService!=null)mBrisatoVRService.setNVRTrackerListener(listener);
	}
	public void setOptMode(boolean mode) {
		if(mBrisatoVRService == null) return;
		mBrisatoVRService.setOptMode(mode);
	}
	/**
	 * Overrides GLSurfaceView.setRenderMode without calling super, so GLSurfaceView's own mode is
	 * left as it is and only the service gets the value.
	 */
	@Override
	public void setRenderMode(int mode) {
		if(mBrisatoVRService!=null)mBrisatoVRService.setRenderMode(mode);
	}
	public void setSystemVRMode(int mode){if(mBrisatoVRService!=null)mBrisatoVRService.setSystemVRMode(mode);}
	public void setUseVREngine(boolean useVR) {
		// With no service in cardboard mode the choice is kept in the static NVRCheck.useVREngine
		// field instead.
		if(mBrisatoVRService!=null)mBrisatoVRService.setUseVREngine(useVR);else if(NVRCheck.cardboardSdkMode)NVRCheck.useVREngine=useVR;
	}
	/**
	  * show the gaze
	  *
	  * @return : the service's result, false without a service
	  */

	public boolean showGaze() {return (mBrisatoVRService!=null)?mBrisatoVRService.showGaze():false;}
	/**
	 * Both startIntent overloads return false when there is no service.
	 */
	public boolean startIntent(Intent intent) {return (mBrisatoVRService!=null)?mBrisatoVRService.startIntent(intent):false; }
	public boolean startIntent(String uri) {return (mBrisatoVRService!=null)?mBrisatoVRService.startIntent(uri):false;}
	
	public void startVideoMode() {if(mBrisatoVRService!=null)mBrisatoVRService.startVideoMode();}		
	public void stopVideoMode() {if(mBrisatoVRService!=null)mBrisatoVRService.stopVideoMode();	}
	public void switchSystemVRMode(){if(mBrisatoVRService!=null)mBrisatoVRService.switchSystemVRMode();	}

	/**
	  * unregister sensor event listener
	  *
	  * @param listener : sensor listener 
	  * @return : no returns
	  */

	public void unRegisterSensorEventListener(SensorEventListener listener) {
		if(mBrisatoVRService == null) return;
		mBrisatoVRService.unRegisterSensorEventListener(listener);
	}

	/**
	 * unlock the tracker<br/>
	 */
	public void unlockTracker() {if(mBrisatoVRService!=null)mBrisatoVRService.unlockTracker();}
	/**
	 * Called on the GL thread, so it reads fields that UI-thread methods write: paused, renderer,
	 * enableMultiView and directRenderToScreen.
	 */
	final class ViewRenderer implements GLSurfaceView.Renderer{
		@Override
		public final void onDrawFrame(GL10 gl) {
			if(paused)return;
			// Direct path: only an NVRStereoRenderer4 draws, with GL10 passed through, and
			// preDraw, postDraw and the frame callbacks are all skipped.
			if(mBrisatoVRService!=null&&directRenderToScreen&&!mBrisatoVRService.isSupportDTR()){if(renderer instanceof NVRStereoRenderer4)((NVRStereoRenderer4)renderer).onDrawFrame(gl);return;}
			// A null head pose ends the frame before postDraw and onFinFrame, so the renderer sees
			// no pre or fin callback for that frame.
			HeadInfo hi = mBrisatoVRService.preDraw();
			if(hi==null)return;
			if(uiLayer!=null){
			}

			// The renderer gets its own HeadInfo built from the service's one, so its changes do
			// not reach the service's object.
			if(renderer!=null)
			renderer.onPreFrame(new HeadInfo(hi));//pass a copy to the renderer
			if(renderer!=null){
				NVREye[] eyes = mBrisatoVRService.getRenderEyes();		
				// Multiview draws every eye in one NVRStereoRenderer2 call, without the per-eye
				// preDrawEye and postDrawEye steps.
				if(enableMultiView)
				{
					if(!nvrTestMode){
						if(renderer!=null)((NVRStereoRenderer2)renderer).onDrawMultiView(eyes); else Log.w(NVRLog.TAG,"render is not setted");
					}
				}else
				{
					int len = eyes.length;
					for(int i = 0;i<len;i++){
						NVREye eye = eyes[i];
						int type = eye.getType();
						// A negative result skips the app's drawing for that eye, but postDrawEye
						// still runs so every preDrawEye has a matching post call.
						int eyeTex = mBrisatoVRService.preDrawEye(type);
				
						if(!nvrTestMode){
							if(renderer!=null&&eyeTex>=0)((NVRStereoRenderer)renderer).onDrawEye(eyes[i]);else {Log.w(NVRLog.TAG,"render is not setted");}
							if(uiLayer!=null){
							}
						}
						mBrisatoVRService.postDrawEye(type);
					}
				}
			}
			// postDraw comes before onFinFrame, so the service finishes the frame before the
			// renderer is told it is done.
			mBrisatoVRService.postDraw();
			if(renderer!=null)renderer.onFinFrame();
		}
		@Override
		public final void onSurfaceChanged(GL10 gl, int width, int height) {
			Log.v(NVRLog.TAG, "=================== surface changed: " + width + ", " + height+"");
			// The service gets the new size before the app renderer, so the service side is
			// already resized when the renderer's callback runs.
			if(mBrisatoVRService!=null)mBrisatoVRService.onSurfaceChanged(width, height);
			if(renderer!=null)renderer.onSurfaceChanged(width, height);
		}
		@Override
		public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
		    	// The parsed major, minor and release numbers are only logged.
		    	int[] ver = NVRUtils.parseGLVersion(gl.glGetString(GL10.GL_VERSION));
				Log.v(NVRLog.TAG, "======== surface created , gl ver : major="+ver[0]+",minor="+ver[1]+",rel="+ver[2]);
				if(mBrisatoVRService!=null)mBrisatoVRService.onSurfaceCreated();
				// An NVRStereoRenderer4 gets the GL10 handle before its onSurfaceCreated call.
				if(renderer!=null)
					if(renderer instanceof NVRStereoRenderer4) ((NVRStereoRenderer4)renderer).onGL10(gl);
				if(renderer!=null)renderer.onSurfaceCreated(config);
				// Read again on every surface creation, so a new GL surface picks up the service's
				// current test setting.
				nvrTestMode = (mBrisatoVRService!=null)?(mBrisatoVRService.getNVRTest()==1):false;
				// A new uiLayer is built on each surface creation while this parameter is 1, and the
				// previous one is released; onDetachedFromWindow releases the last.
				if(mBrisatoVRService!=null&&mBrisatoVRService.getParameterIFromJni(BrisatoVRServiceGL.NVR_ENABLE_VRUI)==1){//use vr layer ui
					if(uiLayer!=null)uiLayer.release();
					uiLayer = new VideoSurface();
					uiLayer.init(getContext());
				}
		}		
	}
}
