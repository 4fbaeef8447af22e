/*
 * Exposes tracker reset, lock and unlock calls, each paired with a private native overload that
 * takes a long handle.
 */
package com.brisato.lib.vr.engine;

public final class TrackerControl {
    public final void resetTracker() {
    }

    public final void lockTracker() {
    }

    public final void unlockTracker() {
    }

    private native void lockTracker(long handle);

    private native void resetTracker(long handle);

    private native void unlockTracker(long handle);
}
