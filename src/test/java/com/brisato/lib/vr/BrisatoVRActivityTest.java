/*
 * Robolectric tests that build a BrisatoVRActivity through CardboardServiceTest's Rig, either with
 * a LocalVROSManager holding parameters or with none. The current_nvr_sensor_tracker parameter
 * picks the tracker, and nvr.sdk.level decides whether NVRCheck stays in cardboard SDK mode.
 * Settings the activity makes are read back from the same manager. Without a manager, queries
 * answer null or false and settings go out as broadcasts. NVRCheck's static fields are reset
 * before and after each test, because tests write them directly and the results depend on them.
 */
package com.brisato.lib.vr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.LocalVROSManager;
import android.content.Intent;

import com.brisato.lib.vr.BrisatoVRActivity.TrackerType;
import com.brisato.lib.vr.CardboardServiceTest.Rig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.List;

/**
 * BrisatoVRActivity on a headset whose OS hands in the VR service (the test's Rig does the host's
 * part): the mode and tracker it picks, and its OS queries and settings.
 */
@RunWith(RobolectricTestRunner.class)
public class BrisatoVRActivityTest {
	private Rig rig;

	@Before
	public void vendorOS() {
		// Static state left by an earlier test would otherwise decide this test's mode and
		// tracker.
		Rig.resetStatics();
		ShadowBuild.setManufacturer("brisato");
	}

	@After
	public void close() {
		// Only a rig that built a view has one to close.
		if (rig != null && rig.view != null) {
			rig.close();
		}
		Rig.resetStatics();
	}

	@Test
	public void onCreatePicksModeAndTrackerFromTheOSService() throws Exception {
		LocalVROSManager os = Rig.cardboardOS();
		// Tracker value 1 gives TrackerType.NVR. With no SDK level set, the activity stays in
		// cardboard SDK mode and has no BrisatoVRService.
		os.setParameters("current_nvr_sensor_tracker", "1");
		rig = new Rig(os);
		assertTrue(NVRCheck.cardboardSdkMode);
		assertEquals(TrackerType.NVR, rig.activity.getCardboardTrackerType());
		assertNull(rig.activity.getBrisatoVRService());

		// SDK level 2 takes the activity out of cardboard SDK mode, so it gets a
		// BrisatoVRServiceGL, and tracker 0 gives ORIGIN. A fresh Rig is built because the choice
		// is made at creation.
		os.setParameters("nvr.sdk.level", "2");
		os.setParameters("current_nvr_sensor_tracker", "0");
		rig = new Rig(os);
		assertFalse(NVRCheck.cardboardSdkMode);
		assertEquals(TrackerType.ORIGIN, rig.activity.getCardboardTrackerType());
		assertTrue(rig.activity.getBrisatoVRService() instanceof BrisatoVRServiceGL);
	}

	@Test
	public void withoutTheOSServiceTrackerFallsBackToOrigin() throws Exception {
		// These statics are set as an earlier run might leave them. With no OS service the tracker
		// must still come back as ORIGIN.
		NVRCheck.cardboardSdkMode = true;
		NVRCheck.trackerType = TrackerType.NVR;
		rig = new Rig(null);
		assertEquals(TrackerType.ORIGIN, rig.activity.getCardboardTrackerType());
		// the mode is kept
		assertTrue(NVRCheck.cardboardSdkMode);
	}

	@Test
	public void osQueriesAndSettingsGoThroughTheService() throws Exception {
		LocalVROSManager os = Rig.cardboardOS();
		os.setParameters("current_nvr_store_channel", "store-1");
		os.setParameters(LocalVROSManager.KEY_CHANNEL, "ch-7");
		os.setParameters("current_nvr_store_oversea", "true");
		rig = new Rig(os).withView();
		BrisatoVRActivity act = rig.activity;

		assertEquals("store-1", act.getStoreChannel());
		assertEquals("ch-7", act.getChannelCode());
		assertTrue(act.isStoreOversea());
		assertTrue(act.isDistortionEnable());
		// Each setting is checked by reading the same OS parameter back. switchSystemVRMode then
		// flips the stored 1 to 0.
		assertTrue(act.setHwcComposePolicy(2));
		assertEquals("2", os.getParameters("current_nvr_hwccompose_policy"));
		act.setSystemVRMode(1);
		assertEquals("1", os.getParameters(LocalVROSManager.KEY_SYSTEM_VR_MODE));
		act.switchSystemVRMode();
		assertEquals("0", os.getParameters(LocalVROSManager.KEY_SYSTEM_VR_MODE));
		// regHandleNKey(1) stores the string true, not 1.
		act.regHandleNKey(1);
		assertEquals("true", os.getParameters(LocalVROSManager.KEY_NKEY_HANDLER));
	}

	@Test
	public void withoutTheOSServiceQueriesAnswerDefaultsAndSettingsAreBroadcast() throws Exception {
		NVRCheck.cardboardSdkMode = true;
		rig = new Rig(null).withView();
		BrisatoVRActivity act = rig.activity;

		assertNull(act.getStoreChannel());
		assertNull(act.getChannelCode());
		assertFalse(act.isStoreOversea());
		assertFalse(act.isDistortionEnable());
		assertFalse(act.setHwcComposePolicy(2));
		act.setSystemVRMode(1);
		act.regHandleNKey(1);
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Only the two newest broadcasts are inspected, so anything sent earlier does not matter.
		Intent vr = sent.get(sent.size() - 2);
		Intent nkey = sent.get(sent.size() - 1);
		assertEquals("com.brisato.vr.sdk.action.switchvr", vr.getAction());
		assertTrue(vr.getBooleanExtra("vr_mode", false));
		assertEquals("com.brisato.mode.self.action", nkey.getAction());
		assertTrue(nkey.getBooleanExtra("brisato_mode", false));
	}
}
