package com.ralleto.liveviewer.ds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class Vector2DTest {
	private static final float EPS = 1e-4f;

	@Test
	public void addBuildsUpThePanInPlace() {
		Vector2D position = new Vector2D();
		assertSame(position, position.add(new Vector2D(30, -10)));
		position.add(new Vector2D(10, 0));
		assertEquals(40, position.getX(), EPS);
		assertEquals(-10, position.getY(), EPS);
		assertEquals(5, new Vector2D(3, 4).getLength(), EPS);
	}

	@Test
	public void rotateAndSignedAngleAgree() {
		// A twist from (100,0) to (0,100) is a quarter turn clockwise on screen.
		Vector2D previous = new Vector2D(100, 0);
		Vector2D current = new Vector2D(0, 100);
		float angle = -Vector2D.getSignedAngleBetween(current, previous);
		assertEquals(Math.PI / 2, angle, EPS);

		// Rotating previous by that angle lands on current.
		Vector2D turned = new Vector2D(100, 0).rotate(angle);
		assertEquals(0, turned.getX(), EPS);
		assertEquals(100, turned.getY(), EPS);

		// The activities take the twist back out of a drag: (10,0) becomes (0,-10).
		Vector2D drag = new Vector2D(10, 0).rotate(-angle);
		assertEquals(0, drag.getX(), EPS);
		assertEquals(-10, drag.getY(), EPS);
	}

	@Test
	public void zeroVectorGivesZeroAngle() {
		assertEquals(0, Vector2D.getSignedAngleBetween(new Vector2D(), new Vector2D()), 0);
		assertEquals(0, Vector2D.getSignedAngleBetween(new Vector2D(5, 0), new Vector2D()), 0);
	}
}
