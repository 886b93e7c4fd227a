/*
 * Holds one integer control code for a camera command queued on a Commander; the constants give
 * the codes, with moves, zoom, home and stops at 1–15 and preset and DIO codes at 101, 201 and
 * 301.
 */
package com.ralleto.liveviewer;

public class Command {
	/**
	 * Set once in the constructor and never changed afterwards.
	 */
	private int control;
	
	public static final int TILT_UP = 1;
	public static final int TILT_DOWN = 2;
	public static final int PAN_LEFT = 3;
	public static final int PAN_RIGHT = 4;
	public static final int UP_RIGHT = 5;
	public static final int UP_LEFT = 6;
	public static final int DOWN_LEFT = 7;
	public static final int DOWN_RIGHT = 8;
	public static final int ZOOM_TELE = 9;
	public static final int ZOOM_WIDE = 10;
	public static final int HOME = 11;
	public static final int PAN_STOP = 12;
	public static final int TILT_STOP = 13;
	public static final int PAN_TILT_STOP = 14;
	public static final int ZOOM_STOP = 15;	
	public static final int PRESET_GO = 101;
	public static final int QUERY_PRESET = 201;
	public static final int UPDATEDIO = 301;
	
	public Command(int control) {
		this.control = control;
	}
	
	public int getControl() {
		return control;
	}
}
