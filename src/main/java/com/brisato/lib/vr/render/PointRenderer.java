/*
 * Draws a single round dot at the model origin in a flat color, using a shader that discards
 * fragments outside the point sprite's inscribed circle. The constructor compiles the program and
 * so needs a current GL context. draw reads the shared MVP from MatrixStack.
 */
package com.brisato.lib.vr.render;

import android.opengl.GLES20;

import com.brisato.lib.vr.GLUtils2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public final class PointRenderer {
	private int program = -1;
	private int positionLocation = -1;
	private int pointSizeLocation = -1;
	private int mvpLocation = -1;
	private int colorLocation = -1;
	private FloatBuffer positionBuffer;
	private FloatBuffer colorBuffer;
	/**
	 * Holds RGBA. setColor changes only the first three, so alpha stays 1.
	 */
	private float[] color = { 1f, 1f, 1f, 1f };

	public PointRenderer() {
		program = GLUtils2.createProgram(
				"uniform mat4 uMVPMatrix;"
						+ "attribute vec3 aPosition;"
						+ "uniform float aPointSize;"
						+ "attribute vec4 aColor;varying vec4 vColor;void main()     {           "
						+ "       vColor = aColor; gl_PointSize = aPointSize; gl_Position = uMVPMatrix * vec4(aPosition,1); }    ",
				"precision mediump float; "
						+ "varying vec4 vColor;"
						+ "void main()        "
						+ "     { if (length(gl_PointCoord-vec2(0.5,0.5)) > 0.5){ discard;      }   else { gl_FragColor = vColor; } }");
		positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
		colorLocation = GLES20.glGetAttribLocation(program, "aColor");
		mvpLocation = GLES20.glGetUniformLocation(program, "uMVPMatrix");
		pointSizeLocation = GLES20.glGetUniformLocation(program, "aPointSize");

	    ByteBuffer byteBuffer = ByteBuffer.allocateDirect(3 * 4);
	    byteBuffer.order(ByteOrder.nativeOrder());
	    positionBuffer = byteBuffer.asFloatBuffer();
		
		positionBuffer.put(new float[] { 0.0f,0.0f,0.0f});
		positionBuffer.position(0);

		uploadColor();
	}

	private void uploadColor() {
	    ByteBuffer byteBuffer = ByteBuffer.allocateDirect(color.length * 4);
	    byteBuffer.order(ByteOrder.nativeOrder());
	    colorBuffer = byteBuffer.asFloatBuffer();
	    colorBuffer.put(color);
	    colorBuffer.position(0);
	}

	/**
	 * Depth testing is off while drawing, so the dot shows through other geometry. Afterwards
	 * depth is set to enabled, LEQUAL and writable, whatever the earlier state was.
	 */
	public final void draw(final float pointSize) {
		 GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		 GLES20.glDepthFunc(GLES20.GL_ALWAYS);
		 GLES20.glDepthMask(false);
		
		GLES20.glUseProgram(program);
		// The size is in pixels, e.g. a pointSize of 0.05 gives a 10-pixel dot.
		GLES20.glUniform1f(pointSizeLocation, 200 * pointSize);
		GLES20.glUniformMatrix4fv(mvpLocation, 1, false,
				MatrixStack.getModelViewProjection(), 0);

		// Only one vertex is drawn, so only the first element of each buffer is read.
		GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT,
				false, 3, positionBuffer);
		GLES20.glVertexAttribPointer(colorLocation, 4, GLES20.GL_FLOAT, false,
				4, colorBuffer);
		
		GLES20.glEnableVertexAttribArray(positionLocation);
		GLES20.glEnableVertexAttribArray(colorLocation);



		GLES20.glDrawArrays(GLES20.GL_POINTS, 0, 1);
		GLES20.glUseProgram(0);
		 
		 GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		 GLES20.glDepthFunc(GLES20.GL_LEQUAL);
		 GLES20.glDepthMask(true);
				 
	}

	/*
	 * 修改颜色
	 */
	public final void setColor(final float red, final float green,
			final float blue) {
		color[0] = red;
		color[1] = green;
		color[2] = blue;
		// Builds a fresh direct buffer from the array, because the attribute pointer reads that
		// buffer and not color.
		uploadColor();
	}
}
