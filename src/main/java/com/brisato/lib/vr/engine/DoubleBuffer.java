package com.brisato.lib.vr.engine;

/**
 * Both states are created with the object, so neither starts null.
 */
public final class DoubleBuffer {
    FrameState back = new FrameState();
    FrameState front = new FrameState();
}
