/*
 * Checks how the device manager reads the locale and turns language, time zone, date and time
 * changes into broadcasts that share one control action. Each broadcast carries a "change" bundle
 * whose "command" string names the kind of change. The helper change(i) reads the bundle from the
 * i-th such broadcast, so each test depends on the order of its calls. A language change also
 * sends a separate package-control broadcast that names the settings package.
 */
package com.welrato.DeviceManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.LocaleList;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Language, countries, time zone, date and time: broadcasts to the system settings app. */
public class DeviceLanguageTest extends DeviceManagerTestBase {
	private static final String CONTROL = "com.welrato.intent.action.DEVICE_TIMEZONE_CONTROL";

	/**
	 * Index i counts only broadcasts with the control action, so broadcasts with other actions
	 * sent in between do not shift it.
	 */
	private Bundle change(int i) {
		return sent(CONTROL).get(i).getBundleExtra("change");
	}

	@Test
	public void languagesCountriesAndLocale() {
		Locale.setDefault(Locale.JAPAN);
		assertEquals("ja", dm.getCurrentLanguage());
		assertEquals("JP", dm.getCurrentCountry());
		List<String> languages = Arrays.asList(dm.getSupportLanguageList());
		assertTrue(languages.contains("zh") && languages.contains("en"));
		assertTrue(Arrays.asList(dm.getCountriesByLanguage("zh")).contains("CN"));
		// An unknown language gets null, not an empty array.
		assertNull(dm.getCountriesByLanguage("no-such"));

		dm.setLanguage("zh", "TW");
		assertEquals("language", change(0).getString("command"));
		assertEquals(new LocaleList(new Locale("zh", "TW")), change(0).getParcelable("language"));
		// the settings app is closed so that it shows the new language
		Intent close = sent("com.seldator.dpnController.PACKAGE_CONTROL").get(0);
		assertEquals("com.android.settings", close.getStringExtra("packageName"));

		// With an empty country, the locale takes the first country listed for the language; it is
		// the second control broadcast, index 1.
		dm.setLanguage("zh", "");
		String first = dm.getCountriesByLanguage("zh")[0];
		assertEquals(new LocaleList(new Locale("zh", first)), change(1).getParcelable("language"));
		dm.setLanguage("xx", "YY");
		dm.setLanguage("", "CN");
		// Neither an unknown language nor an empty one sends anything, so the count stays at the
		// two sent above.
		assertEquals(2, sent(CONTROL).size());
	}

	@Test
	public void timeZoneDateAndTimeBroadcasts() {
		dm.setSystemTimeZone("Asia/Shanghai");
		dm.setSystemDate(2024, 4, 30);
		dm.setSystemTime(21, 5);
		assertEquals("timezone", change(0).getString("command"));
		assertEquals("Asia/Shanghai", change(0).getString("timezone"));
		assertEquals("date", change(1).getString("command"));
		assertEquals(2024, change(1).getInt("year"));
		assertEquals(4, change(1).getInt("month"));
		assertEquals(30, change(1).getInt("day"));
		assertEquals("time", change(2).getString("command"));
		assertEquals(21, change(2).getInt("hour"));
		assertEquals(5, change(2).getInt("minute"));
	}

	@Test
	public void resetSystemTimeWithoutNetworkAndAfterTheFetch() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		// With no active network the reset sends no control broadcast.
		dm.resetSystemTime();
		assertTrue(sent(CONTROL).isEmpty());

		// what the fetch hands back: nothing when it failed, else year, month, day, hour, minute, second
		DpvrLanguageManager lm = DpvrLanguageManager.Instance(activity);
		// GetNetTimeTask is an inner class, so it needs the manager instance; calling
		// onPostExecute directly hands in a result without any fetch.
		lm.new GetNetTimeTask().onPostExecute(null);
		assertTrue(sent(CONTROL).isEmpty());
		lm.new GetNetTimeTask().onPostExecute(new int[]{2025, 0, 2, 8, 30, 0});
		// One result makes two broadcasts: the date first at index 0, then the time at index 1.
		assertEquals(2025, change(0).getInt("year"));
		assertEquals(30, change(1).getInt("minute"));
	}
}
