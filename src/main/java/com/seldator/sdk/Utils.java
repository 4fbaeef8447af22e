/*
 * Two static helpers read text as UTF-8. getServerDebugFlag looks for a JSON debug file at the
 * root of external storage and returns its server debug flag. getStringFromServer fetches a URL
 * with HTTP GET. Both pass their streams through readAll, which always closes them. On any failure
 * they log and return a fallback, 0 or null, instead of throwing.
 */
package com.seldator.sdk;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

class Utils {

	/**
	 * 读取外部存储根目录下的调试文件 sdkdebug.json, 如 {"serverdebug":1}
	 *
	 * @return SERVER_DEBUG_TEST(1) 或 SERVER_DEBUG_PRERELEASE(2), 没有文件或其它值时为0
	 */
	static int getServerDebugFlag() {
		File file = new File(Environment.getExternalStorageDirectory(), Constants.DEBUG_FILE_NAME);
		if (!file.exists()) {
			return 0;
		}
		String content = null;
		try {
			content = readAll(new FileInputStream(file));
		} catch (IOException e) {
			Log.e(Constants.TAG, "read debug file error " + e);
			return 0;
		}
		try {
			// optInt gives 0 when the key is missing. Any value other than the two accepted flags,
			// for example 3, falls through to return 0.
			int flag = new JSONObject(content).optInt(Constants.SERVER_DEBUG_FLAG, 0);
			if (flag == Constants.SERVER_DEBUG_TEST || flag == Constants.SERVER_DEBUG_PRERELEASE) {
				return flag;
			}
		} catch (JSONException e) {
			Log.e(Constants.TAG, "parse debug file error");
		}
		return 0;
	}

	/**
	 * HTTP GET 请求
	 *
	 * @return 返回的内容, 连接失败或返回码不是200时为null
	 */
	static String getStringFromServer(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("GET");
			// Any status other than 200 gives null, and the body of such a response is never read.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e(Constants.TAG, "url " + url + " response " + connection.getResponseCode());
				return null;
			}
			return readAll(connection.getInputStream());
		} catch (IOException e) {
			Log.e(Constants.TAG, "url Connection error" + e);
			return null;
		} finally {
			// disconnect runs on every path, including the early null return and the IOException
			// case.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static String readAll(InputStream in) throws IOException {
		// Closing the reader in finally also closes the wrapped stream, so callers hand over
		// ownership of the stream they pass in.
		InputStreamReader reader = new InputStreamReader(in, "UTF-8");
		try {
			StringBuilder builder = new StringBuilder();
			char[] buffer = new char[1024];
			int len;
			while ((len = reader.read(buffer)) != -1) {
				builder.append(buffer, 0, len);
			}
			return builder.toString();
		} finally {
			reader.close();
		}
	}
}
