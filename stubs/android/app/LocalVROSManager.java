package android.app;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the headset OS's VR manager service: not the real thing. It keeps string
 * parameters and float arrays in maps and answers every other call from them, so code that reads
 * the OS can run where no such service exists. Register it as the system service or hand it to
 * the code under test.
 */
public class LocalVROSManager implements INibiruVRManager {
	/**
	 * Parameter keys behind the typed calls. Flags are "1" or "true" for on.
	 */
	public static final String KEY_SERVICE_VERSION = "nvr.service.version";
	public static final String KEY_DISTORTION = "nvr.distortion";
	public static final String KEY_CHANNEL = "nvr.channel";
	public static final String KEY_LOG_LEVEL = "nvr.log.level";
	public static final String KEY_DEBUG = "nvr.debug";
	public static final String KEY_FPS = "nvr.fps";
	/**
	 * DTR switch for all apps; "nvr.dtr.<package>" overrides it for one package.
	 */
	public static final String KEY_DTR = "nvr.dtr";
	public static final String KEY_OS_VERSION_CODE = "nvr.os.version.code";
	public static final String KEY_SYSTEM_VR_MODE = "nvr.system.vr.mode";
	public static final String KEY_NKEY_HANDLER = "nvr.nkey.handler";
	public static final String KEY_PLATFORM_ID = "nvr.platform.id";
	public static final String KEY_CPU_LEVEL = "nvr.cpu.level";
	public static final String KEY_GPU_LEVEL = "nvr.gpu.level";
	public static final String KEY_DTR_LEVEL = "nvr.dtr.level";
	/**
	 * "nvr.app.in.vr.<package>" holds what reportApplicationInVR was told for that package.
	 */
	public static final String KEY_APP_IN_VR = "nvr.app.in.vr";
	public static final String KEY_SCHED_FIFO = "nvr.sched.fifo";

	/**
	 * Float array keys behind getNVRConfig and getNVRConfigFull.
	 */
	public static final String KEY_NVR_CONFIG = "nvr.config";
	public static final String KEY_NVR_CONFIG_FULL = "nvr.config.full";

	public static final int VR_MODE_TOGGLE = 1000;

	private final Map<String, String> parameters = new HashMap<String, String>();
	private final Map<String, float[]> floatArrays = new HashMap<String, float[]>();

	/**
	 * Starts as a version 2.0 service with distortion and DTR on and the system out of VR mode.
	 */
	public LocalVROSManager() {
		parameters.put(KEY_SERVICE_VERSION, "2.0");
		parameters.put(KEY_DISTORTION, "1");
		parameters.put(KEY_DTR, "1");
		parameters.put(KEY_SYSTEM_VR_MODE, "0");
	}

	@Override
	public synchronized String getParameters(String key) {
		return parameters.get(key);
	}

	@Override
	public synchronized void setParameters(String key, String value) {
		parameters.put(key, value);
	}

	@Override
	public synchronized float[] getParametersFloatArray(String key) {
		float[] value = floatArrays.get(key);
		return value == null ? null : value.clone();
	}

	@Override
	public synchronized void setParametersFloatArray(String key, float[] value) {
		floatArrays.put(key, value == null ? null : value.clone());
	}

	private boolean getFlag(String key) {
		String value = getParameters(key);
		return "1".equals(value) || "true".equalsIgnoreCase(value);
	}

	private int getInt(String key, int defValue) {
		String value = getParameters(key);
		if (value == null) {
			return defValue;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defValue;
		}
	}

	@Override
	public boolean isEnableDistortion() {
		return getFlag(KEY_DISTORTION);
	}

	/**
	 * An unset channel reads as "".
	 */
	@Override
	public String getChannelCode() {
		String channel = getParameters(KEY_CHANNEL);
		return channel == null ? "" : channel;
	}

	@Override
	public void reportApplicationInVR(String packageName, boolean inVR) {
		setParameters(KEY_APP_IN_VR + "." + packageName, String.valueOf(inVR));
	}

	@Override
	public int getLogLevel() {
		return getInt(KEY_LOG_LEVEL, 0);
	}

	@Override
	public boolean isDebug() {
		return getFlag(KEY_DEBUG);
	}

	@Override
	public boolean isEnableFPS() {
		return getFlag(KEY_FPS);
	}

	@Override
	public String getServiceVersion() {
		return getParameters(KEY_SERVICE_VERSION);
	}

	/**
	 * An unset config reads as an empty array.
	 */
	@Override
	public float[] getNVRConfig() {
		float[] config = getParametersFloatArray(KEY_NVR_CONFIG);
		return config == null ? new float[0] : config;
	}

	@Override
	public float[] getNVRConfigFull() {
		float[] config = getParametersFloatArray(KEY_NVR_CONFIG_FULL);
		return config == null ? new float[0] : config;
	}

	/**
	 * Records the mode; VR_MODE_TOGGLE switches between 0 and 1.
	 */
	@Override
	public synchronized void setSystemVRMode(int mode) {
		if (mode == VR_MODE_TOGGLE) {
			mode = getInt(KEY_SYSTEM_VR_MODE, 0) == 0 ? 1 : 0;
		}
		setParameters(KEY_SYSTEM_VR_MODE, String.valueOf(mode));
	}

	@Override
	public void setNKeyHandler(boolean handle) {
		setParameters(KEY_NKEY_HANDLER, String.valueOf(handle));
	}

	/**
	 * The package's own switch wins over the one for all apps.
	 */
	@Override
	public boolean isEnableDTR(String packageName) {
		if (getParameters(KEY_DTR + "." + packageName) != null) {
			return getFlag(KEY_DTR + "." + packageName);
		}
		return getFlag(KEY_DTR);
	}

	@Override
	public void setPlatformId(int id) {
		setParameters(KEY_PLATFORM_ID, String.valueOf(id));
	}

	@Override
	public void setCPULevel(int level) {
		setParameters(KEY_CPU_LEVEL, String.valueOf(level));
	}

	@Override
	public void setGPULevel(int level) {
		setParameters(KEY_GPU_LEVEL, String.valueOf(level));
	}

	@Override
	public void setDTRLevel(int level) {
		setParameters(KEY_DTR_LEVEL, String.valueOf(level));
	}

	/**
	 * Records the request under "nvr.sched.fifo.<tid>" as "package pid policy". A stand-in cannot
	 * change another thread's scheduling, so it never grants it.
	 */
	@Override
	public boolean setThreadSchedFifo(String packageName, int pid, int tid, int policy) {
		setParameters(KEY_SCHED_FIFO + "." + tid, packageName + " " + pid + " " + policy);
		return false;
	}

	@Override
	public int getNVROSVersionCode() {
		return getInt(KEY_OS_VERSION_CODE, 1);
	}
}
