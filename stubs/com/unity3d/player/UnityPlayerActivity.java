package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the activity class that a Unity game runs in: not the real thing. It only makes
 * itself the player's current activity.
 */
public class UnityPlayerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Unity's activity also creates the player and makes it the content view.
		UnityPlayer.currentActivity = this;
	}
}
