package com.brisato.lib.vr.callbacks;

/**
 * Marker interface.
 */
public interface VrMarker {
}
