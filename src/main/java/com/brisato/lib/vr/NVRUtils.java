/*
 * Static helpers shared by the SDK: Android and GL version checks, GL error logging, shader
 * compiling, texture creation and the gaze point bitmap. The GL helpers act on the GL context
 * current on the calling thread, so they need one bound there. Failures are logged under
 * NVRLog.TAG and reported as 0 rather than thrown. The last three methods only forward to
 * NVRCheck.
 */
package com.brisato.lib.vr;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Build;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NVRUtils {
	/** debug switch, set by the OS service or the VR config service */
	public static boolean DEBUG = false;

	/** side of the gaze point bitmap in pixels */
	private static final int GAZE_BMP_SIZE = 64;

	public static int getAndroidVersion() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * Reads the first version number of a GL_VERSION string, e.g. "OpenGL ES 3.2 V@415.0" gives
	 * {3, 2, 0}. Missing parts are 0.
	 */
	public static int[] parseGLVersion(String version) {
		int[] ver = new int[] { 0, 0, 0 };
		if (version == null) {
			return ver;
		}
		// Takes the first run of two or three dot-separated numbers. Example: "OpenGL ES 2.0"
		// gives {2, 0, 0}, "3.1.4" gives {3, 1, 4}, and a string with no such run stays {0, 0, 0}.
		// A number too long for an int makes parseInt throw.
		Matcher m = Pattern.compile("(\\d+)\\.(\\d+)(?:\\.(\\d+))?").matcher(version);
		if (m.find()) {
			ver[0] = Integer.parseInt(m.group(1));
			ver[1] = Integer.parseInt(m.group(2));
			if (m.group(3) != null) {
				ver[2] = Integer.parseInt(m.group(3));
			}
		}
		return ver;
	}

	/** true on the vendor's own OS */
	public static boolean isBrisatoOS() {
		return "brisato".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/** logs every pending GL error, tagged with op */
	public static void checkGLError(String op) {
		int error;
		// glGetError returns one pending error per call, so it is called until GL_NO_ERROR to
		// drain and log all of them.
		while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
			Log.e(NVRLog.TAG, op + ": glError " + error);
		}
	}

	/** centimeters in meters */
	public static float Centimeter(float cm) {
		// Example: 6.3 gives 0.063.
		return cm / 100f;
	}

	/** compiles a shader, 0 when it fails */
	public static int loadGLShader(int type, String code) {
		int shader = GLES20.glCreateShader(type);
		if (shader == 0) {
			Log.e(NVRLog.TAG, "create shader failed: " + type);
			return 0;
		}
		GLES20.glShaderSource(shader, code);
		GLES20.glCompileShader(shader);
		int[] status = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
		// A failed compile deletes the shader, so a 0 return leaves nothing to clean up.
		if (status[0] == 0) {
			Log.e(NVRLog.TAG, "compile shader failed: " + GLES20.glGetShaderInfoLog(shader));
			GLES20.glDeleteShader(shader);
			return 0;
		}
		return shader;
	}

	/** a texture for a SurfaceTexture (GL_TEXTURE_EXTERNAL_OES) */
	public static int createOESTextureID() {
		int[] tex = new int[1];
		GLES20.glGenTextures(1, tex, 0);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, tex[0]);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		// Unbound afterwards so that later external texture calls do not change this one by
		// accident.
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
		return tex[0];
	}

	/**
	 * A round gaze point on a clear square, in the colour given (each part 0 to 1).
	 */
	public static Bitmap getGazeBmp(float r, float g, float b) {
		Bitmap bmp = Bitmap.createBitmap(GAZE_BMP_SIZE, GAZE_BMP_SIZE, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.TRANSPARENT);
		Canvas canvas = new Canvas(bmp);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		// Each part is scaled to 0 to 255 and truncated: 1 gives 255, 0.5 gives 127.
		paint.setColor(Color.rgb((int) (r * 255), (int) (g * 255), (int) (b * 255)));
		float half = GAZE_BMP_SIZE / 2f;
		// The radius is half the side, so the circle touches all four edges of the 64-pixel square
		// and the corners stay clear.
		canvas.drawCircle(half, half, half, paint);
		return bmp;
	}

	/**
	 * Uploads the bitmap to a new 2D texture and returns its id. recycle frees the bitmap after.
	 */
	public static int initTexture(Bitmap bmp, boolean recycle) {
		int[] tex = new int[1];
		GLES20.glGenTextures(1, tex, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex[0]);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		// Uploads into level 0 using the bitmap's own format and size.
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		// The pixels are already in the texture, so the bitmap is not needed after this.
		if (recycle) {
			bmp.recycle();
		}
		return tex[0];
	}

	/** the NVRCheck checks, under the names the Unity service uses */
	public static boolean isValidCategory(Context context) {
		return NVRCheck.checkCategory(context);
	}

	public static void setNVRState(Activity activity) {
		NVRCheck.bindActivity(activity);
	}

	public static boolean getNVRState(Context context) {
		return NVRCheck.getNVRState(context);
	}
}
