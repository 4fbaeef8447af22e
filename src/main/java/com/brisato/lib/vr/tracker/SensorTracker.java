/*
 * Registers one SensorEventListener with the Android SensorManager so that motion sensor events
 * arrive on a dedicated HandlerThread instead of the caller's thread, and later removes it. resume
 * builds a fresh thread and handler each time and picks sensors by the integer mode given at
 * construction. pause unregisters the listener and stops the thread. A second resume without a
 * pause unregisters the old listener and quits the old thread first.
 */
package com.brisato.lib.vr.tracker;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.brisato.lib.vr.NVRLog;

public final class SensorTracker {

    private SensorManager mSensorManager;
    private SensorEventListener listener;
    private Handler sensorHandler;
    private HandlerThread sensorThread;
    /**
     * Fixed at construction; resume compares it against 101 to 104 to choose which sensors to
     * register.
     */
    private int sensorMode;

    public SensorTracker(Context context, int sensorMode) {
        this.sensorMode = sensorMode;
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * A null listener is ignored and leaves any current registration in place. Mode 102 registers
     * the calibrated gyroscope, accelerometer and magnetic field; 103 the uncalibrated gyroscope
     * and magnetic field plus the accelerometer; 101 only the rotation vector; 104 the calibrated
     * three plus the rotation vector; any other mode registers nothing.
     */
    public final void resume(SensorEventListener listener) {
        if (listener == null) {
            return;
        }
        // a listener of an earlier resume without pause goes with its thread below
        if (this.listener != null) {
            mSensorManager.unregisterListener(this.listener);
        }
        this.listener = listener;
        // pause quits the thread but keeps the reference, so isAlive decides whether a running
        // thread from an earlier resume still has to be stopped.
        if (sensorThread != null && sensorThread.isAlive()) {
            Log.w(NVRLog.TAG, "already has sensor");
            sensorThread.quitSafely();
        }
        Log.i(NVRLog.TAG, "sensor manager on resume: " + sensorMode);
        sensorThread = new HandlerThread("thread-sensor-data"); //传感器监听线程
        sensorThread.start();
        // Every registration below is delivered on this looper, so listener callbacks run on the
        // sensor thread.
        sensorHandler = new Handler(sensorThread.getLooper());

        boolean set;
        if (this.listener != null) {
            if (sensorMode != 102 && sensorMode != 104) {
                if (sensorMode == 103 || sensorMode == 104) {
                    mSensorManager.registerListener(
                            this.listener,
                            mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE_UNCALIBRATED),
                            SensorManager.SENSOR_DELAY_FASTEST,
                            sensorHandler);
                    mSensorManager.registerListener(
                            this.listener,
                            mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                            SensorManager.SENSOR_DELAY_FASTEST,
                            sensorHandler);
                    mSensorManager.registerListener(
                            this.listener,
                            mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED),
                            SensorManager.SENSOR_DELAY_FASTEST,
                            sensorHandler);
                }
                set = false;
            } else {
                mSensorManager.registerListener(
                        this.listener,
                        mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
                        SensorManager.SENSOR_DELAY_FASTEST,
                        sensorHandler);
                mSensorManager.registerListener(
                        this.listener,
                        mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                        SensorManager.SENSOR_DELAY_FASTEST,
                        sensorHandler);
                // Only the magnetic field result is kept, so the logged flag reports that one
                // sensor and is false for modes other than 102 and 104 even when their
                // registrations succeeded.
                set = mSensorManager.registerListener(
                        this.listener,
                        mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                        SensorManager.SENSOR_DELAY_FASTEST,
                        sensorHandler);
            }

            // The rotation vector is added on top of whatever was registered above, so mode 104
            // ends with four sensors.
            if (sensorMode == 101 || sensorMode == 104) {
                mSensorManager.registerListener(
                        this.listener,
                        mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),
                        SensorManager.SENSOR_DELAY_FASTEST,
                        sensorHandler
                );
            }
        } else {
            set = false;
        }

        Log.i(NVRLog.TAG, "sensor manager registerListener: " + set);
    }

    public final void pause() {
        Log.i(NVRLog.TAG, "sensor manager on pause");
        // Unregistering without a sensor argument removes the listener from all the sensors that
        // resume registered.
        if (listener != null) {
            mSensorManager.unregisterListener(listener);
            listener = null;
        }
        if (sensorThread != null) {
            // quitSafely lets already queued sensor events finish before the looper stops;
            // sensorThread keeps pointing at the stopped thread.
            sensorThread.quitSafely();
            sensorHandler = null;
        }
        Log.i(NVRLog.TAG, "sensor manager on pause end");
    }
}
