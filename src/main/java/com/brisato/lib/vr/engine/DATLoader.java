/*
 * Decides whether the VR feature is enabled for this app, and builds a byte array from a
 * comma-separated string of decimal byte values. Loading runs start, then waitFinish, then stop.
 * Parser threads fill the shared mBuilder, waitFinish copies its bytes into the static mDAT cache,
 * and stop closes the holder's stream. All state is static and shared across callers.
 */
package com.brisato.lib.vr.engine;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;

import com.brisato.lib.vr.NVRLog;
import com.brisato.lib.vr.NVRUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class DATLoader
{

  static ByteStreamHolder mBuilder;

  static DATWriteThread mThread;

  static boolean isRun;

  /**
   * Returns true on the first check that passes. The signature hash is computed only when a stored
   * value exists, and a null hash never matches that value.
   */
  public static boolean getNVRState(Context context) {
		 boolean need = NVRUtils.isBrisatoOS();
		 
		return need || (ByteStreamHolder.value != null && TextUtils.equals(ByteStreamHolder.value,getChecker(context))) || checkDebugFile();
	}
	
	static boolean checkDebugFile()
	{
		// Only the file's existence is tested; its contents are never read.
		String path = Environment.getExternalStorageDirectory() +"/usr/data/com.brisato/922169d4a8d08ca1b6a7d392bbdd6863";
		return (new File(path).exists());
	}

	/**
	 * Hashes the first signing certificate reported for this package. A null context, or any
	 * failure in lookup or parsing, yields null instead of an exception.
	 */
	public static String getChecker(Context context) {
		String packageName = null;
		if (context != null)
			packageName = context.getPackageName();
		else
			return null;
		try {
			return md5(getPublicSig(context.getPackageManager()
					.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures[0]
					.toByteArray()));
		} catch (Exception e) {
		}
		return null;
	}
	/**
	 * Cuts the certificate's public key text down to the part between "modulus" and "public",
	 * dropping the one character right after "modulus", commas and literal backslash-n pairs. If
	 * the text has no "modulus", the whole key string is returned; a certificate error returns
	 * null.
	 */
	private static String getPublicSig(byte[] pkgRawData)
	{
		if (pkgRawData == null) {
			return null;
		}
		try
		{

			CertificateFactory cFactory = CertificateFactory.getInstance("X.509");

			ByteArrayInputStream bis = new ByteArrayInputStream(pkgRawData);
			X509Certificate xcert = (X509Certificate)cFactory.generateCertificate(bis);

			String pubKey = xcert.getPublicKey().toString();
			String[] segs = pubKey.split("modulus");
			if (segs.length > 1)
			{
				String str = segs[1];
				str = str.replace("\\n", "");
				str = str.substring(1).trim();
				segs = str.split("public");
				String sig = segs[0];
				sig = sig.replace("\\n", "").replace(",", "").trim();
				return sig;
			}
			else
			{
				return pubKey;
			}
		}
		catch (CertificateException e)
		{
			e.printStackTrace();
			NVRLog.log(e.toString());
		}
		return null;
	}

	public static byte[] getDAT() {
		if (mDAT == null)
		{
			mDAT = mBuilder.getBytes();
		}
		return mDAT;
	}

	/**
	 * Gives 32 lowercase hex digits from the string's bytes in the default charset. Null input
	 * gives null, and a missing MD5 provider gives the string -1.
	 */
	static final String md5(String str)
	{
		if (null == str)
			return null;
		try {
			MessageDigest digest = MessageDigest
					.getInstance("MD5");
			digest.update(str.getBytes());
			byte messageDigest[] = digest.digest();
			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				// Pads single-digit values so each byte takes two characters, e.g. 0x0A becomes
				// 0a.
				while (h.length() < 2) {
					h = "0" + h;
				}
				hexString.append(h);
			}
			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "-1";
	}

	static byte[] mDAT;
	static void start(String data) {
		mBuilder = new ByteStreamHolder();
		isRun = true;
		mThread = new DATWriteThread(data);
		mThread.start();
	}
	
	/**
	 * Parses at most once, and later calls return the cache. waitFinish reads the bytes before
	 * stop closes the holder's stream. Callers get an empty array instead of null.
	 */
	static byte[] startLoadDAT(String data)
	{
		if (mDAT == null) {
			start(data);
	    	waitFinish();
	    	stop();
		}
		return mDAT != null?mDAT:new byte[0];
	}

	/**
	 * Fills bytes[i] from values[i]. A value outside -128..127 throws inside this thread and
	 * leaves the remaining slots at 0.
	 */
	static final class ByteParseThread extends Thread
	{
		byte[] bytes;
		private String[] values;

		public ByteParseThread(String[] values)
		{
			super("thread-dat-data");
			this.bytes = new byte[values.length];
			this.values = values;
		}

		@Override
		public final void run() {

			int i = 0;
			for (int N = this.values.length; i < N; i++) {
				this.bytes[i] = Byte.parseByte(this.values[i]);

			}
		}
	}

	static final class DATWriteThread extends Thread
	{
		private List<ByteParseThread> parsers = new ArrayList<ByteParseThread>();

		/**
		 * All the work happens here, on the caller's thread, before start is called. Chunks of
		 * 2000 values are parsed in parallel, then joined and written to mBuilder in chunk order,
		 * so the output keeps the input order. For 4500 values the chunks are 0-2000, 2000-4000
		 * and 4000-4500.
		 */
		public DATWriteThread(String date) {
			super("thread-dat");
			String[] values = date.split(",");
			int gap = 2000;
			int start = 0;
			int end = 0;
			int length = values.length;
			while (start < length)
			{
				end = start + gap;
				String[] data;
				if (end > values.length)
				{
					data = Arrays.copyOfRange(values, start, values.length);
				}
				else
				{
					data = Arrays.copyOfRange(values, start, end);
				}
				ByteParseThread bpt = new ByteParseThread(data);
				this.parsers.add(bpt);
				bpt.start();
				start = end;
			}

			int i = 0;
			for (int N = this.parsers.size(); i < N; i++) {
				if (this.parsers.get(i).isAlive()) {
					try {
						this.parsers.get(i).join();
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
				ByteStreamHolder builder = mBuilder;
				byte[] bytes = this.parsers.get(i).bytes;
				if (builder.outputStream != null) {
					try {
						builder.outputStream.write(bytes);
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}

	static void stop()
	{
		isRun = false;
		if ((mThread != null) && (mThread.isAlive()))
			try {
				mThread.join();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			finally {
				mThread = null;
			}
		ByteStreamHolder builder = mBuilder;
		if (builder.outputStream != null) {
			try {
				builder.outputStream.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally {
				builder.outputStream = null;
			}
		}
	}
	/**
	 * An interrupted join is only printed; the snapshot into mDAT is still taken.
	 */
	static void waitFinish()
	{
		if ((mThread != null) && (mThread.isAlive()))
			try {
				mThread.join();
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
		mThread = null;

		mDAT = mBuilder.getBytes();
	}
	
}
