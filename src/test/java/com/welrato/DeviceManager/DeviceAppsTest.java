/*
 * Checks how the device manager turns its calls into broadcasts and activity starts, and how it
 * answers from the package and activity managers. Most tests call the manager, then read back, in
 * order, the broadcasts sent with one action, comparing a compact operation:value rendering and a
 * few extras by index. Others install fake apps through the shadow package manager and check which
 * activity starts, or deliver system and controller broadcasts and check the callbacks. Install,
 * uninstall and media callbacks are matched to later broadcasts, so each test registers its
 * callback before it delivers the result.
 */
package com.welrato.DeviceManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Control broadcasts, launching apps and screens, closing, install/uninstall, the apps list, media. */
public class DeviceAppsTest extends DeviceManagerTestBase {
	private static final String CONTROL = "com.seldator.dpnController.PACKAGE_CONTROL";

	/** Installs an app whose activity answers MAIN with the given category (or none). */
	private void installApp(String pkg, String label, String category) {
		ShadowPackageManager spm = shadowOf(app.getPackageManager());
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		ActivityInfo ai = spm.addActivityIfNotPresent(main);
		// The label is set on both the application and the activity info, so the app name reads
		// back whichever one is asked.
		ai.applicationInfo.nonLocalizedLabel = label;
		ai.nonLocalizedLabel = label;
		IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
		// A null category leaves a MAIN-only filter: an app that is installed but not a launcher
		// entry.
		if (category != null) {
			f.addCategory(category);
		}
		spm.addIntentFilterForActivity(main, f);
	}

	@Test
	public void powerScreenKeyLauncherAndControllerControl() {
		dm.androidShutDown();
		dm.androidReboot();
		dm.acquireWakeLock();
		dm.releaseWakeLock();
		dm.setHomeKeyApp("com.home", "com.home.Main");
		dm.restoreHomeKeyApp();
		dm.setNewLauncher("com.home");
		dm.restoreDpnLauncher();
		dm.clearOrSetAllBlockState(false);
		dm.blockFunctions(24, "block");
		dm.setScreenOn();
		dm.setScreenOff();
		dm.setScreenOnV2();
		dm.clearOrSetAllControllerState(true);
		dm.blockController(7, null);
		dm.enableDoubleClickBackKey(1, 1, "com.b", "com.b.Main", 300, "allow");
		dm.enableDoubleClickHomeKey(2, 0, "com.h", "com.h.Main", 400, null);

		List<String> seen = new ArrayList<>();
		for (Intent i : sent(CONTROL)) {
			assertTrue((i.getFlags() & Intent.FLAG_INCLUDE_STOPPED_PACKAGES) != 0);
			// 99 marks a broadcast with neither a command nor a controllerCommand extra; the inner
			// getIntExtra supplies the default only when command is absent.
			seen.add(i.getStringExtra("operation") + ":" + i.getIntExtra("command", i.getIntExtra("controllerCommand", 99)));
		}
		// One broadcast per call, in call order: setHomeKeyApp and restoreHomeKeyApp give
		// blockhomekey 1 and 0, clearOrSetAllBlockState(false) gives -1, blockFunctions(24) gives
		// 24, setScreenOn and setScreenOff give 512 and 256, setScreenOnV2 gives setScreen,
		// clearOrSetAllControllerState(true) gives blockController 0, and the double-click calls
		// take their second argument as command.
		assertEquals("[shutdown:99, reboot:99, acquireWakeLock:99, releaseWakeLock:99, blockhomekey:1, blockhomekey:0,"
				+ " setnewlauncher:99, restoredpnlauncher:99, blockgotosleep:-1, blockgotosleep:24, blockgotosleep:512,"
				+ " blockgotosleep:256, setScreen:99, blockController:0, blockController:7, dcBackKey:1, dcHomeKey:0]", seen.toString());
		List<Intent> c = sent(CONTROL);
		// Index 4 is the setHomeKeyApp broadcast, 9 blockFunctions, 12 setScreenOnV2, 14
		// blockController with a null blockOrAllow that is left out, and 15 and 16 the
		// double-click broadcasts.
		assertEquals("com.home.Main", c.get(4).getStringExtra("className"));
		assertEquals("block", c.get(9).getStringExtra("blockOrAllow"));
		assertTrue(c.get(12).getBooleanExtra("screenOn", false));
		assertFalse(c.get(14).hasExtra("blockOrAllow"));
		assertEquals("com.b.Main", c.get(15).getStringExtra("dcBackCls"));
		// The back-key broadcast carries its timer under the dcHomeTimer key.
		assertEquals(300, c.get(15).getIntExtra("dcHomeTimer", 0));
		assertEquals("com.h", c.get(16).getStringExtra("dcHomePkg"));

		dm.blockKeyFunctions(4, "block");
		dm.blockKeyFunctions(4, "later");
		List<Intent> keys = sent("com.seldator.dpnController.BLOCK_KEYS");
		// Key blocking goes to an explicit receiver component; "block" gives action 1 and "later"
		// gives -1.
		assertEquals(new ComponentName("com.seldator.dpnapkcontroller", "com.seldator.dpnapkcontroller.ApkCommandReceiver"),
				keys.get(0).getComponent());
		assertEquals(1, keys.get(0).getIntExtra("action", 9));
		assertEquals(-1, keys.get(1).getIntExtra("action", 9));

		dm.setScreenResolution4K();
		dm.setScreenResolution2_5K();
		List<Intent> res = sent("dpvr.intent.action.DISPLAY_SWITCH");
		assertEquals("4k", res.get(0).getStringExtra("resolution"));
		// The 2.5K call sends "2k".
		assertEquals("2k", res.get(1).getStringExtra("resolution"));
	}

	@Test
	public void launchingAppsAndSettingsScreens() {
		// With activity checking on, startActivity throws ActivityNotFoundException for an intent
		// no installed activity resolves, so starts succeed only for the fake apps and screens
		// added here.
		shadowOf(app).checkActivities(true);
		installApp("com.game", "Game", Intent.CATEGORY_LAUNCHER);
		ComponentName wifiUi = new ComponentName("com.dpui", "com.dpui.Wifi");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(wifiUi);
		IntentFilter wifiFilter = new IntentFilter("dpui.settings.WIFI_SETTINGS");
		// Implicit activity starts add CATEGORY_DEFAULT, so the filter must list it to match.
		wifiFilter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(wifiUi, wifiFilter);

		assertTrue(dm.goToApp("com.game"));
		assertEquals("com.game.Main", nextActivity().getComponent().getClassName());
		assertFalse(dm.goToApp("com.absent"));

		assertTrue(dm.startAppWithExtra("com.game", "com.game.Main", new String[]{"level"}, new String[]{"3"}));
		assertEquals("3", nextActivity().getStringExtra("level"));
		// Two keys with one value are refused.
		assertFalse(dm.startAppWithExtra("com.game", "com.game.Main", new String[]{"a", "b"}, new String[]{"1"}));

		assertTrue(dm.openWifiSetting());
		assertEquals("dpui.settings.WIFI_SETTINGS", nextActivity().getAction());
		// No activity answers the Bluetooth settings action here.
		assertFalse(dm.openBluetoothSetting());

		// the Android settings screens: started when the device has them, nothing otherwise
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.android.settings", "Detail"));
		// The detail intent carries package:com.game as data, and a filter matches data only when
		// it names the scheme, hence filterWithData.
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("com.android.settings", "Detail"),
				filterWithData(Settings.ACTION_APPLICATION_DETAILS_SETTINGS));
		dm.openApplicationDetail("com.game");
		Intent detail = nextActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, detail.getAction());
		assertEquals("package:com.game", detail.getDataString());
		dm.openNightDisplaySettings();
		// No activity answers the night display settings, so nothing is started.
		assertNull(nextActivity());

		// explicit components below: the target needs no matching filter
		shadowOf(app).checkActivities(false);
		assertTrue(dm.startAppWithAction("com.game", "com.game.PLAY", "file:///sdcard/a.mp4"));
		Intent play = nextActivity();
		assertEquals("com.game.PLAY", play.getAction());
		assertEquals(Uri.parse("file:///sdcard/a.mp4"), play.getData());
		assertFalse(dm.startAppWithAction("com.absent", "x", "y"));
		dm.showControllerBindPage();
		Intent bind = nextActivity();
		assertEquals("com.seldator.dpnlauncher.CONTROLLER_REBIND", bind.getAction());
		// The bind page opens on the launcher's explicit component with its rebind action.
		assertEquals(new ComponentName("com.seldator.DpnLauncher", "com.seldator.DpnLauncher.Main"), bind.getComponent());
	}

	private static IntentFilter filterWithData(String action) {
		IntentFilter f = new IntentFilter(action);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		f.addDataScheme("package");
		return f;
	}

	@Test
	public void closeAppAndCleanMemory() {
		dm.closeApp("com.game");
		Intent close = sent(CONTROL).get(0);
		assertEquals("closeApk", close.getStringExtra("operation"));
		assertEquals("com.game", close.getStringExtra("packageName"));

		ActivityManager am = (ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE);
		ActivityManager.RunningAppProcessInfo fg = new ActivityManager.RunningAppProcessInfo("fg", 1, new String[]{"com.fg"});
		fg.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		ActivityManager.RunningAppProcessInfo bg = new ActivityManager.RunningAppProcessInfo("bg", 2, new String[]{"com.bg"});
		bg.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf(am).setProcesses(Arrays.asList(fg, bg));

		assertEquals("0", dm.cleanMemory());
		// The cached background process's package is force-stopped and the foreground one is left
		// running; cleanMemory returns "0".
		assertTrue(shadowOf(am).isPackageForceStopped("com.bg"));
		assertFalse(shadowOf(am).isPackageForceStopped("com.fg"));
	}

	@Test
	public void installApkCallbacks() {
		PackageInfo archive = new PackageInfo();
		archive.packageName = "com.game";
		// Archive info maps each path to a package name, so a later broadcast naming only the
		// package can be matched to the path it was installed from.
		shadowOf(app.getPackageManager()).setPackageArchiveInfo("/sdcard/game.apk", archive);
		PackageInfo archive2 = new PackageInfo();
		archive2.packageName = "com.bad";
		shadowOf(app.getPackageManager()).setPackageArchiveInfo("/sdcard/bad.apk", archive2);

		List<String> got = new ArrayList<>();
		PluginCallback.PackageInstallCallback cb = new PluginCallback.PackageInstallCallback() {
			public void OnSuccess(String pkgName, String path) { got.add("ok " + pkgName + " " + path); }
			public void OnError(String pkgName, int code) { got.add("err " + pkgName + " " + code); }
		};
		dm.installApk("/sdcard/game.apk", cb);
		dm.installApk("/sdcard/bad.apk", cb);
		Intent request = sent(CONTROL).get(0);
		assertEquals("installApk", request.getStringExtra("operation"));
		assertEquals("/sdcard/game.apk", request.getStringExtra("apkPath"));

		// PACKAGE_ADDED reports success with the original path; the controller's RESULT broadcast
		// carries the error code for the other package.
		deliver(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.game")));
		deliver(new Intent("com.seldator.dpnController.RESULT").putExtra("packageName", "com.bad")
				.putExtra("operation", "installApk").putExtra("errorCode", -3));
		assertEquals("[ok com.game /sdcard/game.apk, err com.bad -3]", got.toString());
		// a path that holds no package archive: the request goes out, no callback waits
		dm.installApk("/sdcard/missing.apk", cb);
		// It is the third control broadcast, index 2.
		assertEquals("/sdcard/missing.apk", sent(CONTROL).get(2).getStringExtra("apkPath"));
	}

	@Test
	public void uninstallApkCallbacks() {
		installApp("com.game", "Game", Intent.CATEGORY_LAUNCHER);
		installApp("com.tool", "Tool", Intent.CATEGORY_LAUNCHER);
		List<String> got = new ArrayList<>();
		PluginCallback.PackageUninstallCallback cb = new PluginCallback.PackageUninstallCallback() {
			public void OnSuccess(String pkgName) { got.add("ok " + pkgName); }
			public void OnError(String pkgName, int code) { got.add("err " + pkgName + " " + code); }
		};
		// A package that is not installed sends no broadcast and fails at once with -10.
		dm.uninstallApk("com.absent", cb);
		assertTrue(sent(CONTROL).isEmpty());
		dm.uninstallApk("com.game", cb);
		dm.uninstallApk("com.tool", cb);
		assertEquals("com.game", sent(CONTROL).get(0).getStringExtra("packageName"));
		assertEquals("uninstallApk", sent(CONTROL).get(0).getStringExtra("operation"));

		deliver(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.game")));
		deliver(new Intent("com.seldator.dpnController.RESULT").putExtra("packageName", "com.tool")
				.putExtra("operation", "uninstallApk").putExtra("errorCode", -5));
		assertEquals("[err com.absent -10, ok com.game, err com.tool -5]", got.toString());
	}

	@Test
	public void installedAppsIconAndName() {
		installApp("com.zeta", "Beta", Intent.CATEGORY_LAUNCHER);
		installApp("com.alpha", "Alpha", Intent.CATEGORY_LEANBACK_LAUNCHER);
		installApp("com.service", "Core", null);

		// Apps with a launcher or leanback launcher category are listed with true, com.alpha
		// before com.zeta; the app with no category is not.
		assertArrayEquals(new String[]{"com.alpha", "com.zeta"}, dm.getInstalledPkgNameList(true));
		// false also lists the app whose MAIN filter has no category.
		assertTrue(Arrays.asList(dm.getInstalledPkgNameList(false)).contains("com.service"));

		Bitmap bmp = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		shadowOf(app.getPackageManager()).setApplicationIcon("com.zeta", new BitmapDrawable(app.getResources(), bmp));
		byte[] png = dm.getApkIconByPkgname("com.zeta");
		// Bytes 1 to 3 of a PNG signature are the ASCII letters PNG, so this shows the icon was
		// encoded as PNG.
		assertEquals("PNG", new String(png, 1, 3));
		assertNull(dm.getApkIconByPkgname("com.absent"));

		assertEquals("Beta", dm.getAppNameByPkgname("com.zeta"));
		// An unknown package gives a null icon and an empty name.
		assertEquals("", dm.getAppNameByPkgname("com.absent"));
	}

	@Test
	public void mediaAndPictureRemoteControlWithStateCallback() {
		List<String> got = new ArrayList<>();
		// The callback gets the filename and status extras of each PLAY_STATUS broadcast.
		dm.registerMediaPlayerStateCallback((cmd, player) -> got.add(cmd + "|" + player));
		deliver(new Intent("com.seldator.dpnlauncher.PLAY_STATUS").putExtra("filename", "/sdcard/a.mp4").putExtra("status", "playing"));
		assertEquals("[/sdcard/a.mp4|playing]", got.toString());

		dm.playVideo("/sdcard/a.mp4", 2, 1, "com.game/.Main");
		Intent play = nextActivity();
		// Playback opens the launcher's explicit component with ACTION_VIEW on the file path, and
		// the play mode as an extra.
		assertEquals(new ComponentName("com.seldator.DpnLauncher", "com.seldator.DpnLauncher.Main"), play.getComponent());
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("/sdcard/a.mp4", play.getDataString());
		assertEquals(2, play.getIntExtra("playmode", 0));
		dm.playPicture("/sdcard/p.jpg", 1, "");
		Intent pic = nextActivity();
		assertTrue(pic.getBooleanExtra("isPictureMode", false));
		// An empty previous activity leaves out the prevactivity extra.
		assertFalse(pic.hasExtra("prevactivity"));

		dm.pauseVideo("pause");
		dm.seekPlayer("120");
		dm.stopPlay();
		dm.mutePlayer("mute");
		dm.setVolume(8);
		dm.playWithRightEye();
		dm.switchPlayMode(3);
		dm.freezeScreen(1);
		dm.blockTouch(0);
		dm.popNotification("tok");
		dm.setCurrentPkgname("com.game/.Main");
		List<String> ops = new ArrayList<>();
		for (Intent i : sent("com.seldator.dpnlauncher.PLAY_CONTROL")) {
			ops.add(i.getStringExtra("controltype") + ":" + i.getStringExtra("operation"));
		}
		// One PLAY_CONTROL broadcast per call, in call order: playWithRightEye and switchPlayMode
		// both send playcommand:playmode, freezeScreen and blockTouch send usercontrol with no
		// operation, and popNotification and setCurrentPkgname send neither extra.
		assertEquals("[playcommand:pause, playcommand:seek, playcommand:stop, volumecommand:mute, volumecommand:setvolume,"
				+ " playcommand:playmode, playcommand:playmode, usercontrol:null, usercontrol:null, null:null, null:null]", ops.toString());
		List<Intent> c = sent("com.seldator.dpnlauncher.PLAY_CONTROL");
		assertEquals("120", c.get(1).getStringExtra("time"));
		assertEquals(8, c.get(4).getIntExtra("value", 0));
		// playWithRightEye sets playmode to 512, and freezeScreen(1) sets motionfreeze to 1.
		assertEquals(512, c.get(5).getIntExtra("playmode", 0));
		assertEquals(1, c.get(7).getIntExtra("motionfreeze", -1));

		// the screen closes: its receiver and callbacks are released
		dm.unregisterMediaPlayerStateCallback();
		deliver(new Intent("com.seldator.dpnlauncher.PLAY_STATUS").putExtra("filename", "/sdcard/b.mp4").putExtra("status", "playing"));
		assertEquals(1, got.size());
		// Unregistering removes the PLAY_STATUS receiver itself, not only the callback.
		assertTrue(shadowOf(app).getRegisteredReceivers().stream().noneMatch(w -> w.getIntentFilter().hasAction("com.seldator.dpnlauncher.PLAY_STATUS")));
	}
}
