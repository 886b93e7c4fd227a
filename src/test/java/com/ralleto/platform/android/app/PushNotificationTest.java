/*
 * Robolectric tests that push messages through the app's push service and push broadcast receiver.
 * They check how each message is stored in the application's event list, shown as a notification
 * (app in background) or an alert activity (app in foreground), and opened into playback; other
 * tests check device registration and push blacklist requests sent to the NVR and web servers.
 * setUp clears the static login flags and waits for the push token, because push(),
 * blacklistRequests() and the registration checks all match on app.fcm_token_. push() keeps one
 * FirebaseService for the whole test and gives each message its own start id, so it can wait until
 * the service has stopped for that message. Each test saves its servers with addServer before it
 * builds an activity that lists them.
 */
package com.ralleto.platform.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralleto.liveviewer.RemoteServer;
import com.ralleto.liveviewer.ds.EventInfo;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.platform.android.R;
import com.ralleto.platform.android.receiver.FirebaseService;
import com.ralleto.stubs.nvr.Nvr;
import com.ralleto.stubs.web.WebServer;
import com.ralleto.util.SystemTool;
import com.ralleto.util.Toolkit;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
	/**
	 * Server id of the first saved server in most tests. A push carrying any other id matches no
	 * saved server and is dropped.
	 */
	private static final String OFFICE = "NVR-OFFICE-01";
	private NuApplication app;
	private WebServer web;
	/**
	 * Today's date as the pushes carry it; stored events and expected texts reuse it.
	 */
	private String today;
	/**
	 * Created by the first push() of a test and reused by later ones, so stopSelf ids keep
	 * counting on one instance.
	 */
	private FirebaseService service;
	/**
	 * Count of messages delivered so far in this test; each push() takes the next value as its
	 * start id.
	 */
	private int messages;

	@Before
	public void setUp() throws Exception {
		app = (NuApplication) RuntimeEnvironment.getApplication();
		// These Toolkit fields are static, so they are cleared here to make each test start logged
		// out and not in a view.
		Toolkit.islogin = false;
		Toolkit.server = null;
		Toolkit.loginFromMyView = false;
		NuApplication.setEventListActivity(null);
		Calendar now = Calendar.getInstance();
		// Calendar months start at 0, so one is added: a month index of 2 is written as 03.
		today = String.format(Locale.US, "%d/%02d/%02d", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1,
				now.get(Calendar.DAY_OF_MONTH));
		// The push token arrives from the Firebase stand-in on the main looper.
		CameraListActivityTest.waitFor(() -> app.fcm_token_ != null && app.fcm_token_.length() > 0);
	}

	@After
	public void tearDown() {
		// Only the tests that call WebServer.start() set web, so the others have nothing to stop.
		if (web != null) {
			web.stop();
		}
	}

	/** The next activity started anywhere in the app, waiting for it. */
	static Intent nextStarted() throws Exception {
		// A one-element array lets the lambda hand the found intent back out.
		final Intent[] next = new Intent[1];
		CameraListActivityTest.waitFor(() -> {
			// getNextStartedActivity removes the intent it returns, so the loop polls until one
			// appears and each call yields the next activity started.
			next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			return next[0] != null;
		});
		return next[0];
	}

	/** Saves a server as a log-in to it would have left it (its NVR's id and type). */
	private void addServer(String name, String host, String user, String password, String serverId) {
		RemoteServer server = new RemoteServer();
		// Ports 5150 and 5160 match the port and playback port the editor tests type. serverId is
		// the value pushes are matched against.
		server.setServerInfo(name, host, 5150, 5160, user, password, 0, null, null, null, null, true, serverId, 1);
		server.setNuApplication(app);
		// Appended after the servers already in the list: with the demo server at index 0, the
		// first server a test adds sits at index 1 and row 1.
		app.serverList.add(server);
		app.saveConfig();
	}

	private void setForeground(boolean foreground) {
		// The service picks its path from this importance. Background gives a notification only;
		// foreground starts PushNotificationAlertActivity.
		RunningAppProcessInfo process = new RunningAppProcessInfo(app.getPackageName(), 0, null);
		process.importance = foreground ? RunningAppProcessInfo.IMPORTANCE_FOREGROUND
				: RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(Collections.singletonList(process));
	}

	/**
	 * Delivers an FCM data message to the push service, as Firebase does, and waits until the
	 * service is done with it. One service instance takes all the messages of a test.
	 */
	private void push(String serverId, String eventType, String time, String body) throws Exception {
		push(serverId, eventType, time, body, "2");
	}

	/** As above, for the camera id given; a null camera id is left out of the message. */
	private void push(String serverId, String eventType, String time, String body, String cameraId) throws Exception {
		// Every payload field goes in as an extra with a data. prefix, and the date is always
		// today's.
		Intent message = new Intent("com.google.firebase.MESSAGING_EVENT");
		message.putExtra("data.server_identification", serverId);
		message.putExtra("data.user_name_list", "admin");
		message.putExtra("data.event_occured_time", time);
		message.putExtra("data.event_occured_date", today);
		// Leaving the extra out tests a push with no camera id, which is different from one whose
		// value is not a number.
		if (cameraId != null) {
			message.putExtra("data.associated_camera_id", cameraId);
		}
		message.putExtra("data.event_action_type", eventType);
		message.putExtra("data.body", body);
		if (service == null) {
			service = Robolectric.buildService(FirebaseService.class, message).create().get();
		}
		// For example, the third push of a test uses start id 3 and waits until getStopSelfId is
		// 3, which means the service has finished with that message rather than an earlier one.
		final int startId = ++messages;
		service.onStartCommand(message, 0, startId);
		CameraListActivityTest.waitFor(() -> shadowOf(service).getStopSelfId() == startId);
	}

	/** Logs in to a server of the list by tapping its row; gives the grid. */
	private CameraListActivity openGrid(int row) throws Exception {
		ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class).setup().get();
		// Row 1 is the first server this test added, because row 0 holds the demo server.
		Intent grid = CameraListActivityTest.tapServer(list, row);
		assertEquals(CameraListActivity.class.getName(), grid.getComponent().getClassName());
		return Robolectric.buildActivity(CameraListActivity.class, grid).setup().get();
	}

	/** The web stand-in's requests that carry this install's push token. */
	private List<String> blacklistRequests() {
		List<String> mine = new ArrayList<String>();
		for (String request : web.requests) {
			// Matching on the token with an & on each side counts only requests that carry it as a
			// middle query parameter.
			if (request.contains("&token=" + app.fcm_token_ + "&")) {
				mine.add(request);
			}
		}
		return mine;
	}

	private static int rowColor(ListView list, int row) {
		// A fresh row is built with no recycled view, so its text color shows the event's current
		// read state.
		View view = list.getAdapter().getView(row, null, list);
		return ((TextView) view.findViewById(R.id.item)).getCurrentTextColor();
	}

	@Test
	public void pushIsStoredThenListedAndATapPlaysTheEvent() throws Exception {
		addServer("Office", "127.0.0.1", "admin", "admin", OFFICE);
		// In the background the push gives a notification and no alert.
		setForeground(false);
		push(OFFICE, "CameraEvent2", "09:30:00", "Motion on Parking");

		assertEquals(1, app.pushNotifyEventList.size());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The FCM path posts its notification under id 2; the XG tests below read id 1.
		Notification notification = shadowOf(nm).getNotification(2);
		assertEquals("Motion on Parking", shadowOf(notification).getContentText());
		assertEquals(PushNotificationPlayActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		// Back in the foreground, the user opens the list through the grid's overflow menu.
		setForeground(true);
		CameraListActivity grid = openGrid(1);
		ServerListActivityTest.clickOverflow(grid, R.string.msg_event_list);
		PushNotificationEventsActivity events = Robolectric
				.buildActivity(PushNotificationEventsActivity.class, nextStarted()).setup().get();
		// Runs the main-looper work the events screen posted, so its adapter is filled before it
		// is counted.
		ShadowLooper.idleMainLooper();
		ListView list = (ListView) events.findViewById(R.id.list_view);
		assertEquals(1, list.getAdapter().getCount());
		// An unread event is red. Tapping it below marks it read, and it turns black.
		assertEquals(Color.RED, rowColor(list, 0));

		list.performItemClick(list, 0, 0);
		assertEquals(Color.BLACK, rowColor(list, 0));
		Intent play = nextStarted();
		assertEquals(PushNotificationPlayActivity.class.getName(), play.getComponent().getClassName());
		// The play activity starts PlaybackStartActivity as soon as it is set up, with server,
		// camera and time extras taken from the event.
		Robolectric.buildActivity(PushNotificationPlayActivity.class, play).setup();
		Intent playback = nextStarted();
		assertEquals(PlaybackStartActivity.class.getName(), playback.getComponent().getClassName());
		assertEquals(1, playback.getIntExtra("ServerIndex", -1));
		// Camera id 2 is the second camera (Parking).
		assertEquals(1, playback.getIntExtra("CameraIndex", -1));
		// The pushed time 09:30:00 gives Hour 9 and Minute 30. Month uses Calendar's 0-based
		// month, like the date built in setUp.
		assertEquals(9, playback.getIntExtra("Hour", -1));
		assertEquals(30, playback.getIntExtra("Minute", -1));
		assertEquals(Calendar.getInstance().get(Calendar.MONTH), playback.getIntExtra("Month", -1));
		assertFalse(Robolectric.buildActivity(PlaybackStartActivity.class, playback).setup().get().isFinishing());
	}

	@Test
	public void foregroundPushShowsTheAlertAndViewLogsInAndPlays() throws Exception {
		addServer("Office", "127.0.0.1", "admin", "admin", OFFICE);
		addServer("Store", "127.0.0.2", "operator", "secret", "NVR-STORE-02");
		setForeground(true);
		// The user watches Store's grid when Office's push comes.
		openGrid(2);
		push(OFFICE, "CameraEvent2", "10:15:20", "Motion on Parking");

		Intent alertIntent = nextStarted();
		assertEquals(PushNotificationAlertActivity.class.getName(), alertIntent.getComponent().getClassName());
		Robolectric.buildActivity(PushNotificationAlertActivity.class, alertIntent).setup();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Motion on Parking", shadowOf(alert).getMessage().toString());
		// The positive button is the alert's View, which starts the play activity for the event.
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		Intent play = nextStarted();
		assertEquals(PushNotificationPlayActivity.class.getName(), play.getComponent().getClassName());
		PushNotificationPlayActivity player = Robolectric.buildActivity(PushNotificationPlayActivity.class, play)
				.setup().get();
		Intent playback = nextStarted();
		assertEquals(PlaybackStartActivity.class.getName(), playback.getComponent().getClassName());
		assertEquals(1, playback.getIntExtra("CameraIndex", -1));
		assertEquals(20, playback.getIntExtra("Second", -1));
		assertTrue(Toolkit.islogin);
		assertTrue(Toolkit.inPushNotificationPlay);
		// Every open connection belongs to Office, so playing the event logged out of Store and
		// into Office.
		for (Nvr.Connection connection : Nvr.get().connections.values()) {
			assertEquals(OFFICE, connection.server.serverId);
		}

		// Back from the playback logs out and returns to the server list.
		shadowOf(player).receiveResult(playback, Activity.RESULT_CANCELED, null);
		assertEquals(ServerListActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertFalse(Toolkit.islogin);
		assertTrue(Nvr.get().connections.isEmpty());
	}

	@Test
	public void pushOfAnUnknownServerIsDroppedAndANoEventPushOnlyOpensTheList() throws Exception {
		addServer("Office", "127.0.0.1", "admin", "admin", OFFICE);
		setForeground(true);
		push("NVR-ELSEWHERE", "CameraEvent2", "10:15:20", "Motion");
		assertTrue(app.pushNotifyEventList.isEmpty());
		// No activity is started either: an unknown server gives no alert and no stored event.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// A system event is not stored and its alert offers no "View"; opening it leads to the list.
		push(OFFICE, "SystemEvent2", "10:15:20", "Daily report");
		assertTrue(app.pushNotifyEventList.isEmpty());
		Intent alertIntent = nextStarted();
		Robolectric.buildActivity(PushNotificationAlertActivity.class, alertIntent).setup();
		// The View button is hidden rather than removed, so its visibility is GONE.
		assertEquals(View.GONE,
				ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
		// The alert's intent is retargeted at the play activity. With no event in it, play goes to
		// the server list instead of playback.
		Robolectric.buildActivity(PushNotificationPlayActivity.class, alertIntent.setClass(app,
				PushNotificationPlayActivity.class)).setup();
		assertEquals(ServerListActivity.class.getName(), nextStarted().getComponent().getClassName());

		// The next camera event is an event again.
		push(OFFICE, "CameraEvent2", "10:16:00", "Motion");
		// The extra defaults to true here, so the test passes only if the alert intent sets it to
		// false explicitly.
		assertFalse(nextStarted().getBooleanExtra("NoEventViewMode", true));
	}

	@Test
	public void eventListKeepsTwentyEventsPerServerWithoutDuplicates() {
		// This inserts 21 events for one server, m0 to m20. Each one is new, so each insert
		// reports true.
		for (int i = 0; i < 21; i++) {
			assertTrue(app.insertPushNotifyEventList("m" + i, "admin", OFFICE, "2", "09:" + i, today, "CameraEvent2", "", ""));
		}
		// A second m20 with the same fields is rejected as a duplicate and returns false.
		assertFalse(app.insertPushNotifyEventList("m20", "admin", OFFICE, "2", "09:20", today, "CameraEvent2", "", ""));
		app.insertPushNotifyEventList("store", "operator", "NVR-STORE-02", "1", "09:00", today, "CameraEvent2", "", "");
		// 20 Office events (m0 was dropped to keep the limit) plus 1 Store event make 21.
		assertEquals(21, app.pushNotifyEventList.size());
		assertEquals("store", app.pushNotifyEventList.get(0).getEventMsg());
		assertEquals("m20", app.pushNotifyEventList.get(1).getEventMsg());
		// The list is newest first: index 0 is Store's event, index 1 is m20, and index 20 is m1,
		// the oldest Office event kept.
		assertEquals("m1", app.pushNotifyEventList.get(20).getEventMsg());
	}

	@Test
	public void aStoredEventWithoutServerIdIsLeftOutOfAServersList() {
		addServer("Office", "127.0.0.1", "admin", "admin", OFFICE);
		app.insertPushNotifyEventList("Motion on Parking", "admin", OFFICE, "2", "09:30:00", today, "CameraEvent2", "", "");
		EventInfo event = new EventInfo();
		// A null server id, added straight to the list without insertPushNotifyEventList.
		event.setEventInfo("Motion", "admin", null, "2", "09:00:00", today, "CameraEvent2", false, "", "");
		app.pushNotifyEventList.add(event);
		Intent office = new Intent(app, PushNotificationEventsActivity.class).putExtra("ServerIndex", 0);
		PushNotificationEventsActivity events = Robolectric.buildActivity(PushNotificationEventsActivity.class, office)
				.setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals(1, ((ListView) events.findViewById(R.id.list_view)).getAdapter().getCount());
	}

	@Test
	public void xgPushIsStoredWithItsMessageText() throws Exception {
		addServer("Office", "127.0.0.1", "admin", "admin", OFFICE);
		setForeground(false);
		Intent message = new Intent("com.tencent.android.tpush.action.PUSH_MESSAGE");
		message.putExtra("content", "admin>>2>>Parking>>09:30:00>>" + today + ">>Office");
		message.putExtra("custom_content", "{\"user_name_list\":\"admin\",\"event_occured_time\":\"09:30:00\","
				+ "\"event_occured_date\":\"" + today + "\",\"server_identification\":\"" + OFFICE + "\","
				+ "\"associated_camera_id\":\"2\",\"event_action_type\":\"CameraEvent2\"}");
		// The broadcast goes to the app's receiver and is handled when the main looper idles.
		app.sendBroadcast(message);
		ShadowLooper.idleMainLooper();

		// The expected text is put together from the user, camera id, camera name, time, date and
		// server name in the content extra.
		String text = "admin,\nCamera 2 (Parking) detected general motion at 09:30:00 on " + today
				+ ". -- Message sent from Office.";
		assertEquals(text, app.pushNotifyEventList.get(0).getEventMsg());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(text, shadowOf(shadowOf(nm).getNotification(1)).getContentText());
	}

	@Test
	public void pushSwitchRegistersAndUnregistersWithTheNvr() throws Exception {
		web = WebServer.start();
		addServer("Office", "127.0.0.1", "admin", "admin", OFFICE);
		// Registrations on the NVR are keyed by this device id.
		String device = SystemTool.GetMacAddress(app);
		final Nvr.Server office = Nvr.get().server("127.0.0.1");
		CameraListActivity grid = openGrid(1);
		// Entering the grid registers the device by itself.
		CameraListActivityTest.waitFor(() -> !Nvr.get().push(office).isEmpty());
		// The registration value ends with this install's push token.
		assertTrue(Nvr.get().push(office).get(device).endsWith("&token=" + app.fcm_token_));

		// The menu title shows the current state. Picking "on" switches push off, and the NVR
		// drops the registration.
		ServerListActivityTest.clickOverflow(grid, R.string.msg_push_notification_on);
		CameraListActivityTest.waitFor(() -> Nvr.get().push(office).isEmpty());
		assertFalse(app.serverList.get(1).getPushNotificationEnable());

		// Switched on again in the single view.
		Intent single = new Intent(app, CameraDPTZActivity.class).putExtra("ServerIndex", 1).putExtra("MyViewSeverIndex", -1);
		ServerListActivityTest.clickOverflow(Robolectric.buildActivity(CameraDPTZActivity.class, single).setup().get(),
				R.string.msg_push_notification_off);
		// Entering the grid and switching on each take the device off the push blacklist.
		CameraListActivityTest.waitFor(() -> blacklistRequests().size() == 2);
		assertEquals("platform=Android&messaging_system=fcm&token=" + app.fcm_token_, Nvr.get().push(office).get(device));
		assertTrue(app.serverList.get(1).getPushNotificationEnable());
		// The second request is the one sent when push is switched on in the single view.
		String remove = blacklistRequests().get(1);
		assertTrue(remove, remove.startsWith("push.vendor.example/update_push_blacklist.php?ver=1.0&update=remove&"));
		assertTrue(remove, remove.contains("&serverid=" + OFFICE + "&"));
	}

	@Test
	public void aViewRegistersTheDeviceWithEachOfItsServers() throws Exception {
		web = WebServer.start();
		addServer("Office", "127.0.0.1", "admin", "admin", OFFICE);
		addServer("Store", "127.0.0.2", "operator", "secret", "NVR-STORE-02");
		// A view of Office's Lobby and Store's Entrance, saved as the view editor saves it.
		MyViewTest.saveView("Both", "0 0/0 0/1 Lobby", "1 0/0 0/1 Entrance");
		ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class).setup().get();
		// Opening the view logs in to both servers it uses.
		MyViewTest.tap(list, 1, 0);
		Robolectric.buildActivity(CameraListActivity.class, MyViewTest.waitForStart(list)).setup();
		final String device = SystemTool.GetMacAddress(app);
		final Nvr.Server office = Nvr.get().server("127.0.0.1");
		final Nvr.Server store = Nvr.get().server("127.0.0.2");
		CameraListActivityTest.waitFor(() -> Nvr.get().push(office).containsKey(device) && Nvr.get().push(store).containsKey(device));
		// Each server's registration takes the device off the push blacklist for that server.
		CameraListActivityTest.waitFor(() -> blacklistRequests().size() == 2);
		String removals = blacklistRequests().toString();
		assertTrue(removals, removals.contains("&serverid=" + OFFICE + "&") && removals.contains("&serverid=NVR-STORE-02&"));
		// Closes the helper that opening the view used.
		app.getMyViewServerHelper().close();
	}

	@Test
	public void blacklistRemovalSendsAUserNameWithASpace() throws Exception {
		web = WebServer.start();
		// The NVR must know this user before the log-in can succeed.
		Nvr.get().server("127.0.0.1").users.put("night shift", "admin");
		addServer("Office", "127.0.0.1", "night shift", "admin", OFFICE);
		openGrid(1);
		// Entering the grid takes the device off the push blacklist under the user's name.
		CameraListActivityTest.waitFor(() -> blacklistRequests().size() == 1);
		String remove = blacklistRequests().get(0);
		// The space in the user name is form-encoded as a plus sign.
		assertTrue(remove, remove.contains("&username=night+shift&type=Android"));
	}

	@Test
	public void blacklistClientRefusesACertificateOfOtherNames() throws Exception {
		web = WebServer.start();
		// This client checks the server certificate against the host name, so a mismatch ends in
		// SSLException.
		HttpClient client = P2pProgressActivity.MySSLSocketFactory.createMyHttpClient();
		// The web stand-in's certificate names the web services and 127.0.0.1, not localhost.
		try {
			client.execute(new HttpGet("https://localhost/update_push_blacklist.php"));
			// Reached only if the request succeeded, which fails the test.
			fail("answered under a certificate of other names");
		} catch (SSLException expected) {
		}
	}

	@Test
	public void deleteUnregistersAndFallsBackToTheBlacklistWhenTheNvrRefuses() throws Exception {
		web = WebServer.start();
		addServer("Office", "127.0.0.1", "admin", "admin", OFFICE);
		addServer("Store", "127.0.0.2", "operator", "secret", "NVR-STORE-02");
		// An empty server id, like a server that has never been logged in to.
		addServer("New", "127.0.0.2", "operator", "secret", "");
		final String device = SystemTool.GetMacAddress(app);
		final Nvr.Server office = Nvr.get().server("127.0.0.1");
		// Office already holds this device's registration.
		Nvr.get().push(office).put(device, "platform=Android&messaging_system=fcm&token=" + app.fcm_token_);
		ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class).setup().get();

		// Office knows the device and unregisters it.
		list.onActivityResult(1, ServerListActivity.RESULT_DELETE, new Intent().putExtra("ServerIndex", 1));
		// The unregistration queue empties once Office has removed the registration, so no
		// blacklist request is needed.
		CameraListActivityTest.waitFor(() -> Nvr.get().push(office).isEmpty() && app.pushNotifyUnRegServerList.isEmpty());
		assertTrue(blacklistRequests().isEmpty());

		// Store does not know it and refuses: the device goes on the blacklist instead.
		list.onActivityResult(1, ServerListActivity.RESULT_DELETE, new Intent().putExtra("ServerIndex", 1));
		CameraListActivityTest.waitFor(() -> app.pushNotifyUnRegServerList.isEmpty() && !blacklistRequests().isEmpty());
		// The blacklist entry holds the token, Store's server id, the device id, the user and the
		// platform.
		assertEquals(Collections.singleton(Arrays.asList(app.fcm_token_, "NVR-STORE-02", device, "operator", "Android")),
				web.blacklist("push.example"));

		// A server never logged in has no NVR id: the blacklist refuses it and it stays queued for a retry.
		list.onActivityResult(1, ServerListActivity.RESULT_DELETE, new Intent().putExtra("ServerIndex", 1));
		CameraListActivityTest.waitFor(() -> blacklistRequests().size() == 2);
		// Gives later handling time to run, so that New still being queued is not checked too
		// early.
		Thread.sleep(500);
		assertEquals("New", app.pushNotifyUnRegServerList.get(0).getName());
		assertEquals(1, web.blacklist("push.example").size());
		// Only the demo server is left after the three deletes.
		assertEquals(1, app.serverList.size());
	}

	@Test
	public void serverEventLogsOutToTheServerListWithItsMessage() throws Exception {
		addServer("Office", "127.0.0.1", "admin", "admin", OFFICE);
		openGrid(1);
		// The NVR reports a lost connection to the logged-in server.
		Nvr.get().sendEvent(Nvr.get().server("127.0.0.1"), NuApplication.Errorcode_Server_Connection_Lost, 0, 0);
		Intent root = nextStarted();
		assertEquals(ServerListActivity.class.getName(), root.getComponent().getClassName());
		ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class, root).setup().get();
		// The dialog shows its message in a TextView set as its view, not through setMessage.
		TextView message = (TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals(list.getString(R.string.msg_event_server_disconnected), message.getText().toString());
		assertFalse(Toolkit.islogin);
		assertTrue(Nvr.get().connections.isEmpty());
	}

	@Test
	public void aPushTextIsBroadcastOnlyToThisApp() throws Exception {
		addServer("Office", "127.0.0.1", "admin", "admin", OFFICE);
		setForeground(false);
		push(OFFICE, "CameraEvent2", "09:30:00", "Motion on Parking");
		Intent shown = null;
		// Keeps the last display broadcast sent, which is the one for this push.
		for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
			if ("com.ralleto.platform.android.DISPLAY_MESSAGE".equals(broadcast.getAction())) {
				shown = broadcast;
			}
		}
		assertEquals("Motion on Parking", shown.getStringExtra("message"));
		// Setting the package limits delivery to receivers in this app.
		assertEquals(app.getPackageName(), shown.getPackage());
	}

	@Test
	public void pushesWithoutANumericCameraIdAreStillNotified() throws Exception {
		addServer("Office", "127.0.0.1", "admin", "admin", OFFICE);
		setForeground(false);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A push with no camera id, then one whose camera id is no number.
		String[] cameraIds = { null, "Parking" };
		for (int i = 0; i < cameraIds.length; i++) {
			push(OFFICE, "CameraEvent2", "09:30:00", "Motion " + i, cameraIds[i]);
			Notification notification = shadowOf(nm).getNotification(2);
			assertEquals("Motion " + i, shadowOf(notification).getContentText());
			// The default here is 0, so -1 shows the service itself put -1 in the notification's
			// intent.
			assertEquals(-1, shadowOf(notification.contentIntent).getSavedIntent().getIntExtra("CameraId", 0));
		}
	}

	@Test
	public void anXgPushWithoutAnEventTypeIsNotifiedAndTheNextIsAnEventAgain() throws Exception {
		addServer("Office", "127.0.0.1", "admin", "admin", OFFICE);
		setForeground(false);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		String[] eventTypes = { null, "CameraEvent2" };
		for (String eventType : eventTypes) {
			Intent message = new Intent("com.tencent.android.tpush.action.PUSH_MESSAGE");
			message.putExtra("content", "admin>>2>>Parking>>09:30:00>>" + today + ">>Office");
			message.putExtra("custom_content", "{\"user_name_list\":\"admin\",\"event_occured_time\":\"09:30:00\","
					+ "\"event_occured_date\":\"" + today + "\",\"server_identification\":\"" + OFFICE + "\","
					+ "\"associated_camera_id\":\"2\"" + (eventType == null ? "" : ",\"event_action_type\":\"" + eventType + "\"") + "}");
			app.sendBroadcast(message);
			ShadowLooper.idleMainLooper();
			// A push of no known type is shown but not listed; a tap on it opens the server list.
			Notification notification = shadowOf(nm).getNotification(1);
			// The first, typeless push is not stored. The second is, so the list holds 0 events
			// after the first and 1 after the second.
			assertEquals(eventType == null ? 0 : 1, app.pushNotifyEventList.size());
			assertEquals((eventType == null ? ServerListActivity.class : PushNotificationPlayActivity.class).getName(),
					shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		}
	}
}
