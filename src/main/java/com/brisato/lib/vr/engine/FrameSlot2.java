package com.brisato.lib.vr.engine;

/**
 * findFrameNear only takes slots with ready set and inUse clear.
 */
public final class FrameSlot2 {
    long frameId;
    boolean inUse;
    boolean ready;
    int textureId;
}
