/*
 * Builds linked GL programs from shader source and counts frames for a once-a-second FPS log.
 * createProgram compiles both shaders through NVRUtils.loadGLShader, links them, and returns 0 on
 * any failure. Every counter method is synchronized, so events can be reported from any thread.
 * start opens a one-second window, countFrame logs and opens a new window once a second has
 * passed, and the event methods only bump counters that the next window reset clears.
 */
package com.brisato.lib.vr;

import android.opengl.GLES20;
import android.os.SystemClock;
import android.util.Log;

/**
 * GL program helper, and an FPS counter: an instance counts frames while started and logs once
 * a second the frame rate with the vsyncs, frame delays and timeouts and buffer changes seen in
 * that second.
 */
public class GLUtils2 {

	/** links a program from vertex and fragment source, 0 when it fails */
	public static int createProgram(String vertexSource, String fragmentSource) {
		int vs = NVRUtils.loadGLShader(GLES20.GL_VERTEX_SHADER, vertexSource);
		if (vs == 0) {
			return 0;
		}
		int fs = NVRUtils.loadGLShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
		if (fs == 0) {
			// The vertex shader is already compiled, so it is deleted before giving up.
			GLES20.glDeleteShader(vs);
			return 0;
		}
		int program = GLES20.glCreateProgram();
		if (program == 0) {
			Log.e(NVRLog.TAG, "create program failed");
			return 0;
		}
		GLES20.glAttachShader(program, vs);
		NVRUtils.checkGLError("attach vertex shader");
		GLES20.glAttachShader(program, fs);
		NVRUtils.checkGLError("attach fragment shader");
		GLES20.glLinkProgram(program);
		int[] status = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
		// After a failed link the info log is printed and the program deleted, so callers only
		// ever get 0 or a linked program.
		if (status[0] != GLES20.GL_TRUE) {
			Log.e(NVRLog.TAG, "link program failed: " + GLES20.glGetProgramInfoLog(program));
			GLES20.glDeleteProgram(program);
			program = 0;
		}
		return program;
	}

	private static final long PERIOD_MS = 1000;

	private boolean started = false;
	private long periodStart;
	private int frames;
	private int vsyncs;
	private int halfVsyncs;
	private int delays;
	private int timeouts;
	private int buffersCreated;
	private int buffersReleased;

	public synchronized void start() {
		if (started) {
			return;
		}
		started = true;
		reset(SystemClock.elapsedRealtime());
	}

	public synchronized void stop() {
		started = false;
	}

	public synchronized boolean isStarted() {
		return started;
	}

	public synchronized void countFrame() {
		if (!started) {
			return;
		}
		frames++;
		long now = SystemClock.elapsedRealtime();
		long passed = now - periodStart;
		// Example: 61 frames in 1016 ms since periodStart logs 61 * 1000 / 1016, about 60.04 FPS,
		// then starts a new window at now.
		if (passed >= PERIOD_MS) {
			Log.i(NVRLog.TAG, "FPS: " + (frames * 1000f / passed) + ", vsync: " + vsyncs
					+ ", half vsync: " + halfVsyncs + ", delay: " + delays + ", timeout: " + timeouts
					+ ", buffer create: " + buffersCreated + ", release: " + buffersReleased);
			reset(now);
		}
	}

	/**
	 * Event counters are bumped even while stopped, and the reset in start discards whatever
	 * gathered meanwhile.
	 */
	public synchronized void onBufferCreate() {
		buffersCreated++;
	}

	public synchronized void onBufferRelease() {
		buffersReleased++;
	}

	public synchronized void onFrameDelay(int delay) {
		delays++;
		NVRLog.debug("frame delay: " + delay);
	}

	public synchronized void onFrameTimeout(int frame, int time) {
		timeouts++;
		NVRLog.debug("frame timeout: " + frame + ", " + time);
	}

	public synchronized void onVSync(long timeMS) {
		vsyncs++;
	}

	public synchronized void onHalfVSync() {
		halfVsyncs++;
	}

	private void reset(long now) {
		periodStart = now;
		frames = 0;
		vsyncs = 0;
		halfVsyncs = 0;
		delays = 0;
		timeouts = 0;
		buffersCreated = 0;
		buffersReleased = 0;
	}
}
