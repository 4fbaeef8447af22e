package com.seldator.sdk.manager;

/**
 * Stand-in for the SDK manager app's ApiLoader, which com.seldator.sdk.Loader loads by reflection
 * from that app's package context: not the real thing. It keeps the API version it is told and
 * hands out a plain handle made of that version and the flags, 0 until a version is set.
 */
public class ApiLoader {
	private static int apiVersion;

	public static void setApiVersion(int version) {
		apiVersion = version;
	}

	public static long loadByHandle(int flags) {
		if (apiVersion == 0) {
			return 0;
		}
		return ((long) apiVersion << 32) | (flags & 0xffffffffL);
	}
}
