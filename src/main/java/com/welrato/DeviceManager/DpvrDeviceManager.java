/*
 * Gives callers one place to query and control the device. Most methods either hand the call to a
 * per-area singleton (apps, battery, Wi-Fi, Bluetooth, language and time, settings screens, media
 * playback, updates) or build a broadcast that a separate system package acts on. Power, home-key,
 * launcher, screen and key-blocking requests share one package-control action and differ by an
 * "operation" extra and its command values. The constructor sets the context, package manager and
 * display manager that later calls use, and fills the list of apps to close after a language
 * change. Special-key events come in through an inner receiver that is registered on the first
 * addKeyCodeEventCallback and feeds the callback list until unregisterKeyCodeEventCallback clears
 * it.
 */
package com.welrato.DeviceManager;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.welrato.Bluetooth.DpvrBluetoothManager;
import com.welrato.Utils.LogUtil;
import com.welrato.Wifi.DpvrWifiManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each instance holds its own context, package manager, callback list and flags. The only shared
 * state is the static DEBUG_ENABLE, so SetDebugEnable on any instance changes it for all of them.
 */
public class DpvrDeviceManager {
    private static final String TAG = "DpvrDeviceManager";
    /**
     * This package and activity form the explicit launcher component that only
     * showControllerBindPage uses.
     */
    private static final String PACKAGE_NAME = "com.seldator.DpnLauncher";
    private static final String APPLICATION_ACTIVITY = "com.seldator.DpnLauncher.Main";
    /**
     * Only the first line of this file is read, and the kernel-version regex must match all of
     * that line.
     */
    private static final String FILENAME_PROC_VERSION = "/proc/version";
    /**
     * Action of almost every control broadcast here; the receiving side tells requests apart by
     * the "operation" extra and its command values. Each such intent adds
     * FLAG_INCLUDE_STOPPED_PACKAGES so it can reach a receiver whose app has not run yet.
     */
    private static final String PACKAGE_CONTROL_ACTION = "com.seldator.dpnController.PACKAGE_CONTROL";
    /**
     * Used only by blockKeyFunctions, which also names an explicit receiver component.
     */
    private static final String BLOCK_KEY_ACTION = "com.seldator.dpnController.BLOCK_KEYS";

    /**
     * Filter action for KeyCodeEventReceiver; onReceive checks the action again before it
     * dispatches.
     */
    private static final String ACTION_SPECIAL_INPUT_KEY = "seldator.intent.action.SPECIAL_INPUT_KEY";
    /**
     * Static and public, so every instance and any outside code share one value; the
     * resolution-switch methods read it to decide whether to log at error level.
     */
    public static boolean DEBUG_ENABLE = true;
    private Context mContext;
    private PackageManager packageManager;
    /**
     * Keeps the last isLauncherOnly passed to getInstalledPkgNameList, starting as true.
     * containPkg reuses it, so the app set checked before an uninstall depends on the previous
     * listing call.
     */
    private boolean onlyLauncher = true;

    /**
     * Packages closed by closeBlackList after setLanguage; the constructor fills it with the
     * system settings package only.
     */
    private List<String> toCloseApps = new ArrayList<>();

    /**
     * Callbacks told about special keys; null is never added, and the receiver calls each entry in
     * the order it was added.
     */
    private List<PluginCallback.KeyCodeEvent> keyCodeEvents = new ArrayList<>();
    private KeyCodeEventReceiver keyCodeEventReceiver;
    /**
     * Ensures the receiver is registered at most once; only a successful
     * unregisterKeyCodeEventCallback sets it back to false.
     */
    private boolean keyClickEventRegistered = false;

    /**
     * Fetched once in the constructor and read by IsMiracastOn.
     */
    private DisplayManager dm = null;

    public DpvrDeviceManager(Context context) {
        Log("Create DpvrDeviceManager");
        mContext = context;
        packageManager = mContext.getPackageManager();
        toCloseApps.clear();
        toCloseApps.add("com.android.settings");
        // Sets up the security-manager singleton here; enableADB and enableInstallAPK reach it
        // only through getInstance().
        DpvrSecurityManager.CreateInstance(context);
        dm = (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
    }

    // 系统接口
    // 设置系统亮度
    public void SetSystemBrightness(int progress) {
        // Init runs on every call before the value is applied. The same progress is then broadcast
        // under "brightnessValues", so any receivers listening for that action get the value just
        // set.
        BrightnessController.Instance().Init(mContext);
        BrightnessController.Instance().setBackBrightness(mContext, progress);
        Intent intent = new Intent("com.my.setBrightness");
        intent.putExtra("brightnessValues", progress);
        mContext.sendBroadcast(intent);
    }

    /**
     * Compares with MEDIA_MOUNTED only, so a read-only mount or any other state counts as
     * unavailable and both external size methods return -1.
     */
    public boolean externalMemoryAvailable() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    // 系统内部存储信息获取
    public long getAvailableInternalMemorySize() {
        // Free bytes are available blocks times block size; for example, 250000 blocks of 4096
        // bytes gives 1024000000. Both factors are long, so large volumes do not overflow.
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        return availableBlocks * blockSize;
    }

    /**
     * Same calculation as the free-space method, but with the total block count, so the result
     * includes space already in use.
     */
    public long getTotalInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long totalBlocks = stat.getBlockCountLong();
        return totalBlocks * blockSize;
    }

    // 系统SD卡存储信息获取
    public long getAvailableExternalMemorySize() {
        // -1 marks storage that is not mounted, which keeps it apart from a mounted card with zero
        // bytes free.
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();
            return availableBlocks * blockSize;
        } else {
            return -1;
        }
    }

    public long getTotalExternalMemorySize() {
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long totalBlocks = stat.getBlockCountLong();
            return totalBlocks * blockSize;
        } else {
            return -1;
        }
    }

    // Set Setting
    public void putSettingsString(String key, String value) {
        // Both setters write to the Global settings table through the settings helper and return
        // nothing, so a failed write is not reported here.
        DpvrSettingsManager.putSettingGlobalString(mContext, key, value);
    }

    public void putSettingsInt(String key, int value) {
        DpvrSettingsManager.putSettingGlobalInt(mContext, key, value);
    }

    public void SetDebugEnable(boolean bDebug){
        // Static field, so this changes logging for every instance at once.
        DpvrDeviceManager.DEBUG_ENABLE = bDebug;
    }

    // shutdown android os
    public void androidShutDown(){
        mContext.getPackageManager();
        Log("request android shutdown");
        // The request is a fire-and-forget broadcast; the method returns at once and cannot tell
        // whether the receiver acted on it.
        mContext.sendBroadcast(createPowerManagerIntent("package", "shutdown"));
    }

    /**
     * The block string is mapped to a number: "allow" sends 0, "block" sends 1, and any other
     * string sends -1. The key code is forwarded unchanged under "key".
     */
    public void blockKeyFunctions(int keyCode , String block){
        Intent intent = new Intent(BLOCK_KEY_ACTION);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        // setPackage and setComponent name the same receiver, so the broadcast is delivered only
        // to that class.
        intent.setPackage("com.seldator.dpnapkcontroller");
        intent.setComponent(new ComponentName("com.seldator.dpnapkcontroller","com.seldator.dpnapkcontroller.ApkCommandReceiver"));
        int tempBlock = -1 ;
        if(block.equals("allow")){
            tempBlock = 0;
        }
        else if(block.equals("block")){
            tempBlock = 1;
        }
        intent.putExtra("action",tempBlock);
        intent.putExtra("key",keyCode);
        mContext.sendBroadcast(intent);
        Log.d(TAG,"block system fucntions : " + keyCode + "block"+ tempBlock);
    }

    // reboot android os
    public void androidReboot(){
        Log("request android reboot");
        mContext.sendBroadcast(createPowerManagerIntent("package", "reboot"));
    }

    // wake lock and release wake lock
    public void acquireWakeLock(){
        // Nothing here tracks whether a lock is held; acquire and release are only forwarded as
        // separate operations, and their balance is left to the caller.
        mContext.sendBroadcast(createPowerManagerIntent("package", "acquireWakeLock"));
        Log("acquireWakeLock");
    }

    public void releaseWakeLock(){
        mContext.sendBroadcast(createPowerManagerIntent("package", "releaseWakeLock"));
        Log("releaseWakeLock");
    }


    /**
     * All power requests share PACKAGE_CONTROL_ACTION and differ only in the "operation" extra,
     * e.g. "shutdown", "reboot", "acquireWakeLock" or "releaseWakeLock". Every caller passes
     * "package" as the controlType.
     */
    private Intent createPowerManagerIntent(String type,String content){
        // The type goes out as "controlType" and the content as "operation", so the receiver
        // routes on the same key that the other control intents use.
        Intent intent = new Intent(PACKAGE_CONTROL_ACTION);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("controlType" , type);
        intent.putExtra("operation" , content);
        return intent;
    }

    // 系统通用
    // 跳转到指定应用（要求已经存在，否则将打开失败）
    public boolean goToApp(String packageName) {
        // The boolean comes straight from the app manager; the call is logged before the attempt,
        // so the log line appears even when opening fails.
        Log("go to app: "+ packageName);
        return DpvrAppManager.Instance().goToApp(mContext, packageName);
    }

    public void closeApp(String packageName){
        DpvrAppManager.Instance().closeApp(mContext, packageName);
        Log("Close app: "+ packageName);
    }

    /**
     * Overload that closes by process id rather than package name; the app manager resolves which
     * one applies.
     */
    public void closeApp(int pid){
        DpvrAppManager.Instance().closeApp(pid);
        Log("Close app pid : "+ pid);
    }
    //<packageName,className>:com.android.systemui.screenshot.TakeScreenshotService
    public boolean startAppWithExtra(String packageName, String className, String []extraKeys, String[] extraValues) {
        // extraKeys and extraValues are treated as parallel arrays and passed through unchanged,
        // so index i of each forms one extra.
        return DpvrAppManager.Instance().startAppWithExtra(mContext, packageName, className, extraKeys, extraValues);
    }

    // 指定action启动应用  参数为action字段字符串
    public boolean startAppWithAction(String action){
        return DpvrAppManager.Instance().startAppWithAction(mContext, action);
    }

    /**
     * These action strings are public and not final, so callers can change them; each open method
     * reads its field when it is called and launches that action through the app manager.
     */
    public String SettingPage = "dpui.settings.SETTINGS";
    public boolean openSettings(){
        return DpvrAppManager.Instance().startAppWithAction(mContext, SettingPage);
    }


    public String WifiSetting = "dpui.settings.WIFI_SETTINGS";
    public boolean openWifiSetting(){
        return DpvrAppManager.Instance().startAppWithAction(mContext, WifiSetting);
    }

    public String BluetoothSetting = "dpui.settings.BLUETOOTH_SETTINGS";
    public boolean openBluetoothSetting(){
        return DpvrAppManager.Instance().startAppWithAction(mContext, BluetoothSetting);
    }

    public String ControllerSetting = "dpui.settings.CONTROLLER_SETTINGS";
    public boolean openControllerSetting(){
        return DpvrAppManager.Instance().startAppWithAction(mContext, ControllerSetting);
    }

    public String BrightnessSetting = "dpui.settings.BRIGHTNESS_SETTINGS";
    public boolean openBrightnessSetting(){
        return DpvrAppManager.Instance().startAppWithAction(mContext, BrightnessSetting);
    }

    public String SoundSetting = "dpui.settings.SOUND_SETTINGS";
    public boolean openSoundSetting(){
        return DpvrAppManager.Instance().startAppWithAction(mContext, SoundSetting);
    }


    public String GeneralSettings = "dpui.settings.GENERAL_SETTINGS";
    public boolean openGeneralSettings(){
        return DpvrAppManager.Instance().startAppWithAction(mContext, GeneralSettings);
    }

    public String DeviceInfoSetting = "dpui.settings.DEVICE_INFO_SETTINGS";
    public boolean openDeviceInfoSetting(){
        return DpvrAppManager.Instance().startAppWithAction(mContext, DeviceInfoSetting);
    }

    public String LanguageSetting = "dpui.settings.LANGUAGE_SETTINGS";
    public boolean openLanguageSetting(){
        return DpvrAppManager.Instance().startAppWithAction(mContext, LanguageSetting);
    }

    public boolean setPsensorSleepTimeout(int time){
        // Seconds become milliseconds before storage; for example, 30 is stored as 30000 under
        // "psensor_sleep_timeout" in the Global table. The return value is putInt's success flag.
        return android.provider.Settings.Global.putInt(mContext.getContentResolver(), "psensor_sleep_timeout", time *1000);
    }

    public boolean setScreenSleepTimeout(int time){
        // The same seconds-to-milliseconds conversion applies here; the system reads this one from System.
        return android.provider.Settings.System.putInt(mContext.getContentResolver(), android.provider.Settings.System.SCREEN_OFF_TIMEOUT, time *1000);
    }

    public void changeAutomaticScreenRestTime(int time){
        Log("changeAutomaticScreenRestTime "+ mContext.getContentResolver());
        // Unlike the two timeouts above, this value is written as given with no unit conversion.
        android.provider.Settings.System.putInt(
                mContext.getContentResolver(), "psensor_screen_off_timeout", time);
    }

    public String ScreenSetting = "dpui.settings.SCREEN_SETTINGS";
    public boolean openScreenSetting(){
        return DpvrAppManager.Instance().startAppWithAction(mContext, ScreenSetting);
    }



    /**
     * Returns true as soon as a display other than the built-in one (the default display) lacks
     * the built-in marker text in its name.
     */
    public boolean IsMiracastOn(){
        // getDisplays() with no category lists every display, including the default one. With only
        // the built-in panel present, the loop finds nothing and the method returns false.
        Display[] displays = dm.getDisplays();

        for (Display display : displays) {
            if (display.getDisplayId() != Display.DEFAULT_DISPLAY && !display.getName().contains("内置"))
                return true;
        }
        return false;

    }



    public String ApplicationSetting = "dpui.settings.APP_SETTINGS";
    public boolean openApplicationSetting(){
        return DpvrAppManager.Instance().startAppWithAction(mContext, ApplicationSetting);
    }

    public String AboutTheMachine = "dpui.settings.ABOUTTHEMACHINE";
    public boolean openAboutTheMachine(){
        return DpvrAppManager.Instance().startAppWithAction(mContext, AboutTheMachine);
    }

    // 清理内存
    public String cleanMemory(){
        // Whatever summary string the app manager builds is returned unchanged.
        return DpvrAppManager.Instance().cleanMemory(mContext);
    }

    // 指定包名和action进行跳转
    public boolean startAppWithAction(String packageName, String action, String extra){
        // Differs from the single-argument startAppWithAction by targeting a package and passing
        // one extra string.
        return DpvrAppManager.Instance().startAppWithPackageAction(mContext, packageName, action, extra);
    }

    // 安装程序
    public void installApk(String filePath, PluginCallback.PackageInstallCallback callback){
        // Returns at once; the app manager reports the result through the callback.
        DpvrAppManager.Instance().installApk(mContext, filePath, callback);
    }

    // 卸载程序
    public void uninstallApk(String packageName, PluginCallback.PackageUninstallCallback callback){
        // The package is looked up in a fresh listing made with the last onlyLauncher value. If it
        // is absent, the callback gets OnError with -10 and no uninstall is requested.
        if(!containPkg(packageName)){
            callback.OnError(packageName, -10);
        }
        else{
            DpvrAppManager.Instance().uninstallApk(mContext, packageName, callback);
        }
    }

    // 直接打开控制器绑定界面
    public void showControllerBindPage(){
        // Targets the launcher's main activity directly. FLAG_ACTIVITY_NEW_TASK lets it start from
        // a context that is not an Activity.
        Intent intent = new Intent("com.seldator.dpnlauncher.CONTROLLER_REBIND", null);
        ComponentName cName = new ComponentName(PACKAGE_NAME, APPLICATION_ACTIVITY);
        intent.setComponent(cName);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        mContext.startActivity(intent);
    }

    /**
     * Queries the package manager again on each call and does a linear scan. An empty or missing
     * listing gives false.
     */
    private boolean containPkg(String packageName){
        boolean ret = false;
        String[] installedList = getInstalledPkgNameList(onlyLauncher);
        if(installedList != null && installedList.length > 0){
            for(int i=0; i<installedList.length; i++){
                if(installedList[i].equals(packageName)){
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    public void SendOpenApkBroadCast(String FilePath){
        Log("SendOpenApkBroadCast in DpvrDeviceManager" + FilePath);
        DpvrAppManager.Instance().SendOpenApkBroadCast(mContext, FilePath);
    }

    // 按键控制
    public void setHomeKeyApp(String packageName,String text){
        // Sets the home-key target: command 1 together with the package and the class name, which
        // is taken from the text parameter. restoreHomeKeyApp sends command 0 on the same
        // operation with no package or class.
        Intent intent = new Intent(PACKAGE_CONTROL_ACTION);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("operation" , "blockhomekey");
        intent.putExtra("command" , 1);
        intent.putExtra("packageName",packageName);
        intent.putExtra("className",text);
        mContext.sendBroadcast(intent);
        Log("Set Home Key app to : "
                + "package: "+ packageName +", activity name: " + text);
    }

    public void restoreHomeKeyApp(){
        Intent intent = new Intent(PACKAGE_CONTROL_ACTION);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("operation" , "blockhomekey");
        intent.putExtra("command" , 0);
        mContext.sendBroadcast(intent);
        Log("Restore home key app to Launcher");
    }

    public void setNewLauncher(String packageName){
        // The new launcher's package goes under "launcherPkg". restoreDpnLauncher sends its own
        // operation with no package at all.
        Intent i = new Intent(PACKAGE_CONTROL_ACTION);
        i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        i.putExtra("operation","setnewlauncher");
        i.putExtra("launcherPkg",packageName);
        mContext.sendBroadcast(i);
        Log("Set new home launcher: "+ packageName);
    }

    public void restoreDpnLauncher(){
        Intent i = new Intent(PACKAGE_CONTROL_ACTION);
        i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        i.putExtra("operation","restoredpnlauncher");
        mContext.sendBroadcast(i);
        Log("Restore home to DpnLauncher");
    }

    /**
     * true sends command 0 and false sends -1, on the same "blockgotosleep" operation that
     * blockFunctions and the first setScreenOn and setScreenOff use.
     */
    public void clearOrSetAllBlockState(boolean isClear){
        LogUtil.w(TAG,"clearOrSetAllBlockState = " + isClear);
        Intent intent = new Intent(PACKAGE_CONTROL_ACTION);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("operation" , "blockgotosleep");
        if(isClear){
            intent.putExtra("command" , 0);
        }else{
            intent.putExtra("command" , -1);
        }
        mContext.sendBroadcast(intent);
    }

    /**
     * The key code goes out directly as "command", so it shares the number space with the fixed
     * commands. For example, blockFunctions(256, null) builds the same intent as setScreenOff. A
     * null blockOrAllow is left out, not sent as null.
     */
    public void blockFunctions(int keyCode , String blockOrAllow){
        final Intent intent = new Intent(PACKAGE_CONTROL_ACTION);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("operation" , "blockgotosleep");
        intent.putExtra("command" , keyCode);
        if(blockOrAllow != null){
            intent.putExtra("blockOrAllow" , blockOrAllow);
        }
        mContext.sendBroadcast(intent);
        Log("block system fucntions : " + keyCode);
    }

    /**
     * Uses the fixed command 512 on the shared "blockgotosleep" operation; setScreenOff below uses
     * 256.
     */
    public void setScreenOn(){
        Log("Screen:::setScreenOn by android");
        Intent intent = new Intent(PACKAGE_CONTROL_ACTION);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("operation" , "blockgotosleep");
        intent.putExtra("command" , 512);
        mContext.sendBroadcast(intent);
    }

    public void setScreenOff(){
        Log("Screen:::setScreenOff by android");
        Intent intent = new Intent(PACKAGE_CONTROL_ACTION);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("operation" , "blockgotosleep");
        intent.putExtra("command" , 256);
        mContext.sendBroadcast(intent);
    }

    /**
     * The V2 pair uses a separate "setScreen" operation with a boolean "screenOn" extra instead of
     * a command number.
     */
    public void setScreenOnV2(){
        Log("Screen:::setScreenOn by android");
        Intent intent = new Intent(PACKAGE_CONTROL_ACTION);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("operation" , "setScreen");
        intent.putExtra("screenOn" , true);
        mContext.sendBroadcast(intent);
    }

    public void setScreenOffV2(){
        Log("Screen:::setScreenOff by android");
        Intent intent = new Intent(PACKAGE_CONTROL_ACTION);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("operation" , "setScreen");
        intent.putExtra("screenOn" , false);
        mContext.sendBroadcast(intent);
    }

    /**
     * Controller counterpart of clearOrSetAllBlockState: the same 0 and -1 values, but under
     * "controllerCommand" on the "blockController" operation.
     */
    public void clearOrSetAllControllerState(boolean isClear){
        Intent intent = new Intent(PACKAGE_CONTROL_ACTION);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("operation" , "blockController");
        if(isClear){
            intent.putExtra("controllerCommand" , 0);
        }else{
            intent.putExtra("controllerCommand" , -1);
        }
        mContext.sendBroadcast(intent);
        Log("clearOrSetAllControllerState : " + isClear);
    }

    //以传参形式，自定义按键使能状态，allow 或 block
    public void blockController(int keyCode , String blockOrAllow){
        // Same scheme as blockFunctions: the key code travels as "controllerCommand", and
        // blockOrAllow is added only when it is not null.
        final Intent intent = new Intent(PACKAGE_CONTROL_ACTION);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("operation" , "blockController");
        intent.putExtra("controllerCommand" , keyCode);
        if(blockOrAllow != null){
            intent.putExtra("blockOrAllow" , blockOrAllow);
        }
        mContext.sendBroadcast(intent);
        Log("block controller fucntions : " + keyCode);
    }

    //双击返回键操作跳转界面
    public void enableDoubleClickBackKey(int packageAction, int backEnable,
                                         String packageName, String className,
                                         int IntervalRepeatTime,String blockOrAllow){
        // backEnable fills the helper's homeEnable parameter, so it goes out as "command", and
        // packageAction goes out as "behavior".
        Intent intent = createDoubleClickIntent(packageAction, backEnable,
                packageName, className,
                "dcBackKey", IntervalRepeatTime,blockOrAllow);
        mContext.sendBroadcast(intent);
        Log("block controller fucntions : " + backEnable);
    }

    //双击Home键操作跳转界面
    public void enableDoubleClickHomeKey(int packageAction, int homeEnable,
                                         String packageName, String className,
                                         int IntervalRepeatTime,String blockOrAllow){
        // Same as the back-key variant except for the operation, which moves the package and class
        // into the dcHome keys.
        Intent intent = createDoubleClickIntent(packageAction, homeEnable,
                packageName, className,
                "dcHomeKey", IntervalRepeatTime,blockOrAllow);
        mContext.sendBroadcast(intent);
        Log("block controller functions : " + homeEnable);
    }

    //双击设置intent
    private Intent createDoubleClickIntent(int packageAction,int homeEnable,
                                           String packageName,String className,
                                           String operation, int time,String blockOrAllow){
        // The operation string decides which keys carry the package and class: "dcBackKey" uses
        // dcBackPkg and dcBackCls, "dcHomeKey" uses dcHomePkg and dcHomeCls, and any other value
        // sends neither. The interval always goes under "dcHomeTimer", whichever key is meant.
        Intent intent = new Intent(PACKAGE_CONTROL_ACTION);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("command" , homeEnable);
        intent.putExtra("behavior" , packageAction);
        intent.putExtra("operation" , operation);
        if(operation.equals("dcBackKey")){
            intent.putExtra("dcBackPkg",packageName);
            intent.putExtra("dcBackCls",className);
        }else if(operation.equals("dcHomeKey")){
            intent.putExtra("dcHomePkg",packageName);
            intent.putExtra("dcHomeCls",className);
        }
        intent.putExtra("dcHomeTimer",time);
        if(blockOrAllow != null){
            intent.putExtra("blockOrAllow" , blockOrAllow);
        }
        return intent;
    }

    /**
     * A null callback is not stored, but it still triggers the first registration. The receiver is
     * registered once no matter how many callbacks are added.
     */
    public void addKeyCodeEventCallback(PluginCallback.KeyCodeEvent keyCodeEvent) {
        Log("addKeyCodeEventCallback   keyClickEventRegistered = " + keyClickEventRegistered);
        if (keyCodeEvent != null) {
            keyCodeEvents.add(keyCodeEvent);
        }
        if (!keyClickEventRegistered) {
            registerKeyCodeEventCallback();
            // The flag is set only after registerReceiver returns, so if registration throws, the
            // next call tries again.
            keyClickEventRegistered = true;
        }
    }

    // 注册特殊按键事件的广播接收
    private void registerKeyCodeEventCallback() {
        Log("registerDoubleClickCallback");
        keyCodeEventReceiver = new KeyCodeEventReceiver();
        // RECEIVER_EXPORTED lets broadcasts sent by other apps reach this receiver; the key events
        // come from outside this app.
        mContext.registerReceiver(keyCodeEventReceiver, new IntentFilter(ACTION_SPECIAL_INPUT_KEY), Context.RECEIVER_EXPORTED);
    }

    /**
     * The list is cleared and the flag reset only after unregisterReceiver succeeds. If it throws,
     * both keep their values. If nothing was ever registered, the method does nothing.
     */
    public void unregisterKeyCodeEventCallback(){
        if (keyCodeEventReceiver != null) {
            try {
                mContext.unregisterReceiver(keyCodeEventReceiver);
                keyCodeEvents.clear();
                keyClickEventRegistered = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Any exception is caught and printed, so the caller gets no sign that the broadcast failed.
     */
    public void setScreenResolution4K(){
        try {
            if(DpvrDeviceManager.DEBUG_ENABLE) {
                Log.e(TAG, "set screen resolution to 4k");
            }
            Intent i = new Intent("dpvr.intent.action.DISPLAY_SWITCH");
            i.putExtra("resolution", "4k");
            mContext.sendBroadcast(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setScreenResolution2_5K(){
        try {
            if(DpvrDeviceManager.DEBUG_ENABLE) {
                Log.e(TAG, "set screen resolution to 2.5k");
            }
            Intent i = new Intent("dpvr.intent.action.DISPLAY_SWITCH");
            i.putExtra("resolution", "2k");
            mContext.sendBroadcast(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 获取产品型号 */
    public String getProductModel(){
        return Build.MODEL;
    }

    /** 获取安卓版本号 */
    public String getAndroidVersion(){
        return Build.VERSION.RELEASE;
    }

    /**
     * Reads one line with a 256-character buffer. The finally block closes the reader even when
     * reading throws. An empty file gives null.
     */
    private static String readLine(String filename) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(filename),
                256);
        try {
            return reader.readLine();
        } finally {
            reader.close();
        }
    }

    private static String getFormattedKernelVersion() {
        try {
            // An IOException gives the same "Unavailable" string as a failed regex match, so
            // callers cannot tell the two cases apart.
            return formatKernelVersion(readLine(FILENAME_PROC_VERSION));

        } catch (IOException e) {
            Log.e(TAG,
                    "IO Exception when getting kernel version for Device Info screen",
                    e);

            return "Unavailable";
        }
    }

    private static String formatKernelVersion(String rawKernelVersion) {
        // Example:
        // Linux version 3.0.31-g6fb96c9 (android-build@xxx.xxx.xxx.xxx.com) \
        //     (gcc version 4.6.x-xxx 20120106 (prerelease) (GCC) ) #1 SMP PREEMPT \
        //     Thu Jun 28 11:02:39 PDT 2012

        final String PROC_VERSION_REGEX =
                "Linux version (\\S+) " + /* group 1: "3.0.31-g6fb96c9" */
                        "\\((\\S+?)\\) " +        /* group 2: "x@y.com" (kernel builder) */
                        "(?:\\(gcc.+? \\)) " +    /* ignore: GCC version information */
                        "(#\\d+) " +              /* group 3: "#1" */
                        "(?:.*?)?" +              /* ignore: optional SMP, PREEMPT, and any CONFIG_FLAGS */
                        "((Sun|Mon|Tue|Wed|Thu|Fri|Sat).+)"; /* group 4: "Thu Jun 28 11:02:39 PDT 2012" */

        // matches() needs the whole first line to fit the pattern; any extra or missing part of
        // the expected layout ends in "Unavailable".
        Matcher m = Pattern.compile(PROC_VERSION_REGEX).matcher(rawKernelVersion);
        if (!m.matches()) {
            Log.e(TAG, "Regex did not match on /proc/version: " + rawKernelVersion);
            return "Unavailable";
        } else if (m.groupCount() < 4) {
            Log.e(TAG, "Regex match on /proc/version only returned " + m.groupCount()
                    + " groups");
            return "Unavailable";
        }
        // Joins groups 1 to 4 with single spaces: version, builder, build number and the timestamp
        // text. The GCC part and the build flags are dropped.
        return (m.group(1) + " " +
                m.group(2) + " " + m.group(3) + " " +
                m.group(4));
    }

    /** 获取Linux内核版本号 */
    public String getLinuxVersion(){
        String linuxVersion = getFormattedKernelVersion();
        Log("version  = " + linuxVersion);
        return  linuxVersion;
    }

    /** 获取编译号 */
    @SuppressLint("MissingPermission")
    public String getBuildNumber(){
        return Build.DISPLAY;
    }

    /** 获取序列号 */
    @SuppressLint("MissingPermission")
    public String getSerialNo(){
        // The serial is written to the info log before it is returned.
        String serial = Build.SERIAL;
        Log("serial = " + serial);
        return serial;
    }

    /** 获取CPU型号 */
    public String getCPUModel(){
        return Build.CPU_ABI;
    }

    /** 获取屏幕分辨率 */
    public String getResolution() {
        // getRealSize counts the areas under system bars too, and the result is formatted as
        // "width x height"; for example, a 1920 by 1080 panel gives "1920 x 1080".
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        //显示真实分辨率
        display.getRealSize(point);
        return point.x + " x " + point.y;
    }

    /** 获取品牌 */
    public String getBrand(){
        return Build.MANUFACTURER;
    }

    /** 获取电量 */
    public int getBatteryLevel(){
        // Battery calls go to the battery singleton with this instance's context; registering and
        // unregistering the callback is handled there as well.
        return DpvrBatteryManager.Instance().getBatteryLevel(mContext);
    }

    public void registerBatteryReceiver(PluginCallback.BatteryCallback callback) {
        DpvrBatteryManager.Instance().registerBatteryReceiver(mContext, callback);
    }

    public void unregisterBatteryReceiver() {
        DpvrBatteryManager.Instance().unregisterCallback(mContext);
    }

    /**
     * Wifi Setting
     */

    /** 打开安卓的WiFi设置界面 */
    public void openAndroidWifiSetting(){
        // Opens the stock Wi-Fi settings screen, while openWifiSetting launches the custom
        // WifiSetting action instead.
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        mContext.startActivity(intent);
    }

    /** 是否联网 */
    public boolean isNetworkAvailable() {
        // Each Wi-Fi method fetches the singleton through getInstance(mContext) and returns its
        // result unchanged, so errors and default values come from that manager.
        return DpvrWifiManager.getInstance(mContext).isNetworkAvailable(mContext);
    }

    /** 获取WIFI信号强度 */
    public int getWifiStrength(){
        return DpvrWifiManager.getInstance(mContext).getWifiStrength(mContext);
    }

    /** 获取wifi本地mac地址 */
    public String getMacAddress() {
        return DpvrWifiManager.getInstance(mContext).getMacAddress();
    }

    /** 注册WiFi状态回调 */
    public void registerWifiReceiver(PluginCallback.WifiCallback callback){
        DpvrWifiManager.getInstance(mContext).registerWifiReceiver(mContext, callback);
    }

    public void unRegisterConnectionChangeReceiver(){
        DpvrWifiManager.getInstance(mContext).unRegisterConnectionChangeReceiver();
    }

    /** 设置Wifi是否开启 */
    public boolean setWifiEnabled(boolean enabled){
        return DpvrWifiManager.getInstance(mContext).setWifiEnabled(enabled);
    }

    /** 获取Wifi状态 */
    public int getWifiState(){
        return DpvrWifiManager.getInstance(mContext).getWifiState();
    }

    /** 返回WiFi是否已经开启 */
    public boolean isWifiEnabled(){
        return DpvrWifiManager.getInstance(mContext).isWifiEnabled();
    }

    /** 返回连接过的wifi列表 */
    public String getConfiguredWifi(){
        return DpvrWifiManager.getInstance(mContext).getConfiguredWifi();
    }

    /** 获取当前连接的 SSID */
    public String getConnectedWifiSSID(){
        return DpvrWifiManager.getInstance(mContext).getConnectedWifiSSID(mContext);
    }

    public boolean startScan() {
        return DpvrWifiManager.getInstance(mContext).startScan();
    }

    /** 获取搜索到的wifi列表 */
    public String getScanResults(){
        return DpvrWifiManager.getInstance(mContext).getScanResults();
    }

    /** 连接指定wifi */
    public boolean connectWifi(String wifiSsid, String wifiPass, int type){
        // The type code is passed through unchanged; this class does not interpret it.
        return DpvrWifiManager.getInstance(mContext).connectWifi(wifiSsid, wifiPass, type);
    }

    public boolean connectStaticIpWifi(String ssid, String password, int type, int prefixLen, String ipAddress, String gateway, String dns) {
        // Static-IP values are passed in order without any checks; prefixLen is the network prefix
        // length that goes with ipAddress.
        return DpvrWifiManager.getInstance(mContext).connectStaticIpWifi(ssid, password, type, prefixLen, ipAddress, gateway, dns);
    }

    public boolean disconnectWifi() {
        return DpvrWifiManager.getInstance(mContext).disconnectWifi();
    }


    /**
     * 删除指定的Wifi
     */
    public void removeWifiBySsid(String SSID) {
        DpvrWifiManager.getInstance(mContext).removeWifiBySsid(SSID);
    }

    /**
     * Language Setting
     */

    /** 设置系统语言和国家 */
    public void setLanguage(final String language,  final String country) {
        // TextUtils.isEmpty treats null and "" alike, so neither changes the language or closes
        // any app. The country may still be empty.
        if(TextUtils.isEmpty(language)) {
            LogUtil.e(TAG,"language cannot be null");
            return;
        }
        DpvrLanguageManager.Instance(mContext).setLanguage(mContext,language,country);
        // Runs only after the language manager returns, so the listed apps are closed after the
        // new locale has been requested.
        closeBlackList();
    }

    /**
     * Closes each package through closeApp(String), so each one is logged too. An exception stops
     * the remaining closes and is only logged.
     */
    private void closeBlackList() {
        try {
            int size = toCloseApps.size();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    closeApp(toCloseApps.get(i));
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG,e.toString());
        }
    }

    /** 获取系统支持的语言列表（格式：“country-language”） */
    public String[] getSupportLanguageList() {
        return DpvrLanguageManager.Instance(mContext).getSupportLanguageList() ;
    }

    /** 获取系统设置的当前语言 */
    public String getCurrentLanguage() {
        return DpvrLanguageManager.Instance(mContext).getCurrentLanguage();
    }

    // 获取系统设置中当前选择的Country
    public String getCurrentCountry() {
        return DpvrLanguageManager.Instance(mContext).getCurrentCountry();
    }

    // String language = "zh",String that comes form "getCurrentLanguage"
    // 根据指定语言获取其下包含的国家列表（语言和国家均通过Local标准获取*）
    public String[] getCountriesByLanguage(String language) {
        // The language is expected in the form that getCurrentLanguage returns, and the country
        // list comes back from the language manager unchanged.
        return DpvrLanguageManager.Instance(mContext).getCountriesByLanguage(language);
    }

    /** 编程设置时区   TimeZoneId=Asia/Shanghai
     * getAvailableIDs() 方法获取可用时区ID*/
    @SuppressLint("MissingPermission")
    public void setSystemTimeZone(String timeZoneId){
        // The time-zone ID is passed unchanged; any check on it happens in the language manager.
        DpvrLanguageManager.Instance(mContext).setSystemTimeZone(mContext, timeZoneId);
    }

    /** 编程设置日期 年、月、日 */
    public void setSystemDate(int year, int month, int day){
        DpvrLanguageManager.Instance(mContext).setSystemDate(mContext, year, month, day);
    }

    /** 编程设置时间 时、分 */
    public void setSystemTime(int hour, int minute){
        DpvrLanguageManager.Instance(mContext).setSystemTime(mContext, hour, minute);
    }

    /** 从系统获取标准时间恢复时间设置 */
    public void resetSystemTime(){
        DpvrLanguageManager.Instance(mContext).resetSystemTime();
    }

    /** 打印系统当前时间 */
    public void printCurSystemTime(){
        DpvrLanguageManager.Instance(mContext).printCurSystemTime();
    }

    /**
     * 打开手机蓝牙设置界面
     */
    public void openAndroidBluetoothSetting() {
        // Opens the stock Bluetooth settings, while openBluetoothSetting launches the custom
        // action.
        Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
        mContext.startActivity(intent);
    }

    /**
     * 注册蓝牙状态回调
     */
    public void registerBluetoothReceiver(PluginCallback.BluetoothCallback callback) {
        // Each Bluetooth method fetches the singleton through getInstance(mContext) and returns
        // its result unchanged.
        DpvrBluetoothManager.getInstance(mContext).registerBluetoothReceiver(mContext, callback);
    }

    /**
     * 反注册蓝牙状态回调
     */
    public void unregisterReceiver() {
        // Unregisters only the Bluetooth callback; the special-key receiver is released separately
        // by unregisterKeyCodeEventCallback.
        DpvrBluetoothManager.getInstance(mContext).unregisterReceiver(mContext);
    }

    /**
     * 获取当前已经连接的蓝牙设备列表
     */

    public String[] getConnectedDeviceNameList() {
        return DpvrBluetoothManager.getInstance(mContext).getConnectedDeviceNameList();
    }

    /**
     * 设置蓝牙是否开启
     */
    @SuppressLint("MissingPermission")
    public boolean setBluetoothEnabled(boolean enabled) {
        return DpvrBluetoothManager.getInstance(mContext).setBluetoothEnabled(enabled);
    }

    /**
     * 获取当前已经连接的蓝牙地址列表
     */
    @SuppressLint("MissingPermission")
    public String getConnectedDevices() {
        return DpvrBluetoothManager.getInstance(mContext).getConnectedDevices();
    }

    /**
     * 判断蓝牙是否开启
     */
    @SuppressLint("MissingPermission")
    public boolean isBluetoothEnabled() {
        return DpvrBluetoothManager.getInstance(mContext).isBluetoothEnabled();
    }

    /**
     * 获取蓝牙状态
     */
    public int getBluetoothState() {
        return DpvrBluetoothManager.getInstance(mContext).getBluetoothState();
    }

    @SuppressLint("MissingPermission")
    public String getLocalName() {
        return DpvrBluetoothManager.getInstance(mContext).getLocalName();
    }

    /**
     * 设置本机蓝牙名称
     */
    @SuppressLint("MissingPermission")
    public boolean setLocalName(String name) {
        return DpvrBluetoothManager.getInstance(mContext).setLocalName(name);
    }

    @SuppressLint("MissingPermission")
    public boolean isDiscovering() {
        return DpvrBluetoothManager.getInstance(mContext).isDiscovering();
    }

    /**
     * 开始搜索蓝牙设备
     */
    @SuppressLint("MissingPermission")
    public boolean startDiscovery() {
        return DpvrBluetoothManager.getInstance(mContext).startDiscovery();
    }

    /**
     * 取消搜索蓝牙设备
     */
    @SuppressLint("MissingPermission")
    public boolean cancelDiscovery() {
        return DpvrBluetoothManager.getInstance(mContext).cancelDiscovery();
    }

    /**
     * 返回蓝牙连接过的设备列表
     */
    @SuppressLint("MissingPermission")
    public String getBluetoothBondedDevices() {
        return DpvrBluetoothManager.getInstance(mContext).getBluetoothBondedDevices();
    }


    /**
     * 连接指定蓝牙设备
     */
    public boolean connectBluetoothDevice(String mac) {
        return DpvrBluetoothManager.getInstance(mContext).connectBluetoothDevice(mac);
    }


    /**
     * 删除指定的蓝牙设备
     */
    @SuppressLint("MissingPermission")
    public boolean removeBluetoothDevice(String device) {
        return DpvrBluetoothManager.getInstance(mContext).removeBluetoothDevice(device);
    }

    /**
     * Launcher-only mode joins the leanback-launcher and launcher queries, so an app in both
     * appears twice. Otherwise it queries ACTION_MAIN with no category. The combined list is
     * sorted by display label.
     */
    private List<ResolveInfo> getPkgList(boolean isLauncherOnly) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        List<ResolveInfo> allPkgList = new ArrayList<>();
        if (isLauncherOnly) {
            intent.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
            allPkgList.addAll(packageManager.queryIntentActivities(intent, 0));

            intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            allPkgList.addAll(packageManager.queryIntentActivities(intent, 0));
        } else {
            allPkgList.addAll(packageManager.queryIntentActivities(intent, 0));
        }
        // Sorting happens before deduplication, so the name list comes out in label order.
        Collections.sort(allPkgList, new ResolveInfo.DisplayNameComparator(
                packageManager));
        return allPkgList;
    }

    public String[] getInstalledPkgNameList(boolean isLauncherOnly) {
        // Stores the flag for containPkg, so listing with false changes which apps uninstallApk
        // accepts afterwards.
        this.onlyLauncher = isLauncherOnly;
        List<ResolveInfo> allPkgList = getPkgList(isLauncherOnly);
        List<String> allPkgNameList = new ArrayList<>();
        for (int i = 0; i < allPkgList.size(); i++) {
            try {
                // An entry whose activityInfo lookup throws is skipped silently, and the loop goes
                // on with the next entry.
                ResolveInfo ri = allPkgList.get(i);
                String pkgName = ri.activityInfo.packageName;

                // Keeps the first occurrence of each package; contains makes this a linear scan
                // per entry.
                if (!allPkgNameList.contains(pkgName)) {
                    allPkgNameList.add(pkgName);
                }
            } catch (Throwable e) {

            }
        }
        Log.i(TAG, "appNum = " + allPkgNameList.size());
        return allPkgNameList
                .toArray(new String[allPkgNameList.size()]);
    }

    /**
     * @category 根据包名获取app的icon byte类型数据
     */
    public byte[] getApkIconByPkgname(String pkgname) {
        try {
            // An unknown package throws NameNotFoundException, which is caught below, so the
            // method returns null.
            Drawable icon = packageManager.getApplicationIcon(pkgname);
            Bitmap bitmap;
            // A null icon falls back to the bundled launcher drawable.
            if (null == icon) {
                bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher);
            } else {
                bitmap = drawableToBitmap(icon);
            }
            bitmap.setHasAlpha(true);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 has no effect; the encoded bytes are
            // returned.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
            return output.toByteArray();
        } catch (Exception e) {
            LogUtil.e(TAG,e.toString());
        }
        return null;
    }
    /**
     * Draws the drawable at its own intrinsic size. A drawable without one reports -1, which makes
     * createBitmap throw; getApkIconByPkgname catches that and returns null.
     */
    private static Bitmap drawableToBitmap(Drawable drawable) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        Bitmap bitmap = Bitmap.createBitmap(
                width,
                height,
                Bitmap.Config.ARGB_8888);
        bitmap.setHasAlpha(true);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);

        return bitmap;
    }
    /**
     * @category 根据包名获取app的名字
     */
    public String getAppNameByPkgname(String pkgname) {
        // Stays "" when the package is not found, so callers get an empty name instead of an
        // exception.
        String appname = "";
        try {
            appname = packageManager.getApplicationLabel(packageManager.getApplicationInfo(
                    pkgname, PackageManager.MATCH_DEFAULT_ONLY)).toString();
        } catch (PackageManager.NameNotFoundException e) {
        }
        return appname;
    }

    /**
     * Both update methods return the boolean from the update singleton for this context unchanged.
     */
    public boolean queryFotaUpdate() {
        return DpvrFotaUpdateManager.Instance(mContext)
                .queryFotaUpdate();
    }

    public boolean registerUpdateReceiver(PluginCallback.FotaUpdateCallback updateCallback) {
        return DpvrFotaUpdateManager.Instance(mContext).registerFotaUpdate(updateCallback);
    }

    public void playPicture(String picPath, int playTime, String type) {
        // This instance's context is passed between the path and time arguments and the type; the
        // picture manager does the rest.
        DpvrPicturePlayerManager.Instance().playPicture(picPath, playTime, mContext, type);
    }


    public void registerMediaPlayerStateCallback(PluginCallback.MediaPlayerCallback callback) {
        // Each media method forwards to the media-player singleton with this instance's context
        // and returns nothing, so any failure is handled there.
        DpvrMediaPlayerManager.Instance().registerPlayStateCallback(mContext, callback);
    }

    public void unregisterMediaPlayerStateCallback() {
        DpvrMediaPlayerManager.Instance().unregisterPlayStateCallback(mContext);
    }

    public void  playVideo(final String videoPath, int playMode, int action, String playMediaPackageName) {
        DpvrMediaPlayerManager.Instance().playVideo(videoPath, playMode, mContext, action ,playMediaPackageName);
    }

    public void pauseVideo(String videoPath) {
        DpvrMediaPlayerManager.Instance().pauseVideo(mContext,videoPath);
    }
    public void switchPlayMode(int playmode){
        DpvrMediaPlayerManager.Instance().switchPlayMode(mContext, playmode);
    }

    public void seekPlayer(String pos) {
        DpvrMediaPlayerManager.Instance().seekPlayer(mContext,pos);
    }

    public void stopPlay() {
        DpvrMediaPlayerManager.Instance().stopPlay(mContext);
    }

    public void mutePlayer(String mute) {
        DpvrMediaPlayerManager.Instance().mutePlayer(mContext,mute);
    }

    public void playWithLeftEye() {
        DpvrMediaPlayerManager.Instance().playWithLeftEye(mContext);
    }

    public void playWithRightEye() {
        DpvrMediaPlayerManager.Instance().playWithRightEye(mContext);
    }

    public void playWithTwoEye() {
        DpvrMediaPlayerManager.Instance().playWithTwoEyes(mContext);
    }

    public void setVolume(int volume) {
        DpvrMediaPlayerManager.Instance().setVolume(mContext, volume);
    }
    public void freezeScreen(int mode) {
        DpvrMediaPlayerManager.Instance().freezeScreen(mContext,mode);
    }
    public void blockTouch(int mode) {
        DpvrMediaPlayerManager.Instance().blockTouch(mContext,mode);
    }public void popNotification(String mode) {
        DpvrMediaPlayerManager.Instance().popNotification(mContext,mode);
    }
    public void setCurrentPkgname(String currentPkgname) {
        DpvrMediaPlayerManager.Instance().setCurrentPkgname(mContext,currentPkgname);
    }
    /**
     * settings
     */
    public void openAndroidSettings(){
        // Goes through goToApp, so the attempt is logged, but its boolean result is dropped.
        goToApp("com.android.settings");
    }

    public void openAccountSettings() {
        // Each open method here passes this instance's context to the settings singleton, which
        // chooses and starts the screen.
        DpvrSettingsManager.Instance().openAccountSettings(mContext);
    }

    public  void openAirplaneModeSettings() {
        DpvrSettingsManager.Instance().openAirplaneModeSettings(mContext);
    }

    public void openApnSettings() {
        DpvrSettingsManager.Instance().openApnSettings(mContext);
    }


    public  void openApplicationDetail(String packageName) {
        DpvrSettingsManager.Instance().openApplicationDetail(mContext,packageName);
    }

    public void openDevelopmentSettings() {
        DpvrSettingsManager.Instance().openDevelopmentSettings(mContext);
    }

    public void openApplicationsSettings() {
        DpvrSettingsManager.Instance().openApplicationsSettings(mContext);
    }
    public  void openBatterySaverSettings() {
        DpvrSettingsManager.Instance().openBatterySaverSettings(mContext);
    }

    public void openBluetoothSettings() {
        DpvrSettingsManager.Instance().openBluetoothSettings(mContext);
    }

    public  void openDataRoamingSettings() {
        DpvrSettingsManager.Instance().openDataRoamingSettings(mContext);
    }

    public void openDateSettings() {
        DpvrSettingsManager.Instance().openDateSettings(mContext);
    }


    public void openDeviceInfoSettings() {
        DpvrSettingsManager.Instance().openDeviceInfoSettings(mContext);
    }

    public  void openInternalStorageSettings() {
        DpvrSettingsManager.Instance().openInternalStorageSettings(mContext);
    }

    public  void openLocaleSettings() {
        DpvrSettingsManager.Instance().openLocaleSettings(mContext);
    }

    public void openLocationSourceSettings() {
        DpvrSettingsManager.Instance().openLocationSourceSettings(mContext);
    }

    public void openManageAllAppsSettings() {
        DpvrSettingsManager.Instance().openManageAllAppsSettings(mContext);
    }

    public void openManageAllInstalledAppsSettings() {
        DpvrSettingsManager.Instance().openManageAllInstalledAppsSettings(mContext);
    }

    public void openManageDefaultAppsSettings() {
        DpvrSettingsManager.Instance().openManageDefaultAppsSettings(mContext);
    }

    public void openManageWriteSettings(String packageName) {
        DpvrSettingsManager.Instance().openManageWriteSettings(mContext,packageName);
    }

    public void openNetworkOperatorSettings() {
        DpvrSettingsManager.Instance().openNetworkOperatorSettings(mContext);
    }

    public void openNightDisplaySettings() {
        DpvrSettingsManager.Instance().openNightDisplaySettings(mContext);
    }

    public void openSecuritySettings() {
        DpvrSettingsManager.Instance().openSecuritySettings(mContext);
    }

    public void openSystemSettings() {
        DpvrSettingsManager.Instance().openSystemSettings(mContext);
    }

    public void openRegulatoryInfoSettings() {
        DpvrSettingsManager.Instance().openRegulatoryInfoSettings(mContext);
    }

    public void openSoundSettings() {
        DpvrSettingsManager.Instance().openSoundSettings(mContext);
    }

    public void openVPNSettings() {
        DpvrSettingsManager.Instance().openVPNSettings(mContext);
    }

    public void openWebviewSettings() {
        DpvrSettingsManager.Instance().openWebviewSettings(mContext);
    }

    public void openWifiSettings() {
        DpvrSettingsManager.Instance().openWifiSettings(mContext);
    }

    public void openDisplaySettings(){
        DpvrSettingsManager.Instance().openDisplaySettings(mContext);
    }

    /**
     * Calls the hidden SystemProperties.get(key, default) through reflection. Any failure is
     * logged and the default is returned.
     */
    private String getSystemProperties(String key, String defaultValue) {
        Class<?> SystemProperties;
        String value = defaultValue;
        try {
            SystemProperties = Class.forName("android.os.SystemProperties");
            Method get = SystemProperties.getMethod("get", String.class, String.class);
            value = (String) get.invoke(null, key, defaultValue);
        } catch (Exception e) {
            LogUtil.e(TAG, "Exception: " + e);
        }
        return value;
    }


    public boolean isDpvrDeviceManagerOnOldImage(){
        // "0" is the default when the property is missing or the reflection call fails.
        String ro_build_date_utc = getSystemProperties("ro.build.date.utc", "0");
        long date_utc = 0;
        try {
            // A value that does not parse leaves date_utc at 0, so the device is then treated as
            // an old image.
            date_utc = Integer.parseInt(ro_build_date_utc);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        boolean isOnOldCoreImage = true;
        // Only a value strictly above the threshold counts as a newer image; an equal value stays
        // old.
        if(date_utc > 1560933638L){
            isOnOldCoreImage = false;
        }
        Log("is on old image = " + isOnOldCoreImage);
            return isOnOldCoreImage;
    }

    /**
     * Log info
     * @param msg
     */
    private void Log(String msg){
        // Calls written as Log("...") resolve to this private method, while Log.e or Log.d with a
        // tag refer to android.util.Log, so both forms work in this class.
        LogUtil.i(TAG, msg);
    }
   public void SetSecurityCode(String code){
        // Starts the service by explicit component, with the code sent as the "security_code"
        // extra.
        Intent intent =new Intent("seldator.intent.action.SECURITY_CODE");
       intent.putExtra("security_code",code);
       intent.setComponent(new ComponentName("com.seldator.tools","com.seldator.tools.Service.SecurityService"));
       mContext.startService(intent);

   }

    public void enableADB(boolean Enable) {
        // Uses the security-manager instance set up in the constructor.
        DpvrSecurityManager.getInstance().enableADB(Enable);
    }

    public void enableInstallAPK(Boolean Enable) {
        DpvrSecurityManager.getInstance().enableInstallApk(Enable);
    }

    public void setTime24(boolean enable) {
        // true writes "24" and false writes "12" to TIME_12_24.
        android.provider.Settings.System.putString(mContext.getContentResolver(), android.provider.Settings.System.TIME_12_24, enable? "24" : "12");
    }

    /**
     * Inner, not static, so it reads the outer instance's keyCodeEvents list directly.
     */
    class KeyCodeEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Does nothing for a null or empty action or when no callbacks are registered; the log
            // line is written only after this guard passes.
            if (intent != null && intent.getAction() != null && !intent.getAction().equals("") && !keyCodeEvents.isEmpty()) {
                Log("onReceiver:seldator.intent.action.SPECIAL_INPUT_KEY");
                if (intent.getAction().equals(ACTION_SPECIAL_INPUT_KEY)) {
                    // The list size is read once before the loop, and the loop walks that many
                    // entries.
                    int size = keyCodeEvents.size();
                    String keyCode = intent.getStringExtra("keyValue");
                    Log("keyValue = "+ keyCode);
                    // Only "doubleHome" is dispatched. Every other keyValue, or none, is ignored.
                    switch (String.valueOf(keyCode)) {
                        // The switch runs on String.valueOf(keyCode), so a missing extra becomes
                        // "null" instead of throwing. Each callback is called in the order it was
                        // added.
                        case "doubleHome":
                            for (int i = 0; i < size; i++) {
                                keyCodeEvents.get(i).OnDoubleClickHomeKey();
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
