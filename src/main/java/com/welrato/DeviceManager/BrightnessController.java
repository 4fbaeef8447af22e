/*
 * Process-wide singleton that applies screen brightness values sent in the "com.my.setBrightness"
 * broadcast, which it listens for once Init has run. The value comes from the integer extra
 * "brightnessValues". Each value, whether it arrives by broadcast or through a direct
 * setBackBrightness call, goes to setBrightness. It is then written to the system
 * "screen_brightness" setting, and observers of that setting are notified of the change.
 */
package com.welrato.DeviceManager;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.Settings;

public class BrightnessController {

	private static BrightnessController brightnessController = null;
	public static BrightnessController Instance() {
		if (brightnessController == null) {
			brightnessController = new BrightnessController();
		}
		return brightnessController;
	}

	private BrightnessController() {
	}

	private boolean init = false;


	public void Init(Context context) {
		// The flag makes repeated Init calls register the receiver only once.
		if (init) {
			return;
		}
		init = true;
		IntentFilter brightnessFilter = new IntentFilter("com.my.setBrightness");
		context.registerReceiver(brightnessReceiver, brightnessFilter, Context.RECEIVER_EXPORTED);
	}

	private final BroadcastReceiver brightnessReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without the extra applies brightness 0.
			int brightness = intent.getIntExtra("brightnessValues", 0);
			setBackBrightness(context, brightness);
		}
	};

	public void setBackBrightness(Context context, int value) {
		setBrightness(value);
		saveBrightness(context, value);
	}

	private void saveBrightness(Context context,int progress) {
		ContentResolver resolver = context.getContentResolver();
		Uri uri = Settings.System
				.getUriFor("screen_brightness");
		Settings.System.putInt(resolver, "screen_brightness",
				progress);
		// Observers of the setting URI are notified explicitly after the write.
		resolver.notifyChange(uri, null);
	}

	private void setBrightness(int brightness) {
	}
}
