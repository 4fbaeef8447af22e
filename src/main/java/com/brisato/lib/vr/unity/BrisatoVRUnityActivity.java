/*
 * Unity player activity that logs key events and forwards hardware volume key presses to a Unity
 * scene object.
 */
package com.brisato.lib.vr.unity;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class BrisatoVRUnityActivity extends UnityPlayerActivity {
	public static String VERSION = "1.0.1";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d("ccc", "Loading BrisatoVRUnityLib , Version is " + VERSION + " !");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d("ccc", "onKeyDown : " + keyCode + ",event ：" + event.toString());
		// The target depends on whether BrisatoVRUnityService.onStart has run: after it, the
		// lower-case method on UNITY_VR_OBJ; before it, the capitalised method on NvrViewerMain.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			if (BrisatoVRUnityService.inited) {
				UnityPlayer.UnitySendMessage(BrisatoVRUnityService.UNITY_VR_OBJ, "onVolumnUp", "");
			} else {
				UnityPlayer.UnitySendMessage("NvrViewerMain", "OnVolumnUp", "");
			}
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if (BrisatoVRUnityService.inited) {
				UnityPlayer.UnitySendMessage(BrisatoVRUnityService.UNITY_VR_OBJ, "onVolumnDown", "");
			} else {
				UnityPlayer.UnitySendMessage("NvrViewerMain", "OnVolumnDown", "");
			}
		}
		// The key is always passed on, so the base activity still handles the volume change and
		// its return value is what the caller gets.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Log.d("ccc", "onKeyUp : " + keyCode + ",event ：" + event.toString());
		return super.onKeyUp(keyCode, event);
	}
}
