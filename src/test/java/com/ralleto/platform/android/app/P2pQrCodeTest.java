/*
 * Tests adding P2P servers by hand and from scanned QR codes on the server list screen. Each test
 * starts from a freshly built ServerListActivity over the shared NuApplication server list, with
 * the static Toolkit QR and auto-login flags cleared. The started and alert helpers poll the main
 * looper for an expected intent or dialog. The scan helper follows the overflow "QR Code" route to
 * ScannerActivity and hands it a PNG rendered by qrImage as its intent data, so the scanner
 * decodes a real image. The payloads are built by link, and p2pEditor fills and saves a server
 * editor in P2P mode.
 */
package com.ralleto.platform.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ralleto.liveviewer.RemoteServer;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.platform.android.R;
import com.ralleto.util.Toolkit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class P2pQrCodeTest {

	private ServerListActivity list;
	private NuApplication app;

	@Before
	public void setUp() {
		// These Toolkit fields are static and outlive a test, so clearing them before the activity
		// is built keeps one test's QR or auto-login state from steering the next test's list.
		Toolkit.autoLoginP2P = false;
		Toolkit.qrCodeAddServer = false;
		Toolkit.autoLoginP2PServer = null;
		list = Robolectric.buildActivity(ServerListActivity.class).setup().get();
		app = (NuApplication) list.getApplication();
	}

	/** Waits for the activity to start another one of that class; gives its intent. */
	static Intent started(Activity from, Class<?> cls) throws InterruptedException {
		// Polls up to 200 times with 50 ms sleeps, about ten seconds, idling the main looper each
		// round so posted work can run. getNextStartedActivity removes each intent it returns, so
		// non-matching intents seen here are dropped for later callers.
		for (int i = 0; i < 200; i++) {
			ShadowLooper.idleMainLooper();
			Intent next = shadowOf(from).getNextStartedActivity();
			// The camera permission request is also a started intent, one without a component.
			if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName()))
				return next;
			Thread.sleep(50);
		}
		throw new AssertionError("not started: " + cls.getSimpleName());
	}

	/** Waits for an alert with that message. */
	static AlertDialog alert(Activity activity, int message) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			ShadowLooper.idleMainLooper();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// String.valueOf turns a null message into "null", which never equals a resource
			// string, so message-less dialogs are skipped rather than failing.
			if (dialog != null && dialog.isShowing()
					&& activity.getString(message).equals(String.valueOf(shadowOf(dialog).getMessage())))
				return dialog;
			Thread.sleep(50);
		}
		throw new AssertionError("no alert: " + activity.getString(message));
	}

	/** A PNG of the QR code of that text, as a file Uri: the picture the camera would see. */
	private Uri qrImage(String text) throws Exception {
		// Each of the 240 by 240 matrix cells becomes one pixel: set cells are opaque black
		// (0xFF000000) and the rest opaque white, giving a clean two-tone image to decode.
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
		Bitmap bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 240; y++)
			for (int x = 0; x < 240; x++)
				bitmap.setPixel(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
		// Written under the activity's cache directory, so Uri.fromFile gives a file: Uri the
		// scanner can open.
		File file = File.createTempFile("code", ".png", list.getCacheDir());
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return Uri.fromFile(file);
	}

	/** Scans a QR code of the app's link with that payload: overflow "QR Code", then the scanner. */
	private ScannerActivity scan(String text) throws Exception {
		ServerListActivityTest.clickOverflow(list, "QR Code");
		// The permission request must come before the scanner starts; started() skips that
		// component-less intent.
		assertEquals(Manifest.permission.CAMERA, shadowOf(list).getLastRequestedPermission().requestedPermissions[0]);
		Intent scanner = started(list, ScannerActivity.class);
		// The scanner reads the QR picture from its intent data instead of the camera.
		scanner.setData(qrImage(text));
		return Robolectric.buildActivity(ScannerActivity.class, scanner).setup().get();
	}

	private static String link(String payload) {
		// The payload's bytes are Base64-encoded after the scheme prefix, so "ver=1&sid=P2P-0002"
		// reaches the scanner as one opaque query string.
		return "iViewer://?" + Base64.getEncoder().encodeToString(payload.getBytes());
	}

	private static ServerEditActivity p2pEditor(Intent intent, String id, String user) {
		ServerEditActivity edit = Robolectric.buildActivity(ServerEditActivity.class, intent).setup().get();
		// Ticks the same checkbox that a QR-opened editor shows already checked, then fills the
		// server id, the user and a fixed password before saving.
		edit.findViewById(R.id.nuuo_checkbox).performClick();
		((EditText) edit.findViewById(R.id.site_edit_server_id)).setText(id);
		((EditText) edit.findViewById(R.id.site_edit_username)).setText(user);
		((EditText) edit.findViewById(R.id.site_edit_password)).setText("secret");
		edit.findViewById(R.id.site_button_save).performClick();
		// Lets the save click's posted work, such as an alert or finish(), run before callers
		// inspect the editor.
		ShadowLooper.idleMainLooper();
		return edit;
	}

	@Test
	public void p2pServerAddedAndTappedIsRefusedWithoutLicence() throws Exception {
		ServerListActivityTest.clickOverflow(list, "Add");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // "Add Server"
		Intent add = started(list, ServerEditActivity.class);
		// Feeds the editor's result back to the list so it stores the new server.
		ServerListActivityTest.returnResult(list, add, p2pEditor(add, "P2P-0001", "admin"));
		// The list already holds one server, which is why the known-server test ends with two, so
		// the server just added sits at index 1.
		RemoteServer server = app.serverList.get(1);
		assertEquals(1, server.getConnectionType());
		assertEquals("P2P-0001", server.getP2pServerId());

		ExpandableListView view = (ExpandableListView) list.findViewById(R.id.mExpandableListView);
		// performItemClick needs the flat row position, so group 0, child 1 is packed and
		// converted first; that child is the new server.
		int flat = view.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1));
		view.performItemClick(view.getExpandableListAdapter().getChildView(0, 1, true, null, view), flat, 1);
		Intent p2p = started(list, P2pProgressActivity.class);
		assertEquals(1, p2p.getIntExtra("ServerIndex", -1));

		P2pProgressActivity progress = Robolectric.buildActivity(P2pProgressActivity.class, p2p).setup().get();
		// The progress screen refuses the server with this alert, and its negative button closes
		// the screen.
		AlertDialog refused = alert(progress, R.string.msg_p2p_server_not_available);
		refused.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(progress.isFinishing());
	}

	@Test
	public void p2pEditorAsksForServerIdAndUser() {
		Intent add = new Intent(list, ServerEditActivity.class);
		// The same intent is reused: an empty server id and then an empty user each keep the
		// editor open and show the empty-input alert.
		assertFalse(p2pEditor(add, "", "admin").isFinishing());
		alertShown(list, R.string.msg_p2p_empty_input_alert);
		assertFalse(p2pEditor(add, "P2P-0001", "").isFinishing());
		alertShown(list, R.string.msg_p2p_empty_input_alert);
	}

	private static void alertShown(Activity activity, int message) {
		// Only the latest dialog's message is checked, not whether it is still showing.
		assertEquals(activity.getString(message),
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
	}

	@Test
	public void qrCodeOfAKnownServerLogsIn() throws Exception {
		RemoteServer known = new RemoteServer();
		// A saved server with connection type 1 and the same id, user and password as the scanned
		// payload.
		known.setServerInfo(null, null, 0, 0, null, null, 1, "Shop", "P2P-0001", "admin", "secret", true, "7", 0);
		app.serverList.add(known);

		ScannerActivity scanner = scan(link("ver=1&sid=P2P-0001&username=admin&pwd=secret"));
		ServerListActivity back = Robolectric.buildActivity(ServerListActivity.class,
				started(scanner, ServerListActivity.class)).setup().get();
		// Confirming the existing-server alert logs in to the stored entry. The size check below
		// shows that no second copy was added.
		alert(back, R.string.msg_qrcode_existing_server).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent p2p = started(back, P2pProgressActivity.class);
		assertEquals(app.serverList.indexOf(known), p2p.getIntExtra("ServerIndex", -1));
		assertEquals(2, app.serverList.size());
	}

	@Test
	public void qrCodeOfANewIdOpensTheEditorAndAForeignCodeIsRefused() throws Exception {
		// A payload carrying only an id opens the editor with that id filled in and the P2P box
		// already checked.
		ScannerActivity scanner = scan(link("ver=1&sid=P2P-0002"));
		ServerListActivity back = Robolectric.buildActivity(ServerListActivity.class,
				started(scanner, ServerListActivity.class)).setup().get();
		ServerEditActivity edit = Robolectric.buildActivity(ServerEditActivity.class,
				started(back, ServerEditActivity.class)).setup().get();
		assertTrue(((CompoundButton) edit.findViewById(R.id.nuuo_checkbox)).isChecked());
		assertEquals("P2P-0002", ((EditText) edit.findViewById(R.id.site_edit_server_id)).getText().toString());

		// A link without the app's prefix is rejected by the scanner itself with the format error.
		scanner = scan("https://example.com/");
		alert(scanner, R.string.msg_qrcode_error_format);
	}
}
