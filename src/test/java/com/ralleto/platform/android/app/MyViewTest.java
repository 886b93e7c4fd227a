/*
 * Robolectric tests of My View, which saves named views that mix cameras of several servers. setUp
 * persists four servers; saveView writes a view's parallel lists as the edit screen would;
 * storedViews reruns app.onCreate so asserts read what was persisted. The tests pass each started
 * Intent from ServerListActivity to MyViewEditActivity, MyViewCameraListActivity or
 * CameraListActivity, and return results by hand. Logins and streams run on other threads, so
 * waitUntil polls the main looper. Live streams are checked through the sessions and frame counts
 * that Nvr.get() records.
 */
package com.ralleto.platform.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.provider.Settings;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.ralleto.liveviewer.RemoteServer;
import com.ralleto.liveviewer.ds.CameraStreamingHandle;
import com.ralleto.liveviewer.ds.MyViewCameraInfo;
import com.ralleto.liveviewer.ds.MyViewServerInfo;
import com.ralleto.liveviewer.ds.NpIDExtSerializable;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.platform.android.R;
import com.ralleto.stubs.nvr.Nvr;
import com.ralleto.stubs.nvr.Session;
import com.ralleto.util.Toolkit;

@RunWith(RobolectricTestRunner.class)
public class MyViewTest {
	private NuApplication app;

	@Before
	public void setUp() {
		// The default preference file is named "Preference", and the count is written before the
		// servers are added.
		app = (NuApplication) RuntimeEnvironment.getApplication();
		app.getSharedPreferences("Preference", 0).edit().putInt("ServerCountFromInstall", 5).commit();
		// These four servers sit at serverList indexes 0 to 3 (Office, Campus, Store, Gone), the
		// indexes that saveView's first field picks. Their server ids are "2" to "5".
		addServer("Office", "127.0.0.1", "admin", "admin", "2");
		addServer("Campus", "127.0.0.3", "admin", "admin", "3");
		addServer("Store", "127.0.0.2", "operator", "secret", "4");
		addServer("Gone", "127.0.0.9", "admin", "admin", "5");
		// Both the servers and their layouts are saved, so a later app.onCreate or a new activity
		// reloads the same list.
		app.saveConfig();
		app.saveServerDefaultLayoutCfg();
		// These static flags would otherwise carry a previous test's My View state.
		Toolkit.myViewUnLoginServerAlertShowed = false;
		Toolkit.loginFromMyView = false;
	}

	/** Ends the My View threads of the test: the helper and the retries of unreachable servers. */
	@After
	public void tearDown() {
		// The flag is cleared before the helper is closed, and the helper is only closed if a test
		// created one.
		Toolkit.loginFromMyView = false;
		if (app.getMyViewServerHelper() != null)
			app.getMyViewServerHelper().close();
	}

	private void addServer(String name, String host, String user, String password, String id) {
		// Each server gets a default layout of "5", appended in step so serverDefaultLayoutList
		// keeps the same indexes as serverList.
		RemoteServer server = new RemoteServer();
		server.setServerInfo(name, host, 5150, 5160, user, password, 0, null, null, null, null, true, id, 0);
		server.setNuApplication(app);
		app.serverList.add(server);
		app.serverDefaultLayoutList.add("5");
	}

	/**
	 * Stores a view as MyViewEditActivity does. Each camera is "server recordingServer camera name"
	 * with ids as central/local, e.g. "1 8/2 8/202 Pool-Pool" or "0 0/0 0/1 Lobby".
	 */
	static void saveView(String name, String... cameras) {
		NuApplication app = (NuApplication) RuntimeEnvironment.getApplication();
		MyViewServerInfo view = new MyViewServerInfo();
		view.setName(name);
		List<String> cameraNames = new ArrayList<String>();
		List<String> users = new ArrayList<String>();
		List<String> manageUsers = new ArrayList<String>();
		for (String camera : cameras) {
			// The limit of 4 keeps names with spaces whole. For example, "2 0/0 0/2 Cash desk"
			// gives server index 2 (Store), recording server 0/0, camera 0/2 and the name "Cash
			// desk".
			String[] f = camera.split(" ", 4);
			RemoteServer server = app.serverList.get(Integer.parseInt(f[0]));
			// The last argument is the entry's position in the view, taken as the list size before
			// the add.
			view.m_cameraList.add(new MyViewCameraInfo(server.getServerId(), id(f[1]), id(f[2]), view.m_cameraList.size()));
			cameraNames.add(f[3]);
			users.add(server.getUserName());
			// Each server id goes into the managed list once, with its user name added beside it,
			// so the two lists stay aligned.
			if (!view.m_manageServerIdList.contains(server.getServerId())) {
				view.m_manageServerIdList.add(server.getServerId());
				manageUsers.add(server.getUserName());
			}
		}
		// The view's five lists are appended at the same index and each one is saved.
		app.myViewServerInfoList.add(view);
		app.myViewCameraNameList.add(cameraNames);
		app.myViewUserNameOfServerList.add(users);
		app.myViewUserNameOfManageServerList.add(manageUsers);
		app.myViewDefaultLayoutList.add("5");
		app.saveMyViewConfig();
		app.saveMyViewCameraNameConfig();
		app.saveMyViewUserNameOfServerConfig();
		app.saveMyViewUserNameOfManageServerConfig();
		app.saveMyViewDefaultLayoutCfg();
	}

	private static NpIDExtSerializable id(String text) {
		NpIDExtSerializable id = new NpIDExtSerializable();
		// For example, "8/202" gives centralID 8 and localID 202.
		id.centralID = Long.parseLong(text.split("/")[0]);
		id.localID = Long.parseLong(text.split("/")[1]);
		return id;
	}

	/** The stored views after a restart of the app, as "name [cameras]". */
	private List<String> storedViews() {
		// Running onCreate again reloads the views from what was saved, so only persisted changes
		// show up. Each entry prints as "name [camera, ...]".
		app.onCreate();
		List<String> views = new ArrayList<String>();
		for (int i = 0; i < app.myViewServerInfoList.size(); i++)
			views.add(app.myViewServerInfoList.get(i).getName() + " " + app.myViewCameraNameList.get(i));
		return views;
	}

	/** Idles the main looper until the condition holds, for at most 5 s. */
	static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 5000;
		// Unlike CameraListActivityTest.waitFor, this loop does not fail when time runs out. It
		// just returns, and the caller's assert reports the failure.
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits for the next screen an activity starts. */
	static Intent waitForStart(Activity activity) {
		Intent[] next = new Intent[1];
		// The one-element array carries the Intent out of the lambda. getNextStartedActivity
		// consumes each Intent, and the result is null if nothing starts within 5 s.
		waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Clicks a row of a screen's list and waits for the screen it opens. */
	static Intent clickRow(Activity activity, int row) {
		ListView lv = (ListView) activity.findViewById(R.id.list_view);
		// populateItems makes the shadow list create its rows, which must happen before a row can
		// be clicked.
		shadowOf(lv).populateItems();
		shadowOf(lv).performItemClick(row);
		return waitForStart(activity);
	}

	static List<String> rows(Activity activity) {
		ListView lv = (ListView) activity.findViewById(R.id.list_view);
		List<String> rows = new ArrayList<String>();
		// Each row is the trimmed toString of its adapter item.
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			rows.add(lv.getAdapter().getItem(i).toString().trim());
		return rows;
	}

	/** Clicks camera rows in MyViewCameraListActivity (ticking or unticking them) and saves. */
	static void pickCameras(Intent request, int... rows) {
		MyViewCameraListActivity cameras = Robolectric.buildActivity(MyViewCameraListActivity.class, request).setup().get();
		ListView lv = (ListView) cameras.findViewById(R.id.list_view);
		shadowOf(lv).populateItems();
		// A click on a row that is already ticked unticks it.
		for (int row : rows)
			shadowOf(lv).performItemClick(row);
		// The Add menu item saves the picks and closes the screen. The result is not passed back
		// to the edit screen here.
		shadowOf(cameras).clickMenuItem(R.id.menu_add_btn);
		assertTrue(cameras.isFinishing());
	}

	/** Taps a row of the server list: group 0 servers, group 1 views. */
	static void tap(ServerListActivity list, int group, int row) {
		ExpandableListView lv = (ExpandableListView) list.findViewById(R.id.mExpandableListView);
		// The row is clicked at its flat position, with id 0.
		int flat = lv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, row));
		lv.performItemClick(lv.getExpandableListAdapter().getChildView(group, row, false, null, lv), flat, 0);
	}

	/** Picks a context-menu item (0 edit, 1 delete) of a row, as a long press does. */
	static void contextMenu(ServerListActivity list, int group, int row, int itemId) {
		ExpandableListView lv = (ExpandableListView) list.findViewById(R.id.mExpandableListView);
		// onContextItemSelected reads the row from the item's menu info, so an anonymous
		// RoboMenuItem returns info built for this group and row.
		ContextMenuInfo info = new ExpandableListContextMenuInfo(
				lv.getExpandableListAdapter().getChildView(group, row, false, null, lv),
				ExpandableListView.getPackedPositionForChild(group, row), 0);
		list.onContextItemSelected(new RoboMenuItem(itemId) {
			@Override
			public ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Presses the positive button of the latest dialog, such as a delete confirmation, and lets
	 * its work run.
	 */
	static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Overflow Add, "add view", then the name dialog's Next with this name. */
	static void addView(ServerListActivity list, String name) {
		Menu menu = shadowOf(list).getOptionsMenu();
		// onPrepareOptionsMenu runs first so the menu is in its shown state. The last item is the
		// overflow, and its first entry is Add.
		list.onPrepareOptionsMenu(menu);
		Menu overflow = menu.getItem(menu.size() - 1).getSubMenu();
		overflow.performIdentifierAction(overflow.getItem(0).getItemId(), 0);
		ShadowLooper.idleMainLooper();
		// Item 1 of the Add dialog is the one that adds a view.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		nameDialogNext(name);
	}

	static void nameDialogNext(String name) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		// The name dialog's Next is its negative button.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	static String latestMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// This is null when no dialog has been shown. String.valueOf turns a null message into
		// "null".
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	/** Names of the cameras whose grid streams get frames from the stand-in, waiting for them. */
	static Set<String> streamingCameras(int count) {
		// A TreeSet sorts the names and keeps them across polls. A timeout can return fewer than
		// count names.
		Set<String> names = new TreeSet<String>();
		waitUntil(() -> {
			for (Session session : Nvr.get().sessions.values()) {
				// A session only counts once it has received frames in BGR24, the format the grid
				// streams use.
				if (session.frames > 0 && session.format == Session.BGR24)
					names.add(session.camera.name);
			}
			return names.size() >= count;
		});
		return names;
	}

	@Test
	public void addAViewWithCamerasOfAServerAndOfARecordingServer() {
		ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class).setup().get();
		addView(list, "Front");
		Intent request = shadowOf(list).getNextStartedActivity();
		MyViewEditActivity edit = Robolectric.buildActivity(MyViewEditActivity.class, request).setup().get();
		assertEquals("Front", edit.getTitle().toString());
		// Row 0 is Office, and its camera row 1 is Lobby.
		pickCameras(clickRow(edit, 0), 1);
		// Campus is a CRYSTAL server: its recording servers are listed under it to pick from.
		ListView servers = (ListView) edit.findViewById(R.id.list_view);
		// Clicking Campus lists its two recording servers under it, growing the list from four
		// rows to six.
		shadowOf(servers).performItemClick(1);
		waitUntil(() -> servers.getCount() == 6);
		assertEquals("[Office, Campus, Recording A, Recording B, Store, Gone]", rows(edit).toString());
		// Row 3 is Recording B, and its camera row 2 is the one named Pool-Pool.
		pickCameras(clickRow(edit, 3), 2);

		shadowOf(edit).clickMenuItem(R.id.menu_add_btn);
		assertTrue(edit.isFinishing());
		// The edit screen's result is handed to the list, as returning from it would do.
		shadowOf(list).receiveResult(request, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		// Recording servers appear only inside the view; they are not added to the server list.
		assertEquals(4, app.serverList.size());
		assertEquals("[Front [Lobby, Pool-Pool]]", storedViews().toString());
		// The view names Office (id 2) and Campus (id 3) as its servers.
		assertEquals("[2, 3]", app.myViewServerInfoList.get(0).getServerIdList().toString());
	}

	@Test
	public void anEmptyViewNameIsRefused() {
		ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class).setup().get();
		addView(list, "");
		// The name is refused with an alert, and no edit screen opens.
		assertEquals(list.getString(R.string.my_view_input_name_empty_alert), latestMessage());
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void renameEditAndDeleteAView() {
		saveView("Front", "0 0/0 0/1 Lobby", "2 0/0 0/1 Entrance");
		ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class).setup().get();
		// Group 1 holds the views, and menu item 0 edits them.
		contextMenu(list, 1, 0, 0);
		assertEquals("Front", ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
		nameDialogNext("Entry");
		MyViewEditActivity edit = Robolectric.buildActivity(MyViewEditActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		// Store's camera is untaken by its own user name, and Office's Parking is added.
		pickCameras(clickRow(edit, 2), 1);
		// Camera row 2 of Office is Parking.
		pickCameras(clickRow(edit, 0), 2);
		shadowOf(edit).clickMenuItem(R.id.menu_add_btn);
		assertEquals("[Entry [Lobby, Parking]]", storedViews().toString());

		// A fresh list activity is built because storedViews reran onCreate.
		list = Robolectric.buildActivity(ServerListActivity.class).setup().get();
		// Item 1 of the context menu deletes the view.
		contextMenu(list, 1, 0, 1);
		confirm();
		assertEquals("[]", storedViews().toString());
	}

	@Test
	public void aCameraInTheViewUnderAnotherUserIsAddedForThisOne() {
		saveView("Front", "0 0/0 0/2 Parking", "0 0/0 0/1 Lobby");
		// Entry 1 (Lobby) is marked as taken by the user "viewer" instead of "admin".
		app.myViewUserNameOfServerList.get(0).set(1, "viewer");
		app.saveMyViewUserNameOfServerConfig();
		ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class).setup().get();
		contextMenu(list, 1, 0, 0);
		nameDialogNext("Front");
		MyViewEditActivity edit = Robolectric.buildActivity(MyViewEditActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		// Camera row 1 of Office is Lobby. Because the entry already in the view belongs to
		// another user, Lobby is added a second time under admin.
		pickCameras(clickRow(edit, 0), 1);
		shadowOf(edit).clickMenuItem(R.id.menu_add_btn);
		assertEquals("[Front [Parking, Lobby, Lobby]]", storedViews().toString());
		assertEquals("[admin, viewer, admin]", app.myViewUserNameOfServerList.get(0).toString());
	}

	@Test
	public void editFromTheLiveGridLogsInToTheSavedViewAgain() {
		saveView("Front", "0 0/0 0/1 Lobby");
		ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class).setup().get();
		tap(list, 1, 0);
		CameraListActivity grid = Robolectric.buildActivity(CameraListActivity.class, waitForStart(list)).setup().get();
		shadowOf(grid).clickMenuItem(R.id.menu_edit_btn);
		Intent request = shadowOf(grid).getNextStartedActivity();
		// Edit from the grid marks the request with the MyViewEdit extra.
		assertTrue(request.getBooleanExtra("MyViewEdit", false));
		MyViewEditActivity edit = Robolectric.buildActivity(MyViewEditActivity.class, request).setup().get();
		pickCameras(clickRow(edit, 0), 2);
		shadowOf(edit).clickMenuItem(R.id.menu_add_btn);
		// Saving sets auto login. The edit screen then starts the server list, and that list
		// starts the grid again for the saved view.
		assertTrue(Toolkit.autoLoginMyView);
		ServerListActivity root = Robolectric.buildActivity(ServerListActivity.class, waitForStart(edit)).setup().get();
		Robolectric.buildActivity(CameraListActivity.class, waitForStart(root)).setup();
		// Both cameras of the edited view must be streaming after the new log-in.
		assertEquals("[Lobby, Parking]", streamingCameras(2).toString());
		assertEquals("[Front [Lobby, Parking]]", storedViews().toString());
	}

	@Test
	public void backDiscardsTheEdits() {
		saveView("Front", "0 0/0 0/1 Lobby");
		ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class).setup().get();
		contextMenu(list, 1, 0, 0);
		nameDialogNext("Front");
		MyViewEditActivity edit = Robolectric.buildActivity(MyViewEditActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		// Rows 1 and 2 of Office are toggled, and back then throws the picks away.
		pickCameras(clickRow(edit, 0), 1, 2);
		edit.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
		// The view in memory must also be untouched, not just what was saved.
		assertEquals("[Lobby]", app.myViewCameraNameList.get(0).toString());
		assertEquals("[Front [Lobby]]", storedViews().toString());
	}

	@Test
	public void deletingAServerDropsItsCamerasFromTheViews() {
		saveView("Both", "0 0/0 0/1 Lobby", "2 0/0 0/1 Entrance");
		saveView("Shop", "2 0/0 0/2 Cash desk");
		saveView("Yard", "0 0/0 0/2 Parking");
		ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class).setup().get();
		// Group 0 row 2 is Store, and item 1 deletes it.
		contextMenu(list, 0, 2, 1);
		confirm();
		// Both loses Entrance, Shop loses its only camera and disappears, and Yard is untouched.
		assertEquals("[Both [Lobby], Yard [Parking]]", storedViews().toString());
	}

	@Test
	public void deletingOneUserOfAServerKeepsTheViewCamerasOfTheOther() {
		// The same NVR saved for a second user, with the ID a log-in gives both.
		addServer("Office", "127.0.0.1", "viewer", "viewer", "2");
		// The fifth server, at index 4, shares server id "2" with Office under admin.
		app.saveConfig();
		app.saveServerDefaultLayoutCfg();
		saveView("Both", "0 0/0 0/1 Lobby", "4 0/0 0/2 Parking");
		// Id "2" is managed a second time under viewer, so the view names both users of that id.
		app.myViewServerInfoList.get(0).m_manageServerIdList.add("2");
		app.myViewUserNameOfManageServerList.get(0).add("viewer");
		app.saveMyViewConfig();
		app.saveMyViewUserNameOfManageServerConfig();
		ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class).setup().get();
		// Deleting Office under admin drops only the entries taken by admin.
		contextMenu(list, 0, 0, 1);
		confirm();
		assertEquals("[Both [Parking]]", storedViews().toString());
		assertEquals("[viewer]", app.myViewUserNameOfServerList.get(0).toString());
	}

	@Test
	public void draggingACellWhoseEntryHasNoRecordingServerLoggedInLeavesTheView() {
		// The view's first entry is of a recording server that no server of the list has.
		saveView("Moved", "1 9/9 9/901 Gone-Ghost", "0 0/0 0/1 Lobby");
		// Server index 1 is Campus, and recording server 9/9 is not one that Campus lists.
		ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class).setup().get();
		tap(list, 1, 0);
		CameraListActivity grid = Robolectric.buildActivity(CameraListActivity.class, waitForStart(list)).setup().get();
		streamingCameras(1);
		// The drop point (60, 5) is inside the first cell, so the order stays the same and the
		// entry without a logged-in recording server is kept.
		drag(grid, "Lobby", 60, 5);
		assertEquals("[Moved [Gone-Ghost, Lobby]]", storedViews().toString());
	}

	@Test
	public void tappingAViewShowsTheCamerasOfItsServers() {
		// The view spans all four servers. Gone (index 3) is unreachable.
		saveView("Mixed", "0 0/0 0/1 Lobby", "0 0/0 0/2 Parking", "1 8/2 8/202 Pool-Pool", "2 0/0 0/1 Entrance",
				"3 0/0 0/1 Nowhere");
		ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class).setup().get();
		tap(list, 1, 0);
		Intent grid = waitForStart(list);
		assertEquals(CameraListActivity.class.getName(), grid.getComponent().getClassName());
		Robolectric.buildActivity(CameraListActivity.class, grid).setup();
		// The stored name Pool-Pool streams as the camera Pool, and Nowhere on Gone does not
		// stream at all.
		assertEquals("[Entrance, Lobby, Parking, Pool]", streamingCameras(4).toString());
		// The alert names the server that could not be reached.
		assertEquals(list.getString(R.string.my_view_server_disconnect, "Gone"), latestMessage());
	}

	@Test
	public void anOldEntryOfACrystalServerIsBoundToItsFirstRecordingServer() {
		// An entry stored with recording server 0/0 on Campus counts as an old one.
		saveView("Old", "1 0/0 0/101 Hall");
		ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class).setup().get();
		tap(list, 1, 0);
		Robolectric.buildActivity(CameraListActivity.class, waitForStart(list)).setup();
		assertEquals("[Hall]", streamingCameras(1).toString());
		storedViews();
		// After the log-in, the stored entry carries the central id of the recording server it was
		// bound to.
		assertEquals(7, app.myViewServerInfoList.get(0).getCameraList().get(0).getRecordingServerID().centralID);
	}

	@Test
	public void aViewWithNoReachableServerSaysSo() {
		saveView("Away", "3 0/0 0/1 Nowhere");
		ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class).setup().get();
		tap(list, 1, 0);
		String message = list.getString(R.string.msg_cannot_connect_server);
		// The message only appears after the failed log-in on another thread, so the test waits
		// for it and then asserts it.
		waitUntil(() -> message.equals(latestMessage()));
		assertEquals(message, latestMessage());
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void crystalServerShowsTheCamerasOfTheRecordingServerPicked() {
		ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class).setup().get();
		// Group 0 row 1 is Campus, and tapping it opens the list of its recording servers rather
		// than a grid.
		tap(list, 0, 1);
		Intent request = waitForStart(list);
		assertEquals(MyViewRecordServerListActivity.class.getName(), request.getComponent().getClassName());
		MyViewRecordServerListActivity recording = Robolectric.buildActivity(MyViewRecordServerListActivity.class,
				request).setup().get();
		assertEquals("[Recording A, Recording B]", rows(recording).toString());
		// A tap while the server does not answer opens nothing, and the list still takes the next.
		Map<Long, Nvr.Connection> connections = new HashMap<Long, Nvr.Connection>(Nvr.get().connections);
		// The connections are copied out and then cleared, so the tap meets a server that does not
		// answer. They are put back before the next tap.
		Nvr.get().connections.clear();
		ListView lv = (ListView) recording.findViewById(R.id.list_view);
		shadowOf(lv).populateItems();
		shadowOf(lv).performItemClick(1);
		assertNull(shadowOf(recording).getNextStartedActivity());
		Nvr.get().connections.putAll(connections);

		CameraListActivity cameras = Robolectric.buildActivity(CameraListActivity.class, clickRow(recording, 1)).setup().get();
		// The grid is titled with the recording server that was picked, not with Campus.
		assertEquals("Recording B", ((TextView) cameras.findViewById(R.id.camera_text_server_name)).getText().toString());
		assertEquals("[Gym, Pool]", streamingCameras(2).toString());
	}

	@Test
	public void turningTheScreenLeavesEachCameraOfTheViewInOneCell() {
		saveView("Four", "0 0/0 0/1 Lobby", "0 0/0 0/2 Parking", "2 0/0 0/1 Entrance", "2 0/0 0/2 Cash desk");
		ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class).setup().get();
		tap(list, 1, 0);
		ActivityController<CameraListActivity> grid = Robolectric.buildActivity(CameraListActivity.class, waitForStart(list)).setup();
		streamingCameras(4);
		// Turning on rotation is needed so the app follows the new orientation; the qualifiers
		// then switch the configuration to landscape.
		Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
		RuntimeEnvironment.setQualifiers("+land");
		grid.configurationChange();
		ShadowLooper.idleMainLooper();
		// The grid is laid out again in landscape: each camera has gone from its portrait cell to one
		// landscape cell.
		for (RemoteServer server : new RemoteServer[] { app.serverList.get(0), app.serverList.get(2) }) {
			// Cameras 0 and 1 of Office and Store make up the four in the view, and each must keep
			// exactly one packet listener and one camera listener.
			for (int i = 0; i < 2; i++) {
				CameraStreamingHandle camera = server.getCameraStreamingHandle(i);
				assertEquals(camera.GetName(), 1, camera.packet_listener_.size());
				assertEquals(camera.GetName(), 1, camera.camera_listener_.size());
			}
		}
	}

	/** A long press on the cell of this camera, then a drag to x, y on the screen. */
	private static void drag(CameraListActivity grid, String camera, int x, int y) {
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0);
		CameraListActivityTest.cell(grid, camera).dispatchTouchEvent(down);
		grid.onTouchEvent(down);
		// The main looper's clock moves on 1.1 s while the finger is still down, so the press
		// counts as a long one before the move.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		grid.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0));
		grid.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void draggingACameraOntoAnotherKeepsEveryCameraOfTheViewLive() {
		saveView("Four", "0 0/0 0/1 Lobby", "0 0/0 0/2 Parking", "2 0/0 0/1 Entrance", "2 0/0 0/2 Cash desk");
		ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class).setup().get();
		tap(list, 1, 0);
		CameraListActivity grid = Robolectric.buildActivity(CameraListActivity.class, waitForStart(list)).setup().get();
		streamingCameras(4);
		// A long press on Lobby, then a drag onto Cash desk.
		Rect to = new Rect();
		// The drop point is the centre of Cash desk's cell on the screen.
		CameraListActivityTest.cell(grid, "Cash desk").getGlobalVisibleRect(to);
		drag(grid, "Lobby", to.centerX(), to.centerY());
		// Dropping Lobby on Cash desk swaps their positions in the view, from 0 and 3 to 3 and 0.
		assertEquals("[Cash desk, Parking, Entrance, Lobby]", app.myViewCameraNameList.get(0).toString());
		// The two that moved and the two that stayed each go on to one cell.
		for (RemoteServer server : new RemoteServer[] { app.serverList.get(0), app.serverList.get(2) }) {
			for (int i = 0; i < 2; i++) {
				CameraStreamingHandle camera = server.getCameraStreamingHandle(i);
				assertEquals(camera.GetName(), 1, camera.packet_listener_.size());
				assertEquals(camera.GetName(), 1, camera.camera_listener_.size());
			}
		}
	}
}
