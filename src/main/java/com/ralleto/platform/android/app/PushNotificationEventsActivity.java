/*
 * Shows the push-notification events kept in the application's shared event list, lets the user
 * open one for playback, and keeps the list current while the screen is visible. onCreate reads a
 * server index and a login-from-push marker from the intent, builds the message list and attaches
 * the inner adapter. onResume rebuilds the list through reloadEventList and registers the activity
 * with the application, and onPause and onDestroy clear that registration. When the screen is not
 * opened from a push, rows show only events of the selected server, so both the adapter and the
 * click handler map a row position back to an index in the full event list.
 */
package com.ralleto.platform.android.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralleto.liveviewer.ds.EventInfo;
import com.ralleto.platform.BaseActivity;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.platform.android.R;
import com.ralleto.util.Toolkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PushNotificationEventsActivity extends BaseActivity {
	ListView lv_; 
	private NuApplication app_;
	/**
	 * Index into the application's server list; it stays -1 when the intent carries no extras, and
	 * then Toolkit.server is left unchanged.
	 */
	private int server_index_ = -1;
	/**
	 * Set when the intent has a LoginFromPush extra, whatever its value; when true, every event is
	 * listed and row positions equal event-list indexes.
	 */
	private boolean login_from_push_ = false;
	
	/**
	 * Adapter over the displayed message strings; the read state that colours a row is looked up
	 * in the application's event list, not in these strings.
	 */
	public class ListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<String> items;
		public ListAdapter(Context context, List<String> items) {
			inflater = LayoutInflater.from(context);
			this.items = items;
		}
		
		
		/**
		 * Replaces the backing list; notifyDataSetChanged must follow, as reloadEventList does.
		 */
		public void setItems(List<String> items)
		{
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int i) {
			return items.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String item = items.get(position);
			if (convertView == null) {
				// Inflates a new row only when there is no recycled view to reuse.
				convertView = inflater.inflate( R.layout.activity_pushnotification_events_item, parent, false);
			}
			TextView textView = (TextView) convertView.findViewById(R.id.item);
			int real_index = position;
			// map the filtered list position to the index in pushNotifyEventList
			if( login_from_push_ == false )
			{
				real_index = 0;
				// Counts only events whose server ID equals the selected server's; e.g. events [A
				// on s1, B on s2, C on s1] with s1 selected show as [A, C], and position 1 ends at
				// i = 2. If nothing matches, real_index stays 0.
				for( int i = 0, count = 0; i < app_.pushNotifyEventList.size(); i++)
				{
					if( app_.serverList.get(server_index_).getServerId() != null && app_.pushNotifyEventList.get(i).getServerID() != null )
					{
						if( app_.serverList.get(server_index_).getServerId().compareTo( app_.pushNotifyEventList.get(i).getServerID() ) == 0 )
						{
							if( count == position )
							{
								real_index = i;
								break;
							}
							count++;
						}
					}
				}
			}
			// Read events are drawn in black and unread ones in red; opening an event marks it
			// read, so the next reload shows it black.
			if( app_.pushNotifyEventList.get(real_index).getIsRead() == true )
			{
				textView.setTextColor(Color.BLACK);
			}
			else
			{
				textView.setTextColor(Color.RED);
			}
			textView.setBackgroundColor(Color.WHITE);
			textView.setPadding(0, 10, 0, 10); 
			textView.setText(item);

			return convertView;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A zero ACCELEROMETER_ROTATION means auto-rotate is off, so the screen is locked to
		// portrait; onPause releases the lock.
		if (Settings.System.getInt(getContentResolver(),	Settings.System.ACCELEROMETER_ROTATION, 0) == 0) 
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		setContentView(R.layout.push_notification_event_listview);
		
		lv_ = (ListView) findViewById(R.id.list_view);
		lv_.getRootView().setBackgroundColor(Color.WHITE);
		
		Bundle data = this.getIntent().getExtras();
		if( data != null ){
			// Bundle.getInt returns 0 when the key is absent, so extras without ServerIndex select
			// the first server.
			server_index_ = data.getInt("ServerIndex");
			
			if( data.containsKey("LoginFromPush") )
			{
				login_from_push_ = true;
			}
		}
		
		lv_.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				int real_index = position;
				// map the filtered list position to the index in pushNotifyEventList
				if( login_from_push_ == false )
				{
					real_index = 0;
					// Same position-to-index mapping as getView, so the clicked row and the opened
					// event agree.
					for( int i = 0, count = 0; i < app_.pushNotifyEventList.size(); i++)
					{
						if( app_.serverList.get(server_index_).getServerId() != null && app_.pushNotifyEventList.get(i).getServerID() != null )
						{
							if( app_.serverList.get(server_index_).getServerId().compareTo( app_.pushNotifyEventList.get(i).getServerID() ) == 0 )
							{
								if( count == position )
								{
									real_index = i;
									break;
								}
								count++;
							}
						}
					}
				}
				
				int server_index;
				// Finds the local server by ID; servers with a null ID are skipped, and an event
				// with a null ID matches none.
				for(server_index=0 ; server_index<app_.serverList.size(); server_index++)
					if(app_.serverList.get(server_index).getServerId() != null && app_.pushNotifyEventList.get(real_index).getServerID() != null) {
						if(app_.serverList.get(server_index).getServerId().compareTo(app_.pushNotifyEventList.get(real_index).getServerID())==0)
							break;
					}

				// A finished loop means no local server has this event's ID; -1 is then passed on
				// to the play activity.
				if(server_index == app_.serverList.size())
					server_index = -1;

				// The first comma-separated name is passed as UserName; a list with one name gives
				// a one-element array.
				String[] names = app_.pushNotifyEventList.get(real_index).getNamelist().split(",");
				
				Bundle intentBundle = new Bundle();
    			Intent intent = new Intent(getBaseContext(), PushNotificationPlayActivity.class);
    			
    			// Marks the event read and saves the list before leaving, so the row shows black
    			// when this screen resumes.
    			app_.pushNotifyEventList.get(real_index).setIsRead(true);
    			app_.savePushNotifyEventList();

    			// Integer.parseInt throws NumberFormatException unless the stored camera ID is a
    			// decimal integer.
    			intentBundle.putInt("CameraId", Integer.parseInt(app_.pushNotifyEventList.get(real_index).getCameraID()));
				intentBundle.putString("Date", app_.pushNotifyEventList.get(real_index).getEventDate());
				intentBundle.putString("Time", app_.pushNotifyEventList.get(real_index).getEventTime());
    			intentBundle.putInt("ServerIndex", server_index);
    			intentBundle.putString("ServerId", app_.pushNotifyEventList.get(real_index).getServerID());
    			intentBundle.putString("UserName", names[0]);
    			intentBundle.putBoolean("LoginFromPush", login_from_push_);
    			intentBundle.putString("MetadataId", app_.pushNotifyEventList.get(real_index).getMetadataID());
    			intentBundle.putString("MetadataRecordId", app_.pushNotifyEventList.get(real_index).getMetadataRecordID());

    			// Brings an existing play activity instance to the front instead of stacking
    			// another one.
    			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtras(intentBundle);
				startActivity(intent);
			}
		});
        
        List<String> eventMsgList = new ArrayList<String>();
        
		// app_ must be set before the loop below reads the event and server lists; the click
		// handler only runs after onCreate, so it sees the value too.
		app_ = (NuApplication) getApplication();
		
		if( server_index_ != -1 )
		{
			// Makes the selected server the current one in Toolkit.
			Toolkit.server = app_.serverList.get(server_index_);
		}
        for (EventInfo item: app_.pushNotifyEventList) {
        	if( login_from_push_ == false )
        	{
            	if( app_.serverList.get(server_index_).getServerId() == null || item.getServerID() == null) continue;
            	
            	String userName;
            	// Connection type 0 uses the server's user name; any other type uses its P2P user
            	// name.
            	if(app_.serverList.get(server_index_).getConnectionType() == 0)
            		userName = app_.serverList.get(server_index_).getUserName();
            	else
            		userName = app_.serverList.get(server_index_).getP2pUserName();
            	
        		// An event is listed only if its comma-separated name list contains that user and
        		// its server ID equals the selected server's; e.g. names "a,b" with user "b" pass
        		// the first test.
        		if( Arrays.asList(item.getNamelist().split(",")).contains(userName) == false || 
        			app_.serverList.get(server_index_).getServerId().compareTo( item.getServerID() ) != 0 )
        		{
        			continue;
        		}
        		eventMsgList.add(item.getEventMsg());
        	}
        	else
        	{
        		// Opened from a push, every stored event is listed.
        		eventMsgList.add(item.getEventMsg());
        	}
		}
        ListAdapter adapter = new ListAdapter(PushNotificationEventsActivity.this, eventMsgList);
  
        lv_.setAdapter(adapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Marks the shared Toolkit state as being in event-view mode before the list is rebuilt.
		Toolkit.inEventViewMode = true;
		
		reloadEventList();
		
		// Registers this instance with the application; onPause and onDestroy clear the
		// registration by passing null.
		NuApplication.setEventListActivity(this);
		
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Drops any portrait lock set in onCreate or onConfigurationChanged.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		NuApplication.setEventListActivity(null);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		NuApplication.setEventListActivity(null);
	}
	
	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		// Reapplies the portrait lock after each configuration change while auto-rotate is off.
		if (Settings.System.getInt(getContentResolver(),	Settings.System.ACCELEROMETER_ROTATION, 0) == 0) 
		{
			super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Only sets the action bar colour, white for one package type and dark grey otherwise; no
		// menu items are added.
		if (NuApplication.packageType == NuApplication.SEAGATE_SURVEILLANCE) {
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#FFFFFF")));
		} else {
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#333333")));
		}

		return true;
	}
	
	public void reloadEventList()
	{
		// runOnUiThread runs the rebuild at once when called on the UI thread, or posts it there
		// from any other thread, so this method may be called from background code.
		PushNotificationEventsActivity.this.runOnUiThread(new Runnable() {
			public void run() {
				
				List<String> eventMsgList = new ArrayList<String>();
		        for (EventInfo item: app_.pushNotifyEventList) {
		        	if( login_from_push_ == true )
		        	{
		        		eventMsgList.add(item.getEventMsg());
		        	}
		        	else
		        	{
		        		// Filters on server ID alone; events with a null ID on either side are
		        		// left out.
		        		if( app_.serverList.get(server_index_) != null )
					    {
							if( app_.serverList.get(server_index_).getServerId() != null && item.getServerID() != null && app_.serverList.get(server_index_).getServerId().compareTo( item.getServerID() ) == 0 )
							{
								eventMsgList.add(item.getEventMsg());
							}
					    }
		        	}
				}
		        
				// Reuses the adapter set in onCreate; the cast assumes it is this activity's
				// ListAdapter.
				ListAdapter adapter = (ListAdapter)lv_.getAdapter();
				adapter.setItems(eventMsgList);
			
				// Makes the list redraw its rows from the new items.
				adapter.notifyDataSetChanged();
				
				lv_.invalidate();
				
				lv_.scrollBy(0,0);
			}
		});
	}
}
