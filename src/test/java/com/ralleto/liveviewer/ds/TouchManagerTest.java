/*
 * Feeds hand-built MotionEvents to a TouchManager and checks three things it reports. It gives
 * each pointer's move since the previous event. It gives the vector between two pointers, now and
 * at the previous event. It drops a lifted pointer together with its history.
 */
package com.ralleto.liveviewer.ds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TouchManagerTest {
	private static final float EPS = 1e-4f;

	/**
	 * JUnit makes a new test object for each test method, so every test starts with an empty
	 * TouchManager.
	 */
	private final TouchManager touch = new TouchManager(10);

	@Test
	public void dragGivesTheMoveSinceTheLastEvent() {
		touch.update(event(MotionEvent.ACTION_DOWN, 0, 100, 200));
		assertDelta(0, 0, touch.moveDelta(0));
		touch.update(event(MotionEvent.ACTION_MOVE, 0, 130, 190));
		// A move from (100,200) to (130,190) gives (30,-10). The next move, from x 130 to 140,
		// gives 10 and not the 40 counted from the down.
		assertDelta(30, -10, touch.moveDelta(0));
		touch.update(event(MotionEvent.ACTION_MOVE, 0, 140, 190));
		assertDelta(10, 0, touch.moveDelta(0));
		touch.update(event(MotionEvent.ACTION_UP, 0, 140, 190));
		// Lifting the finger leaves the move at zero.
		assertDelta(0, 0, touch.moveDelta(0));

		// The next touch does not jump from where the last one ended.
		touch.update(event(MotionEvent.ACTION_DOWN, 0, 500, 500));
		assertDelta(0, 0, touch.moveDelta(0));
	}

	@Test
	public void twoFingersGivePinchScaleAndTwist() {
		touch.update(event(MotionEvent.ACTION_DOWN, 0, 100, 100));
		assertNull(touch.getVector(0, 1));
		// The pointer-down at index 1 adds a second pointer, id 1, at (200,100).
		touch.update(event(pointerAction(MotionEvent.ACTION_POINTER_DOWN, 1), 0, 100, 100, 200, 100));
		touch.update(event(MotionEvent.ACTION_MOVE, 0, 100, 100, 200, 100));

		// Pinch: the fingers move from 100 to 150 px apart, scale x1.5.
		touch.update(event(MotionEvent.ACTION_MOVE, 0, 100, 100, 250, 100));
		Vector2D current = touch.getVector(0, 1);
		Vector2D previous = touch.getPreviousVector(0, 1);
		// The vector from pointer 0 to pointer 1 grows from (100,0) to (150,0). Its length ratio
		// is therefore 1.5 and its angle 0.
		assertEquals(1.5f, current.getLength() / previous.getLength(), EPS);
		assertEquals(0, Vector2D.getSignedAngleBetween(current, previous), EPS);

		// Twist: the second finger swings a quarter turn clockwise around the first.
		touch.update(event(MotionEvent.ACTION_MOVE, 0, 100, 100, 100, 250));
		// The vector turns from (150,0) to (0,150). getSignedAngleBetween gives -π/2 for that
		// turn, so its negation reads the on-screen clockwise quarter turn as +π/2.
		float angle = -Vector2D.getSignedAngleBetween(touch.getVector(0, 1), touch.getPreviousVector(0, 1));
		assertEquals(Math.PI / 2, angle, EPS);
	}

	@Test
	public void liftedFingerIsForgotten() {
		touch.update(event(MotionEvent.ACTION_DOWN, 0, 100, 100));
		touch.update(event(pointerAction(MotionEvent.ACTION_POINTER_DOWN, 1), 0, 100, 100, 200, 100));
		// The pointer-up at index 0 lifts the finger with id 0.
		touch.update(event(pointerAction(MotionEvent.ACTION_POINTER_UP, 0), 0, 100, 100, 200, 100));
		// Finger 1 remains alone, as index 0.
		touch.update(event(MotionEvent.ACTION_MOVE, 1, 220, 100));
		assertDelta(0, 0, touch.moveDelta(0));
		assertNull(touch.getVector(0, 1));
		assertNull(touch.getPreviousVector(0, 1));
		assertNotNull(touch.moveDelta(1));
		// moveDelta(0) reads zero, while moveDelta(1) reads the 20 px move from 200 to 220.
		assertDelta(20, 0, touch.moveDelta(1));
	}

	private static int pointerAction(int action, int index) {
		// Puts the pointer index into the action's index bits, as Android does for a non-first
		// pointer. For example, index 1 gives action | 0x100.
		return action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
	}

	// xy holds x, y for each pointer; ids count up from firstId.
	private static MotionEvent event(int action, int firstId, float... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = firstId + i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Down time, event time, meta and button state, edge flags, device, source and flags are
		// all 0, and x and y precision are 1.
		return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private static void assertDelta(float x, float y, Vector2D delta) {
		assertEquals(x, delta.getX(), EPS);
		assertEquals(y, delta.getY(), EPS);
	}
}
