/*
 * Checks that, with only the config service installed, both VR services end up using the config
 * set on it. Each test installs the config service with one fixed config, obtains a service and
 * idles the main looper so the service's connection to the config service is delivered. It then
 * reads the config back, either as the full string or through the eye matrices of one drawn frame.
 * The service is destroyed after every test, so the next test gets a fresh one bound to its own
 * config.
 */
package com.brisato.vrconfig;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.opengl.GLSurfaceView;
import android.os.Looper;

import com.brisato.lib.vr.BrisatoVR;
import com.brisato.lib.vr.BrisatoVRService;
import com.brisato.lib.vr.NVREye;
import com.brisato.lib.vr.NVRStereoRenderer;
import com.brisato.lib.vr.tracker.HeadInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGLConfig;

/**
 * Without the VR OS service, both VR services take their config from the config service.
 */
@RunWith(RobolectricTestRunner.class)
public class VRServicesConfigTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void forgetService() {
		BrisatoVR.destoryBrisatoVRService();
	}

	/**
	 * Both tests compare against this same array, so changing it means changing the expected
	 * string and matrix values too.
	 */
	private VRConfigService installWithFov30() throws Exception {
		VRConfigService service = VRHost.installConfigService(app);
		service.setConfig(new NVRConfig(new float[] { 0.07f, 0.035f, 0.042f, 30f, 30f, 30f, 30f }));
		return service;
	}

	@Test
	public void glServiceWaitsForTheDeliveredConfig() throws Exception {
		installWithFov30();
		final BrisatoVRService gl = BrisatoVR.getBrisatoVRService(app);
		// The read runs on its own thread because it blocks until the config arrives, and that
		// delivery needs the main looper, which only the test thread idles; the 5 s bound on get
		// turns a config that never arrives into a TimeoutException instead of a hang.
		FutureTask<String> read = new FutureTask<String>(gl::getNVRConfigFullStr);
		new Thread(read).start();
		// the connection arrives while the reader waits on the config lock
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(new NVRConfig(new float[] { 0.07f, 0.035f, 0.042f, 30f, 30f, 30f, 30f })
				.toFullString(), read.get(5, TimeUnit.SECONDS));
	}

	@Test
	public void cardboardServiceTakesTheDeliveredConfig() throws Exception {
		installWithFov30();
		BrisatoVRService cb = BrisatoVR.getBrisatoVRServiceForCardboard(app, new GLSurfaceView(app));
		// Idling before setRenderer delivers the config before any frame is drawn.
		shadowOf(Looper.getMainLooper()).idle();
		final List<NVREye> eyes = new ArrayList<NVREye>();
		GLSurfaceView.Renderer renderer = cb.setRenderer(new NVRStereoRenderer() {
			public void onDrawEye(NVREye eye) {
				eyes.add(eye);
			}

			public void onRendererShutdown() {
			}

			public void onPreFrame(HeadInfo headInfo) {
			}

			public void onFinFrame() {
			}

			public void onSurfaceChanged(int width, int height) {
			}

			public void onSurfaceCreated(EGLConfig config) {
			}
		});
		// The GL10 arguments are null because the renderer is driven by hand at 1920x1080, and one
		// frame is enough to record the eyes.
		renderer.onSurfaceChanged(null, 1920, 1080);
		renderer.onDrawFrame(null);

		// The first eye drawn is taken as the left one; in these column-major 4x4 matrices
		// elements 0 and 5 are the x and y scale, and element 12 of the view is the x translation.
		NVREye left = eyes.get(0);
		// a 30 degree fov on each side gives 1 / tan(30) on the projection's diagonal
		assertEquals(1.7320508f, left.getPerspectiveMatrix()[0], 1e-5f);
		assertEquals(1.7320508f, left.getPerspectiveMatrix()[5], 1e-5f);
		// the left eye sits half the inter lens distance to the left
		assertEquals(0.035f, left.getView()[12], 1e-5f);
	}
}
