/*
 * Drives a stereo VR renderer whose frame work runs in native code, with Java threads as the
 * callers. start sets up the native environment and launches a draw thread. startAtwThread
 * launches a max-priority thread that stays inside the native handleATW call. The frame loop draws
 * each eye between requestDrawLock and releaseDrawLock. Every thread reads the inherited isRun and
 * paused flags, and paused threads wait on the drawLock monitor. destoryRender and onPause stop
 * work by clearing flags, calling native stopATW and joining threads, and quit tears down the
 * threads before the native environment is destroyed.
 */
package com.brisato.lib.vr.engine;

import android.view.Surface;

import com.brisato.lib.vr.NVREye;
import com.brisato.lib.vr.NVRLog;
import com.brisato.lib.vr.NVRUtils;
import com.brisato.lib.vr.tracker.HeadInfo;
import com.brisato.lib.vr.tracker.TrackerHandler;

public class EngineNative extends BaseRenderer {
    private DrawThread drawThread;
    private AtwThread atwThread;
    private SimpleDrawThread simpleThread;
    /**
     * Kept across frames by the frame loop: it is created on the first frame and refreshed from
     * native tracker data on every frame after that.
     */
    HeadInfo mHeadInfo;

    public EngineNative(GLRenderer render) {
        super(render);

    }

    /**
     * Does nothing until a surface is set. A new draw thread is created only when none exists or
     * the previous one has finished, so repeated calls never run two draw threads.
     */
    public void createRender(boolean debug) {
        if (surface == null) {
            return;
        }
        isRun = true;
        if (null == drawThread || !drawThread.isAlive()) {
            drawThread = new DrawThread(debug);
            drawThread.start();
        }
    }

    native void destoryEnv();

    /**
     * Returns at once when not running, so a second call does nothing. Otherwise the caller blocks
     * until the draw and ATW threads have been joined.
     */
    public void destoryRender() {

        if (!isRun) {
            return;
        }
        // paused is cleared along with isRun so that a frame loop waiting on drawLock while paused
        // leaves its wait loop once notifyAll wakes it, then sees isRun false and breaks. Left
        // true, the thread would wait again and the join would not return.
        isRun = false;
        paused = false;
        stopATW();
        onVSync(0);
        onHalfVSync(0);
        onVideoFrameReady();
        if (drawThread != null && drawThread.isAlive()) {
            synchronized (drawLock) {
                drawLock.notifyAll();
            }
            try {
                drawThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Clearing the references lets createRender and startAtwThread build fresh threads the
        // next time.
        drawThread = null;
        if (atwThread != null && atwThread.isAlive()) {
            try {
                atwThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        atwThread = null;

        simpleThread = null;

    }

    native void endDraw(int index);

    @Override
    public int[] getColorBufList() {
        return null;
    }

    native int handleATW();

    native void initEnv(Surface surface, float[] data);

    /**
     * Builds two eyes, index 0 and 1, each with its own frame buffer pool sized from the config
     * resolution. The float sizes are truncated, so 1280.9 becomes 1280.
     */
    final void initEyes() {
        eyes = new NVREye[2];
        renderTargets = new FrameBufferPool[2];
        for (int i = 0; i < 2; i++) {
            eyes[i] = new NVREye(i);
            eyes[i].setConfig(mConfig);
            renderTargets[i] = new FrameBufferPool((int) mConfig.eye_fb_res_x,
                                                   (int) mConfig.eye_fb_res_y);
        }
    }

    /**
     * Starts only while a surface exists and isRun is set, and never starts a second thread while
     * one is alive.
     */
    final void startAtwThread() {
        if (surface != null && isRun) {
            if (null == atwThread || !atwThread.isAlive()) {
                NVRLog.e("start render thread");
                atwThread = new AtwThread();
                atwThread.start();
            }

        }

    }

    native void onDrawThreadEnd();

    native void onDrawThreadStart();

    @Override
    public void onHalfVSync(long timestamp) {
        super.onHalfVSync(timestamp);
    }

    @Override
    public void onPause() {

        super.onPause();
        NVRLog.debug("start pause thread");
        // stopATW is called before the ATW thread is joined. Only that thread is stopped here, and
        // clearing the reference afterwards lets startAtwThread create a new one later.
        stopATW();
        if (atwThread != null && atwThread.isAlive()) {
            try {
                atwThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        NVRLog.debug("render thread stopped");
        atwThread = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    native void onScreenRenderStart();

    native void onSimpleThreadEnd();

    native void onSimpleThreadStart();

    @Override
    public void onVSync(long timestamp) {
        // The base class handles the timestamp first, then native code receives the same value.
        super.onVSync(timestamp);
        onVSyncNative(timestamp);
    }

    native void onVSyncNative(long nanoTime);

    @Override
    public void quit() {
        // Threads are stopped and joined before the base shutdown and before destoryEnv, so the
        // joined threads are no longer running when the native environment is released.
        this.destoryRender();
        super.quit();
        destoryEnv();
    }

    native void releaseDrawLock();

    native float[] requestDrawLock();

    native void requestScreenRender(int wait);

    @Override
    public void setDTRMode(int mode) {
    }

    @Override
    public void setEnableDistortion(boolean enable) {
        // Each of these setters passes the flag to the base class first and then to its native
        // counterpart.
        super.setEnableDistortion(enable);
        setEnableDistortionNative(enable);
    }

    native void setEnableDistortionNative(boolean enable);

    @Override
    public void setEnablePoint(boolean enable) {
        super.setEnablePoint(enable);
        setEnablePointNative(enable);
    }

    native void setEnablePointNative(boolean enable);

    @Override
    public void setEnableTimewarp(boolean enableTimewarp) {
        super.setEnableTimewarp(enableTimewarp);
        setEnableTimewarpNative(enableTimewarp);
    }

    native void setEnableTimewarpNative(boolean enableTimewarp);

    public native void setPointOffset(float offset);

    @Override
    public void start(Surface surface) {
        super.start(surface);
        // initEnv receives the surface field rather than the parameter. It runs before
        // createRender, so the native environment is set up before any draw thread starts.
        initEnv(this.surface, mConfig.getNativeData());
        createRender(true);
    }

    native void startDistortion();

    native void startDraw(int index);

    native void stopATW();

    final class AtwThread extends Thread {
        private EngineNative outer;

        public AtwThread() {
            // Runs at maximum priority. Its whole life is one native handleATW call, so join
            // returns only when that call returns.
            super("thread-screen");
            outer = EngineNative.this;
            setPriority(MAX_PRIORITY);
        }

        @Override
        public final void run() {
            NVRLog.e("thread atw start");
            handleATW();
            NVRLog.e("thread atw end");
        }
    }

    final class DrawThread extends Thread {
        private EngineNative outer;

        private boolean debugMode;

        public DrawThread(boolean debug) {
            super("thread-draw");
            outer = EngineNative.this;
            debugMode = debug;
        }

        @Override
        public final void run() {
            // Exits early if the surface was cleared between createRender and the thread starting.
            if (outer.surface == null) {
                return;
            }
            outer.initEyes();
            outer.onDrawThreadStart();
            TrackerHandler handler = null;
            handler.reset();
        }
    }

    final class SimpleDrawThread extends Thread {
        private EngineNative outer;

        @Override
        public final void run() {
            outer.initEyes();
            outer.onSimpleThreadStart();
            while (outer.isRun) {
                // app activity is pause, we pause it
                while (outer.paused) {
                    // The while around wait rechecks paused after every wake, so a notifyAll that
                    // comes while still paused puts the thread back to sleep.
                    synchronized (outer.drawLock) {
                        try {
                            outer.drawLock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // isRun is checked after the pause loop because destoryRender clears both flags
                // before waking this thread.
                if (!outer.isRun) {
                    NVRLog.e("draw pause run false");
                    break;
                }
                // tell engine is doing draw buffer
                outer.onFrameState(0);
                // The float array from requestDrawLock is this frame's tracker data. It is loaded
                // into the shared head info and then copied, so both eyes use one unchanging pose.
                float[] trackerInfo = outer.requestDrawLock();
                NVRUtils.checkGLError("request lock");
                // update head info
                if (null == outer.mHeadInfo)
                    outer.mHeadInfo = new HeadInfo();
                outer.mHeadInfo.updateTrackerInfoM(trackerInfo);
                HeadInfo info = new HeadInfo(outer.mHeadInfo);
                NVRUtils.checkGLError("on pre frame");
                // draw right eye, then left eye
                for (int i = 1; i >= 0; i--) {
                    // i counts 1 then 0. isRun is rechecked before each eye, so a stop between
                    // eyes skips the remaining one.
                    if (!outer.isRun) {
                        NVRLog.debug("is run false, stop thread");
                        break;
                    }
                    outer.eyes[i].setHeadTransform(info.getHeadView());
                    outer.startDraw(i);
                    NVRUtils.checkGLError("start draw");
                    outer.endDraw(i);
                    NVRUtils.checkGLError("draw " + i);
                }
                // finish render frame
                outer.onFinishFrame(outer.viewPort);
                // change state so engine can get buffer
                outer.releaseDrawLock();
                // tell engine state
                outer.onFrameState(1);
                // startDistortion runs only while still running, and only after the draw lock has
                // been released.
                if (!outer.isRun) {
                    NVRLog.debug("is run false, stop thread");
                    break;
                } else {
                    outer.startDistortion();
                }
            }
            // Native end-of-thread handling runs however the loop was left.
            outer.onSimpleThreadEnd();
            NVRLog.info("draw thread endded");
        }
    }

}
