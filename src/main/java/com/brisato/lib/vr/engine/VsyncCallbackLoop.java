/*
 * Forwards each display frame to a listener through Choreographer. start sets isRun and posts the
 * callback. Each doFrame passes frameTimeNanos to the listener and reposts while isRun holds. quit
 * clears the flag, drops any pending callback and wakes threads waiting on the private lock.
 */
package com.brisato.lib.vr.engine;

import android.view.Choreographer;

public final class VsyncCallbackLoop implements Choreographer.FrameCallback {
    /**
     * Choreographer.getInstance is per thread and throws on a thread without a Looper, so
     * construct this object on the thread whose frames should drive it; callbacks run on that
     * thread.
     */
    private Choreographer choreographer = Choreographer.getInstance();
    private VsyncListener frameListener;
    boolean isRun = false;
    private final Object lock = new Object();

    public VsyncCallbackLoop(VsyncListener listener) {
        this.frameListener = listener;
    }

    @Override
    public final void doFrame(long frameTimeNanos) {
        if (this.frameListener != null) {
            this.frameListener.onVSync(frameTimeNanos);
        }
        // Re-arm the callback for the next vsync while running.
        if (this.isRun) {
            // A posted frame callback fires only once, so reposting is what keeps the loop going.
            // Removing it first keeps at most one callback pending.
            this.choreographer.removeFrameCallback(this);
            this.choreographer.postFrameCallback(this);
        }
    }

    public final void start() {
        this.isRun = true;
        // Removing before posting means a repeated start does not queue the callback twice.
        this.choreographer.removeFrameCallback(this);
        this.choreographer.postFrameCallback(this);
    }

    public final void quit() {
        this.isRun = false;
        this.choreographer.removeFrameCallback(this);
        synchronized (this.lock) {
            this.lock.notifyAll();
        }
    }
}
