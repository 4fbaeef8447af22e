/*
 * Binds to a remote VR service and forwards calls to it over the AIDL interface. onStart resolves
 * the implicit service action to its first matching service and binds through the application
 * context. When the link connects, it fetches the config and hands it to the client, replays the
 * cached platform and helper values, and registers a listener that routes service callbacks to the
 * client. onStop unregisters that listener and unbinds. Remote failures are printed and swallowed,
 * and the setters only reach the service while it is bound.
 */
package com.brisato.lib.vr;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.brisato.vrconfig.INVRListener;
import com.brisato.vrconfig.INVRService;
import com.brisato.vrconfig.NVRConfig;

import java.util.List;

public class BrisatoVRManager {
	private INVRService service = null;

	private ClientListener listener = null;

	private ServiceLink connection = null;

	private BrisatoVRClient client;

	/**
	 * Stays -1 until setPlatform runs, yet it is replayed on every connection, so the service
	 * receives -1 when no platform was chosen.
	 */
	private int platform = -1;

	/**
	 * Kept so the value set before binding is replayed to the service once it connects.
	 */
	private boolean helperEnabled = false;

	/**
	 * Assigned only by getNVRConfig, so it keeps the last fetch that did not throw, which may be
	 * null.
	 */
	private NVRConfig mConfig = null;

	public String getChannel() {
		if (service != null) {
			try {
				return service.getChannel();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		// Unbound or failed calls yield an empty string rather than null.
		return "";
	}

	public NVRConfig getCurrentConfig() {
		return mConfig;
	}

	public NVRConfig getNVRConfig() {
		if (service != null) {
			try {
				mConfig = service.getNVRConfig();
				if (mConfig != null) {
					// The channel comes from a second remote call; if that call throws, mConfig is
					// already replaced but the method returns null.
					mConfig.setChannel(service.getChannel());
				} else {
					Log.e(NVRLog.TAG, "mService getNVRConfig failed");
				}
				return mConfig;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		Log.e(NVRLog.TAG, "load nvr config failed");
		return null;
	}

	public void onStart(Context ctx, BrisatoVRClient client) {
		if (ctx == null) {
			return;
		}

		this.client = client;

		// The application context is used so the binding is not tied to the caller's activity;
		// onStop converts the same way so unbindService sees the context that bound.
		ctx = ctx.getApplicationContext();

		// A second onStart while a link exists does not bind again, though it still replaces the
		// client.
		if (connection == null) {
			connection = new ServiceLink();
			boolean isBound = false;
			Intent eintent = createExplicitFromImplicitIntent(
					ctx,
					new Intent(BrisatoVRService.VR_SERVICE_NAME),
					false);
			if (eintent != null) {
				isBound = ctx.bindService(eintent, connection,
						Context.BIND_AUTO_CREATE);
			}
			NVRLog.e("bind service res: " + isBound);
			// Clearing the link after a failed or impossible bind lets a later onStart retry.
			if (!isBound) {
				connection = null;
			}
		}

	}

	public void onStop(Context ctx, BrisatoVRClient client) {
		if (ctx == null) {
			return;
		}

		ctx = ctx.getApplicationContext();

		if (connection != null) {
			// The listener exists only after a connection, so an onStop that comes before it just
			// unbinds.
			if (service != null && listener != null) {
				try {
					service.unregisterListener(listener);
				} catch (RemoteException e) {
					e.printStackTrace();
				} finally {
					listener = null;
				}
			}
			ctx.unbindService(connection);
			connection = null;
		}
	}

	final class ServiceLink implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The field must be set first because getNVRConfig, setPlatform and setEnableHelper
			// below do nothing while it is null.
			BrisatoVRManager.this.service = INVRService.Stub
					.asInterface(service);
			if (BrisatoVRManager.this.service != null) {
				try {
					if (client != null) {
						// getNVRConfig already stores its result in mConfig, so this assignment
						// repeats the same value.
						mConfig = getNVRConfig();
						client.onVRConfigLoaded(mConfig);
					} else {
						Log.e(NVRLog.TAG, "mClient is null !!!");
					}
					setPlatform(platform);
					setEnableHelper(helperEnabled);

					// Guards against registering twice on repeated connections;
					// onServiceDisconnected clears it so the next connection registers again.
					if (listener == null) {
						listener = new ClientListener();
						BrisatoVRManager.this.service.registerListener(listener);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				NVRLog.e("service is connected");
			} else {
				Log.e(NVRLog.TAG, "service is null !!!");
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the connection makes the next onStart bind again, and the listener is
			// registered afresh with the service that comes back.
			service = null;
			connection = null;
			listener = null;
			NVRLog.e("service is not connected");
		}

	}

	final class ClientListener extends INVRListener.Stub {

		@Override
		public final String getPackageName() throws RemoteException {
			// Reads the current client on each call because onStart may have replaced it; null
			// reaches the service when no client is set.
			BrisatoVRClient client = BrisatoVRManager.this.client;
			return client != null ? client.getClientPackageName() : null;
		}

		@Override
		public final void resetTracker() throws RemoteException {
			if (client != null) {
				client.onResetHeadTracker();
			}
		}

		@Override
		public final void setLogLev(int level) throws RemoteException {
			NVRLog.setLogLev(level);
		}

		@Override
		public final void setDistortionStat(int status) throws RemoteException {
			// Writes a static field, so the status applies to every NVRConfig user in the process.
			NVRConfig.DISTORTION = status;
		}

		@Override
		public final int getSdkVersion() throws RemoteException {
			return BrisatoVRApi.NVR_SDK_VERSION;
		}

		@Override
		public final void setLowPowerMode(boolean enable)
				throws RemoteException {
			if (client != null) {
				client.onLowPowerMode(enable);
			}
		}

		@Override
		public final void setFPS(boolean enable) throws RemoteException {
			NVRLog.e("REV SET FPS: " + enable);
			if (client != null) {
				client.onFPSEnable(enable);
			}
		}

		@Override
		public final void setDebug(boolean enable) throws RemoteException {
			NVRUtils.DEBUG = enable;
			NVRLog.DEBUG = enable;
			Log.i(NVRLog.TAG, "debug: " + NVRUtils.DEBUG + ", "
					+ NVRLog.DEBUG);
		}

	}

	public void setPlatform(int platform) {
		this.platform = platform;
		if (service != null) {
			try {
				NVRLog.e("set platform: " + platform);
				service.setPlatform(platform);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	public void setEnableHelper(boolean enable) {
		this.helperEnabled = enable;
		if (service != null) {
			try {
				// The package name comes from the client passed to onStart.
				service.setEnableHelper(client.getClientPackageName(), enable);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	public void setGPUPerformanceLevel(int level) {
		if (service != null) {
			try {
				NVRLog.e("performance GPU LEVEL: " + level);
				service.setGPUPerformanceLevel(level);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	public void setCPUPerformanceLevel(int level) {
		if (service != null) {
			try {
				NVRLog.e("performance CPU LEVEL: " + level);
				service.setCPUPerformanceLevel(level);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	public void setDTRLevel(int level) {
		if (service != null) {
			try {
				NVRLog.e("set DTR level" + level);
				service.setDTRLevel(level);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Takes only the first match PackageManager reports, so the first listed component wins when
	 * several answer the action. It returns null when nothing matches, and onStart then skips
	 * binding. isActivity chooses an activity query over a service query, and onStart passes
	 * false.
	 */
	public static Intent createExplicitFromImplicitIntent(final Context ctx,
			Intent implicitIntent, boolean isActivity) {
		// Retrieve all components that can match the given intent
		final PackageManager pm = ctx.getPackageManager();
		List<ResolveInfo> resolveInfo = null;
		ComponentName cn = null;
		if (isActivity) {

			resolveInfo = pm
					.queryIntentActivities(
							implicitIntent,
							0);
			if (resolveInfo == null || resolveInfo.size() == 0)
				return null;
			ResolveInfo match = resolveInfo.get(0);
			String packageName = match.activityInfo.packageName;
			String className = match.activityInfo.name;
			cn = new ComponentName(packageName, className);
		} else {

			resolveInfo = pm
					.queryIntentServices(implicitIntent,
							0);

			if (resolveInfo == null || resolveInfo.size() == 0)
				return null;
			ResolveInfo serviceInfo = resolveInfo.get(0);
			String packageName = serviceInfo.serviceInfo.packageName;
			String className = serviceInfo.serviceInfo.name;
			cn = new ComponentName(packageName, className);
		}

		if (resolveInfo == null || resolveInfo.size() == 0)
			return null;

		// The copy keeps the action and extras of the implicit intent and adds the resolved
		// component, which makes the bind explicit.
		Intent ret = new Intent(implicitIntent);
		ret.setComponent(cn);
		return ret;

	}
}
