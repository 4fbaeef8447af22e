/*
 * Plain serializable holder for one saved Wi-Fi network's settings, so it can be passed between
 * components; it has no behavior of its own.
 */
package com.welrato.Wifi;

import java.io.Serializable;

/**
 * 已配置的WIFI
 */

public class DpvrWifiConfiguration implements Serializable {
	public String SSID;
	public String BSSID;
	/**
	 * The values are copied as WifiConfiguration keeps them: SSID, preSharedKey and ASCII wepKeys
	 * in double quotes, status one of WifiConfiguration.Status.
	 */
	public int networkId;
	public String preSharedKey;
	public int status;
	public String[] wepKeys;
	public boolean hiddenSSID;
}
