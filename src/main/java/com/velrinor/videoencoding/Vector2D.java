package com.velrinor.videoencoding;

import android.graphics.PointF;

/** A 2-D vector, for lining up the eyes of two faces. */
public class Vector2D {
	public float x;
	public float y;

	/** The vector from a to b. */
	public Vector2D(PointF a, PointF b) {
		this(b.x - a.x, b.y - a.y);
	}

	public Vector2D(PointF p) {
		this(p.x, p.y);
	}

	public Vector2D(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public float magnitude() {
		// hypot avoids overflow in the intermediate squares.
		return (float) Math.hypot(x, y);
	}

	/** The angle in radians by which a must turn to point as b does. */
	public static float angle(Vector2D a, Vector2D b) {
		// The difference isn't wrapped, so it lies in (-2π, 2π). E.g. a at 170° and b at -170°
		// give -340°, not 20°.
		return (float) (Math.atan2(b.y, b.x) - Math.atan2(a.y, a.x));
	}

	public static Vector2D mult(Vector2D v, float s) {
		return new Vector2D(v.x * s, v.y * s);
	}

	public static Vector2D Sub(Vector2D a, Vector2D b) {
		return new Vector2D(a.x - b.x, a.y - b.y);
	}
}
