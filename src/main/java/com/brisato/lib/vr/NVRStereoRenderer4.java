/*
 * Adds a full-frame draw call and a hook that receives the GL10 object.
 */
package com.brisato.lib.vr;

import javax.microedition.khronos.opengles.GL10;

/**
 * A renderer that draws the whole frame itself when rendering directly to the screen.
 */
public interface NVRStereoRenderer4 extends NVRStereoRenderer {
	void onDrawFrame(GL10 gl);

	/** Gets the GL10 when the surface is created. */
	void onGL10(GL10 gl);
}
