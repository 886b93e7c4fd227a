/*
 * Callback contract through which an implementer is handed raw touch events.
 */
package com.ralleto.platform.android.event;

import android.view.MotionEvent;

public interface TouchListener {
	public void passTouchEvent(MotionEvent event);
}
