/*
 * Single reset call for whatever tracker implements it.
 */
package com.brisato.lib.vr.tracker;

/**
 * Resets the head tracker it stands for.
 */
public interface TrackerHandler {
    void reset();
}
