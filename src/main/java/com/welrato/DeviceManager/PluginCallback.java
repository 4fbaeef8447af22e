/*
 * Groups the listener interfaces that device-manager components call back into: battery level,
 * package install and uninstall results, media player state, Wi-Fi signal and state, Bluetooth
 * state, scan, bond and connection changes, a home-key double click, and update availability. The
 * class holds no state, and callers implement only the interfaces they need.
 */
package com.welrato.DeviceManager;

public class PluginCallback {

    public interface BatteryCallback{
        public void OnBatteryLevel(int level, int Scale);
    }

    public interface PackageInstallCallback{
        public void OnSuccess(String pkgName, String path);
        public void OnError(String pkgName, int i);
    }

    public interface PackageUninstallCallback{
        public void OnSuccess(String pkgName);
        public void OnError(String pkgName, int i);
    }

    public interface MediaPlayerCallback{
        public void OnMediaPlayerState(String cmd, String curplayer);
    }

    public interface WifiCallback {
        public void onRssi(String ssid, int rssi);
        public void onNetworkStateChange(String ssid, String message, int state);
        public void onWifiStateChange(int state);
    }

    public interface BluetoothCallback{
        public void OnBtLocalStateCallback(int state);
        public void OnBtLocalScanCallback(boolean discover,String address);
        public void OnBtDeviceBondCallback(String name, String address, int bondState);
        public void OnBtDeviceConnectionStateCallback(String name, String address, int profile, int state);

    }

    public interface KeyCodeEvent{
        public void OnDoubleClickHomeKey();
    }

    public interface FotaUpdateCallback {
        /**
         * FotaUpdateReceiver calls this with true when the update-available broadcast arrives; the
         * boot-complete reset does not call it.
         */
        public void OnQueryUpdate(boolean newVersion);
    }
}
