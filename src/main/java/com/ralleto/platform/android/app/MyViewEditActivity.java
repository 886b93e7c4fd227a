package com.ralleto.platform.android.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralleto.liveviewer.RemoteServer;
import com.ralleto.platform.BaseActivity;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.platform.android.R;
import com.ralleto.sdk.NpDeviceGroup;
import com.ralleto.sdk.NpDeviceGroupExt;
import com.ralleto.sdk.NpIDExt;
import com.ralleto.sdk.NpServerList;
import com.ralleto.sdk.ServerManager;
import com.ralleto.util.Toolkit;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits one My View: lists the saved servers, and under a connected CRYSTAL server its recording
 * servers. Picking a row connects that server through app.serverManagerList and opens
 * MyViewCameraListActivity, which ticks cameras into app.newMyViewInfo and its parallel lists.
 * Save stores the view in NuApplication's lists and files; Back reloads them from the files.
 * The caller prepares serverManagerList, recordServerList, cameraListInServer and
 * cameraListInRecordServer with one entry per server. Only RESULT_OK or RESULT_CANCELED is
 * returned, because ServerListActivity reads codes 1 to 3 as server changes.
 */
public class MyViewEditActivity extends BaseActivity {

	private ListView lv;
	private ListAdapter adapter;

	private String myViewName;
	private boolean myViewEdit;
	private int myViewEditIndex;

	/**
	 * One entry per row: the server index, and the recording server index or -1 for a server row.
	 */
	private List<Integer> rowServerIndex;
	private List<Integer> rowRecordingServerIndex;
	private List<String> items;
	/**
	 * One flag per entry of app.serverList: true once logged in on this screen or already logged
	 * in by the live My View. disconnectServers reads it.
	 */
	private boolean[] connected;
	/**
	 * Guards against double taps while a server is being connected.
	 */
	private boolean connecting = false;

	private NuApplication app;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (NuApplication) getApplication();

		// Without extras the name stays null and the view is treated as new.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			myViewName = bundle.getString("MyViewName");
			myViewEdit = bundle.getBoolean("MyViewEdit");
			myViewEditIndex = bundle.getInt("MyViewEditIndex");
		}
		setTitle(myViewName);

		setContentView(R.layout.record_server_listview);
		lv = (ListView) findViewById(R.id.list_view);

		rowServerIndex = new ArrayList<Integer>();
		rowRecordingServerIndex = new ArrayList<Integer>();
		items = new ArrayList<String>();
		connected = new boolean[app.serverList.size()];
		for (int i = 0; i < app.serverList.size(); i++) {
			RemoteServer server = app.serverList.get(i);
			rowServerIndex.add(i);
			rowRecordingServerIndex.add(-1);
			// Opened from a live My View: its servers are already logged in.
			connected[i] = Toolkit.loginFromMyView && server.getServerLoginMyView();
			// Connection type 1 is a P2P connection
			items.add(server.getConnectionType() == 1 ? server.getP2pServerName() : server.getName());
		}
		// The adapter shares the items list, so showRecordingServers only edits it and calls
		// notifyDataSetChanged.
		adapter = new ListAdapter(this, items);
		lv.setAdapter(adapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int serverIndex = rowServerIndex.get(position);
				int recordingServerIndex = rowRecordingServerIndex.get(position);
				// A recording server row exists only once its server is connected, so it opens the
				// camera list without a login.
				if (recordingServerIndex != -1) {
					openCameraList(serverIndex, recordingServerIndex);
					return;
				}
				// connecting is only read and written on the UI thread: set here, and cleared in
				// the runnables that ConnectThread or serverLoginFail post back.
				if (connecting)
					return;
				connecting = true;
				new ConnectThread(serverIndex).start();
			}
		});
	}

	/**
	 * Logs in to the server once, then fills its camera list, or for a CRYSTAL server its recording
	 * servers and their camera lists, which are shown as rows under it.
	 */
	private class ConnectThread extends Thread {
		private int index_;

		public ConnectThread(int index) {
			index_ = index;
		}

		@Override
		public void run() {
			// Runs off the UI thread because the login and list calls block; UI changes go back
			// through runOnUiThread.
			RemoteServer server = app.serverList.get(index_);
			ServerManager serverManager = app.serverManagerList.get(index_);
			server.setNuApplication(app);

			// Each server is logged in at most once per screen; a later tap only fetches its lists
			// again.
			if (!connected[index_]) {
				if (!Toolkit.login(serverManager, server)) {
					serverLoginFail(getResources().getString(R.string.msg_cannot_connect_server));
					return;
				}
				connected[index_] = true;
			}

			// Type 5 servers hold recording servers, each with its own camera list.
			if (server.getServerType() == 5) {
				NpServerList recordServerList = new NpServerList();
				serverManager.GetRecordingServerList(recordServerList);
				List<NpDeviceGroupExt> cameraList = new ArrayList<NpDeviceGroupExt>();
				// Camera lists are added in the order of recordServerList.m_list, so recording
				// server row i reads cameraList entry i.
				for (int i = 0; i < recordServerList.m_list.size(); i++) {
					NpDeviceGroupExt deviceGroupExt = new NpDeviceGroupExt();
					serverManager.UpdateDeviceInfo(recordServerList.m_list.get(i).m_id, new NpIDExt[0]);
					serverManager.GetCameraDeviceList(deviceGroupExt, recordServerList.m_list.get(i).m_id);
					cameraList.add(deviceGroupExt);
				}
				// set, not add: the caller must have prepared one entry per server, or this
				// throws.
				app.recordServerList.set(index_, recordServerList);
				app.cameraListInRecordServer.set(index_, cameraList);

				final List<String> names = new ArrayList<String>();
				for (int i = 0; i < recordServerList.m_list.size(); i++)
					names.add(recordServerList.m_list.get(i).m_name);
				runOnUiThread(new Runnable() {
					public void run() {
						showRecordingServers(index_, names);
						// Cleared only after the rows are in, so no tap lands on a half-built
						// list.
						connecting = false;
					}
				});
			} else {
				NpDeviceGroup cameraDeviceGroup = new NpDeviceGroup();
				serverManager.GetCameraDeviceList(cameraDeviceGroup);
				app.cameraListInServer.set(index_, cameraDeviceGroup);
				runOnUiThread(new Runnable() {
					public void run() {
						connecting = false;
						openCameraList(index_, -1);
					}
				});
			}
		}
	}

	/**
	 * Puts the recording server rows right under their server row, replacing any shown before.
	 */
	private void showRecordingServers(int serverIndex, List<String> names) {
		// The server row is the first with this index, because recording rows always follow it.
		// With servers 0, 1 and 2 and two rows shown under 0, the indexes are [0, 0, 0, 1, 2]; for
		// server 0, position is 1, and the loop removes rows 1 and 2 before the new ones go in.
		int position = rowServerIndex.indexOf(serverIndex) + 1;
		while (position < rowServerIndex.size() && rowServerIndex.get(position) == serverIndex) {
			rowServerIndex.remove(position);
			rowRecordingServerIndex.remove(position);
			items.remove(position);
		}
		for (int i = 0; i < names.size(); i++) {
			rowServerIndex.add(position + i, serverIndex);
			// The recording server index is its position in m_list and reaches
			// MyViewCameraListActivity as RecordingServerIndex.
			rowRecordingServerIndex.add(position + i, i);
			items.add(position + i, "    " + names.get(i));
		}
		adapter.notifyDataSetChanged();
	}

	private void openCameraList(int serverIndex, int recordingServerIndex) {
		Bundle b = new Bundle();
		Intent intent = new Intent(this, MyViewCameraListActivity.class);
		b.putInt("ServerIndex", serverIndex);
		b.putInt("RecordingServerIndex", recordingServerIndex);
		b.putString("MyViewName", myViewName);
		b.putBoolean("MyServerCameraChange", false);
		intent.putExtras(b);
		startActivity(intent);
	}

	public void serverLoginFail(final String errorMessage) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				connecting = false;
				AlertDialog.Builder builder = new AlertDialog.Builder(MyViewEditActivity.this);
				builder.setTitle(R.string.msg_warning);
				builder.setMessage(errorMessage);
				builder.setNegativeButton(R.string.msg_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.show();
			}
		});
	}

	/**
	 * Keeps the view in the five parallel lists: appended for a new view, replaced in place for an
	 * edited one. A view opened from a live My View is logged in again through ServerListActivity.
	 */
	private void saveMyView() {
		app.newMyViewInfo.setName(myViewName);
		// An edit replaces the entries at myViewEditIndex and keeps its default layout entry. A
		// new view is appended to all five lists, default layout included, so the lists stay the
		// same length.
		if (myViewEdit) {
			app.myViewServerInfoList.set(myViewEditIndex, app.newMyViewInfo);
			app.myViewCameraNameList.set(myViewEditIndex, app.newMyViewCameraNameList);
			app.myViewUserNameOfServerList.set(myViewEditIndex, app.newMyViewUserNameOfServerList);
			app.myViewUserNameOfManageServerList.set(myViewEditIndex, app.newMyViewUserNameOfManageServerList);
		} else {
			app.myViewServerInfoList.add(app.newMyViewInfo);
			app.myViewCameraNameList.add(app.newMyViewCameraNameList);
			app.myViewUserNameOfServerList.add(app.newMyViewUserNameOfServerList);
			app.myViewUserNameOfManageServerList.add(app.newMyViewUserNameOfManageServerList);
			app.myViewDefaultLayoutList.add(String.valueOf(5));
		}
		// All five files are written, so a later Back, which reloads from the files, keeps this
		// save.
		app.saveMyViewConfig();
		app.saveMyViewCameraNameConfig();
		app.saveMyViewUserNameOfServerConfig();
		app.saveMyViewUserNameOfManageServerConfig();
		app.saveMyViewDefaultLayoutCfg();

		disconnectServers();
		setResult(RESULT_OK);
		finish();

		// finish only schedules the close, so this still runs: the running My View is logged out
		// and marked for automatic login again.
		if (Toolkit.loginFromMyView) {
			Toolkit.autoLoginMyView = true;
			Toolkit.logoutMyView();
		}
	}

	/**
	 * Ends the logins made on this screen. A server that is part of the running My View keeps its
	 * session.
	 */
	private void disconnectServers() {
		for (int i = 0; i < connected.length; i++) {
			// Servers of the running My View stay connected so its session survives.
			if (connected[i] && !app.serverList.get(i).getServerLoginMyView())
				app.serverManagerList.get(i).DisconnectServer();
		}
	}

	@Override
	public void onBackPressed() {
		// Drops the edits by reading the lists back from the files.
		app.myViewServerInfoList = new ArrayList<>();
		app.myViewCameraNameList = new ArrayList<>();
		app.myViewUserNameOfServerList = new ArrayList<>();
		app.myViewUserNameOfManageServerList = new ArrayList<>();
		app.loadMyViewConfig();
		app.loadMyViewCameraNameConfig();
		app.loadMyViewUserNameOfServerConfig();
		app.loadMyViewUserNameOfManageServerConfig();

		disconnectServers();
		// Set before super.onBackPressed, which finishes the activity; a result set after that
		// would not be delivered.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_myview_camera_list, menu);
		if (NuApplication.packageType == NuApplication.SEAGATE_SURVEILLANCE)
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#FFFFFF")));
		else
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#333333")));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_add_btn) {
			saveMyView();
			return true;
		}
		return false;
	}

	public class ListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<String> items;

		public ListAdapter(Context context, List<String> items) {
			inflater = LayoutInflater.from(context);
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
		public View getView(int i, View view, ViewGroup viewgroup) {
			// Rows are recycled, so padding, text and size are set on every call. Padding is in
			// pixels and text size in sp.
			View _view = view;
			if (_view == null) {
				_view = inflater.inflate(R.layout.activity_pushnotification_events_item, viewgroup, false);
			}
			TextView itemTV = (TextView) _view.findViewById(R.id.item);
			itemTV.setPadding(0, 10, 0, 10);
			itemTV.setText(items.get(i));
			itemTV.setTextSize(28);
			return _view;
		}
	}
}
