/*
 * Serializable holder for a bonded or connected device's name, address and type.
 */
package com.welrato.Bluetooth;

import java.io.Serializable;

public class DpvrBluetoothBondDevice implements Serializable {
	public String name;
	public String address;
	public int type;
}
