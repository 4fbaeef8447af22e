/*
 * Tracks battery level and charging status from the sticky battery-changed broadcast and passes
 * each update to registered BatteryCallbacks. The first registerBatteryReceiver call registers the
 * receiver and reads the level from the sticky intent that registration returns; getBatteryLevel
 * makes that call with no callback when needed. Later calls only add callbacks and return the
 * cached level. unregisterCallback unregisters the receiver, clears the callbacks and resets the
 * flags so the next call registers again.
 */
package com.welrato.DeviceManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.welrato.Utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class DpvrBatteryManager {
    private final static String TAG = "DpvrManager_Battery:";
    private final static String ACTION_BATTERY = "android.intent.action.BATTERY_CHANGED";
    // Battery Status
    public static final int BATTERY_STATUS_UNKNOWN = 1;
    /**
     * These values match the BatteryManager.BATTERY_STATUS_* codes carried in the "status" extra.
     */
    public static final int BATTERY_STATUS_CHARGING = 2;
    public static final int BATTERY_STATUS_DISCHARGING = 3;
    public static final int BATTERY_STATUS_NOT_CHARGING = 4;
    public static final int BATTERY_STATUS_FULL = 5;

    private static DpvrBatteryManager batteryManager = null;

    /**
     * Stays -1 until the first registration reads a level.
     */
    private int batteryLevel = -1;
    private int batteryStatus = BATTERY_STATUS_UNKNOWN;
    private boolean batteryReceiverRegistered = false;
    private BatteryReceiver batteryReceiver;

    private Handler mHandler;
    private List<PluginCallback.BatteryCallback> mBatteryCallbackList = new ArrayList<PluginCallback.BatteryCallback>();

    private DpvrBatteryManager() {
        Looper looper = Looper.myLooper();
        if (looper == null) {
            looper = Looper.getMainLooper();
        }
        mHandler = new Handler(looper);
    }

    private void Log(String s)
    {
        LogUtil.i(TAG, s);
    }

    public static DpvrBatteryManager Instance()
    {
        if (batteryManager == null)
        {
            batteryManager = new DpvrBatteryManager();
        }
        return batteryManager;
    }

    /*
     * Provides a callback interface for battery level and status.
     */
    public int registerBatteryReceiver(Context context, PluginCallback.BatteryCallback callback)
    {
    	if (callback != null) {
    		// Callbacks are added even when already registered, so adding the same callback twice
    		// gives two calls per update.
    		mBatteryCallbackList.add(callback);
    	}
        if (batteryReceiverRegistered)
        {
            Log("battery receiver registered");
            return batteryLevel;
        }

        IntentFilter batteryFilter = new IntentFilter(ACTION_BATTERY);
        batteryReceiver = new BatteryReceiver();
        // The sticky intent is returned at once; "level" is stored raw, not divided by "scale".
        Intent batteryIntent = context.registerReceiver(batteryReceiver, batteryFilter, null, mHandler);
        if (batteryIntent != null)
        {
            batteryLevel = batteryIntent.getIntExtra("level", 0);
        }
        batteryReceiverRegistered = true;
        return batteryLevel;
    }

    /* 获取电量，若没有注册广播接收者服务，则动态注册 */
    public int getBatteryLevel(Context context) {
        if (!batteryReceiverRegistered)
        {
            return registerBatteryReceiver(context, null);
        }
        return batteryLevel;
    }

    public void unregisterCallback(Context context)
    {
        try {
            if (batteryReceiver != null) {
                context.unregisterReceiver(batteryReceiver);
            }
            // After unregistering, the level reads 0 rather than -1.
            batteryLevel = 0;
            mBatteryCallbackList.clear();
        } catch (Exception e) {
            Log( "ERROR:" + e.toString());
        } finally {
            // Runs even if unregisterReceiver throws, so the next call always registers a fresh
            // receiver.
            batteryReceiver = null;
            batteryReceiverRegistered = false;
        }
    }

    class BatteryReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        	if (intent != null && !TextUtils.isEmpty(intent.getAction()) && intent.getAction().equals(ACTION_BATTERY)) {
        		batteryStatus = intent.getIntExtra("status", BATTERY_STATUS_UNKNOWN);
        		batteryLevel = intent.getIntExtra("level", 0);
                // Callbacks run on mHandler's looper thread, in the order they were added.
                for (int i=0; i<mBatteryCallbackList.size(); i++) {
                	mBatteryCallbackList.get(i).OnBatteryLevel(batteryLevel, batteryStatus);
                }
                Log("receive battery level = " + batteryLevel);
        	} else {
        		// Any other intent resets the status and level without notifying callbacks.
        		batteryStatus = BATTERY_STATUS_UNKNOWN;
        		batteryLevel = 0;
        		Log("unknown action received");
        	}
            
        }
    }

}
