package com.brisato.vrconfig;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the VR config service of the headset's config app (action
 * com.brisato.vr.sdk.service): not the real thing. It keeps a config and a channel, stores what
 * the setters send, keeps the registered listeners and passes its own setting changes to them.
 */
public class VRConfigService extends Service {
	private final RemoteCallbackList<INVRListener> listeners = new RemoteCallbackList<INVRListener>();

	private NVRConfig config = new NVRConfig();
	private String channel = "";
	private int platform = -1;
	private final Map<String, Boolean> helperEnabled = new HashMap<String, Boolean>();
	private int gpuLevel = -1;
	private int cpuLevel = -1;
	private int dtrLevel = -1;

	private final INVRService.Stub binder = new INVRService.Stub() {
		@Override
		public NVRConfig getNVRConfig() {
			synchronized (VRConfigService.this) {
				return config;
			}
		}

		@Override
		public String getChannel() {
			synchronized (VRConfigService.this) {
				return channel;
			}
		}

		@Override
		public void registerListener(INVRListener listener) {
			if (listener != null) {
				listeners.register(listener);
			}
		}

		@Override
		public void unregisterListener(INVRListener listener) {
			if (listener != null) {
				listeners.unregister(listener);
			}
		}

		@Override
		public void setPlatform(int id) {
			synchronized (VRConfigService.this) {
				platform = id;
			}
		}

		@Override
		public void setEnableHelper(String packageName, boolean enable) {
			synchronized (VRConfigService.this) {
				helperEnabled.put(packageName, enable);
			}
		}

		@Override
		public void setGPUPerformanceLevel(int level) {
			synchronized (VRConfigService.this) {
				gpuLevel = level;
			}
		}

		@Override
		public void setCPUPerformanceLevel(int level) {
			synchronized (VRConfigService.this) {
				cpuLevel = level;
			}
		}

		@Override
		public void setDTRLevel(int level) {
			synchronized (VRConfigService.this) {
				dtrLevel = level;
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		listeners.kill();
		super.onDestroy();
	}

	public synchronized void setConfig(NVRConfig config) {
		this.config = config;
	}

	public synchronized void setChannel(String channel) {
		this.channel = channel;
	}

	public synchronized int getPlatform() {
		return platform;
	}

	/**
	 * What setEnableHelper last sent for packageName, or null if nothing.
	 */
	public synchronized Boolean isHelperEnabled(String packageName) {
		return helperEnabled.get(packageName);
	}

	public synchronized int getGPULevel() {
		return gpuLevel;
	}

	public synchronized int getCPULevel() {
		return cpuLevel;
	}

	public synchronized int getDTRLevel() {
		return dtrLevel;
	}

	/**
	 * One call made on every registered listener.
	 */
	interface ListenerCall {
		void call(INVRListener listener) throws RemoteException;
	}

	/**
	 * Runs call on each listener. A listener whose process has gone is skipped.
	 */
	private void broadcast(ListenerCall call) {
		synchronized (listeners) {
			int n = listeners.beginBroadcast();
			try {
				for (int i = 0; i < n; i++) {
					try {
						call.call(listeners.getBroadcastItem(i));
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			} finally {
				listeners.finishBroadcast();
			}
		}
	}

	/**
	 * The package and SDK version of each registered client, as "package:version".
	 */
	public List<String> getClients() {
		final List<String> clients = new ArrayList<String>();
		broadcast(new ListenerCall() {
			@Override
			public void call(INVRListener listener) throws RemoteException {
				clients.add(listener.getPackageName() + ":" + listener.getSdkVersion());
			}
		});
		return clients;
	}

	public void resetTracker() {
		broadcast(new ListenerCall() {
			@Override
			public void call(INVRListener listener) throws RemoteException {
				listener.resetTracker();
			}
		});
	}

	public void setLogLevel(final int level) {
		broadcast(new ListenerCall() {
			@Override
			public void call(INVRListener listener) throws RemoteException {
				listener.setLogLev(level);
			}
		});
	}

	/**
	 * 1 turns distortion correction on for every client, 0 off.
	 */
	public void setDistortion(final int status) {
		broadcast(new ListenerCall() {
			@Override
			public void call(INVRListener listener) throws RemoteException {
				listener.setDistortionStat(status);
			}
		});
	}

	public void setLowPowerMode(final boolean enable) {
		broadcast(new ListenerCall() {
			@Override
			public void call(INVRListener listener) throws RemoteException {
				listener.setLowPowerMode(enable);
			}
		});
	}

	public void setFPS(final boolean enable) {
		broadcast(new ListenerCall() {
			@Override
			public void call(INVRListener listener) throws RemoteException {
				listener.setFPS(enable);
			}
		});
	}

	public void setDebug(final boolean enable) {
		broadcast(new ListenerCall() {
			@Override
			public void call(INVRListener listener) throws RemoteException {
				listener.setDebug(enable);
			}
		});
	}
}
