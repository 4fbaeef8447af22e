/*
 * Launches, stops, installs and uninstalls apps, some directly through PackageManager and
 * ActivityManager and some by broadcasting PACKAGE_CONTROL requests (controlType "package" plus an
 * operation) for another component to carry out. installApk and uninstallApk first register two
 * receivers once, then store the caller's callback keyed by package name. The system package added
 * and removed broadcasts deliver OnSuccess and drop the entry, while PACKAGE_CONTROL_RESULT
 * broadcasts with an errorCode other than 1 deliver OnError. Both receivers run on the handler
 * built in the constructor, so the callback maps are touched on that looper's thread.
 */
package com.welrato.DeviceManager;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.welrato.Utils.LogUtil;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DpvrAppManager {
    private final static String TAG = "DpvrManager_App:";
    private final static String PACKAGE_CONTROL = "com.seldator.dpnController.PACKAGE_CONTROL";
    private final static String PACKAGE_CONTROL_RESULT = "com.seldator.dpnController.RESULT";

    /**
     * Shared instance created by Instance on first use; the constructor is public, so other
     * instances with their own maps and receivers can also exist.
     */
    private static DpvrAppManager appManager = null;

    /**
     * Set by registerReceiver so both receivers are registered at most once per instance; it is
     * never reset.
     */
    private boolean registered = false;
    private Handler mHandler;
    private PackageReceiver packageReceiver;
    private DpnPackageReceiver dpnPackageReceiver;

    /**
     * Package name mapped to {apkPath as String, PackageInstallCallback}; filled by installApk and
     * removed when a package-added broadcast for that name arrives.
     */
    private Map<String, Object[]> installingApkList = new HashMap<String, Object[]>();
    /**
     * Package name mapped to the uninstall callback; removed when a package-removed broadcast for
     * that name arrives.
     */
    private Map<String, PluginCallback.PackageUninstallCallback> uninstallingApkList = new HashMap<String, PluginCallback.PackageUninstallCallback>();

    public DpvrAppManager(){
        // A thread without a looper gives null here, so the main looper is used instead and the
        // Handler always has one.
        Looper looper = Looper.myLooper();
        if (looper == null) {
            looper = Looper.getMainLooper();
        }
        mHandler = new Handler(looper);
        packageReceiver = new PackageReceiver();
        dpnPackageReceiver = new DpnPackageReceiver();
    }

    private void Log(String s)
    {
        LogUtil.i(TAG, s);
    }

    public static DpvrAppManager Instance()
    {
        if (appManager == null)
        {
            appManager = new DpvrAppManager();
        }
        return appManager;
    }

    /**
     * 跳转应用，需要应用支持intent，否则会跳转失败
     * @param packageName 包名
     * @return 成功与否
     */
    public boolean goToApp(Context mContext, String packageName)
    {
        try
        {
            Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent == null)
            {
                // Packages with no normal launcher activity may still have a leanback launcher
                // entry; if neither exists the method returns false without trying to start
                // anything.
                intent = mContext.getPackageManager().getLeanbackLaunchIntentForPackage(packageName);
            }
            if (intent == null)
            {
                return false;
            }else{
                mContext.startActivity(intent);
            }
            return true;
        }
        catch (Exception e) {
            // Any failure from startActivity, such as a missing activity, is logged and reported
            // as false.
            LogUtil.e(TAG,e.toString());
        }
        return false;
    }

    /**
     * 启动Activity，并传递数据
     * @param packageName 包名
     * @param className activity 类名
     * @param extraKeys 传递的参数key
     * @param extraValues 传递的参数value
     */
    public boolean startAppWithExtra(Context mContext, String packageName, String className, String[] extraKeys, String[] extraValues)
    {
        // Keys and values are paired by index, so mismatched lengths are rejected before an intent
        // is built; every extra is put as a String.
        if (extraKeys.length != extraValues.length)
        {
            Log("key length must same with value length");
            return false;
        }

        boolean flag = true;
        Intent intent = new Intent();
        intent.setClassName(packageName,className);
        for (int i=0; i<extraKeys.length; i++)
        {
            intent.putExtra(extraKeys[i], extraValues[i]);
        }
        try
        {
            mContext.startActivity(intent);
        }
        catch (Exception e)
        {
           e.printStackTrace();
           flag = false;
        }

        return flag;
    }



    /**
     * 释放内存
     */
    public String cleanMemory(Context context) {
        // Available memory is sampled in MB before and after the force-stops, and the returned
        // string is the difference.
        long beginMem = getAvailMemory(context);
        try {
            ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            Class mActivityManagerClass = Class.forName("android.app.ActivityManager");
            // forceStopPackage is looked up by reflection; an exception thrown by any invoke ends
            // the whole loop early and is caught by the generic handler below.
            Method forceStopPackageMethod = mActivityManagerClass.getMethod("forceStopPackage", String.class);
            List<ActivityManager.RunningAppProcessInfo> procList = mActivityManager.getRunningAppProcesses();
            if(procList != null){
                for(int i=0;i<procList.size();i++){
                    ActivityManager.RunningAppProcessInfo proc = procList.get(i);
                    // 200 is RunningAppProcessInfo.IMPORTANCE_VISIBLE, so foreground and visible
                    // processes are kept; every package in any other process is force-stopped.
                    if (proc == null || proc.importance <= 200) {
                        // 前台进程不杀
                        continue;
                    }
                    for(int j = 0; j < proc.pkgList.length; j++){
                        forceStopPackageMethod.invoke(mActivityManager, proc.pkgList[j]);
                        Log.d(TAG, "It will be killed, package name : " + proc.pkgList[j]);
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Example: 1200 MB free before and 1350 MB after returns "150"; if other apps allocated
        // meanwhile and the result is 1100, the difference is clamped to "0".
        long clearSize = getAvailMemory(context) - beginMem;
        if(clearSize <= 0) {
            clearSize = 0;
        }
        Log.d(TAG, "One-click removal finished, cleaned memory size: " + clearSize + "MB");
        return String.valueOf(clearSize);
    }

    private long getAvailMemory(Context context) {// 获取android当前可用内存大小
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // Integer division in MB, e.g. 1610612736 bytes / 1048576 = 1536.
        return mi.availMem / (1024 * 1024);
    }


    /**
     * 启动应用
     * @param packageNameAction action类型
     * @return 成功与否
     */
    public boolean startAppWithAction(Context mContext, String packageNameAction)
    {
        boolean flag = true;
        try
        {
            // Implicit intent matched by action only; if no activity handles it, startActivity
            // throws and false is returned.
            Intent intent = new Intent(packageNameAction);
            mContext.startActivity(intent);
        }catch (Exception e)
        {
            e.printStackTrace();
            flag = false;
        }
        return flag;
    }


    /*
     * 启动应用
     */
    public boolean startAppWithPackageAction(Context mContext, String packageName, String packageNameAction, String data)
    {
        boolean flag = true;
        try
        {
            PackageManager packageManager = mContext.getPackageManager();
            // getLaunchIntentForPackage returns null for a package without a launcher activity;
            // setAction then throws, which is caught and reported as false, as is a null data
            // string.
            Intent intent = packageManager.getLaunchIntentForPackage(packageName);
            intent.setAction(packageNameAction);
            Uri dataUri = Uri.parse(data);
            intent.setDataAndType(dataUri, "");
            mContext.startActivity(intent);
        }catch (Exception e)
        {
            e.printStackTrace();
            flag = false;
        }
        return flag;
    }

    /*
     * 关闭应用
     */
    public void closeApp(Context mContext, String packageName)
    {
        // Only a request is broadcast; no result is tracked for closing.
        // FLAG_INCLUDE_STOPPED_PACKAGES lets receivers in stopped apps receive it.
        Intent intent = new Intent(PACKAGE_CONTROL);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("controlType", "package");
        intent.putExtra("operation", "closeApk");
        intent.putExtra("packageName", packageName);
        mContext.sendBroadcast(intent);
    }

    /*
     * 关闭应用
     */
    public void closeApp(int pid)
    {
        android.os.Process.killProcess(pid);
    }

    /*
     * App 卸载
     */
    public void uninstallApk(Context context, String packageName, PluginCallback.PackageUninstallCallback packageUninstallCallback)
    {
        // Receivers are registered before the request goes out so the result broadcasts can be
        // caught.
        registerReceiver(context);
        Intent intent = new Intent(PACKAGE_CONTROL);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("controlType", "package");
        intent.putExtra("operation", "uninstallApk");
        intent.putExtra("packageName", packageName);
        context.sendBroadcast(intent);
        Log("uninstall apk: " + packageName);

        // A second uninstall request for the same package replaces the stored callback.
        uninstallingApkList.put(packageName, packageUninstallCallback);
    }

    /*
     * App 安装
     */
    public void installApk(Context context, String apkPath, PluginCallback.PackageInstallCallback installCallback)
    {
        registerReceiver(context);
        Intent intent = new Intent(PACKAGE_CONTROL);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("controlType", "package");
        intent.putExtra("operation", "installApk");
        intent.putExtra("apkPath", apkPath);
        context.sendBroadcast(intent);
        // The package name is read from the archive because PACKAGE_ADDED carries only the package
        // name, not the file path that the callback needs.
        PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(apkPath, PackageManager.GET_META_DATA);
        if (packageInfo == null) {
            // No package archive at that path: there is no package name to wait for.
            Log("not a package archive: " + apkPath);
            // The request has already been broadcast, but nothing is recorded, so no callback is
            // ever invoked for this call.
            return;
        }
        String packageName = packageInfo.packageName;
        Object[] packageInfoArray = new Object[2];
        packageInfoArray[0] = apkPath;
        packageInfoArray[1] = installCallback;
        // Keyed by package name, so installing the same package twice keeps only the latest path
        // and callback.
        installingApkList.put(packageName, packageInfoArray);
        Log("install apk: " + apkPath);
    }

    /*
     * 注册广播接收器
     */
    public void registerReceiver(Context context)
    {
        if (registered) {
            return;
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
        // The system package broadcasts carry a package: URI, and a filter without this data
        // scheme would not match them.
        intentFilter.addDataScheme("package");
        // Passing mHandler makes onReceive run on that handler's looper thread.
        context.registerReceiver(packageReceiver, intentFilter, null, mHandler);
        // Exported so the app that carries out PACKAGE_CONTROL requests can send its result back.
        context.registerReceiver(dpnPackageReceiver, new IntentFilter(PACKAGE_CONTROL_RESULT), null, mHandler, Context.RECEIVER_EXPORTED);
        registered = true;
    }

    // 发送启动应用广播
    public void SendOpenApkBroadCast(Context context, String packageName) {
        Log.e(TAG, "SendOpenApkBroadCast packageName is =" + packageName);
        Intent tintent = new Intent();
        tintent.setAction("com.seldator.OpenApk.Notification");
        tintent.putExtra("packageName", packageName);
        context.sendBroadcast(tintent);
    }

    /*
     * 应用安装监听
     */
    class PackageReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || TextUtils.isEmpty(intent.getAction())) {
                return;
            }
            String dataString = "";
            try {
                // getData may be null, and the resulting NullPointerException is caught; for
                // "package:com.example.app" the encoded part is "com.example.app".
                dataString = intent.getData().getEncodedSchemeSpecificPart();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            if (TextUtils.isEmpty(dataString)) {
                return;
            }

            switch (intent.getAction()) {
                case Intent.ACTION_PACKAGE_ADDED:
                {
                    // Also fires for packages installed by other means; with no matching entry it
                    // only logs.
                    handleApkInstallSucceeded(dataString);
                    break;
                }
                case Intent.ACTION_PACKAGE_REMOVED:
                // One uninstall can deliver both actions; the entry is removed on the first, so
                // the callback runs once.
                case Intent.ACTION_PACKAGE_FULLY_REMOVED:
                {
                    handleApkUninstallSucceeded(dataString);
                    break;
                }
            }
        }

        private void handleApkInstallSucceeded(String packageName) {
            Log("pkgname:" + packageName + "install succeed");
            Object[] packageInfoArray = installingApkList.get(packageName);
            if (packageInfoArray != null ) {
                PluginCallback.PackageInstallCallback installCb = (PluginCallback.PackageInstallCallback)packageInfoArray[1];
                if (installCb != null) {
                    // Index 0 holds the APK path that was stored by installApk.
                    installCb.OnSuccess(packageName, (String)packageInfoArray[0]);
                }
            }
            installingApkList.remove(packageName);
        }

        private void handleApkUninstallSucceeded(String packageName) {
            Log("pkgname:" + packageName + "uninstall succeed");
            PluginCallback.PackageUninstallCallback cb = uninstallingApkList.get(packageName);
            if (cb != null) {
                cb.OnSuccess(packageName);
            }
            uninstallingApkList.remove(packageName);
        }
    }

    class DpnPackageReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || TextUtils.isEmpty(intent.getAction())) {
                return;
            }
            String action = intent.getAction();
            if (action.equals(PACKAGE_CONTROL_RESULT)) {
                // A missing errorCode reads as 1, which is treated as no error.
                Log("package control result received, return code = " + intent.getIntExtra("errorCode", 1));
                handleApkError(intent);
            }
        }

        private void handleApkError(Intent intent) {
            if (intent == null) {
                return;
            }
            String apkName = intent.getStringExtra("packageName");
            String operation = intent.getStringExtra("operation");
            int apkErrorCode = intent.getIntExtra("errorCode", 1);
            Log.e(TAG,"apkErrorCode = "+apkErrorCode);
            // Only codes other than 1 reach callbacks; entries stay in the maps after OnError, so
            // a later success broadcast for the same name still calls OnSuccess.
            if (apkErrorCode != 1) {
                if (operation.equals("installApk")) {
                    Object[] packageInfoArray = installingApkList.get(apkName);
                    if (packageInfoArray != null ) {
                        PluginCallback.PackageInstallCallback installCb = (PluginCallback.PackageInstallCallback) packageInfoArray[1];
                        if (installCb != null) {
                            installCb.OnError(apkName, apkErrorCode);
                        }
                    }
                } else if (operation.equals("uninstallApk")) {
                    PluginCallback.PackageUninstallCallback packageUninstallCallback = uninstallingApkList.get(apkName);
                    if (packageUninstallCallback != null) {
                        packageUninstallCallback.OnError(apkName, apkErrorCode);
                    }
                } else {
                    LogUtil.e(TAG, "unknown operation : " + operation);
                }
            }
        }
    }

}
