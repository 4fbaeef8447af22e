/*
 * Draws a flat textured rectangle of the given width and height, centered on the origin in the XY
 * plane. It uses either a regular 2D texture or an external OES texture, such as one fed by a
 * SurfaceTexture. The constructor builds direct vertex, index and texture-coordinate buffers and
 * compiles a program chosen by the external flag, so it needs a current GL context. draw takes its
 * matrix from MatrixStack and multiplies each texel's alpha by the uAlpha uniform.
 */
package com.brisato.lib.vr.render;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.brisato.lib.vr.GLUtils2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * 渲染一个小方块
 * 
 */
public final class TextureQuad {

	// width and height
	private float width;
	private float height;
	// vertex
	private int vertexCount;

	private FloatBuffer vertexBuffer;
	// index
	private ShortBuffer indexBuffer;

	/**
	 * The two triangles, 0-1-2 and 2-3-0, share the diagonal from vertex 0 to vertex 2 and
	 * together cover the rectangle.
	 */
	private short[] indices = new short[] { 0, 1, 2, 2, 3, 0 };

	// tcoord
	private FloatBuffer texCoordBuffer;
	// p
	private int program;
	// loc
	private int positionLocation;
	private int texCoordLocation;
	private int mvpLocation;
	private int alphaLocation;
	// is external texture?
	private boolean external;

	public TextureQuad(Context context,float width,float height) {
		this(context, width, height, false);
	}

	public TextureQuad(Context c, float width, float height, boolean isExternal) {

		this.external = isExternal;
		this.width = width;
		this.height = height;
		vertexCount = 4;
		// Corners run top-left, bottom-left, bottom-right, top-right. For width 2 and height 1
		// they are (-1, 0.5), (-1, -0.5), (1, -0.5) and (1, 0.5).
		float[] vertexRects = new float[] { -width / 2, height / 2, 0,
				// 0
				-width / 2, -height / 2, 0,
				// 1
				width / 2, -height / 2, 0,
				// 2
				width / 2, height / 2, 0
				// 3
		};

		// a float has 4 bytes so we allocate for each coordinate 4 bytes
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(vertexRects.length * 4);
		byteBuffer.order(ByteOrder.nativeOrder());
		vertexBuffer = byteBuffer.asFloatBuffer();
		vertexBuffer.put(vertexRects);
		vertexBuffer.position(0);

		// short is 2 bytes, therefore we multiply the number of
		// indices with 2.

		ByteBuffer byteBuffer2 = ByteBuffer.allocateDirect(indices.length * 2);
		 byteBuffer2.order(ByteOrder.nativeOrder());

		indexBuffer = byteBuffer2.asShortBuffer();
		indexBuffer.put(indices);
		indexBuffer.position(0);

		// There are two coordinates per vertex, so 8 floats. The top-left corner maps to (0,0) and
		// the bottom-right to (1,1), which puts texture row 0 at the top of the quad.
		float[] uvs = new float[vertexCount << 1];
		uvs[0] = 0;
		uvs[1] = 0;
		uvs[2] = 0;
		uvs[3] = 1;
		uvs[4] = 1;
		uvs[5] = 1;
		uvs[6] = 1;
		uvs[7] = 0;
		byteBuffer = ByteBuffer.allocateDirect(uvs.length * 4);
		byteBuffer.order(ByteOrder.nativeOrder());
		texCoordBuffer = byteBuffer.asFloatBuffer();
		texCoordBuffer.put(uvs);
		texCoordBuffer.position(0);

		// init program
		program = GLUtils2
				.createProgram(
						"uniform mat4 uMVPMatrix;"
								+ "attribute vec3 aPosition;"
								+ "attribute vec2 aTexCoor;"
								+ "varying vec2 vTextureCoord;"
								+ "void main()     {            "
								+ "      gl_Position = uMVPMatrix * vec4(aPosition,1);    "
								+ "vTextureCoord = aTexCoor;}           ",
						(external ? "#extension GL_OES_EGL_image_external : require\n"
								+ " precision mediump float; "
								+ "varying vec2 vTextureCoord; "
								+ "uniform samplerExternalOES sTexture; "
								+ "uniform float uAlpha; "
								+ "void main()             "
								+ "{            "
								+ "vec4 bcolor = texture2D(sTexture, vTextureCoord); "
								+ "float temp = bcolor.a; "
								+ "bcolor.a = temp * uAlpha; "
								+ "gl_FragColor = bcolor; }"
								: "precision mediump float; "
										+ "varying vec2 vTextureCoord; "
										+ "uniform sampler2D sTexture; "
										+ "uniform float uAlpha; "
										+ "void main()             "
										+ "{            "
										+ "vec4 bcolor = texture2D(sTexture, vTextureCoord); "
										+ "float temp = bcolor.a; "
										+ "bcolor.a = temp * uAlpha; "
										+ "gl_FragColor = bcolor; }"));
		// get location
		positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
		texCoordLocation = GLES20.glGetAttribLocation(program, "aTexCoor");
		mvpLocation = GLES20.glGetUniformLocation(program, "uMVPMatrix");
		alphaLocation = GLES20.glGetUniformLocation(program, "uAlpha");
	}

	public final void draw(int textureID, boolean isEye, boolean isView) {
		GLES20.glUseProgram(program);

		// Alpha is always 1, so textures draw with their own alpha.
		GLES20.glUniform1f(alphaLocation, 1);
		// isView selects the view-based matrix. Otherwise the eye matrix is used, and isEye
		// chooses whether eyeOffset is applied.
		GLES20.glUniformMatrix4fv(mvpLocation, 1, false,
				isView ? MatrixStack.getModelViewProjection() : MatrixStack
						.getEyeMatrix(isEye), 0);

		// Strides are in bytes: 12 for three floats per position, and 8 for two floats per texture
		// coordinate.
		GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT,
				false, 12, vertexBuffer);
		GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT,
				false, 8, texCoordBuffer);

		GLES20.glEnableVertexAttribArray(positionLocation);
		GLES20.glEnableVertexAttribArray(texCoordLocation);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

		// Alpha blending is enabled only for external textures. After the draw it is disabled
		// again and the texture is unbound, while a 2D texture stays bound.
		if (external) {
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureID);
			GLES20.glEnable(GLES20.GL_BLEND);
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA,
					GLES20.GL_ONE_MINUS_SRC_ALPHA);
		} else {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID);
			
		}
		
		// The index count is the buffer's capacity, which is 6.
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT, indexBuffer);

		if (external) {
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
			GLES20.glDisable(GLES20.GL_BLEND);
		}
	}
}
