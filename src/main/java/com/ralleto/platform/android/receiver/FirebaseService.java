/*
 * Handles Firebase Cloud Messaging data messages. onMessageReceived copies recognized payload keys
 * into instance fields and drops messages whose server id is not known. When needed, it records
 * the event in the application's push event list. It then may post a status-bar notification, and
 * either opens an alert screen or reloads an open event list. generateNotification reads the same
 * fields and no_event_view_mode_, so it only gives correct extras when called after parsing within
 * the same message.
 */
package com.ralleto.platform.android.receiver;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.platform.android.PushNotificationCommonUtilities;
import com.ralleto.platform.android.R;
import com.ralleto.platform.android.app.PushNotificationAlertActivity;
import com.ralleto.platform.android.app.PushNotificationPlayActivity;
import com.ralleto.platform.android.app.ServerListActivity;
import com.ralleto.util.Toolkit;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FirebaseService extends FirebaseMessagingService{
	private NuApplication app_;
	/**
	 * Payload values from the latest message. A key absent from a message leaves the previous
	 * message's value in place, and the value is null before any message set it.
	 */
	private String server_id_;
	private String user_name_;
	private String time_;
	private String date_;
	private String camera_id_;
	private String event_type_;
	private String metadata_id_;
	private String metadata_record_id_;
	
	/**
	 * Set again for each message: true for an event that needs no event-list entry.
	 */
	private boolean no_event_view_mode_ = false;
	
	/**
	 * Each payload key is matched exactly against the names below and unknown keys are ignored.
	 * data.body becomes the message text, which stays empty if that key is absent.
	 */
	@Override
	public void onMessageReceived(RemoteMessage message) {
		String mess = "";
		Iterator it = message.getData().entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry pair = (Map.Entry)it.next();
			
			if(pair.getKey().equals("data.server_identification")) {
				server_id_  = (String) pair.getValue();
			}
			else if(pair.getKey().equals("data.user_name_list")) {
				user_name_  = (String) pair.getValue();
			}
			else if(pair.getKey().equals("data.event_occured_time")) {
				time_  = (String) pair.getValue();
			}
			else if(pair.getKey().equals("data.event_occured_date")) {
				date_  = (String) pair.getValue();
			}
			else if(pair.getKey().equals("data.associated_camera_id")) {
				camera_id_  = (String) pair.getValue();
			}
			else if(pair.getKey().equals("data.event_action_type")) {
				event_type_  = (String) pair.getValue();
			}
			else if(pair.getKey().equals("data.metadata_id")) {
				metadata_id_  = (String) pair.getValue();
			}
			else if(pair.getKey().equals("data.metadata_record_id")) {
				metadata_record_id_  = (String) pair.getValue();
			}
			else if(pair.getKey().equals("data.body")) {
				mess  = (String) pair.getValue();
			}
		}
		
		app_ = (NuApplication) getApplication();

		// A message whose server id is null or not in the application's server list is dropped
		// with no notification or event-list entry.
		if(!isExistServer(server_id_))
			return;
		
		// Reset for every message so an earlier message's mode does not carry over.
		no_event_view_mode_ = false;
		if(app_.isNeedWriteEventList(event_type_, camera_id_)) {
			// The event list is saved only when the insert reports success.
			if(app_.insertPushNotifyEventList(mess, user_name_, server_id_, camera_id_, time_, date_, event_type_, metadata_id_, metadata_record_id_)) {
				app_.savePushNotifyEventList();		
			}
		} else {
			no_event_view_mode_ = true;
		}
		
	    PushNotificationCommonUtilities.displayMessage(this, mess);
		// The condition reduces to !(no_event_view_mode_ && foreground). For example, a mode-true
		// event arriving while the app is in the foreground gets no status-bar notification; every
		// other case gets one.
		if((no_event_view_mode_ && !isAppOnForeground(this)) || !no_event_view_mode_)
			generateNotification(this, mess);

		// Two cases open the alert screen. In the first, the app is in the foreground and is
		// either not in event view mode or showing a different server, with no login, playback
		// setting, playback connect or push playback in progress. In the second, a mode-true event
		// needs only the foreground and no login in progress. server_id_ is non-null here because
		// isExistServer passed, and a null Toolkit.server makes the server part false.
		if((isAppOnForeground(this) && (!Toolkit.inEventViewMode ||(Toolkit.server != null && ( server_id_).compareTo(Toolkit.server.getServerId())!= 0))
		   && !Toolkit.loginInProgress && !Toolkit.isInPlaybackSetting && !Toolkit.playbackConnecting && !Toolkit.inPushNotificationPlay) ||
           (no_event_view_mode_ && isAppOnForeground(this) && !Toolkit.loginInProgress)) {
			
			// start event alarm
			Bundle bundle = new Bundle();
			
			Intent pushNotifyPlay = new Intent(this, PushNotificationAlertActivity.class);
			// A camera id that is missing or not numeric gives -1, no camera.
			bundle.putInt("CameraId", PushNotificationCommonUtilities.parseCameraId(camera_id_));
			bundle.putString("Date", date_);
			bundle.putString("Time", time_);
			bundle.putString("ServerId", server_id_);
			bundle.putString("UserName", user_name_);
			bundle.putBoolean("NoEventViewMode", no_event_view_mode_);
			bundle.putBoolean("LoginFromPush", true);
			bundle.putString("Message", mess);
			bundle.putString("MetadataId", metadata_id_);
			bundle.putString("MetadataRecordId", metadata_record_id_);
			pushNotifyPlay.putExtras(bundle);
			// NEW_TASK is required to start an activity from a service. CLEAR_TOP with SINGLE_TOP
			// lets an existing alert activity on top take the new intent instead of stacking
			// another.
			pushNotifyPlay.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			pushNotifyPlay.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			pushNotifyPlay.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
			startActivity(pushNotifyPlay);
		} else {
			// Otherwise an event list the application currently holds is refreshed to show the new
			// entry.
			if(app_.getEventlistActivity() != null)
				app_.getEventlistActivity().reloadEventList();
		}
		
	}
	
	 // Create a notification to be shown in the status bar
    @SuppressLint("NewApi")
	private void generateNotification(Context context, String message) {
    	// Starts from the standard icon, and only three package types switch to a different one.
    	int iconResId = R.drawable.icon;
    	if(NuApplication.packageType == NuApplication.NUUO_IVIEWER)
        	iconResId = R.drawable.icon;
        else if(NuApplication.packageType == NuApplication.NOLOGO_ISECURITY)
        	iconResId= R.drawable.inologo_icon;
        else if(NuApplication.packageType == NuApplication.NETGEAR_READYNAS_SURVEILLANCE)
        	iconResId = R.drawable.inetgear_icon;
        else if(NuApplication.packageType == NuApplication.DLINK_DVIEWCAM)
        	iconResId = R.drawable.idlink_icon;				
    	
    	NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);

                Notification.Builder builder = new Notification.Builder(getApplicationContext());
                
                String title = context.getString(R.string.app_name);
                Context appContext = getApplicationContext();
                
                Intent notificationIntent;
                Bundle bundle = new Bundle();
       			
       			// A mode-true event received in the background opens the server list on tap; all
       			// other cases open the push playback screen.
       			if(!isAppOnForeground(appContext) & no_event_view_mode_) {
            		notificationIntent = new Intent(appContext, ServerListActivity.class);
       			} else {
            		notificationIntent = new Intent(appContext, PushNotificationPlayActivity.class);
       			}
       			
       			// Same parse as in onMessageReceived.
       			bundle.putInt("CameraId", PushNotificationCommonUtilities.parseCameraId(camera_id_));
       			bundle.putString("Date", date_);
    			bundle.putString("Time", time_);
    			bundle.putString("ServerId", server_id_);
    			bundle.putString("UserName", user_name_);
    			bundle.putBoolean("LoginFromPush", true);
    			bundle.putBoolean("NoEventViewMode", no_event_view_mode_);
    			bundle.putString("MetadataId", metadata_id_);
    			bundle.putString("MetadataRecordId", metadata_record_id_);
    			
    			notificationIntent.putExtras(bundle);

                // A random action makes each intent differ under Intent.filterEquals. Without it,
                // getActivity with request code 0 and no flags would return the earlier
                // PendingIntent still carrying the previous message's extras.
                notificationIntent.setAction(""+Math.random());
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent intent =
                        PendingIntent.getActivity(appContext, 0, notificationIntent, 0);
                builder
                        .setSmallIcon(iconResId)
                        .setContentTitle(title)
                        .setStyle(new Notification.BigTextStyle().bigText(message))
                        .setContentText(message)
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true)
                        .setContentIntent(intent)
                        // Set vibrate and sound
                        .setDefaults(Notification.DEFAULT_VIBRATE
                                | Notification.DEFAULT_SOUND);
                     // From Android O on, a notification is shown only through a channel. Creating
                     // a channel that already exists does not reset its sound or importance.
                     if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    	 	String channelId = "FirebaseService";
                            builder.setChannelId(channelId);
                            NotificationChannel notificationChannel = new NotificationChannel(
                                    channelId, "Server Push Notification", NotificationManager.IMPORTANCE_HIGH);
                            notificationChannel.enableVibration(true);
                            notificationChannel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, Notification.AUDIO_ATTRIBUTES_DEFAULT);
                            notificationManager.createNotificationChannel(notificationChannel);
                    }
                    // The fixed id 2 makes each new notification replace the previous one instead
                    // of stacking.
                    notificationManager.notify(2, builder.build());
    }
    
    /**
     * Returns true only when a running process named after this package reports foreground
     * importance. A null process list counts as background.
     */
    private boolean isAppOnForeground(Context context) {
    	  ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    	  List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
    	  if (appProcesses == null) {
    	    return false;
    	  }
    	  final String packageName = context.getPackageName();
    	  for (RunningAppProcessInfo appProcess : appProcesses) {
    	    if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    	        && appProcess.processName.equals(packageName)) {
    	      return true;
    	    }
    	  }
    	  return false;
    }
    
    /**
     * Looks for an exact string match against each server in the application's list, skipping
     * entries whose id is null. A null serverId always yields false.
     */
    private boolean isExistServer(String serverId) {
    	
    	if(serverId == null)
    		return false;
    	
    	for(int i = 0 ; i < app_.serverList.size() ; i++) {
    		if(app_.serverList.get(i).getServerId() == null)
    			continue;

    		if((serverId).compareTo(app_.serverList.get(i).getServerId()) == 0) {
    			return true;
    		}
    	}

    	return false;
    }    
}
