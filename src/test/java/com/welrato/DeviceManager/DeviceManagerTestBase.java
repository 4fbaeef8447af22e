/*
 * Shared Robolectric setup for the device manager tests: each test gets a fresh application, a
 * started activity and a new DpvrDeviceManager built on it. It also has helpers that deliver
 * broadcasts and read back the ones that were sent.
 */
package com.welrato.DeviceManager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.welrato.Bluetooth.DpvrBluetoothManager;
import com.welrato.Wifi.DpvrWifiManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The Unity app's side: one manager made on an activity in a fresh process. The managers are
 * per-process singletons, so they are cleared before each test as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DeviceManagerTestBase {
	protected Application app;
	protected Activity activity;
	protected DpvrDeviceManager dm;

	@Before
	public void newProcess() {
		// Parallel arrays: singletons[i] holds the static field named fields[i], so both must keep
		// the same order and length.
		Class<?>[] singletons = {DpvrAppManager.class, BrightnessController.class, DpvrBatteryManager.class,
				DpvrFotaUpdateManager.class, DpvrLanguageManager.class, DpvrMediaPlayerManager.class,
				DpvrSecurityManager.class, DpvrWifiManager.class, DpvrBluetoothManager.class};
		String[] fields = {"appManager", "brightnessController", "batteryManager", "updateManager",
				"languageManager", "mediaPlayerManager", "securityManager", "mDpvrWifiManager", "bluetoothManager"};
		for (int i = 0; i < fields.length; i++) {
			// Reflection fails the setup if a field name no longer exists in its class. Clearing
			// comes before the manager is built, so the manager makes its own instances on this
			// activity.
			ReflectionHelpers.setStaticField(singletons[i], fields[i], null);
		}
		app = RuntimeEnvironment.getApplication();
		activity = Robolectric.setupActivity(Activity.class);
		dm = new DpvrDeviceManager(activity);
	}

	/** What another app (or the OS) sends, delivered as the device would. */
	protected void deliver(Intent intent) {
		app.sendBroadcast(intent);
		// sendBroadcast only queues delivery; idling the main looper runs the receivers before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The broadcasts this app sent with the given action, in order. */
	protected List<Intent> sent(String action) {
		List<Intent> out = new ArrayList<>();
		// Broadcasts sent through deliver are recorded here too, so an index counts them alongside
		// the manager's own.
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(i.getAction())) {
				out.add(i);
			}
		}
		return out;
	}

	protected Intent nextActivity() {
		// Takes the next recorded activity start off the queue, or returns null when none is left.
		return shadowOf(app).getNextStartedActivity();
	}
}
