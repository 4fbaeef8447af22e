/*
 * Drives the device manager's Bluetooth methods against Robolectric's shadow adapter and devices.
 * Tests shape adapter and device state through shadows, then check the manager's return values,
 * its JSON device lists parsed with fastjson, and the order of callbacks its receiver makes for
 * delivered system broadcasts. The callback helper turns each callback into a tagged string, so
 * order and arguments are compared as one list.
 */
package com.welrato.Bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.IBluetooth;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.welrato.DeviceManager.DeviceManagerTestBase;
import com.welrato.DeviceManager.PluginCallback;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The Bluetooth jobs of DpvrDeviceManager, against the OS's adapter as Robolectric keeps it. */
public class DpvrBluetoothTest extends DeviceManagerTestBase {
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

	private BluetoothDevice device(String address, String name, int majorClass) {
		// The name and class are set on the device's shadow, the class built through
		// BluetoothClass's non-public int constructor so the major class value given here is what
		// the device reports.
		BluetoothDevice d = adapter.getRemoteDevice(address);
		shadowOf(d).setName(name);
		shadowOf(d).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
				ClassParameter.from(int.class, majorClass)));
		return d;
	}

	@Test
	public void enableStateNameAndDiscovery() {
		// The adapter starts disabled, so enabling is seen to take effect.
		shadowOf(adapter).setEnabled(false);
		assertFalse(dm.isBluetoothEnabled());
		assertTrue(dm.setBluetoothEnabled(true));
		assertTrue(dm.isBluetoothEnabled());
		assertEquals(BluetoothAdapter.STATE_ON, dm.getBluetoothState());
		// Enabling an adapter that is already on still returns true.
		assertTrue(dm.setBluetoothEnabled(true));

		assertTrue(dm.setLocalName("Headset"));
		assertEquals("Headset", dm.getLocalName());
		// An empty name is refused.
		assertFalse(dm.setLocalName(""));

		assertTrue(dm.startDiscovery());
		assertTrue(dm.isDiscovering());
		assertTrue(dm.cancelDiscovery());
		assertFalse(dm.isDiscovering());
		// Cancelling when no discovery runs still returns true.
		assertTrue(dm.cancelDiscovery());
	}

	@Test
	public void bondedAndConnectedDevicesAsJson() {
		BluetoothDevice pad = device("00:11:22:33:44:55", "Pad", 0x0500);
		shadowOf(pad).setType(BluetoothDevice.DEVICE_TYPE_LE);
		// The bonded set holds one LE device; its JSON entry keeps the name, the address and the
		// LE type.
		shadowOf(adapter).setBondedDevices(Collections.singleton(pad));
		DpvrBluetoothBondDevice bonded = JSON.parseArray(dm.getBluetoothBondedDevices(), DpvrBluetoothBondDevice.class).get(0);
		assertEquals("Pad", bonded.name);
		assertEquals("00:11:22:33:44:55", bonded.address);
		assertEquals(BluetoothDevice.DEVICE_TYPE_LE, bonded.type);

		// the adapter reports no connection: nothing listed
		assertEquals("", dm.getConnectedDevices());
		// the OS's Bluetooth service reports the adapter connected, and the pad connected
		IBluetooth service = (IBluetooth) Proxy.newProxyInstance(IBluetooth.class.getClassLoader(),
				new Class<?>[]{IBluetooth.class}, (p, m, a) -> m.getName().equals("getAdapterConnectionState")
						? BluetoothAdapter.STATE_CONNECTED : null);
		// The proxy answers getAdapterConnectionState with STATE_CONNECTED and null for everything
		// else, so any other method with a primitive return would throw NullPointerException on
		// unboxing; it replaces the adapter's internal service field, through which the connection
		// state query goes.
		ReflectionHelpers.setField(adapter, "mService", service);
		shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
		shadowOf(pad).setConnected(true);
		DpvrBluetoothBondDevice connected = JSON.parseArray(dm.getConnectedDevices(), DpvrBluetoothBondDevice.class).get(0);
		assertEquals("Pad", connected.name);
		// The entry carries DEVICE_TYPE_CLASSIC, though the device's type was set to LE.
		assertEquals(BluetoothDevice.DEVICE_TYPE_CLASSIC, connected.type);
	}

	@Test
	public void connectAndRemove() {
		List<String> bond = new ArrayList<>();
		dm.registerBluetoothReceiver(callback(bond));
		BluetoothDevice phones = device("00:11:22:33:44:66", "Phones", 0x0400);
		// createBond on this device reports success, so connecting it returns true.
		shadowOf(phones).setCreatedBond(true);
		assertTrue(dm.connectBluetoothDevice("00:11:22:33:44:66"));

		device("00:11:22:33:44:77", "Laptop", 0x0100);
		// The laptop, with no created bond, is refused and reported through the bond callback with
		// the state value 13.
		assertFalse(dm.connectBluetoothDevice("00:11:22:33:44:77"));
		assertEquals("[bond Laptop 00:11:22:33:44:77 13]", bond.toString());
		assertFalse(dm.connectBluetoothDevice(""));
		// a device never discovered: its class is not known
		assertFalse(dm.connectBluetoothDevice("00:11:22:33:44:88"));

		shadowOf(phones).setBondState(BluetoothDevice.BOND_BONDED);
		dm.removeBluetoothDevice("00:11:22:33:44:66");
		// Removing a bonded device leaves it at BOND_NONE.
		assertEquals(BluetoothDevice.BOND_NONE, phones.getBondState());
	}

	private static PluginCallback.BluetoothCallback callback(List<String> got) {
		return new PluginCallback.BluetoothCallback() {
			// Each kind of callback gets its own tag, so one list shows the order across all four.
			public void OnBtLocalStateCallback(int state) { got.add("state " + state); }
			public void OnBtLocalScanCallback(boolean discover, String json) { got.add("scan " + discover + " " + json); }
			public void OnBtDeviceBondCallback(String name, String address, int bondState) { got.add("bond " + name + " " + address + " " + bondState); }
			public void OnBtDeviceConnectionStateCallback(String name, String address, int pre, int state) {
				got.add("conn " + name + " " + pre + ">" + state);
			}
		};
	}

	@Test
	public void receiverCallbacks() {
		List<String> got = new ArrayList<>();
		dm.registerBluetoothReceiver(callback(got));
		BluetoothDevice pad = device("00:11:22:33:44:55", "Pad", 0x0500);

		// Each of the six deliveries below produces one callback, in this order.
		deliver(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		deliver(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		deliver(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, pad)
				.putExtra(BluetoothDevice.EXTRA_RSSI, (short) -40));
		deliver(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		deliver(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, pad)
				.putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
		deliver(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, pad)
				.putExtra(BluetoothAdapter.EXTRA_PREVIOUS_CONNECTION_STATE, BluetoothAdapter.STATE_CONNECTING)
				.putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_CONNECTED));
		assertArrayEquals(new String[]{"Pad"}, dm.getConnectedDeviceNameList());

		assertEquals(6, got.size());
		assertEquals("state 12", got.get(0));
		assertEquals("scan true null", got.get(1));
		// The found device's JSON carries its class as 1280, which is 0x0500.
		assertTrue(got.get(2), got.get(2).contains("\"DeviceClass\":1280"));
		// Stripping the "scan true " prefix leaves the JSON of the found device.
		DpvrBluetoothScanResult found = JSON.parseObject(got.get(2).substring("scan true ".length()), DpvrBluetoothScanResult.class);
		assertEquals("Pad", found.name);
		assertEquals(-40, found.rssi);
		assertEquals(0x0500, found.DeviceClass);
		assertEquals("scan false null", got.get(3));
		assertEquals("bond Pad 00:11:22:33:44:55 12", got.get(4));
		// STATE_CONNECTING is 1 and STATE_CONNECTED is 2, giving 1>2.
		assertEquals("conn Pad 1>2", got.get(5));

		deliver(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, pad)
				.putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_DISCONNECTED));
		// The disconnect takes the pad off the connected list and adds a seventh callback.
		assertEquals(0, dm.getConnectedDeviceNameList().length);
		dm.unregisterReceiver();
		deliver(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		// After unregisterReceiver the discovery broadcast adds nothing, so the count stays at 7.
		assertEquals(7, got.size());
	}
}
