/*
 * Sets up a device's state through Robolectric shadows: a sticky battery broadcast, StatFs figures
 * for the data directory, one launcher activity and one Wi-Fi scan result. It then builds
 * DpvrDeviceManager on an activity and prints what each of its queries returns. All state is laid
 * out before the manager is made, so anything it reads when constructed already sees it.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Environment;

import com.welrato.DeviceManager.DpvrDeviceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.util.Arrays;
import java.util.Collections;

/**
 * Does the Unity app's part against the device manager: makes it on an activity, calls a few of
 * its jobs and prints what C# would get. The headset's state (battery, storage, apps, Wi-Fi) is
 * laid out first, as the OS would report it.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagerExample {
	@Test
	public void run() {
		Application app = RuntimeEnvironment.getApplication();
		// A sticky broadcast stays with the application, so a later registerReceiver for
		// ACTION_BATTERY_CHANGED gets this intent back at once. Only the level extra is set.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 83));
		// Robolectric's StatFs reports 4096-byte blocks, and 256 * 1024 of them make 1 GiB. The
		// data directory therefore shows 16 GiB in all, 9 GiB free and 8 GiB available. A manager
		// that multiplies available blocks by block size would print 8192 MB free of 16384 MB.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 16 * 256 * 1024, 9 * 256 * 1024, 8 * 256 * 1024);
		ComponentName game = new ComponentName("com.example.game", "com.example.game.Main");
		// The activity and a MAIN/LAUNCHER filter for it must both be registered before
		// queryIntentActivities for a launcher intent returns it.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(game, launcher);
		ScanResult ap = new ScanResult();
		ap.SSID = "home";
		ap.BSSID = "aa:bb:cc:dd:ee:ff";
		ap.capabilities = "[WPA2-PSK-CCMP][ESS]";
		ap.level = -52;
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(ap));

		Activity unityActivity = Robolectric.setupActivity(Activity.class);
		DpvrDeviceManager dm = new DpvrDeviceManager(unityActivity);
		System.out.println("battery level: " + dm.getBatteryLevel());
		// Dividing by 1 << 20 (1048576) turns a byte count into whole megabytes and drops any
		// remainder.
		System.out.println("internal storage: " + dm.getAvailableInternalMemorySize() / (1 << 20) + " MB free of "
				+ dm.getTotalInternalMemorySize() / (1 << 20) + " MB");
		System.out.println("launcher apps: " + Arrays.toString(dm.getInstalledPkgNameList(true)));
		System.out.println("wifi scan started: " + dm.startScan());
		System.out.println("wifi scan results: " + dm.getScanResults());
		System.out.println("bluetooth enable requested: " + dm.setBluetoothEnabled(true));
		System.out.println("bluetooth enabled: " + dm.isBluetoothEnabled() + ", state: " + dm.getBluetoothState()
				+ " (12 = on)");
	}
}
