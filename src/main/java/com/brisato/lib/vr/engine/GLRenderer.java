/*
 * Receives GLSurfaceView renderer callbacks, SurfaceHolder surface events and vsync ticks. Only
 * the surface events act: they keep the latest Surface and log sizes. The GL, vsync and
 * surface-ready callbacks have empty bodies.
 */
package com.brisato.lib.vr.engine;

import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.brisato.lib.vr.NVRLog;
import com.brisato.lib.vr.tracker.Tracker;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class GLRenderer implements GLSurfaceView.Renderer, SurfaceHolder.Callback, VsyncListener {
    Object mConfigLock;
    boolean surfaceBusy;
    private Surface surface;

    public static int getDefaultMode() {
        return 0;
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        this.surfaceBusy = false;
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // While surfaceBusy is true, a size change is ignored and the stored surface keeps its old
        // value.
        if (this.surfaceBusy) {
            return;
        }
        Log.e("test", "===================== on surface changed: " + width + ", " + height);
        this.surfaceBusy = false;
        // The holder's Surface replaces any earlier one on every accepted change.
        this.surface = holder.getSurface();
        // Only landscape sizes (width greater than height) start the thread. The thread just takes
        // and releases mConfigLock, so it ends once no other thread holds that lock.
        if (width > height) {
            new Thread() {
                @Override
                public final void run() {
                    synchronized (GLRenderer.this.mConfigLock) {
                    }
                }
            }.start();
        }
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        NVRLog.log("quit surface: null");
        ((Tracker) null).onStop();
    }

    @Override
    public final void onVSync(long vsyncMilli) {
    }

    public final void onSurfaceReady() {
    }

    @Override
    public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public final void onSurfaceChanged(GL10 gl10, int w, int h) {
        Log.e("test", "######################## on surface changed: " + w + ", " + h);
    }

    @Override
    public final void onDrawFrame(GL10 gl10) {
    }
}
