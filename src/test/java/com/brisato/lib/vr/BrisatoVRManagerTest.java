/*
 * Robolectric tests of BrisatoVRManager against a VRConfigService installed through VRHost.
 * onStart binds to the service, but the connection arrives only when the main looper idles, so
 * each test idles before checking. Once connected, the manager gives the client the service's
 * config and channel. It also pushes the platform and helper flag cached before binding, and
 * registers the client as package:SDK version. Service calls then reach whichever client started
 * last. onStop unregisters and unbinds, and the after hook puts back the static switches that the
 * service can flip.
 */
package com.brisato.lib.vr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ServiceConnection;
import android.os.Looper;

import com.brisato.vrconfig.NVRConfig;
import com.brisato.vrconfig.VRConfigService;
import com.brisato.vrconfig.VRHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrisatoVRManagerTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final BrisatoVRManager manager = new BrisatoVRManager();
	private final Client client = new Client("com.example.game");

	/** keeps what the manager hands it */
	static final class Client implements BrisatoVRClient {
		final String pkg;
		/**
		 * Callbacks are recorded as short strings in arrival order, so a test can compare the
		 * whole sequence at once.
		 */
		final List<String> calls = new ArrayList<String>();
		NVRConfig config;

		Client(String pkg) {
			this.pkg = pkg;
		}

		public void onVRConfigLoaded(NVRConfig config) {
			this.config = config;
		}

		public String getClientPackageName() {
			return pkg;
		}

		public void onFPSEnable(boolean enable) {
			calls.add("fps " + enable);
		}

		public void onLowPowerMode(boolean enable) {
			calls.add("lowpower " + enable);
		}

		public void onResetHeadTracker() {
			calls.add("reset");
		}
	}

	@After
	public void restoreStatics() {
		// Puts back the statics that serviceCallsReachTheCurrentClientAndSwitches changes through
		// the service, so later tests in the same run do not inherit them.
		NVRConfig.DISTORTION = 1;
		NVRLog.logLevel = 0;
		NVRLog.DEBUG = false;
		NVRUtils.DEBUG = false;
	}

	private static void idle() {
		// Runs queued main-looper work, such as delivering onServiceConnected for a pending bind.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private VRConfigService connect() throws Exception {
		// The service must be installed before onStart, because otherwise nothing is bound.
		VRConfigService service = VRHost.installConfigService(app);
		manager.onStart(app, client);
		idle();
		return service;
	}

	@Test
	public void onStartBindsAndConnectSendsConfigAndCachedSettings() throws Exception {
		VRConfigService service = VRHost.installConfigService(app);
		NVRConfig config = new NVRConfig();
		config.inter_lens_distance = 0.064f;
		config.point_z = 2.5f;
		service.setConfig(config);
		service.setChannel("ch-7");
		// Platform and helper flag are set before binding. The asserts show they are held and sent
		// once the connection arrives.
		manager.setPlatform(3);
		manager.setEnableHelper(true);

		manager.onStart(app, client);
		idle();

		assertEquals("ch-7", client.config.getChannel());
		assertEquals(0.064f, client.config.inter_lens_distance, 0f);
		assertEquals(2.5f, client.config.point_z, 0f);
		assertEquals(3, service.getPlatform());
		assertEquals(Boolean.TRUE, service.isHelperEnabled("com.example.game"));
		// The client is registered as its package name, a colon, then the SDK version.
		assertEquals(Arrays.asList("com.example.game:" + BrisatoVRApi.NVR_SDK_VERSION),
				service.getClients());
	}

	@Test
	public void serviceCallsReachTheCurrentClientAndSwitches() throws Exception {
		VRConfigService service = connect();
		service.setFPS(true);
		service.setLowPowerMode(true);
		service.resetTracker();
		Client other = new Client("com.example.other");
		// Starting a second client replaces the first: later service calls reach only other, and
		// the registration list holds only it.
		manager.onStart(app, other);
		service.setFPS(false);
		service.setDebug(true);
		service.setLogLevel(3);
		service.setDistortion(0);

		assertEquals(Arrays.asList("fps true", "lowpower true", "reset"), client.calls);
		assertEquals(Arrays.asList("fps false"), other.calls);
		assertEquals(Arrays.asList("com.example.other:" + BrisatoVRApi.NVR_SDK_VERSION),
				service.getClients());
		// The debug, log level and distortion calls change static state, not a client.
		assertTrue(NVRUtils.DEBUG && NVRLog.DEBUG);
		assertEquals(3, NVRLog.logLevel);
		assertEquals(0, NVRConfig.DISTORTION);
	}

	@Test
	public void levelsReachTheServiceOnlyWhileBound() throws Exception {
		VRConfigService service = VRHost.installConfigService(app);
		manager.setGPUPerformanceLevel(1);
		manager.setCPUPerformanceLevel(1);
		manager.setDTRLevel(1);
		manager.onStart(app, client);
		idle();
		// Levels set before binding are not held: the service still reports -1 after connecting,
		// while calls made once bound go straight through.
		assertEquals(Arrays.asList(-1, -1, -1),
				Arrays.asList(service.getGPULevel(), service.getCPULevel(), service.getDTRLevel()));

		manager.setGPUPerformanceLevel(2);
		manager.setCPUPerformanceLevel(3);
		manager.setDTRLevel(4);
		assertEquals(Arrays.asList(2, 3, 4),
				Arrays.asList(service.getGPULevel(), service.getCPULevel(), service.getDTRLevel()));
	}

	@Test
	public void onStopUnregistersAndUnbindsAndNextStartRegistersAgain() throws Exception {
		VRConfigService service = connect();
		manager.onStop(app, client);
		assertEquals(Collections.emptyList(), service.getClients());
		// onStop unbinds exactly one connection.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());

		manager.onStart(app, client);
		idle();
		assertEquals(1, service.getClients().size());

		// the service's process dies and comes back: the listener is registered with the new one
		List<ServiceConnection> bound = shadowOf(app).getBoundServiceConnections();
		// After this disconnect, a further onStart is what binds and registers with the restarted
		// service.
		bound.get(bound.size() - 1).onServiceDisconnected(VRHost.SERVICE);
		VRConfigService restarted = VRHost.installConfigService(app);
		manager.onStart(app, client);
		idle();
		assertEquals(1, restarted.getClients().size());
	}

	@Test
	public void withoutServiceNothingIsBoundAndLaterStartRetries() throws Exception {
		manager.onStart(app, client);
		// With no service to bind, no connection is kept, and channel and config read as their
		// unconnected values.
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
		assertEquals("", manager.getChannel());
		assertNull(manager.getNVRConfig());

		VRConfigService service = VRHost.installConfigService(app);
		service.setChannel("ch-1");
		// Nothing retries on its own; a later onStart binds once the service exists.
		manager.onStart(app, client);
		idle();
		assertEquals("ch-1", manager.getChannel());
	}
}
