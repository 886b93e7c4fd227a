package com.ralleto.liveviewer.ds;

import android.view.MotionEvent;

/**
 * Keeps, for each pointer id below the maximum, where the pointer was at the last event and the
 * event before, so gestures can be read one event at a time: moveDelta for a drag, getVector
 * against getPreviousVector for a pinch or a twist. A new instance forgets every pointer.
 */
public class TouchManager {
	/**
	 * update ignores pointer ids at or above this; the getters only take ids below it, and any
	 * other id throws.
	 */
	private final int maxNumberOfTouchPoints;
	private final Vector2D[] points;
	private final Vector2D[] previousPoints;

	public TouchManager(int maxNumberOfTouchPoints) {
		this.maxNumberOfTouchPoints = maxNumberOfTouchPoints;
		points = new Vector2D[maxNumberOfTouchPoints];
		previousPoints = new Vector2D[maxNumberOfTouchPoints];
	}

	/**
	 * Must see every event of the view. Each tracked pointer's position moves to its previous
	 * one; a lifted pointer is forgotten, and ACTION_UP or ACTION_CANCEL forget them all.
	 */
	public void update(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			for (int id = 0; id < maxNumberOfTouchPoints; id++) {
				points[id] = null;
				previousPoints[id] = null;
			}
			return;
		}

		// On ACTION_POINTER_UP the lifted pointer is still in the event, at getActionIndex; -1
		// matches no index.
		int liftedIndex = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
		for (int i = 0; i < event.getPointerCount(); i++) {
			int id = event.getPointerId(i);
			if (id >= maxNumberOfTouchPoints)
				continue;
			if (i == liftedIndex) {
				points[id] = null;
				previousPoints[id] = null;
			} else {
				// On a pointer's first event points[id] is still null, so its previous position
				// stays null and moveDelta gives zero.
				previousPoints[id] = points[id];
				points[id] = new Vector2D(event.getX(i), event.getY(i));
			}
		}
	}

	/**
	 * Movement of pointer id since the last event, as a new vector. It is zero on the pointer's
	 * first event and for a pointer that is not down, never null.
	 */
	public Vector2D moveDelta(int id) {
		if (points[id] == null || previousPoints[id] == null)
			return new Vector2D();
		return between(previousPoints[id], points[id]);
	}

	/**
	 * Vector from pointer idA to pointer idB now, or null when either is not down.
	 */
	public Vector2D getVector(int idA, int idB) {
		if (points[idA] == null || points[idB] == null)
			return null;
		return between(points[idA], points[idB]);
	}

	/**
	 * The same vector at the event before, or null when either pointer has no earlier position.
	 */
	public Vector2D getPreviousVector(int idA, int idB) {
		if (previousPoints[idA] == null || previousPoints[idB] == null)
			return null;
		return between(previousPoints[idA], previousPoints[idB]);
	}

	private static Vector2D between(Vector2D from, Vector2D to) {
		return new Vector2D(to.getX() - from.getX(), to.getY() - from.getY());
	}
}
