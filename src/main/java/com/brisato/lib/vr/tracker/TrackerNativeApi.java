/*
 * A Tracker whose pose is never updated. getHeadInfo lazily creates and returns one identity
 * HeadInfo, and getCurrentRotationMatrix returns a fresh zero matrix. reset, lock and unlock go to
 * a static TrackerControl, if one was set through setNVRNativeApi; otherwise they do nothing.
 */
package com.brisato.lib.vr.tracker;

import android.content.Context;

import com.brisato.lib.vr.Platform;
import com.brisato.lib.vr.engine.TrackerControl;

public class TrackerNativeApi extends Tracker {
    /**
     * Static, so one control set by setNVRNativeApi is used by every instance, including those
     * created earlier.
     */
    private static TrackerControl trackerControl = null;

    public TrackerNativeApi(Context context, int sensorMode, Platform platform) {
        super(context);
        context.getApplicationContext();
    }

    public static void setNVRNativeApi(TrackerControl nvrNativeApi) {
        trackerControl = nvrNativeApi;
    }

    public float[] getCurrentRotationMatrix(long lastTimeStamp) {
        // Always a new all-zero matrix, never identity.
        return new float[16];
    }

    public HeadInfo getHeadInfo() {
        return getHeadInfo(0);
    }

    public HeadInfo getHeadInfo(long lastTimeStamp) {
        if (this.headInfo == null) {
            this.headInfo = new HeadInfo();
        }
        return this.headInfo;
    }

    public void reset() {
        if (trackerControl != null) {
            trackerControl.resetTracker();
        }
    }

    public void startTracker() {
        super.startTracker();
    }

    public void stopTracker() {
        super.stopTracker();
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onResume() {
        super.onResume();
    }

    public void onPause() {
        super.onPause();
    }

    public void lockTracker() {
        if (trackerControl != null) {
            trackerControl.lockTracker();
        }
    }

    public void unlockTracker() {
        if (trackerControl != null) {
            trackerControl.unlockTracker();
        }
    }
}
