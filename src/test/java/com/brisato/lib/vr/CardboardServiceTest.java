/*
 * Each test builds a Rig: a VrActivity declared with the VR intent category, given a
 * LocalVROSManager as the OS VR system service whose parameters pick mode, performance level,
 * tracker and lens config, then a BrisatoVRView with a Recorder, started and resumed, its private
 * mRenderer fed created, changed at 1920x1080 and any number of frames. The SDK keeps process-wide
 * statics in NVRCheck, NVRConfig, NVRLog, NVRUtils and BrisatoVR, so resetStatics runs before and
 * after each test, and every rig is paused in @After. Assertions read what the Recorder copied
 * and, where ShadowGL is installed, the GL calls the view made.
 */
package com.brisato.lib.vr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.INibiruVRManager;
import android.app.LocalVROSManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.KeyEvent;

import com.brisato.lib.vr.tracker.HeadInfo;
import com.brisato.vrconfig.NVRConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Cardboard mode: the OS service says nvr.sdk.level "1", BrisatoVRActivity takes the mode and the
 * view runs the app's renderer through BrisatoVRServiceCardboard and the Cardboard stand-in.
 * Robolectric has no GL thread, so the test calls the surface view's renderer itself.
 */
@RunWith(RobolectricTestRunner.class)
public class CardboardServiceTest {
	/**
	 * Tolerance for matrix values that come out of trigonometry and float rounding.
	 */
	static final float EPS = 1e-4f;

	/** the app's activity */
	public static class VrActivity extends BrisatoVRActivity {
	}

	/** keeps what the view hands the app's renderer, copied at the call */
	static class Recorder implements NVRStereoRenderer {
		/**
		 * Order of callbacks; surface sizes appear as "WxH".
		 */
		final List<String> calls = new ArrayList<String>();
		/**
		 * One cloned view matrix per eye drawn, across all frames.
		 */
		final List<float[]> views = new ArrayList<float[]>();
		float[] head;
		float[] projection;

		public void onPreFrame(HeadInfo headInfo) {
			// Cloned so the value is the one handed in at the call, not whatever the array holds
			// later.
			head = headInfo.getHeadView().clone();
			calls.add("pre");
		}

		public void onDrawEye(NVREye eye) {
			calls.add("eye");
			// A null eye still counts as "eye" in calls but adds no view matrix.
			if (eye != null) {
				views.add(eye.getView().clone());
				projection = eye.getPerspectiveMatrix().clone();
			}
		}

		public void onFinFrame() {
			calls.add("fin");
		}

		public void onSurfaceChanged(int width, int height) {
			calls.add(width + "x" + height);
		}

		public void onSurfaceCreated(EGLConfig config) {
			calls.add("created");
		}

		public void onRendererShutdown() {
		}

		/** the x translation of the last left and right eye views */
		float[] eyeShift() {
			// Needs at least two recorded views; the left eye is the second last and the right eye
			// the last, and element 12 is each one's x translation.
			int n = views.size();
			return new float[] { views.get(n - 2)[12], views.get(n - 1)[12] };
		}
	}

	/** Robolectric draws nothing; the surface calls pass a GL10 that answers nothing */
	static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[] { GL10.class }, (proxy, method, args) -> null);

	/**
	 * The host's part and the app's: the activity declared with the NVR category, the OS service
	 * handed in, a BrisatoVRView with a recording renderer, and the GL thread's surface calls.
	 */
	static final class Rig {
		final ActivityController<VrActivity> controller;
		final VrActivity activity;
		final Recorder renderer = new Recorder();
		BrisatoVRView view;
		GLSurfaceView.Renderer gl;

		/**
		 * The activity is registered with an ACTION_MAIN filter carrying INTENT_CATEGORY_VR, so
		 * the category check finds it.
		 */
		Rig(INibiruVRManager os) throws Exception {
			Application app = RuntimeEnvironment.getApplication();
			ComponentName cn = new ComponentName(app, VrActivity.class);
			shadowOf(app.getPackageManager()).addActivityIfNotPresent(cn);
			IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(BrisatoVRService.INTENT_CATEGORY_VR);
			shadowOf(app.getPackageManager()).addIntentFilterForActivity(cn, filter);
			controller = Robolectric.buildActivity(VrActivity.class);
			// get() returns the instance before any lifecycle call, so the system service can be
			// put on its base context before create() runs.
			activity = controller.get();
			// the OS's VR service, where getSystemService finds it (null on a stock device)
			if (os != null) {
				((ShadowContextImpl) Shadow.extract(activity.getBaseContext())).setSystemService("nibiruvr", os);
			}
			controller.create();
		}

		/**
		 * The view is set on the activity before start and resume; the surface calls come after,
		 * as a GL thread would make them.
		 */
		Rig withView() {
			view = new BrisatoVRView(activity);
			view.setNVRRenderer(renderer);
			activity.setNVRView(view);
			controller.start().resume();
			gl = ReflectionHelpers.getField(view, "mRenderer");
			gl.onSurfaceCreated(GL, null);
			gl.onSurfaceChanged(GL, 1920, 1080);
			return this;
		}

		void frames(int n) {
			for (int i = 0; i < n; i++) {
				gl.onDrawFrame(GL);
			}
		}

		/**
		 * Only pauses; the activity is never destroyed.
		 */
		void close() {
			controller.pause();
		}

		/** an OS service in Cardboard mode */
		static LocalVROSManager cardboardOS() {
			LocalVROSManager os = new LocalVROSManager();
			// Level "1" selects the mode under test; tests add further parameters to the same
			// object before building the rig.
			os.setParameters("nvr.sdk.level", "1");
			return os;
		}

		/** statics the SDK keeps for the process */
		static void resetStatics() {
			NVRCheck.cardboardSdkMode = false;
			NVRCheck.trackerType = BrisatoVRActivity.TrackerType.ORIGIN;
			NVRCheck.useVREngine = true;
			// boundPackage is private, so it is cleared by reflection.
			ReflectionHelpers.setStaticField(NVRCheck.class, "boundPackage", null);
			NVRConfig.DISTORTION = 1;
			NVRLog.logLevel = 0;
			NVRUtils.DEBUG = false;
			// Drops the process-wide service so the next rig creates a fresh one.
			BrisatoVR.destoryBrisatoVRService();
		}
	}

	/**
	 * Every rig built, including a second one in the same test, so each is paused after the test.
	 */
	private final List<Rig> rigs = new ArrayList<Rig>();

	@Before
	public void vendorOS() {
		// Reset before as well, since earlier tests in the same process may have left the statics
		// changed.
		Rig.resetStatics();
		// the VR-allowed gate passes on the vendor OS
		ShadowBuild.setManufacturer("brisato");
	}

	@After
	public void close() {
		for (Rig rig : rigs) {
			rig.close();
		}
		Rig.resetStatics();
	}

	private Rig rig(LocalVROSManager os) throws Exception {
		Rig rig = new Rig(os).withView();
		rigs.add(rig);
		return rig;
	}

	@Test
	public void frameDrivesRendererPerEye() throws Exception {
		Rig rig = rig(Rig.cardboardOS());
		rig.frames(1);

		// The renderer is told 960x1080: each eye gets half of the 1920 width.
		assertEquals("[created, 960x1080, pre, eye, eye, fin]", rig.renderer.calls.toString());
		// half the default inter-lens distance, 0.06
		assertArrayEquals(new float[] { 0.03f, -0.03f }, rig.renderer.eyeShift(), EPS);
	}

	@Test
	@Config(shadows = ShadowGL.class)
	public void performanceLevelTwoOnlyClearsFramesAfterResume() throws Exception {
		// ShadowGL's fields are static and outlive a test, so they are cleared first.
		ShadowGL.clear();
		LocalVROSManager os = Rig.cardboardOS();
		os.setParameters("nvr.performance.level", "2");
		Rig rig = rig(os);
		rig.frames(40);
		// None of the first 40 frames reaches the renderer.
		assertFalse(rig.renderer.calls.contains("pre"));
		assertFalse(rig.renderer.calls.contains("eye"));
		// cleared to black
		assertArrayEquals(new float[] { 0f, 0f, 0f, 1f }, ShadowGL.clearColor, 0f);

		// By 60 frames in all the renderer is being driven.
		rig.frames(20);
		assertTrue(rig.renderer.calls.contains("pre"));
		assertTrue(rig.renderer.calls.contains("eye"));
	}

	@Test
	public void vrNotAllowedLeavesVRModeAndDrawsOneEye() throws Exception {
		// A manufacturer that fails the VR-allowed gate.
		ShadowBuild.setManufacturer("other");
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR);
		ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE));
		// Added to the application's SensorManager before the rig exists, so the view can find the
		// sensor.
		sensors.addSensor(sensor);
		Rig rig = rig(Rig.cardboardOS());
		// the first sample faces front, the second turns the head 60 degrees sideways
		for (float s : new float[] { 0f, 0.5f }) {
			// Values are x, y, z, w of a unit quaternion: s = 0.5 gives w = 0.866, a turn of
			// 2·asin(0.5) = 60 degrees.
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
					.setValues(new float[] { s, 0f, 0f, (float) Math.sqrt(1 - s * s) }).build());
		}
		rig.frames(1);

		// One eye at the full 1920x1080 instead of two half-width eyes.
		assertEquals("[created, 1920x1080, pre, eye, fin]", rig.renderer.calls.toString());
		// the monocular eye is handed on with its view: the turned head, no offset
		assertEquals(1, rig.renderer.views.size());
		// 0.5 is cos 60 degrees, the last sample's turn.
		assertEquals(0.5f, rig.renderer.head[0], EPS);
		assertArrayEquals(rig.renderer.head, rig.renderer.views.get(0), EPS);
		// and the gaze is drawn in it
		rig.activity.showGaze();
		rig.frames(1);
		// One more view: still one eye per frame with the gaze shown.
		assertEquals(2, rig.renderer.views.size());
	}

	@Test
	public void lensConfigFromOSServiceFromVersionTwo() throws Exception {
		LocalVROSManager os = Rig.cardboardOS();
		// inter-lens distance, lens centre, screen to lens, fov left/right/bottom/top, k1, k2,
		// screen width/height, border
		os.setParametersFloatArray(LocalVROSManager.KEY_NVR_CONFIG_FULL,
				new float[] { 0.07f, 0.035f, 0.04f, 60, 60, 30, 30, 0.3f, 0.1f, 1920, 1080, 0.003f });
		Rig rig = rig(os);
		rig.frames(1);
		float[] p = rig.renderer.projection;
		// Element 0 is 1 / tan(60°) ≈ 0.577 from the left and right fov of 60.
		assertEquals(1 / Math.tan(Math.toRadians(60)), p[0], EPS);
		// Element 5 is 1 / tan(30°) ≈ 1.732 from the bottom and top fov of 30.
		assertEquals(1 / Math.tan(Math.toRadians(30)), p[5], EPS);
		// 0.035, half the configured 0.07.
		assertArrayEquals(new float[] { 0.035f, -0.035f }, rig.renderer.eyeShift(), EPS);
		// the OS's engine config is used while the app keeps the VR engine on
		os.setParametersFloatArray("get_engine_config", new float[] { 1, 2, 3, 4 });
		os.setParametersFloatArray(LocalVROSManager.KEY_NVR_CONFIG, new float[] { 5, 6 });
		BrisatoVRService service = rig.activity.getBrisatoVRService();
		assertArrayEquals(new float[] { 1, 2, 3, 4 }, service.getNVREngineConfigArray(false), 0f);
		// With the VR engine off the same call returns the KEY_NVR_CONFIG array instead.
		rig.activity.setUseVREngine(false);
		assertArrayEquals(new float[] { 5, 6 }, service.getNVREngineConfigArray(false), 0f);

		// a version 1 service has no full config: the defaults stay
		os.setParameters(LocalVROSManager.KEY_SERVICE_VERSION, "1.0");
		Rig old = rig(os);
		old.frames(1);
		// 1 is 1 / tan(45°), so the default fov takes over.
		assertEquals(1f, old.renderer.projection[0], EPS);
		assertArrayEquals(new float[] { 0.03f, -0.03f }, old.renderer.eyeShift(), EPS);
	}

	@Test
	public void nvrTrackerPoseEyesAndResetBroadcast() throws Exception {
		LocalVROSManager os = Rig.cardboardOS();
		// Selects the native tracker; the gyroscope is added before the rig so the tracker can
		// register for it.
		os.setParameters("current_nvr_sensor_tracker", "1");
		Application app = RuntimeEnvironment.getApplication();
		Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(gyro);
		Rig rig = rig(os);
		final List<Boolean> resets = new ArrayList<Boolean>();
		// Records the intercepted flag of each reset the activity reports.
		rig.activity.setNVRTrackerListener(intercepted -> resets.add(intercepted));

		// a quarter turn about y in one second, fed to the native tracker
		float rate = (float) (Math.PI / 2);
		// Samples one second apart in nanoseconds at π/2 rad/s about y: a 90 degree turn.
		for (long t = 1; t <= 2; t++) {
			shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
					SensorEventBuilder.newBuilder().setSensor(gyro).setTimestamp(t * 1000000000L)
							.setValues(new float[] { 0, rate, 0 }).build());
		}
		rig.frames(1);
		assertEquals(BrisatoVRActivity.TrackerType.NVR, NVRCheck.trackerType);
		// After the 90 degree turn cos is 0 and sin is 1, so element 2 is 1 and element 8 is -1.
		assertEquals(1f, rig.renderer.head[2], EPS);
		assertEquals(-1f, rig.renderer.head[8], EPS);
		// the native tracker's eyes: half of 0.061, turned with the head
		List<float[]> v = rig.renderer.views;
		// Element 14 is z translation: the eye offset of 0.0305 has turned from x into z.
		assertEquals(0.0305f, v.get(0)[14], EPS);
		assertEquals(-0.0305f, v.get(1)[14], EPS);

		Intent reset = new Intent("com.brisato.vr.sdk.action.reset");
		rig.activity.interceptTrackerReset(true);
		app.sendBroadcast(reset);
		// Runs the main looper so the broadcast reaches its receiver before the next frame.
		shadowOf(Looper.getMainLooper()).idle();
		rig.frames(1);
		// Intercepted: the listener is told, but the pose keeps its turn.
		assertEquals(1f, rig.renderer.head[2], EPS);

		rig.activity.interceptTrackerReset(false);
		app.sendBroadcast(reset);
		shadowOf(Looper.getMainLooper()).idle();
		rig.frames(1);
		// Not intercepted: the pose returns to front, element 0 is 1 and element 2 is 0.
		assertEquals(0f, rig.renderer.head[2], EPS);
		assertEquals(1f, rig.renderer.head[0], EPS);
		assertEquals("[true, false]", resets.toString());
	}

	/** the GL calls the gaze drawing makes */
	@Implements(GLES20.class)
	public static class ShadowGL {
		/**
		 * Ids handed out so far; glGenTextures gives 1, 2, 3 in order.
		 */
		static int textures;
		static int bound;
		static final List<Integer> deleted = new ArrayList<Integer>();
		/**
		 * Every glUniform1f value is taken as a point size, whatever its location.
		 */
		static final List<Float> pointSizes = new ArrayList<Float>();
		static final List<float[]> mvps = new ArrayList<float[]>();
		static float[] color;
		static float[] clearColor;

		static void clear() {
			textures = bound = 0;
			deleted.clear();
			pointSizes.clear();
			mvps.clear();
			color = clearColor = null;
		}

		@Implementation
		protected static void glClearColor(float red, float green, float blue, float alpha) {
			clearColor = new float[] { red, green, blue, alpha };
		}

		@Implementation
		protected static void glGenTextures(int n, int[] ids, int offset) {
			for (int i = 0; i < n; i++) {
				ids[offset + i] = ++textures;
			}
		}

		@Implementation
		protected static void glDeleteTextures(int n, int[] ids, int offset) {
			for (int i = 0; i < n; i++) {
				deleted.add(ids[offset + i]);
			}
		}

		@Implementation
		protected static void glBindTexture(int target, int id) {
			// Only GL_TEXTURE_2D bindings are tracked.
			if (target == GLES20.GL_TEXTURE_2D) {
				bound = id;
			}
		}

		@Implementation
		protected static void glUniform1f(int location, float value) {
			pointSizes.add(value);
		}

		@Implementation
		protected static void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value,
				int offset) {
			// Copies only the first 16 floats from offset; count is ignored, so one matrix per
			// call is kept.
			float[] m = new float[16];
			System.arraycopy(value, offset, m, 0, 16);
			mvps.add(m);
		}

		@Implementation
		protected static void glVertexAttribPointer(int index, int size, int type, boolean normalized,
				int stride, Buffer buffer) {
			// A four-component attribute is taken as the RGBA colour; the buffer is duplicated so
			// the caller's position is not moved.
			if (size == 4) {
				FloatBuffer b = ((FloatBuffer) buffer).duplicate();
				color = new float[4];
				b.get(color);
			}
		}
	}

	@Test
	@Config(shadows = ShadowGL.class)
	public void gazePointDrawnPerEyeWithItsSizeColourAndDistance() throws Exception {
		ShadowGL.clear();
		Rig rig = rig(Rig.cardboardOS());
		rig.frames(1);
		// No matrix is loaded while the gaze is hidden.
		assertTrue(ShadowGL.mvps.isEmpty());

		rig.activity.showGaze();
		rig.view.setGazeDistance(-3f);
		rig.activity.getGaze().setSize(2);
		rig.activity.getGaze().setColor(0f, 1f, 0f);
		rig.frames(1);
		// size 2 is 0.042, a point of 200 times that
		assertEquals("[8.4, 8.4]", ShadowGL.pointSizes.toString());
		// The RGB set on the gaze with alpha 1.
		assertArrayEquals(new float[] { 0f, 1f, 0f, 1f }, ShadowGL.color, EPS);
		// in front at the distance, shifted by half the lens distance toward each eye's centre
		assertEquals(0.03f, ShadowGL.mvps.get(0)[12], EPS);
		assertEquals(-0.03f, ShadowGL.mvps.get(1)[12], EPS);
		// A point at z = -3 under a projection whose element 11 is -1 gets w = 3 in element 15.
		assertEquals(3f, ShadowGL.mvps.get(0)[15], EPS);

		rig.activity.hideGaze();
		rig.frames(1);
		// Hiding adds no more matrices: still the two from the earlier frame.
		assertEquals(2, ShadowGL.mvps.size());
	}

	@Test
	@Config(shadows = ShadowGL.class)
	public void gazeTextureRebuiltOnColourChange() throws Exception {
		ShadowGL.clear();
		LocalVROSManager os = Rig.cardboardOS();
		// Point mode "1" draws the gaze from a texture.
		os.setParameters("nvr.point.mode", "1");
		Rig rig = rig(os);
		rig.activity.showGaze();
		rig.frames(1);
		assertEquals(1, ShadowGL.bound);

		rig.activity.getGaze().setColor(1f, 0f, 0f);
		rig.frames(1);
		// The old texture 1 is deleted and the new one gets id 2.
		assertEquals("[1]", ShadowGL.deleted.toString());
		assertEquals(2, ShadowGL.bound);
		// The flag is cleared once the texture has been rebuilt.
		assertFalse(rig.activity.getGaze().colorChanged);
	}

	@Test
	public void trackerLocksFpsKeysAndIntents() throws Exception {
		Rig rig = rig(Rig.cardboardOS());
		VrActivity act = rig.activity;
		act.lockTrackerToFront();
		rig.frames(1);
		// facing front keeps each eye's offset
		assertArrayEquals(new float[] { 0.03f, -0.03f }, rig.renderer.eyeShift(), EPS);
		rig.view.unlockTracker();
		rig.frames(1);
		assertArrayEquals(new float[] { 0.03f, -0.03f }, rig.renderer.eyeShift(), EPS);

		act.setEnableFPS(true);
		assertTrue(act.getBrisatoVRService().isEnableFPS());
		act.setEnableFPS(false);
		assertFalse(act.getBrisatoVRService().isEnableFPS());

		// Mapped keys give their codes; a key with no mapping, volume up here, gives -1.
		assertEquals(4, act.getInputKey(KeyEvent.KEYCODE_BUTTON_B));
		assertEquals(23, act.getInputKey(KeyEvent.KEYCODE_BUTTON_A));
		assertEquals(110, act.getInputKey(KeyEvent.KEYCODE_BUTTON_MODE));
		assertEquals(22, act.getInputKey(KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals(-1, act.getInputKey(KeyEvent.KEYCODE_VOLUME_UP));

		// another app installed with a launcher activity
		ComponentName other = new ComponentName("com.example.player", "com.example.player.Main");
		PackageInfo info = new PackageInfo();
		info.packageName = other.getPackageName();
		// An installed package with an ACTION_MAIN, CATEGORY_LAUNCHER activity is what startIntent
		// launches.
		shadowOf(act.getPackageManager()).installPackage(info);
		shadowOf(act.getPackageManager()).addActivityIfNotPresent(other);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(act.getPackageManager()).addIntentFilterForActivity(other, launcher);
		assertTrue(act.startIntent("com.example.player"));
		// getNextStartedActivity consumes the intent, so the null below means the absent package
		// started nothing.
		Intent started = shadowOf(act).getNextStartedActivity();
		assertNotNull(started);
		assertEquals(other, started.getComponent());
		assertFalse(act.startIntent("com.example.absent"));
		assertNull(shadowOf(act).getNextStartedActivity());
	}
}
