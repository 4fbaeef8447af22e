package com.brisato.lib.vr.engine;

/**
 * None of the four points is set at construction, so all start null.
 */
public final class PoseSet {
    Vector2 position;
    Vector2 uvRed;
    Vector2 uvGreen;
    Vector2 uvBlue;
}
