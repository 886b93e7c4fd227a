/*
 * Wraps one NpExportEventType. The enum's constants carry codes 0 to 10, and
 * convertExportEventType turns a raw integer back into the constant with that code.
 */
package com.ralleto.sdk;

/**
 * Signals export events. 
 */
public class NpExportEvent {
	
	public enum NpExportEventType {
		SUCCESS(0),
		UPDATE_PROGRESS(1),
		CALLBACK_ERROR(2),
		CHANNEL_EMPTY(3),
		CUE_TIME_ERROR(4),
		DIMESION_ERROR(5),
		FAIL(6),
		NO_DATA(7),
		MOTION_JPEG_MAC(8),
		SONY_FORMAT_MAC(9),
		FORMAT_CHANGED(10);
		
		/**
		 * These repeat each constant's code because a switch case label must be a compile-time
		 * constant, and GetCode() is not one. When adding a constant, add a matching value and
		 * case here.
		 */
		private final static int success = 0;
		private final static int updateProgress = 1;
		private final static int callbackError = 2;
		private final static int channelEmpty = 3;
		private final static int cueTimeError = 4;
		private final static int dimensionError = 5;
		private final static int fail = 6;
		private final static int noData = 7;
		private final static int motionJpegMAC = 8;
		private final static int sonyFormatMAC = 9;
		private final static int formatChanged = 10;
		/**
		 * The initial 1 is always overwritten by the constructor.
		 */
		private int code = 1;
		
		NpExportEventType(int code) {
			this.code = code;
		}
		public int GetCode() {
			return this.code;
		}
		
		/**
		 * Example: 5 gives DIMESION_ERROR. A value outside 0 to 10, such as 11 or -1, matches no
		 * case and returns null, so callers must handle null.
		 */
		public static NpExportEventType convertExportEventType(int value) {
			NpExportEventType eventType = null;
			switch(value) 
			{
				case success: 			eventType = NpExportEventType.SUCCESS; break;
				case updateProgress: 	eventType = NpExportEventType.UPDATE_PROGRESS; break;
				case callbackError: 	eventType = NpExportEventType.CALLBACK_ERROR; break;
				case channelEmpty: 		eventType = NpExportEventType.CHANNEL_EMPTY; break;
				case cueTimeError: 		eventType = NpExportEventType.CUE_TIME_ERROR; break;
				case dimensionError: 	eventType = NpExportEventType.DIMESION_ERROR; break;
				case fail: 				eventType = NpExportEventType.FAIL; break;
				case noData: 			eventType = NpExportEventType.NO_DATA; break;
				case motionJpegMAC: 	eventType = NpExportEventType.MOTION_JPEG_MAC; break;
				case sonyFormatMAC: 	eventType = NpExportEventType.SONY_FORMAT_MAC; break;
				case formatChanged: 	eventType = NpExportEventType.FORMAT_CHANGED; break;
			}	
			return eventType;
		}
	}
	
	public NpExportEventType type;
	
	/**
	 * Stores the type as given, which can be null when it comes from convertExportEventType.
	 */
	public NpExportEvent(NpExportEventType type_) {
		type = type_;
	}
}
