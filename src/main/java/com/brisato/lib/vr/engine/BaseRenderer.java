/*
 * Holds the shared state of a two-eye renderer: the config, the eyes, their render-target pools,
 * the distortion renderer and the feature flags. setNVRConfig swaps the config under mConfigLock
 * and pushes it to every eye and to the distortion renderer. start stores the surface and falls
 * back to a default NVRConfig when none was set. Frame-timing callbacks are forwarded to
 * fpsCounter. onPause and onResume toggle paused and wake threads waiting on drawLock. quit wakes
 * threads waiting on videoLock, stops the counter and drops the surface and config.
 */
package com.brisato.lib.vr.engine;

import android.app.Activity;
import android.opengl.GLES20;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;

import com.brisato.lib.vr.GLUtils2;
import com.brisato.lib.vr.NVREye;
import com.brisato.lib.vr.NVRLog;
import com.brisato.lib.vr.NVRStereoRenderer;
import com.brisato.lib.vr.NVRViewPort;
import com.brisato.lib.vr.Platform;
import com.brisato.vrconfig.NVRConfig;

abstract class BaseRenderer implements RenderHost{
	
	/**
	 * deleteRenderTargets reads renderTargets[i] for every index of eyes, so renderTargets must be
	 * at least as long; initEye sizes both to 2.
	 */
	NVREye eyes[];
	/**
	 * May be null; setNVRConfig and setPointZ check it before forwarding.
	 */
	DistortionRenderer distortion;
	
	GLRenderer host;

	Surface surface;
	
	/**
	 * GLES20 calls act on the current GL context, so this must run on the thread that owns it.
	 */
	protected final void deleteRenderTargets(){
		for(int i=0;i<eyes.length;i++){
			FrameBufferPool buf = renderTargets[i];
			// A pool whose framebuffer id is 0 or negative has none to delete, but its textures
			// are still freed.
			if(buf.frameBufferId > 0)
				GLES20.glDeleteFramebuffers(1, new int[]{buf.frameBufferId}, 0);
			// The texture ids are gathered into one array so a single glDeleteTextures call frees
			// every frame of the pool.
			int[] textureIds = new int[buf.frames.length];
			for(int k=0;k <buf.frames.length; k++){
				textureIds[k] = buf.frames[k].textureId;
			}
			
			GLES20.glDeleteTextures(buf.frames.length, textureIds,0);
			if(buf.renderBuffers != null)
				GLES20.glDeleteRenderbuffers(3, buf.renderBuffers, 0);
		}
	}

	protected void initEye(){
		eyes = new NVREye[2];
		renderTargets = new FrameBufferPool[2];
		((Platform)null).isPlatformACT();
		throw null;
	}
	
	NVRConfig mConfig;
	
	public void config() {
		if(mConfig != null && mConfig.version <= 0){
			new DisplayMetrics();
			((Activity)null).getWindowManager();
			throw null;
		}
	}

	private boolean timewarpEnabled = false;
	private boolean distortEnabled = true;
	boolean isRun = false;
	/**
	 * setNVRConfig holds this lock while it swaps the config and then calls notifyAll, waking any
	 * thread waiting on it.
	 */
	private Object mConfigLock = new Object();
	private GLUtils2 fpsCounter;
	/**
	 * Keeps the requested state so onResume can restart the counter that onPause stopped.
	 */
	private boolean fpsEnabled = false;
	
	FrameBufferPool[] renderTargets;

	/**
	 * No null check is needed, because the constructor always creates fpsCounter.
	 */
	public void enableFPS(boolean enabled) {
		if(enabled){
			fpsCounter.start();
		}else{
			fpsCounter.stop();
		}
		fpsEnabled = enabled;
	}
	
	public int[] getColorBufList() {
		return null;
	}

	@Override
	public NVRConfig getConfig() {
		return mConfig;
	}
	
	public NVREye[] getEyes() {
		return eyes;
	}

	@Override
	public boolean isEnableDistort() {
		return distortEnabled;
	}

	public boolean isEnableFPS() {
		return fpsCounter.isStarted();
	}

	@Override
	public boolean isEnablePoint() {
		return pointEnabled;
	}
	
	public boolean isEnableTimewarp() {
		return timewarpEnabled;
	}
	
	public boolean isFlushMode(){
		return false;
	}

	public boolean isRun() {
		return isRun;
	}

	/**
	 * Same flag as isEnableTimewarp; DistortionRenderer.drawTexture checks this one before it
	 * uploads the texture matrix.
	 */
	@Override
	public boolean isUseTimewarp() {
		return timewarpEnabled;
	}
	
	public boolean isVideoMode() {
		return false;
	}

	public void notifyVideoFrameReady() {
	}

	/**
	 * Type 0 reports a buffer release and type 1 a creation; any other value is ignored.
	 */
	public void onBufferAdoptionn(int type) {
		if(fpsCounter != null)
			if(type == 0){
				fpsCounter.onBufferRelease();
			}else if(type == 1){
				fpsCounter.onBufferCreate();
			}
	}

	public void onFinishFrame(NVRViewPort ret) {
		if(fpsCounter != null)
			fpsCounter.countFrame();
	}
	
	public void onFrameState(int flag){
		// dummy
	}

	/**
	 * Flag 0 passes extra1 as a delay, flag 1 passes both extras as a timeout, and other flags are
	 * ignored.
	 */
	public void onFrameState(int flag, int extra1, int extra2) {
		if(fpsCounter != null)
			if(flag == 0){
				fpsCounter.onFrameDelay(extra1);
			}else if(flag == 1){
				fpsCounter.onFrameTimeout(extra1, extra2);
			}
	}

	public void onHalfVSync(long timeMS) {
		if(fpsCounter != null)
			fpsCounter.onHalfVSync();
	}
	
	boolean paused = false;

	public void onPause() {
		paused = true;
		NVRLog.e("draw thread on pause");
		if(fpsCounter != null)
			fpsCounter.stop();
	}

	public void onResume() {
		paused = false;
		NVRLog.e("draw thread on resume");
		// notifyAll needs the monitor of drawLock, otherwise it throws
		// IllegalMonitorStateException.
		synchronized(drawLock){
			drawLock.notifyAll();	
		}
		if(fpsCounter != null){
			// The counter restarts only if enableFPS(true) was the last request.
			if(fpsEnabled)
				fpsCounter.start();
		}
	}

	public void onSurfaceChanged(int width, int height) {
		if(surface != null){
			((NVRStereoRenderer)null).onSurfaceChanged((int)mConfig.view_res_x, (int)mConfig.view_res_y);
			throw null;
		}
	}
	
	public BaseRenderer(GLRenderer host){
		new Handler();
		this.host = host;
		fpsCounter = new GLUtils2();
	}

	public void onVSync(long timeMS) {
		if(fpsCounter != null)
			fpsCounter.onVSync(timeMS);
	}

	public void onVideoFrameReady() {
		synchronized (videoLock) {
			videoLock.notifyAll();
		}
	}
	
	/**
	 * Waking videoLock first keeps waiters from staying blocked. With mConfig cleared, the next
	 * start takes the default config unless setNVRConfig runs first.
	 */
	public void quit(){
		synchronized (videoLock) {
			videoLock.notifyAll();
		}
	
		if(fpsCounter !=null)
			fpsCounter.stop();
		
		surface = null;
		mConfig = null;
	}
	
	public void setCPUPerformanceLevel(int level) {
		
	}

	public void setDTRLevel(int dtrLevel) {
	}

	public void setDTRMode(int dtrMode) {
	}

	public void setEnableDistortion(boolean enable) {
		distortEnabled = enable;
	}

	public void setEnablePoint(boolean enable) {
		pointEnabled = enable;
	}

	public void setEnableScreenRender(boolean enable) {
	}

	public void setEnableTimewarp(boolean enable) {
		timewarpEnabled = enable;
	}

	/**
	 * Does nothing when eyes is still null, and skips null entries.
	 */
	public void setFov(float leftFov, float rightFov, float topFov,
			float bottomFov) {
		if (eyes != null) {
			for (NVREye eye : eyes) {
				if (eye != null){
					eye.setFov(leftFov, rightFov, topFov, bottomFov);
				}
			}
		}else{
			return;
		}
	}
	
	final Object drawLock = new Object();
	
	public void setGPUPerformanceLevel(int level){
		
	}

	public void setLowPowerMode(boolean enable) {
	}

	/**
	 * point_z is carried over from the old config, so a value set by setPointZ survives the swap.
	 * distortion.setConfig rebuilds the GL meshes, so this needs the GL context current whenever
	 * distortion exists.
	 */
	public void setNVRConfig(NVRConfig content) {
		synchronized (mConfigLock) {
			if(mConfig != null){
				content.point_z = mConfig.point_z;
			}
			this.mConfig = content;
			if (eyes != null) {
				for (NVREye eye : eyes) {
					if (eye != null)
						eye.setConfig(content);
				}
			}
			
			if(distortion !=null)
				distortion.setConfig(mConfig);
			
			NVRLog.d("NVR Config init comp: " + content); 
			try{
				mConfigLock.notifyAll();
			}catch(Exception e){}
		}
	}

	public void setPerspective(float min, float max) {
		if (eyes != null) {
			for (NVREye eye : eyes) {
				if (eye != null)
					eye.setPerspectiveZ(min, max);
			}
		}else{
			return;
		}
	}

	private Object videoLock = new Object();

	private boolean pointEnabled = false;
	/**
	 * Writing into mConfig lets the next setNVRConfig carry the value over; the distortion
	 * renderer splits it between the eyes in bindEye.
	 */
	public void setPointZ(float minZ){
		if(mConfig != null)
			this.mConfig.point_z = minZ;
		if(distortion != null)
			distortion.setPointZ(minZ);
	}

	public void start(Surface srf) {
		surface = srf;
		
		// A config set earlier by setNVRConfig is kept; a fresh NVRConfig is used only when none
		// exists.
		if (mConfig == null) {			
			Log.v("nvr", "============== No Found NVR Config, Adopt Default");
			mConfig = new NVRConfig();
		}else{
			Log.v("nvr","============= Found NVR Config 1" );
		}
		
		config();
		NVRLog.e("Load NVR Config: " + mConfig);
	}
	
	public void startVideoMode() {
	}

	public void stopVideoMode() {
	}

	NVRViewPort viewPort = new NVRViewPort();
}
