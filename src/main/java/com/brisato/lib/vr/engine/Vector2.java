/*
 * A mutable pair of floats, x then y.
 */
package com.brisato.lib.vr.engine;

/**
 * A 2D point or offset.
 */
final class Vector2 {
	float x;
	float y;

	Vector2(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
