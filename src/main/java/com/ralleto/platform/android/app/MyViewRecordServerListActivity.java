/*
 * Lists the recording servers that the application's server manager reports for one managed
 * server, and logs into the one the user taps. The managed server is chosen by the "ServerIndex"
 * extra. A tap runs loginRecordingServer. It loads device info, status and the camera list by the
 * recording server's id, then attaches the device group, a live view player and a started
 * ServerHelper to the shared RemoteServer before opening CameraListActivity. recordServerSelected
 * blocks repeated taps while a login runs. If Toolkit holds a pending recording server index,
 * onCreate logs into it at once. Back logs out or disconnects, then returns to the root activity.
 */
package com.ralleto.platform.android.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

import com.ralleto.liveviewer.RemoteServer;
import com.ralleto.liveviewer.ServerHelper;
import com.ralleto.platform.BaseActivity;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.platform.android.R;
import com.ralleto.sdk.NpDefine;
import com.ralleto.sdk.NpDeviceGroupExt;
import com.ralleto.sdk.NpIDExt;
import com.ralleto.sdk.NpServer;
import com.ralleto.sdk.NpServerList;
import com.ralleto.util.Toolkit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MyViewRecordServerListActivity extends BaseActivity {

	ListView lv;

	/**
	 * Position of the managed server in app.serverList, read from the "ServerIndex" extra and
	 * passed on as "ManageServerIndex".
	 */
	private int serverIndex = -1;

	/**
	 * Filled in onCreate; loginRecordingServer uses a row position as an index into this list's
	 * m_list.
	 */
	NpServerList recordServerList = null;
	RemoteServer server = null;
	/**
	 * Set by the first tap so later taps do nothing; failed logins, ServerLoginFail and onResume
	 * clear it.
	 */
	boolean recordServerSelected = false;
	
	private NuApplication app;

	/**
	 * Shows one recording server name per row; each row's id is its position.
	 */
	public class ListAdapter extends BaseAdapter
	{

		private LayoutInflater inflater;
		private List<String> items;

		public ListAdapter(Context context, List<String> items) {
			inflater = LayoutInflater.from(context);
			this.items = items;
		}

		public void setItems(List<String> items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem( int i )
		{
			return items.get(i);
		}

		@Override
		public long getItemId( int i )
		{
			return i;
		}

		@Override
		public View getView( int i, View view, ViewGroup viewgroup )
		{

			String text = items.get(i);

			// Reuses a recycled row view when one is given and inflates a new one only when it is
			// null.
			View _view = view;
			if( _view == null ){
				_view = inflater.inflate( R.layout.activity_pushnotification_events_item, viewgroup, false );
			}

			TextView itemTV = (TextView)_view.findViewById(R.id.item);
			// Padding and size are set on every bind, so recycled rows look the same as fresh
			// ones.
			itemTV.setPadding( 0, 10, 0, 10 );
			itemTV.setText(text);
			itemTV.setTextSize(28);

			return _view;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Locks to portrait when the system auto-rotate setting is off, or unset, since 0 is the
		// default; onConfigurationChanged repeats this check.
		if (android.provider.Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 0) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.record_server_listview);
		lv = (ListView) findViewById(R.id.list_view);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			serverIndex = bundle.getInt("ServerIndex");
		}

		app = (NuApplication) getApplication();
		recordServerList = new NpServerList();

		// gets the RemoteServer object corresponding to the specified server
		// index
		server = app.serverList.get(serverIndex);

		
		Toolkit.currentActivity = this;
		Toolkit.showConfirmAlert(this);

		app.serverManager.GetRecordingServerList(recordServerList);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				if (recordServerSelected)
					return;

				recordServerSelected = true;
				loginRecordingServer(position);
			}
		});

		// Row labels come from a separate fetch; the tapped position is then used to index
		// recordServerList.
		NpServerList serverList1 = new NpServerList();
		app.serverManager.GetRecordingServerList(serverList1);
		List<String> items = new ArrayList<String>();
		for (NpServer server : serverList1.m_list) {
			items.add(server.m_name);
		}
		ListAdapter adapter = new ListAdapter(this, items);
		lv.setAdapter(adapter);

		// A recording server index left in Toolkit triggers a login straight away and is reset to
		// -1, so it fires only once.
		if (Toolkit.myServerSelectedRecordingServerIndex != -1) {
			loginRecordingServer(Toolkit.myServerSelectedRecordingServerIndex);
			Toolkit.myServerSelectedRecordingServerIndex = -1;
		}
	}

	/**
	 * Loads device info, device status and the camera list for the chosen recording server,
	 * stopping silently at the first nonzero status and releasing the selection guard. On
	 * success it starts streaming and the helper, then opens CameraListActivity.
	 */
	public void loginRecordingServer(int index) {

		int status;

		NpDeviceGroupExt deviceGroupExt = new NpDeviceGroupExt();
		// Empty arrays are passed as the event source and trigger event lists.
		NpIDExt[] eventSources = new NpIDExt[0];
		NpIDExt[] triggerEvents = new NpIDExt[0];

		status = app.serverManager.UpdateDeviceInfo(recordServerList.m_list.get(index).m_id, eventSources);
		if (status != NpDefine.RESULT_OK) {
			recordServerSelected = false;
			return;
		}

		status = app.serverManager.UpdateDeviceStatus(recordServerList.m_list.get(index).m_id, triggerEvents);
		if (status != NpDefine.RESULT_OK) {
			recordServerSelected = false;
			return;
		}

		status = app.serverManager.GetCameraDeviceList(deviceGroupExt, recordServerList.m_list.get(index).m_id);
		if (status != NpDefine.RESULT_OK) {
			recordServerSelected = false;
			return;
		}

		server.setNpDeviceGroupExt(deviceGroupExt);
		// If the streaming handle cannot be set up, ServerLoginFail shows msg_no_camera_connect
		// and clears the tap guard.
		boolean ret = server.initializeCameraStreamingHandleExt(-1, -1);

		if (ret == false) {
			ServerLoginFail(getResources().getString(R.string.msg_no_camera_connect));
			return;
		}

		// The helper gets the RemoteServer before start(), so it runs against this server from the
		// beginning.
		server.setLiveViewPlayer(app.serverManager.CreateLiveViewPlayer());
		server.setServerHelper(new ServerHelper());
		server.getServerHelper().setRemoteServer(server);
		server.getServerHelper().start();
		server.setRecordingServerIndex(index);

		Bundle b = new Bundle();
		Intent intent = new Intent(this, CameraListActivity.class);
		b.putInt("RecordingServerIndex", index);
		b.putInt("ManageServerIndex", serverIndex);
		intent.putExtras(b);

		// The tap guard stays set while CameraListActivity is open; onResume clears it on return.
		startActivityForResult(intent, 1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// The action bar is white for one package type and dark grey for all others; returning
		// true lets the menu show.
		if (NuApplication.packageType == NuApplication.SEAGATE_SURVEILLANCE)
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#FFFFFF")));
		else
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#333333")));

		return true;
	}

	/**
	 * Shows server login failure message
	 * 
	 * @param errorMessage message shown in the dialog
	 */
	public void ServerLoginFail(final String errorMessage) {

		// Clears the global login flag and this screen's guard before the dialog appears, so the
		// user can retry; runOnUiThread lets this be called from any thread.
		Toolkit.loginInProgress = false;
		recordServerSelected = false;
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				AlertDialog.Builder exitRemoteServerBuilder = new AlertDialog.Builder(MyViewRecordServerListActivity.this);
				exitRemoteServerBuilder.setTitle(getResources().getString(R.string.msg_warning));
				exitRemoteServerBuilder.setMessage(errorMessage);
				exitRemoteServerBuilder.setNegativeButton(getResources().getString(R.string.msg_ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				exitRemoteServerBuilder.show();
			}
		});
	}

	@Override
	public void onResume() {

		super.onResume();

		// Re-enables taps on every resume, for example after returning from CameraListActivity,
		// and starts a new event thread each time.
		recordServerSelected = false;
		NuApplication.setCurrentActivity(this);
		initializeEventThread();
	}

	// When user press back button
	@Override
	public void onBackPressed() {

		// Logs out when a RemoteServer was found and otherwise disconnects; an IOException is only
		// printed, and the screen closes anyway.
		try {
			if (server != null) {
				// logout from this remote server
				server.logout(app);
			} else {
				// disconnect from the server
				if (app.serverManager != null) {
					app.serverManager.DisconnectServer();
				}
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		this.finish();
		NuApplication.popToRootActivity(-1);
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Releases the portrait lock while paused; onCreate and onConfigurationChanged apply it
		// again.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		NuApplication.setEventListActivity(null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		NuApplication.setEventListActivity(null);
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {

		super.onConfigurationChanged(configuration);
		if (android.provider.Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 0) {
			super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	/**
	 * initializes new thread for event dispatching
	 */
	protected void initializeEventThread() {
		// initializeServerEventHandleExt runs off the UI thread, using the server that onCreate
		// looked up.
		new Thread() {
			public void run() {
				server.initializeServerEventHandleExt(app);
			}

		}.start();
	}
}
