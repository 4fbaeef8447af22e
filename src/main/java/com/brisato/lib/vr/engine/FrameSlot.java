/*
 * Tracks per-eye ready and done flags for one frame; create numbers slots in order from a static
 * counter starting at 0, and markSlot sets ready while clearing done.
 */
package com.brisato.lib.vr.engine;

final class FrameSlot {
	private boolean[] eyeReady = new boolean[2];
	private boolean[] eyeDone = new boolean[2];
	
	long frameIndex;
	
	private static long frameId;

	static FrameSlot create(){
		FrameSlot slot = new FrameSlot(frameId);
		frameId += 1;
		return slot;
	}
	
	private FrameSlot(long frameId){
		this.frameIndex = frameId;
	}
	
	public final void resetSlot(int eye){
		eyeReady[eye] = false;
		eyeDone[eye] = false;
	}
	
	public final void markSlot(int eye){
		eyeReady[eye] = true;
		eyeDone[eye] = false;
	}
	
	float[] values;
}
