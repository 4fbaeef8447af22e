/*
 * Sets up a headset for MyVRActivity: the manufacturer, a LocalVROSManager planted as the
 * "nibiruvr" service, the NVR activity filter and a game rotation vector sensor. It then builds
 * and starts the activity, whose onCreate installs a BrisatoVRView with MyRenderer. The view's GL
 * renderer is called by hand for surface setup and three frames, with a sensor event before each
 * frame, and the activity is torn down at the end.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.LocalVROSManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

import com.brisato.lib.vr.BrisatoVRActivity;
import com.brisato.lib.vr.BrisatoVRView;
import com.brisato.lib.vr.NVREye;
import com.brisato.lib.vr.NVRStereoRenderer;
import com.brisato.lib.vr.tracker.HeadInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import javax.microedition.khronos.egl.EGLConfig;

/**
 * A VR app as a developer writes it with the SDK, run on a headset whose OS hands in its VR
 * service (in Cardboard mode) and the GL thread's calls, which Robolectric leaves to the host.
 * It prints what its renderer is given per frame and eye.
 */
@RunWith(RobolectricTestRunner.class)
public class VRExample {
	/** the app's activity, declared in its manifest with category com.brisato.intent.category.NVR */
	public static class MyVRActivity extends BrisatoVRActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			BrisatoVRView view = new BrisatoVRView(this);
			view.setNVRRenderer(new MyRenderer());
			setNVRView(view);
		}
	}

	/** the app's renderer: prints what it is given */
	static class MyRenderer implements NVRStereoRenderer {
		/**
		 * Counts frames for the printout. The pre-increment makes the first frame number 1.
		 */
		private int frame = 0;

		public void onSurfaceCreated(EGLConfig config) {
			System.out.println("surface created");
		}

		public void onSurfaceChanged(int width, int height) {
			System.out.println("surface changed: " + width + "x" + height + " per eye");
		}

		public void onPreFrame(HeadInfo headInfo) {
			float[] forward = new float[3];
			headInfo.getForwardVector(forward, 0);
			// Adding 0f turns a negative zero into a positive zero, so %.2f prints 0.00 rather
			// than -0.00.
			System.out.printf("frame %d: head forward (%.2f, %.2f, %.2f)%n", ++frame, forward[0] + 0f,
					forward[1] + 0f, forward[2] + 0f);
		}

		public void onDrawEye(NVREye eye) {
			float[] view = eye.getView();
			// Element 0 of a perspective matrix is its horizontal scale, which is 2 * near /
			// (right - left) for a frustum.
			System.out.printf("  eye %s: view x offset %.3f, projection[0] %.3f%n",
					eye.getType() == 0 ? "left" : "right", view[12], eye.getPerspectiveMatrix()[0]);
		}

		public void onFinFrame() {
			System.out.println("  frame done");
		}

		public void onRendererShutdown() {
		}
	}

	@Test
	public void run() {
		Application app = RuntimeEnvironment.getApplication();
		// The device: the headset OS, its VR service set to Cardboard mode, and the app's manifest.
		ShadowBuild.setManufacturer("brisato");
		LocalVROSManager os = new LocalVROSManager();
		// The value is kept in the manager's map, so getParameters("nvr.sdk.level") on os answers
		// "1" from here on.
		os.setParameters("nvr.sdk.level", "1");
		ComponentName activity = new ComponentName(app, MyVRActivity.class);
		// With the component and a MAIN filter carrying the NVR category both registered,
		// queryIntentActivities for that category finds MyVRActivity as a manifest declaration
		// would.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory("com.brisato.intent.category.NVR");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);

		// its orientation sensor
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR);
		// The sensor is added before setup, so it already exists when the activity's creation
		// looks up sensors.
		ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		sensors.addSensor(sensor);

		// buildActivity attaches the activity without creating it. Its base context therefore
		// exists, and the "nibiruvr" service can be planted there before setup runs onCreate,
		// onStart and onResume.
		ActivityController<MyVRActivity> controller = Robolectric.buildActivity(MyVRActivity.class);
		((ShadowContextImpl) Shadow.extract(controller.get().getBaseContext())).setSystemService("nibiruvr", os);
		controller.setup();

		// The GL thread's part: the surface comes up and three frames are drawn, while the sensor
		// reports the head turning 20 degrees sideways between frames.
		GLSurfaceView.Renderer gl = ReflectionHelpers.getField(controller.get().getBrisatoVRView(), "mRenderer");
		gl.onSurfaceCreated(null, null);
		gl.onSurfaceChanged(null, 1920, 1080);
		for (int i = 0; i < 3; i++) {
			// half is half the turn angle. For i = 0, 1 and 2 it is 0, 10 and 20 degrees, so the
			// quaternions are (0, 0, 0, 1), (0.174, 0, 0, 0.985) and (0.342, 0, 0, 0.940). These
			// are turns of 0, 20 and 40 degrees about the x axis.
			double half = Math.toRadians(20 * i) / 2;
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
					.setValues(new float[] { (float) Math.sin(half), 0f, 0f, (float) Math.cos(half) }).build());
			// sendSensorEventToListeners calls the listeners directly, so the frame drawn next
			// already sees that sample.
			gl.onDrawFrame(null);
		}
		// Each controller call returns the controller, so the teardown runs pause, stop and
		// destroy in the order Android would.
		controller.pause().stop().destroy();
	}
}
