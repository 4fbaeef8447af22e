package android.app;

/**
 * Stand-in for the VR OS manager interface that a headset's system service returns from
 * getSystemService: not the real thing. It holds only the members the SDK calls. A stock device
 * has no such service, so getSystemService answers null there.
 */
public interface INibiruVRManager {
	/**
	 * Returns the system parameter stored under key, or null when there is none.
	 */
	public String getParameters(String key);

	public void setParameters(String key, String value);

	/**
	 * Returns the float array stored under key, or null when there is none.
	 */
	public float[] getParametersFloatArray(String key);

	public void setParametersFloatArray(String key, float[] value);

	public boolean isEnableDistortion();

	public String getChannelCode();

	/**
	 * Tells the OS whether the named package is running in VR.
	 */
	public void reportApplicationInVR(String packageName, boolean inVR);

	public int getLogLevel();

	public boolean isDebug();

	public boolean isEnableFPS();

	/**
	 * The service version as text, e.g. "2.0".
	 */
	public String getServiceVersion();

	/**
	 * Lens and screen config in the short layout.
	 */
	public float[] getNVRConfig();

	/**
	 * Lens and screen config in the full layout.
	 */
	public float[] getNVRConfigFull();

	/**
	 * Sets the system VR mode; 1000 toggles it.
	 */
	public void setSystemVRMode(int mode);

	/**
	 * true lets the app handle the N key itself.
	 */
	public void setNKeyHandler(boolean handle);

	public boolean isEnableDTR(String packageName);

	public void setPlatformId(int id);

	public void setCPULevel(int level);

	public void setGPULevel(int level);

	public void setDTRLevel(int level);

	/**
	 * Asks the OS to run the thread tid of process pid with the given FIFO policy. Returns
	 * whether it was granted.
	 */
	public boolean setThreadSchedFifo(String packageName, int pid, int tid, int policy);

	public int getNVROSVersionCode();
}
