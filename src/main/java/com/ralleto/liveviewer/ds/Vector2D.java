package com.ralleto.liveviewer.ds;

/**
 * Mutable 2-D vector in screen pixels (x to the right, y down) for the touch gestures of the video
 * views. Angles are in radians.
 */
public class Vector2D {
	private float x;
	private float y;

	public Vector2D() {
	}

	public Vector2D(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public float getLength() {
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Adds other to this vector in place, so repeated calls build up a total such as a pan
	 * position.
	 */
	public Vector2D add(Vector2D other) {
		x += other.x;
		y += other.y;
		return this;
	}

	/**
	 * Rotates this vector in place by angle; a positive angle turns x towards y, which is
	 * clockwise on screen. For example, (10, 0) rotated by -PI/2 gives (0, -10).
	 */
	public Vector2D rotate(float angle) {
		float cos = (float) Math.cos(angle);
		float sin = (float) Math.sin(angle);
		// rx holds the new x so that the new y is worked from the old x.
		float rx = x * cos - y * sin;
		y = x * sin + y * cos;
		x = rx;
		return this;
	}

	/**
	 * The angle that turns a onto b, in the sense of rotate; not wrapped, because callers only use
	 * it through rotate. A zero vector counts as angle 0, so the result is never NaN.
	 */
	public static float getSignedAngleBetween(Vector2D a, Vector2D b) {
		// Each atan2 is in -PI..PI, so the difference can approach 2 PI either way: a at 170
		// degrees and b at -170 degrees gives -340 degrees, which rotate treats like +20.
		return (float) (Math.atan2(b.y, b.x) - Math.atan2(a.y, a.x));
	}
}
