package com.quameno.util;

import android.graphics.PointF;

/**
 * A 2D vector, used for the span between two touch pointers.
 */
public class Vector2D extends PointF {

	public Vector2D() {
		super();
	}

	public Vector2D(float x, float y) {
		super(x, y);
	}

	/**
	 * Signed angle in degrees that turns vector1 onto vector2.
	 */
	public static float getAngle(Vector2D vector1, Vector2D vector2) {
		double angle1 = Math.atan2(vector1.y, vector1.x);
		double angle2 = Math.atan2(vector2.y, vector2.x);
		return (float) Math.toDegrees(angle2 - angle1);
	}
}
