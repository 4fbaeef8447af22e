/*
 * Draws each eye's rendered texture through a lens-distortion mesh. The constructor compiles the
 * shader program and finds its locations. It then runs initDistortion, which derives per-eye
 * scale, offset, center and coefficients from the config and uploads one static mesh per eye
 * through buildMesh. Each frame, beginFrame targets the default framebuffer with the program and
 * texture unit 0. Then, for each eye, bindEye sets uniforms, viewport and attribute pointers, and
 * drawTexture binds the texture and draws the mesh. setConfig rebuilds both meshes.
 */
package com.brisato.lib.vr.engine;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.brisato.lib.vr.NVREye;
import com.brisato.lib.vr.NVRLog;
import com.brisato.lib.vr.NVRUtils;
import com.brisato.vrconfig.NVRConfig;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;

class DistortionRenderer {

	RenderHost host;
	NVRConfig mConfig;
	
	int shaderProgram;

	/**
	 * Each location is negative when the shader lacks the name; compileProgram only logs that.
	 */
	int positionLoc;
	int uvRedLoc;
	int uvGreenLoc;
	int uvBlueLoc;
	int framebufferLoc;
	int posOffsetLoc;
	int isEnableLoc;
	int pointEnableLoc;
	int textureMatrixLoc;

	/**
	 * Index 0 holds the left mesh and index 1 the right, picked by eye type in bindEye.
	 */
	int[] vertexBuffers = new int[2];

	float[] posOffset = new float[3];
	/**
	 * bindEye gives the left eye 1 - pointZ and the right eye pointZ.
	 */
	float pointZ = 0;

	/**
	 * host.getConfig must already return a config, because initDistortion reads mConfig at once.
	 */
	public DistortionRenderer(RenderHost host) {
		this.host = host;
		this.mConfig = host.getConfig();
		compileProgram();
		NVRLog.e("distort load completed");
		initDistortion();
		Arrays.fill(posOffset, 0);
	}
	
	String vertexSource = "";
	String fragmentSource = "";

	/**
	 * Recreated by every initDistortion, holding the left and right FrameState used to build the
	 * meshes.
	 */
	DoubleBuffer distortion;

	@SuppressWarnings("unused")
	int buildMesh(FrameState state) {
		int vertexCount = (mConfig.wrap_mesh_res_x + 1) * (mConfig.wrap_mesh_res_y + 1);

		Vector2 tempPose = null;

		PoseSet[] vertexs = new PoseSet[vertexCount];
		for (int i = 0; i < vertexCount; i++) {
			vertexs[i] = new PoseSet();
		}

		int curIndex = 0;

		// Rows are the outer loop, so vertex (x, y) lands at y*(res_x+1)+x, the layout the
		// triangle loop reads back.
		for (int y = 0; y <= mConfig.wrap_mesh_res_y; y++) {
			for (int x = 0; x <= mConfig.wrap_mesh_res_x; x++) {
				float xf = (x * 2f / mConfig.wrap_mesh_res_x + -1f);
				float yf = (y * 2f / mConfig.wrap_mesh_res_y + -1f);
				tempPose = new Vector2(xf, yf);
				// The position scales the grid point by scale and then shifts it by offset. For
				// example, scale 1.25 and offset.x 0.1 move xf=-1 to -1.15.
				tempPose = new Vector2(tempPose.x * state.scale, tempPose.y * state.scale);
				tempPose = new Vector2(tempPose.x + state.offset.x, tempPose.y + state.offset.y);
				vertexs[curIndex].position = tempPose;

				// The red, green and blue UVs distort the unscaled grid point with the three
				// coefficient sets. initDistortion fills all three with the same k1 and k2.
				vertexs[curIndex].uvRed = distortPoint(xf, yf, state.center, state.redCoefficients);
				vertexs[curIndex].uvGreen = distortPoint(xf, yf, state.center, state.greenCoefficients);
				vertexs[curIndex].uvBlue = distortPoint(xf, yf, state.center, state.blueCoefficients);
				curIndex++;
			}
		}

		// construct the index array for GL_TRIANGLES. The last index array is
		// indices for each triangles
		int totalVertices = 6 * mConfig.wrap_mesh_res_x * mConfig.wrap_mesh_res_y;
		// Holds references to the grid vertices; a shared corner appears in several triangles.
		PoseSet[] indices = new PoseSet[totalVertices];
		curIndex = 0;
		for (int y = 0; y < mConfig.wrap_mesh_res_y; y++) {
			for (int x = 0; x < mConfig.wrap_mesh_res_x; x++) {
				// With res_x 2, the cell y 0, x 1 uses TL 1, TR 2, BL 4 and BR 5.
				PoseSet TL = vertexs[(y * (mConfig.wrap_mesh_res_x + 1)) + x];
				PoseSet TR = vertexs[(y * (mConfig.wrap_mesh_res_x + 1)) + x + 1];
				PoseSet BL = vertexs[(((y + 1) * (mConfig.wrap_mesh_res_x + 1)) + x)];
				PoseSet BR = vertexs[(((y + 1) * (mConfig.wrap_mesh_res_x + 1)) + x + 1)];

				indices[curIndex++] = TL;
				indices[curIndex++] = TR;
				indices[curIndex++] = BR;
				indices[curIndex++] = BR;
				indices[curIndex++] = BL;
				indices[curIndex++] = TL;
			}
		}

		// GL BUFFER
		int size = totalVertices * 4 * 2;
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(size * 4);
		// GL reads the floats in the platform's byte order, so the direct buffer must use native
		// order.
		byteBuffer.order(ByteOrder.nativeOrder());
		FloatBuffer floatBuffer = byteBuffer.asFloatBuffer();

		float[] data = new float[size];
		float[] temp = null;
		for (int i = 0; i < totalVertices; i++) {
			PoseSet cur = indices[i];
			temp = new float[] { cur.position.x, cur.position.y, cur.uvRed.x, cur.uvRed.y, cur.uvGreen.x, cur.uvGreen.y,
					cur.uvBlue.x, cur.uvBlue.y };
			int baseIdx = i * 8;
			data[baseIdx + 0] = temp[0];
			data[baseIdx + 1] = temp[1];
			data[baseIdx + 2] = temp[2];
			data[baseIdx + 3] = temp[3];
			data[baseIdx + 4] = temp[4];
			data[baseIdx + 5] = temp[5];
			data[baseIdx + 6] = temp[6];
			data[baseIdx + 7] = temp[7];
		}
		floatBuffer.put(data);
		// Rewinds so glBufferData reads from the first float rather than the end.
		floatBuffer.position(0);

		int[] vertexBuffer = new int[1];
		GLES20.glGenBuffers(1, vertexBuffer, 0);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer[0]);
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, size * 4, floatBuffer, GLES20.GL_STATIC_DRAW);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

		return vertexBuffer[0];
	}

	// applies radial lens distortion around pos and maps the point to texture coordinates
	Vector2 distortPoint(float x, float y, Vector2 pos, FloatParams paras) {
		// Only k1 and k2 take part; the zero-multiplied terms below add nothing, so newX = x·(1 +
		// k1·r2 + k2·r2²). r holds r2 squared.
		float r, r2, newX, newY;
		float k1 = paras.first;
		float k2 = paras.second;
		float project_x = 0.5f;
		float project_y = 0.5f;
		// Dividing y by the aspect ratio measures the radius in even units; y is multiplied back
		// below.
		y = y / mConfig.view_aspect_ratio;

		float u = (x - pos.x);
		float v = (y - pos.y);

		r2 = u * u + v * v;
		r = r2 * r2;
		newX = x + x * (k1 * r2 + k2 * r + r * r2 * 0)
				+ ((2 * x * x + r2) * 0 + 0 * x * y);
		newY = y + y * (k1 * r2 + k2 * r + r * r2 * 0)
				+ ((r2 + 2 * y * y) * 0 + 0 * x * y);
		// Maps -1..1 to 0..1. For example, k1 0.2, k2 0, pos (0,0), x 1, y 0 and aspect 1 give r2
		// 1, newX 1.2 and a texture x of 1.1.
		newX = 0.5f * newX + project_x;
		newY = 0.5f * newY * mConfig.view_aspect_ratio + project_y;

		return new Vector2(newX, newY);
	}

	/**
	 * Expects the program bound by beginFrame. Eye type 0 fills the left view_res_x wide half and
	 * type 1 the half to its right. With pointZ 0.25, the precent uniform is 0.75 for the left eye
	 * and 0.25 for the right.
	 */
	public void bindEye(NVREye eye) {
		
		GLES20.glUniform1i(framebufferLoc, 0);  // texture unit 0
		GLES20.glUniform1i(isEnableLoc, host.isEnableDistort()? 1 : 0); 
		GLES20.glUniform1i(pointEnableLoc, host.isEnablePoint()? 1 : 0);
		
		// set render rect
		
		if(eye.getType() == 0){
			GLES20.glViewport(0, 0, (int)mConfig.view_res_x , (int)mConfig.view_res_y );
			GLES20.glUniform1f(precentLoc, (1-pointZ));
		}else if(eye.getType() == 1){
			GLES20.glViewport((int)mConfig.view_res_x, 0, (int)mConfig.view_res_x, (int)mConfig.view_res_y);
			GLES20.glUniform1f(precentLoc, (pointZ));
		}

		
		// bind vertex attr
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffers[eye.getType()]);
		GLES20.glEnableVertexAttribArray(positionLoc);
		// Stride 32 bytes is the 8 floats per vertex; offsets 0, 8, 16 and 24 bytes pick position,
		// red, green and blue as buildMesh packed them.
		GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false, 2 * 4 * 4, 0);
		GLES20.glEnableVertexAttribArray(uvRedLoc);
		GLES20.glVertexAttribPointer(uvRedLoc, 2, GLES20.GL_FLOAT, false, 2 * 4 * 4, 2 * 4);
		GLES20.glEnableVertexAttribArray(uvGreenLoc);
		GLES20.glVertexAttribPointer(uvGreenLoc, 2, GLES20.GL_FLOAT, false, 2 * 4 * 4, 4 * 4);
		GLES20.glEnableVertexAttribArray(uvBlueLoc);
		GLES20.glVertexAttribPointer(uvBlueLoc, 2, GLES20.GL_FLOAT, false, 2 * 4 * 4, 6 * 4);
	}

	/**
	 * Must follow bindEye, since it draws from the array buffer and attribute pointers that
	 * bindEye set. The vertex count res_x*res_y*6 matches what buildMesh stored for the same
	 * config.
	 */
	public void drawTexture(PoolSlot slot){
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, slot.textureId);
		// set up the matrix
		if(host.isUseTimewarp()){
			float[] matrix = new float[16];
			// With these bounds, frustumM leaves entries 0 and 5 at 1 and 8 and 9 at 0. The
			// overrides zero the rest except 10 and 11, which become -1.
			Matrix.frustumM(matrix, 0, -1,1,-1,1, 1, 100);
	        matrix[1] = 0f;
	        matrix[2] = 0f;
	        matrix[3] = 0f;
	        matrix[4] = 0f;
	        matrix[6] = 0f;
	        matrix[7] = 0f;
	        matrix[10] = -1f;
	        matrix[11] = -1f;
	        matrix[12] = 0f;
	        matrix[13] = 0f;
	        matrix[14] = 0f;
	        matrix[15] = 0f;
			
			float[] temp0 = new float[16];
			Matrix.setIdentityM(temp0, 0);
			// Both rotations use angle 0, so temp1 stays the identity and the product below leaves
			// matrix as set above.
			Matrix.rotateM(temp0, 0, 0, 1, 0, 0);
			float[] temp1 = new float[16];
			Matrix.setIdentityM(temp1, 0);
			Matrix.rotateM(temp1, 0, 0, 0, 1, 0);
			Matrix.multiplyMM(temp1, 0, temp1, 0, temp0, 0);
			
			Matrix.multiplyMM(matrix, 0, matrix, 0, temp1, 0);
			
			// bind texture matrix
			GLES20.glUniformMatrix4fv(textureMatrixLoc, 1, false, matrix, 0);
		}

		// draw frames
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, mConfig.wrap_mesh_res_x * mConfig.wrap_mesh_res_y * 6);
		// Unbinds the mesh buffer that bindEye left bound.
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		NVRUtils.checkGLError("draw distort");
	}
	
	/**
	 * Rebuilds both meshes from the new config; pointZ is kept.
	 */
	public void setConfig(NVRConfig content){
		this.mConfig = content;
		NVRLog.log("distort set config: "+ content.view_res_x + ", " + content.view_res_y);
		initDistortion();
	}
	
	/**
	 * Depth test and depth writes are switched off so the mesh is not rejected by depth left from
	 * the eye passes. Texture unit 0 matches the framebuffer sampler value that bindEye sets.
	 */
	public void beginFrame(){
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		GLES20.glDepthMask(false);

		GLES20.glUseProgram(shaderProgram);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
	}

	void initDistortion() {

		distortion = new DoubleBuffer();

		// create distortion params
		{
			// Every colour of both eyes gets the same k1 and k2; third to fifth are zeroed, and
			// distortPoint reads only first and second.
			float distortion_coef_k1 = mConfig.getDistortion_coef_k1();
			float distortion_coef_k2 = mConfig.getDistortion_coef_k2();
			distortion.left.redCoefficients.first = distortion_coef_k1;
			distortion.left.redCoefficients.second = distortion_coef_k2;
			distortion.left.redCoefficients.third = 0;
			distortion.left.redCoefficients.fourth = 0;
			distortion.left.redCoefficients.fifth = 0;

			distortion.left.greenCoefficients.first = distortion_coef_k1;
			distortion.left.greenCoefficients.second = distortion_coef_k2;
			distortion.left.greenCoefficients.third = 0;
			distortion.left.greenCoefficients.fourth = 0;
			distortion.left.greenCoefficients.fifth = 0;

			distortion.left.blueCoefficients.first = distortion_coef_k1;
			distortion.left.blueCoefficients.second = distortion_coef_k2;
			distortion.left.blueCoefficients.third = 0;
			distortion.left.blueCoefficients.fourth = 0;
			distortion.left.blueCoefficients.fifth = 0;
			
			
			distortion.right.redCoefficients.first = distortion_coef_k1;
			distortion.right.redCoefficients.second = distortion_coef_k2;
			distortion.right.redCoefficients.third = 0;
			distortion.right.redCoefficients.fourth = 0;
			distortion.right.redCoefficients.fifth = 0;

			distortion.right.greenCoefficients.first = distortion_coef_k1;
			distortion.right.greenCoefficients.second = distortion_coef_k2;
			distortion.right.greenCoefficients.third = 0;
			distortion.right.greenCoefficients.fourth = 0;
			distortion.right.greenCoefficients.fifth = 0;

			distortion.right.blueCoefficients.first = distortion_coef_k1;
			distortion.right.blueCoefficients.second = distortion_coef_k2;
			distortion.right.blueCoefficients.third = 0;
			distortion.right.blueCoefficients.fourth = 0;
			distortion.right.blueCoefficients.fifth = 0;
		}

		// scale = 1 / (1 - 2c / screen_size_y), with c the value NVRUtils.Centimeter returns for
		// 0.7; if c / screen_size_y is 0.1, scale is 1 / 0.8 = 1.25.
		float computedTimewarpRatio = 1.0f / (1 - 2 * NVRUtils.Centimeter(0.7f)/ mConfig.screen_size_y);
						
		distortion.left.scale = computedTimewarpRatio;
		distortion.right.scale = computedTimewarpRatio;
		// The offsets mirror each other; eye_ipd 6.4 and screen_size_x 16 give 6.4 / 8 = 0.8, so
		// 0.2 for the left and -0.2 for the right.
		distortion.left.offset = new Vector2(1 - (mConfig.eye_ipd / (mConfig.screen_size_x / 2.0f)), 0);
		distortion.right.offset = new Vector2(-1 + (mConfig.eye_ipd / (mConfig.screen_size_x / 2.0f)), 0);

		// The centers are mirrored too, and equal inter-lens distance and ipd put both at 0.
		distortion.left.center = new Vector2((mConfig.getInter_lens_distance() - mConfig.eye_ipd)
				/ (mConfig.screen_size_x / 2.0f), 0);
		distortion.right.center = new Vector2((mConfig.eye_ipd - mConfig.getInter_lens_distance())
				/ (mConfig.screen_size_x / 2.0f), 0);

		
		FrameState cur = distortion.left;
		NVRLog.e("LEFT CONFIG POS: " 
				+ cur.scale + "," 
				+ cur.offset.x + ", " + cur.offset.y);
		// left feeds index 0 and right feeds index 1, matching eye types 0 and 1 in bindEye. The
		// meshes of an earlier config are deleted first (0, before any, is ignored).
		GLES20.glDeleteBuffers(2, vertexBuffers, 0);
		vertexBuffers[0] = buildMesh(cur);
		
		cur = distortion.right;
		NVRLog.e("Right CONFIG POS: " 
				+ cur.scale + ", " 
				+ cur.offset.x + ", " + cur.offset.y);
		vertexBuffers[1] = buildMesh(cur);
	}
	
	/**
	 * Leaves the program in use. A missing name is only logged, and glUniform calls on location -1
	 * are ignored by GL.
	 */
	void compileProgram() {

		int vs = NVRUtils.loadGLShader(GLES20.GL_VERTEX_SHADER, vertexSource);
		int fs = NVRUtils.loadGLShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);

		// create shader
		shaderProgram = GLES20.glCreateProgram();
		GLES20.glAttachShader(shaderProgram, vs);
		GLES20.glAttachShader(shaderProgram, fs);
		GLES20.glLinkProgram(shaderProgram);
		GLES20.glUseProgram(shaderProgram);

		positionLoc = GLES20.glGetAttribLocation(shaderProgram, "position");
		if (positionLoc < 0)
			NVRLog.e("invalid distort position" + "\n");

		uvRedLoc = GLES20.glGetAttribLocation(shaderProgram, "uv_red");
		if (uvRedLoc < 0)
			NVRLog.e("invalid distort uv_red" + "\n");

		uvGreenLoc = GLES20.glGetAttribLocation(shaderProgram, "uv_green");
		if (uvGreenLoc < 0)
			NVRLog.e("invalid distort uv_green" + "\n");

		uvBlueLoc = GLES20.glGetAttribLocation(shaderProgram, "uv_blue");
		if (uvBlueLoc < 0)
			NVRLog.e("invalid distort uv_blue"+ "\n");

		framebufferLoc = GLES20.glGetUniformLocation(shaderProgram, "framebuffer");
		if (framebufferLoc < 0)
			NVRLog.e("Invalid or unused uniform distort framebuffer"+ "\n");
		
		posOffsetLoc = GLES20.glGetUniformLocation(shaderProgram, "posOffset");
		if (posOffsetLoc < 0)
			NVRLog.e("Invalid or unused uniform distort pos offest"+ "\n");
		
		isEnableLoc = GLES20.glGetUniformLocation(shaderProgram, "isEnable");
		if (isEnableLoc < 0)
			NVRLog.e("Invalid or unused uniform distort enable"+ "\n");
		
		pointEnableLoc = GLES20.glGetUniformLocation(shaderProgram, "pointEnable");
		if (pointEnableLoc < 0)
			NVRLog.e("Invalid or unused uniform distort enable"+ "\n");
		
		textureMatrixLoc = GLES20.glGetUniformLocation(shaderProgram, "textureMatrix");
		if (textureMatrixLoc < 0)
			NVRLog.e("Invalid or unused uniform distort texMatrix"+ "\n");
		
		precentLoc = GLES20.glGetUniformLocation(shaderProgram, "precent");
		if (precentLoc < 0)
			NVRLog.e("Invalid or unused uniform distort point pos"+ "\n");

		NVRUtils.checkGLError("distort shader");
	}
	
	/**
	 * Found in compileProgram and set per eye in bindEye.
	 */
	int precentLoc;

	/**
	 * Takes effect at the next bindEye; the meshes are not rebuilt.
	 */
	public void setPointZ(float z) {
		this.pointZ = z;
	}
}
