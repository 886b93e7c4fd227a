/*
 * Shared numeric settings for trackball input, the digital zoom limit, double-touch timing and
 * camera reconnect timing.
 */
package com.ralleto.platform.android;

public class Constants {

	public static final float TRACKBALL_SENSITIVE_UNIT = 0.5f;
	public static final int TRACKBALL_TRANSLATE_RATIO = 10;
	
	public static final int MAX_DIGITAL_ZOOMIN = 16;
	
	public static final int DOUBLE_TOUCH_INTERVAL = 600;
	/**
	 * 30 * 1000 evaluates to 30000.
	 */
	public static final int CAMERA_RECONNECT_INTERVAL = 30 * 1000;
	public static final int CAMERA_RECONNECT_START_TIME = 500;
}
