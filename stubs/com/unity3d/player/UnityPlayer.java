package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Unity player class that a Unity game hosts the Java plugins with: not the real
 * thing. There is no C# side here, so messages sent to it are kept, in order, for a caller to read.
 */
public class UnityPlayer {
	/**
	 * The game's activity, set by UnityPlayerActivity.onCreate.
	 */
	public static Activity currentActivity;

	/**
	 * Every message sent, oldest first, as "object.method(message)".
	 */
	public static final List<String> sentMessages = new ArrayList<String>();

	/**
	 * Unity would call method on the scene object named obj with msg as its argument.
	 */
	public static void UnitySendMessage(String obj, String method, String msg) {
		synchronized (sentMessages) {
			// Only records the call here, whereas Unity delivers it to the named GameObject's
			// method.
			sentMessages.add(obj + "." + method + "(" + msg + ")");
		}
	}
}
