/*
 * Opens a picture in the same external launcher activity used for video, by sending it a VIEW
 * intent marked with isPictureMode. The work is done by playPicture alone, reached through the
 * static Instance; no broadcasts or status callbacks are involved.
 */
package com.welrato.DeviceManager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.welrato.Utils.LogUtil;

public class DpvrPicturePlayerManager {

    private static final String TAG = "DpvrManager_picturePlayer";

    private static DpvrPicturePlayerManager picturePlayerManager ;

    /**
     * Unsynchronized lazy singleton; the public constructor still allows separate instances.
     */
    public static DpvrPicturePlayerManager Instance(){
        if(picturePlayerManager == null){
            picturePlayerManager = new DpvrPicturePlayerManager();
        }
        return picturePlayerManager;
    }

    private Handler mHandler ;

    /**
     * Makes a Handler on the current thread's looper, or on the main looper if that thread has
     * none.
     */
    public DpvrPicturePlayerManager() {
        Looper looper = Looper.myLooper();
        if (looper == null)
            looper = Looper.getMainLooper();
        mHandler = new Handler(looper);
    }

    /**
     * @param filePath
     * @param playMode  ：播放模式
     * @param context
     */
    public void playPicture(String filePath, int playMode, Context context,String prevActivity) {
        Log(filePath + playMode + prevActivity);
        // Explicit component, VIEW action, parsed URI and playmode as in video playback; the
        // isPictureMode flag and the absence of playcontinue set this request apart.
        Intent intent = new Intent();
        ComponentName componentName = new ComponentName("com.seldator.DpnLauncher", "com.seldator.DpnLauncher.Main");
        intent.setComponent(componentName);
        intent.setAction("android.intent.action.VIEW");
        Uri uri = Uri.parse(filePath);
        intent.setData(uri);
        intent.putExtra("playmode", playMode);
        intent.putExtra("isPictureMode", true);
        // prevactivity is added only when non-empty.
        if (!TextUtils.isEmpty(prevActivity)) {
            intent.putExtra("prevactivity", prevActivity);
        }

        context.startActivity(intent);
    }
    
    private void Log(String msg){
        LogUtil.i(TAG,msg);
    }

}
