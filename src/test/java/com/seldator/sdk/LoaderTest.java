/*
 * Tests the SDK manager check: the manager's installed versionCode is compared with what the
 * update info reports, and a missing or older manager is downloaded from the local server and
 * installed. The host's HTTP server answers both the update info and the APK, recording each path
 * asked for. Flows that download on another thread are awaited by polling the main looper. The
 * tests then look at the dialogs shown, the activity or service started with the downloaded file,
 * and whether the activity was finished.
 */
package com.seldator.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoaderTest {
	private final SdkManagerHost host = new SdkManagerHost();
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		host.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/** The update info the SDK asks for (through the host's proxy), its APK on 127.0.0.1. */
	private void serveUpdate(String apkPath) {
		// The APK URL points at the local server on its ephemeral port, so the download reads the
		// pages entry under apkPath; a path with no entry gets a 404.
		host.pages.put("/update.json", ("{\"updateMessage\":\"new\",\"versionCode\":22,\"forceUpdate\":false,"
				+ "\"url\":\"http://127.0.0.1:" + host.port() + apkPath + "\"}").getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void version21IsEnoughAndTheUpdateInfoIsAsked() {
		host.install(21);

		assertTrue(Loader.checkSdkManager(activity));
		assertEquals("[/update.json]", host.requested.toString());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void debugFileSwitchesToTheTestUpdateWhichCanForceAnUpdate() throws Exception {
		// A debug file in external storage with serverdebug 1 makes the check ask for
		// /update_test.json instead of /update.json.
		Files.write(new File(Environment.getExternalStorageDirectory(), "sdkdebug.json").toPath(),
				"{\"serverdebug\":1}".getBytes(StandardCharsets.UTF_8));
		host.pages.put("/update_test.json", "{\"versionCode\":30,\"forceUpdate\":true}".getBytes(StandardCharsets.UTF_8));
		host.install(25);

		// The test info names versionCode 30 with forceUpdate true, above the installed 25, so the
		// check fails.
		assertFalse(Loader.checkSdkManager(activity));
		assertEquals("[/update_test.json]", host.requested.toString());
	}

	@Test
	public void missingManagerOffersTheDownloadOnceThenOpensTheApk() throws Exception {
		byte[] apk = { 'P', 'K', 3, 4 };
		serveUpdate("/sdk.apk");
		host.pages.put("/sdk.apk", apk);

		assertFalse(Loader.checkSdkManager(activity));
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Constants.NO_SDK_MSG2_STRING, shadowOf(offer).getMessage().toString());
		host.install(21);
		// Installing the manager after the first check changes neither the answer nor the dialogs:
		// the first check's answer is kept for later calls, and the host's start is what clears it
		// between tests.
		assertFalse(Loader.checkSdkManager(activity));
		assertEquals(1, ShadowDialog.getShownDialogs().size());

		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent[] view = new Intent[1];
		// The download runs off the main thread; the one-slot array lets the lambda hand the
		// started intent out of await.
		assertTrue(SdkManagerHost.await(() -> (view[0] = shadowOf(activity).getNextStartedActivity()) != null));
		assertEquals("application/vnd.android.package-archive", view[0].getType());
		// The intent's data path points at the file the download wrote, which must equal the
		// served bytes.
		assertArrayEquals(apk, Files.readAllBytes(new File(view[0].getData().getPath()).toPath()));
		assertTrue(SdkManagerHost.await(activity::isFinishing));
	}

	@Test
	public void olderManagerIsUpdatedThroughItsInstallService() throws Exception {
		byte[] apk = { 'P', 'K', 5, 6 };
		serveUpdate("/sdk.apk");
		host.pages.put("/sdk.apk", apk);
		host.install(20);
		host.addInstallService();

		assertFalse(Loader.checkSdkManager(activity));
		Intent[] install = new Intent[1];
		assertTrue(SdkManagerHost.await(() -> (install[0] = shadowOf(activity).getNextStartedService()) != null));
		// With version 20 and the install service present, the update goes to that service, with
		// the downloaded file's path as the InstallPath extra.
		assertEquals(Constants.SILENT_INSTALLER_SERVICE_ACTION_NAME, install[0].getAction());
		assertArrayEquals(apk, Files.readAllBytes(new File(install[0].getStringExtra("InstallPath")).toPath()));
		assertTrue(SdkManagerHost.await(activity::isFinishing));
	}

	@Test
	public void failedApkDownloadAsksForTheNetwork() throws Exception {
		serveUpdate("/missing.apk");
		host.install(20);
		host.addInstallService();

		assertFalse(Loader.checkSdkManager(activity));
		AlertDialog ask = networkDialog();
		// the user closes the game
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(SdkManagerHost.await(activity::isFinishing));
	}

	@Test
	public void failedInstallClosesTheProgressAndAsks() throws Exception {
		serveUpdate("/sdk.apk");
		host.pages.put("/sdk.apk", new byte[] { 'P', 'K', 3, 4 });
		// no app on the device opens an APK
		shadowOf(host.app).checkActivities(true);

		assertFalse(Loader.checkSdkManager(activity));
		// Accepting the offer downloads the APK; starting the viewer then fails, which must bring
		// up the network dialog and leave no progress dialog showing.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		networkDialog();
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
	}

	private static AlertDialog networkDialog() throws InterruptedException {
		AlertDialog[] found = new AlertDialog[1];
		// The assignment inside anyMatch is always non-null, so it only records the matching
		// dialog for the caller; await retries until one is shown or 10 s pass.
		assertTrue(SdkManagerHost.await(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
				&& Constants.NET_CON_TITLE_STRING.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())) && (found[0] = (AlertDialog) d) != null)));
		return found[0];
	}

	@Test
	public void getHandleComesFromTheManagersApiLoader() {
		host.install(21);

		// The expected handle holds 21 in the upper 32 bits and 5 in the lower: 21 × 4294967296 +
		// 5 = 90194313221.
		assertEquals((21L << 32) | 5, Loader.getHandle(activity, 5));
	}

	@Test
	public void getHandleIsZeroWithoutTheManager() {
		assertEquals(0, Loader.getHandle(activity, 5));
		// Without the manager the handle is 0 whether an activity or the application is passed.
		assertEquals(0, Loader.getHandle(activity.getApplication(), 5));
	}
}
