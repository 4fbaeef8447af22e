package com.brisato.lib.vr.engine;

/**
 * The three coefficient sets start allocated. center and offset start null.
 */
final class FrameState {
    public FloatParams blueCoefficients = new FloatParams();
    public Vector2 center;
    public Vector2 offset;
    public FloatParams redCoefficients = new FloatParams();
    public float scale;
    public FloatParams greenCoefficients = new FloatParams();
}
