/*
 * Plain state of one pooled frame buffer; the package-private fields are read and written directly
 * within the engine package.
 */
package com.brisato.lib.vr.engine;

/**
 * A slot of FrameBufferPool: a colour texture and the id of the frame drawn into it.
 * findFrameNear only takes slots with ready set and inUse clear.
 */
public final class PoolSlot {
    long frameId;
    boolean inUse;
    boolean ready;
    int textureId;
}
