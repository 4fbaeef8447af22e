/*
 * Exercises the SDK's login, account and logout calls against a device where the SDK manager app
 * is, or is not, installed. Each test begins with reset static state and a fresh activity. Login
 * either answers at once from the manager's provider, or starts a login activity and registers a
 * receiver whose result broadcast reaches the callback once, after which the receiver is gone.
 * Results are recorded as space-joined strings so the exact fields, including empty ones, can be
 * compared.
 */
package com.seldator.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.seldator.sdk.DpPay.PayUiType;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DpPayTest {
	private static final String LOGIN = "com.seldator.sdk.manager.login.activity.LoginAndRegisterActivity";
	private static final String SET_NAME = "com.seldator.sdk.manager.login.activity.SetingUserNameActivity";

	private final SdkManagerHost host = new SdkManagerHost();
	private final List<String> results = new ArrayList<String>();
	/**
	 * A null field would print as null, an empty one as nothing between two spaces, so the strings
	 * show which of the two arrived.
	 */
	private final DpPay.loginCallback loginCallback = (result, userName, nickName, userId, oneKey) ->
			results.add(result + " " + userName + " " + nickName + " " + userId + " " + oneKey);
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		// The host resets the SDK's static state before the activity exists, so no cached check,
		// receiver or callback leaks in from an earlier test.
		host.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	private Intent started() {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void loginWhenLoggedInAnswersAtOnceFromTheProvider() {
		host.install(21);
		host.logIn("ann", "Ann", "7", false);

		// The provider already holds a logged-in user, so the callback runs before login returns,
		// no activity starts and no receiver is left registered.
		assertTrue(DpPay.login(activity, PayUiType.PAY_UI_DEFAULT, loginCallback));
		assertEquals("[PAY_RESULT_SUCCESS ann Ann 7 false]", results.toString());
		assertNull(started());
		assertFalse(host.receiverRegistered());
	}

	@Test
	public void loginStartsTheVrLoginAndItsResultReachesTheCallbackOnce() {
		host.install(21);

		assertTrue(DpPay.login(activity, PayUiType.PAY_UI_DEFAULT, loginCallback));
		Intent login = started();
		assertEquals(LOGIN + "VR", login.getAction());
		assertEquals(activity.getPackageName(), login.getStringExtra("packagename"));
		assertTrue(results.isEmpty());

		host.sendResult(0, 0, "bob", "Bob", "8", true);
		// The second identical broadcast adds nothing: the receiver was removed after the first,
		// so the callback runs once.
		host.sendResult(0, 0, "bob", "Bob", "8", true);
		assertEquals("[PAY_RESULT_SUCCESS bob Bob 8 true]", results.toString());
		assertFalse(host.receiverRegistered());
	}

	@Test
	public void failed2dLoginReachesTheCallbackAsFail() {
		host.install(21);

		assertTrue(DpPay.login(activity, PayUiType.PAY_UI_2D, loginCallback));
		assertEquals(LOGIN, started().getAction());
		host.sendResult(0, 1, "bob", "Bob", "8", true);
		// On failure the broadcast's names and its true one-key flag do not reach the callback:
		// the three strings arrive empty and the flag false, giving four spaces before false.
		assertEquals("[PAY_RESULT_FAIL    false]", results.toString());
	}

	@Test
	public void withoutJavaCallbackTheResultGoesToTheNativeCode() {
		// The native library is loaded before login, as with no Java callback the result is handed
		// to native code when the broadcast arrives.
		System.loadLibrary("nvr_stub");
		host.install(21);

		assertTrue(DpPay.login(activity, PayUiType.PAY_UI_VR.getValue()));
		host.sendResult(0, 0, "cid", "Cid", "9", false);
		assertFalse(host.receiverRegistered());
	}

	@Test
	public void readsTheUserFromTheProviderAndLogsOut() {
		host.install(21);
		assertFalse(DpPay.isLogin(activity));

		host.logIn("dan", "Dan", "10", true);
		assertTrue(DpPay.isLogin(activity));
		assertEquals("dan Dan 10", DpPay.getLoginUserName(activity) + " " + DpPay.getLoginNickName(activity) + " "
				+ DpPay.getLoginUserId(activity));
		assertTrue(DpPay.isOneKeyRegister(activity));

		assertTrue(DpPay.logout(activity));
		assertFalse(DpPay.isLogin(activity));
		// The first logout removed the user, so a second one finds none and returns false.
		assertFalse(DpPay.logout(activity));
	}

	@Test
	public void withoutTheManagerThereIsNoLoginUserOrLogout() {
		// No manager package is installed here, so every call fails without starting an activity
		// or running the callback.
		assertFalse(DpPay.login(activity, PayUiType.PAY_UI_VR, loginCallback));
		assertFalse(DpPay.isLogin(activity));
		assertNull(DpPay.getLoginUserName(activity));
		assertFalse(DpPay.logout(activity));
		assertNull(started());
		assertTrue(results.isEmpty());
	}

	@Test
	public void changeOneKeyRegisterOnlyForAOneKeyAccount() {
		List<String> changed = new ArrayList<String>();
		DpPay.changeOneKeyRegisterCallback callback = (result, userName, nickName, userId) ->
				changed.add(result + " " + userName + " " + nickName + " " + userId);
		host.install(21);
		host.logIn("eve", "Eve", "11", false);
		// The account is not a one-key account, so the change is refused and no activity starts.
		assertFalse(DpPay.changeOneKeyRegister(activity, PayUiType.PAY_UI_DEFAULT, callback));
		assertNull(started());

		host.logIn("u123", "", "11", true);
		assertTrue(DpPay.changeOneKeyRegister(activity, PayUiType.PAY_UI_DEFAULT, callback));
		assertEquals(SET_NAME + "VR", started().getAction());
		// Type 1 routes the result to the change callback, which receives the broadcast's names
		// rather than the provider's blank nickname.
		host.sendResult(1, 0, "eve", "Eve", "11", false);
		assertEquals("[PAY_RESULT_SUCCESS eve Eve 11]", changed.toString());
		assertFalse(host.receiverRegistered());
	}
}
