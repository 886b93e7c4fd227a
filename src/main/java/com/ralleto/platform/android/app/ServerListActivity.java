/*
 * Shows the saved remote servers and multi-server views as two groups of an expandable list, and
 * handles adding, editing, deleting and logging in to them. All server and view data lives in
 * shared collections on the application object and in static Toolkit fields. The activity changes
 * them, saves each change through the application's save methods, and rebuilds the list from them
 * in ResetServerListPage. Logins run on worker threads, show a progress dialog built by
 * MyAlertDialogFragment, and open the camera list or the P2P progress screen. Editor screens
 * report back through onActivityResult; deleting or re-identifying a server also withdraws its
 * push registration on a separate thread, which falls back to an HTTP request and keeps a saved
 * retry list.
 */
package com.ralleto.platform.android.app;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ParseException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.ralleto.liveviewer.MyViewServerHelper;
import com.ralleto.liveviewer.RemoteServer;
import com.ralleto.liveviewer.ServerHelper;
import com.ralleto.liveviewer.ds.EventInfo;
import com.ralleto.liveviewer.ds.MyViewCameraInfo;
import com.ralleto.liveviewer.ds.MyViewServerInfo;
import com.ralleto.liveviewer.ds.NpIDExtSerializable;
import com.ralleto.liveviewer.ds.ServerInfo;
import com.ralleto.platform.BaseActivity;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.platform.android.R;
import com.ralleto.sdk.NpDefine;
import com.ralleto.sdk.NpDeviceExt;
import com.ralleto.sdk.NpDeviceGroup;
import com.ralleto.sdk.NpDeviceGroupExt;
import com.ralleto.sdk.NpIDExt;
import com.ralleto.sdk.NpServer;
import com.ralleto.sdk.NpServerInfo;
import com.ralleto.sdk.NpServerList;
import com.ralleto.sdk.ServerManager;
import com.ralleto.util.SystemTool;
import com.ralleto.util.Toolkit;
import com.tencent.android.tpush.XGPushConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows of group 0 match app_.serverList by position, and rows of group 1 match
 * app_.myViewServerInfoList. Several per-server and per-view lists on the application object use
 * the same positions, so each add or remove here has to reach every one of those lists at the same
 * index.
 */
public class ServerListActivity extends BaseActivity {

	/**
	 * onActivityResult checks these only inside the save branch: REQUEST_ADD creates a new server,
	 * and any other code updates the one at "SelectedServerIndex". The QR scanner and the view
	 * editor are also started with REQUEST_ADD, so a save result under that code is handled as a
	 * new server.
	 */
	private static final int REQUEST_ADD = 1;
	private static final int REQUEST_EDIT = 2;
	/**
	 * Result codes that the editor screens return. They are positive, so they differ from the
	 * platform's RESULT_OK (-1) and RESULT_CANCELED (0), and a cancel reaches the default branch
	 * of onActivityResult.
	 */
	public static final int RESULT_SAVE = 1;
	public static final int RESULT_SAVE_AND_CONNECT = 2;
	public static final int RESULT_DELETE = 3;
	/**
	 * Action codes passed to OnClickServer to choose between logging in, opening the editor and
	 * asking to delete.
	 */
	private static final int BTN_CONNECT = 1;
	private static final int BTN_EDIT = 2;
	private static final int BTN_DELETE = 3;
	private static final int REQUEST_SERVER_CONNECT = 3;
	private static final int REQUEST_P2PSERVER_CONNECT = 4;
	/**
	 * Stored under "id" in MyAlertDialogFragment's arguments to choose which dialog it builds.
	 */
	private static final int DIALOG_YES_NO_DELETE_SERVER = 1;
	private static final int DIALOG_LOGINING = 2;
	/**
	 * Screen diagonal in inches above which onCreate marks the device as a tablet.
	 */
	private static final double TABLET_SCREEN_SIZE = 6.6;

	/**
	 * Request code for the camera permission prompt. Permission results arrive through the
	 * permission callback, not onActivityResult, so sharing the value 1 with REQUEST_ADD does not
	 * mix them up.
	 */
	private static final int REQUEST_CAMERA = 1;
	/**
	 * Static so that the thread started by the static RemovePushFunction can store the body of the
	 * fallback HTTP reply here.
	 */
	private static String replyString_ = "";

	/**
	 * Set to true by the view-login thread once any server of a view logs in, and read after its
	 * loop to choose the outcome. No code in this class sets it back to false.
	 */
	private boolean connect_success_ = false;
	/**
	 * Sent to the camera list as "Index" after a view login; no code in this class assigns it
	 * after this initializer.
	 */
	private int server_index_ = -1;
	private ExpandableAdapter view_adapter_ = null;
	/**
	 * Name fields for the view dialogs. my_view_name_ is the first field shown; after an
	 * empty-name warning the dialog is shown again with text_input_in_dialog_ instead, so the Next
	 * handlers accept text from either one.
	 */
	private EditText text_input_in_dialog_ = null;
	private EditText my_view_name_ = null;
	private Context context_;
	private NuApplication app_;
	private AlertDialog.Builder my_view_alert_dialog_;
	/**
	 * Row data for the adapter. expandable_list_view_ holds the server rows at index 0 and the
	 * view rows at index 1. The adapter reads only their sizes, so they must have as many entries
	 * as app_.serverList and app_.myViewServerInfoList.
	 */
	private List<Map<String, String>> my_view_list_view_ = new ArrayList<Map<String, String>>();
	private List<Map<String, String>> my_server_list_view_ = new ArrayList<Map<String, String>>();
	private List<List<Map<String, String>>> expandable_list_view_ = new ArrayList<List<Map<String, String>>>();
	/**
	 * Refreshed on every resume. RemovePushFunction uses it to choose between the FCM token and
	 * the XG push token, and to pick the platform value it sends when unregistering.
	 */
	private boolean is_support_gcm_ = false;
	private static String[] PERMISSIONS_CAMERA = {
			android.Manifest.permission.CAMERA
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When Google Play services is missing or out of date, the user is prompted to fix it, but
		// the activity carries on either way.
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		int result = googleAPI.isGooglePlayServicesAvailable(this);
		if (result != ConnectionResult.SUCCESS) {
			googleAPI.makeGooglePlayServicesAvailable(this);
		}

		// When the system auto-rotate setting is off, the screen is locked to portrait; onPause
		// clears the lock and onConfigurationChanged applies it again.
		int accelerationRotation = android.provider.Settings.System.getInt(
				this.getContentResolver(),
				Settings.System.ACCELEROMETER_ROTATION, 0);
		if (accelerationRotation == 0)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// A data URI on the launching intent, such as a scanned link, is kept in
		// Toolkit.qrCodeUri. onResume decodes it, clears it and shows the QR login prompt.
		Intent it=getIntent();
		if(it.getData()!=null){
			Toolkit.qrCodeUri=it.getData();

		}
		setContentView(R.layout.server_list_view);
		// A retry thread left running from an earlier view login would otherwise keep working on
		// the shared server lists that this launch is about to reset.
		if(Toolkit.retryUnLoginServerThread!=null) {
			Toolkit.retryUnLoginServerThread.interrupt();
			Toolkit.retryUnLoginServerThread = null;
		}
		// These static references let Toolkit and other screens reach this activity and the
		// application without being passed a context.
		context_ = this;
		Toolkit.currentActivity = this;
		app_ = (NuApplication) getApplication();
		Toolkit.nuApp = app_;

		// Get insall count from preference
		SharedPreferences pref = getSharedPreferences("Preference", MODE_PRIVATE);
		// The counter holds the highest numeric server ID handed out so far. It is 0 only before
		// any server has been saved, so SetDefaultServerID runs on that first pass to add the
		// built-in entry and number the existing servers.
		int installCounts = pref.getInt("ServerCountFromInstall", 0);
		if (installCounts == 0)
			SetDefaultServerID();


		// The diagonal comes from the pixel count divided by pixels per inch on each axis. For
		// example, 1080 x 1920 pixels at 440 dpi gives 2.45 and 4.36 inches, a diagonal of about
		// 5.0; that is below 6.6, so the device type is left unchanged.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		double x = Math.pow(metrics.widthPixels / metrics.xdpi, 2);
		double y = Math.pow(metrics.heightPixels / metrics.ydpi, 2);
		double screenSize = Math.sqrt(x + y);
		if (screenSize > TABLET_SCREEN_SIZE) {
			Toolkit.deviceType = Toolkit.Device_Is_Tablet;
		}

		Bundle b = getIntent().getExtras();
		if (b != null) {
			// getInt returns 0 for a missing key, so only a positive code shows a warning.
			int errorCode = b.getInt("Errorcode");
			if (errorCode > 0) {
				ShowErrorInfo(errorCode);
			}

			// Open the server editor for the server passed in by its 1-based index
			int editServerIndex = b.getInt("EditServerInfo");
			// A missing key reads as 0, so the index is 1-based: a value of 2 edits
			// serverList.get(1). The position is also saved on this activity's own intent, because
			// onActivityResult reads "SelectedServerIndex" from there to know which server the
			// editor's result belongs to.
			if (editServerIndex > 0) {
				RemoteServer server = app_.serverList.get(editServerIndex - 1);
				Intent i = new Intent(this, ServerEditActivity.class);
				Bundle data = new Bundle();
				getIntent().putExtra("SelectedServerIndex", app_.serverList.indexOf(server));
				data.putBoolean("ServerEdit", true);
				data.putString("ServerName", server.getName());
				data.putString("ServerAddress", server.getHost());
				data.putInt("Port", server.getPort());
				data.putInt("PlaybackPort", server.getPlaybackPort());
				data.putString("UserName", server.getUserName());
				data.putString("Password", server.getPassword());
				data.putInt("ConnectionType", server.getConnectionType());

				data.putString("P2pServerName", server.getP2pServerName());
				data.putString("P2pServerId", server.getP2pServerId());
				data.putString("P2pUserName", server.getP2pUserName());
				data.putString("P2pUserPasswd", server.getP2pUserPasswd());
				data.putInt("SelectedServerIndex", app_.serverList.indexOf(server));
				i.putExtras(data);
				startActivityForResult(i, REQUEST_EDIT);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The list is rebuilt on every resume so that servers and views changed elsewhere show up.
		Toolkit.init();

		NuApplication.setCurrentActivity(this);
		ResetServerListPage();

		// Cleared first; only the automatic view-login branch sets it back, just before
		// LoginMyView.
		Toolkit.loginFromMyView = false;
		is_support_gcm_ = Toolkit.isSupportGCM(this);

		// At most one pending action runs per resume, in this order: automatic login to the
		// current view, the P2P QR login prompt, a QR link from the launch intent, a QR-started
		// add, a login to a remembered server, and otherwise another try at any pending push
		// unregistrations.
		if (Toolkit.autoLoginMyView) {

			Toolkit.myViewUnLoginServerList = new ArrayList<RemoteServer>();
			Toolkit.retryLoginMsgTypeList = new ArrayList<Integer>();

			try {
				// Waits a second, then polls every 20 ms until every server's isLogout flag is
				// false. This lets a logout still running elsewhere finish before InitDataStruct
				// replaces the shared lists and logins start.
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			for (int i = 0; i < app_.serverList.size(); i++) {
				while(app_.serverList.get(i).isLogout == true) {
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			// InitDataStruct must run first because the login thread fills the per-server lists it
			// recreates. Group 1 is the view group, so LoginMyView treats the index as a view
			// position.
			InitDataStruct();
			Toolkit.loginFromMyView = true;
			LoginMyView(1, Toolkit.currentMyViewIndex);
			Toolkit.autoLoginMyView = false;
		} else if (Toolkit.autoLoginP2P) {
			Toolkit.autoLoginP2P = false;
			QrcodeLoginAlert();
		} else if(Toolkit.qrCodeUri!=null){
			// The URI is cleared before parsing so that a later resume cannot process it twice. A
			// null decode result means nothing usable was found, and no prompt is shown.
			String decode=Toolkit.qrCodeDecodeBase64(Toolkit.qrCodeUri.toString());
			Toolkit.qrCodeUri=null;
			if(decode!=null){
				Toolkit.qrCodeMsgParser(this,decode);
				QrcodeLoginAlert();
			}
		} else if(Toolkit.qrCodeAddServer){
			Toolkit.qrCodeAddServer=false;
			// The launch extras, which carry the scanned server settings, are passed unchanged to
			// the editor. FLAG_ACTIVITY_NO_HISTORY keeps the editor off the back stack once the
			// user leaves it.
			Bundle b = getIntent().getExtras();
			Intent i = new Intent(context_, ServerEditActivity.class);
			i.putExtras(b);
			i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivityForResult(i, REQUEST_ADD);

		} else if (Toolkit.myServerSelectedServerIndex != -1 && Toolkit.myServerSelectedCameraIndex != -1){
			for (int i = 0; i < app_.serverList.size(); i++) {
				while(app_.serverList.get(i).isLogout == true) {
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			Login(app_.serverList.get(Toolkit.myServerSelectedServerIndex));
			Toolkit.myServerSelectedServerIndex = -1;
		} else {
			// Each entry in app_.pushNotifyUnRegServerList gets another unregistration attempt; an
			// entry leaves the list only when an attempt succeeds.
			UnRegisterPushNotificationThread();
		}

		// Default layouts are reloaded on every resume, after any login has been started, because
		// the add, edit and delete paths in this class rewrite and save them.
		app_.loadServerDefaultLayoutCfg();
		app_.loadMyViewDefaultLayoutCfg();

		// Saved account credentials are read only when neither is set yet. The account menu item
		// uses them to decide between CheckLogin and the login screen.
		if (Toolkit.emailSetting == null && Toolkit.passwordSetting == null) {
			Toolkit.readData(context_);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	public void onPause() {
		super.onPause();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unless popToRootView is set, the whole process ends when this activity is destroyed. The
		// flag is reset here, so it covers only one destroy.
		if (!NuApplication.popToRootView) {
			System.exit(0);
		} else {
			NuApplication.popToRootView = false;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Applies the same portrait lock as onCreate after each configuration change while
		// auto-rotate is off.
		int accelerationRotation = android.provider.Settings.System.getInt(
				this.getContentResolver(),
				Settings.System.ACCELEROMETER_ROTATION, 0);
		if (accelerationRotation == 0)
			super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch(item.getItemId()) {
			case R.id.menu_user_btn:{
				// When both saved credentials are present, they are checked against the account
				// service before the account screen opens; otherwise the user goes straight to the
				// login screen.
				if(Toolkit.emailSetting != null && Toolkit.passwordSetting != null){
					CheckLogin(Toolkit.emailSetting, Toolkit.passwordSetting);
				}else{
					Intent i = new Intent(this, LoginActivity.class);
					startActivity(i);
				}
				break;
			}
			default:
				// Unhandled items return false without calling the superclass.
				result = false;
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The switch is on the result code. The request code matters only inside the save branch,
		// where it separates adding from editing.
		switch (resultCode) {
			case RESULT_DELETE:
				if (data != null){
					Bundle extras = data.getExtras();
					if (extras != null){
						// "ServerIndex" is a 0-based position in app_.serverList, so group 0 is
						// passed to delete a server rather than a view.
						DeleteServer(0, extras.getInt("ServerIndex"));
						view_adapter_.notifyDataSetChanged();
					}
				}
				break;
			case RESULT_SAVE:
			case RESULT_SAVE_AND_CONNECT: {
				if (data != null) {
					Bundle extras = data.getExtras();
					if (extras != null) {
						// Missing string extras read as null and missing int extras as 0, so any
						// key the editor leaves out falls back to those values.
						int selectedServerIndex = 0;
						String deleteServerID = null;
						int deleteServerType = -1;
						RemoteServer server = null;
						String serverName = extras.getString("ServerName");
						String serverAddress = extras.getString("ServerAddress");
						int port = extras.getInt("Port");
						int playbackPort = extras.getInt("PlaybackPort");
						String userName = extras.getString("UserName");
						String password = extras.getString("Password");
						int connectType = extras.getInt("ConnectionType");

						String p2pServerName = extras.getString("P2pServerName");
						String p2pServerId = extras.getString("P2pServerId");
						String p2pUserName = extras.getString("P2pUserName");
						String p2pUserPasswd = extras.getString("P2pUserPasswd");

						SharedPreferences pref = getSharedPreferences("Preference", MODE_PRIVATE);
						// Each new server takes the next counter value as its ID: with a stored
						// count of 4, the counter becomes 5 and the server's ID is "5". commit
						// writes synchronously, so the number is stored before it is used.
						if (requestCode == REQUEST_ADD) {
							int installCount = pref.getInt("ServerCountFromInstall", 0);
							pref.edit().putInt("ServerCountFromInstall", ++installCount).commit();
							server = new RemoteServer();
							getIntent().putExtra("SelectedServerIndex", app_.serverList.indexOf(server));
							// New servers start with push notifications on and server type 0. For
							// IP servers, LoginIp may later replace the ID and type with what the
							// server reports.
							server.setServerInfo(serverName, serverAddress, port, playbackPort, userName,
									password, connectType, p2pServerName, p2pServerId,	p2pUserName, p2pUserPasswd,
									true, Integer.toString(installCount), 0);
							// The row and the server are both added at the end, so the row's
							// position still matches the server's index in app_.serverList.
							AddServerView(server);
							server.setNuApplication(app_);
							// serverDefaultLayoutList runs parallel to app_.serverList: adding a
							// server appends "5", changing a server's identity resets its position
							// to "5", and DeleteServer removes the position.
							app_.serverList.add(server);

							// Add default layout in the list
							app_.serverDefaultLayoutList.add(String.valueOf(5));
							app_.saveServerDefaultLayoutCfg();
						}
						else {
							// OnClickServer or onCreate put this index on the activity's own
							// intent when they opened the editor; 0 is the fallback if it is
							// missing.
							selectedServerIndex = getIntent().getIntExtra("SelectedServerIndex", 0);
							server = app_.serverList.get(selectedServerIndex);
							boolean pushNotificationEnable = server.getPushNotificationEnable();
							// A copy of the settings as they were before the edit. It is used to
							// withdraw push registration and stored events under the old host,
							// user and ID once the live object starts changing.
							RemoteServer tempServer = new RemoteServer();
							tempServer.setServerInfo(server.getName(), server.getHost(), server.getPort(),
									server.getPlaybackPort(), server.getUserName(), server.getPassword(),
									server.getConnectionType(), server.getP2pServerName(), server.getP2pServerId(),
									server.getP2pUserName(), server.getP2pUserPasswd(), true, server.getServerId(), server.getServerType());
							// Changing the host, user name or port makes the entry a different
							// server. It is removed from every view, and for server types 1, 3 and
							// 4 its push registration and events are withdrawn. It then gets a new
							// numeric ID and type 0, and its layout goes back to "5". Changing
							// only the name, password or playback port keeps the ID.
							if (server.getConnectionType() == 0) {  // Connect from IP
								// Delete the Server ID
								if (!server.getHost().equals(serverAddress) || !server.getUserName().equals(userName) ||
										server.getPort() != port) {
									deleteServerID = server.getServerId();
									deleteServerType = server.getServerType();
									DeleteMyViewOfServer(0, selectedServerIndex);
									if (deleteServerID != null &&
											(deleteServerType == 1 ||
													deleteServerType == 3 ||
													deleteServerType == 4)) {
										// In this case the re-identified server starts with push
										// enabled again, because setServerInfo below receives this
										// value.
										pushNotificationEnable = true;
										if (server.getPushNotificationEnable()) {
											RemovePushFunction(this, app_, is_support_gcm_, tempServer, false);
										}
										DeleteServerEvent(tempServer);
									}
									// Get insall count from preference
									int installCount = pref.getInt("ServerCountFromInstall", 0);
									// Uses the same counter as new servers: with a stored count of
									// 6, the edited server's new ID is "7".
									pref.edit().putInt("ServerCountFromInstall", ++installCount).commit();
									server.setServerId(Integer.toString(installCount));
									server.setServerType(0);

									// Reset default layout in the list
									app_.serverDefaultLayoutList.set(selectedServerIndex, String.valueOf(5));
									app_.saveServerDefaultLayoutCfg();
								}
							}
							else {
								// For P2P entries the identity is the P2P server ID together with
								// the P2P user name. Changing either one triggers the same cleanup
								// as for an IP server.
								if (!server.getP2pServerId().equals(p2pServerId) || !server.getP2pUserName().equals(p2pUserName)) {
									deleteServerID = server.getServerId();
									deleteServerType = server.getServerType();
									DeleteMyViewOfServer(0, getIntent().getIntExtra("SelectedServerIndex", 0));
									if (deleteServerID != null &&
											(deleteServerType == 1 ||
													deleteServerType == 3 ||
													deleteServerType == 4)) {
										pushNotificationEnable = true;
										if (server.getPushNotificationEnable()) {
											RemovePushFunction(this, app_, is_support_gcm_, tempServer, false);
										}
										DeleteServerEvent(tempServer);
									}
									// Get insall count from preference
									int installCount = pref.getInt("ServerCountFromInstall", 0);
									pref.edit().putInt("ServerCountFromInstall", ++installCount).commit();
									server.setServerId(Integer.toString(installCount));
									server.setServerType(0);

									// Reset default layout in the list
									app_.serverDefaultLayoutList.set(selectedServerIndex, String.valueOf(5));
									app_.saveServerDefaultLayoutCfg();
								}
							}
							// Applied last, so the edited fields land on the live object together
							// with the ID and type that may just have been reset.
							server.setServerInfo(serverName, serverAddress, port, playbackPort, userName, password,
									connectType, p2pServerName, p2pServerId,	p2pUserName, p2pUserPasswd,
									pushNotificationEnable, server.getServerId(), server.getServerType());
						}
						// The config is saved for both save results; only RESULT_SAVE_AND_CONNECT
						// then logs in, which starts a LoginThread.
						if (server != null) {
							app_.saveConfig();
							if (resultCode == RESULT_SAVE_AND_CONNECT)
								Login(server);
						}

						view_adapter_.notifyDataSetChanged();
					}
				}
			}
			break;
			default:
				// Any other result, including a cancel, closes this screen when no servers exist,
				// as when the editor opened for the first server is left without saving.
				if (app_.serverList.size() == 0)
					finish();
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt each time it is prepared, so it is cleared first to avoid duplicate
		// items. The untitled submenu becomes the overflow button that holds Add, QR Code where
		// offered, and Info.
		menu.clear();
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.menu_server_list, menu);

		SubMenu subMenu = menu.addSubMenu("");
		if (NuApplication.packageType == NuApplication.SEAGATE_SURVEILLANCE) {
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#FFFFFF")));
		} else {
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#333333")));
		}

		// The account button stays visible for only two package types.
		if ((NuApplication.packageType != NuApplication.NUUO_IVIEWER) &&
				(NuApplication.packageType != NuApplication.NOLOGO_ISECURITY)) {
			menu.findItem(R.id.menu_user_btn).setVisible(false);
		}

		subMenu.add("Add")
				.setIcon(R.drawable.add_normal)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
// ############################################################ Add a new server or a new View
						if (app_.serverList.size() > 0) {
							// A view draws on servers that already exist, so the choice between
							// adding a server and adding a view is offered only when servers
							// exist. Otherwise the server editor opens directly.
							final CharSequence[] items = { getResources().getString(R.string.my_view_add_server),
									getResources().getString(R.string.my_view_add_view)};
							final AlertDialog.Builder alert = new AlertDialog.Builder(ServerListActivity.this);
							alert.setTitle(R.string.my_view_add_new_titile);
							alert.setNegativeButton((getResources().getString(R.string.msg_cancel)),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int i) {
										}
									});
							alert.setItems(items, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int position) {
									switch(position) {
										case 0: {
											Intent i = new Intent(context_, ServerEditActivity.class);
											startActivityForResult(i, REQUEST_ADD);
											break;
										}
										case 1: {
											MyViewAddDialog(alert);
											break;
										}
									}
								}
							});

							alert.create();
							alert.show();
						} else {
							Intent i = new Intent(context_, ServerEditActivity.class);
							startActivityForResult(i, REQUEST_ADD);
						}
						// Returning false lets the platform carry on with its own handling of the
						// click.
						return false;
					}
				});

		if (NuApplication.packageType == NuApplication.NUUO_IVIEWER ||
				NuApplication.packageType == NuApplication.NOLOGO_ISECURITY ||
						NuApplication.packageType == NuApplication.ZAVIO_CAMGRABA) {
			subMenu.add("QR Code")
					.setIcon(R.drawable.qr_code_48x48_nor)
					.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

						@Override
						public boolean onMenuItemClick(MenuItem item) {
							// This only requests the permission; the scanner starts at once with
							// REQUEST_ADD, so whatever it returns is handled as adding a server.
							VerifyCameraPermission();
							Intent i = new Intent(ServerListActivity.this, ScannerActivity.class);
							i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
							startActivityForResult(i, REQUEST_ADD);
							return false;
						}
					});
		}



		subMenu.add("Info")
				.setIcon(android.R.drawable.ic_menu_info_details)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						try {
							ShowSwInfo();
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
						return false;
					}
				});
		MenuItem subMenuItem = subMenu.getItem();
		subMenuItem.setIcon(R.drawable.abc_ic_menu_moreoverflow_mtrl_alpha);
		subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Item ID 0 is Edit and 1 is Delete, as created in ResetServerListPage. The built-in first
		// entry gets only a Delete item, whose ID is 0, so the first branch below turns it into a
		// deletion instead of an edit.
		ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo) item.getMenuInfo();
		View targetView = info.targetView;
		long packedPosition = info.packedPosition;
		int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
		int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);

		// For this package type the first server row has no actions, matching the context-menu
		// listener, which shows no menu for that row.
		if ((NuApplication.packageType == NuApplication.EZWATCH_EZWATCH) &&
				(groupPosition == 0) && (childPosition == 0)) {
			return false;
		}

		// The built-in entry is recognised as row 0 of group 0 with the ID "1" for one package
		// type and "0" for two others, the IDs that SetDefaultServerID gives it.
		if (((groupPosition == 0) && (childPosition == 0)) &&
				(((NuApplication.packageType == NuApplication.NUUO_IVIEWER) && (app_.serverList.get(0).getServerId().compareTo("1") == 0)) ||
				 ((NuApplication.packageType == NuApplication.NOLOGO_ISECURITY) && (app_.serverList.get(0).getServerId().compareTo("0") == 0)) ||
				 ((NuApplication.packageType == NuApplication.NORTH_AMERICA_CABLE_STEVS) && (app_.serverList.get(0).getServerId().compareTo("0") == 0)))) {
			if (groupPosition == 0 && childPosition == 0) {
				OnClickServer(targetView, BTN_DELETE, groupPosition, childPosition);
				view_adapter_.notifyDataSetChanged();
			}
		}
		else if (item.getItemId() == 0) {
			OnClickServer(targetView, BTN_EDIT, groupPosition, childPosition);
			view_adapter_.notifyDataSetChanged();
		}
		else {
			OnClickServer(targetView, BTN_DELETE, groupPosition, childPosition);
			view_adapter_.notifyDataSetChanged();
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Posts the e-mail and password with Volley and acts on the JSON "error" flag. False opens the
	 * account screen; true, unparsable JSON or any network error opens the login screen with
	 * "LoginFail" set. Volley delivers both callbacks on the main thread, so the activities can be
	 * started directly from them.
	 */
	private void CheckLogin(final String email, final String password) {
// Tag used to cancel the request
		String tag_string_req = "req_login";

		StringRequest strReq = new StringRequest(Request.Method.POST, "https://accounts.example/UserAccount/login.php", new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				try {
					JSONObject jObj = new JSONObject(response);
					// getBoolean throws JSONException when the key is missing, so a reply without
					// the key also ends in the login-failed path.
					boolean error = jObj.getBoolean("error");

					if (!error) {
						// Launch user account activity
						Intent intent = new Intent(getApplicationContext(), UserAccountActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						startActivity(intent);
					}
					else {
						// Error in login
						Intent intent = new Intent(ServerListActivity.this, LoginActivity.class);
						Bundle data = new Bundle();
						data.putBoolean("LoginFail", true);
						intent.putExtras(data);
						startActivity(intent);
					}
				}
				catch (JSONException e) {
					// JSON error
					Intent intent = new Intent(ServerListActivity.this, LoginActivity.class);
					Bundle data = new Bundle();
					data.putBoolean("LoginFail", true);
					intent.putExtras(data);
					startActivity(intent);
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Intent intent = new Intent(ServerListActivity.this, LoginActivity.class);
				Bundle data = new Bundle();
				data.putBoolean("LoginFail", true);
				intent.putExtras(data);
				startActivity(intent);
			}
		}){

			@Override
			protected Map<String, String> getParams() {
// Posting parameters to login url
				Map<String, String> params = new HashMap<String, String>();
				params.put("email", email);
				params.put("password", password);

				return params;
			}
		};

// Adding request to request queue
		app_.addToRequestQueue(strReq, tag_string_req);
	}

	/**
	 * The message depends on whether the QR data matched an existing server. The dialog cannot be
	 * cancelled, so OK is the only way out; OK logs in to the server Toolkit prepared, if there is
	 * one, and resets qrcodeLogin to -1.
	 */
	private void QrcodeLoginAlert(){
		String existing_content="";
		String new_content="";

		if(Toolkit.qrcodeLogin==Toolkit.Qrcode_Login_Duplicated_Server){
			existing_content = getString(R.string.msg_qrcode_existing_server);
		}else{
			new_content = getString(R.string.msg_qrcode_new_server);
		}

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.msg_warning);
		alertDialogBuilder.setIcon(0);
		alertDialogBuilder.setCancelable(false);

		alertDialogBuilder.setMessage(Toolkit.qrcodeLogin == Toolkit.Qrcode_Login_Duplicated_Server ? existing_content : new_content);
		alertDialogBuilder.setPositiveButton(R.string.msg_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				if(Toolkit.autoLoginP2PServer!=null){
					Login(Toolkit.autoLoginP2PServer);
				}
				Toolkit.qrcodeLogin=-1;
			}
		});

		alertDialogBuilder.show();

	}

	/**
	 * Asks for a view name before opening the view editor. The button roles are swapped: Next is
	 * the negative button and Cancel the positive one, and Cancel reopens the add chooser passed
	 * in as alert. An empty name shows a warning, and its OK shows the same builder again with a
	 * new text field.
	 */
	private void MyViewAddDialog(final AlertDialog.Builder alert) {
		my_view_alert_dialog_ = new AlertDialog.Builder(this);
		my_view_alert_dialog_.setTitle(R.string.my_view);
		my_view_alert_dialog_.setMessage(R.string.my_view_input_name_titile);

		my_view_name_ = new EditText(this);
		text_input_in_dialog_ = new EditText(this);
		my_view_alert_dialog_.setView(my_view_name_);

// ############################################################ Next for confirming the my view name
		my_view_alert_dialog_.setNegativeButton(R.string.msg_next, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int position) {
				// Either field may hold the name, because the warning swaps the dialog's input for
				// text_input_in_dialog_ while the first field keeps the text typed earlier.
				if(my_view_name_.getText().length() > 0 || text_input_in_dialog_.getText().length() > 0) {
					// InitDataStruct resets the shared view state. The loops then append one
					// ServerManager per server, plus an empty record list, device group and group
					// list per server, for the view editor to fill.
					InitDataStruct();

					for(int i = 0; i < app_.serverList.size(); i++) {
						ServerManager serverManager = new ServerManager();
						app_.serverManagerList.add(serverManager);
					}

					for(RemoteServer remoteServer : app_.serverList) {
						NpServerList npServerList = new NpServerList();
						NpDeviceGroup npDeviceGroup = new NpDeviceGroup();
						ArrayList<NpDeviceGroupExt> npDeviceGroupExtList = new ArrayList<NpDeviceGroupExt>();

						app_.recordServerList.add(npServerList);
						app_.cameraListInServer.add(npDeviceGroup);
						app_.cameraListInRecordServer.add(npDeviceGroupExtList);
					}
					Bundle data = new Bundle();
					Intent i = new Intent(context_, MyViewEditActivity.class);
					if (my_view_name_.getText().length() > 0)
						data.putString("MyViewName", my_view_name_.getText().toString());
					else
						data.putString("MyViewName", text_input_in_dialog_.getText().toString());
					data.putBoolean("MyViewEdit", false);
					i.putExtras(data);

					startActivityForResult(i, REQUEST_ADD);
				}
				else {
// Alert dialog
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ServerListActivity.this);
					alertDialogBuilder.setTitle(R.string.msg_warning);
					alertDialogBuilder.setMessage(R.string.my_view_input_name_empty_alert);
					alertDialogBuilder.setCancelable(false);
					alertDialogBuilder.setPositiveButton(R.string.msg_ok,new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// A new field is used on each retry, because a view still attached to
							// the earlier dialog cannot be added to a new one.
							text_input_in_dialog_ = new EditText(ServerListActivity.this);
							my_view_alert_dialog_.setView(text_input_in_dialog_);
							my_view_alert_dialog_.create();
							my_view_alert_dialog_.show();
						}
					});
					alertDialogBuilder.show();
				}
			}
		});

// ############################################################ Cancel
		my_view_alert_dialog_.setPositiveButton(R.string.msg_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				alert.show();
			}
		});
		my_view_alert_dialog_.create();
		my_view_alert_dialog_.show();
	}

	/**
	 * Replaces every shared view-related collection on the application object with a new empty
	 * one. This includes one empty record-server list, device group and group list per server, in
	 * serverList order. It then reloads the saved views, camera names and user names. Anything
	 * still holding the old lists keeps the old objects, so callers run this before a login or
	 * edit pass rather than in the middle of one.
	 */
	private void InitDataStruct() {
		Toolkit.myViewUnLoginServerList = new ArrayList<RemoteServer>();
		Toolkit.retryLoginMsgTypeList = new ArrayList<Integer>();
		app_.recordServerList = new ArrayList<NpServerList>();
		app_.cameraListInRecordServer = new ArrayList<List<NpDeviceGroupExt>>();
		app_.cameraListInServer = new ArrayList<NpDeviceGroup>();

		for(RemoteServer remoteServer : app_.serverList) {
			NpServerList npServerList = new NpServerList();
			NpDeviceGroup npDeviceGroup = new NpDeviceGroup();
			ArrayList<NpDeviceGroupExt> npDeviceGroupExtList = new ArrayList<NpDeviceGroupExt>();

			app_.recordServerList.add(npServerList);
			app_.cameraListInServer.add(npDeviceGroup);
			app_.cameraListInRecordServer.add(npDeviceGroupExtList);
		}

		app_.serverManagerList = new ArrayList<ServerManager>();
		app_.serverManager= new ServerManager();
		app_.myViewServerInfoList = new ArrayList<MyViewServerInfo>();
		app_.newMyViewInfo = new MyViewServerInfo();
		app_.myViewCameraNameList = new ArrayList<List<String>>();
		app_.newMyViewCameraNameList = new ArrayList<String>();
		app_.myViewUserNameOfServerList = new ArrayList<List<String>>();
		app_.newMyViewUserNameOfServerList = new ArrayList<String>();
		app_.newMyViewUserNameOfManageServerList = new ArrayList<String>();
		app_.myViewUserNameOfManageServerList = new ArrayList<List<String>>();
		app_.myViewCameraUserNameOfServer = new ArrayList<String>();
		app_.loadMyViewConfig();
		app_.loadMyViewCameraNameConfig();
		app_.loadMyViewUserNameOfServerConfig();
		app_.loadMyViewUserNameOfManageServerConfig();
	}

	/**
	 * Runs only when the saved counter is 0. It builds a new server list that, for four package
	 * types, starts with a built-in entry, then copies the existing servers and numbers those
	 * without an ID from the counter. Example: with the built-in entry the counter starts at 1,
	 * two unnumbered servers get "2" and "3", and 3 is saved; without it they get "1" and "2".
	 * Servers that already have an ID keep it and are not counted.
	 */
	private void SetDefaultServerID() {
		SharedPreferences pref = getSharedPreferences("Preference", MODE_PRIVATE);
		String serverID = null;
		int installCount = 0;
		List<RemoteServer> serverList = new ArrayList<RemoteServer>();

		// All four types get a single entry with connection type 0, push enabled, type 0 and no
		// P2P settings; only its name, address, credentials and ports differ.
		if ((NuApplication.packageType == NuApplication.NUUO_IVIEWER) ||
				(NuApplication.packageType == NuApplication.NOLOGO_ISECURITY) ||
				(NuApplication.packageType == NuApplication.NORTH_AMERICA_CABLE_STEVS) ||
				(NuApplication.packageType == NuApplication.EZWATCH_EZWATCH)) {
			String name = null;
			String address = null;
			String userName = null;
			String password = null;
			int port = 0;
			int playbackPort = 0;

			if ((NuApplication.packageType == NuApplication.NUUO_IVIEWER) ||
					(NuApplication.packageType == NuApplication.NOLOGO_ISECURITY)) {
				name = "Demo Server";
				address = "demo-site.example";
				if (NuApplication.packageType == NuApplication.NUUO_IVIEWER) {
					name = "Demo Server";
					address = "demo-site.example";
				}
				else if (NuApplication.packageType == NuApplication.NOLOGO_ISECURITY)
					address = "203.0.113.10";
				userName = "admin";
				password = "<DEMO_PASSWORD>";
				port = 5566;
				playbackPort = 5567;
			}
			else if (NuApplication.packageType == NuApplication.NORTH_AMERICA_CABLE_STEVS) {
				name = "Demo Server";
				address = "demo-partner.example";
				userName = "demo";
				password = "<DEMO_PASSWORD>";
				port = 5150;
				playbackPort = 5160;
			}
			else if (NuApplication.packageType == NuApplication.EZWATCH_EZWATCH) {
				name = "EZwatch Demo";
				address = "demo-watch.example";
				userName = "demo";
				password = "<DEMO_PASSWORD>";
				port = 5150;
				playbackPort = 5150;
			}

			RemoteServer server = new RemoteServer();
			installCount = 1;
			// The built-in entry's ID, "1" for this package type and "0" for the others, is what
			// the context menu and LoginIp check to recognise it.
			if (NuApplication.packageType == NuApplication.NUUO_IVIEWER)
				server.setServerInfo(name, address, port, playbackPort, userName, password, 0, null, null, null, null, true, "1", 0);
			else
				server.setServerInfo(name, address, port, playbackPort, userName, password, 0, null, null, null, null, true, "0", 0);
			serverList.add(server);
		}

		for(int i = 0; i < app_.serverList.size(); i++) {
			RemoteServer server = app_.serverList.get(i);

			// For this package type the existing first entry is not copied, so the newly built
			// entry takes position 0 in its place.
			if ((NuApplication.packageType == NuApplication.EZWATCH_EZWATCH) &&
					(i == 0)) {
				continue;
			}
			else {
				if (server.getServerId() == null) {
					serverID = Integer.toString(++installCount);
					server.setServerId(serverID);
				}
				serverList.add(server);
			}
		}
		// The old list object is replaced as a whole and then saved. The counter is written so
		// that later additions continue from the highest number given here.
		app_.serverList = serverList;
		app_.saveConfig();
// Record the count of installation
		pref.edit().putInt("ServerCountFromInstall", installCount).commit();
	}

	/**
	 * Rebuilds the list from app_.serverList and app_.myViewServerInfoList, with new row lists, a
	 * new adapter and new listeners on every call. Code that has changed those lists calls it to
	 * bring rows and positions back in line.
	 */
	private void ResetServerListPage() {
		expandable_list_view_ = new ArrayList<List<Map<String, String>>>();
		my_view_list_view_ = new ArrayList<Map<String, String>>();
		my_server_list_view_ = new ArrayList<Map<String, String>>();

		ExpandableListView listView = (ExpandableListView) findViewById(R.id.mExpandableListView);
		List<Map<String, String> > groupData = new ArrayList<Map<String, String>>();
		Map<String, String> myServer = new HashMap<String, String>();
		myServer.put("group", "    " + getResources().getString(R.string.my_server));
		Map<String, String> myView = new HashMap<String, String>();
		groupData.add(myServer);
		// For one package type the view header is left out until at least one server exists. The
		// view row list is still added below, but the adapter counts groups from groupData, so
		// those rows are not shown.
		if ((NuApplication.packageType != NuApplication.SEAGATE_SURVEILLANCE) ||
				(app_.serverList.size() != 0)) {
			myView.put("group", "    " + getResources().getString(R.string.my_view));
			groupData.add(myView);
		}

		for(RemoteServer server : app_.serverList) {
			Map<String, String> childData = new HashMap<String, String>();
			// Only the number of these maps matters; getChildView reads names and addresses from
			// app_.serverList by position.
			childData.put("child", server.getName() + "," + server.getHost() + "   " + server.getPort());
			my_server_list_view_.add(childData);
		}

		expandable_list_view_.add(my_server_list_view_);
		// The adapter keeps a reference to expandable_list_view_ itself, so the view row list
		// added after this point still reaches it once notifyDataSetChanged runs.
		view_adapter_ = new ExpandableAdapter(this, groupData, expandable_list_view_);
		listView.setAdapter(view_adapter_);

		listView.setChildDivider(new ColorDrawable(Color.GRAY));
		listView.setDividerHeight(3);

		// Tapping any row logs in: a server row to that server, a view row to every server in the
		// view.
		listView.setOnChildClickListener(new OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,	int groupPosition, int childPosition, long id) {
				OnClickServer(v, BTN_CONNECT, groupPosition, childPosition);
				return true;
			}
		});

		listView.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				ExpandableListView.ExpandableListContextMenuInfo info =	(ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
				long packedPosition = info.packedPosition;
				int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
				int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);

				// No menu appears when there are no servers or when the first server has no ID
				// yet, because the built-in entry check below reads that ID.
				if (app_.serverList.size() == 0) {
					return;
				}
				String serverID = app_.serverList.get(0).getServerId();
				if (serverID == null)
					return;
// Disable long click of the demo site
				if ((NuApplication.packageType == NuApplication.EZWATCH_EZWATCH) &&
						(groupPosition == 0) && (childPosition == 0)) {
					return;
				}
// Group headers cannot be long clicked
				if (groupPosition == 0 && childPosition == -1
					|| groupPosition == 1 && childPosition == -1)
					return;

// Disable to edit the demo site
				if (((groupPosition == 0) && (childPosition == 0)) &&
						(((NuApplication.packageType == NuApplication.NUUO_IVIEWER) && (serverID.compareTo("1") == 0)) ||
								((NuApplication.packageType == NuApplication.NOLOGO_ISECURITY) && (serverID.compareTo("0") == 0)) ||
								((NuApplication.packageType == NuApplication.NORTH_AMERICA_CABLE_STEVS) && (serverID.compareTo("0") == 0)))) {
					if (groupPosition == 0 && childPosition == 0) {
						menu.setHeaderIcon(0);
						menu.setHeaderTitle("Server setting");
						menu.add(0, 0, 0, "Delete");
					}
				}
				else {
					menu.setHeaderIcon(0);
					menu.setHeaderTitle("Server setting");
// 0 edit, 1 delete
					menu.add(0, 0, 0, "Edit");
					menu.add(0, 1, 0, "Delete");
				}
			}
		});

		for(MyViewServerInfo myViewServerInfo : app_.myViewServerInfoList) {
			Map<String, String> childData = new HashMap<String, String>();
			childData.put("child", myViewServerInfo.getName());
			my_view_list_view_.add(childData);
		}
		expandable_list_view_.add(my_view_list_view_);
		view_adapter_.notifyDataSetChanged();

		// A group is expanded only when it has rows.
		if (app_.serverList.size() > 0) {
			listView.expandGroup(0);
		}
		if (app_.myViewServerInfoList.size() > 0) {
			listView.expandGroup(1);
		}
	}

	/**
	 * Shows the app version read from PackageManager. Two package types get OK plus a second
	 * button that opens a bundled PDF through GetHelpDocument; all others get a single neutral OK.
	 * After showing, the message and title are centred. The title view is looked up by the
	 * platform's internal ID name "alertTitle", which may not exist, hence the null check.
	 */
	private void ShowSwInfo() throws PackageManager.NameNotFoundException {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context_);
		alertDialog.setTitle(R.string.msg_about);
		PackageManager pm = getPackageManager();
		PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
		String packageVersion = info.versionName;
		String str = null;
		if (NuApplication.packageType == NuApplication.SEAGATE_SURVEILLANCE) {
			str = getResources().getString(R.string.msg_version);
			alertDialog.setMessage(str + " " + packageVersion + "\n" + "c2014 Seagate Technology LLC");
		}
		else
			alertDialog.setMessage((getResources().getString(R.string.msg_version) + " " + packageVersion));

		DialogInterface.OnClickListener button = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		};

		if ((NuApplication.packageType == NuApplication.DLINK_DVIEWCAM) || (NuApplication.packageType == NuApplication.SEAGATE_SURVEILLANCE)) {
			alertDialog.setPositiveButton(R.string.msg_ok, button);
			if (NuApplication.packageType == NuApplication.DLINK_DVIEWCAM) {
				alertDialog.setNegativeButton("HELP", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						GetHelpDocument();
					}
				});
			}
			else {
				alertDialog.setNegativeButton("Terms of Service", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						GetHelpDocument();
					}
				});
			}
		}
		else
			alertDialog.setNeutralButton(R.string.msg_ok, button);
		AlertDialog alert = alertDialog.show();

		TextView dialogMsg = (TextView) alert.findViewById(android.R.id.message);
		dialogMsg.setGravity(Gravity.CENTER);
		int dialogTitleId = context_.getResources().getIdentifier("alertTitle", "id", "android");
		TextView alertTitle = (TextView) alert.findViewById(dialogTitleId);
		if (alertTitle != null)
			alertTitle.setGravity(Gravity.CENTER);
	}

	/**
	 * Codes without a case leave the text empty, but the dialog still shows with its title and OK
	 * button. Two different codes show the same settings-updated message.
	 */
	private void ShowErrorInfo(int errorCode) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		TextView msg = new TextView(this);
		alert.setTitle(R.string.msg_warning);
		msg.setGravity(Gravity.CENTER);
		msg.setTextSize(24);
		switch (errorCode) {
			case NuApplication.Errorcode_OutOfQuota:
				msg.setText(R.string.msg_event_out_of_quota);
				break;
			case NuApplication.Errorcode_Server_Connection_Lost:
				msg.setText(R.string.msg_event_server_disconnected);
				break;
			case NuApplication.Errorcode_Camera_List_Updated:
				msg.setText(R.string.msg_event_server_setting_updated);
				break;
			case NuApplication.Errorcode_Account_Modified:
				msg.setText(R.string.msg_event_account_modified);
				break;
			case NuApplication.Errorcode_SERVICE_NETWORK_SETTING_CHANGED:
				msg.setText(R.string.msg_event_network_setting_changed);
				break;
			case NuApplication.Errorcode_CrystalServerUpdated:
				msg.setText(R.string.msg_event_server_setting_updated);
				break;
		}
		alert.setView(msg);
		alert.setNeutralButton(R.string.msg_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alert.show();
	}

	/**
	 * Called from worker threads. loginInProgress is cleared at once on the calling thread, and
	 * the dialog is posted to the UI thread. It does not dismiss the progress dialog; callers
	 * cancel that separately.
	 */
	private void ServerLoginFail(final String str) {
		Toolkit.loginInProgress = false;
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(ServerListActivity.this);
				builder.setTitle(R.string.msg_warning);
				builder.setMessage(str);
				DialogInterface.OnClickListener button =new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				};
				builder.setNegativeButton(R.string.msg_ok, button);
				builder.show();

			}
		});
	}

	/**
	 * For group 0, the server's push registration and stored events are withdrawn only when push
	 * is enabled, the server has an ID and its type is 1, 3 or 4. DeleteMyViewOfServer must run
	 * while the server is still in the list, because it looks the server up by childPosition. It
	 * also rebuilds the rows with the server still present, so removing the row at childPosition
	 * afterwards keeps rows and servers aligned. For group 1, the view at childPosition is removed
	 * from each of its five parallel lists, and each list is saved.
	 */
	private void DeleteServer(int groupPosition, int childPosition) {
		if (groupPosition == 0) {
			RemoteServer server = app_.serverList.get(childPosition);
			if (server.getPushNotificationEnable()) {
				if (server.getServerId() != null) {
					int serverType = server.getServerType();
					if (serverType == 1 ||
							serverType == 3 ||
							serverType == 4) {
						RemovePushFunction(this, app_, is_support_gcm_, server, false);
						DeleteServerEvent(server);
					}
				}
			}
			if (app_.serverList.get(childPosition).getServerId() != null)
				DeleteMyViewOfServer(groupPosition, childPosition);
			app_.serverList.remove(server);
			app_.saveConfig();

			// Remove device layout cfg
			app_.serverDefaultLayoutList.remove(childPosition);
			app_.saveServerDefaultLayoutCfg();

			// Deleting the last server opens the editor at once; cancelling it then closes this
			// screen through the default branch of onActivityResult.
			if (app_.serverList.size() == 0) {
				Intent i = new Intent(this, ServerEditActivity.class);
				startActivityForResult(i, REQUEST_ADD);
			}
			expandable_list_view_.get(0).remove(childPosition);
		} else {
			// Remove camera name
			app_.myViewCameraNameList.remove(childPosition);

			// Remove server info
			app_.myViewServerInfoList.remove(childPosition);

			// Remove user name
			app_.myViewUserNameOfServerList.remove(childPosition);
			app_.myViewUserNameOfManageServerList.remove(childPosition);

			// Remove device layout cfg
			app_.myViewDefaultLayoutList.remove(childPosition);

			app_.saveMyViewConfig();
			app_.saveMyViewCameraNameConfig();
			app_.saveMyViewUserNameOfServerConfig();
			app_.saveMyViewUserNameOfManageServerConfig();
			app_.saveMyViewDefaultLayoutCfg();

			expandable_list_view_.get(1).remove(childPosition);
		}
		view_adapter_.notifyDataSetChanged();
	}

	/**
	 * Detaches the server at childPosition in app_.serverList from every saved view. Five parallel
	 * lists are walked in lockstep with iterators, so they must all have the same length or next()
	 * fails. A view entry belongs to the server only when both its ID and its login user name
	 * match. The user name is used for connection type 0 and the P2P user name otherwise, so two
	 * logins to one server are kept apart. The method ends by saving all five lists and rebuilding
	 * the screen.
	 */
	private void DeleteMyViewOfServer(int groupPosition, int childPosition) {
		Iterator <List<String>> iteratorCameraName = app_.myViewCameraNameList.iterator();
		Iterator <List<String>> iteratorUserNameOfServer = app_.myViewUserNameOfServerList.iterator();
		Iterator <List<String>> iteratorUserNameOfManageServer = app_.myViewUserNameOfManageServerList.iterator();
		Iterator <String> iteratorDefaultLayout = app_.myViewDefaultLayoutList.iterator();
		Iterator <MyViewServerInfo> iteratorMyViewInfo = app_.myViewServerInfoList.iterator();

		while(iteratorMyViewInfo.hasNext()) {
			MyViewServerInfo myViewInfo = iteratorMyViewInfo.next();
			List <String> cameraNameList = iteratorCameraName.next();
			List <String> userNameOfServerList = iteratorUserNameOfServer.next();
			List <String> userNameOfManageServerList = iteratorUserNameOfManageServer.next();
			// The layout iterator is advanced only so that iteratorDefaultLayout.remove() below
			// can drop this view's layout entry.
			iteratorDefaultLayout.next();
			boolean isDeleteMyView = false;

			for (int i = 0; i < myViewInfo.m_manageServerIdList.size(); i++) {
				if (myViewInfo.m_manageServerIdList.get(i) == null)
					continue;
				else if (app_.serverList.get(childPosition).getServerId() == null)
					continue;
				else {
					String userName = null;
					if (app_.serverList.get(childPosition).getConnectionType() == 0)
						userName = app_.serverList.get(childPosition).getUserName();
					else
						userName = app_.serverList.get(childPosition).getP2pUserName();

					if ((myViewInfo.m_manageServerIdList.get(i).compareTo(app_.serverList.get(childPosition).getServerId()) == 0) &&
							(userNameOfManageServerList.get(i).compareTo(userName) == 0)) {
						// After removing at i, the next entry shifts into i, so i is decremented
						// to check it too. Example: entries "7" and "7" both match; at i=0 the
						// first is removed, i becomes -1 and then 0, and the second is removed as
						// well.
						myViewInfo.m_manageServerIdList.remove(i);
						userNameOfManageServerList.remove(i);
						i--;
						isDeleteMyView = true;
					}
				}
			}

			// Cameras are removed from the camera list and both name lists together, so those
			// three lists stay index-aligned. A camera belongs to this server only with its user
			// name too, as a manage server entry does.
			if (isDeleteMyView) {
				String userName = (app_.serverList.get(childPosition).getConnectionType() == 0) ?
						app_.serverList.get(childPosition).getUserName() : app_.serverList.get(childPosition).getP2pUserName();
				Iterator <String> iteratorCameraNameOfMyView = cameraNameList.iterator();
				Iterator <String> iteratorUserNameOfCameraNameList = userNameOfServerList.iterator();
				Iterator <MyViewCameraInfo> iteratorMyViewCameraList = myViewInfo.getCameraList().iterator();
				while(iteratorMyViewCameraList.hasNext()) {
					MyViewCameraInfo myViewCameraInfo = iteratorMyViewCameraList.next();
					iteratorCameraNameOfMyView.next();
					String cameraUserName = iteratorUserNameOfCameraNameList.next();

					if (myViewCameraInfo.getManageServerID() == null)
						continue;
					else if (app_.serverList.get(childPosition).getServerId() == null)
						continue;
					else if ((myViewCameraInfo.getManageServerID().compareTo(app_.serverList.get(childPosition).getServerId()) == 0) &&
							(userName.compareTo(cameraUserName) == 0)) {
						iteratorMyViewCameraList.remove();
						iteratorCameraNameOfMyView.remove();
						iteratorUserNameOfCameraNameList.remove();
					}
				}
			}

			// The remaining cameras are renumbered 0, 1, 2 and so on, so the stored order has no
			// gaps after removals.
			for (int i = 0; i < myViewInfo.getCameraList().size(); i++) {
					myViewInfo.getCameraList().get(i).setCameraOrder(i);
			}

			// A view with no manage servers left is dropped, along with its row, its name lists
			// and its layout entry.
			if (myViewInfo.m_manageServerIdList.size() == 0) {
				iteratorMyViewInfo.remove();
				expandable_list_view_.get(1).remove(myViewInfo);
				iteratorDefaultLayout.remove();
				iteratorCameraName.remove();
				iteratorUserNameOfServer.remove();
				iteratorUserNameOfManageServer.remove();
			}
		}

		// Saved every time, even when no view referred to the server.
		app_.saveMyViewConfig();
		app_.saveMyViewCameraNameConfig();
		app_.saveMyViewUserNameOfServerConfig();
		app_.saveMyViewUserNameOfManageServerConfig();
		app_.saveMyViewDefaultLayoutCfg();
		ResetServerListPage();
	}

	/**
	 * Removes this server's events from the stored push event list, matched by server ID. An
	 * event's name list holds comma-separated user names. With several names, the event is kept
	 * and rewritten if another configured server logs in with one of them, and dropped otherwise.
	 * With one name, it is dropped only if that name is this server's login user. Changes go to a
	 * copy, which replaces the original and is saved only when something changed.
	 */
	private void DeleteServerEvent(RemoteServer thisServer) {
		int serverIndex = app_.serverList.indexOf(thisServer), removeIndex = 0;
		boolean removeEvent = false;
		boolean eventListChanged = false;
		List<EventInfo> newEventList = new ArrayList<EventInfo>();
		String loginUserName = null;

		if (thisServer.getConnectionType() == 0)
			loginUserName = thisServer.getUserName();
		else
			loginUserName = thisServer.getP2pUserName();

		// addAll copies references, so an EventInfo rewritten below is the same object in both
		// lists.
		newEventList.addAll(app_.pushNotifyEventList);
		for (EventInfo event : app_.pushNotifyEventList) {
			if (event.getServerID().compareTo(thisServer.getServerId()) == 0) {
				removeEvent = false;
				String[] nameList = event.getNamelist().split(",");
				if (nameList.length > 1) {
					removeEvent = true;
					for (int index = 0; index < app_.serverList.size(); index++) {
						if (serverIndex != index) {
							String userName = null;

							if (app_.serverList.get(index).getConnectionType() == 0)
								userName = app_.serverList.get(index).getUserName();
							else
								userName = app_.serverList.get(index).getP2pUserName();
							if (Arrays.asList(nameList).contains(userName)) {
								removeEvent = false;
								// Example: with the login user "userA", a first line of
								// "userA,userB" becomes "userB", and the first two lines are
								// joined again. Only the text before the first newline is passed
								// as the second field.
								String[] tempInfo = event.getEventMsg().split("\n");
								tempInfo[0] = tempInfo[0].replace(loginUserName + ",", "");
								tempInfo[0] += "\n" + tempInfo[1];
								EventInfo eventInfo = newEventList.get(removeIndex);
								eventInfo.setEventInfo(tempInfo[0], (tempInfo[0].split("\n"))[0], event.getServerID(),
										event.getCameraID(), event.getEventTime(), event.getEventDate(), event.getEventType(),
										event.getIsRead(), event.getMetadataID(), event.getMetadataRecordID());
								eventListChanged = true;
								break;
							}
						}
					}
				}
				else if (Arrays.asList(nameList).contains(loginUserName)) {
					removeEvent = true;
				}
				if (removeEvent) {
					// removeIndex tracks the event's position in the copy: it rises by one for
					// each event and falls by one after each removal. Example: if the first of two
					// events is dropped, removeIndex goes 0, -1, 0, and the second event is then
					// found at position 0 in the copy.
					newEventList.remove(removeIndex);
					removeIndex--;
					eventListChanged = true;
				}
			}
			removeIndex++;
		}

		if (eventListChanged) {
			app_.pushNotifyEventList = newEventList;
			app_.savePushNotifyEventList();
		}
	}

	/**
	 * Appends the row map for a new server. The adapter uses only how many maps there are and
	 * reads the displayed text from the server itself.
	 */
	private void AddServerView(RemoteServer thisServer) {
		Map<String, String> childData = new HashMap<String, String>();
		if (thisServer.getConnectionType() == 0)
			childData.put("child", thisServer.getName() + "," + thisServer.getHost() + "   " + thisServer.getPort());
		else
			childData.put("child", thisServer.getP2pServerName() + "," + thisServer.getP2pServerId());
		my_server_list_view_.add(childData);
	}

	/**
	 * Handles row actions. Connect is ignored while a login is running; otherwise it waits for
	 * pending logouts, resets the shared view state, and logs in either to the server stored as
	 * the row's tag or to the view at childPosition. Edit opens the server editor or a rename
	 * dialog for the view. Delete stores the positions on the intent and asks for confirmation in
	 * a dialog fragment.
	 */
	private void OnClickServer(View v, int action, final int groupPosition, final int childPosition) {
		if (action == BTN_CONNECT) {
			if(Toolkit.loginInProgress){
				return;
			}

			for (int i = 0; i < app_.serverList.size(); i++) {
				while(app_.serverList.get(i).isLogout== true) {
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			InitDataStruct();

			if (groupPosition == 0) {
				// The row view's tag is the RemoteServer set in getChildView, so the server is
				// found by object rather than by position. Its index is stored for
				// onActivityResult.
				RemoteServer server = (RemoteServer) v.getTag();
				getIntent().putExtra("SelectedServerIndex", app_.serverList.indexOf(server));
				Login(server);
			} else {
				Toolkit.loginFromMyView = true;
				LoginMyView(groupPosition, childPosition);
			}
		} else if (action == BTN_EDIT) {
			if (groupPosition == 0) {
				RemoteServer server = (RemoteServer) v.getTag();
				Intent i = new Intent(this, ServerEditActivity.class);
				Bundle data = new Bundle();
				getIntent().putExtra("SelectedServerIndex", app_.serverList.indexOf(server));
				data.putString("ServerName", server.getName());
				data.putString("ServerAddress", server.getHost());
				data.putInt("Port", server.getPort());
				data.putInt("PlaybackPort", server.getPlaybackPort());
				data.putString("UserName", server.getUserName());
				data.putString("Password", server.getPassword());
				data.putInt("ConnectionType", server.getConnectionType());

				data.putString("P2pServerName", server.getP2pServerName());
				data.putString("P2pServerId", server.getP2pServerId());
				data.putString("P2pUserName", server.getP2pUserName());
				data.putString("P2pUserPasswd", server.getP2pUserPasswd());

				// Uses the same keys as the edit path in onCreate. "ServerEdit" marks an edit, and
				// "SelectedServerIndex" is also put on this activity's intent for the result.
				data.putBoolean("ServerEdit", true);
				data.putInt("SelectedServerIndex", app_.serverList.indexOf(server));
				i.putExtras(data);
				startActivityForResult(i, REQUEST_EDIT);
			}
			else {
				// Renames a view. The current name is filled in; Next writes the new name into the
				// stored view, saves, reloads the view config, and loads that view's camera names
				// and user-name lists into the application's new-view fields, so
				// MyViewEditActivity works on the saved view at childPosition.
				InitDataStruct();
				final AlertDialog.Builder alert = new AlertDialog.Builder(ServerListActivity.this);
				alert.setTitle(R.string.my_view);
				alert.setMessage(R.string.my_view_input_name_titile);
				text_input_in_dialog_ = new EditText(this);
				my_view_name_ = new EditText(this);
				alert.setView(my_view_name_);
				my_view_name_.setText(app_.myViewServerInfoList.get(childPosition).getName());

				alert.setNegativeButton(R.string.msg_next, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int position) {
						if(my_view_name_.getText().length() > 0 || text_input_in_dialog_.getText().length() > 0) {
							Bundle data = new Bundle();
							Intent i = new Intent(context_, MyViewEditActivity.class);
							data.putBoolean("MyViewEdit", true);
							data.putInt("MyViewEditIndex", childPosition);
							app_.newMyViewInfo = app_.myViewServerInfoList.get(childPosition);
							if (my_view_name_.getText().length() > 0) {
								app_.newMyViewInfo.m_viewName = my_view_name_.getText().toString();
								data.putString("MyViewName", my_view_name_.getText().toString());
							}
							else {
								app_.newMyViewInfo.m_viewName = text_input_in_dialog_.getText().toString();
								data.putString("MyViewName", text_input_in_dialog_.getText().toString());
							}
							i.putExtras(data);
							app_.myViewServerInfoList.set(childPosition, app_.newMyViewInfo);
							app_.saveMyViewConfig();
							app_.serverManagerList = new ArrayList<ServerManager>();
							for(int j = 0; j < app_.serverList.size(); j++) {
								ServerManager serverManager = new ServerManager();
								app_.serverManagerList.add(serverManager);
							}

							// Reloaded after saving, so the new-view fields are taken from the
							// reloaded config, which includes the new name.
							app_.loadMyViewConfig();
							app_.newMyViewInfo = app_.myViewServerInfoList.get(childPosition);
							app_.newMyViewCameraNameList = app_.myViewCameraNameList.get(childPosition);
							app_.newMyViewUserNameOfServerList = app_.myViewUserNameOfServerList.get(childPosition);
							app_.newMyViewUserNameOfManageServerList = app_.myViewUserNameOfManageServerList.get(childPosition);
							startActivityForResult(i, REQUEST_ADD);
						}
						else {
// Alert dialog
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ServerListActivity.this);
							alertDialogBuilder.setTitle(R.string.msg_warning);
							alertDialogBuilder.setMessage(R.string.my_view_input_name_empty_alert);
							alertDialogBuilder.setCancelable(false);
							alertDialogBuilder.setPositiveButton(R.string.msg_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									text_input_in_dialog_ = new EditText(ServerListActivity.this);
									alert.setView(text_input_in_dialog_);
									alert.create();
									alert.show();
								}
							});
							alertDialogBuilder.show();
						}
					}
				});

				// Cancel is the positive button here, as in MyViewAddDialog, and it simply closes
				// the dialog.
				alert.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				alert.show();
			}
		} else if (action == BTN_DELETE) {
			// The positions go on the activity's intent because the dialog fragment reads them
			// from there when it builds the dialog.
			getIntent().putExtra("SelectedChildPosition", childPosition);
			getIntent().putExtra("SelectedGroupPosition", groupPosition);
			MyAlertDialogFragment alertDialogFragment = MyAlertDialogFragment.newInstance(DIALOG_YES_NO_DELETE_SERVER, ServerListActivity.this);
			alertDialogFragment.show(getFragmentManager(),"dialog");
		}
	}

	/**
	 * Builds either the delete confirmation or the login progress dialog for the activity stored
	 * by newInstance. The dialog id travels in the fragment's arguments, while the positions to
	 * delete are read from the activity's intent, where OnClickServer put them just before showing
	 * the dialog.
	 */
	public static class MyAlertDialogFragment extends DialogFragment {
		private ServerListActivity mServerListActivity;
		public static MyAlertDialogFragment newInstance(int id, ServerListActivity serverListActivity) {
			MyAlertDialogFragment frag = new MyAlertDialogFragment();
			frag.mServerListActivity = serverListActivity;

			Bundle args = new Bundle();
			args.putInt("id", id);
			frag.setArguments(args);
			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			int id = this.getArguments().getInt("id");
			switch(id) {
				case DIALOG_YES_NO_DELETE_SERVER: {
					final int childPosition = mServerListActivity.getIntent().getIntExtra("SelectedChildPosition", 0);
					final int groupPosition = mServerListActivity.getIntent().getIntExtra("SelectedGroupPosition", 0);
					String str = null;

					if (groupPosition == 0)
						str = getResources().getString(R.string.alert_delete_server);
					else
						str = getResources().getString(R.string.alert_delete_view);
					// Yes deletes and refreshes the list; No has a null listener, so it only
					// dismisses the dialog.
					return new AlertDialog.Builder(mServerListActivity)
							.setTitle(R.string.msg_warning)
							.setMessage(str)
							.setPositiveButton(R.string.msg_yes,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											mServerListActivity.DeleteServer(groupPosition, childPosition);
											mServerListActivity.view_adapter_.notifyDataSetChanged();
										}
									}
							)
							.setNegativeButton(R.string.msg_no, null)
							.create();
				}
				case DIALOG_LOGINING:
					// The progress dialog is stored on the application so that worker threads and
					// posted runnables can cancel it when a login ends; the user cannot cancel it.
					mServerListActivity.app_.progressDialog = new ProgressDialog(mServerListActivity);
					mServerListActivity.app_.progressDialog.setMessage(getResources().getString(R.string.msg_connecting));
					mServerListActivity.app_.progressDialog.setIndeterminate(true);
					mServerListActivity.app_.progressDialog.setCancelable(false);
					return mServerListActivity.app_.progressDialog;
			}
			// Any other id produces no dialog.
			return null;
		}
	}

	/**
	 * A progress dialog is shown only for connection type 0; P2P logins open P2pProgressActivity
	 * from LoginP2p instead. The thread does nothing when indexOf returns -1, meaning the server
	 * is not in the list.
	 */
	private void Login(RemoteServer server) {
		int serverIndex = app_.serverList.indexOf(server);
		Toolkit.loginFromMyView = false;
		Toolkit.loginTime = 0;

		if (server.getConnectionType() == 0) {
			MyAlertDialogFragment alertDialogFragment = MyAlertDialogFragment.newInstance(DIALOG_LOGINING, ServerListActivity.this);
			alertDialogFragment.show(getFragmentManager(),"dialog");
		}
		new LoginThread(serverIndex, server).start();
	}

	/**
	 * Runs one server login off the UI thread: run sets loginInProgress and then calls LoginIp or
	 * LoginP2p depending on the connection type.
	 */
	private class LoginThread extends Thread {
		private int index_;
		private RemoteServer server_;

		public LoginThread(int index, RemoteServer server) {
			index_ = index;
			server_ = server;
		}

		@Override
		public void run() {
			if ((index_ != -1) && (server_ != null)) {
				Toolkit.loginInProgress = true;
				Toolkit.currentPlaybackLoggingCameraIndex = -1;
				server_.setNuApplication(app_);
				if (server_.getConnectionType() == 0)
					LoginIp();
				else
					LoginP2p();
			}
		}
// ############################################################ Login to the IP Server
		private void LoginIp() {
			// Toolkit.login connects the shared app_.serverManager to this server, and every later
			// call in this method queries that same manager.
			boolean loginSuccess = Toolkit.login(app_.serverManager, server_);
			if (!loginSuccess) {
				ServerLoginFail(getResources().getString(R.string.msg_cannot_connect_server));
				runOnUiThread(new Runnable() {
					public void run() {
						app_.progressDialog.cancel();
					}
				});
			}
			else {
				server_.resetServer();
				Toolkit.islogin = true;
				server_.isLogout = false;
				Toolkit.inEventViewMode = false;
				Toolkit.inPushNotificationPlay = false;
				Toolkit.currentPlaybackLoggingCameraIndex = -1;

				// Server type 5 skips the camera setup: a preference flag is saved, the recording
				// servers are fetched, and MyViewRecordServerListActivity opens for the server at
				// index_.
				if (server_.getServerType() == 5) {
					getSharedPreferences("Preference", MODE_PRIVATE).edit().putBoolean("loginCrystal", true).commit();
					NpServerList recordServerList = new NpServerList();
					app_.serverManager.GetRecordingServerList(recordServerList);

					Toolkit.currentLoggingServerId = server_.getServerId();
					Bundle data = new Bundle();
					data.putInt("ServerIndex", index_);
					final Intent i = new Intent(ServerListActivity.this, MyViewRecordServerListActivity.class);
					i.putExtras(data);
					runOnUiThread(new Runnable() {
						public void run() {
							app_.progressDialog.cancel();
							Toolkit.loginInProgress = false;
							startActivityForResult(i, REQUEST_SERVER_CONNECT);
						}
					});
				}
				else {
					NpDeviceGroup cameraDeviceGroup = new NpDeviceGroup();
					NpServerInfo serverInfo = new NpServerInfo();

					// Types 1, 3 and 4 refresh profile and IO device data before the camera list
					// is read, as LoginMyView also does.
					if ((server_.getServerType() == 1) ||
							(server_.getServerType() == 3) ||
							(server_.getServerType() == 4)) {
						app_.serverManager.UpdateProfileInfo();
						app_.serverManager.UpdateIODeviceInfo();
					}
					app_.serverManager.GetCameraDeviceList(cameraDeviceGroup);
					server_.setNpDeviceGroup(cameraDeviceGroup);
					app_.serverManager.GetServerInfo(serverInfo);
					server_.setServerOdmName(serverInfo.oemName);
					server_.initializeServerEventHandle(app_);

					// For every type except 2, the stored ID is replaced by the identification the
					// server reports. The built-in entry is the exception: it keeps its fixed ID
					// so the checks on "1" and "0" still recognise it. The type is then set from
					// the reported model: one model string gives 3, or 4 when the entry has a P2P
					// server ID, and one package type maps two more model strings to 3; any other
					// model gives 1. Type 2 only records loginServerIndex.
					if (server_.getServerType() != 2) {
						if (!(((NuApplication.packageType == NuApplication.NUUO_IVIEWER) && (server_.getServerId().compareTo("1") == 0)) ||
								((NuApplication.packageType == NuApplication.NOLOGO_ISECURITY) && (server_.getServerId().compareTo("0") == 0)) ||
								((NuApplication.packageType == NuApplication.NORTH_AMERICA_CABLE_STEVS) && (server_.getServerId().compareTo("0") == 0)))) {
							StringBuilder serverId = new StringBuilder();
							app_.serverManager.GetServerIdentification(serverId);
							server_.setServerId(serverId.toString());
							app_.serverList.set(index_, server_);
						}
						if (NuApplication.packageType == NuApplication.DLINK_DVIEWCAM) {
							if ((serverInfo.serverType.compareTo("NVRmini") == 0) ||
									(serverInfo.serverType.compareTo("DLink_DNS-722-4") == 0) ||
									(serverInfo.serverType.compareTo("DLink_DNS-726-4") == 0))
								server_.setServerType(3);
							else
								server_.setServerType(1);
						}
						else {
							if (serverInfo.serverType.compareTo("NVRmini") == 0) {
								if (server_.getP2pServerId() == null)
									server_.setServerType(3);
								else
									server_.setServerType(4);
							}
							else
								server_.setServerType(1);
						}

						// Save configuration
						app_.saveConfig();
					}
					else {
						Toolkit.loginServerIndex = index_;
					}

					Toolkit.currentLoggingServerId = server_.getServerId();
					server_.setLiveViewPlayer(app_.serverManager.CreateLiveViewPlayer());
					// Passes -1 for both the view and entry positions that LoginMyView fills in.
					// If no stream handle can be set up, the login fails with the no-camera
					// message.
					if (!server_.initializeCameraStreamingHandle(-1, -1)) {
						ServerLoginFail(getResources().getString(R.string.msg_no_camera_connect));
						runOnUiThread(new Runnable() {
							public void run() {
								app_.progressDialog.cancel();
							}
						});
					}
					else {
						// On success, a ServerHelper thread is started for the server, and the
						// camera list opens with recording server -1 and this server's index. The
						// dialog is cancelled and the flag cleared on the UI thread just before
						// the camera list starts.
						Toolkit.loginServerIndex = index_;
						server_.setServerHelper(new ServerHelper());
						server_.getServerHelper().setRemoteServer(server_);
						server_.getServerHelper().start();

						Bundle data = new Bundle();
						final Intent i = new Intent(ServerListActivity.this, CameraListActivity.class);
						data.putInt("RecordingServerIndex", -1);
						data.putInt("ManageServerIndex", index_);
						i.putExtras(data);
						runOnUiThread(new Runnable() {
							public void run() {
								app_.progressDialog.cancel();
								Toolkit.loginInProgress = false;
								startActivityForResult(i, REQUEST_SERVER_CONNECT);
							}
						});
					}
				}
			}
		}

		/**
		 * No connection is made here. The server is marked as logged in, and P2pProgressActivity
		 * opens with the server's index and -1 for the view; FLAG_ACTIVITY_NO_HISTORY keeps that
		 * screen off the back stack.
		 */
		private void LoginP2p() {
			int serverIndex = app_.serverList.indexOf(server_);
			Toolkit.loginServerIndex = serverIndex;

			Toolkit.islogin = true;
			server_.isLogout = false;
			Bundle data = new Bundle();
			final Intent i = new Intent(ServerListActivity.this, P2pProgressActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			data.putInt("ServerIndex", app_.serverList.indexOf(server_));
			Toolkit.loginServerIndex = app_.serverList.indexOf(server_);
			data.putInt("MyViewSeverIndex", -1);
			i.putExtras(data);
			startActivityForResult(i, REQUEST_P2PSERVER_CONNECT);
		}
	};

	/**
	 * Shared runnable that the view-login thread posts so the progress dialog is dismissed on the
	 * UI thread.
	 */
	private final Runnable cancelProgressDialog = new Runnable() {
		public void run() {
			app_.progressDialog.cancel();
		}
	};

	/**
	 * Logs in to every server a saved view uses. The UI-thread part reloads the views and creates
	 * one ServerManager per server in serverList order, so serverManagerList.get(serverIndex)
	 * pairs with app_.serverList.get(serverIndex). It then shows the progress dialog and starts
	 * the worker. The returned value is read before the worker runs, and the callers in this class
	 * ignore it.
	 */
	private boolean LoginMyView(final int groupPosition, final int childPosition) {
		app_.myViewServerInfoList = new ArrayList<MyViewServerInfo>();
		app_.serverManagerList = new ArrayList<ServerManager>();
		for(int i = 0; i < app_.serverList.size(); i++) {
			ServerManager serverManager = new ServerManager();
			app_.serverManagerList.add(serverManager);
		}
		app_.loadMyViewConfig();

		MyAlertDialogFragment alertDialogFragment = MyAlertDialogFragment.newInstance(DIALOG_LOGINING, ServerListActivity.this);
		alertDialogFragment.show(getFragmentManager(),"dialog");

		Thread loginMyViewThread = new Thread(new Runnable() {
			public void run() {
				Toolkit.loginInProgress = true;
				Toolkit.currentPlaybackLoggingCameraIndex = -1;
				int totalCameraNumber = 0;
				String unLoginServerlist = new String();
				List <String> manageServerIdList = new ArrayList <String> ();
				// The ID list is copied so the loop is not affected by later changes to the stored
				// view.
				manageServerIdList.addAll(app_.myViewServerInfoList.get(childPosition).m_manageServerIdList);
				Toolkit.currentMyViewIndex = childPosition;
				app_.myViewCameraUserNameOfServer.addAll(app_.myViewUserNameOfServerList.get(childPosition));
				app_.newMyViewCameraNameList.addAll(app_.myViewCameraNameList.get(childPosition));
				for (int j = 0; j < manageServerIdList.size(); j++) {
					boolean loginSuccess = false;
					RemoteServer server = null;
					boolean useP2pRelayModeToLogin = false;
					int alternateServerIndex = 0;
					int serverIndex = 0;
					// Entries without a stored user name are skipped, because matching a server
					// needs both the ID and the user name.
					if ((app_.myViewUserNameOfServerList.get(childPosition).size() == 0) || (app_.myViewUserNameOfServerList.get(childPosition).get(j) == null))
						continue;
					for (int index = 0; index < app_.serverList.size(); index++) {
						if ((manageServerIdList.get(j) != null) && (app_.serverList.get(index).getServerId() != null)) {
							String userName = null;
							if (app_.serverList.get(index).getConnectionType() == 1)
								userName = app_.serverList.get(index).getP2pUserName();
							else
								userName = app_.serverList.get(index).getUserName();

							if ((manageServerIdList.get(j).compareTo(app_.serverList.get(index).getServerId()) == 0) &&
									(app_.myViewUserNameOfManageServerList.get(childPosition).get(j).compareTo(userName) == 0)) {
								// A type 4 match also looks for a later entry with the same ID and
								// user name, to use as a fallback if the first login fails; the
								// first match is still tried first.
								if (app_.serverList.get(index).getServerType() == 4) {
									for (int index1 = index + 1; index1 < app_.serverList.size(); index1++) {
										String userName1 = null;
										if (app_.serverList.get(index1).getConnectionType() == 1)
											userName1 = app_.serverList.get(index1).getP2pUserName();
										else
											userName1 = app_.serverList.get(index1).getUserName();
										if ((manageServerIdList.get(j).compareTo(app_.serverList.get(index1).getServerId()) == 0) &&
												(app_.myViewUserNameOfManageServerList.get(childPosition).get(j).compareTo(userName1) == 0)) {
											alternateServerIndex = index1;
											useP2pRelayModeToLogin = true;
											break;
										}
									}
								}
								server = app_.serverList.get(index);
								serverIndex = index;
								break;
							}
						}
					}
					if (server != null) {
						RemoteServer tempServer = app_.serverList.get(serverIndex);
						tempServer.resetServer();
						ServerManager serverManager = app_.serverManagerList.get(serverIndex);
						loginSuccess = Toolkit.login(serverManager, tempServer);
						if (!loginSuccess) {
							// A failed P2P login calls P2pStop before the fallback entry, if any,
							// is tried with the same ServerManager.
							if (tempServer.getConnectionType() == 1)
								tempServer.P2pStop();
							if (useP2pRelayModeToLogin) {
								tempServer = app_.serverList.get(alternateServerIndex);
								loginSuccess = Toolkit.login(serverManager, tempServer);
							}
						}
						tempServer.setServerManagerIndex(serverIndex);

						// A failed server still gets stream handles and is added to
						// myViewUnLoginServerList for the retry thread. Its name is appended to
						// the comma-separated list sent to the camera screen, for example "A" and
						// then "A, B".
						if (!loginSuccess) {
							tempServer.setServerLoginMyView(false);
							if (tempServer.getServerType() == 5)
								tempServer.initializeCameraStreamingHandleExt(childPosition, j);
							else
								tempServer.initializeCameraStreamingHandle(childPosition, j);
							Toolkit.myViewUnLoginServerList.add(tempServer);
							String failServerName = null;
							if (tempServer.getConnectionType() == 1)
								failServerName = tempServer.getP2pServerName();
							else
								failServerName = tempServer.getName();
							if (unLoginServerlist.length() == 0)
								unLoginServerlist += failServerName;
							else
								unLoginServerlist += ", " + failServerName;
						} else {
							tempServer.setServerLoginMyView(true);
							if ((tempServer.getServerType() == 1) ||
									(tempServer.getServerType() == 3) ||
									(tempServer.getServerType() == 4)) {
								serverManager.UpdateProfileInfo();
								serverManager.UpdateIODeviceInfo();
							}
							Toolkit.islogin = true;
							tempServer.isLogout = false;
							Toolkit.inEventViewMode = false;
							Toolkit.inPushNotificationPlay = false;
							Toolkit.currentPlaybackLoggingCameraIndex = -1;
// Load the server list and recording server list
							NpDeviceGroupExt nuuoCameraDeviceGroup = new NpDeviceGroupExt();
							NpDeviceGroupExt sony_sss_CameraDeviceGroup = new NpDeviceGroupExt();
							NpServerInfo serverInfo = new NpServerInfo();
							NpServerList recordingServerlist = new NpServerList();

							serverManager.GetRecordingServerList(recordingServerlist);
							tempServer.setRecordingServerList(recordingServerlist);
							// UpdateDeviceInfo runs at most once per recording server: when some
							// camera of the view has the same central ID, or, for server types 2
							// and 5, when a camera's stored recording-server ID is 0 and 0.
							for (int k = 0; k < recordingServerlist.m_list.size(); k++) {
								NpIDExtSerializable managerNpID;
								managerNpID = new NpIDExtSerializable();
								for (int i = 0; i < app_.myViewServerInfoList.get(childPosition).getCameraList().size(); i++) {
									NpIDExtSerializable cameraNpID =
											app_.myViewServerInfoList.get(childPosition).getCameraList().get(i).getRecordingServerID();
									Boolean result = (cameraNpID.centralID == recordingServerlist.m_list.get(k).m_id.centralID);
									if ((tempServer.getServerType() == 2) ||
											(tempServer.getServerType() == 5)) {
										if ((cameraNpID.centralID == 0) && (cameraNpID.localID == 0))
											result = true;
									}
									if (result == true) {
										NpIDExt[] list = new NpIDExt[0];
										serverManager.UpdateDeviceInfo(recordingServerlist.m_list.get(k).m_id, list);
										break;
									}
								}
							}

							// The cameras and IO boxes are copied into a second group, which is
							// used below only for server type 5.
							int ret = serverManager.GetCameraDeviceList(sony_sss_CameraDeviceGroup);
							if (ret == NpDefine.RESULT_OK) {
								for (int k = 0; k < sony_sss_CameraDeviceGroup.camera.size(); k++) {
									nuuoCameraDeviceGroup.camera.add(sony_sss_CameraDeviceGroup.camera.get(k));
								}
								for (int k = 0; k < sony_sss_CameraDeviceGroup.IOBox.size(); k++) {
									nuuoCameraDeviceGroup.IOBox.add(sony_sss_CameraDeviceGroup.IOBox.get(k));
								}
							}
							AssignRecordingServerToMyViewCameras(recordingServerlist, childPosition, serverManager);
							serverManager.GetServerInfo(serverInfo);
							tempServer.setServerOdmName(serverInfo.oemName);
							tempServer.setLiveViewPlayer(serverManager.CreateLiveViewPlayer());
							tempServer.setNuApplication(app_);
							tempServer.setServerLoginMyView(true);
							// Set even if stream setup below fails for this server, so a connected
							// server with no cameras produces the no-camera message.
							connect_success_ = true;
							if (tempServer.getServerType() == 5) {
								tempServer.setNpDeviceGroupExt(nuuoCameraDeviceGroup);
								if (tempServer.initializeCameraStreamingHandleExt(childPosition, j) == false) {
									serverManager.DisconnectServer();
									continue;
								}
							} else {
								NpDeviceGroup cameraDeviceGroup1 = new NpDeviceGroup();
								serverManager.GetCameraDeviceList(cameraDeviceGroup1);
								tempServer.setNpDeviceGroup(cameraDeviceGroup1);
								if (tempServer.initializeCameraStreamingHandle(childPosition, j) == false) {
									serverManager.DisconnectServer();
									continue;
								}
							}

							// A single MyViewServerHelper, kept on the application, is created and
							// started the first time it is needed; every server of the view that
							// logs in is added to it.
							tempServer.initializeMyViewServerEventHandleExt(app_, serverIndex);
							if (app_.getMyViewServerHelper() == null) {
								app_.setMyViewServerHelper(new MyViewServerHelper());
								app_.getMyViewServerHelper().start();
							}
							app_.getMyViewServerHelper().addMyViewServer(tempServer);
						}

						// The view's camera IDs are registered under this server's ID whether or
						// not the server logged in, as long as the helper exists.
						for (int cameraIndex = 0; cameraIndex < app_.myViewServerInfoList.get(childPosition).getCameraList().size(); cameraIndex++) {
							NpIDExtSerializable cameraNpId = new NpIDExtSerializable();
							cameraNpId = app_.myViewServerInfoList.get(childPosition).getCameraList().get(cameraIndex).getCameraID();
							if (app_.getMyViewServerHelper() != null)
								app_.getMyViewServerHelper().addMyViewCameraNpID(tempServer.getServerId(), cameraNpId);
						}

						// The handle counts of all matched servers, logged in or not, decide
						// between the no-camera message and opening the camera list.
						totalCameraNumber += tempServer.getCameraStreamingHandleVector().size();
					}
				}

				// Outcomes: some server connected but no cameras gives one message, nothing
				// connected gives another, otherwise the camera list opens and the failed servers
				// are retried. The progress dialog is made on the UI thread, so it is cancelled
				// there too: a login that fails at once can finish before the dialog exists.
				if ((totalCameraNumber == 0) && (connect_success_ == true)) {
					runOnUiThread(cancelProgressDialog);
					ServerLoginFail(getResources().getString(R.string.msg_no_camera_connect));
				} else if (connect_success_ == false) {
					runOnUiThread(cancelProgressDialog);
					ServerLoginFail(getResources().getString(R.string.msg_cannot_connect_server));
				} else {
					if (connect_success_) {
						// Failed servers are passed to Toolkit's retry; onCreate interrupts that
						// thread the next time this screen is created.
						if(Toolkit.myViewUnLoginServerList.size()!=0) Toolkit.retryUnLoginServer();
						Bundle data = new Bundle();
						final Intent i = new Intent(ServerListActivity.this, CameraListActivity.class);
						data.putInt("Index", server_index_);
						data.putInt("MyViewSeverIndex", childPosition);
						data.putString("UnLoginServer", unLoginServerlist);
						Toolkit.myViewLoginIndex = childPosition;
						i.putExtras(data);
						runOnUiThread(new Runnable() {
							public void run() {
								app_.progressDialog.cancel();
								Toolkit.loginInProgress = false;
								startActivityForResult(i, REQUEST_SERVER_CONNECT);
							}
						});
					}
					app_.progressDialog.cancel();
				}
			}
		});
		loginMyViewThread.start();

		return connect_success_;
	}

	/**
	 * Gives each pending unregistration another try. Each entry becomes a temporary RemoteServer
	 * and is passed with isAllPushNotifyUnRegList set to true, so it is not added to the list
	 * again. Each call starts its own thread.
	 */
	private void UnRegisterPushNotificationThread(){
		if(app_.pushNotifyUnRegServerList.size()!=0){
			for(int i=0; i<app_.pushNotifyUnRegServerList.size();i++){
				ServerInfo serverInfo = app_.pushNotifyUnRegServerList.get(i);
				RemoteServer removeServer = new RemoteServer();
				removeServer.setServerInfo(serverInfo.getName(), serverInfo.getHost(), serverInfo.getPort(),
						serverInfo.getPlaybackPort(), serverInfo.getUserName(), serverInfo.getPassword(),
						serverInfo.getConnectionType(), serverInfo.getP2pServerName(), serverInfo.getP2pServerId(),
						serverInfo.getP2pUserName(), serverInfo.getP2pUserPasswd(), serverInfo.getPushNotificationEnable(),
						serverInfo.getServerId(), serverInfo.getServerType());

				RemovePushFunction(this, app_, is_support_gcm_, removeServer, true);

				removeServer.P2pStop();
			}
		}
	}

	/**
	 * Unregisters this device from a server's push notifications on a new thread. Unless it is
	 * retrying from the pending list, it first records the server in that list, so a failed
	 * attempt is retried on a later resume. It first connects with the push ServerManager and
	 * sends the unregister request; if that is not confirmed, it sends an HTTPS request to a
	 * blacklist service. The server leaves the pending list only when one of the two reports
	 * success.
	 */
	public static void RemovePushFunction(final Context context, final NuApplication app, final Boolean isSupportGCM, final RemoteServer server, final boolean isAllPushNotifyUnRegList) {

		Thread removeNotifyThread = new Thread() {
			@Override
			public void run() {
				String token = null;
				String deviceName = null;
				String host = null;
				String userName = null;
				String password = null;
				String params = null;
				int port = 0;
				int unregResult = -1;
				Boolean isSuccess = false;
				Boolean isP2pConnection = false;

				if (!isAllPushNotifyUnRegList) {
					AddServerToPushNotifyUnRegList(app, server);
				}
// Get the push token
				if (isSupportGCM)
					token = app.fcm_token_;
				else
					token = XGPushConfig.getToken(context.getApplicationContext());
				deviceName = Build.MODEL;
				String macAddress = SystemTool.GetMacAddress(context);
				// For P2P servers, Toolkit.p2pConnection supplies a local port and the connection
				// goes to 127.0.0.1. If it throws, isP2pConnection is set to true and the direct
				// attempt is skipped.
				if (server.getConnectionType() != 0) {
					try {
						port = Toolkit.p2pConnection(server);
						isP2pConnection = false;
					} catch (Exception e) {
						isP2pConnection = true;
						port = 0;
					}
					host = "127.0.0.1";
					userName = server.getP2pUserName();
					password = server.getP2pUserPasswd();
				}
				else {
					host = server.getHost();
					port = server.getPort();
					userName = server.getUserName();
					password = server.getPassword();
					isP2pConnection = false;
				}

				if (!isP2pConnection) {
					// Connect to push notify server
					if (app.pushNotifyServerManager.ConnectServer(ServerManager.NpServerType.MAINCONSOLE_LIVEVIEWER, host, port, userName, password) == NpDefine.RESULT_OK)
						isSuccess = true;
				}

				// The token and platform name sent depend on which push service supplied the
				// token; both variants name fcm as the messaging system.
				if (isSuccess) {
// Try to unregister TCP protocol
					if (isSupportGCM)
						params = "platform=" + "Android" + "&messaging_system=" + "fcm" + "&token=" + token;
					else
						params = "platform=" + "Android_Xg" + "&messaging_system=" + "fcm" + "&token=" + token;
					isSuccess = false;

					unregResult = app.pushNotifyServerManager.UnRegPushNotification(macAddress, deviceName, params);
					// The connection is closed right after the request, whatever the result.
					app.pushNotifyServerManager.DisconnectServer();
					System.out.println("======>>>>UnRegSuccess=" + unregResult);
					if (unregResult == NpDefine.RESULT_OK) {
						app.pushNotifyUnRegServerList.remove(server);
						app.savePushNotifyUnRegCfg();
						return;
					}
				}
				// The fallback request runs whenever the direct request did not return RESULT_OK,
				// including when no connection was made. It counts as a success only with status
				// 200 and a body of exactly "UPDATE SUCCESS".
				if (unregResult != NpDefine.RESULT_OK){
					try {
						isSuccess = false;
						HttpClient httpclient = P2pProgressActivity.MySSLSocketFactory.createMyHttpClient();
						if (server.getConnectionType() == 0)
							userName = server.getUserName();
						else
							userName = server.getP2pUserName();
						// The user name is URL-encoded because it goes into the query string; the
						// other parameters are appended unchanged.
						String encodedUserName = (userName != null) ? URLEncoder.encode(userName, "UTF-8") : null;
						String updateUrl = "https://push.example/update_push_blacklist.php" + "?ver=1.0&update=add&messaging_system=fcm&token=" + token + "&serverid=" + server.getServerId() + "&devicename=" + macAddress + "&username=" + encodedUserName + "&type=Android";
						HttpGet httpget = new HttpGet(updateUrl);
						HttpResponse response = httpclient.execute(httpget);
						if ((response != null) && (response.getStatusLine().getStatusCode() == 200)) {
							try {
								HttpEntity e = response.getEntity();
								replyString_ = EntityUtils.toString(e);
								if (replyString_.compareTo("UPDATE SUCCESS") == 0) {
									app.pushNotifyUnRegServerList.remove(server);
									app.savePushNotifyUnRegCfg();
									isSuccess = true;
								}
							} catch (ParseException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}
		};
		removeNotifyThread.start();
	}
	/**
	 * Adds a server to the pending unregistration list unless an entry already matches it, then
	 * saves the list. An IP entry matches on host and user name, a P2P entry on P2P server ID and
	 * P2P user name. The stored entry's connection type decides which pair is compared, and an
	 * entry with a null field never matches.
	 */
	private static void AddServerToPushNotifyUnRegList(NuApplication app, RemoteServer remoteServer) {
		boolean isServerExist = false;
		for (int index = 0; index < app.pushNotifyUnRegServerList.size(); index++) {
			if (app.pushNotifyUnRegServerList.get(index).getConnectionType() == 0) {
				if ((app.pushNotifyUnRegServerList.get(index).getHost() != null) && (app.pushNotifyUnRegServerList.get(index).getUserName() != null) &&
						(app.pushNotifyUnRegServerList.get(index).getHost().equals(remoteServer.getHost())) &&
						(app.pushNotifyUnRegServerList.get(index).getUserName().equals(remoteServer.getUserName()))) {
					isServerExist = true;
					break;
				}
			}
			else {
				if ((app.pushNotifyUnRegServerList.get(index).getP2pServerId() != null) && (app.pushNotifyUnRegServerList.get(index).getP2pUserName() != null) &&
						(app.pushNotifyUnRegServerList.get(index).getP2pServerId().equals(remoteServer.getP2pServerId())) &&
						(app.pushNotifyUnRegServerList.get(index).getP2pUserName().equals(remoteServer.getP2pUserName()))) {
					isServerExist = true;
					break;
				}
			}
		}
		if (isServerExist == false) {
			app.pushNotifyUnRegServerList.add(remoteServer);
			app.savePushNotifyUnRegCfg();
		}
	}

	/**
	 * Shows the two groups. Row counts come from the row-map lists, but row text comes from
	 * app_.serverList and app_.myViewServerInfoList by position. Each row view is tagged with its
	 * server or view object for OnClickServer.
	 */
	private class ExpandableAdapter extends BaseExpandableListAdapter {

		private Context context;
		private List<Map<String, String>> groups;
		private List<List<Map<String, String>>> childs;

		public ExpandableAdapter(Context context,
								 List<Map<String, String>> groups,
								 List<List<Map<String, String>>> childs) {
			this.groups = groups;
			this.childs = childs;
			this.context = context;

		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return childs.get(groupPosition).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// IDs are plain positions, which shift after a delete, so hasStableIds returns false.
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
								 boolean isLastChild, View convertView, ViewGroup parent) {
			LayoutInflater mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.site_list_item, parent, false);
			}
			TextView name = (TextView) convertView.findViewById(R.id.server_name);
			TextView serverInfoText = (TextView) convertView.findViewById(R.id.server_info);
			if (groupPosition == 0) {
				// If the row count runs ahead of the server list, the view is returned without
				// being filled in.
				if (app_.serverList.size() <= childPosition) {
					return convertView;
				}
				RemoteServer server = app_.serverList.get(childPosition);
				if (server.getConnectionType() == 0) {
					name.setText(server.getName());
					serverInfoText.setText(server.getHost() + "  " + server.getPort());
					// One package type uses dark text on a light background; all others use white
					// text.
					if (NuApplication.packageType == NuApplication.SEAGATE_SURVEILLANCE) {
						name.setTextColor(Color.parseColor("#000000"));
						serverInfoText.setTextColor(Color.parseColor("#000000"));
					}
					else {
						name.setTextColor(Color.parseColor("#FFFFFF"));
						serverInfoText.setTextColor(Color.parseColor("#FFFFFF"));
					}
				}
				else {
					name.setText(server.getP2pServerName());
					serverInfoText.setText(server.getP2pServerId());
					if (NuApplication.packageType == NuApplication.SEAGATE_SURVEILLANCE) {
						name.setTextColor(Color.parseColor("#000000"));
						serverInfoText.setTextColor(Color.parseColor("#000000"));
					}
					else {
						name.setTextColor(Color.parseColor("#FFFFFF"));
						serverInfoText.setTextColor(Color.parseColor("#FFFFFF"));
					}
				}
				// OnClickServer casts this tag to RemoteServer for group 0, so every server row
				// that is filled in carries its server.
				convertView.setTag(server);
				serverInfoText.setTypeface(null, Typeface.BOLD);
				serverInfoText.setTextSize(18);
			} else {
				if (app_.myViewServerInfoList.size() <= childPosition) {
					return convertView;
				}
				MyViewServerInfo myViewServerInfo = app_.myViewServerInfoList.get(childPosition);
				name.setText(myViewServerInfo.getName());
				if (NuApplication.packageType == NuApplication.SEAGATE_SURVEILLANCE)
					name.setTextColor(Color.parseColor("#000000"));
				else
					name.setTextColor(Color.parseColor("#FFFFFF"));
				serverInfoText.setText(null);
				// View rows are tagged with their MyViewServerInfo, but OnClickServer uses the
				// position for them, not the tag.
				convertView.setTag(myViewServerInfo);
			}
			name.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
			name.setTextSize(24);
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return childs.get(groupPosition).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groups.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return groups.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
								 View convertView, ViewGroup parent) {
			String string = groups.get(groupPosition).get("group");

			LinearLayout ll = null;
			LayoutInflater mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// A new group view is inflated on every call; convertView is not reused.
			ll = (LinearLayout) mLayoutInflater.inflate(R.layout.server_list_group, null);
			TextView tv = (TextView) ll.findViewById(R.id.group_tv);
			tv.setText(string);
			tv.setTextColor(Color.parseColor("#696969"));
			if (groupPosition == 0) {
				ll.setBackgroundColor(Color.parseColor("#EEEEEE"));
			} else {
				if (NuApplication.packageType == NuApplication.SEAGATE_SURVEILLANCE)
					ll.setBackgroundColor(Color.parseColor("#EEEEEE"));
				else
					ll.setBackgroundColor(Color.parseColor("#333333"));
			}
			tv.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
			return ll;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

	/**
	 * Only two package types have a document. It is copied from the app's assets to the root of
	 * external storage if it is not already there, then passed to a PDF viewer. Starting from the
	 * application context needs FLAG_ACTIVITY_NEW_TASK; setFlags replaces flags rather than adding
	 * them, so that is the flag in effect. With no viewer installed nothing happens, and without
	 * mounted storage a toast explains why.
	 */
	private void GetHelpDocument() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			File file = null;
			if (NuApplication.packageType == NuApplication.DLINK_DVIEWCAM) {
				file = new File(Environment.getExternalStorageDirectory().getPath() + "/D-ViewCam_Mobile_user_manual_V1.2_Android.pdf");
			}
			else if (NuApplication.packageType == NuApplication.SEAGATE_SURVEILLANCE) {
				file = new File(Environment.getExternalStorageDirectory().getPath() + "/EULA_Multiple_User_US_English_FINAL_2012.pdf");
			}
			if (!file.exists()) {
				CopyAssetToStorage();
			}

			if (NuApplication.packageType == NuApplication.DLINK_DVIEWCAM)
				file = new File(Environment.getExternalStorageDirectory().getPath() + "/D-ViewCam_Mobile_user_manual_V1.2_Android.pdf");
			else if (NuApplication.packageType == NuApplication.SEAGATE_SURVEILLANCE)
				file = new File(Environment.getExternalStorageDirectory().getPath() + "/EULA_Multiple_User_US_English_FINAL_2012.pdf");
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri uri1 = Uri.fromFile(file);
			intent.setDataAndType(uri1, "application/pdf");
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				getApplicationContext().startActivity(intent);
			} catch (ActivityNotFoundException e) {
			}
		}
		else
 		{
			String assets_copy_failed = getResources().getString(R.string.copy_assets_miss_sdcard);
			Toast.makeText(getApplicationContext(), assets_copy_failed, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Copies the first root asset whose name matches this package type's document, ignoring case,
	 * to external storage, then returns. If an asset fails to open or copy, the loop moves on to
	 * the next one.
	 */
	private void CopyAssetToStorage() {
		AssetManager assetManager = getAssets();
		String[] files = null;
		try {
			files = assetManager.list("");
		} catch (IOException e) {
		}

		for (int i = 0; i < files.length; i++) {
			boolean bCopyToStorage = false;
			String fileName = files[i];
			if (NuApplication.packageType == NuApplication.DLINK_DVIEWCAM) {
				if (fileName.equalsIgnoreCase("D-ViewCam_Mobile_user_manual_V1.2_Android.pdf"))
					bCopyToStorage = true;
			}
			else if (NuApplication.packageType == NuApplication.SEAGATE_SURVEILLANCE) {
				if (fileName.equalsIgnoreCase("EULA_Multiple_User_US_English_FINAL_2012.pdf"))
					bCopyToStorage = true;
			}

			if (!bCopyToStorage)
				continue;

			InputStream in = null;
			OutputStream out = null;
			try {
				in = assetManager.open(files[i]);
				out = new FileOutputStream("/" + Environment.getExternalStorageDirectory().getPath() + "/" + files[i]);
				CopyFile(in, out);
				in.close();
				in = null;
				out.flush();
				out.close();
				out = null;
				return;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1; a 2500-byte file is written as 1024, 1024
	 * and 452 bytes. The caller closes both streams.
	 */
	private void CopyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	/**
	 * Fills in recording servers for view cameras saved without one. For the recording server with
	 * order 0, each camera whose stored recording-server ID is 0 and 0 is matched by local ID
	 * against the server's camera list. A match with at least one sensor takes that recording
	 * server's ID, and the camera takes the first sensor's local ID as its own. Example: camera
	 * local ID 12, found on recording server (5, 2) with a sensor of local ID 30, becomes
	 * recording server (5, 2) and camera ID (5, 30). The view config is saved only if something
	 * changed.
	 */
	private void AssignRecordingServerToMyViewCameras(NpServerList recordServerInfoList, int myViewInfoIndex, ServerManager serverManager) {
		Boolean needSaveConfig = false;
		MyViewServerInfo myViewServerInfo = app_.myViewServerInfoList.get(myViewInfoIndex);

		for (int j = 0; j < recordServerInfoList.m_list.size(); j++) {
			NpServer recordServerInfo = recordServerInfoList.m_list.get(j);
			for (int i = 0; i < myViewServerInfo.getCameraList().size(); i++) {
				NpIDExtSerializable recordingServerID = myViewServerInfo.getCameraList().get(i).getRecordingServerID();
				if ((recordServerInfo.m_order == 0) && (recordingServerID.centralID == 0) && (recordingServerID.localID == 0)) {
					NpDeviceGroupExt allRecordServerCamera = new NpDeviceGroupExt();
					// The server's camera list is fetched again for each such camera.
					serverManager.GetCameraDeviceList(allRecordServerCamera);
					NpIDExtSerializable oldCameraNpID = app_.myViewServerInfoList.get(myViewInfoIndex).getCameraList().get(i).getCameraID();
					for (NpDeviceExt serverCamera : allRecordServerCamera.camera) {
						if ((serverCamera.id.localID == oldCameraNpID.localID) && (serverCamera.sensorList.size() != 0)) {
// Replace NpIDExt with the new one
							recordingServerID.centralID = recordServerInfo.m_id.centralID;
							recordingServerID.localID = recordServerInfo.m_id.localID;
							oldCameraNpID.centralID = recordingServerID.centralID;
							oldCameraNpID.localID = serverCamera.sensorList.get(0).id.localID;
							needSaveConfig = true;
						}
					}
				}
			}
		}
		if (needSaveConfig)
			app_.saveMyViewConfig();
	}

	/**
	 * Prompts only when camera permission is not yet granted; the caller does not wait for the
	 * answer. Any error is printed and ignored.
	 */
	public void VerifyCameraPermission() {
// Check if we have camera permission
		try {
			int permission = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

			if (permission != PackageManager.PERMISSION_GRANTED) {
// We don't have permission so prompt the user
				ActivityCompat.requestPermissions(
						this,
						PERMISSIONS_CAMERA,
						REQUEST_CAMERA
				);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
