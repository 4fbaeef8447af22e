/*
 * Lets VRHost sign the application, install the config service and declare BrisatoVRUnityActivity.
 * It then takes that activity through the Unity service's start, a volume-up key, a main-looper
 * drain, a system VR mode change and a stop. Finally it prints what UnityPlayer.sentMessages
 * collected and each broadcast the application sent.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.brisato.lib.vr.unity.BrisatoVRUnityActivity;
import com.brisato.lib.vr.unity.BrisatoVRUnityService;
import com.brisato.vrconfig.VRHost;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does a Unity game's part against the Unity bridge, with the stand-in config service installed,
 * and prints the messages Unity would receive.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		VRHost.signApp(app);
		VRHost.installConfigService(app);
		VRHost.declareNVRActivity(app, BrisatoVRUnityActivity.class);
		BrisatoVRUnityActivity activity = Robolectric.buildActivity(BrisatoVRUnityActivity.class)
				.setup().get();

		BrisatoVRUnityService.onStart(activity);
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		// the config service answers the binding
		shadowOf(Looper.getMainLooper()).idle();
		// idle() runs the tasks queued on the main looper, which is where Robolectric delivers the
		// service connection. Without it, setSystemVRMode and onStop would run before the bound
		// service is handed over.
		BrisatoVRUnityService.setSystemVRMode(1);
		BrisatoVRUnityService.onStop();

		System.out.println("Messages Unity would receive:");
		for (String message : UnityPlayer.sentMessages) {
			System.out.println("  " + message);
		}
		// getBroadcastIntents lists every intent the application broadcast, in order, whether or
		// not a receiver took it.
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			System.out.println("Broadcast: " + intent.getAction() + " vr_mode="
					+ intent.getBooleanExtra("vr_mode", false));
		}
	}
}
