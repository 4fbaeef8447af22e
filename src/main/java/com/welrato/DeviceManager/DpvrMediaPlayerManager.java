/*
 * Drives a media player in another package. playVideo starts its activity with a VIEW intent, and
 * the other methods broadcast PLAY_CONTROL intents whose controltype and operation extras select
 * the command. Player status returns as PLAY_STATUS broadcasts, which one lazily registered
 * receiver passes to every registered MediaPlayerCallback on the handler's thread.
 * registerPlayStateCallback may be called many times but registers the receiver once;
 * unregisterPlayStateCallback must get the context that registered it and also drops all
 * callbacks.
 */
package com.welrato.DeviceManager;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.welrato.Utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class DpvrMediaPlayerManager {

    private static final String TAG = "DpvrManager_mediaPlayer";

    /**
     * Shared instance created on first Instance call.
     */
    private static DpvrMediaPlayerManager mediaPlayerManager;
    private static final String ACTION_PLAY_CONTROL = "com.seldator.dpnlauncher.PLAY_CONTROL";

    /**
     * Bound to the creating thread's looper, or the main looper if that thread has none; the
     * status receiver's onReceive runs on this thread.
     */
    private Handler mHandler;
    /**
     * Prevents a second receiver registration; reset only by unregisterPlayStateCallback.
     */
    private boolean registered = false;
    private MediaPlayerStateReceiver stateReceiver;
    /**
     * Holds the list size read at the start of each status dispatch.
     */
    private int callbackSize = 0;

    private List<PluginCallback.MediaPlayerCallback> callbackList;

    /**
     * Unsynchronized lazy singleton; the public constructor still allows separate instances.
     */
    public static DpvrMediaPlayerManager Instance(){
        if(mediaPlayerManager == null){
            mediaPlayerManager = new DpvrMediaPlayerManager();
        }
        return mediaPlayerManager;
    }

    public DpvrMediaPlayerManager(){
        Looper looper = Looper.myLooper();
        if (looper == null)
            looper = Looper.getMainLooper();
        mHandler = new Handler(looper);
        callbackList = new ArrayList<>();
    }

    /**
     * A non-null callback is appended even if the receiver already exists, and the same callback
     * added twice is called twice per status. The receiver is exported, so it accepts PLAY_STATUS
     * broadcasts from other apps.
     */
    public void registerPlayStateCallback(Context context, PluginCallback.MediaPlayerCallback callback){
        if(callback != null) {
            callbackList.add(callback);
        }

        if(registered) {
            return;
        }

        stateReceiver = new MediaPlayerStateReceiver();
        context.registerReceiver(stateReceiver,
                new IntentFilter("com.seldator.dpnlauncher.PLAY_STATUS"), null, mHandler, Context.RECEIVER_EXPORTED);
        registered = true;
    }

    /** Releases the receiver registered on the given context and the callbacks. */
    public void unregisterPlayStateCallback(Context context){
        // Context.unregisterReceiver throws IllegalArgumentException if the receiver was not
        // registered on that context, so pass the context used for registration.
        if (stateReceiver != null) {
            context.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
        callbackList.clear();
        registered = false;
    }

    /**
     * @param filePath
     * @param playMode  ：播放模式
     * @param context
     */
    public void playVideo(String filePath, int playMode, Context context,int playContinue,String prevActivity) {
        // Passing null only makes sure the status receiver is listening before playback starts; no
        // callback is added.
        Log(filePath + playMode + prevActivity);
        registerPlayStateCallback(context, null);
        Intent intent = new Intent();
        // Explicit component, so the intent can only start that launcher activity.
        ComponentName componentName = new ComponentName("com.seldator.DpnLauncher", "com.seldator.DpnLauncher.Main");
        intent.setComponent(componentName);
        intent.setAction("android.intent.action.VIEW");
        // Uri.parse does not check the path; malformed input is not rejected here.
        Uri uri = Uri.parse(filePath);
        intent.setData(uri);
        intent.putExtra("playmode", playMode);
        intent.putExtra("playcontinue", playContinue);
        // prevactivity is set only when non-empty, so an empty value leaves the extra absent
        // rather than blank.
        if (!TextUtils.isEmpty(prevActivity)) {
            intent.putExtra("prevactivity", prevActivity);
        }
        context.startActivity(intent);
    }


    /**
     * Each eye method sends its constant as playmode in a "playmode" operation, the same broadcast
     * switchPlayMode sends with a caller-chosen value.
     */
    public void playWithLeftEye(Context context){
        playWithEyeState(context,256);
    }
    public void playWithRightEye(Context context){
        playWithEyeState(context,512);
    }
    public void playWithTwoEyes(Context context){
        playWithEyeState(context,1024);
    }

    private void playWithEyeState(Context context,int eyeState){
        android.util.Log.d(TAG,"playWithEyeState: " + eyeState);
        Intent intent = new Intent(ACTION_PLAY_CONTROL);
        intent.putExtra("controltype", "playcommand");
        intent.putExtra("operation","playmode");
        intent.putExtra("playmode",eyeState);
        context.sendBroadcast(intent);
    }

    /**
     * pause or resume the player
     * @param action
     * @param context
     */
    public void pauseVideo(Context context,String action) {
        // The action string goes straight into "operation"; its accepted values are set by the
        // receiving player.
        Log("pauseVideo : " + action);
        Intent intent = new Intent(ACTION_PLAY_CONTROL);
        intent.putExtra("controltype", "playcommand");
        intent.putExtra("operation",action);
        context.sendBroadcast(intent);
    }

    /**
     * switch player mode
     * @param playMode
     * @param context
     */
    public void switchPlayMode(Context context,int playMode) {
        Log("switchPlayMode :" + playMode);
        Intent intent = new Intent(ACTION_PLAY_CONTROL);
        intent.putExtra("controltype", "playcommand");
        intent.putExtra("operation","playmode");
        intent.putExtra("playmode",playMode);
        context.sendBroadcast(intent);
    }

    /**
     * control player to seek to given time point
     * @param context
     * @param time
     */
    public void seekPlayer(Context context,String time) {
        // The time string is forwarded without parsing or checking.
        Log("seek :" + time);
        Intent intent = new Intent(ACTION_PLAY_CONTROL);
        intent.putExtra("controltype", "playcommand");
        intent.putExtra("operation","seek");
        intent.putExtra("time",time);
        context.sendBroadcast(intent);

    }

    /**
     * stop playing
     * @param context
     */
    public void stopPlay(Context context){
        Log("stop play");
        Intent intent = new Intent(ACTION_PLAY_CONTROL);
        intent.putExtra("controltype", "playcommand");
        intent.putExtra("operation","stop");
        context.sendBroadcast(intent);
    }

    /**
     * (取消)静音
     * @param action 操作码
     * @param context
     */
    public void mutePlayer(Context context,String action) {
        Log("mute:" + action);
        Intent intent = new Intent(ACTION_PLAY_CONTROL);
        intent.putExtra("controltype", "volumecommand");
        intent.putExtra("operation",action);
        context.sendBroadcast(intent);
    }

    /**
     * 音量调节
     * @param value  音量
     * @param context
     */
    public void setVolume(Context context,int value) {
        Log("set volume : " + value);
        Intent intent = new Intent(ACTION_PLAY_CONTROL);
        intent.putExtra("controltype", "volumecommand");
        intent.putExtra("operation","setvolume");
        intent.putExtra("value",value);
        context.sendBroadcast(intent);
    }

    /**
     * 头部传感器锁定(解除)
     * @param action : 0 解除，其他值锁定
     * @param context
     */
    public void freezeScreen(Context context,int action) {
        // Only 0 means release; any other value, e.g. 1 or -1, is logged as freeze and forwarded
        // unchanged as motionfreeze.
        Log("freezeScreen : "+(action == 0? "unfreeze" : "freeze"));
        Intent intent = new Intent(ACTION_PLAY_CONTROL);
        intent.putExtra("controltype", "usercontrol");
        intent.putExtra("motionfreeze",action);
        context.sendBroadcast(intent);
    }
    /**
     * 左右滑锁定开关
     * @param action ：0 解除锁定，其他值锁定
     * @param context
     */
    public void blockTouch(Context context,int action) {
        // Same rule as freezeScreen: 0 releases, any other value is sent as given under
        // blocktouchpad.
        Log("blockTouch:"+(action == 0? "release touch" : "block touch"));
        Intent intent = new Intent(ACTION_PLAY_CONTROL);
        intent.putExtra("controltype", "usercontrol");
        intent.putExtra("blocktouchpad",action);
        context.sendBroadcast(intent);
    }

    /**
     * 发送播放通知
     * @param context
     * @param token
     */
    public void popNotification(Context context,String token) {
        Log("popNoti:"+token);
        Intent intent = new Intent(ACTION_PLAY_CONTROL);
        // Unlike the other commands, no controltype extra is set; only tokeninfo is sent.
        intent.putExtra("tokeninfo",token);
        context.sendBroadcast(intent);
    }



    /**
     * 设置当前启动的activity的包名  eg：com.welrato.dpvrvideo/com.welrato.dpvrvideo.MainActivity
     */
    public void setCurrentPkgname(Context context,String pkgName) {
        // Uses the same prevactivity key as playVideo, sent alone as a broadcast.
        Intent intent = new Intent(ACTION_PLAY_CONTROL);
        intent.putExtra("prevactivity", pkgName);
        context.sendBroadcast(intent);
    }


    /**
     * Inner class, not static, so it can reach the manager's callbackList and callbackSize.
     */
    class MediaPlayerStateReceiver extends BroadcastReceiver{
        String filename = "";
        String status = "";
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again even though the filter admits only PLAY_STATUS, so a
            // direct call with any other action is ignored.
            if(intent == null || TextUtils.isEmpty(intent.getAction())){
                return;
            }
            if(intent.getAction().equals("com.seldator.dpnlauncher.PLAY_STATUS")){
                // Either extra may be null and is passed to the callbacks as is.
                filename = intent.getStringExtra("filename");
                status = intent.getStringExtra("status");
                Log(filename + "  " + status);
                // Size is read once before the loop, so a callback registered during dispatch is
                // first called on the next status.
                callbackSize = callbackList.size();

                for(int i = 0; i < callbackSize; i++){
                    PluginCallback.MediaPlayerCallback callback = callbackList.get(i);
                    callback.OnMediaPlayerState(filename, status);
                }

            }

        }
    }

    private void Log(String msg){
        LogUtil.i(TAG,msg);
    }
}
