/*
 * Writes two device settings through the ContentResolver of the context given to CreateInstance:
 * the global ADB switch and a secure setting named by APP_LOCK. CreateInstance must run before
 * getInstance, which otherwise returns null.
 */
package com.welrato.DeviceManager;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

public class DpvrSecurityManager {

    private static DpvrSecurityManager securityManager;
    private ContentResolver contentResolver = null;
    private Context mContext;
    private final String APP_LOCK = "dpvr_app_install_lock";
    private final static String TAG = "DpvrManager_Security";
    /**
     * Private, so instances come only from CreateInstance.
     */
    private DpvrSecurityManager(Context context){
        this.mContext = context;
        contentResolver = context.getContentResolver();
    }

    /**
     * Only the first context is kept; later calls return the existing instance.
     */
    public static DpvrSecurityManager CreateInstance(Context context){
        if(securityManager == null){
            securityManager = new DpvrSecurityManager(context);
        }

        return securityManager;
    }

    public static DpvrSecurityManager getInstance(){
        return securityManager;
    }

    /**
     * 修改ADB配置
     * @param enable
     */
    public void enableADB(boolean enable){
        if(contentResolver != null) {
            // true writes 1 and false writes 0; writing this setting needs the
            // WRITE_SECURE_SETTINGS permission, or putInt throws SecurityException.
            Settings.Global.putInt(contentResolver,Settings.Global.ADB_ENABLED,enable? 1 : 0);
        }
    }

    /**
     * 是否允许安装APP
     * @param enable
     */
    public void enableInstallApk(boolean enable){
        // The value is inverted because the key is a lock: allowing installs writes 0 and
        // forbidding them writes 1.
        int value = enable? 0 : 1;
        if(contentResolver != null) {
            Settings.Secure.putInt(contentResolver,APP_LOCK,value);
        }
    }

}
