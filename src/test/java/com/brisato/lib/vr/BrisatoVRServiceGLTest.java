/*
 * Robolectric tests of BrisatoVRServiceGL, driven mostly through a BrisatoVRView. Most tests build
 * the view on the application context, so no Activity check runs. The tests that need an Activity
 * set Build.MANUFACTURER to the vendor value and declare BrisatoVRActivity under the VR category.
 * tearDown restores the manufacturer and clears NVRCheck.boundPackage. Head pose is probed by
 * feeding rotation vector samples through the shadow SensorManager and reading the head view from
 * preDraw. Switches are checked through getParameterIFromJni, and broadcasts and started
 * activities through the shadow application.
 */
package com.brisato.lib.vr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * BrisatoVRServiceGL's jobs in native mode, through BrisatoVRView and the native stand-in. Apart
 * from the token check itself, the tests begin behind it: a view built on the application context
 * (no Activity to verify), or an Activity on the vendor OS (set through Build.MANUFACTURER).
 */
@RunWith(RobolectricTestRunner.class)
public class BrisatoVRServiceGLTest {
	/**
	 * sqrt(0.5) is sin 45°, so sample(S) is a 90° turn about z.
	 */
	private static final float S = (float) Math.sqrt(0.5);
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Captured when the test object is built, so tearDown can restore whatever a test sets.
	 */
	private final String manufacturer = Build.MANUFACTURER;
	private final List<String> calls = new ArrayList<String>();
	private BrisatoVRView view;
	private BrisatoVRServiceGL service;

	@After
	public void tearDown() {
		// Detaches any service a test created before the next test runs.
		if (service != null) service.onDetachWindow();
		ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
		// forget the NVR state bound for the app's package, so the vendor OS's answer does not stay
		ReflectionHelpers.setStaticField(NVRCheck.class, "boundPackage", null);
	}

	private void appView() {
		view = new BrisatoVRView(app);
		// The view creates its own service, and a view on the application context gets a
		// BrisatoVRServiceGL, so the cast holds.
		service = (BrisatoVRServiceGL) view.getBrisatoVRService();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** a rotation vector sample: z is the sine of half the turn about the z axis */
	private void sample(float z) {
		SensorManager sm = app.getSystemService(SensorManager.class);
		// w is chosen so the quaternion has unit length: for z = S, w = sqrt(1 - 0.5) = S.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR))
				.setValues(new float[] { 0, 0, z, (float) Math.sqrt(1 - z * z) }).setTimestamp(1).build());
	}

	/** element (0,1) of the next frame's head view: 0 facing front, -1 a quarter turn left */
	private float pose() {
		return service.preDraw().getHeadView()[1];
	}

	private int param(int id) {
		return service.getParameterIFromJni(id);
	}

	@Test
	public void unsignedAppActivityIsRefused() {
		RuntimeException e = assertThrows(RuntimeException.class,
				() -> Robolectric.buildActivity(BrisatoVRActivity.class).create());
		assertTrue(e.getMessage(), e.getMessage().contains("System Signature"));
	}

	@Test
	public void sensorsMoveThePoseUntilLockedOrReset() throws Exception {
		SensorManager sm = app.getSystemService(SensorManager.class);
		// The sensor is added before the view is built so the service can find it.
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
		appView();
		List<SensorEvent> got = new ArrayList<SensorEvent>();
		view.registerSensorEventListener(new SensorEventListener() {
			public void onSensorChanged(SensorEvent event) {
				got.add(event);
			}

			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}
		});
		// resuming has the native core start the service's sensors and vsync loop
		view.onResume();
		assertEquals(0f, pose(), 0f);
		// One 90° sample reaches the extra listener once and moves element (0,1) from 0 to -1.
		sample(S);
		idle();
		assertEquals(1, got.size());
		assertEquals(-1f, pose(), 1e-5f);
		// While locked, a sample at 0 leaves the pose at -1. Unlocking shows the live pose again,
		// which is 0 from that last sample.
		view.lockTracker();
		sample(0);
		assertEquals(-1f, pose(), 1e-5f);
		view.unlockTracker();
		assertEquals(0f, pose(), 1e-5f);
		sample(S);
		// lockTrackerToFront takes the current 90° pose as front, so element (0,1) reads 0. A
		// later sample at 0 is then the opposite quarter turn, +1.
		view.lockTrackerToFront();
		assertEquals(0f, pose(), 1e-5f);
		sample(0);
		assertEquals(1f, pose(), 1e-5f);
		// resetHeadTracker brings the pose back to front, 0.
		service.resetHeadTracker();
		assertEquals(0f, pose(), 1e-5f);
		// The vsync loop starts on another thread, so the field is polled for at most 100 × 20 ms
		// = 2 s.
		for (int i = 0; i < 100 && ReflectionHelpers.getField(service, "mVSync") == null; i++) Thread.sleep(20);
		assertTrue(ReflectionHelpers.getField(ReflectionHelpers.getField(service, "mVSync"), "isRun"));
		// pausing stops them
		view.onPause();
		// Pausing leaves no sensor listener registered.
		assertTrue(shadowOf(sm).getListeners().isEmpty());
	}

	@Test
	public void resetAndHelperBroadcasts() {
		SensorManager sm = app.getSystemService(SensorManager.class);
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
		appView();
		// The listener receives whether the reset was intercepted.
		view.setNVRTrackerListener(intercepted -> calls.add("reset " + intercepted));
		service.registerHelperCallback(new NVRHelperCallback() {
			public void onHelperShow() {
				calls.add("show");
			}

			public void onHelperHide() {
				calls.add("hide");
			}
		});
		view.onResume();
		sample(S);
		view.interceptTrackerReset(true);
		// With interception on, a reset broadcast leaves the pose at -1 and the listener gets
		// true. With it off, the pose returns to 0 and the listener gets false.
		app.sendBroadcast(new Intent("com.brisato.vr.sdk.action.reset"));
		idle();
		assertEquals(-1f, pose(), 1e-5f);
		view.interceptTrackerReset(false);
		app.sendBroadcast(new Intent("com.brisato.vr.sdk.action.reset"));
		idle();
		assertEquals(0f, pose(), 1e-5f);
		// A helper broadcast without act shows the helper; act 1 hides it.
		app.sendBroadcast(new Intent("com.brisato.vr.sdk.action.helper"));
		app.sendBroadcast(new Intent("com.brisato.vr.sdk.action.helper").putExtra("act", 1));
		idle();
		assertEquals(Arrays.asList("reset true", "reset false", "show", "hide"), calls);
	}

	@Test
	public void gazeAndSwitchesGoThroughTheParameterTable() {
		appView();
		// a render request reaches the view's GL thread; the renderer can draw multiview
		view.setNVRRenderer((NVRRenderer) Proxy.newProxyInstance(NVRRenderer.class.getClassLoader(),
				new Class<?>[] { NVRStereoRenderer2.class }, (proxy, method, args) -> null));
		// The renderer is a proxy implementing NVRStereoRenderer2 that answers null to every call.
		// requestRender only sets the GL thread's flag, so nothing is drawn here.
		view.requestRender();
		assertTrue(ReflectionHelpers.getField(ReflectionHelpers.getField(view, "mGLThread"), "mRequestRender"));
		view.getGaze().setSize(2);
		// Parameter id 23 holds the gaze size.
		assertEquals(2, param(23));
		// the stand-in reports no gaze support, the gaze is still switched
		assertFalse(view.showGaze());
		// Id 2 holds the gaze switch, 1 shown and 0 hidden.
		assertEquals(1, param(2));
		view.hideGaze();
		assertEquals(0, param(2));
		view.setEnableDirectRender(true);
		view.setEnableDTRPolicy(true);
		view.setEnableMultiView(true);
		view.setDistortionEnable(true);
		assertTrue(view.isEnableDirectRender() && view.isEnableDTRPolicy() && view.isEnableMultiView()
				&& view.isDistortionEnabled());
		view.setEnableFPS(true);
		view.setDisplayQuality(3);
		view.setGameMode(true);
		view.setLowPowerMode(true);
		service.setCPUPerformanceLevel(4);
		service.setGPUPerformanceLevel(5);
		service.setDTRLevel(2);
		// Ids 20, 18, 16, 7, 4 and 5 hold FPS, display quality, game mode, low power, CPU level
		// and GPU level. The DTR level is read from the service itself.
		assertArrayEquals(new int[] { 1, 3, 1, 1, 4, 5, 2 },
				new int[] { param(20), param(18), param(16), param(7), param(4), param(5), service.getDTRLevel() });
		view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, view.getRenderMode());
		view.startVideoMode();
		assertTrue(view.isVideoMode());
		view.stopVideoMode();
		assertFalse(view.isVideoMode());
		// near and far reach the eyes' projection on the next frame
		service.setProjectionNearFar(1f, 10f);
		service.preDraw();
		// For near 1 and far 10, an OpenGL perspective matrix holds -(f+n)/(f-n) = -11/9 at index
		// 10.
		assertEquals(-11f / 9f, service.getRenderEyes()[0].getPerspectiveMatrix()[10], 1e-6f);
	}

	@Test
	public void inputKeyAndSystemBroadcastsWithoutOSService() {
		appView();
		// With no OS service the key code comes back unchanged: 96 in, 96 out.
		assertEquals(96, view.getInputKey(96));
		// Without an OS service, both settings go out as broadcasts in call order, so index 0 and
		// index 1 are theirs.
		view.setSystemVRMode(1);
		view.regHandleNKey(1);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals("com.brisato.vr.sdk.action.switchvr", sent.get(0).getAction());
		assertTrue(sent.get(0).getBooleanExtra("vr_mode", false));
		assertEquals("com.brisato.mode.self.action", sent.get(1).getAction());
		assertTrue(sent.get(1).getBooleanExtra("brisato_mode", false));
	}

	@Test
	public void startIntentLaunchesOtherApp() {
		ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "brisato");
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		ComponentName self = new ComponentName(app, BrisatoVRActivity.class);
		pm.addActivityIfNotPresent(self);
		pm.addIntentFilterForActivity(self, filter(Intent.ACTION_MAIN, BrisatoVRService.INTENT_CATEGORY_VR));
		ComponentName other = new ComponentName("com.other.game", "com.other.game.Main");
		pm.addActivityIfNotPresent(other);
		// com.other.game gets a launcher entry so startIntent can resolve it by package name.
		pm.addIntentFilterForActivity(other, filter(Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER));
		Activity activity = Robolectric.buildActivity(BrisatoVRActivity.class).create().get();
		view = new BrisatoVRView(activity);
		service = (BrisatoVRServiceGL) view.getBrisatoVRService();

		assertTrue(view.startIntent("com.other.game"));
		assertEquals(other, shadowOf(activity).getNextStartedActivity().getComponent());
		assertTrue(view.startIntent(new Intent().setComponent(other)));
		assertEquals(other, shadowOf(activity).getNextStartedActivity().getComponent());
		// A package with no resolvable activity gives false and starts nothing.
		assertFalse(view.startIntent("com.not.installed"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void detachAndAttachAgainRestartsThePoolAndKeepsOneWindowCallback() {
		ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "brisato");
		ComponentName self = new ComponentName(app, BrisatoVRActivity.class);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(self);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(self,
				filter(Intent.ACTION_MAIN, BrisatoVRService.INTENT_CATEGORY_VR));
		Activity activity = Robolectric.buildActivity(BrisatoVRActivity.class).create().get();
		// The application's registered lifecycle callbacks are counted directly.
		List<?> callbacks = ReflectionHelpers.getField(app, "mActivityLifecycleCallbacks");
		int before = callbacks.size();
		// engine type 3 leaves VR mode when an activity of the app pauses
		service = new BrisatoVRServiceGL(activity, activity, 3);
		// Engine type 3 adds exactly one lifecycle callback.
		assertEquals(before + 1, callbacks.size());

		service.onDetachWindow();
		service.onAttachWindow();
		// Detaching and attaching again must not add a second callback.
		assertEquals(before + 1, callbacks.size());
		// an event for the thread pool after the window came back
		service.sendEventForThread(1, 2);
	}

	@Test
	public void glStateListenerToldByFactories() {
		appView();
		view.setNVRGLStateListener(new NVRGLStateListener() {
			public void onContextCreate() {
				calls.add("context");
			}

			public void onContextDestory() {
				calls.add("~context");
			}

			public void onSurfaceCreate() {
				calls.add("surface");
			}

			public void onSurfaceDestory() {
				calls.add("~surface");
			}
		});
		// The factories are read from the view's private GLSurfaceView fields.
		GLSurfaceView.EGLContextFactory contexts = ReflectionHelpers.getField(view, "mEGLContextFactory");
		GLSurfaceView.EGLWindowSurfaceFactory surfaces = ReflectionHelpers.getField(view, "mEGLWindowSurfaceFactory");
		// Robolectric has no EGL: each factory tells the listener, then fails on the missing EGL
		for (Runnable call : new Runnable[] { () -> contexts.createContext(null, null, null),
				() -> surfaces.createWindowSurface(null, null, null, null), () -> surfaces.destroySurface(null, null, null),
				() -> contexts.destroyContext(null, null, null) }) {
			try {
				call.run();
			} catch (Throwable noEGL) {
			}
		}
		// The listener hears each event in call order, before the factory fails.
		assertEquals(Arrays.asList("context", "surface", "~surface", "~context"), calls);
	}

	private static IntentFilter filter(String action, String category) {
		IntentFilter f = new IntentFilter(action);
		f.addCategory(category);
		return f;
	}
}
