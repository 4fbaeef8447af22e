/*
 * Drives BrisatoVRUnityService's static lifecycle against UnityPlayer, which keeps each message as
 * an "object.method(args)" string in sentMessages. Before each test the messages are cleared,
 * inited is reset and the app is signed; after each test onStop runs and currentActivity is
 * cleared. Tests cover volume-key routing before and after onStart, refusal of an activity without
 * the NVR category, the state and config onStart sends from the config service reached through
 * VRHost, service callbacks relayed until onStop unbinds, and the switch-VR broadcast.
 */
package com.brisato.lib.vr.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.brisato.vrconfig.NVRConfig;
import com.brisato.vrconfig.VRConfigService;
import com.brisato.vrconfig.VRHost;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrisatoVRUnityServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		UnityPlayer.sentMessages.clear();
		// Reset so onStart runs its first-time path again.
		BrisatoVRUnityService.inited = false;
		VRHost.signApp(app);
	}

	@After
	public void tearDown() {
		BrisatoVRUnityService.onStop();
		// So a later test does not see this test's activity.
		UnityPlayer.currentActivity = null;
	}

	private BrisatoVRUnityActivity startActivity(boolean nvrCategory) throws Exception {
		if (nvrCategory) {
			VRHost.declareNVRActivity(app, BrisatoVRUnityActivity.class);
		}
		// setup() runs the activity through create, start and resume.
		return Robolectric.buildActivity(BrisatoVRUnityActivity.class).setup().get();
	}

	private static void idle() {
		// Runs posted main-thread work, such as the bound service's connection, before the
		// assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean press(BrisatoVRUnityActivity activity, int keyCode) {
		return activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	@Test
	public void volumeKeysGoToViewerBeforeStartAndToVRObjectAfter() throws Exception {
		BrisatoVRUnityActivity activity = startActivity(true);
		// Before onStart the volume key is not consumed and nothing goes to Unity.
		assertFalse(press(activity, KeyEvent.KEYCODE_VOLUME_UP));
		BrisatoVRUnityService.onStart(activity);
		// Drops what onStart sent, so only key messages remain.
		UnityPlayer.sentMessages.clear();
		assertFalse(press(activity, KeyEvent.KEYCODE_VOLUME_DOWN));
		press(activity, KeyEvent.KEYCODE_VOLUME_UP);

		assertEquals(Arrays.asList("brisato_vr_obj.onVolumnDown()", "brisato_vr_obj.onVolumnUp()"),
				UnityPlayer.sentMessages);
	}

	@Test
	public void onStartRefusesActivityWithoutNVRCategory() throws Exception {
		// The service is installed, so the empty bound list below shows that onStart refused
		// before binding.
		VRHost.installConfigService(app);
		BrisatoVRUnityActivity activity = startActivity(false);
		try {
			BrisatoVRUnityService.onStart(activity);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
		assertTrue(UnityPlayer.sentMessages.isEmpty());
	}

	@Test
	public void onStartSendsVRStateAndTheServiceConfig() throws Exception {
		VRConfigService service = VRHost.installConfigService(app);
		NVRConfig config = new NVRConfig(new float[] { 0.061f, 0.032f, 0.04f, 41f, 42f, 43f, 44f,
				0f, 0f, 1920f, 1080f, 0.004f });
		config.screen_size_x = 0.12f;
		service.setConfig(config);
		BrisatoVRUnityActivity activity = startActivity(true);

		BrisatoVRUnityService.onStart(activity);
		idle();
		ShadowBuild.setManufacturer("brisato");
		// The second onStart, now on the vendor manufacturer, adds state 1; the first gave state 0
		// and, after idle, the config.
		BrisatoVRUnityService.onStart(activity);

		// the screen height in metres from the display's 160 dpi: 1080 * 0.0254 / 160
		assertEquals(Arrays.asList("brisato_vr_obj.onNVRStateChanged(0)",
				"brisato_vr_obj.onNVRConfigChanged(0.061000 0.032000 0.441000 0.156000 0.040000"
						+ " 0.004000 0.120000 0.171450 41.000000 42.000000 44.000000 43.000000)",
				"brisato_vr_obj.onNVRStateChanged(1)"), UnityPlayer.sentMessages);
	}

	@Test
	public void serviceCallbacksReachUnityAndOnStopUnbinds() throws Exception {
		VRConfigService service = VRHost.installConfigService(app);
		BrisatoVRUnityService.onStart(startActivity(true));
		idle();
		UnityPlayer.sentMessages.clear();
		// Each call goes through the parcel binder to the client, which relays it to Unity.
		service.resetTracker();
		service.setFPS(true);
		service.setFPS(false);
		BrisatoVRUnityService.onStop();

		assertEquals(Arrays.asList("brisato_vr_obj.onNVRReset()", "brisato_vr_obj.onNVRfpsCollect(1)",
				"brisato_vr_obj.onNVRfpsCollect(0)"), UnityPlayer.sentMessages);
		// onStop removed the client from the service and unbound the one connection.
		assertTrue(service.getClients().isEmpty());
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void setSystemVRModeBroadcastsOrLogsWithoutActivity() throws Exception {
		startActivity(false);
		// With an activity the mode is broadcast as "switchvr" with vr_mode true.
		BrisatoVRUnityService.setSystemVRMode(1);
		UnityPlayer.currentActivity = null;
		// With no current activity nothing is sent; only an error is logged under tag "ccc".
		BrisatoVRUnityService.setSystemVRMode(0);

		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(1, sent.size());
		assertEquals("com.brisato.vr.sdk.action.switchvr", sent.get(0).getAction());
		assertTrue(sent.get(0).getBooleanExtra("vr_mode", false));
		assertTrue(ShadowLog.getLogsForTag("ccc").stream()
				.anyMatch(l -> l.msg.contains("setSystemVRMode Error")));
	}
}
