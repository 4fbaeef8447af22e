/*
 * Hands out the VR service: one shared GL service built on first request and kept until
 * destoryBrisatoVRService clears it, or a fresh Cardboard service on every call.
 */
package com.brisato.lib.vr;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * Entry for the VR services. The GL service is shared: the activity and its view ask for it in
 * turn and get the same one, until its window detaches and destoryBrisatoVRService forgets it.
 */
public class BrisatoVR {
	/**
	 * Engine type of this Java SDK. The GL service checks types 0 and 1 against the platform's SDK
	 * DTR support (3 is Unity, 4 is Unreal).
	 */
	public static final int ENGINE_TYPE_SDK = 0;

	/**
	 * Guarded by the class lock that the two synchronized methods take; null means the next
	 * request builds a new one.
	 */
	private static BrisatoVRServiceGL sService = null;

	public static synchronized BrisatoVRService getBrisatoVRService(Context context) {
		if (sService == null) {
			// Built with the first caller's context only; contexts passed later are ignored while
			// this service lives.
			sService = new BrisatoVRServiceGL(context, ENGINE_TYPE_SDK);
		}
		return sService;
	}

	/**
	 * The Cardboard service is not shared, each view builds its own.
	 */
	public static BrisatoVRService getBrisatoVRServiceForCardboard(Context context, GLSurfaceView view) {
		return new BrisatoVRServiceCardboard(context, view);
	}

	/** forgets the shared service, the next getBrisatoVRService builds a new one */
	public static synchronized void destoryBrisatoVRService() {
		sService = null;
	}
}
