/*
 * Runs a simpler renderer with one render thread tied to the activity lifecycle. start and
 * onResume create that thread, and onPause and quit stop it by clearing isRun and joining.
 */
package com.brisato.lib.vr.engine;

import android.view.Surface;

import com.brisato.lib.vr.tracker.TrackerHandler;

public class EngineSimple extends BaseRenderer {
    FrameSlot leftEye;
    FrameSlot rightEye;
    private RenderThread renderThread;

    public EngineSimple(GLRenderer render) {
        super(render);
    }

    /**
     * The host is told the surface is ready before the render thread starts. A thread that is
     * still alive is never replaced.
     */
    public void createRender() {
        if (surface == null) {
            return;
        }
        isRun = true;
        host.onSurfaceReady();
        if (null == renderThread || !renderThread.isAlive()) {
            renderThread = new RenderThread();
            renderThread.start();
        }
    }

    public void destoryRender() {

        // The isRun guard makes repeated calls, such as onPause followed by quit, return without
        // joining again.
        if (!isRun) {
            return;
        }
        isRun = false;
        onVSync(0);
        onHalfVSync(0);
        onVideoFrameReady();
        if (renderThread != null && renderThread.isAlive()) {
            try {
                renderThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        renderThread = null;

    }

    @Override
    public int[] getColorBufList() {
        return null;
    }

    @Override
    public void onPause() {
        super.onPause();
        this.destoryRender();
    }

    @Override
    public void onResume() {
        super.onResume();

        this.createRender();
    }

    @Override
    public void quit() {
        this.destoryRender();
        super.quit();
    }

    @Override
    public void setDTRMode(int mode) {}

    @Override
    public void start(Surface surface) {
        super.start(surface);
        this.createRender();
    }

    final class RenderThread extends Thread {

        private EngineSimple outer;

        public RenderThread() {
            super("thread-render-simple");
            outer = EngineSimple.this;
        }

        @Override
        public final void run() {
            // Eye setup and the distortion renderer are both created on the render thread itself.
            outer.initEye();
            outer.distortion = new DistortionRenderer(outer);
            TrackerHandler handler = null;
            handler.reset();
        }
    }

}
