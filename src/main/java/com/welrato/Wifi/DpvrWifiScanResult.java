/*
 * Plain serializable holder for one scanned Wi-Fi network, with public fields and no behavior of
 * its own.
 */
package com.welrato.Wifi;

import java.io.Serializable;

/**
 * WIFI扫描结果
 */

public class DpvrWifiScanResult implements Serializable {
	public String SSID;
	public String BSSID;
	/**
	 * capabilities lists the security schemes as ScanResult gives them; level is the signal
	 * strength in dBm.
	 */
	public String capabilities;
	public int level;
}
