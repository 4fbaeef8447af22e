package com.brisato.lib.vr.engine;

/**
 * Both eyes' states are created with the object, so neither starts null.
 */
public final class DoubleBuffer {
    FrameState right = new FrameState();
    FrameState left = new FrameState();
}
