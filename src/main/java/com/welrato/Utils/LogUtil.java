/*
 * Wraps android.util.Log so that messages are written only when DEBUG is true, with the tag passed
 * by each caller.
 */
package com.welrato.Utils;

import android.util.Log;

import com.welrato.DeviceManager.DpvrDeviceManager;

public class LogUtil {
    private static final String TAG = "LogUtil";
    /**
     * Copied from DpvrDeviceManager.DEBUG_ENABLE once, when LogUtil is initialized.
     */
    private static boolean DEBUG = DpvrDeviceManager.DEBUG_ENABLE;

    public static void i(String TAG, String msg) {
        if (!DEBUG)
            return;
        Log.i(TAG, msg);
    }

    public static void d(String TAG, String msg) {
        if (!DEBUG)
            return;
        Log.d(TAG, msg);
    }

    public static void w(String TAG, String msg) {
        if (!DEBUG)
            return;
        Log.w(TAG, msg);
    }

    public static void e(String TAG, String msg) {
        if (!DEBUG)
            return;
        Log.e(TAG, msg);
    }

}
