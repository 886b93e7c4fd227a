package com.ralleto.util;

import android.content.res.Resources;

/**
 * Scale of the playback timeline: one hour item is 180 dp wide, so a pixel stands for
 * 3600 / (180 * display density) seconds. For example, 10 seconds at density 2.0 (xhdpi).
 */
public class Density {
	private final static int DP_PER_HOUR = 180;
	private final static int SECONDS_PER_HOUR = 60 * 60;

	/**
	 * Read from the system display metrics, so no Context is needed; always greater than 0.
	 */
	public static double getSecondPerPixel() {
		// The cast makes the division floating point. Density 1.5 gives 3600 / 270 = 13.33 seconds
		// per pixel.
		return SECONDS_PER_HOUR
				/ (DP_PER_HOUR * (double) Resources.getSystem().getDisplayMetrics().density);
	}
}
