package com.brisato.lib.vr.engine;

/**
 * The three buffers start allocated. headPose and lastHeadPose start null.
 */
final class FrameState {
    public FloatParams eyeViewBuffer = new FloatParams();
    public Vector2 headPose;
    public Vector2 lastHeadPose;
    public FloatParams rotationBuffer = new FloatParams();
    public float timestamp;
    public FloatParams translationBuffer = new FloatParams();
}
