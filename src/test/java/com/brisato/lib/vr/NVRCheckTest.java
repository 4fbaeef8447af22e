/*
 * NVRCheck.checkCategory is true for an activity declared with an intent filter carrying
 * INTENT_CATEGORY_VR and false for an activity declared without one.
 */
package com.brisato.lib.vr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NVRCheckTest {
	public static class VrActivity extends Activity {
	}

	public static class PlainActivity extends Activity {
	}

	@Test
	public void categoryIsReadFromTheDeclaredActivities() {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		// The application id the test configuration gives the package.
		assertEquals("com.welrato.DeviceManager", pkg);
		ComponentName vr = new ComponentName(pkg, VrActivity.class.getName());
		// Registered with name and package so the package manager knows the activity before its
		// filter is added.
		ActivityInfo info = new ActivityInfo();
		info.name = vr.getClassName();
		info.packageName = pkg;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(info);
		// The filter holds only the category, no action.
		IntentFilter filter = new IntentFilter();
		filter.addCategory(BrisatoVRService.INTENT_CATEGORY_VR);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(vr, filter);

		assertTrue(NVRCheck.checkCategory(Robolectric.setupActivity(VrActivity.class)));
		assertFalse(NVRCheck.checkCategory(Robolectric.setupActivity(PlainActivity.class)));
	}
}
