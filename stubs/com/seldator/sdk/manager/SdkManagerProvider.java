package com.seldator.sdk.manager;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the account provider (authority com.seldator.sdk.manager.provider) of the separate
 * "SDK manager" app: not the real thing, and it logs nobody in by itself. It is logged out until a
 * caller logs in by an insert of the account's fields (Username, Nickname, Userid, isOneKeyRegister),
 * as the app's own login activity would. A query of one key returns one row [key, value]
 * (isLogin and isOneKeyRegister as "true"/"false"); a delete with selection "logout" logs out.
 */
public class SdkManagerProvider extends ContentProvider {
	private final Map<String, String> account = new HashMap<String, String>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(new String[] { "key", "value" });
		if (projection == null || projection.length != 1) {
			return cursor;
		}
		String key = projection[0];
		String value;
		if ("isLogin".equals(key)) {
			value = String.valueOf(!account.isEmpty());
		} else if ("isOneKeyRegister".equals(key)) {
			value = String.valueOf(Boolean.parseBoolean(account.get(key)));
		} else {
			value = account.get(key);
		}
		cursor.addRow(new Object[] { key, value });
		return cursor;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		account.clear();
		for (String key : values.keySet()) {
			account.put(key, values.getAsString(key));
		}
		return uri;
	}

	@Override
	public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
		if (!"logout".equals(selection) || account.isEmpty()) {
			return 0;
		}
		account.clear();
		return 1;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
