/*
 * Serializable holder for one discovered device: name, address, signal strength and major class.
 */
package com.welrato.Bluetooth;

import java.io.Serializable;

/**
 * 蓝牙扫描结果
 */

public class DpvrBluetoothScanResult implements Serializable {
	public String name;
	public String address;
	public int rssi;
	public int DeviceClass;
}
