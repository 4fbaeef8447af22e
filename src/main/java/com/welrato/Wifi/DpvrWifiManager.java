/*
 * Wraps the platform Wi-Fi and connectivity services behind one lazily created, process-wide
 * instance. It reports Wi-Fi state, signal strength, scan results, saved networks and the MAC
 * address, either as values or as fastjson strings, and it connects to or forgets networks.
 * Callers add callbacks with registerWifiReceiver. The first call registers a single broadcast
 * receiver, whose onReceive passes Wi-Fi state, network state and RSSI events to every callback in
 * a shared list. unRegisterConnectionChangeReceiver removes both the receiver and the list.
 * Connecting builds a WifiConfiguration from an SSID, a password and a WIFICIPHER_* mode, disables
 * the other saved networks and enables the new one; the static-IP path then sets the IP assignment
 * through reflection on hidden platform classes.
 */
package com.welrato.Wifi;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.welrato.DeviceManager.DpvrDeviceManager;
import com.welrato.DeviceManager.PluginCallback;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DpvrWifiManager {


    /**
     * Mode codes taken by connectWifi and connectStaticIpWifi and switched on in createWifiInfo.
     * WIFICIPHER_INVALID, or any other value, reaches the default branch, which leaves only the
     * quoted SSID set and every allowed-algorithm set cleared.
     */
    public final static int WIFICIPHER_WEP  = 0;
    public final static int WIFICIPHER_WPA  = 1;
    public final static int WIFICIPHER_NOPASS  = 2;
    public final static int WIFICIPHER_INVALID  = 3;

    /**
     * Platform Wi-Fi state codes repeated here, so callers of getWifiState and onWifiStateChange
     * can compare against them without importing WifiManager.
     */
    public final static int WIFI_STATE_DISABLING = WifiManager.WIFI_STATE_DISABLING;
    public final static int WIFI_STATE_DISABLED  = WifiManager.WIFI_STATE_DISABLED;
    public final static int WIFI_STATE_ENABLING  = WifiManager.WIFI_STATE_ENABLING;
    public final static int WIFI_STATE_ENABLED   = WifiManager.WIFI_STATE_ENABLED;
    public final static int WIFI_STATE_UNKNOWN   = WifiManager.WIFI_STATE_UNKNOWN;

    private static final String TAG = "Wireless-WifiInterface";
    /**
     * Number of levels passed to calculateSignalLevel, so getWifiStrength returns a level from 0
     * to 4.
     */
    private static final int WIFI_SEPERATER_COUNT = 5;
    /**
     * Declared volatile so the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile DpvrWifiManager mDpvrWifiManager;
    /**
     * Starting value in getMacAddress, kept when no wlan0 interface is found. getMacAddr also
     * returns it when the sysfs file cannot be read.
     */
    private final String defaultMacAddress = "02:00:00:00:00:00";
    private final String NONE_SSID = "<unknown ssid>";
    private Context mContext;
    private WifiManager mWifiManager;
    private BroadcastReceiver mWifiBroadcastReceiver = null;
    /**
     * Cached connectivity flag, written both by isNetworkAvailable and by the CONNECTIVITY_ACTION
     * branch of the receiver.
     */
    private boolean isNetworkAvailable = false;
    /**
     * Callbacks are notified in the order they were added. The same callback added twice is called
     * twice for every event.
     */
    private List<PluginCallback.WifiCallback> callbackList = new ArrayList<>();
    /**
     * Ensures only one broadcast receiver is registered, however many callbacks are added;
     * unRegisterConnectionChangeReceiver resets it.
     */
    private boolean isRegistered = false;

    /**
     * Stores the context used later to register the receiver. Wi-Fi is switched on unless it is
     * already enabled or enabling.
     */
    private DpvrWifiManager(Context context) {
        mContext = context;
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        if(!mWifiManager.isWifiEnabled() && mWifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLING) {
            mWifiManager.setWifiEnabled(true);
        }
    }

    /**
     * Only the context from the first call is kept; contexts passed on later calls are ignored.
     */
    public static DpvrWifiManager getInstance(Context context) {
        if (mDpvrWifiManager == null) {
            synchronized (DpvrWifiManager.class) {
                if (mDpvrWifiManager == null) {
                    mDpvrWifiManager = new DpvrWifiManager(context);
                }
            }
        }
        return mDpvrWifiManager;
    }

    /**
     * 是否连接到互联网
     *
     * @param context 上下文
     * @return true连接, false无连接
     */
    public boolean isNetworkAvailable(Context context) {
        // Any connected active network counts, not only Wi-Fi. A missing ConnectivityManager
        // returns false and leaves the cached field unchanged.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        isNetworkAvailable = (networkInfo != null && networkInfo.isConnected());
        Log("isNetworkAvailable = " + isNetworkAvailable);
        return isNetworkAvailable;
    }

    /**
     * The callback is added even when the receiver is already registered. A null callback is
     * skipped, but it still triggers the first registration.
     */
    public void registerWifiReceiver(Context context, PluginCallback.WifiCallback callback) {
        if (callback != null) {
            callbackList.add(callback);
        }
        if (isRegistered) {
            return;
        }
        // Registers on mContext, the context captured by getInstance, rather than on the context
        // passed in here.
        wifiConnectionChangeReceiver();
        isRegistered = true;
        Log("registerWifiReceiver");
    }

    /**
     * 注册WiFi状态
     */
    private void wifiConnectionChangeReceiver() {
        // Listens for five actions. SCAN_RESULTS_AVAILABLE_ACTION has no branch in onReceive, so
        // scan results are read only through getScanResults.
        IntentFilter netStateChangedFilter = new IntentFilter();
        netStateChangedFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        netStateChangedFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        netStateChangedFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        netStateChangedFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        netStateChangedFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        String[] permissionList = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        // The receiver is kept in a field so unRegisterConnectionChangeReceiver can remove this
        // same object.
        mWifiBroadcastReceiver = new WifiConnectionChangeReceiver();
        mContext.registerReceiver(mWifiBroadcastReceiver, netStateChangedFilter);
    }

    /**
     * Any exception from unregistering is printed and swallowed. State is still reset, so the next
     * registerWifiReceiver registers afresh. Clearing the list means every earlier caller must add
     * its callback again.
     */
    public void unRegisterConnectionChangeReceiver() {
        try {
            if (mContext != null && mWifiBroadcastReceiver != null) {
                mContext.unregisterReceiver(mWifiBroadcastReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        isRegistered = false;
        callbackList.clear();
        Log("unRegisterConnectionChangeReceiver");
    }

    /**
     * 监听WIFI信号
     */
    class WifiConnectionChangeReceiver extends BroadcastReceiver {
        /**
         * Dispatches on the intent action and forwards each event to every callback in the list.
         * CONNECTIVITY_ACTION only refreshes the cached flag and notifies no callback.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                // A missing extra yields -1, which is forwarded to the callbacks unchanged.
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
                Log("WIFI_STATE_CHANGED_ACTION  received,  wifiState = " + wifiState + "   callback size = " + callbackList.size());

                for (int i = 0; i < callbackList.size(); i++) {
                    callbackList.get(i).onWifiStateChange(wifiState);
                    Log("wifiState = " + wifiState);
                }
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                Parcelable parcelableExtra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                String bssid = intent.getStringExtra(WifiManager.EXTRA_BSSID);

                // With no WifiInfo or an empty BSSID, callbacks receive an empty SSID, the
                // intent's BSSID or an empty string, and the ordinal of DISCONNECTED, which is 4
                // in NetworkInfo.State.
                if (wifiInfo == null || TextUtils.isEmpty(wifiInfo.getBSSID())) {
                    Log("NETWORK_STATE_CHANGED_ACTION  recived, wifiInfo == null, return ");

                    for (int i = 0; i < callbackList.size(); i++) {
                        callbackList.get(i).onNetworkStateChange("",
                                TextUtils.isEmpty(bssid) ? "" : bssid, NetworkInfo.State.DISCONNECTED.ordinal());
                    }

                    return;
                }
                // WifiInfo reports a UTF-8 SSID wrapped in double quotes, and it is passed on in
                // that form.
                String ssid = wifiInfo.getSSID();
                // Callbacks are notified only when the NetworkInfo extra is present. The state
                // goes out as an ordinal; CONNECTED, for example, is sent as 1.
                if (parcelableExtra != null) {
                    NetworkInfo state = (NetworkInfo) parcelableExtra;
                    NetworkInfo.State wifiState = state.getState();
                    Log("NETWORK_STATE_CHANGED_ACTION received , state = " + wifiState.ordinal() + "  ssid = " + ssid + "  bssid = " + bssid + " callback.size = " + callbackList.size());
                    for (int i = 0; i < callbackList.size(); i++) {
                        callbackList.get(i).onNetworkStateChange(ssid, bssid, wifiState.ordinal());
                        Log("state = " + wifiState.ordinal() + "  ssid = " + ssid + "  bssid = " + bssid);
                    }

                    if (wifiState != NetworkInfo.State.DISCONNECTED && wifiState == NetworkInfo.State.CONNECTED) {

                    }
                }
            } else if (WifiManager.RSSI_CHANGED_ACTION.equals(action)) {
                WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                // The platform's RSSI intent carries no WifiInfo: the connected network's is taken
                // then. Events without an SSID reach no callback. rssi is -1 when the intent
                // carries no value.
                if (wifiInfo == null) {
                    wifiInfo = mWifiManager.getConnectionInfo();
                }
                if (wifiInfo == null || TextUtils.isEmpty(wifiInfo.getSSID())) {
                    Log("RSSI_CHANGED_ACTION  wifiInfo == null, return ");
                    return;
                }
                String ssid = wifiInfo.getSSID();
                int rssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, -1);
                Log("RSSI_CHANGED_ACTION received, rssi = " + rssi + "   ssid = " + ssid);

                // Every callback gets the SSID and the raw RSSI value in dBm.
                for (int i = 0; i < callbackList.size(); i++) {
                    callbackList.get(i).onRssi(ssid, rssi);
                    Log("rssid" + rssi + "  ssid = " + ssid);
                }
            } else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // Looks at whichever network is active, so an active network of another type also
                // sets the flag to true.
                ConnectivityManager connectivityManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
                if (activeNetInfo != null) {
                    isNetworkAvailable = activeNetInfo.isConnected();
                } else {
                    isNetworkAvailable = false;
                }
            }
        }
    }

    /**
     * 获取WIFI连接强度：0~4
     *
     * @param context 上下文
     * @return int
     */
    public int getWifiStrength(Context context) {
        // Uses the WifiManager from the given context rather than mWifiManager. A null context or
        // a missing WifiInfo returns 0.
        WifiInfo wifiInfo;
        int wifiStrength = 0;
        if (context != null) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                wifiStrength = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), WIFI_SEPERATER_COUNT);
            }
        }
        Log("getWifiStrength = " + wifiStrength);
        return wifiStrength;
    }

    /**
     * 设置wifi开关
     *
     * @param enable 是否打开
     */
    public boolean setWifiEnabled(boolean enable) {
        // Returns true without a platform call when Wi-Fi is already on and enable is requested.
        // While Wi-Fi is off, a request to disable returns false. While the state is ENABLING or
        // DISABLING, the method also returns false and makes no call.
        Log("setWifiEnable = " + enable);
        if (mWifiManager != null) {
            if (mWifiManager.isWifiEnabled()) {
                if (!enable) {
                    return mWifiManager.setWifiEnabled(false);
                }
                return true;
            } else {
                if (mWifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLING) {
                    if (mWifiManager.getWifiState() != WifiManager.WIFI_STATE_DISABLING) {
                        if (enable && mWifiManager.setWifiEnabled(true))
                            return true;
                    }
                }
            }
        }
        return false;
    }

    public int getWifiState() {
        // DISABLED is reported when no WifiManager is available.
        int wifiState = WifiManager.WIFI_STATE_DISABLED;
        if (mWifiManager != null) {
            wifiState = mWifiManager.getWifiState();
        }
        Log("getWifiState = " + wifiState);
        return wifiState;
    }

    /**
     * 是否已经打开WIFI
     *
     * @return true打开，false没打开
     */
    public boolean isWifiEnabled() {
        boolean isOpenWifi = false;
        if (mWifiManager != null) {
            isOpenWifi = mWifiManager.isWifiEnabled();
        }
        Log("isWifiEnabled = " + isOpenWifi);
        return isOpenWifi;
    }

    /**
     * 获取已配置的WIFI
     */
    public String getConfiguredWifi() {
        // Copies selected fields of each saved network into DpvrWifiConfiguration and serializes
        // the list with fastjson. An empty or null list yields a fixed message rather than JSON,
        // so callers must check for it. The result is empty when there is no WifiManager.
        String jsonStr = "";
        if (mWifiManager != null) {
            List<WifiConfiguration> configuredNetworks = mWifiManager.getConfiguredNetworks();
            List<DpvrWifiConfiguration> dpvrWifiConfigurations = new ArrayList<>();
            // The list is null while Wi-Fi is off.
            for (int i = 0; configuredNetworks != null && i < configuredNetworks.size(); i++) {
                DpvrWifiConfiguration dpvrWifiConfiguration = new DpvrWifiConfiguration();
                WifiConfiguration config = configuredNetworks.get(i);
                dpvrWifiConfiguration.SSID = config.SSID;
                dpvrWifiConfiguration.networkId = config.networkId;
                dpvrWifiConfiguration.BSSID = config.BSSID;
                dpvrWifiConfiguration.preSharedKey = config.preSharedKey;
                dpvrWifiConfiguration.status = config.status;
                dpvrWifiConfiguration.wepKeys = config.wepKeys;
                dpvrWifiConfiguration.hiddenSSID = config.hiddenSSID;
                dpvrWifiConfigurations.add(dpvrWifiConfiguration);
            }
            if(dpvrWifiConfigurations.isEmpty()) {
                jsonStr = "null wifi list, pls check wifi connection state";
            } else {
                jsonStr = JSON.toJSONString(dpvrWifiConfigurations);
            }
            Log("WifiConfiguration : " + jsonStr);
        }
        return jsonStr;
    }

    /**
     * 获取已连接的WiFi SSID
     *
     * @param context 上下文
     */
    public String getConnectedWifiSSID(Context context) {
        // Returns an empty string unless some network is connected. The name comes from the extra
        // info of the TYPE_WIFI NetworkInfo, so it is in whatever form that field holds.
        if (!isNetworkAvailable(context)) {
            Log.d(TAG, "network disconnect");
            return "";
        }
        ConnectivityManager connectManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netWifi = connectManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        String ssid = netWifi.getExtraInfo();
        if (ssid == null) {
            Log("ssid is null");
            return "";
        }
        Log("getConnectedWifiSSID = " + ssid);
        return ssid;
    }

    public boolean startScan() {
        Log("startScan WifiList");
        if (mWifiManager != null) {
            // The return value only says whether the platform accepted the request. Results come
            // later and are read through getScanResults.
            return mWifiManager.startScan();
        }

        return false;
    }

    public String getScanResults() {
        String jsonStr = "";
        if (mWifiManager != null) {
            // An empty scan list is serialized as an empty JSON array. The result is an empty
            // string only when there is no WifiManager.
            List<ScanResult> scanResults = mWifiManager.getScanResults();
            List<DpvrWifiScanResult> dpvrWifiScanResults = new ArrayList<>();
            Log("getScanResult = " + scanResults.size());
            for (int i = 0; i < scanResults.size(); i++) {
                DpvrWifiScanResult dpvrscanResults = new DpvrWifiScanResult();
                ScanResult scanResult = scanResults.get(i);
                dpvrscanResults.BSSID = scanResult.BSSID;
                dpvrscanResults.SSID = scanResult.SSID;
                dpvrscanResults.capabilities = scanResult.capabilities;
                dpvrscanResults.level = scanResult.level;
                dpvrWifiScanResults.add(dpvrscanResults);
            }
            jsonStr = JSON.toJSONString(dpvrWifiScanResults);
        }
        Log("getScanResult = " + jsonStr);
        return jsonStr;
    }

    /**
     * 获取mac地址
     */
    public String getMacAddress() {
        // Looks for the interface named wlan0, ignoring case, and returns an empty string at once
        // if it has no hardware address. Each byte is formatted as two hex digits joined by
        // colons, then lowercased. getMacAddr is used only when that string is empty, meaning a
        // zero-length address. If no wlan0 exists, the default value is returned.
        String macAddress = defaultMacAddress;
        try {
            List<NetworkInterface> list = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : list) {
                if (!networkInterface.getName().equalsIgnoreCase("wlan0")) {
                    continue;
                }
                byte[] macBytes = networkInterface.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    res1.append(Integer.toHexString(b & 0xFF) + ":");
                }

                StringBuilder res = new StringBuilder();
                for (int i = 0; i < macBytes.length; i++) {
                    // For a Byte argument, %02X prints the unsigned 8-bit value, so byte -85
                    // prints as AB; no colon follows the last byte.
                    res.append(String.format("%02X%s", macBytes[i], (i < macBytes.length - 1) ? ":" : ""));
                }
                macAddress = res.toString().toLowerCase();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(macAddress)) {
            macAddress = getMacAddr();
        }
        Log("getMacAddress = " + macAddress);
        return macAddress;
    }

    /**
     * Reads the whole file in chunks of up to 1024 chars and returns its text unchanged, including
     * any trailing newline.
     */
    private String loadFileAsString(String fileName) throws IOException {
        StringBuffer buffer = new StringBuffer(1000);
        BufferedReader in = new BufferedReader(new FileReader(fileName));
        char[] tmp = new char[1024];
        int nrRead = 0;
        while ((nrRead = in.read(tmp)) != -1) {
            buffer.append(String.valueOf(tmp, 0, nrRead));
        }
        in.close();
        return buffer.toString();
    }

    private String getMacAddr() {
        String macAddress = defaultMacAddress;
        try {
            // The first 17 characters hold six two-digit hex pairs and five colons (6*2+5), which
            // drops the trailing newline. Shorter content raises StringIndexOutOfBoundsException,
            // which only an IOException catch here does not handle.
            macAddress = loadFileAsString("/sys/class/net/wlan0/address").toUpperCase().substring(0, 17);
        } catch (IOException e) {
            e.printStackTrace();
            macAddress = defaultMacAddress;
        }
        Log("getMacAddr  ***  getMacAddress : " + macAddress);
        return macAddress;
    }

    /**
     * Returns null without a WifiManager. The allowed-algorithm bit sets are cleared first, so
     * only the bits chosen for the mode remain set.
     */
    private WifiConfiguration createWifiInfo(String SSID, String password, int type) {
        if (mWifiManager == null) {
            return null;
        }
        WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.allowedAuthAlgorithms.clear();
        wifiConfig.allowedGroupCiphers.clear();
        wifiConfig.allowedKeyManagement.clear();
        wifiConfig.allowedPairwiseCiphers.clear();
        wifiConfig.allowedProtocols.clear();

        // WifiConfiguration expects a literal network name wrapped in double quotes; isExsits
        // compares against this same quoted form.
        wifiConfig.SSID = "\"" + SSID + "\"";
        switch (type) {
            case WIFICIPHER_WEP:
                if (password != null && password.length() != 0) {
                    // A key of 10, 26 or 58 hex digits is stored raw; any other text is quoted as
                    // ASCII. For example, 0123456789 stays bare and abcde becomes "abcde". A null
                    // or empty password sets no key.
                    if (isHexWepKey(password)) {
                        wifiConfig.wepKeys[0] = password;
                    } else {
                        wifiConfig.wepKeys[0] = "\"" + password + "\"";
                    }
                }
                wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                wifiConfig.wepTxKeyIndex = 0;
                break;
            case WIFICIPHER_WPA:
                // The passphrase is quoted as ASCII; a null password becomes the text null inside
                // quotes.
                wifiConfig.preSharedKey = "\"" + password + "\"";
                // hiddenSSID makes the platform probe for this SSID by name, so networks that do
                // not broadcast their name can still be found.
                wifiConfig.hiddenSSID = true;
                wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                wifiConfig.status = WifiConfiguration.Status.ENABLED;
                break;
            case WIFICIPHER_NOPASS:
                wifiConfig.hiddenSSID = true;
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
            default:
                break;
        }
        return wifiConfig;
    }

    /**
     * 连接到指定的wifi
     *
     * @param SSID     wifi昵称
     * @param password 连接密码
     * @param mode     wifi连接模式
     * @return true连接请求发生
     */
    public boolean connectWifi(String SSID, String password, int mode) {
        // The result is enableNetwork's result, which means the request was accepted, not that the
        // link came up. If addNetwork fails, it returns -1 and enableNetwork(-1) then fails.
        Log("connectWif   ssid = " + SSID + "   type = " + mode);
        if (mWifiManager == null) {
            return false;
        }
        // An earlier entry with the same quoted SSID is removed first, so the list fetched next no
        // longer holds it and only one entry for this SSID exists.
        WifiConfiguration wifiInfo = isExsits(SSID);
        if (wifiInfo != null) {
            mWifiManager.removeNetwork(wifiInfo.networkId);
        }
        List<WifiConfiguration> existingConfigs = mWifiManager.getConfiguredNetworks();
        // Every saved network is disabled, so the one added below is the only enabled candidate.
        // The list is null while Wi-Fi is off.
        if (existingConfigs != null) {
            for (WifiConfiguration existingConfig : existingConfigs) {
                mWifiManager.disableNetwork(existingConfig.networkId);
            }
        }
        WifiConfiguration cfg = createWifiInfo(SSID, password, mode);
        if (cfg != null) {
            int netId = mWifiManager.addNetwork(cfg);
            boolean b = mWifiManager.enableNetwork(netId, true);
            return b;
        }
        return false;
    }

    /**
     * 连接指定静态ip的WIFI
     *
     * @param SSID     wifi昵称
     * @param password 连接密码
     * @param mode     wifi连接模式
     * @param prefix   子网掩码
     * @param staticIp 静态ip
     * @param gateway  网关gateway
     * @param dns      dns
     */
    public boolean connectStaticIpWifi(String SSID, String password, int mode, int prefix, String staticIp, String gateway, String dns) {
        // Follows connectWifi's steps, then calls reconnect. IP settings are applied only when
        // both enable and reconnect succeed, and any exception from that step is printed and
        // swallowed. The result therefore reflects only the enable and reconnect calls.
        if (mWifiManager == null) {
            return false;
        }
        WifiConfiguration wifiInfo = isExsits(SSID);
        if (wifiInfo != null) {
            mWifiManager.removeNetwork(wifiInfo.networkId);
        }
        List<WifiConfiguration> existingConfigs = mWifiManager.getConfiguredNetworks();
        if (existingConfigs != null) {
            for (WifiConfiguration existingConfig : existingConfigs) {
                mWifiManager.disableNetwork(existingConfig.networkId);
            }
        }
        WifiConfiguration cfg = createWifiInfo(SSID, password, mode);
        if (cfg != null) {
            int netId = mWifiManager.addNetwork(cfg);
            boolean b = mWifiManager.enableNetwork(netId, true);
            boolean reconnect = mWifiManager.reconnect();
            if (b && reconnect) {
                try {
                    // An empty or null staticIp selects DHCP; otherwise staticIp, prefix, gateway
                    // and dns are all used.
                    connetWifi(cfg, prefix, staticIp, gateway, dns);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return b && reconnect;
        }
        return false;
    }

    /**
     * 断开当前连接的WiFi
     *
     * @return true断开请求执行成功
     */
    public boolean disconnectWifi() {
        // Disables the current network ID so it is not picked again automatically, then
        // disconnects; the result is disconnect's result.
        Log("disconnectWifi");
        if (mWifiManager != null) {
            WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                int id = wifiInfo.getNetworkId();
                mWifiManager.disableNetwork(id);
                Log("disconnectWifi  ssid = " + wifiInfo.getSSID());
                boolean success = mWifiManager.disconnect();
                return success;
            }
        }
        return false;
    }

    /**
     * Compares the SSID exactly as stored, so callers must pass the quoted form, such as "Home"
     * with its quotes, unlike connectWifi, which adds quotes. Each match also drops the current
     * connection and saves the configuration.
     */
    public void removeWifiBySsid(String SSID) {
        Log("remove ssid = " + SSID);
        if (mWifiManager == null || SSID == null || "".equals(SSID)) {
            return;
        }

        List<WifiConfiguration> existingConfigs = mWifiManager.getConfiguredNetworks();
        if (existingConfigs == null) {
            return;
        }
        for (WifiConfiguration existingConfig : existingConfigs) {
            Log("do remove WiFi:" + existingConfig.SSID);
            if (existingConfig != null && existingConfig.SSID.equals(SSID)) {
                mWifiManager.disableNetwork(existingConfig.networkId);
                mWifiManager.disconnect();
                mWifiManager.removeNetwork(existingConfig.networkId);
                mWifiManager.saveConfiguration();
            }
        }
    }

    /**
     * 查看以前是否也配置过这个网络
     *
     * @param SSID SSID
     * @return 配置信息
     */
    private WifiConfiguration isExsits(String SSID) {
        if (mWifiManager == null) {
            return null;
        }
        List<WifiConfiguration> existingConfigs = mWifiManager.getConfiguredNetworks();
        if (existingConfigs != null) {
            for (WifiConfiguration existingConfig : existingConfigs) {
                if (existingConfig.SSID.equals("\"" + SSID + "\"")) {
                    return existingConfig;
                }
            }
        }
        return null;
    }

    /**
     * Each hex digit carries 4 bits, so 10, 26 and 58 digits give 40-, 104- and 232-bit keys; any
     * other length is treated as ASCII.
     */
    private static boolean isHexWepKey(String wepKey) {
        final int len = wepKey.length();
        if (len != 10 && len != 26 && len != 58) {
            return false;
        }
        return isHex(wepKey);
    }

    /**
     * Scans from the last character and accepts digits and either case of A to F. An empty string
     * returns true, but isHexWepKey never passes one.
     */
    private static boolean isHex(String key) {
        for (int i = key.length() - 1; i >= 0; i--) {
            final char c = key.charAt(i);
            if (!((c >= '0' && c <= '9')
                    || (c >= 'A' && c <= 'F')
                    || (c >= 'a' && c <= 'f'))) {
                return false;
            }
        }

        return true;
    }

    private void connetWifi(WifiConfiguration config, int prefix, String staticIp, String gateway, String dns) {
        try {
            // "".equals is null-safe, so null and empty both select DHCP. Reflection failures on
            // the DHCP path land in the catches below; on the static path the inner catch takes
            // every exception.
            if ("".equals(staticIp) || staticIp == null) {
                setValidIpConfiguration(mWifiManager, config);
            } else {
                try {
                    setStaticIpConfiguration(mWifiManager, config, InetAddress.getByName(staticIp), prefix,
                            InetAddress.getByName(gateway), InetAddress.getAllByName(dns));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
    }

    /**
     * 连接静态ip的WIFI
     *
     * @param manager
     * @param config
     * @param ipAddress
     * @throws ClassNotFoundException
     * @throws IllegalAccessException
     * @throws IllegalArgumentException
     * @throws InvocationTargetException
     * @throws NoSuchMethodException
     * @throws NoSuchFieldException
     * @throws InstantiationException
     */
    public void setStaticIpConfiguration(WifiManager manager, WifiConfiguration config,
                                         InetAddress ipAddress, int prefixLength, InetAddress gateway, InetAddress[] dns)
            throws ClassNotFoundException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException, NoSuchMethodException, NoSuchFieldException,
            InstantiationException {
        // First set up IpAssignment to STATIC.
        Object ipAssignment = getEnumValue("android.net.IpConfiguration$IpAssignment",
                "STATIC");
        // setIpAssignment is not public API, so it is found by reflection, with its parameter
        // class loaded by name.
        callMethod(config, "setIpAssignment",
                new String[]{"android.net.IpConfiguration$IpAssignment"},
                new Object[]{ipAssignment});

        // Then set properties in StaticIpConfiguration.
        Object staticIpConfig = newInstance("android.net.StaticIpConfiguration");
        Object linkAddress = newInstance("android.net.LinkAddress",
                new Class<?>[]{InetAddress.class, int.class},
                new Object[]{ipAddress, prefixLength});

        // Fields are looked up on the object's own class and set without setAccessible, so they
        // must already be accessible.
        setField(staticIpConfig, "ipAddress", linkAddress);
        setField(staticIpConfig, "gateway", gateway);
        // The list created by the constructor is emptied and refilled in the order of the dns
        // array.
        ArrayList dnsServers = (ArrayList) getField(staticIpConfig, "dnsServers");
        dnsServers.clear();
        for (int i = 0; i < dns.length; i++) {
            dnsServers.add(dns[i]);
        }
        callMethod(config, "setStaticIpConfiguration",
                new String[]{"android.net.StaticIpConfiguration"},
                new Object[]{staticIpConfig});
        // The edited configuration is added, its ID disabled, then enabled with every other
        // network disabled.
        int staticNetId = manager.addNetwork(config);
        manager.disableNetwork(staticNetId);
        boolean ret = manager.enableNetwork(staticNetId, true);
        Log("netId=" + staticNetId + ",flag=" + ret);
        // updateNetwork and saveConfiguration run even when debug logging is off, because the
        // message string is built before Log checks the flag.
        Log("updateNetwork=" + manager.updateNetwork(config) + ",saveConfiguration=" + manager.saveConfiguration());

        if (ret) {
            try {
                // Blocks the calling thread for 3000 ms after a successful enable; an interrupt
                // ends the wait early and is printed.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log("连接WiFi成功");
        } else {
            Log("连接WiFi失败 --IP不可用");
        }
    }

    private static Object newInstance(String className) throws ClassNotFoundException, InstantiationException, IllegalAccessException, NoSuchMethodException, IllegalArgumentException, InvocationTargetException {
        // Calls the public no-argument constructor.
        return newInstance(className, new Class<?>[0], new Object[0]);
    }

    private static Object newInstance(String className, Class<?>[] parameterTypes, Object[] initArgs) throws NoSuchMethodException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, ClassNotFoundException {
        // getConstructor finds only public constructors whose parameter types match exactly.
        return Class.forName(className)
                .getConstructor(parameterTypes)
                .newInstance(initArgs);
    }

    /**
     * 连接DHCP的WIFI
     *
     * @param manager
     * @param config
     * @throws ClassNotFoundException
     * @throws IllegalAccessException
     * @throws IllegalArgumentException
     * @throws InvocationTargetException
     * @throws NoSuchMethodException
     * @throws NoSuchFieldException
     * @throws InstantiationException
     */
    public void setValidIpConfiguration(WifiManager manager, WifiConfiguration config)
            throws ClassNotFoundException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException, NoSuchMethodException, NoSuchFieldException,
            InstantiationException {
        // First set up IpAssignment to DHCP.
        Object ipAssignment = getEnumValue("android.net.IpConfiguration$IpAssignment",
                "DHCP");
        // Same reflective call as on the static path, but with DHCP, so no StaticIpConfiguration
        // is attached.
        callMethod(config, "setIpAssignment",
                new String[]{"android.net.IpConfiguration$IpAssignment"},
                new Object[]{ipAssignment});
        // Same add, disable, enable, update and save sequence as setStaticIpConfiguration,
        // including the 3000 ms block on success.
        int staticNetId = manager.addNetwork(config);
        manager.disableNetwork(staticNetId);
        boolean ret = manager.enableNetwork(staticNetId, true);
        Log("netId=" + staticNetId + ",flag=" + ret);
        Log("updateNetwork=" + manager.updateNetwork(config) + ",saveConfiguration=" + manager.saveConfiguration());

        if (ret) {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log("连接WiFi成功");
        } else {
            Log("连接WiFi失败 --IP不可用");
        }
    }

    private static void setField(Object object, String fieldName, Object value) throws IllegalAccessException,
            IllegalArgumentException, NoSuchFieldException {
        // Only fields declared on the runtime class itself are found, not inherited ones.
        Field f = object.getClass().getDeclaredField(fieldName);
        f.set(object, value);
    }

    private static Object getField(Object object, String fieldName) throws IllegalAccessException,
            IllegalArgumentException, NoSuchFieldException {
        Field f = object.getClass().getDeclaredField(fieldName);
        // Reads a field declared on the object's own class; inherited fields are not found.
        Object out = f.get(object);
        return out;
    }

    private static Object getEnumValue(String enumClassName, String enumValue) throws ClassNotFoundException {
        // Enum.valueOf throws IllegalArgumentException when the constant name does not exist. The
        // callers' catch blocks do not list it, so it reaches connectStaticIpWifi's catch.
        Class<Enum> enumClass = (Class<Enum>) Class.forName(enumClassName);
        return Enum.valueOf(enumClass, enumValue);
    }

    private static void callMethod(Object object, String methodName, String[] parameterTypes,
                                   Object[] parameterValues)
            throws ClassNotFoundException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException, NoSuchMethodException {
        // Parameter classes are loaded with Class.forName, so primitive names such as int cannot
        // be used here.
        Class<?>[] parameterClasses = new Class<?>[parameterTypes.length];
        for (int i = 0; i < parameterTypes.length; i++) {
            parameterClasses[i] = Class.forName(parameterTypes[i]);
        }
        // getDeclaredMethod searches only the runtime class, so a method declared in a superclass
        // is not found.
        Method method = object.getClass().getDeclaredMethod(methodName, parameterClasses);
        method.invoke(object, parameterValues);
    }

    private void Log(String msg) {
        // Messages are dropped unless DpvrDeviceManager.DEBUG_ENABLE is set, but each argument has
        // already been built by the caller.
        if (!DpvrDeviceManager.DEBUG_ENABLE) {
            return;
        }
        Log.i(TAG, msg);
    }
}
