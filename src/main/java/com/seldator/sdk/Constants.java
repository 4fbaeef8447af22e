/*
 * Holds the fixed keys, names, addresses and user-facing text that the SDK's update and
 * licence-check code share. The class is never instantiated. Its static initializer picks the UI
 * strings once, when the class is first loaded, from the default locale of that moment. A locale
 * change later in the process doesn't refresh them. DirectInstallTask reads the update URL, the
 * JSON keys, the download file name and the silent-installer action from here.
 */
package com.seldator.sdk;

import java.util.Locale;

class Constants {

    public final static String MD_APP_ID = "DPN_DEVELOPER_APP_ID";
    public final static String MD_DEVELOPER_ID = "DPN_DEVELOPER_ID";
    
    /**
     * DirectInstallTask.parseJson looks up updateMessage, url and versionCode under these keys. If
     * any of them is missing, a JSONException is thrown and logged, and nothing is downloaded.
     */
    public final static String APK_FORCE_UPDATE = "forceUpdate";
    public final static String APK_VERSION_CODE = "versionCode";
    public final static String APK_DOWNLOAD_URL = "url";
    public final static String APK_UPDATE_CONTENT = "updateMessage";
    public final static int SDK_VERSION_CODE = 21;
    public final static String TAG = "UpdateChecker";
    /**
     * Fixed file name, not a path. Where it is resolved is left to the code that reads it.
     */
    public final static String DEBUG_FILE_NAME = "sdkdebug.json";
    public final static String APP_NAME = "com.seldator.sdk.manager";
    public final static String CLASS_NAME = "com.seldator.sdk.manager.MainActivity";
    public final static String PACKAGE_NAME = "com.seldator.sdk.manager";
    /**
     * File name under the external storage root. getFileFromServer writes the APK to this name and
     * the silent-install path points at it. Each download replaces the file left by the last one.
     */
    public final static String DOWNLOAD_APP_NAME = "seldator_sdk.apk";
    public final static String LOAD_NAME = "com.seldator.sdk.manager.ApiLoader";
    public final static String LOAD_METHOD_NAME = "load";
    public final static String SDK_ADDRESS = "http://developer.sdk-vendor.example/sdk/";
    
    // server debug
    public final static String SERVER_DEBUG_FLAG = "serverdebug";
    public final static int SERVER_DEBUG_TEST = 1;
    public final static int SERVER_DEBUG_PRERELEASE = 2;


    // url
    public final static String UPDATE_URL_NORMAL = "http://updates.sdk-vendor.example/update.json";
    public final static String UPDATE_URL_TEST = "http://updates.sdk-vendor.example/update_test.json";
    /**
     * Unlike the other URLs this field is not final, so it can be switched to UPDATE_URL_TEST at
     * run time. doInBackground reads it only when the task runs, so any switch must happen before
     * execute is called.
     */
    public static String UPDATE_JSON_URL = UPDATE_URL_NORMAL;
    
    // direct install status strings
    public static String LOAD_UPDATE_INFO_STRING;
    /**
     * Like the other text fields below, this has no initializer and gets its value only from
     * ChangeToLocale during class loading.
     */
    public static String DOWNLOAD_SDK_STRING;
    public static String NO_SDK_TITLE_STRING;
    public static String NO_SDK_MSG1_STRING;
    public static String NO_SDK_MSG2_STRING;
    public static String NO_SDK_OK_STRING;
    public static String NET_CON_TITLE_STRING;
    public static String NET_CON_MSG_STRING;
    public static String NET_CON_OK_STRING;
    public static String NET_CON_CANCEL_STRING;
    
    // validation status strings
    public static String VERIFY_FAIL_STRING;
    /**
     * Messages for the licence-verification results. ChangeToLocale assigns them in the same way
     * as the install strings above.
     */
    public static String VERIFY_NO_NETWORK_STRING;
    public static String VERIFY_GET_SYSTEM_TIME_ERROR;
    
    public static String VERIFY_MISSING_PARAMETER_STRING;
    public static String VERIFY_GAME_NOT_FOUND_STRING;
    public static String VERIFY_NOT_PURCHASED_STRING;
    public static String VERIFY_EXCEED_NUMBER_OF_DEVICE_STRING;
    public static String VERIFY_SYSTEM_BUSY_STRING;
    public static String VERIFY_LICENSE_KEY_EXPIRED_SPECIAL_STRING;
    public static String VERIFY_LICENSE_KEY_EXPIRED_DEVELOP_STRING;
    public static String VERIFY_NOT_LOG_IN_STRING;
    public static String VERIFY_MISSING_APPID_OR_DEVID_STRING;
    
    // update service
    public static String SILENT_INSTALLER_SERVICE_ACTION_NAME = "com.seldator.sdk.manager.InstallService";
    
    
    static {
        // Runs after all the field initializers above, because it comes after them in the class
        // text. By the time any other class can read a string field, the field has already been
        // assigned here.
        ChangeToLocale();
    }
    
    /**
     * Only the language part of the locale is compared, so for example zh_CN and zh_TW both get
     * the Chinese strings, and en_US and en_GB the English ones. For any other language no branch
     * matches, and every text field is left null.
     */
    private static void ChangeToLocale() {
        String language = Locale.getDefault().getLanguage();
        if(language.equals("zh")) {
            LOAD_UPDATE_INFO_STRING = "加载更新文件";
            DOWNLOAD_SDK_STRING = "正在下载SDK";
            NO_SDK_TITLE_STRING = "更新SDK";
            NO_SDK_MSG1_STRING = "点击确定，将转到官网\n手动下载安装SDK";
            NO_SDK_MSG2_STRING = "点击确定，下载并安装SDK";
            NO_SDK_OK_STRING = "确定";
            NET_CON_TITLE_STRING = "网络断开";
            NET_CON_MSG_STRING = "没有网络，请链接网";
            NET_CON_OK_STRING = "好的";
            NET_CON_CANCEL_STRING = "下一次";
            
            VERIFY_FAIL_STRING = "证书验证失败";
            VERIFY_NO_NETWORK_STRING = "请连接网络";
            VERIFY_GET_SYSTEM_TIME_ERROR = "获得系统时间失败";
            
            VERIFY_MISSING_PARAMETER_STRING = "缺少参数";
            VERIFY_GAME_NOT_FOUND_STRING = "游戏不存在或者下线";
            VERIFY_NOT_PURCHASED_STRING = "您尚未购买该游戏";
            VERIFY_EXCEED_NUMBER_OF_DEVICE_STRING = "超出设备数量限制";
            VERIFY_SYSTEM_BUSY_STRING = "系统繁忙";
            VERIFY_LICENSE_KEY_EXPIRED_SPECIAL_STRING = "游戏超期";
            VERIFY_LICENSE_KEY_EXPIRED_DEVELOP_STRING = "请重新获得开发者证书";
            VERIFY_NOT_LOG_IN_STRING = "请绑定账号";
            VERIFY_MISSING_APPID_OR_DEVID_STRING = "缺少developer id或 app id";
            
        } else if (language.equals("en")){
            LOAD_UPDATE_INFO_STRING = "Load update info";
            DOWNLOAD_SDK_STRING = "Download the SDK";
            NO_SDK_TITLE_STRING = "Updating SDK";
            NO_SDK_MSG1_STRING = "App has not rights to download apk\n you should manually download and install the SDK";
            NO_SDK_MSG2_STRING = "Press OK，download and install the SDK";
            NO_SDK_OK_STRING = "OK";
            NET_CON_TITLE_STRING = "No Network";
            NET_CON_MSG_STRING = "Please link network connection ";
            NET_CON_OK_STRING = "OK";
            NET_CON_CANCEL_STRING = "Cancel";
            
            VERIFY_FAIL_STRING = "Invalid Certificate";
            VERIFY_NO_NETWORK_STRING = "Please check network connection";
            VERIFY_GET_SYSTEM_TIME_ERROR = "Cannot get system time";
            
            VERIFY_MISSING_PARAMETER_STRING = "Missing parameter";
            VERIFY_GAME_NOT_FOUND_STRING = "Game not found";
            VERIFY_NOT_PURCHASED_STRING = "You have not purchased this game";
            VERIFY_EXCEED_NUMBER_OF_DEVICE_STRING = "Exceeds number of device";
            VERIFY_SYSTEM_BUSY_STRING = "System busy";
            VERIFY_LICENSE_KEY_EXPIRED_SPECIAL_STRING = "The trial period is over";
            VERIFY_LICENSE_KEY_EXPIRED_DEVELOP_STRING = "Please get the developer certificate";
            VERIFY_NOT_LOG_IN_STRING = "Please bind your account";
            VERIFY_MISSING_APPID_OR_DEVID_STRING = "Missing developer id or app id";
        }
    }
}
