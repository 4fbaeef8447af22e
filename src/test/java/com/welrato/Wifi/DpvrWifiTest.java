/*
 * Tests the Wi-Fi jobs of the device manager against Robolectric's shadow WifiManager and
 * ConnectivityManager. It covers switching Wi-Fi on and off, scanning, adding and replacing saved
 * networks, static IP, disconnecting and removing, and the receiver callbacks. Lists come back as
 * JSON strings, which fastjson parses into DpvrWifiScanResult and DpvrWifiConfiguration, whose
 * field names are the JSON keys. Saved networks are checked by looking them up by quoted SSID in
 * the shadow's configured list.
 */
package com.welrato.Wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.alibaba.fastjson.JSON;
import com.welrato.DeviceManager.DeviceManagerTestBase;
import com.welrato.DeviceManager.PluginCallback;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The Wi-Fi jobs of DpvrDeviceManager, against the OS's Wi-Fi service as Robolectric keeps it. */
public class DpvrWifiTest extends DeviceManagerTestBase {

	private ShadowWifiManager wifi() {
		// Shadow of the app's Wi-Fi service; the tests use it for scan results, connection info
		// and the last enabled network id.
		return shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE));
	}

	private WifiConfiguration configured(String quotedSsid) {
		for (WifiConfiguration c : ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks()) {
			// Saved SSIDs carry double quotes, so callers pass the quoted form; the helper returns
			// null when no saved network matches.
			if (c.SSID.equals(quotedSsid)) {
				return c;
			}
		}
		return null;
	}

	private static WifiInfo info(String ssid, String bssid, int rssi) {
		return new WifiInfo.Builder().setSsid(ssid.getBytes(StandardCharsets.UTF_8)).setBssid(bssid).setRssi(rssi).build();
	}

	@Test
	public void enableAndState() {
		// Wi-Fi starts enabled in Robolectric's shadow.
		assertTrue(dm.isWifiEnabled());
		// the user turns Wi-Fi off in the system settings
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		assertFalse(dm.isWifiEnabled());
		assertEquals(WifiManager.WIFI_STATE_DISABLED, dm.getWifiState());
		// Asking for the state Wi-Fi is already in returns false; each real change returns true.
		assertFalse(dm.setWifiEnabled(false));
		assertTrue(dm.setWifiEnabled(true));
		assertTrue(dm.isWifiEnabled());
		assertEquals(WifiManager.WIFI_STATE_ENABLED, dm.getWifiState());
		assertTrue(dm.setWifiEnabled(false));
		assertFalse(dm.isWifiEnabled());
	}

	@Test
	public void scanResultsAndConfiguredNetworksAsJson() {
		ScanResult r = new ScanResult();
		r.SSID = "home";
		r.BSSID = "aa:bb:cc:dd:ee:ff";
		r.capabilities = "[WPA2-PSK-CCMP][ESS]";
		r.level = -48;
		wifi().setScanResults(Collections.singletonList(r));
		assertTrue(dm.startScan());
		// Unity reads the holders' field names as the keys
		String json = dm.getScanResults();
		assertTrue(json, json.contains("\"SSID\":\"home\"") && json.contains("\"BSSID\":\"aa:bb:cc:dd:ee:ff\""));
		DpvrWifiScanResult scan = JSON.parseArray(json, DpvrWifiScanResult.class).get(0);
		assertEquals("home", scan.SSID);
		assertEquals("aa:bb:cc:dd:ee:ff", scan.BSSID);
		assertEquals("[WPA2-PSK-CCMP][ESS]", scan.capabilities);
		assertEquals(-48, scan.level);

		// With no saved network the method returns this message instead of an empty JSON list.
		assertEquals("null wifi list, pls check wifi connection state", dm.getConfiguredWifi());
		assertTrue(dm.connectWifi("home", "secret12", DpvrWifiManager.WIFICIPHER_WPA));
		json = dm.getConfiguredWifi();
		// The saved SSID keeps its double quotes, which JSON escapes as \".
		assertTrue(json, json.contains("\"SSID\":\"\\\"home\\\"\""));
		List<DpvrWifiConfiguration> conf = JSON.parseArray(json, DpvrWifiConfiguration.class);
		assertEquals(1, conf.size());
		assertEquals("\"home\"", conf.get(0).SSID);
		assertEquals("\"secret12\"", conf.get(0).preSharedKey);
		// A WPA connect stores the password wrapped in quotes and marks the network as hidden.
		assertTrue(conf.get(0).hiddenSSID);
	}

	/** The platform's Wi-Fi service while Wi-Fi is off: it has no list of saved networks. */
	@Implements(WifiManager.class)
	public static class WifiOffShadow extends ShadowWifiManager {
		@Implementation
		protected List<WifiConfiguration> getConfiguredNetworks() {
			// Returning null means every lookup of saved networks finds no list at all.
			return null;
		}
	}

	@Test
	@Config(shadows = WifiOffShadow.class)
	public void savedNetworksWhileWifiIsOff() {
		assertEquals("null wifi list, pls check wifi connection state", dm.getConfiguredWifi());
		dm.connectWifi("home", "pw123456", DpvrWifiManager.WIFICIPHER_WPA);
		// No asserts follow: the test passes as long as both connects run on the null list without
		// throwing.
		dm.connectStaticIpWifi("office", "pw123456", DpvrWifiManager.WIFICIPHER_WPA, 24, "127.0.0.2", "127.0.0.1", "127.0.0.1");
	}

	@Test
	public void connectWithWepWpaOrOpenReplacesTheSavedNetwork() {
		assertTrue(dm.connectWifi("lab", "0123456789", DpvrWifiManager.WIFICIPHER_WEP));
		// A ten-digit WEP key is stored as given, while the five-character key below is wrapped in
		// quotes.
		assertEquals("0123456789", configured("\"lab\"").wepKeys[0]);
		assertTrue(dm.connectWifi("lab", "abcde", DpvrWifiManager.WIFICIPHER_WEP));
		assertEquals("\"abcde\"", configured("\"lab\"").wepKeys[0]);
		// WEP uses the NONE key management, as the open network does.
		assertTrue(configured("\"lab\"").allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));

		assertTrue(dm.connectWifi("cafe", null, DpvrWifiManager.WIFICIPHER_NOPASS));
		assertTrue(configured("\"cafe\"").allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
		assertTrue(dm.connectWifi("home", "pw123456", DpvrWifiManager.WIFICIPHER_WPA));
		assertTrue(configured("\"home\"").allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));

		// one entry per SSID; the last one added is the one enabled, with the others disabled
		assertEquals(3, ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks().size());
		assertEquals(configured("\"home\"").networkId, (int) wifi().getLastEnabledNetwork().first);
		// Enabling home disabled the other saved networks, cafe among them.
		assertFalse(wifi().isNetworkEnabled(configured("\"cafe\"").networkId));
	}

	@Test
	public void staticIpConnectReportsTheRequest() {
		assertTrue(dm.connectStaticIpWifi("office", "pw123456", DpvrWifiManager.WIFICIPHER_WPA, 24,
				"127.0.0.2", "127.0.0.1", "127.0.0.1"));
		// the network is added again with the IP settings, and that one is enabled
		WifiConfiguration c = wifi().getWifiConfiguration(wifi().getLastEnabledNetwork().first);
		assertTrue(c.toString(), c.toString().contains("STATIC"));
		assertTrue(c.toString(), c.toString().contains("127.0.0.2/24"));
	}

	@Test
	public void disconnectRemoveStrengthMacAndConnectedSsid() {
		dm.connectWifi("home", "pw123456", DpvrWifiManager.WIFICIPHER_WPA);
		dm.connectWifi("cafe", null, DpvrWifiManager.WIFICIPHER_NOPASS);
		int homeId = configured("\"home\"").networkId;
		wifi().setConnectionInfo(new WifiInfo.Builder().setSsid("home".getBytes(StandardCharsets.UTF_8))
				.setBssid("aa:bb:cc:dd:ee:ff").setRssi(-50).setNetworkId(homeId).build());
		// At -50 dBm the reported strength is level 4.
		assertEquals(4, dm.getWifiStrength());

		dm.disconnectWifi();
		// Disconnecting disables the connected network's saved entry rather than removing it.
		assertFalse(wifi().isNetworkEnabled(homeId));
		dm.removeWifiBySsid("\"cafe\"");
		assertEquals(null, configured("\"cafe\""));
		// Removal also saves the configuration list.
		assertTrue(wifi().wasConfigurationSaved());

		// The pattern accepts six lowercase hex pairs, or the empty string that its trailing
		// alternative allows.
		assertTrue(dm.getMacAddress().matches("([0-9a-f]{2}:){5}[0-9a-f]{2}|"));

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(net).setExtraInfo("\"home\"");
		shadowOf(cm).setActiveNetworkInfo(net);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, net);
		assertTrue(dm.isNetworkAvailable());
		assertEquals("\"home\"", dm.getConnectedWifiSSID());
		shadowOf(cm).setActiveNetworkInfo(null);
		// With no active network the method returns an empty string rather than null.
		assertEquals("", dm.getConnectedWifiSSID());
	}

	@Test
	public void receiverCallbacks() {
		List<String> got = new ArrayList<>();
		dm.registerWifiReceiver(new PluginCallback.WifiCallback() {
			public void onRssi(String ssid, int rssi) { got.add("rssi " + ssid + " " + rssi); }
			public void onNetworkStateChange(String ssid, String bssid, int state) { got.add("net " + ssid + " " + bssid + " " + state); }
			public void onWifiStateChange(int state) { got.add("state " + state); }
		});
		// WIFI_STATE_ENABLED is 3, the value in the first expected entry.
		deliver(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
		NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		deliver(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, connected)
				.putExtra(WifiManager.EXTRA_WIFI_INFO, info("home", "aa:bb:cc:dd:ee:ff", -50))
				.putExtra(WifiManager.EXTRA_BSSID, "aa:bb:cc:dd:ee:ff"));
		// This second broadcast lacks the Wi-Fi info extra, so the callback reports an empty SSID
		// and the DISCONNECTED state even though the network info says connected.
		deliver(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, connected)
				.putExtra(WifiManager.EXTRA_BSSID, "aa:bb:cc:dd:ee:ff"));
		// the signal changes: the platform's intent carries only the new rssi
		wifi().setConnectionInfo(info("home", "aa:bb:cc:dd:ee:ff", -50));
		// The SSID in the rssi callback comes from the connection info set above, and the strength
		// -61 comes from the intent.
		deliver(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, -61));
		assertEquals("[state 3, net \"home\" aa:bb:cc:dd:ee:ff " + NetworkInfo.State.CONNECTED.ordinal()
				+ ", net  aa:bb:cc:dd:ee:ff " + NetworkInfo.State.DISCONNECTED.ordinal() + ", rssi \"home\" -61]", got.toString());

		dm.unRegisterConnectionChangeReceiver();
		deliver(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
		// After unregistering, the disabled-state broadcast reaches no callback, so the list keeps
		// its four entries.
		assertEquals(4, got.size());
	}
}
