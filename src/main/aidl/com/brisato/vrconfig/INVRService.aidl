package com.brisato.vrconfig;

import com.brisato.vrconfig.NVRConfig;
import com.brisato.vrconfig.INVRListener;

/**
 * The VR config service, bound with action com.brisato.vr.sdk.service.
 */
interface INVRService {
	NVRConfig getNVRConfig();

	String getChannel();

	void registerListener(INVRListener listener);

	void unregisterListener(INVRListener listener);

	void setPlatform(int platform);

	void setEnableHelper(String packageName, boolean enable);

	void setGPUPerformanceLevel(int level);

	void setCPUPerformanceLevel(int level);

	void setDTRLevel(int level);
}
