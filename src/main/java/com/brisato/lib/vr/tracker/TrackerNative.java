/*
 * Connects Android sensor input to a native tracking library through a long handle. Constructors
 * or initAPI load the library and obtain the handle. Sensor events and reportData feed samples in,
 * and pose queries read matrices or quaternions back. Native calls are guarded by a non-zero
 * handle, so without the library samples are dropped and queries return zero arrays. The start,
 * stop, resume and pause methods drive both the SensorTracker and the native service. Registered
 * listeners get sensor callbacks reposted through a Handler.
 */
package com.brisato.lib.vr.tracker;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.opengl.Matrix;
import android.os.Handler;
import android.util.Log;

import com.brisato.lib.vr.NVRLog;
import com.brisato.lib.vr.Platform;

import java.util.ArrayList;
import java.util.Iterator;

public class TrackerNative extends Tracker implements SensorEventListener {
    public static final int ALG_MODE_6 = 6;
    public static final int ALG_MODE_9 = 9;
    public static final int NINEAXIS = 1;
    public static final int SYSTEM = 0;
    /**
     * 0 means no native service; each native call below checks it first.
     */
    private long nativeHandle = 0;
    private ArrayList<SensorEventListener> sensorEventListeners = new ArrayList<SensorEventListener>();
    private SensorTracker mSensorManager;
    /**
     * Only the first constructor with useRealHead 0 sets this, and notifications are posted only
     * when it is non-null.
     */
    private Handler mHandler;

    public TrackerNative(Context context, int useRealHead) {
        super(context);
        // Any value other than 0 leaves both the sensor source and the handler null. This
        // constructor never loads the library, so the handle stays 0 until initAPI succeeds.
        if (useRealHead == 0) {
            this.mSensorManager = new SensorTracker(context, 102);
            // The no-argument Handler binds to the constructing thread's Looper, so listener
            // callbacks run on that thread.
            this.mHandler = new Handler();
        }
    }

    public TrackerNative(Context context, int sensorMode, Platform platform) {
        super(context);
        this.mSensorManager = new SensorTracker(context, sensorMode);
        // If loading fails, the SensorTracker above is already created but the handle stays 0.
        try {
            System.loadLibrary("nvr_tracker");
        } catch (Throwable e) {
            e.printStackTrace();
            Log.e("Tracker", "can not find lib: nvr_tracker");
            return;
        }
        // The config array is sensor mode, 0, then the platform id.
        this.nativeHandle = getNativeService(new int[]{sensorMode, 0, platform.getPlatform()});
        int v = getVersion(this.nativeHandle);
        Log.i(NVRLog.TAG, ">>>> Load Brisato Tracker Lib >> Version: " + v);
        setLog(true);
    }

    /**
     * Returns false only when the library cannot be loaded. Repeated System.loadLibrary calls for
     * the same library are ignored by the runtime, so calling this again rebuilds only the
     * service.
     */
    public boolean initAPI() {
        try {
            System.loadLibrary("nvr_tracker");
            Log.e("nvr-tracker", "load lib nvr tracker success");
        } catch (Throwable e) {
            Log.e("nvr-tracker", "can not link nvr tracker");
            return false;
        }
        // Fixed mode 102 and platform 0. Algorithm mode 6 is selected only on this path. A service
        // from an earlier call is destroyed first.
        if (this.nativeHandle != 0) {
            destoryService(this.nativeHandle);
        }
        this.nativeHandle = getNativeService(new int[]{102, 0, 0});
        int v = getVersion(this.nativeHandle);
        Log.i(NVRLog.TAG, ">>>> Load Brisato Tracker Lib >> Version: " + v + ",nativeService: " + this.nativeHandle);
        setAlgMode(this.nativeHandle, ALG_MODE_6);
        return true;
    }

    public void reset() {
        if (this.nativeHandle != 0) {
            resetNative(this.nativeHandle);
        }
    }

    public float[] getQuatNative() {
        if (this.nativeHandle == 0) {
            // Without a native tracker this is all zeros, like getCurrentRotationMatrix.
            return new float[4];
        }
        return getQuat(this.nativeHandle, 20000000);
    }

    public float[] getCurrentRotationMatrix(long lastTimeStamp) {
        if (this.nativeHandle == 0) {
            // Without a native service this is a zero matrix, not identity.
            return new float[16];
        }
        return getHeadInfoNative(this.nativeHandle, lastTimeStamp);
    }

    public HeadInfo getHeadInfo() {
        return getHeadInfo(0);
    }

    public HeadInfo getHeadInfo(long lastTimeStamp) {
        // Created lazily as identity. The same object is returned on every call, so all callers
        // share it.
        if (this.headInfo == null) {
            this.headInfo = new HeadInfo();
        }
        // The matrix is refreshed only with a native service and while the inherited inactive flag
        // is clear; otherwise the last value stays.
        if (!(this.nativeHandle == 0 || this.inactive)) {
            this.headInfo.updateHeadView(getCurrentRotationMatrix(lastTimeStamp));
        }
        return this.headInfo;
    }

    public void setLog(boolean enable) {
        setLog(enable ? 1 : 0);
    }

    public float[] getEyeView(int eye) {
        float[] eyeView = new float[16];
        Matrix.setIdentityM(eyeView, 0);
        // Eye 1 is shifted by +0.0305 on x and eye 2 by -0.0305; any other value gets no shift.
        if (eye == 1) {
            Matrix.translateM(eyeView, 0, 0.0305f, 0.0f, 0.0f);
        } else if (eye == 2) {
            Matrix.translateM(eyeView, 0, -0.0305f, 0.0f, 0.0f);
        }
        if (this.headInfo == null) {
            getHeadInfo(40000000);
        }
        // The head view is the left operand, so the eye translation is applied before the head
        // rotation.
        Matrix.multiplyMM(eyeView, 0, this.headInfo.getHeadView(), 0, eyeView, 0);
        return eyeView;
    }

    public void startTracker() {
        // The base class runs first, then the Android sensors, then the native service;
        // stopTracker mirrors this order.
        super.startTracker();
        if (this.mSensorManager != null) {
            this.mSensorManager.resume(this);
        }
        if (this.nativeHandle != 0) {
            startSensorNative(this.nativeHandle);
        }
    }

    public void stopTracker() {
        super.stopTracker();
        if (this.mSensorManager != null) {
            this.mSensorManager.pause();
        }
        if (this.nativeHandle != 0) {
            stopSensorNative(this.nativeHandle);
        }
    }

    public void registerSensorEventListener(SensorEventListener listener) {
        // Duplicates are ignored; contains compares by equals.
        if (!this.sensorEventListeners.contains(listener)) {
            this.sensorEventListeners.add(listener);
        }
    }

    public void unRegisterSensorEventListener(SensorEventListener listener) {
        if (this.sensorEventListeners.contains(listener)) {
            this.sensorEventListeners.remove(listener);
        }
    }

    private void notityAccuracyChanged(final Sensor sensor, final int accuracy) {
        if (this.sensorEventListeners.size() != 0 && this.mHandler != null) {
            // The listener loop runs on the handler thread, under a lock on the list.
            this.mHandler.post(new Runnable() {
                public void run() {
                    synchronized (TrackerNative.this.sensorEventListeners) {
                        Iterator<SensorEventListener> it = TrackerNative.this.sensorEventListeners.iterator();
                        while (it.hasNext()) {
                            it.next().onAccuracyChanged(sensor, accuracy);
                        }
                    }
                }
            });
        }
    }

    private void notitySensorChanged(final SensorEvent event) {
        if (this.sensorEventListeners.size() == 0 || this.mHandler == null) {
            return;
        }
        this.mHandler.post(new Runnable() {
            public void run() {
                synchronized (TrackerNative.this.sensorEventListeners) {
                    Iterator<SensorEventListener> it = TrackerNative.this.sensorEventListeners.iterator();
                    while (it.hasNext()) {
                        it.next().onSensorChanged(event);
                    }
                }
            }
        });
    }

    private native long getNativeService(int[] config);

    private native int getVersion(long handle);

    private native void onRevEvent(long handle, int sensorType, long timestamp, int accuracy, float[] values);

    private native void destoryService(long handle);

    private native float[] getQuat(long handle, long timeNanos);

    private native void resetNative(long handle);

    private native void setAlgMode(long handle, int mode);

    private native float[] getHeadInfoNative(long handle, long lastTimeStamp);

    private native void startSensorNative(long handle);

    private native void stopSensorNative(long handle);

    private native void setLog(int enable);

    private native void onResume(long handle);

    private native void onPause(long handle);

    public void onStart() {
    }

    public void onStop() {
    }

    public void onResume() {
        super.onResume();
        if (this.mSensorManager != null) {
            this.mSensorManager.resume(this);
        }
        if (this.nativeHandle != 0) {
            onResume(this.nativeHandle);
        }
    }

    public void onPause() {
        super.onPause();
        if (this.mSensorManager != null) {
            this.mSensorManager.pause();
        }
        if (this.nativeHandle != 0) {
            onPause(this.nativeHandle);
        }
    }

    public void onSensorChanged(SensorEvent event) {
        // Without a native service, events are neither forwarded nor passed to registered
        // listeners.
        if (this.nativeHandle != 0) {
            onRevEvent(this.nativeHandle, event.sensor.getType(), event.timestamp, event.accuracy, event.values);
            notitySensorChanged(event);
        }
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Unlike sensor events, accuracy changes reach listeners whether or not a native service
        // exists.
        notityAccuracyChanged(sensor, accuracy);
    }

    // Feeds external sensor samples to the native tracker using Android sensor type ids.
    public void reportData(float[] accData, float[] gyroData, float[] magData) {
        // All three samples share one System.nanoTime stamp and accuracy 0. They go in order
        // accelerometer, gyroscope, magnetometer. Without a native tracker they are dropped.
        if (this.nativeHandle == 0) {
            return;
        }
        long now = System.nanoTime();
        onRevEvent(this.nativeHandle, Sensor.TYPE_ACCELEROMETER, now, 0, accData);
        onRevEvent(this.nativeHandle, Sensor.TYPE_GYROSCOPE, now, 0, gyroData);
        onRevEvent(this.nativeHandle, Sensor.TYPE_MAGNETIC_FIELD, now, 0, magData);
    }
}
