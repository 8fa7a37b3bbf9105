/*
 * An immutable two-dimensional vector of doubles.
 */
package com.b12n.common.util;

import lombok.Data;

@Data
public class Vector2d {
	private final double x;
	private final double y;

	/**
	 * Truncates toward zero.
	 */
	public int getXAsInt() {
		return (int) x;
	}

	public int getYAsInt() {
		return (int) y;
	}

	/**
	 * Returns a new vector and leaves this one unchanged.
	 */
	public Vector2d add(double dx, double dy) {
		return new Vector2d(x + dx, y + dy);
	}

	/**
	 * Per component.
	 */
	public Vector2d max(Vector2d v) {
		return new Vector2d(Math.max(x, v.x), Math.max(y, v.y));
	}

	/**
	 * Per component.
	 */
	public Vector2d min(Vector2d v) {
		return new Vector2d(Math.min(x, v.x), Math.min(y, v.y));
	}

	/**
	 * Rounds toward negative infinity: floor of -1.5 is -2.0, while getXAsInt gives -1.
	 */
	public Vector2d floor() {
		return new Vector2d(Math.floor(x), Math.floor(y));
	}
}
