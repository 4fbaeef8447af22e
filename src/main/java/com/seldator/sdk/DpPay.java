/*
 * Handles login and changes to one-key-register accounts through a separately installed SDK
 * manager app. Account state (login flag, user name, nick name, user id, one-key-register flag)
 * and logout go through the manager's content provider. Login and account change instead start one
 * of the manager's activities, and the outcome arrives later as a result bundle. registerReceiver
 * arms a receiver before each activity start. onResult decodes the bundle, passes it to the
 * pending Java callback or, if none is set, to the native callback, then clears that callback and
 * unregisters the receiver. The callbacks, receiver and cached resolver are static, so only one
 * pending request of each kind is tracked at a time.
 */
package com.seldator.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

public class DpPay {

	private static final String TAG = "DpPay";

	private static final String SDK_MANAGER_PROVIDER = "com.seldator.sdk.manager.provider";
	private static final String CONTENT_URI = "content://" + SDK_MANAGER_PROVIDER
			+ "/pay";
	/**
	 * Parsed once and shared by every provider query and by the logout delete.
	 */
	private static Uri mContentUri = Uri.parse(CONTENT_URI);

	private static final String ISLOGIN = "isLogin";
	private static final String LOGOUT = "logout";

	/**
	 * Values of the "type" entry in a result bundle; onResult switches on them.
	 */
	private static final int RESULT_LOGIN = 0;
	private static final int RESULT_CHANGE_ONEKEYREGISTER = 1;

	/**
	 * Keys into the result bundle; the user name, nick name, user id and one-key-register keys are
	 * also passed as the single projection column to contentQuery.
	 */
	private static final String RESULT_TYPE = "type";
	private static final String RESULT_STATUS = "status";
	private static final String RESULT_USERNAME = "Username";
	private static final String RESULT_NICKNAME = "Nickname";
	private static final String RESULT_USERID = "Userid";
	private static final String RESULT_ISONEKEYREGISTER = "isOneKeyRegister";

	/**
	 * Status codes that match the "status" entry of a result bundle; native callbacks receive the
	 * raw int instead of the enum.
	 */
	public static enum PayResult {

		PAY_RESULT_SUCCESS(0),
		// 成功

		PAY_RESULT_FAIL(1),
		// 失败

		;

		int mValue;

		PayResult(int value) {
			mValue = value;
		}

		public int getValue() {
			return mValue;
		}
	}

	/**
	 * Maps a raw status back to its enum by linear search; a status other than 0 or 1 yields null,
	 * and that null is what the Java callbacks receive.
	 */
	private static PayResult PayResult(int value) {
		for (PayResult p : PayResult.values()) {
			if (p.getValue() == value) {
				return p;
			}
		}

		return null;
	}

	public static enum PayUiType {
		// 支付/注册/修改中显示的UI类型

		PAY_UI_DEFAULT(0),
		// 采用默认的UI类型

		PAY_UI_2D(1),
		// 采用2D的UI

		PAY_UI_VR(2),
		// 采用VR的UI

		;

		int mValue;

		PayUiType(int value) {
			mValue = value;
		}

		public int getValue() {
			return mValue;
		}
	}

	/**
	 * Default (0) becomes VR (2), and any other value passes through unchanged. Callers compare
	 * only against 2D (1), so everything else opens the VR activity; e.g. 0 -> 2 -> VR, 5 -> 5 ->
	 * VR.
	 */
	private static int getUiType(Activity activity, int payUiType) {
		if (payUiType == PayUiType.PAY_UI_DEFAULT.getValue()) {
			return PayUiType.PAY_UI_VR.getValue();
		}
		return payUiType;
	}

	/**
	 * Keeps at most one receiver registered; a second request while one is pending reuses the
	 * existing receiver instead of registering another.
	 */
	private static void registerReceiver(Activity activity) {
		if (mReceiver == null) {
			mReceiver = new PayResultReceiver();
			activity.registerReceiver(mReceiver, new IntentFilter(
					"com.seldator.sdk.PayResultReceiver"), Context.RECEIVER_EXPORTED);
		}
	}

	/**
	 * Does nothing when no receiver is registered; clearing the field lets the next request
	 * register a fresh one.
	 */
	private static void unregisterReceiver(Context context) {
		if (mReceiver != null) {
			context.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}

	/**
	 * Called once per login request; on failure the string arguments stay empty and the flag
	 * false.
	 */
	public interface loginCallback {
		void onResult(PayResult result, String userName, String nickName,
				String userId, boolean isOneKeyRegister);
	}

	/**
	 * Set by the enum-typed login overload and cleared after a broadcast login result; while null,
	 * login results go to nativeLoginCallback.
	 */
	private static loginCallback mLoginCallback = null;

	public interface changeOneKeyRegisterCallback {
		void onResult(PayResult result, String userName, String nickName,
				String userId);
	}

	private static changeOneKeyRegisterCallback mChangeOneKeyRegisterCallback = null;

	private static PayResultReceiver mReceiver = null;

	/**
	 * Bundle.getInt returns 0 for a missing key, so a bundle without "type" is treated as a login
	 * result and a missing "status" as success. User fields are read only on success; otherwise
	 * the callbacks get empty strings and false.
	 */
	public static void onResult(Context context, Bundle result) {
		Log.d(TAG, "onResult: " + result);

		int type = result.getInt(RESULT_TYPE);
		int status = result.getInt(RESULT_STATUS);
		String UserName = "";
		String NickName = "";
		String UserId = "";
		boolean isOneKeyRegister = false;
		switch (type) {
		case RESULT_LOGIN:
			if (status == PayResult.PAY_RESULT_SUCCESS.getValue()) {
				UserName = result.getString(RESULT_USERNAME);
				NickName = result.getString(RESULT_NICKNAME);
				UserId = result.getString(RESULT_USERID);
				isOneKeyRegister = result.getBoolean(RESULT_ISONEKEYREGISTER);
			}
			// A Java callback takes priority; native code is notified only when none was supplied.
			if (mLoginCallback != null) {
				mLoginCallback.onResult(PayResult(status), UserName, NickName,
						UserId, isOneKeyRegister);
			} else {
				nativeLoginCallback(status, UserName, NickName, UserId,
						isOneKeyRegister);
			}
			// Clearing here means a later call to the int overload reports through native code
			// unless a new callback is stored first.
			mLoginCallback = null;
			unregisterReceiver(context);

			break;
		case RESULT_CHANGE_ONEKEYREGISTER:
			if (status == PayResult.PAY_RESULT_SUCCESS.getValue()) {
				UserName = result.getString(RESULT_USERNAME);
				NickName = result.getString(RESULT_NICKNAME);
				UserId = result.getString(RESULT_USERID);
			}
			if (mChangeOneKeyRegisterCallback != null) {
				mChangeOneKeyRegisterCallback.onResult(PayResult(status),
						UserName, NickName, UserId);
			} else {
				nativeChangeOneKeyRegisterCallback(status, UserName, NickName,
						UserId);
			}
			mChangeOneKeyRegisterCallback = null;
			unregisterReceiver(context);

			break;

		// An unknown type is only logged; the callbacks and the receiver stay in place.
		default:
			Log.w(TAG, "DpPay OnResult: invalid type " + type);
			break;
		}
	}

	/**
	 * Stays null while the manager check fails, so each call asks checkSdkManager again, which
	 * returns its cached answer.
	 */
	private static ContentResolver contentResolver;

	/**
	 * Synchronized so the lazy setup runs on one thread at a time; the resolver comes from the
	 * application context, so it is not bound to the passed activity.
	 */
	private synchronized static ContentResolver getContentResolver(
			Activity activity) {
		if (contentResolver == null) {
			if (Loader.checkSdkManager(activity)) {
				contentResolver = activity.getApplicationContext()
						.getContentResolver();
			} else {
				contentResolver = null;
			}
		}

		return contentResolver;
	}

	/**
	 * Queries with the key as the sole projection and returns column 1 of the first row; column 0
	 * is only logged. Returns null when no resolver is available. Returns an empty string when the
	 * cursor is null or empty or the query throws, so callers see two different "no value"
	 * results.
	 */
	private static String contentQuery(Activity activity, String key) {
		String value = "";

		ContentResolver contentResolver = getContentResolver(activity);
		if (contentResolver == null) {
			Log.e(TAG,
					"query can't get content resolver, may not install correct sdk manager");
			return null;
		}
		try {
			Cursor cursor = contentResolver.query(mContentUri,
					new String[] { key }, null, null, null);

			if (cursor != null && cursor.getCount() > 0
					&& cursor.moveToFirst()) {
				value = cursor.getString(1);
				Log.d(TAG, " key " + key + " value " + value + " "
						+ cursor.getString(0));
			}

			if (cursor != null) {
				cursor.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return value;
	}

	/**
	 * Stores the callback before delegating, so both the already-logged-in path and the later
	 * broadcast report to it.
	 */
	public static boolean login(Activity activity,
			DpPay.PayUiType payUiType,
			DpPay.loginCallback callback) {
		mLoginCallback = callback;

		return login(activity, payUiType.getValue());
	}

	/**
	 * If the provider already reports a login, the current user data is delivered synchronously
	 * and true is returned without starting any activity; the stored callback is not cleared on
	 * this path. Otherwise, false means the manager is missing or outdated or no activity matched.
	 * True means an activity was launched and the result will arrive by broadcast.
	 */
	public static boolean login(Activity activity,
			int payUiType) {
		if (isLogin(activity)) {
			Log.i(TAG, "login: already login");
			int status = PayResult.PAY_RESULT_SUCCESS.getValue();
			String UserName = getLoginUserName(activity);
			String NickName = getLoginNickName(activity);
			String UserId = getLoginUserId(activity);
			boolean isOneKeyRegister = isOneKeyRegister(activity);

			if (mLoginCallback != null) {
				mLoginCallback.onResult(PayResult(status), UserName, NickName,
						UserId, isOneKeyRegister);
			} else {
				nativeLoginCallback(status, UserName, NickName, UserId,
						isOneKeyRegister);
			}

			return true;
		}

		if (!Loader.checkSdkManager(activity)) {
			return false;
		}

		try {
			// Registered before the activity starts so the result broadcast has a receiver
			// waiting.
			registerReceiver(activity);
			if (getUiType(activity, payUiType) == PayUiType.PAY_UI_2D
					.getValue()) {
				Intent intent = new Intent(
						"com.seldator.sdk.manager.login.activity.LoginAndRegisterActivity");
				// Tells the manager which app made the request.
				intent.putExtra("packagename", activity.getPackageName());
				activity.startActivity(intent);
			} else {
				Intent intent = new Intent(
						"com.seldator.sdk.manager.login.activity.LoginAndRegisterActivityVR");
				intent.putExtra("packagename", activity.getPackageName());
				activity.startActivity(intent);
			}
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Anything other than "true" (case ignored) counts as not logged in, including the null or
	 * empty results of contentQuery.
	 */
	public static boolean isLogin(Activity activity) {
		boolean isLogin = false;

		String islogin = contentQuery(activity, ISLOGIN);
		if (islogin != null) {
			isLogin = Boolean.valueOf(islogin).booleanValue();
		}

		return isLogin;
	}

	public static String getLoginUserName(Activity activity) {
		return contentQuery(activity, RESULT_USERNAME);
	}

	public static String getLoginNickName(Activity activity) {
		return contentQuery(activity, RESULT_NICKNAME);
	}

	public static String getLoginUserId(Activity activity) {
		return contentQuery(activity, RESULT_USERID);
	}

	/**
	 * Logout is sent as a delete on the pay URI with LOGOUT as the selection; success means the
	 * provider reported at least one affected row.
	 */
	public static boolean logout(Activity activity) {
		ContentResolver contentResolver = getContentResolver(activity);
		if (contentResolver == null) {
			Log.e(TAG,
					"logout can't get content resolver, may not install correct sdk manager");
			return false;
		}

		boolean bSuccess = false;

		try {
			int value = contentResolver.delete(mContentUri, LOGOUT, null);

			bSuccess = (value != 0);
		} catch (Exception e) {
			e.printStackTrace();
			bSuccess = false;
		}

		return bSuccess;
	}

	/**
	 * Parsed the same way as isLogin, so a missing or non-"true" value reads as false.
	 */
	public static boolean isOneKeyRegister(Activity activity) {
		boolean isOneKeyRegister = false;

		String isonekeyregister = contentQuery(activity, RESULT_ISONEKEYREGISTER);
		if (isonekeyregister != null) {
			isOneKeyRegister = Boolean.valueOf(isonekeyregister).booleanValue();
		}

		return isOneKeyRegister;
	}

	public static boolean changeOneKeyRegister(Activity activity,
			DpPay.PayUiType payUiType,
			DpPay.changeOneKeyRegisterCallback callback) {
		mChangeOneKeyRegisterCallback = callback;

		return changeOneKeyRegister(activity, payUiType.getValue());
	}

	/**
	 * Only one-key-registered accounts may be changed; that check runs before the manager check,
	 * so an account of any other kind returns false without triggering an update. The result comes
	 * back as a RESULT_CHANGE_ONEKEYREGISTER broadcast.
	 */
	public static boolean changeOneKeyRegister(Activity activity,
			int payUiType) {
		if (!isOneKeyRegister(activity)) {
			Log.w(TAG,
					"changeOneKeyRegister: can't change none one key register account");

			return false;
		}

		if (!Loader.checkSdkManager(activity)) {
			return false;
		}

		try {
			registerReceiver(activity);
			if (getUiType(activity, payUiType) == PayUiType.PAY_UI_2D
					.getValue()) {
				Intent intent = new Intent(
						"com.seldator.sdk.manager.login.activity.SetingUserNameActivity");
				intent.putExtra("packagename", activity.getPackageName());
				activity.startActivity(intent);
			} else {
				Intent intent = new Intent(
						"com.seldator.sdk.manager.login.activity.SetingUserNameActivityVR");
				intent.putExtra("packagename", activity.getPackageName());
				activity.startActivity(intent);
			}
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Fallbacks used when no Java callback is set; they receive the raw status int.
	 */
	static private native void nativeLoginCallback(int status, String userName,
			String nickName, String userId, boolean isOneKeyRegister);

	static private native void nativeChangeOneKeyRegisterCallback(int status,
			String userName, String nickName, String userId);
}
