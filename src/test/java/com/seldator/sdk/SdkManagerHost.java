/*
 * Stands in for the device around the SDK. It installs the manager package, its provider, login
 * activities and install service in Robolectric's package manager, plays the manager's provider
 * writes and result broadcasts, and serves HTTP from a loopback server. A test calls start before
 * anything else and stop after it. start resets the SDK classes' static fields so each test begins
 * as a new process, and points the JVM's HTTP proxy at the server. The pages map decides what the
 * server answers, and requested records every path in arrival order.
 */
package com.seldator.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.seldator.sdk.manager.SdkManagerProvider;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's part for the account SDK tests: the SDK manager app (installed at a versionCode, its
 * provider, login activities and install service), the result broadcast it sends, and one HTTP server
 * on 127.0.0.1 that also serves as the HTTP proxy, so the update checks never leave the machine.
 */
public class SdkManagerHost {
	static final String PKG = "com.seldator.sdk.manager";
	static final String RESULT_ACTION = "com.seldator.sdk.PayResultReceiver";

	final Application app = RuntimeEnvironment.getApplication();
	final ShadowPackageManager pm = shadowOf(app.getPackageManager());
	final Map<String, byte[]> pages = new ConcurrentHashMap<String, byte[]>();
	final List<String> requested = new CopyOnWriteArrayList<String>();
	private HttpServer server;

	/** Fresh process state, and the server as proxy for the SDK's update URLs. */
	public void start() throws IOException {
		// These statics would otherwise carry a cached manager check, a content resolver, a
		// registered receiver or a callback from one test into the next in the same JVM.
		ReflectionHelpers.setStaticField(Loader.class, "bCheckedSdkManager", false);
		ReflectionHelpers.setStaticField(Loader.class, "bHasSdkManager", false);
		ReflectionHelpers.setStaticField(Loader.class, "sdkManagerVersion", 0);
		ReflectionHelpers.setStaticField(DpPay.class, "contentResolver", null);
		ReflectionHelpers.setStaticField(DpPay.class, "mReceiver", null);
		ReflectionHelpers.setStaticField(DpPay.class, "mLoginCallback", null);
		ReflectionHelpers.setStaticField(DpPay.class, "mChangeOneKeyRegisterCallback", null);
		// External storage is mounted so files there, such as the debug file, can be written and
		// read.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 takes any free port on the loopback address, read back through port(); backlog 0
		// leaves the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// Proxied requests carry the full URL, but getPath keeps only the path, so pages are
			// keyed by path whatever host the SDK names.
			String path = exchange.getRequestURI().getPath();
			requested.add(path);
			byte[] body = pages.get(path);
			if (body == null) {
				// A length of -1 sends the 404 with no body.
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		server.start();
		// Every plain HTTP URL the JVM opens is routed to this server, so the update checks need
		// no real host.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port()));
	}

	public void stop() {
		// Clearing the proxy keeps a stopped server from being used as the proxy by a later test;
		// stop(0) closes without waiting for open exchanges.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		if (server != null) {
			server.stop(0);
		}
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** Installs the SDK manager at a versionCode, with its provider and login activities. */
	public void install(int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = PKG;
		info.versionCode = versionCode;
		info.versionName = "1." + versionCode;
		pm.installPackage(info);
		// The provider is registered at the manager's authority, the same one logIn writes to.
		Robolectric.setupContentProvider(SdkManagerProvider.class, PKG + ".provider");
		for (String name : new String[] { "LoginAndRegisterActivity", "LoginAndRegisterActivityVR",
				"SetingUserNameActivity", "SetingUserNameActivityVR" }) {
			ComponentName component = new ComponentName(PKG, PKG + ".login.activity." + name);
			pm.addActivityIfNotPresent(component);
			// Each login activity answers an action equal to its own class name, which is how the
			// SDK's implicit login intents resolve.
			pm.addIntentFilterForActivity(component, new IntentFilter(component.getClassName()));
		}
	}

	/** Registers the SDK manager's silent install service. */
	void addInstallService() {
		ComponentName component = new ComponentName(PKG, PKG + ".InstallService");
		ServiceInfo service = new ServiceInfo();
		service.packageName = PKG;
		service.name = component.getClassName();
		pm.addOrUpdateService(service);
		pm.addIntentFilterForService(component, new IntentFilter(Constants.SILENT_INSTALLER_SERVICE_ACTION_NAME));
	}

	/** What the SDK manager's login activity does: it logs the account in. */
	public void logIn(String userName, String nickName, String userId, boolean oneKey) {
		ContentValues values = new ContentValues();
		values.put("Username", userName);
		values.put("Nickname", nickName);
		values.put("Userid", userId);
		// The one-key flag is stored as the string true or false.
		values.put("isOneKeyRegister", String.valueOf(oneKey));
		app.getContentResolver().insert(Uri.parse("content://" + PKG + ".provider/pay"), values);
	}

	/** The SDK manager's result broadcast: type 0 login, 1 change of a one-key account. */
	public void sendResult(int type, int status, String userName, String nickName, String userId, boolean oneKey) {
		Bundle extras = new Bundle();
		extras.putInt("type", type);
		extras.putInt("status", status);
		extras.putString("Username", userName);
		extras.putString("Nickname", nickName);
		extras.putString("Userid", userId);
		extras.putBoolean("isOneKeyRegister", oneKey);
		app.sendBroadcast(new Intent(RESULT_ACTION).putExtras(extras));
		// Idling the main looper runs the registered receiver before this returns, so callers can
		// assert right after.
		shadowOf(Looper.getMainLooper()).idle();
	}

	boolean receiverRegistered() {
		return shadowOf(app).getRegisteredReceivers().stream()
				.anyMatch(w -> w.broadcastReceiver instanceof PayResultReceiver);
	}

	/** Runs the main looper until the condition holds, for at most 10 s. */
	static boolean await(BooleanSupplier condition) throws InterruptedException {
		// 200 rounds of 50 ms give the 10 s limit; each round idles the main looper first so work
		// posted from background threads runs before the condition is checked.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}
}
