/*
 * Keeps SDK-wide flags and answers whether an app may run VR. checkCategory asks the
 * PackageManager for the app's activities that declare the VR category. getNVRState answers from
 * the state cached by the last bindActivity when the package matches; otherwise it asks DATLoader
 * on every call. Only one package is cached at a time, so binding a second app replaces the first.
 */
package com.brisato.lib.vr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.brisato.lib.vr.engine.DATLoader;

import java.util.List;

/**
 * Shared switches of the SDK and the checks on the app that uses it.
 */
public class NVRCheck {
	/** true when the OS asks for the Cardboard SDK service (nvr.sdk.level "1"), set by BrisatoVRActivity */
	public static boolean cardboardSdkMode = false;

	public static BrisatoVRActivity.TrackerType trackerType = BrisatoVRActivity.TrackerType.ORIGIN;

	/** whether the Java VR engine is used; BrisatoVRView sets it in Cardboard mode */
	public static boolean useVREngine = true;

	/** the verification is never skipped */
	public static final boolean skipVerify = false;

	/** true when started from a brisato package in a mobile environment */
	public static boolean brisatoPackage = false;

	/** package of the activity bound last, and its NVR state */
	private static String boundPackage = null;
	private static boolean boundState = false;

	/**
	 * True when the activity (or, for another context, any activity of its package) declares the
	 * category com.brisato.intent.category.NVR in the manifest.
	 */
	public static boolean checkCategory(Context context) {
		if (context == null) {
			return false;
		}
		Intent intent = new Intent();
		intent.addCategory(BrisatoVRService.INTENT_CATEGORY_VR);
		intent.setPackage(context.getPackageName());
		// Resolves only within the context's own package, because setPackage limits the query to
		// it.
		List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
		if (list == null) {
			return false;
		}
		for (ResolveInfo info : list) {
			if (info.activityInfo == null) {
				continue;
			}
			// A non-activity context accepts the first declaring activity; an activity needs its
			// own class to be among them.
			if (!(context instanceof Activity)
					|| context.getClass().getName().equals(info.activityInfo.name)) {
				return true;
			}
		}
		return false;
	}

	public static boolean hasNVRCategory(Context context) {
		return checkCategory(context);
	}

	/**
	 * Binds the activity: its NVR state is worked out once here, and getNVRState answers it for
	 * the same package.
	 */
	public static void bindActivity(Activity activity) {
		if (activity == null) {
			return;
		}
		// Worked out before taking the lock, so DATLoader runs unlocked. Package and state are
		// then set together, so getNVRState never sees one without the other.
		boolean state = DATLoader.getNVRState(activity);
		synchronized (NVRCheck.class) {
			boundPackage = activity.getPackageName();
			boundState = state;
		}
	}

	public static void checkActivity(Activity activity) {
		bindActivity(activity);
	}

	/** whether VR is allowed for the app of this context */
	public static boolean getNVRState(Context context) {
		if (context == null) {
			return false;
		}
		synchronized (NVRCheck.class) {
			// A null boundPackage means nothing is bound yet, and every call goes to DATLoader.
			if (boundPackage != null && boundPackage.equals(context.getPackageName())) {
				return boundState;
			}
		}
		return DATLoader.getNVRState(context);
	}

	public static String getChecker(Context context) {
		return DATLoader.getChecker(context);
	}
}
