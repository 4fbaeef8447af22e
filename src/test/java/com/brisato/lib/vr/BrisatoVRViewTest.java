/*
 * Checks that BrisatoVRView, built on the application context, turns one GL frame into the
 * renderer's callbacks in a fixed order: surface created and changed, pre-frame with a copied
 * pose, one draw per eye, then fin-frame. The helper frame() installs a renderer, reads the view's
 * private viewRenderer by reflection and feeds it created, changed and one draw. Other tests swap
 * in a service that loses the pose or the right eye's texture, switch on multiview with an
 * NVRStereoRenderer2, go direct to screen with an NVRStereoRenderer4, and queue work after
 * re-attaching the view. Every recorder and the faulty service append to the one calls list, so a
 * single assertion checks the order across objects.
 */
package com.brisato.lib.vr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.ViewGroup;

import com.brisato.lib.vr.tracker.HeadInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The frame in native mode: a BrisatoVRView built on the application context (no Activity, so the
 * service's token check does not apply) drives the app's renderer through BrisatoVRServiceGL and
 * the native stand-in. Robolectric has no GL thread, so the test calls the view's renderer itself.
 */
@RunWith(RobolectricTestRunner.class)
public class BrisatoVRViewTest {
	/**
	 * JUnit makes a new instance per test, so each test gets its own view and service.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	private final BrisatoVRView view = new BrisatoVRView(app);
	/**
	 * The service the view made for itself; forgetService detaches it after each test.
	 */
	private final BrisatoVRService shared = view.getBrisatoVRService();
	private final List<String> calls = new ArrayList<String>();

	/** a GL10 that answers only glGetString */
	static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			(proxy, method, args) -> "glGetString".equals(method.getName()) ? "OpenGL ES 3.0" : null);

	/** records what the view calls */
	class Recorder implements NVRStereoRenderer {
		/**
		 * The eye objects are kept, not copied, so the assertions read their matrices as they
		 * stand after the frame.
		 */
		final List<NVREye> eyes = new ArrayList<NVREye>();
		/**
		 * The last HeadInfo given to onPreFrame.
		 */
		HeadInfo pose;

		public void onPreFrame(HeadInfo headInfo) {
			pose = headInfo;
			calls.add("preFrame");
		}

		public void onFinFrame() {
			calls.add("finFrame");
		}

		public void onSurfaceChanged(int width, int height) {
			calls.add("changed " + width + "x" + height);
		}

		public void onSurfaceCreated(EGLConfig config) {
			calls.add("created");
		}

		public void onDrawEye(NVREye eye) {
			eyes.add(eye);
			// Gives "eye 0" then "eye 1", left before right.
			calls.add("eye " + eye.getType());
		}

		/**
		 * Records nothing, so shutdown never shows in calls.
		 */
		public void onRendererShutdown() {
		}
	}

	/**
	 * One entry holds both eye types, so "multiview 01" means left and right came in one call.
	 */
	class MultiView extends Recorder implements NVRStereoRenderer2 {
		public void onDrawMultiView(NVREye[] e) {
			calls.add("multiview " + e[0].getType() + e[1].getType());
		}
	}

	/**
	 * onGL10 shows up ahead of "created" in the direct-to-screen test, so the view calls it before
	 * creating the surface.
	 */
	class Direct extends Recorder implements NVRStereoRenderer4 {
		public void onDrawFrame(GL10 gl) {
			calls.add("frame");
		}

		public void onGL10(GL10 gl) {
			calls.add("gl10");
		}
	}

	/** a GL service whose native core gives no pose, or no texture for the right eye */
	static class Faulty extends BrisatoVRServiceGL {
		/**
		 * The test's calls list, so the post entries interleave with the renderer's.
		 */
		final List<String> log;
		boolean noPose;

		Faulty(Context context, List<String> log) {
			super(context, BrisatoVR.ENGINE_TYPE_SDK);
			this.log = log;
		}

		@Override
		public HeadInfo preDraw() {
			// A null pose makes the view drop the whole frame: no pre-frame, no eye, no fin-frame.
			return noPose ? null : super.preDraw();
		}

		@Override
		public int preDrawEye(int eye) {
			// -1 as the right eye's texture: the view skips onDrawEye for that eye but still calls
			// postDrawEye.
			return eye == 1 ? -1 : super.preDrawEye(eye);
		}

		@Override
		public void postDrawEye(int eye) {
			log.add("post " + eye);
			super.postDrawEye(eye);
		}
	}

	@After
	public void forgetService() {
		// A test that swaps in its own service detaches that one itself as well.
		shared.onDetachWindow();
	}

	/**
	 * The renderer must be set before viewRenderer is read and driven; the return value lets a
	 * test draw more frames with the same renderer.
	 */
	private GLSurfaceView.Renderer frame(NVRRenderer r) {
		view.setNVRRenderer(r);
		GLSurfaceView.Renderer vr = ReflectionHelpers.getField(view, "viewRenderer");
		vr.onSurfaceCreated(GL, null);
		vr.onSurfaceChanged(GL, 1920, 1080);
		vr.onDrawFrame(GL);
		return vr;
	}

	@Test
	public void frameDrivesRendererPerEye() {
		Recorder r = new Recorder();
		frame(r);
		assertEquals(Arrays.asList("created", "changed 1920x1080", "preFrame", "eye 0", "eye 1", "finFrame"), calls);
		// the pose is a copy of the service's, identity before any sensor sample
		assertNotSame(ReflectionHelpers.getField(shared, "mHeadInfo"), r.pose);
		assertArrayEquals(new HeadInfo().getHeadView(), r.pose.getHeadView(), 0f);
		// each eye's view (half the stand-in's IPD to its side) and projection (half screen aspect)
		assertEquals(0.0305f, r.eyes.get(0).getView()[12], 1e-6f);
		assertEquals(-0.0305f, r.eyes.get(1).getView()[12], 1e-6f);
		// Element 0 is f / aspect; each eye gets half of 1920, so aspect is 960/1080, and 1080/960
		// = 1.125 means f is 1.
		assertEquals(1080f / 960f, r.eyes.get(1).getPerspectiveMatrix()[0], 1e-6f);
		// Element 11 of -1 marks a perspective projection.
		assertEquals(-1f, r.eyes.get(1).getPerspectiveMatrix()[11], 0f);
	}

	@Test
	public void negativeTextureSkipsEyeAndNullPoseDropsFrame() {
		Faulty service = new Faulty(app, calls);
		// Set before frame(), so the renderer runs through Faulty and not the view's own service.
		view.mBrisatoVRService = service;
		GLSurfaceView.Renderer vr = frame(new Recorder());
		// "post 1" without "eye 1": the eye's draw was skipped but its post step ran.
		assertEquals(Arrays.asList("created", "changed 1920x1080", "preFrame", "eye 0", "post 0", "post 1", "finFrame"),
				calls);
		calls.clear();
		service.noPose = true;
		vr.onDrawFrame(GL);
		// With no pose nothing at all reaches the renderer.
		assertEquals(Arrays.asList(), calls);
		// The @After hook only detaches the view's original service, so Faulty is detached here.
		service.onDetachWindow();
	}

	@Test
	public void multiViewNeedsRenderer2() {
		// multiview is refused while another renderer type is set
		view.setNVRRenderer(new Recorder());
		assertThrows(IllegalArgumentException.class, () -> view.setEnableMultiView(true));
		GLSurfaceView.Renderer vr = frame(new MultiView());
		// Accepted now that a MultiView renderer is set.
		view.setEnableMultiView(true);
		calls.clear();
		vr.onDrawFrame(GL);
		// The one multiview call takes the place of the two per-eye calls.
		assertEquals(Arrays.asList("preFrame", "multiview 01", "finFrame"), calls);
		// with multiview on, another renderer type is refused, and so is a Renderer2 where the
		// platform reports no multiview support
		assertThrows(IllegalArgumentException.class, () -> view.setNVRRenderer(new Recorder()));
		assertThrows(IllegalArgumentException.class, () -> view.setNVRRenderer(new MultiView()));
	}

	@Test
	public void queuedWorkReachesTheGLThreadAfterTheViewIsAttachedAgain() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		activity.setContentView(view);
		view.setNVRRenderer(new Recorder());
		ViewGroup parent = (ViewGroup) view.getParent();
		// Removing and re-adding detaches the view and attaches it again; work queued afterwards
		// must still reach a GL thread.
		parent.removeView(view);
		parent.addView(view);

		// An array holder, since the lambda may only capture effectively final locals.
		Thread[] ran = new Thread[1];
		CountDownLatch done = new CountDownLatch(1);
		view.queueEvent(() -> {
			ran[0] = Thread.currentThread();
			done.countDown();
		});
		// await gives false on timeout, failing the test if the queued work never ran.
		assertTrue(done.await(5, TimeUnit.SECONDS));
		assertNotSame(Thread.currentThread(), ran[0]);
	}

	@Test
	public void directToScreenWithoutDTRDrawsRenderer4Alone() {
		view.setDirectRenderToScreen(true);
		frame(new Direct());
		// onGL10 comes first and then only onDrawFrame: no pre-frame, eye or fin-frame calls.
		assertEquals(Arrays.asList("gl10", "created", "changed 1920x1080", "frame"), calls);
	}
}
