/*
 * acquireFrame, with slot 0 in use, returns the free slot with the lowest frameId; SDK_INT is
 * forced to 19 for the GLES20 path and restored in finally, because it is a static shared with
 * other tests.
 */
package com.brisato.lib.vr.engine;

import static org.junit.Assert.assertSame;

import android.os.Build;

import com.brisato.lib.vr.tracker.HeadInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The engine's frame pool, on the GLES20 path (API 19) that needs no native core. */
@RunWith(RobolectricTestRunner.class)
public class FrameBufferPoolTest {

	@Test
	public void acquireTakesTheOldestFreeSlotWhileSlotZeroIsInUse() {
		int sdk = Build.VERSION.SDK_INT;
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
		try {
			FrameBufferPool pool = new FrameBufferPool(4, 4);
			pool.frames = new PoolSlot[3];
			pool.renderBuffers = new int[3];
			// Slot 0, id 1, is in use; of the free slots, id 5 and id 3, the oldest is slot 2.
			long[] ids = { 1, 5, 3 };
			for (int i = 0; i < 3; i++) {
				pool.frames[i] = new PoolSlot();
				pool.frames[i].frameId = ids[i];
			}
			pool.frames[0].inUse = true;
			assertSame(pool.frames[2], pool.acquireFrame(9, new HeadInfo()));
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}
}
