/*
 * Robolectric tests of the server list and the server editor: first-run contents, adding, editing
 * and deleting servers, field checks in the editor, and the Info dialog. The static helpers drive
 * the screens the way a user would; clickOverflow is also used by PushNotificationTest. addServer
 * chains them in order: pick the overflow Add, choose the first option of the dialog, fill and
 * save the editor, then hand the editor's result back to the list. Each helper idles the main
 * looper after its step, so later reads see the views as updated.
 */
package com.ralleto.platform.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ralleto.platform.android.NuApplication;
import com.ralleto.platform.android.R;

@RunWith(RobolectricTestRunner.class)
public class ServerListActivityTest {

	/** The texts of the server rows, as the list shows them. */
	static List<String> serverRows(Activity list) {
		// Runs posted work so the adapter shows the current list before rows are built.
		ShadowLooper.idleMainLooper();
		ExpandableListView view = (ExpandableListView) list.findViewById(R.id.mExpandableListView);
		List<String> rows = new ArrayList<String>();
		// Every server row is a child of group 0 of the expandable list. Each row is built fresh
		// from the adapter.
		for (int i = 0; i < view.getExpandableListAdapter().getChildrenCount(0); i++) {
			View row = view.getExpandableListAdapter().getChildView(0, i, false, null, view);
			// A row reads as its name, a space, and its info text.
			rows.add(((TextView) row.findViewById(R.id.server_name)).getText() + " "
					+ ((TextView) row.findViewById(R.id.server_info)).getText());
		}
		return rows;
	}

	/** Clicks an item of an activity's overflow menu, found by its title. */
	static void clickOverflow(Activity activity, String title) {
		ShadowLooper.idleMainLooper();
		// Overflow items sit in the submenus of the options menu. The first item whose title
		// matches is used.
		Menu menu = shadowOf(activity).getOptionsMenu();
		for (int i = 0; i < menu.size(); i++) {
			SubMenu sub = menu.getItem(i).getSubMenu();
			for (int j = 0; sub != null && j < sub.size(); j++) {
				if (sub.getItem(j).getTitle().toString().equals(title)) {
					// Calls the item's non-public invoke method, which runs the item's handling
					// the way a tap does.
					ReflectionHelpers.callInstanceMethod(sub.getItem(j), "invoke");
					ShadowLooper.idleMainLooper();
					return;
				}
			}
		}
		// Fails the calling test when no item has that title.
		throw new AssertionError("no menu item " + title);
	}

	/**
	 * Looks up the title string resource and searches by its text.
	 */
	static void clickOverflow(Activity activity, int title) {
		clickOverflow(activity, activity.getString(title));
	}

	/** Fills the editor's IP fields and presses Save; gives the editor. */
	static ServerEditActivity saveServer(Intent editor, String name, String address, String port, String playbackPort,
			String user, String password) {
		ServerEditActivity edit = Robolectric.buildActivity(ServerEditActivity.class, editor).setup().get();
		((EditText) edit.findViewById(R.id.site_edit_server_name)).setText(name);
		((EditText) edit.findViewById(R.id.site_edit_server_address)).setText(address);
		((EditText) edit.findViewById(R.id.site_edit_server_port)).setText(port);
		((EditText) edit.findViewById(R.id.site_edit_playback_server_port)).setText(playbackPort);
		((EditText) edit.findViewById(R.id.site_edit_username)).setText(user);
		((EditText) edit.findViewById(R.id.site_edit_password)).setText(password);
		// Save checks the fields. It finishes the editor only when they are all accepted;
		// otherwise it shows an alert.
		edit.findViewById(R.id.site_button_save).performClick();
		ShadowLooper.idleMainLooper();
		return edit;
	}

	/** Hands the editor's result back to the list, as the system does. */
	static void returnResult(ServerListActivity list, Intent request, Activity edit) {
		// Passes the editor's result code and intent to the list, as the system does when an
		// activity returns.
		shadowOf(list).receiveResult(request, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	/** Adds a server through the overflow "Add" and the editor, as a user does. */
	static void addServer(ServerListActivity list, String name, String address, String user, String password) {
		clickOverflow(list, "Add");
		// With servers in the list, Add first asks what to add.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent request = shadowOf(list).getNextStartedActivity();
		ServerEditActivity edit = saveServer(request, name, address, "5150", "5160", user, password);
		// The editor finishing shows the save was accepted, so there is a result to return.
		assertTrue(edit.isFinishing());
		returnResult(list, request, edit);
	}

	private static String latestMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The message text of the most recent AlertDialog.
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void firstRunListsTheDemoServer() {
		ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class).setup().get();
		List<String> rows = serverRows(list);
		assertEquals(1, rows.size());
		// The demo server is the only row on a first run.
		assertTrue(rows.get(0), rows.get(0).contains("demo-site.example"));
	}

	@Test
	public void addServerIsSavedAndComesBackAfterARestart() {
		ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class).setup().get();
		addServer(list, "Office", "127.0.0.1", "admin", "admin");
		assertEquals(2, serverRows(list).size());
		assertTrue(serverRows(list).get(1).startsWith("Office"));

		NuApplication app = (NuApplication) RuntimeEnvironment.getApplication();
		// The in-memory list is cleared and read back from saved config, so the checks below come
		// from storage.
		app.serverList.clear();
		app.loadConfig();
		assertEquals(2, app.serverList.size());
		assertEquals("127.0.0.1", app.serverList.get(1).getHost());
		// The playback port typed in the editor, 5160, is kept.
		assertEquals(5160, app.serverList.get(1).getPlaybackPort());
	}

	@Test
	public void editorKeepsTheScreenOnABadField() {
		ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class).setup().get();
		Intent request = new Intent(list, ServerEditActivity.class);
		// An empty user name shows the empty-input alert and keeps the editor open.
		ServerEditActivity edit = saveServer(request, "A", "127.0.0.1", "5150", "5160", "", "admin");
		assertFalse(edit.isFinishing());
		assertEquals(edit.getString(R.string.msg_empty_input_alert), latestMessage());

		// A port with a letter in it fails the numeric check.
		edit = saveServer(request, "A", "127.0.0.1", "51x0", "5160", "admin", "admin");
		assertEquals(edit.getString(R.string.msg_port_numeric_alert), latestMessage());

		// 70000 is a number, but it is above 65535, the largest TCP port, so the range alert is
		// shown.
		edit = saveServer(request, "A", "127.0.0.1", "70000", "5160", "admin", "admin");
		assertEquals(edit.getString(R.string.msg_port_not_in_range_alert), latestMessage());

		// The same host, user and port as the demo server.
		edit = saveServer(request, "A", "demo-site.example", "5566", "5567", "admin", "x");
		assertFalse(edit.isFinishing());
		assertEquals(edit.getString(R.string.msg_duplicated_account_alert), latestMessage());
	}

	@Test
	public void anAddressWithAPartTooLongForANumberIsSavedAsTyped() {
		ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class).setup().get();
		// An address part too big to be an int is kept as text and shown just as typed.
		addServer(list, "A", "10.0.0.99999999999", "admin", "admin");
		assertTrue(serverRows(list).get(1), serverRows(list).get(1).contains("10.0.0.99999999999"));
	}

	@Test
	public void editChangesTheRowAndDeleteRemovesIt() {
		ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class).setup().get();
		addServer(list, "Office", "127.0.0.1", "admin", "admin");

		// On row 1, the first context menu item opens the editor and the second asks before
		// deleting.
		MyViewTest.contextMenu(list, 0, 1, 0);
		Intent request = shadowOf(list).getNextStartedActivity();
		ServerEditActivity edit = Robolectric.buildActivity(ServerEditActivity.class, request).setup().get();
		assertEquals("127.0.0.1", ((EditText) edit.findViewById(R.id.site_edit_server_address)).getText().toString());
		returnResult(list, request, saveServer(request, "Store", "127.0.0.2", "5150", "5160", "operator", "secret"));
		assertTrue(serverRows(list).get(1).startsWith("Store"));

		MyViewTest.contextMenu(list, 0, 1, 1);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// Confirming removes the row, leaving only the demo server.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, serverRows(list).size());
	}

	@Test
	public void deleteFromTheEditorMenu() {
		ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class).setup().get();
		addServer(list, "Office", "127.0.0.1", "admin", "admin");
		MyViewTest.contextMenu(list, 0, 1, 0);
		Intent request = shadowOf(list).getNextStartedActivity();
		ServerEditActivity edit = Robolectric.buildActivity(ServerEditActivity.class, request).setup().get();

		// The editor's own delete asks for confirmation, then finishes with a result that the list
		// turns into the delete.
		shadowOf(edit).clickMenuItem(R.id.menu_delete_btn);
		ShadowLooper.idleMainLooper();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(edit.isFinishing());
		returnResult(list, request, edit);
		assertEquals(1, serverRows(list).size());
	}

	@Test
	public void infoShowsTheVersionAndBackLeaves() {
		ActivityController<ServerListActivity> controller = Robolectric.buildActivity(ServerListActivity.class).setup();
		clickOverflow(controller.get(), "Info");
		// The Info message begins with the version label.
		assertTrue(latestMessage().startsWith(controller.get().getString(R.string.msg_version)));

		// Back on the server list finishes the activity.
		controller.get().onBackPressed();
		assertTrue(controller.get().isFinishing());
	}
}
