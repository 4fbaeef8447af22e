package com.brisato.lib.vr.callbacks;

/**
 * The listener a Tracker is given for head motion changes (setMotionChangedListener). It
 * declares no methods.
 */
public interface MotionChangedListener {
}
