/*
 * Confirms that the separately installed SDK manager package is present and recent enough, then
 * loads its code into this process. checkSdkManager compares the installed versionCode with a
 * fixed minimum and with a version published on an update server. If the manager is too old or
 * missing, it starts an update flow; its answer is computed once and cached in static flags.
 * getHandle creates a package context for the manager, loads its ApiLoader class by reflection,
 * passes the API version and returns the handle from loadByHandle. The last activity passed in is
 * kept in the static context field, which the update dialogs and the install task use.
 */
package com.seldator.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.StrictMode;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Loader {

    /**
     * bCheckedSdkManager is set before the check runs, so the first answer, including an early
     * false, is fixed for the life of the process.
     */
    static private boolean bHasSdkManager;
    static private boolean bCheckedSdkManager;

    /**
     * Packed from versionName, shifting each dot-separated part in 8 bits at a time.
     */
    public static int sdkManagerVersion = 0;

    /**
     * CONTEXT_INCLUDE_CODE makes the returned context's class loader able to load the manager's
     * classes, and CONTEXT_IGNORE_SECURITY lifts the restrictions on loading that code. Throws
     * NameNotFoundException when the package is absent.
     */
    public static Context createContext(Application application) throws NameNotFoundException {
        return application.createPackageContext("com.seldator.sdk.manager", Context.CONTEXT_IGNORE_SECURITY | Context.CONTEXT_INCLUDE_CODE);
    }

    // Checks once whether the SDK manager is installed and recent enough, otherwise starts its update
    public static synchronized boolean checkSdkManager(Activity _context) {
        // Stored on every call, cached ones included, so later UI work uses the most recent
        // caller.
        context = _context;

        if (bCheckedSdkManager) {
            return bHasSdkManager;
        }

        // Set first so later calls return the cached answer without rechecking or starting another
        // update.
        bCheckedSdkManager = true;

        // Replaces this thread's and the VM's StrictMode policies with ones that only log the
        // listed violations.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork()
                .penaltyLog().build();
        StrictMode.setThreadPolicy(policy);
        StrictMode.VmPolicy vmPolicy = new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().detectLeakedClosableObjects().penaltyLog().build();
        StrictMode.setVmPolicy(vmPolicy);

        int localSdkVer = 0;
        int webSdkVer = 0;
        boolean forceUpdate = false;
        try {
            // check debug mode and set corresponding url
            int iFlag = Utils.getServerDebugFlag();
            // Flags 1 and 2 select the test update manifest, and any other value selects the
            // release one. Constants.UPDATE_JSON_URL is shared static state overwritten here.
            if (iFlag == 1 || iFlag == 2) {
                Constants.UPDATE_JSON_URL = "http://updates.example/update_test.json";
            } else {
                Constants.UPDATE_JSON_URL = "http://updates.example/update.json";
            }

            final PackageInfo sdkInfo = context.getPackageManager().getPackageInfo("com.seldator.sdk.manager", 0);
            localSdkVer = sdkInfo.versionCode;

            // Example: versionName "1.2.3" gives ((1<<8 | 2)<<8) | 3 = 66051. The field starts at
            // 0 and is built only on this single check.
            String[] sv = sdkInfo.versionName.split("\\.");
            for (String s : sv) {
                sdkManagerVersion <<= 8;
                sdkManagerVersion |= Integer.parseInt(s);
            }

            // parse json to get force update and version
            String jsonUrl = Constants.UPDATE_JSON_URL;
            // A null response or malformed JSON leaves webSdkVer 0 and forceUpdate false, so only
            // the fixed minimum of 21 applies.
            String versionJson = Utils.getStringFromServer(jsonUrl);
            if (null != versionJson) {
                try {
                    JSONObject jsonObject = new JSONObject(versionJson);
                    webSdkVer = jsonObject.getInt("versionCode");
                    forceUpdate = jsonObject.getBoolean("forceUpdate");
                } catch (JSONException msg) {
                    Log.e("UpdateChecker", "parse json error");
                }
            }

            Log.i("UpdateChecker", "gameVer 21 localSdkVer " + localSdkVer + " forceUpdate " + forceUpdate + " webSdkVer " + webSdkVer);

            // Example: local 25 with web 30 and forceUpdate true triggers an update; the same
            // versions with forceUpdate false are accepted. Any local version below 21 always
            // updates.
            if (localSdkVer < 21 || (forceUpdate && localSdkVer < webSdkVer)) {
                Log.i("UpdateChecker", "updateSdkApk as sdk apk version low");
                updateSdkApk(context);
                bHasSdkManager = false;
                return false;
            }
        } catch (NameNotFoundException e) {
            // A missing manager package also starts the update flow and caches false.
            Log.i("UpdateChecker", "updateSdkApk as no sdk apk");
            updateSdkApk(context);
            bHasSdkManager = false;
            return false;
        }

        bHasSdkManager = true;
        return true;
    }

    /**
     * Returns 0 without loading anything when the manager check fails or is cached as failed.
     */
    public static long getHandle(Activity context, int flags) {
        Loader.context = context;

        if (!checkSdkManager(context)) {
            return 0;
        }

        Application contextApp = context.getApplication();
        return getHandle(contextApp, flags);
    }

    /**
     * Returns 0 when the package context cannot be created, and also when invoking loadByHandle
     * fails. setApiVersion is invoked before loadByHandle, so the manager receives the caller's
     * API version first. Both are static methods, invoked with a null receiver.
     */
    public static long getHandle(Application context, int flags) {
        Context sdkContext = null;
        try {
            sdkContext = createContext(context);
        } catch (NameNotFoundException e1) {
            e1.printStackTrace();
            return 0;
        }

        ClassLoader sdkLoader = sdkContext.getClassLoader();

        Class<?> sdkClass = null;
        try {
            sdkClass = Class.forName("com.seldator.sdk.manager.ApiLoader", true, sdkLoader);
        } catch (ClassNotFoundException e1) {
            e1.printStackTrace();
        }

        Method loadMethod = null;
        Method setApiVersion = null;
        try {
            loadMethod = sdkClass.getMethod("loadByHandle", Integer.TYPE);
            setApiVersion = sdkClass.getMethod("setApiVersion", Integer.TYPE);
        } catch (NoSuchMethodException e1) {
            e1.printStackTrace();
        }

        Log.i("UpdateChecker", "SDK_VERSION_CODE 21");
        if (null != setApiVersion) {
            try {
                setApiVersion.invoke(null, Constants.SDK_VERSION_CODE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Object[] loadParams = new Object[1];
        loadParams[0] = flags;
        long handle = 0;
        try {
            // The int flags are boxed to an Integer to match the Integer.TYPE parameter, and the
            // result is unboxed as a Long.
            handle = (Long) loadMethod.invoke(null, loadParams);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return handle;
    }

    /**
     * Picks an update path from two facts: whether any service answers the silent-installer
     * action, and whether this app holds both INTERNET and WRITE_EXTERNAL_STORAGE. Without the
     * permissions, the user is sent to the SDK web page and the activity finishes, straight away
     * or after a dialog. With them, DirectInstallTask runs straight away or after a dialog. All UI
     * runs through runOnUiThread and uses Loader.context rather than the parameter.
     */
    private static void updateSdkApk(final Activity context) {
        boolean hasUpdateService = false;
        boolean hasPermission;
        PackageManager packageManager = context.getPackageManager();

        // query sdk manager update service
        Intent serviceIntent = new Intent();
        serviceIntent.setAction(Constants.SILENT_INSTALLER_SERVICE_ACTION_NAME);
        List<ResolveInfo> list = packageManager.queryIntentServices(serviceIntent, 0);
        ServiceInfo info;
        if (list != null && !list.isEmpty()) {
            // Only the first match is read, and only to decide that an update service exists.
            info = list.get(0).serviceInfo;
        } else {
            info = null;
        }

        // check permmisons
        hasPermission = (packageManager.checkPermission("android.permission.INTERNET", context.getPackageName()) == PackageManager.PERMISSION_GRANTED
                && packageManager.checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", context.getPackageName()) == PackageManager.PERMISSION_GRANTED);
        if (info != null)
            hasUpdateService = true;
        Log.v("UpdateChecker", "hasUpdateService:" + hasUpdateService);
        final boolean hasUpdateServiceFinal = hasUpdateService;
        if (hasPermission == false) {
            Log.v("UpdateChecker", "has no permission,INTERNET or WRITE_EXTERNAL_STORAGE ");
            context.runOnUiThread(new Runnable() {
                public void run() {
                    assert Loader.context != null;
                    if (hasUpdateServiceFinal) {
                        final Uri uriUrl = Uri.parse("http://sdk.example/sdk/");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uriUrl);
                        Loader.context.startActivity(intent);
                        Loader.context.finish();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(Loader.context);
                        builder.setTitle(Constants.NO_SDK_TITLE_STRING);
                        builder.setMessage(Constants.NO_SDK_MSG1_STRING);
                        builder.setPositiveButton(Constants.NO_SDK_OK_STRING, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                final Uri uriUrl = Uri.parse("http://sdk.example/sdk/");
                                Intent intent = new Intent(Intent.ACTION_VIEW, uriUrl);
                                Loader.context.startActivity(intent);
                                Loader.context.finish();
                            }
                        });
                        final AlertDialog alert = builder.create();
                        alert.show();
                    }

                }

            });

            return;
        } else {
            context.runOnUiThread(new Runnable() {
                public void run() {

                    if (hasUpdateServiceFinal) {
                        DirectInstallTask apkTask = new DirectInstallTask(Loader.context, true);
                        apkTask.execute();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(Loader.context);
                        builder.setTitle(Constants.NO_SDK_TITLE_STRING);
                        builder.setMessage(Constants.NO_SDK_MSG2_STRING);
                        // Not cancelable, so the dialog can only be left through the button that
                        // starts the install.
                        builder.setCancelable(false);
                        builder.setPositiveButton(Constants.NO_SDK_OK_STRING, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                DirectInstallTask apkTask = new DirectInstallTask(Loader.context, true);
                                apkTask.execute();
                            }
                        });
                        final AlertDialog alert = builder.create();
                        alert.show();
                    }
                }

            });
        }

    }

    /**
     * Returns the packed value built in checkSdkManager; it stays 0 until a check has found the
     * package.
     */
    public static int GetSdkManagerVersion()
    {
        return sdkManagerVersion;
    }

    /**
     * The last activity handed to checkSdkManager or getHandle; the update runnables read it when
     * they run.
     */
    static Activity context;
}
