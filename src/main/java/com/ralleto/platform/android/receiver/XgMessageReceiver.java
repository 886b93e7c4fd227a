/*
 * Turns an XG push text message into a readable alert and routes it to the user. onTextMessage
 * reads event details from the message's custom JSON content into instance fields. It then fills a
 * template chosen by event type with the message's ">>"-separated fields, or formats a compound
 * event directly. The application decides whether to store the event in its push event list; a
 * system notification may be posted through generateNotification, and then either an alert
 * activity opens or an open event list reloads. The fields and noEventViewMode are state shared
 * across the two methods and across messages: generateNotification reads the values onTextMessage
 * has just set. The other push callbacks do nothing.
 */
package com.ralleto.platform.android.receiver;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ralleto.platform.android.NuApplication;
import com.ralleto.platform.android.PushNotificationCommonUtilities;
import com.ralleto.platform.android.R;
import com.ralleto.platform.android.app.PushNotificationAlertActivity;
import com.ralleto.platform.android.app.PushNotificationPlayActivity;
import com.ralleto.platform.android.app.ServerListActivity;
import com.ralleto.util.Toolkit;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class XgMessageReceiver extends XGPushBaseReceiver {
	/**
	 * Static, so the context from the latest onTextMessage call is kept across receiver instances;
	 * it is set before any use below.
	 */
	static Context appContext = null;
	public static final String LogTag = "TPushReceiver";
	private String userName;
	private String time;
	private String date;
	private String cameraId;
	private String eventType;
	private String serverId;
	/**
	 * True when the application declines to list the current event; it decides which screen the
	 * notification opens and when the notification and alert appear.
	 */
	boolean noEventViewMode = false;
	private NuApplication app;
	/**
	 * Maps an event type to its message template and is rebuilt on every message; each "%@" marks
	 * one slot, filled in order from the message text.
	 */
	Map<String,String> eventMap;
	/**
	 * This and the next five callbacks ignore their results; only onTextMessage acts on pushes.
	 */
	@Override
	public void onDeleteTagResult(Context context, int errorCode, String tagName) {
		
	}

	@Override
	public void onNotifactionClickedResult(Context context, XGPushClickedResult result) {

	}

	@Override
	public void onNotifactionShowedResult(Context context, XGPushShowedResult result) {
	
	}

	@Override
	public void onRegisterResult(Context context, int errorCode, XGPushRegisterResult result) {
	
	}

	@Override
	public void onSetTagResult(Context context, int errorCode, String tagName) {
		
	}

	@Override
	public void onUnregisterResult(Context context, int errorCode) {

	}

	@Override
	public void onTextMessage(Context context, XGPushTextMessage message) {
		// message arrived
		eventMap = new HashMap<String, String>();
		eventMap.put("CameraEvent1","%@,\nCamera %@ (%@) disconnected at %@ on %@. -- Message sent from %@.");
		eventMap.put("CameraEvent2","%@,\nCamera %@ (%@) detected general motion at %@ on %@. -- Message sent from %@.");
		eventMap.put("CameraEvent3","%@,\nInput #%@ (%@) of Camera %@ (%@) was triggered at %@ on %@. -- Message sent from %@.");
		eventMap.put("CameraEvent4","%@,\nCamera %@ (%@) detected foreign object at %@ on %@. -- Message sent from %@.");
		eventMap.put("CameraEvent5","%@,\nCamera %@ (%@) detected missing object at %@ on %@. -- Message sent from %@.");
		eventMap.put("CameraEvent6","%@,\nCamera %@ (%@) detected focus lost at %@ on %@. -- Message sent from %@.");
		eventMap.put("CameraEvent7","%@,\nCamera %@ (%@) detected camera occlusion at %@ on %@. -- Message sent from %@.");
		eventMap.put("IOEvent1","%@,\nInput #%@ (%@) of I/O box %@ (%@) was triggered at %@ on %@. -- Message sent from %@.");
		eventMap.put("IOEvent2","%@,\nI/O box (%@) disconnected at %@ on %@. -- Message sent from %@.");
		eventMap.put("SystemEvent1","%@,\nAn error occurred on disk %@ at %@ on %@. -- Message sent from %@.");
		eventMap.put("SystemEvent2","%@,\nA daily report sent at %@ on %@. -- Message sent from %@.");
		eventMap.put("SystemEvent3","%@,\nAuto backup failed at %@ on %@. -- Message sent from %@.");
		eventMap.put("SystemEvent4","%@,\nAuto backup process stopped before finish at %@ on %@. -- Message sent from %@.");
		eventMap.put("SystemEvent5","%@,\nServer powered on automatically at %@ on %@. -- Message sent from %@.");
		eventMap.put("SystemEvent6","%@,\nServer powered off due to overheat at %@ on %@. -- Message sent from %@.");
		eventMap.put("SystemEvent7","%@,\nAn error occurred on system at %@ on %@. -- Message sent from %@.");
		eventMap.put("SystemEvent8","%@,\nServer resource depleted at %@ on %@. -- Message sent from %@.");
		eventMap.put("SystemEvent9","%@,\nNetwork congestion at %@ on %@. -- Message sent from %@.");
		eventMap.put("SystemEvent10","%@,\nDisk space exhausted at %@ on %@. -- Message sent from %@.");
		// Unlike most templates this one has only three slots, the middle one a day count.
		eventMap.put("ServiceEvent1","%@,\nThe push notification service will terminate in %@ day(s). Please log in to your device to renew the period of validity. -- Message sent from %@.");
		eventMap.put("ServiceEvent2","%@,\nTest message send at %@ on %@. -- Message sent from %@.");
		eventMap.put("PosEvent1","%@,\nDevice %@ detected Transaction Start at %@ on %@. -- Message sent from %@.");
		eventMap.put("PosEvent2","%@,\nDevice %@ detected Transaction End at %@ on %@. -- Message sent from %@.");
		eventMap.put("PosEvent3","%@,\nDevice %@ detected Open Cash Drawer at %@ on %@. -- Message sent from %@.");
		eventMap.put("PosEvent4","%@,\nDevice %@ detected Connection Lost at %@ on %@. -- Message sent from %@.");
		eventMap.put("PosEvent5","%@,\nDevice %@ detected User Defined 1 at %@ on %@. -- Message sent from %@.");
		eventMap.put("PosEvent6","%@,\nDevice %@ detected User Defined 2 at %@ on %@. -- Message sent from %@.");
		eventMap.put("PosEvent7","%@,\nDevice %@ detected User Defined 3 at %@ on %@. -- Message sent from %@.");
		eventMap.put("PosEvent8","%@,\nDevice %@ detected User Defined 4 at %@ on %@. -- Message sent from %@.");
		eventMap.put("PosEvent9","%@,\nDevice %@ detected User Defined 5 at %@ on %@. -- Message sent from %@.");
		eventMap.put("PosEvent10","%@,\nDevice %@ detected User Defined 6 at %@ on %@. -- Message sent from %@.");
		eventMap.put("PosEvent11","%@,\nDevice %@ detected User Defined 7 at %@ on %@. -- Message sent from %@.");
		eventMap.put("PosEvent12","%@,\nDevice %@ detected User Defined 8 at %@ on %@. -- Message sent from %@.");
		eventMap.put("PosEvent13","%@,\nDevice %@ detected User Defined 9 at %@ on %@. -- Message sent from %@.");
		eventMap.put("PosEvent14","%@,\nDevice %@ detected User Defined 10 at %@ on %@. -- Message sent from %@.");	
		eventMap.put("IvsEvent1","%@,\nDevice %@ detected %@ Tamper at %@ on %@. -- Message sent from %@.");
		eventMap.put("IvsEvent2","%@,\nDevice %@ detected %@ Presence at %@ on %@. -- Message sent from %@.");
		eventMap.put("IvsEvent3","%@,\nDevice %@ detected %@ Dwell at %@ on %@. -- Message sent from %@.");	
		eventMap.put("IvsEvent4","%@,\nDevice %@ detected %@ Enter at %@ on %@. -- Message sent from %@.");	
		eventMap.put("IvsEvent5","%@,\nDevice %@ detected %@ Exit at %@ on %@. -- Message sent from %@.");
		eventMap.put("IvsEvent6","%@,\nDevice %@ detected %@ Appear at %@ on %@. -- Message sent from %@.");
		eventMap.put("IvsEvent7","%@,\nDevice %@ detected %@ Disappear at %@ on %@. -- Message sent from %@.");
		eventMap.put("IvsEvent8","%@,\nDevice %@ detected %@ Stopped at %@ on %@. -- Message sent from %@.");  
		eventMap.put("IvsEvent9","%@,\nDevice %@ detected %@ Direction Filter at %@ on %@. -- Message sent from %@.");
		eventMap.put("IvsEvent10","%@,\nDevice %@ detected %@ Speed Filter at %@ on %@. -- Message sent from %@.");
		eventMap.put("IvsEvent11","%@,\nDevice %@ detected %@ Tailgating at %@ on %@. -- Message sent from %@.");
		eventMap.put("IvsEvent12","%@,\nDevice %@ detected %@ Counting Line DirectA at %@ on %@. -- Message sent from %@.");
		eventMap.put("IvsEvent13","%@,\nDevice %@ detected %@ Counting Line DirectB at %@ on %@. -- Message sent from %@.");
		eventMap.put("IvsEvent14","%@,\nDevice %@ detected %@ Abandoned/Remove object at %@ on %@. -- Message sent from %@.");
		// A type missing from this map, including a null type, gets an empty template and so an
		// empty message.
		eventMap.put("EdgeEvent","%@,\nCamera %@ (%@) detected %@ at %@ on %@. -- Message sent from %@.");
		
		// A null context or message ends the call with nothing shown or stored.
		if (context == null || message == null) {
			return;
		}
		appContext = context;
		String text = message.getContent();
		if (text == null) {
			return;
		}
		JSONObject customContent = null;
		// A custom content that is missing or malformed leaves customContent null and the fields from it
		// unchanged.
		try {
			customContent = new JSONObject(message.getCustomContent());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (customContent != null) {
			try {
                // getString throws when a key is missing, so keys read before that one take new
                // values while the rest keep those of an earlier message.
                userName = customContent.getString("user_name_list");
                time = customContent.getString("event_occured_time");
                date = customContent.getString("event_occured_date");
                serverId = customContent.getString("server_identification");
                cameraId = customContent.getString("associated_camera_id");
                eventType = customContent.getString("event_action_type");
                									
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// eventType, cameraId, serverId and the other fields used below are set only when the
		// custom content parses. Otherwise they keep the values from an earlier message on this
		// receiver, or stay null; a null eventType is handled as a type with no eventMap entry.
		String show_content = new String();
		// The message text carries the slot values; for example "Ann>>5>>Door" gives fields Ann, 5
		// and Door in that order.
		String[] message_showcontent = text.split(">>");		
		if("CompoundEvent".equals(eventType)){
			// A compound event is formatted only with exactly seven fields; with any other count
			// show_content stays empty.
			if(message_showcontent.length == 7){
				// A cameraId of "-1" leaves fields 1 and 2, the camera part, out of the text.
				if(cameraId.equals("-1")){	
					show_content = String.format("%s,\nCompound Event (%s) at %s on %s. -- Message sent from %s.", 
							             message_showcontent[0], message_showcontent[3], message_showcontent[4], message_showcontent[5], message_showcontent[6]);
				}else{
					show_content = String.format("%s,\nCompound Event (%s) from Camera %s (%s) at %s on %s. -- Message sent from %s.", 
							message_showcontent[0], 
							message_showcontent[3],
							message_showcontent[1], 
							message_showcontent[2],							
							message_showcontent[4],
							message_showcontent[5], 
							message_showcontent[6]);
				}
			}
		}else{
				// replace each "%@" placeholder in turn with the next ">>"-separated field
				String template = eventMap.get(eventType);
				show_content = template != null ? template : "";
				int field_idx = 0;
				String after_slot = new String();
				String before_slot = new String();		
				while(show_content.indexOf("%@")!=-1){
					// The loop condition ensures indexOf is not -1, so slot_start is simply the
					// index of the first remaining "%@".
					int slot_start =  show_content.indexOf("%@") <= 0? 0 :  show_content.indexOf("%@");
					int slot_end = show_content.indexOf("%@")+2;
					// Worked example: for a template starting "%@,", then "Device %@" on the next
					// line, with fields Ann and 5, pass one makes before_slot "Ann" and keeps the
					// rest after the slot; pass two puts 5 into the next slot, so slots fill left
					// to right until none remain.
					after_slot = show_content.substring(slot_end, show_content.length());
					before_slot = show_content.substring(0, slot_start);
					// Slots beyond the field count become empty, and fields beyond the slot count
					// are ignored.
					before_slot = before_slot +	(field_idx < message_showcontent.length ? message_showcontent[field_idx] : "");
					show_content = before_slot+after_slot;
					field_idx++;
				}							
			
		}
		
		app = (NuApplication) appContext.getApplicationContext();
    	noEventViewMode = false;
    	// The application decides from event type and camera whether to list the event; the list
    	// is saved only when the insert reports true.
    	if(app.isNeedWriteEventList(eventType, cameraId))
		{
    		if(app.insertPushNotifyEventList(show_content, userName, serverId, cameraId,
						  					 time, date, eventType, "", ""))
			{
				app.savePushNotifyEventList();
			}
		}
    	else
    	{
    		// Set again for each message: only a message that skips the list is handled in that mode.
    		noEventViewMode = true;
    	}

		// in no-event-view mode the notification is only shown while the app is in background
		if (noEventViewMode == true && !isAppOnForeground(context) || !noEventViewMode) {
            // generateNotification reads noEventViewMode as set just above, so this call has to
            // stay after that step.
            generateNotification(context, show_content);
		}
		
		// If app is on foreground and not busy elsewhere, show the message to user; otherwise refresh the event list.
		if (isAppOnForeground(context)
				&& (!Toolkit.inEventViewMode
						|| Toolkit.server != null && serverId.compareTo(Toolkit.server.getServerId()) != 0)
				&& !Toolkit.loginInProgress && !Toolkit.isInPlaybackSetting && !Toolkit.playbackConnecting
				&& !Toolkit.inPushNotificationPlay
				|| noEventViewMode && isAppOnForeground(context) && !Toolkit.loginInProgress) {
			
			// Because && binds tighter than ||, the alert opens in two cases: the app is in
			// foreground, either not in event view or viewing a server other than this message's,
			// with no login, playback setting, playback connection or push playback under way; or
			// the event was not listed, the app is in foreground and no login is under way.
			Bundle bundle = new Bundle();
			Intent intent = new Intent(context, PushNotificationAlertActivity.class);
			// A cameraId that is null or not a number gives -1, no camera.
			bundle.putInt("CameraId", PushNotificationCommonUtilities.parseCameraId(cameraId));
			bundle.putString("Date", date);
			bundle.putString("Time", time);
			bundle.putString("ServerId", serverId);
			bundle.putString("UserName", userName);
			bundle.putBoolean("NoEventViewMode", noEventViewMode);
			bundle.putBoolean("LoginFromPush", true);
			bundle.putString("Message", show_content);
			intent.putExtras(bundle);
			// A receiver is not an Activity, so starting one needs FLAG_ACTIVITY_NEW_TASK;
			// NO_HISTORY keeps the alert out of the back stack once the user leaves it.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			context.startActivity(intent);
		}
		else if(app.getEventlistActivity() != null) {
        	// Reached when no alert is started; the list reloads only if the application holds an
        	// event list activity.
        	app.getEventlistActivity().reloadEventList();
        }
	}

	/**
	 * Posts a system notification with the given text; tapping it opens an activity carrying the
	 * current message's details from the instance fields.
	 */
	private void generateNotification(Context context, String message) {
		
		// The icon follows the build's package type; R.drawable.icon also covers any type not
		// matched.
		int notifyResId = R.drawable.icon;
		if(NuApplication.packageType == NuApplication.NUUO_IVIEWER) 
			notifyResId = R.drawable.icon;
		else if(NuApplication.packageType == NuApplication.NOLOGO_ISECURITY)
			notifyResId = R.drawable.inologo_icon;
		else if(NuApplication.packageType == NuApplication.NETGEAR_READYNAS_SURVEILLANCE)
			notifyResId = R.drawable.inetgear_icon;
		else if(NuApplication.packageType == NuApplication.DLINK_DVIEWCAM)
			notifyResId = R.drawable.idlink_icon;
		
		long when = System.currentTimeMillis();
		String appName = context.getString(R.string.app_name);
		Notification notification = null;
		
		NotificationManager notificationManager = (NotificationManager) context
																		.getSystemService(Context.NOTIFICATION_SERVICE);

		// set intent so we can go to main player activity while click on
		// notification
		Intent openMainScreen = null;
		Bundle bundle = new Bundle();

		// In no-event-view mode with the app in background a tap opens ServerListActivity;
		// otherwise it opens PushNotificationPlayActivity.
		if (!isAppOnForeground(context) && noEventViewMode) {
			openMainScreen = new Intent(context, ServerListActivity.class);
		} else {
			openMainScreen = new Intent(context, PushNotificationPlayActivity.class);
		}
		// The same extras as the alert intent, except the message text.
		bundle.putInt("CameraId", PushNotificationCommonUtilities.parseCameraId(cameraId));
		bundle.putString("Date", date);
		bundle.putString("Time", time);
		bundle.putString("ServerId", serverId);
		bundle.putString("UserName", userName);
		bundle.putBoolean("LoginFromPush", true);
		bundle.putBoolean("NoEventViewMode", noEventViewMode);
		openMainScreen.putExtras(bundle);
		// PendingIntents match on action, component and data but not extras, so with request code
		// 0 and no flags an earlier matching PendingIntent would be reused with its old extras; a
		// random action makes each one distinct.
		openMainScreen.setAction("" + Math.random());
		openMainScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
		openMainScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent push_intent = PendingIntent.getActivity(context, 0,
															  openMainScreen, 0);
		
		Notification.Builder builder = 
			    new Notification.Builder(context)
			        .setSmallIcon(notifyResId)
			        .setContentTitle(appName)
			        .setContentText(message)
			        .setWhen(when)
			    	.setAutoCancel(true)
   					.setContentIntent(push_intent)	   					
   					.setDefaults(Notification.DEFAULT_SOUND|Notification.DEFAULT_VIBRATE);
		notification  = builder.build();
		
		// With the fixed id 1 each new push replaces the previous notification instead of adding
		// another.
		notificationManager.notify(1, notification);
	}

	/** The app is on foreground or not */
	private boolean isAppOnForeground(Context context) {
		ActivityManager activityManager = (ActivityManager) context
																.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
																  .getRunningAppProcesses();
		// When the system gives no process list, the app counts as in background.
		if (appProcesses == null) {
			return false;
		}
		final String packageName = context.getPackageName();
		// Only a process named exactly as the package and at foreground importance counts; other
		// processes of the app do not.
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
				&& appProcess.processName.equals(packageName)) {
				return true;
			}
		}
		return false;
	}
}
