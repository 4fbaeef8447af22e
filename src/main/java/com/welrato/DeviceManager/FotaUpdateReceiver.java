/*
 * Tracks whether an update is available by listening for two custom broadcast actions and keeping
 * a boolean in the private SharedPreferences file dpvr_fota_update. The boot-complete action
 * resets the flag to false; the download-update action sets it to true and then calls each
 * FotaUpdateCallback added through registerReceiver. getNewVersion reads the stored flag rather
 * than memory, so it also reflects broadcasts handled by another instance. It needs mContext, set
 * by the one-argument constructor or by the first onReceive.
 */
package com.welrato.DeviceManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FotaUpdateReceiver extends BroadcastReceiver {
    private static final String TAG = "FotaUpdateReceiver";
    private Context mContext = null;
    private static final String ACTION_FOTA_BOOTCOMPLETE = "action.seldator.fota.bootcomplete";
    private static final String ACTION_FOTA_UPDATEABLE = "action.seldator.fota.downloadupdate";
    /**
     * Only the update-available action calls these; duplicates are not filtered, so a callback
     * added twice is called twice.
     */
    private List<PluginCallback.FotaUpdateCallback> callbackList = new ArrayList<PluginCallback.FotaUpdateCallback>();
    private boolean newVersion = false;
    private static final String FOTA_UPDATE_KEY = "key_fota_update";
    private static final String DPVR_FOTA_UPDATE = "dpvr_fota_update";

    public FotaUpdateReceiver() {

    }

    public FotaUpdateReceiver(Context mContext) {
        this.mContext = mContext;
    }

    public boolean getNewVersion() {
        SharedPreferences s = mContext.getSharedPreferences(DPVR_FOTA_UPDATE, Context.MODE_PRIVATE);
        this.newVersion = s.getBoolean(FOTA_UPDATE_KEY, false);
        return this.newVersion;
    }

    public void registerReceiver(PluginCallback.FotaUpdateCallback callback) {
        if (callback != null)  callbackList.add(callback);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || TextUtils.isEmpty(intent.getAction())) {
            return;
        }
        Log.i(TAG, "onReceived : " + intent.getAction());

        // An instance made through the no-argument constructor has no Context, so the one from the
        // first broadcast is kept for later SharedPreferences access.
        if (mContext == null) {
            mContext = context;
        }

        if (intent.getAction().equals(ACTION_FOTA_BOOTCOMPLETE)) {
            // commit() writes synchronously, so the reset flag is stored before onReceive returns.
            mContext.getSharedPreferences(DPVR_FOTA_UPDATE, Context.MODE_PRIVATE).edit().putBoolean(FOTA_UPDATE_KEY, false).commit();
            Log.i(TAG, "Received  reset update bool state to false");
        } else if (intent.getAction().equals(ACTION_FOTA_UPDATEABLE)) {
            Log.i(TAG, "Received  there is new version ready to update");

            newVersion = true;
            mContext.getSharedPreferences(DPVR_FOTA_UPDATE, Context.MODE_PRIVATE).edit().putBoolean(FOTA_UPDATE_KEY, newVersion).commit();

            int callbackSize = callbackList.size();
            // With no callbacks registered, the method returns after the flag has already been
            // saved as true.
            if (callbackSize <= 0) return ;
            int i = 0 ;
            for (i = 0 ; i < callbackSize; i++) {
                callbackList.get(i).OnQueryUpdate(newVersion);
            }
        }

    }
}
