/*
 * Manages three offscreen render targets for one GL context: each slot pairs an RGBA texture with
 * a depth render buffer at the same index, and a single shared frame buffer object is re-pointed
 * at whichever slot is acquired. A producer calls acquireFrame to claim the free slot with the
 * lowest frame id and stamp it with a new id. A consumer calls findFrameNear to claim a ready slot
 * near a wanted frame id. Both methods lock on the pool, so choosing a slot and changing its flags
 * happen together. The GL calls need the context current on the calling thread.
 */
package com.brisato.lib.vr.engine;

import android.opengl.GLES20;

import com.brisato.lib.vr.NVRLog;
import com.brisato.lib.vr.NVRUtils;
import com.brisato.lib.vr.tracker.HeadInfo;

final class FrameBufferPool {
    /**
     * Stays -1 until the full constructor generates the frame buffer; the two-argument constructor
     * never sets it.
     */
    public int frameBufferId = -1;
    PoolSlot[] frames;
    int mHeight;
    int mWidth;
    int[] renderBuffers;
    private int samples;

    /**
     * Records only the size; frames, renderBuffers and the frame buffer are not created, so
     * acquireFrame and findFrameNear need the other constructor.
     */
    public FrameBufferPool(int w, int h) {
        this.mWidth = w;
        this.mHeight = h;
    }

    /**
     * Builds the three slots in a fixed order: render buffers, then textures, then the frame
     * buffer. The version check chooses between GLES20 depth storage on API 19 and below and the
     * native a and q calls above 19. samplesCount is kept for the later b call in acquireFrame.
     */
    public FrameBufferPool(int w, int h, int samplesCount, int multiSizeSaves, boolean useMcsaa) {
        this.mWidth = w;
        this.mHeight = h;
        this.samples = samplesCount;
        this.frames = new PoolSlot[3];
        if (NVRUtils.getAndroidVersion() > 19) {
            q();
        }
        this.renderBuffers = new int[3];
        GLES20.glGenRenderbuffers(3, this.renderBuffers, 0);
        NVRLog.e("frame buffer init");
        for (int i = 0; i < this.renderBuffers.length; i++) {
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, this.renderBuffers[i]);
            if (NVRUtils.getAndroidVersion() <= 19) {
                GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, w, h);
            } else {
                a(w, h, samplesCount);
            }
            // Unbinding after each buffer means no render buffer is left bound when the
            // constructor returns.
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);
        }
        int[] textures = new int[3];
        GLES20.glGenTextures(3, textures, 0);
        for (int i = 0; i < 3; i++) {
            this.frames[i] = new PoolSlot();
            this.frames[i].textureId = textures[i];
            this.frames[i].inUse = false;
            this.frames[i].ready = false;
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
            // Passing null allocates w×h RGBA storage with undefined contents; the slot only gets
            // pixels once something renders into it.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, w, h, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            NVRUtils.checkGLError("init buffer: false");
        }
        int[] fbos = new int[1];
        GLES20.glGenFramebuffers(1, fbos, 0);
        this.frameBufferId = fbos[0];
        NVRLog.e("frame buffer init end");
    }

    private native void a(int width, int height, int samples);

    private native void b(int textureId, int samples);

    private native void q();

    // Takes the free slot with the oldest frame id and attaches it to the frame buffer.
    public final PoolSlot acquireFrame(long frameId, HeadInfo head) {
        // selected stays -1 when every slot is inUse, and that case returns null.
        int selected = -1;
        synchronized (this) {
            PoolSlot result;

            long oldest = Long.MAX_VALUE;
            for (int i = 0; i < this.frames.length; i++) {
                // Because the test is <=, ties go to the higher index: free slots with ids 5, 3
                // and 3 select index 2. Starting from Long.MAX_VALUE lets any stored id qualify.
                if (!this.frames[i].inUse && this.frames[i].frameId <= oldest) {
                    oldest = this.frames[i].frameId;
                    selected = i;
                }
            }
            if (selected < 0) {
                result = null;
            } else {
                // The slot is marked inUse and not ready before its targets are attached, so
                // findFrameNear cannot hand it out while it is being filled.
                this.frames[selected].frameId = frameId;
                this.frames[selected].inUse = true;
                this.frames[selected].ready = false;
                head.getHeadView();
                int textureId = this.frames[selected].textureId;
                int renderBuffer = this.renderBuffers[selected];
                // The shared frame buffer keeps only the latest attachment, and its texture and
                // depth buffer come from the same index. Binding 0 afterwards leaves the default
                // frame buffer current, so the caller must bind frameBufferId before drawing.
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.frameBufferId);
                if (NVRUtils.getAndroidVersion() <= 19) {
                    GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureId, 0);
                } else {
                    b(textureId, this.samples);
                }
                GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, renderBuffer);
                GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                result = this.frames[selected];
            }
            return result;
        }
    }

    // Takes the ready slot whose frame id is closest below the requested one.
    public final PoolSlot findFrameNear(long frameId) {
        synchronized (this) {
            // delta is the requested id minus the stored id, and slots 99999 or more frames behind
            // are never chosen. A newer slot gives a negative delta and beats any older one: for
            // request 10 and ready slots 8 and 12, the deltas are 2 and -2, so slot 12 is taken.
            long bestDelta = 99999;
            int best = -1;
            for (int i = 0; i < this.frames.length; i++) {
                if (this.frames[i].ready && !this.frames[i].inUse) {
                    long delta = frameId - this.frames[i].frameId;
                    // An exact match stops the scan at once, so later slots are not examined.
                    if (delta == 0) {
                        best = i;
                        break;
                    } else if (delta < bestDelta) {
                        bestDelta = delta;
                        best = i;
                    }
                }
            }
            if (best < 0) {
                return null;
            }
            // Only inUse is set here; ready keeps its value.
            this.frames[best].inUse = true;
            return this.frames[best];
        }
    }
}
