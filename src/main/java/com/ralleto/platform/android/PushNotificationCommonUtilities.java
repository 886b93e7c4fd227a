package com.ralleto.platform.android;

import android.content.Context;
import android.content.Intent;

/**
 * Shared constants and helpers for push notifications.
 */
public final class PushNotificationCommonUtilities {

	// give your server registration url here
	static final String SERVER_URL = "http://192.168.1.73:8080/gcm-demo";

	// Google API project number
	public static String SENDER_ID = null;

	/**
	 * Tag used on log messages.
	 */
	static final String TAG = "GCMDemo";

	/**
	 * Intent used to display a message in the screen.
	 */
	static final String DISPLAY_MESSAGE_ACTION = "com.ralleto.platform.android.DISPLAY_MESSAGE";

	/**
	 * Intent's extra that contains the message to be displayed.
	 */
	static final String EXTRA_MESSAGE = "message";

	/**
	 * Notifies UI to display a message.
	 * 
	 * @param context
	 *            application's context.
	 * @param message
	 *            message to be displayed.
	 */
	public static void displayMessage(Context context, String message) {
		// The text goes under EXTRA_MESSAGE to this app's receivers of DISPLAY_MESSAGE_ACTION only.
		Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
		intent.setPackage(context.getPackageName());
		intent.putExtra(EXTRA_MESSAGE, message);
		context.sendBroadcast(intent);
	}

	/**
	 * The camera id of a push, or -1 (no camera) when the push has none or it is not a number.
	 */
	public static int parseCameraId(String cameraId) {
		try {
			return Integer.parseInt(cameraId);
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
