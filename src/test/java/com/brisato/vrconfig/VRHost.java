/*
 * Sets up the package manager and service binding so SDK code finds the config service and the NVR
 * category. installConfigService registers the service under its action, starts VRConfigService
 * and makes a bind to it return a Binder that forwards every transaction; signApp gives the app's
 * package a signing certificate; declareNVRActivity adds an activity with the category. Tests call
 * these before the code under test queries the package manager or binds.
 */
package com.brisato.vrconfig;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Base64;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The host's part, as a device would have it: the config app's service installed for the action
 * com.brisato.vr.sdk.service, and an app activity declaring the NVR category.
 */
public final class VRHost {
	/**
	 * The component sits in a package of its own, so the service is found as another app's.
	 */
	public static final ComponentName SERVICE = new ComponentName("com.brisato.vrconfig.app",
			VRConfigService.class.getName());

	/**
	 * Installs the stand-in config service. Its binder is handed out as one of another process:
	 * every call passes through a Parcel.
	 */
	public static VRConfigService installConfigService(Application app) throws Exception {
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.addServiceIfNotPresent(SERVICE);
		// Only this action's filter is registered for the service.
		pm.addIntentFilterForService(SERVICE, new IntentFilter("com.brisato.vr.sdk.service"));
		VRConfigService service = Robolectric.setupService(VRConfigService.class);
		// Obtained once; the wrapper below forwards each transaction to it.
		final IBinder local = service.onBind(new Intent());
		shadowOf(app).setComponentNameAndServiceForBindService(SERVICE, new Binder() {
			@Override
			public IInterface queryLocalInterface(String descriptor) {
				// Returning null makes the client build a proxy rather than use the object
				// directly, so every call is marshalled through Parcels.
				return null;
			}

			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
					throws RemoteException {
				return local.transact(code, data, reply, flags);
			}
		});
		return service;
	}

	/** a self-signed certificate, the test app's signing certificate */
	private static final String CERT = "MIIBbjCCAROgAwIBAgIULHDBqma7eC3nkoVEo+tKpy8+JgwwCgYIKoZIzj0EAwIwDDEKMAgGA1UEAwwBdDAeFw0yNj"
			+ "EyMTYwNTQxNTJaFw0yNjEyMTcwNTQxNTJaMAwxCjAIBgNVBAMMAXQwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAASa"
			+ "YI4jgpGcA2giCUt8j4rQ30OiM8uknyiVeXSVa4XbE+xz2xPPqbh56YIFLo5Q4Odn1HLaT3oFCv5GazhOXcFoo1MwUT"
			+ "AdBgNVHQ4EFgQUQEu/X/nVLv0ZO2HB/hrWOk7FsgAwHwYDVR0jBBgwFoAUQEu/X/nVLv0ZO2HB/hrWOk7FsgAwDwYD"
			+ "VR0TAQH/BAUwAwEB/zAKBggqhkjOPQQDAgNJADBGAiEAvLC0qFnzhPG6wwGdQNcPoN2y/zzcinaBWO91zIvDCDMCIQ"
			+ "DnrggQGu6swkwdSIPAxh/nazDQYq8CL6ecPK+xpcXwYg==";

	/** signs the app's package, as every installed package is signed */
	public static void signApp(Application app) {
		// Replaces the signatures on the package info the shadow package manager returns for the
		// app.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature(Base64.getDecoder().decode(CERT)) };
	}

	/** declares the activity with the category com.brisato.intent.category.NVR */
	public static void declareNVRActivity(Application app, Class<? extends Activity> activity)
			throws Exception {
		ComponentName cn = new ComponentName(app, activity);
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.addActivityIfNotPresent(cn);
		// ACTION_MAIN plus the category, the same shape of filter the Cardboard rig declares.
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory("com.brisato.intent.category.NVR");
		pm.addIntentFilterForActivity(cn, filter);
	}
}
