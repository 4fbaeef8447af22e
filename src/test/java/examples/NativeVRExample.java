/*
 * Drives BrisatoVRView without a GL thread. A rotation vector sensor is registered, and a renderer
 * that prints each callback is set on the view. The view's inner GLSurfaceView.Renderer is pulled
 * out by reflection and called by hand for one surface change and two frames, with one sensor
 * event between the frames. onResume comes before the first frame, and onDetachWindow ends the
 * run.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;

import com.brisato.lib.vr.BrisatoVRView;
import com.brisato.lib.vr.NVREye;
import com.brisato.lib.vr.NVRStereoRenderer;
import com.brisato.lib.vr.tracker.HeadInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import javax.microedition.khronos.egl.EGLConfig;

/**
 * Native mode with the native stand-in (target/native/libnvr_stub.so): a BrisatoVRView on the
 * application context draws two frames, before and after the head turns a quarter to the left.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeVRExample {
	@Test
	public void run() {
		Application app = RuntimeEnvironment.getApplication();
		SensorManager sm = app.getSystemService(SensorManager.class);
		// The sensor is added before the view is made and resumed, so a lookup of the default
		// rotation vector sensor finds it. The event below is addressed to this same sensor.
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
		BrisatoVRView view = new BrisatoVRView(app);
		view.setNVRRenderer(new NVRStereoRenderer() {
			public void onPreFrame(HeadInfo head) {
				float[] m = head.getHeadView();
				System.out.println("frame, head view row 0: " + Arrays.toString(Arrays.copyOf(m, 3)));
			}

			public void onDrawEye(NVREye eye) {
				// Index 12 of a column-major 4x4 OpenGL matrix is its x translation.
				System.out.println("  eye " + eye.getType() + ", view x offset " + eye.getView()[12]);
			}

			public void onFinFrame() {
				System.out.println("  done");
			}

			public void onSurfaceChanged(int width, int height) {
				System.out.println("surface " + width + "x" + height);
			}

			public void onSurfaceCreated(EGLConfig config) {
			}

			public void onRendererShutdown() {
			}
		});
		// the app's GL thread would make these calls; Robolectric has none
		GLSurfaceView.Renderer frames = ReflectionHelpers.getField(view, "viewRenderer");
		view.onResume();
		frames.onSurfaceChanged(null, 1920, 1080);
		frames.onDrawFrame(null);
		// The values are (x, y, z, w) of a unit quaternion. The sin and cos of half of 90 degrees
		// are both √0.5 ≈ 0.7071, so (0, 0, s, s) is a 90 degree turn about the device's z axis.
		float s = (float) Math.sqrt(0.5);
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)).setValues(new float[] { 0, 0, s, s }).build());
		frames.onDrawFrame(null);
		view.getBrisatoVRService().onDetachWindow();
	}
}
