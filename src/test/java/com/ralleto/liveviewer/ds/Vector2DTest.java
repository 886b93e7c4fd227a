/*
 * Checks that Vector2D.add changes and returns the vector it is called on, so moves add up in
 * place. It also checks that getLength is the Euclidean length.
 */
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
}
