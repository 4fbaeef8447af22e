/*
 * Tests the device jobs that don't use the network: brightness, storage, settings, build and
 * display info, battery, FOTA, key callbacks and the security code. Most results are read back
 * from platform state that Robolectric keeps, such as settings tables, sent broadcasts and started
 * services. Features that work through receivers are driven with deliver, so their callbacks run
 * before the asserts.
 */
package com.welrato.DeviceManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Brightness, storage, settings writes, device info, battery, FOTA, the double-Home key, security code. */
public class DeviceSystemTest extends DeviceManagerTestBase {

	@Test
	public void brightnessIsSavedBroadcastAndTakenFromOthers() throws Exception {
		dm.SetSystemBrightness(120);
		assertEquals(120, Settings.System.getInt(app.getContentResolver(), "screen_brightness"));
		// Setting brightness both writes the system setting and broadcasts the value in the extra
		// brightnessValues.
		assertEquals(120, sent("com.my.setBrightness").get(0).getIntExtra("brightnessValues", -1));

		// another app asks for a value through the same broadcast
		deliver(new Intent("com.my.setBrightness").putExtra("brightnessValues", 200));
		// An incoming broadcast with the same action is also applied to the setting, which moves
		// the value from 120 to 200.
		assertEquals(200, Settings.System.getInt(app.getContentResolver(), "screen_brightness"));
	}

	@Test
	public void storageSizesAndUnmountedCard() {
		// The arguments are block count, free blocks and available blocks, with Robolectric's
		// block size of 4096 bytes.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 600, 500);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2000, 300, 200);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertEquals(1000L * 4096, dm.getTotalInternalMemorySize());
		// Available space uses the available count, not the free one: 500 × 4096 = 2048000 bytes,
		// not 600 × 4096.
		assertEquals(500L * 4096, dm.getAvailableInternalMemorySize());
		assertEquals(2000L * 4096, dm.getTotalExternalMemorySize());
		assertEquals(200L * 4096, dm.getAvailableExternalMemorySize());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		// Only the mounted state counts; read-only makes the card unavailable, and both sizes then
		// return -1.
		assertFalse(dm.externalMemoryAvailable());
		assertEquals(-1, dm.getTotalExternalMemorySize());
		assertEquals(-1, dm.getAvailableExternalMemorySize());
	}

	@Test
	public void settingsWrites() throws Exception {
		assertTrue(dm.setPsensorSleepTimeout(30));
		assertTrue(dm.setScreenSleepTimeout(60));
		dm.changeAutomaticScreenRestTime(15);
		dm.setTime24(false);
		dm.enableADB(true);
		dm.enableInstallAPK(false);
		dm.putSettingsString("dp_key", "v");
		dm.putSettingsInt("dp_int", 5);

		android.content.ContentResolver cr = app.getContentResolver();
		// Both timeouts are given in seconds and stored in milliseconds (30 becomes 30000), while
		// the automatic rest time of 15 is stored unchanged.
		assertEquals(30000, Settings.Global.getInt(cr, "psensor_sleep_timeout"));
		assertEquals(60000, Settings.System.getInt(cr, Settings.System.SCREEN_OFF_TIMEOUT));
		assertEquals(15, Settings.System.getInt(cr, "psensor_screen_off_timeout"));
		// setTime24(false) stores the string "12", not a number.
		assertEquals("12", Settings.System.getString(cr, Settings.System.TIME_12_24));
		assertEquals(1, Settings.Global.getInt(cr, Settings.Global.ADB_ENABLED));
		// The install lock is the inverse of the flag: disabling APK installs stores 1.
		assertEquals(1, Settings.Secure.getInt(cr, "dpvr_app_install_lock"));
		assertEquals("v", Settings.Global.getString(cr, "dp_key"));
		assertEquals(5, Settings.Global.getInt(cr, "dp_int"));
	}

	@Test
	public void deviceInfo() {
		ShadowBuild.setModel("P1 Pro");
		ShadowBuild.setVersionRelease("15");
		ShadowBuild.setManufacturer("Maker");
		ReflectionHelpers.setStaticField(Build.class, "SERIAL", "SN123");
		ReflectionHelpers.setStaticField(Build.class, "DISPLAY", "build.42");
		ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "arm64-v8a");
		ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
		display.setRealWidth(2560);
		display.setRealHeight(1440);

		assertEquals("P1 Pro", dm.getProductModel());
		assertEquals("15", dm.getAndroidVersion());
		assertEquals("Maker", dm.getBrand());
		assertEquals("SN123", dm.getSerialNo());
		assertEquals("build.42", dm.getBuildNumber());
		assertEquals("arm64-v8a", dm.getCPUModel());
		// The resolution is the real width and height joined with " x ".
		assertEquals("2560 x 1440", dm.getResolution());
		String kernel = dm.getLinuxVersion();
		// The value depends on the host, so either the fallback "Unavailable" or a string starting
		// with the JVM's os.version is accepted.
		assertTrue(kernel, kernel.equals("Unavailable") || kernel.startsWith(System.getProperty("os.version")));

		// only the built-in panel, whatever the language names it: no Miracast; another display is a cast screen
		display.setName("内置屏幕");
		assertFalse(dm.IsMiracastOn());
		display.setName("Built-in Screen");
		assertFalse(dm.IsMiracastOn());
		ShadowDisplayManager.addDisplay("w1920dp-h1080dp");
		// Adding any second display flips the result to true.
		assertTrue(dm.IsMiracastOn());

		ShadowSystemProperties.override("ro.build.date.utc", "1500000000");
		// The build-time property decides: the smaller value counts as an old image and the larger
		// one does not.
		assertTrue(dm.isDpvrDeviceManagerOnOldImage());
		ShadowSystemProperties.override("ro.build.date.utc", "1700000000");
		assertFalse(dm.isDpvrDeviceManagerOnOldImage());
	}

	@Test
	public void batteryLevelAndCallback() {
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 57).putExtra("status", 2));
		// The level comes from the sticky battery broadcast, so it can be read without any
		// registered receiver.
		assertEquals(57, dm.getBatteryLevel());

		List<String> got = new ArrayList<>();
		dm.registerBatteryReceiver((level, status) -> got.add(level + "/" + status));
		deliver(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 56).putExtra("status", 3));
		assertEquals("[56/3]", got.toString());
		// The callback gets level and status as sent, and the stored level follows the latest
		// broadcast.
		assertEquals(56, dm.getBatteryLevel());

		// the screen closes: its receiver and callbacks are released
		dm.unregisterBatteryReceiver();
		deliver(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 55).putExtra("status", 3));
		assertEquals(1, got.size());
		// Unregistering removes the receiver itself, not only the callback, so no registered
		// receiver still matches the battery action.
		assertTrue(shadowOf(app).getRegisteredReceivers().stream().noneMatch(w -> w.getIntentFilter().hasAction(Intent.ACTION_BATTERY_CHANGED)));
	}

	@Test
	public void fotaFlagAndCallback() {
		List<Boolean> got = new ArrayList<>();
		// The return value is the current update flag, which is false before any download
		// broadcast.
		assertFalse(dm.registerUpdateReceiver(got::add));

		deliver(new Intent("action.seldator.fota.downloadupdate"));
		assertEquals("[true]", got.toString());
		assertTrue(dm.queryFotaUpdate());

		deliver(new Intent("action.seldator.fota.bootcomplete"));
		// The boot-complete broadcast clears the flag that the download broadcast set.
		assertFalse(dm.queryFotaUpdate());
	}

	@Test
	public void doubleHomeKeyCallback() {
		int[] calls = {0};
		dm.addKeyCodeEventCallback(() -> calls[0]++);
		deliver(new Intent("seldator.intent.action.SPECIAL_INPUT_KEY").putExtra("keyValue", "doubleHome"));
		deliver(new Intent("seldator.intent.action.SPECIAL_INPUT_KEY").putExtra("keyValue", "doubleBack"));
		// Only the value doubleHome triggers the callback; doubleBack does not.
		assertEquals(1, calls[0]);

		// a key broadcast without a key value is ignored
		deliver(new Intent("seldator.intent.action.SPECIAL_INPUT_KEY"));
		assertEquals(1, calls[0]);

		dm.unregisterKeyCodeEventCallback();
		deliver(new Intent("seldator.intent.action.SPECIAL_INPUT_KEY").putExtra("keyValue", "doubleHome"));
		assertEquals(1, calls[0]);
		// a callback added later is registered again
		dm.addKeyCodeEventCallback(() -> calls[0] += 10);
		deliver(new Intent("seldator.intent.action.SPECIAL_INPUT_KEY").putExtra("keyValue", "doubleHome"));
		// The earlier callback stays removed, so only the new one runs: 1 + 10 = 11.
		assertEquals(11, calls[0]);
	}

	@Test
	public void securityCodeAndOpenApkNotice() {
		dm.SetSecurityCode("4321");
		Intent service = shadowOf(app).getNextStartedService();
		// The code goes to an explicit service component in the extra security_code, not by
		// broadcast.
		assertEquals(new ComponentName("com.seldator.tools", "com.seldator.tools.Service.SecurityService"), service.getComponent());
		assertEquals("4321", service.getStringExtra("security_code"));

		dm.SendOpenApkBroadCast("com.game.one");
		assertEquals("com.game.one", sent("com.seldator.OpenApk.Notification").get(0).getStringExtra("packageName"));
	}
}
