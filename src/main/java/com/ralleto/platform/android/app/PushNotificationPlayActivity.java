package com.ralleto.platform.android.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.ralleto.liveviewer.RemoteServer;
import com.ralleto.liveviewer.ds.ServerInfo;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.platform.android.R;
import com.ralleto.sdk.NpDeviceGroup;
import com.ralleto.sdk.NpServerInfo;
import com.ralleto.util.Toolkit;

import java.io.IOException;
import java.util.Arrays;

/**
 * Opens the event of a push notification: finds the saved server the event came from, logs in to
 * it and plays the event's camera from the event's time in PlaybackStartActivity. Back from the
 * playback logs out and returns to the server list. In no-event-view mode only the server list is
 * opened. Callers bring it to the front again, so a new event arrives through onNewIntent too.
 */
public class PushNotificationPlayActivity extends Activity {
	/**
	 * Request code of the playback; onActivityResult ignores the result of any other request.
	 */
	private static final int REQUEST_PLAYBACK = 1;

	private NuApplication app_;
	private RemoteServer server_;
	private ProgressDialog progress_dialog_;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app_ = (NuApplication) getApplication();
		playEvent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stored so that a later getIntent returns this newest event, not the one the activity was
		// created with.
		setIntent(intent);
		playEvent(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		NuApplication.setCurrentActivity(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		app_.resetCurrentActivity(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		app_.resetCurrentActivity(this);
		// The dialog can still be showing if the activity ends before the log-in thread is done.
		if (progress_dialog_ != null && progress_dialog_.isShowing())
			progress_dialog_.dismiss();
	}

	private void playEvent(Intent intent) {
		Bundle data = intent.getExtras();
		// No extras or no-event-view mode: only the server list. CLEAR_TOP brings back a
		// ServerListActivity already in the task and closes the activities above it.
		if (data == null || data.getBoolean("NoEventViewMode")) {
			Intent i = new Intent(this, ServerListActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
			return;
		}

		// The caller's "ServerIndex" is not reliable (-1 from the alert, absent from the
		// notification), so the server is found by its id and one of the event's user names.
		final int serverIndex = findServer(data.getString("ServerId"), data.getString("UserName"));
		// An unknown server or user ends here, before any Toolkit log-in state is changed.
		if (serverIndex == -1) {
			showFailure(R.string.msg_cannot_connect_server);
			return;
		}
		final int cameraId = data.getInt("CameraId");
		// Each gives three numbers; a missing extra gives zeros, and "12:05:30" gives {12, 5, 30}.
		final int[] date = parseNumbers(data.getString("Date"));
		final int[] time = parseNumbers(data.getString("Time"));

		server_ = app_.serverList.get(serverIndex);
		// These statics are set before the log-in thread starts. loginInProgress is cleared only
		// on the UI thread, after the thread's result arrives.
		Toolkit.server = server_;
		Toolkit.loginFromPush = data.getBoolean("LoginFromPush");
		Toolkit.inEventViewMode = true;
		Toolkit.inPushNotificationPlay = true;
		Toolkit.loginInProgress = true;

		progress_dialog_ = new ProgressDialog(this);
		progress_dialog_.setMessage(getResources().getString(R.string.msg_connecting));
		progress_dialog_.setIndeterminate(true);
		// Not cancelable, so back cannot leave during log-in; the thread's result always dismisses
		// it.
		progress_dialog_.setCancelable(false);
		progress_dialog_.show();

		// Log-in does network I/O, so it runs off the UI thread, and its result is applied on the
		// UI thread.
		new Thread() {
			public void run() {
				final int message = login(serverIndex);
				// The camera list is known only after a successful log-in, so the camera is looked
				// up only then.
				final int cameraIndex = message == 0 ? findCamera(cameraId) : -1;
				runOnUiThread(new Runnable() {
					public void run() {
						progress_dialog_.dismiss();
						Toolkit.loginInProgress = false;
						if (message != 0) {
							showFailure(message);
						} else if (cameraIndex == -1) {
							showFailure(R.string.msg_no_camera_connect);
						} else {
							startPlayback(serverIndex, cameraIndex, date, time);
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Logs in like the server list's IP log-in; returns 0 or the message to show. A server that
	 * is logged in already is used as it is; the session of another server or of a My View ends
	 * first, since they share the one connection.
	 */
	private int login(int serverIndex) {
		// Reused only when this same server is logged in, not through My View, and its cameras are
		// loaded.
		if (Toolkit.islogin && !Toolkit.loginFromMyView && Toolkit.loginServerIndex == serverIndex
				&& server_.cameraSize() > 0)
			return 0;
		// There is one connection, so the current session ends first. A failed logout is only
		// logged, and log-in goes on.
		if (Toolkit.islogin) {
			try {
				if (Toolkit.loginFromMyView)
					Toolkit.logoutMyViewFromEvent();
				else if (Toolkit.loginServerIndex >= 0 && Toolkit.loginServerIndex < app_.serverList.size())
					app_.serverList.get(Toolkit.loginServerIndex).logout(app_);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Toolkit.loginFromMyView = false;
		server_.setNuApplication(app_);
		if (!Toolkit.login(app_.serverManager, server_))
			return R.string.msg_cannot_connect_server;

		// Marked logged in right after the connection succeeds, before the device lists are
		// fetched.
		server_.resetServer();
		Toolkit.islogin = true;
		server_.isLogout = false;
		Toolkit.loginServerIndex = serverIndex;
		Toolkit.currentLoggingServerId = server_.getServerId();

		NpDeviceGroup cameraDeviceGroup = new NpDeviceGroup();
		NpServerInfo serverInfo = new NpServerInfo();
		// Profile and I/O information are fetched only for these server types.
		if ((server_.getServerType() == ServerInfo.ServerTypeIsMainConsole) || (server_.getServerType() == ServerInfo.ServerTypeIsMini) || (server_.getServerType() == ServerInfo.ServerTypeIsSolo)) {
			app_.serverManager.UpdateProfileInfo();
			app_.serverManager.UpdateIODeviceInfo();
		}
		app_.serverManager.GetCameraDeviceList(cameraDeviceGroup);
		server_.setNpDeviceGroup(cameraDeviceGroup);
		app_.serverManager.GetServerInfo(serverInfo);
		server_.setServerOdmName(serverInfo.oemName);
		server_.initializeServerEventHandle(app_);
		server_.setLiveViewPlayer(app_.serverManager.CreateLiveViewPlayer());
		// False means no camera stream could be set up, which is reported as no camera to connect.
		if (!server_.initializeCameraStreamingHandle(-1, -1))
			return R.string.msg_no_camera_connect;
		return 0;
	}

	private void startPlayback(int serverIndex, int cameraIndex, int[] date, int[] time) {
		Bundle data = new Bundle();
		// date holds the year, the 1-based month and the day, as parsed.
		data.putInt("Year", date[0]);
		// PlaybackStartActivity takes a 0-based month.
		data.putInt("Month", date[1] - 1);
		data.putInt("Day", date[2]);
		data.putInt("Hour", time[0]);
		data.putInt("Minute", time[1]);
		data.putInt("Second", time[2]);
		data.putInt("ProfileIndex", 0);
		data.putInt("ServerIndex", serverIndex);
		data.putInt("CameraIndex", cameraIndex);
		data.putInt("MyViewSeverIndex", -1);
		Intent i = new Intent(this, PlaybackStartActivity.class);
		i.putExtras(data);
		// The result comes back in onActivityResult, which logs out.
		startActivityForResult(i, REQUEST_PLAYBACK);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_PLAYBACK)
			return;
		// The playback has ended: leave the event's server and go back to the server list.
		Toolkit.inPushNotificationPlay = false;
		Toolkit.inEventViewMode = false;
		// Kept in a final local for the thread, since server_ may be replaced by a newer event
		// meanwhile.
		final RemoteServer server = server_;
		new Thread() {
			public void run() {
				try {
					// Logout runs off the UI thread. A failure is only logged, and the server list
					// is shown anyway.
					server.logout(app_);
				} catch (IOException e) {
					e.printStackTrace();
				}
				runOnUiThread(new Runnable() {
					public void run() {
						// Made current again here, since onPause may have cleared it while the
						// playback was in front.
						NuApplication.setCurrentActivity(PushNotificationPlayActivity.this);
						NuApplication.popToRootActivity(-1);
						finish();
					}
				});
			}
		}.start();
	}

	private void showFailure(int message) {
		// Only the push-play flag is cleared. The toast uses the application context, so it
		// outlives the finished activity.
		Toolkit.inPushNotificationPlay = false;
		Toast.makeText(getApplicationContext(), getResources().getString(message), Toast.LENGTH_LONG).show();
		finish();
	}

	/**
	 * The index of the saved server with this id whose user (the P2P user for a P2P server) is one
	 * of the comma-separated names, or -1.
	 */
	private int findServer(String serverId, String userNames) {
		// A missing id or user list gives -1, which is shown as a server that cannot be connected.
		if (serverId == null || userNames == null)
			return -1;
		for (int i = 0; i < app_.serverList.size(); i++) {
			RemoteServer server = app_.serverList.get(i);
			// Ids must match exactly. Saved servers without an id are skipped.
			if (server.getServerId() == null || server.getServerId().compareTo(serverId) != 0)
				continue;
			// Connection type 0 compares the user name; any other type compares the P2P user name.
			String user = server.getConnectionType() == 0 ? server.getUserName() : server.getP2pUserName();
			// The names are not trimmed, so "a, b" matches "a" and " b" but not "b".
			if (Arrays.asList(userNames.split(",")).contains(user))
				return i;
		}
		return -1;
	}

	/**
	 * The index of the camera whose id is the event's camera id, or -1.
	 */
	private int findCamera(int cameraId) {
		for (int i = 0; i < server_.cameraSize(); i++) {
			// Matched on localID alone.
			if (server_.getCameraInfo(i).GetCameraNpID().localID == cameraId)
				return i;
		}
		return -1;
	}

	/**
	 * The first three numbers of a date (year, month, day) or a time (hour, minute, second),
	 * whatever the separators; missing numbers read as 0.
	 */
	private static int[] parseNumbers(String text) {
		int[] numbers = new int[3];
		if (text == null)
			return numbers;
		// Splitting on runs of non-digits drops signs and separators. A leading separator leaves
		// an empty first part, which is skipped below. A number too long for an int makes parseInt
		// throw.
		String[] parts = text.trim().split("\\D+");
		for (int i = 0, n = 0; i < parts.length && n < 3; i++) {
			if (parts[i].length() > 0)
				numbers[n++] = Integer.parseInt(parts[i]);
		}
		return numbers;
	}
}
