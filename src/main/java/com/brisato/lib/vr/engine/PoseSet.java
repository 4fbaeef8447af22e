package com.brisato.lib.vr.engine;

/**
 * None of the four poses is set at construction, so all start null.
 */
public final class PoseSet {
    Vector2 poseA;
    Vector2 poseB;
    Vector2 poseC;
    Vector2 poseD;
}
