/*
 * Registers a FotaUpdateReceiver for the "action.seldator.fota" boot-complete and download-update
 * broadcasts when constructed, and reports its new-version flag. registerFotaUpdate hands a
 * callback to that same receiver and then returns the flag. Instance keeps the Context from its
 * first call and ignores those passed later.
 */
package com.welrato.DeviceManager;

import android.content.Context;
import android.content.IntentFilter;

public class DpvrFotaUpdateManager {
    private final static String TAG = "DpvrManager_fotaUpdate";
    private static DpvrFotaUpdateManager updateManager = null;
    private FotaUpdateReceiver fotaUpdateReceiver;
    private Context context;

    public static DpvrFotaUpdateManager Instance(Context context)
    {
        if (updateManager == null)
        {
            updateManager = new DpvrFotaUpdateManager(context);
        }
        return updateManager;
    }

    public DpvrFotaUpdateManager(Context context){
        this.context = context;
        fotaUpdateReceiver = new FotaUpdateReceiver(context);
        IntentFilter fotaFilter = new IntentFilter("action.seldator.fota.bootcomplete");
        fotaFilter.addAction("action.seldator.fota.downloadupdate");
        // Exported so the broadcasts can come from other apps.
        context.registerReceiver(fotaUpdateReceiver, fotaFilter, Context.RECEIVER_EXPORTED);
    }

    public boolean queryFotaUpdate(){
        if (fotaUpdateReceiver == null) {
            // A receiver created here would not be registered with the system; only the
            // constructor registers one.
            fotaUpdateReceiver = new FotaUpdateReceiver(context);
        }
        return fotaUpdateReceiver.getNewVersion();
    }


    public boolean registerFotaUpdate(PluginCallback.FotaUpdateCallback fotaUpdateCallback){
        if (fotaUpdateReceiver == null) {
            fotaUpdateReceiver = new FotaUpdateReceiver(context);
        }
        fotaUpdateReceiver.registerReceiver(fotaUpdateCallback);
        return fotaUpdateReceiver.getNewVersion();
    }
}
