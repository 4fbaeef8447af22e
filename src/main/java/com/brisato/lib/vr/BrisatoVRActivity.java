/*
 * An Android activity that reads the SDK mode and head tracker type from the "nibiruvr" system
 * service, stores both in static NVRCheck fields, and then passes VR feature queries and settings
 * on to an attached view or a service. onCreate must run first, because it sets that static state
 * and, outside cardboard mode, creates the service. After setNVRView attaches a view, most methods
 * prefer the view and fall back to the service, while several act only through the view. When
 * neither exists, queries return defaults such as false, null, -1, 1 or an empty array.
 */
package com.brisato.lib.vr;

import android.app.Activity;
import android.app.INibiruVRManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;

import com.brisato.lib.vr.listener.NVRTrackerListener;

public class BrisatoVRActivity extends Activity {
	private BrisatoVRView brisatoVRView;
	private BrisatoVRService brisatoVRService;
	public static final String TAG = "BrisatoVRActivity";
	public BrisatoVRView getBrisatoVRView() {
		return brisatoVRView;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this runs ahead of
		// super.onCreate and long before setNVRView calls setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Runs before super.onCreate. brisatoPackage is true only when isMobileEnv() is true and
		// the "brisato_pkg" extra contains "brisato", so with the base isMobileEnv() it is always
		// false.
		String pkg = getIntent() == null ? null : getIntent().getStringExtra("brisato_pkg");
		NVRCheck.brisatoPackage = isMobileEnv() && (pkg != null && pkg.contains("brisato"));
		super.onCreate(savedInstanceState);
		// When the service is absent, the tracker falls back to ORIGIN and cardboardSdkMode keeps
		// whatever static value it already had, since it is assigned only in the else branch.
		INibiruVRManager mgr = (INibiruVRManager) getSystemService("nibiruvr");
		TrackerType type;
		if(mgr == null) {
			Log.d(TAG,"getSystemService is null !!!");
			type = TrackerType.ORIGIN;
		} else {
			String isNVRTracker = mgr.getParameters("current_nvr_sensor_tracker");
			String sdkLevel = mgr.getParameters("nvr.sdk.level");
			// Only the exact string "1" selects cardboard mode; null, "0" or any other value
			// selects the DTR mode.
			if(sdkLevel != null && TextUtils.equals(sdkLevel, "1")) {
				Log.d(TAG, "use cardboard sdk mode");
				NVRCheck.cardboardSdkMode = true;
			} else {
				Log.d(TAG, "use dtr sdk mode");
				NVRCheck.cardboardSdkMode = false;
			}
			// The NVR tracker is likewise chosen only when the parameter is exactly "1"; for
			// example a value of "true" still gives ORIGIN.
			if(isNVRTracker == null || !TextUtils.equals(isNVRTracker, "1")) {
				Log.d("test","not support nvr tracker");
				type = TrackerType.ORIGIN;
			} else {
				Log.d(TAG,"allow nvr tracker working");
				type = TrackerType.NVR;
			}
		}
		// Stored statically, so the value is shared by every instance and is what
		// getCardboardTrackerType reads back.
		NVRCheck.trackerType = type;

		// In cardboard mode brisatoVRService stays null, so the methods below act through the view,
		// or return their defaults when no view is set.
		if (!NVRCheck.cardboardSdkMode) {
			brisatoVRService = BrisatoVR.getBrisatoVRService(this);
			brisatoVRService.setActivity(this);
		}
	}

	public TrackerType getCardboardTrackerType() {
		return NVRCheck.trackerType;
	}

	public enum TrackerType {
		ORIGIN, NVR
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Re-registers this activity with the service, if one exists, before the view becomes the
	 * content. From here on, the view takes precedence in the delegating methods.
	 */
	public void setNVRView(BrisatoVRView view) {
		brisatoVRView = view;
		if (brisatoVRService != null) {
			brisatoVRService.setActivity(this);
		}
		setContentView(brisatoVRView);
	}

	public boolean isSupportDirectRender() {
		if(brisatoVRView != null) {
			return brisatoVRView.isSupportDirectRender();
		} else if(brisatoVRService != null) {
			return brisatoVRService.isSupportDirectRender();
		}
		return false;
	}

	public boolean isSupportDTR() {
		if(brisatoVRView != null) {
			return brisatoVRView.isSupportDTR();
		} else if(brisatoVRService != null) {
			return brisatoVRService.isSupportDTR();
		}
		return false;
	}

	public boolean isSupportMultiView() {
		if(brisatoVRView != null) {
			return brisatoVRView.isSupportMultiView();
		} else if(brisatoVRService != null) {
			return brisatoVRService.isSupportMultiView();
		}
		return false;
	}

	public boolean isSupportMultiView2() {
		if(brisatoVRView != null) {
			return brisatoVRView.isSupportMultiView2();
		} else if(brisatoVRService != null) {
			return brisatoVRService.isSupportMultiView2();
		}
		return false;
	}
	
	/**
	 * Resolves the manager through getNVRManagerService, so a view's service wins over this
	 * activity's own.
	 */
	public boolean isDistortionEnable() {
		if(getNVRManagerService() == null) {
			return false;
		}
		return getNVRManagerService().isEnableDistortion();
	}

	@Override
	public void onPause() {
		// The view is paused before super.onPause and resumed after super.onResume, so its
		// lifecycle is nested inside the activity's.
		if(brisatoVRView!=null){
			brisatoVRView.onPause();
		}
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(brisatoVRView!=null){
			brisatoVRView.onResume();
		}
	}

	/**
	 * When there is no view and no service, which happens in cardboard mode, the flag is kept in
	 * NVRCheck.useVREngine instead.
	 */
	public void setUseVREngine(boolean use)
	{
		if(brisatoVRView != null) {
			brisatoVRView.setUseVREngine(use);
		} else if(brisatoVRService != null) {
			brisatoVRService.setUseVREngine(use);
		} else if(NVRCheck.cardboardSdkMode) {
			NVRCheck.useVREngine = use;
		}
	}
	
	public void setEnableFPS(boolean isEnable)
	{
		if(brisatoVRView != null) {
			brisatoVRView.setEnableFPS(isEnable);
		} else if(brisatoVRService != null) {
			brisatoVRService.setEnableFPS(isEnable);
		}
	}

	/**
	 * Acts only through the view; without one, the quality value is ignored.
	 */
	public void setDisplayQuality(int displayQuality) {
		if(brisatoVRView != null) {
			brisatoVRView.setDisplayQuality(displayQuality);
		}
	}
	
	/**
	 * Version of API.
	 * 
	 */
	public int getAPILevel() {
		// Reports level 1 until a view is attached.
		if(brisatoVRView == null) {
			return 1;
		}
		return brisatoVRView.getAPILevel();
	}
	
	/**
	 * The policy is sent as a decimal string, so 2 becomes "2". The method returns false only when
	 * no manager can be reached.
	 */
	public boolean setHwcComposePolicy(int policy) {
		if(getNVRManagerService() == null) {
			return false;
		}
		getNVRManagerService().setParameters("current_nvr_hwccompose_policy", String.valueOf(policy));
		return true;
	}
	
	public boolean isEnableDirectRender() {
		if(brisatoVRView != null) {
			return brisatoVRView.isEnableDirectRender();
		} else if(brisatoVRService != null) {
			return brisatoVRService.isEnableDirectRender();
		}
		return false;
	}
	
	public void setEnableDirectRender(boolean enable) {
		if(brisatoVRView != null) {
			brisatoVRView.setEnableDirectRender(enable);
		} else if(brisatoVRService != null) {
			brisatoVRService.setEnableDirectRender(enable);
		}
	}
	
	public void setNVRTrackerListener(NVRTrackerListener listener) {
		if(brisatoVRView != null) {
			brisatoVRView.setNVRTrackerListener(listener);
		} else if(brisatoVRService != null) {
			brisatoVRService.setNVRTrackerListener(listener);
		}
	}
	
	/**
	 * Returns -1 when no view is attached to translate the key.
	 */
	public int getInputKey(int keyCode) {
		if(brisatoVRView != null) {
			return brisatoVRView.getInputKey(keyCode);
		}
		return -1;
	}
	
	public Gaze getGaze() {
		if(brisatoVRView != null) {
			return brisatoVRView.getGaze();
		}
		return null;
	}
	
	public boolean showGaze() {
		if(brisatoVRView != null) {
			return brisatoVRView.showGaze();
		}
		return false;
	}
	
	public void hideGaze() {
		if(brisatoVRView != null) {
			brisatoVRView.hideGaze();
		}
	}
	
	/**
	 * Uses the view's service only if it is non-null, and otherwise falls back to this activity's
	 * own service. getBrisatoVRService below differs: it returns the view's service even when that
	 * is null.
	 */
	public INibiruVRManager getNVRManagerService() {
		if(brisatoVRView != null && brisatoVRView.getBrisatoVRService() != null) {
			return brisatoVRView.getBrisatoVRService().getBrisatoVRManager();
		} else if(brisatoVRService != null) {
			return brisatoVRService.getBrisatoVRManager();
		}
		return null;
	}
	
	public BrisatoVRService getBrisatoVRService() {
		if(brisatoVRView != null) {
			return brisatoVRView.getBrisatoVRService();
		}
		return brisatoVRService;
	}
	
	/**
	 * Returns null when no manager is reachable, the same as getChannelCode below.
	 */
	public String getStoreChannel() {
		if(getNVRManagerService() == null) {
			return null;
		}
		return getNVRManagerService().getParameters("current_nvr_store_channel");
	}
	
	public String getChannelCode() {
		if(getNVRManagerService() == null) {
			return null;
		}
		return getNVRManagerService().getChannelCode();
	}
	
	public boolean isStoreOversea() {
		if(getNVRManagerService() == null) {
			return false;
		}
		// Boolean.valueOf gives true only for "true" in any letter case; a null or other parameter
		// value gives false.
		return Boolean.valueOf(getNVRManagerService().getParameters("current_nvr_store_oversea"));
	}
	
	public void setGameMode(boolean isEnable) {
		if(brisatoVRView != null) {
			brisatoVRView.setGameMode(isEnable);
		}
	}
	
	/**
	 * Without a view, the flag chooses between the service's intercept and resume calls.
	 */
	public void interceptTrackerReset(boolean isIntercept) {
		if(brisatoVRView != null) {
			brisatoVRView.interceptTrackerReset(isIntercept);
		} else if(brisatoVRService != null) {
			if(isIntercept) {
				brisatoVRService.interceptTrackerResetRev();
			} else {
				brisatoVRService.resumeTrackerResetRev();
			}
		}
	}
	
	/**
	 * Both startIntent overloads return false when neither a view nor a service is available to
	 * launch the target.
	 */
	public boolean startIntent(String pkg) {
		if(brisatoVRView != null) {
			return brisatoVRView.startIntent(pkg);
		} else if(brisatoVRService != null) {
			return brisatoVRService.startIntent(pkg);
		}
		return false;
	}
	
	public boolean startIntent(Intent intent) {
		if(brisatoVRView != null) {
			return brisatoVRView.startIntent(intent);
		} else if(brisatoVRService != null) {
			return brisatoVRService.startIntent(intent);
		}
		return false;
	}
	
	public void lockTrackerToFront() {
		if(brisatoVRView != null) {
			brisatoVRView.lockTrackerToFront();
		}
	}
	
	/**
	 * Returns an empty array rather than null, so callers can check the length without a null
	 * test.
	 */
	public float[] getNVRConfigArray() {
		if(brisatoVRView != null) {
			return brisatoVRView.getNVRConfigArray();
		}
		return new float[0];
	}
	
	/**
	 * Without a view, the registration is dropped and only logged.
	 */
	public void regHandleNKey(int reg) {
		if(brisatoVRView != null) {
			brisatoVRView.regHandleNKey(reg);
		} else {
			Log.e("ccc","regHandleNKey failed, mView is null ," + reg);
		}
	}

	/**
	 * Because the method is public and non-final, a subclass can override it to turn on the
	 * "brisato_pkg" check. onCreate calls it before super.onCreate, so an override must not rely
	 * on state set up there.
	 */
	public boolean isMobileEnv(){
		return false;
	}
	
	/**
	 * Both system VR mode methods act only through the view and do nothing without one.
	 */
	public void setSystemVRMode(int mode) {
		if(brisatoVRView != null) {
			brisatoVRView.setSystemVRMode(mode);
		}
	}
	
	public void switchSystemVRMode() {
		if(brisatoVRView != null) {
			brisatoVRView.switchSystemVRMode();
		}
	}

}
