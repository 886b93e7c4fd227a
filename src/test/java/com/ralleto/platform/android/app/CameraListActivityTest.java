/*
 * Robolectric tests that drive the camera grid end to end. They build a ServerListActivity, add a
 * server with ServerListActivityTest.addServer, tap its row, and feed the Intent that the tap
 * starts into a CameraListActivity. Login and picture decoding finish on other threads, so the
 * helpers keep idling the main looper and sleeping until a condition holds. Toolkit's static flags
 * are state shared across tests. Nvr.get() exposes the connections and sessions on the server
 * side, so tests can inspect them after logout or drop them on purpose.
 */
package com.ralleto.platform.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ralleto.liveviewer.RemoteServer;
import com.ralleto.liveviewer.ds.CameraStreamingHandle;
import com.ralleto.liveviewer.event.PacketEvent;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.platform.android.R;
import com.ralleto.platform.android.widget.CameraLayout;
import com.ralleto.stubs.nvr.Nvr;
import com.ralleto.stubs.nvr.Session;
import com.ralleto.util.Toolkit;

@RunWith(RobolectricTestRunner.class)
public class CameraListActivityTest {

	/**
	 * Toolkit's flags are static, so a value left by an earlier test would carry over; these two
	 * are cleared so every test starts from the list's ordinary log-in.
	 */
	@Before
	public void notInSingleView() {
		Toolkit.isSingleView = false;
		Toolkit.isPlaybackLogin = false;
	}

	/** Waits, letting the main thread run, until the condition holds. */
	static void waitFor(BooleanSupplier condition) {
		// The limit is 200 rounds of 50 ms sleep, about 10 s plus idle time. The looper is idled
		// before each check so that work posted to the main thread lands before the condition is
		// read.
		for (int i = 0; i < 200; i++) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// An interrupt fails the test here instead of letting the loop go on polling.
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("timed out");
	}

	/** Taps a server row and gives the screen the log-in opens, or null when none opened. */
	static Intent tapServer(final ServerListActivity list, int row) throws Exception {
		ExpandableListView view = (ExpandableListView) list.findViewById(R.id.mExpandableListView);
		// The child row is built through the adapter with a null convert view, because no layout
		// pass has placed the rows. Group 0 holds the servers.
		View child = view.getExpandableListAdapter().getChildView(0, row, false, null, view);
		// The flat position comes from the packed group/child position. Row 1 is the server just
		// added, because row 0 is the one demoServerLogsInLikeAnyOther taps.
		view.performItemClick(child, view.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, row)), row);
		// The first wait lets the log-in flag clear. The second waits for either outcome: a
		// started screen, or an alert dialog on failure.
		waitFor(() -> !Toolkit.loginInProgress || shadowOf(list).peekNextStartedActivity() != null);
		waitFor(() -> shadowOf(list).peekNextStartedActivity() != null || ShadowAlertDialog.getLatestAlertDialog() != null);
		// getNextStartedActivity consumes the Intent, and it is null when only a dialog appeared.
		return shadowOf(list).getNextStartedActivity();
	}

	/** Adds a server of the data file and logs in to it: the grid it opens. */
	static ActivityController<CameraListActivity> loginToGrid(String address, String user, String password) throws Exception {
		// setup() runs the activity through create, start and resume, so the list and its menu
		// exist. The added server ends up at serverList index 1, which the tests read.
		ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class).setup().get();
		ServerListActivityTest.addServer(list, "NVR", address, user, password);
		Intent grid = tapServer(list, 1);
		assertEquals(CameraListActivity.class.getName(), grid.getComponent().getClassName());
		return Robolectric.buildActivity(CameraListActivity.class, grid).setup();
	}

	/**
	 * Taps the cell that shows this camera: the single view it starts. The touch reaches the cell,
	 * then the screen, as a phone's view hierarchy hands it on (the cells' surfaces never report a
	 * size here, so they can't be found by position).
	 */
	static Intent tapCell(CameraListActivity grid, String camera) {
		// The down and up events share the point (5, 5), so the screen sees a tap with no movement
		// rather than a swipe.
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0);
		cell(grid, camera).dispatchTouchEvent(down);
		grid.onTouchEvent(down);
		grid.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		Intent single = shadowOf(grid).getNextStartedActivity();
		assertEquals(CameraDPTZActivity.class.getName(), single.getComponent().getClassName());
		return single;
	}

	/** The visible grid cell that shows this camera. */
	static View cell(CameraListActivity grid, String camera) {
		CameraLayout layout = (CameraLayout) grid.findViewById(R.id.camera_grid_layout);
		for (int i = 0; i < layout.getChildCount(); i++) {
			View cell = layout.getChildAt(i);
			// Only visible cells match, so the cell found belongs to the page being shown. The
			// name is read from the cell's private field "title_".
			if (cell.getVisibility() == View.VISIBLE && camera.equals(ReflectionHelpers.getField(cell, "title_")))
				return cell;
		}
		throw new AssertionError("no cell shows " + camera);
	}

	/** The colour of the grid picture of a camera, once one has arrived. */
	static int pictureColour(final CameraStreamingHandle handle) throws Exception {
		// Waits until both the packet event and its decoded pixel buffer exist, since the first
		// frame arrives on another thread.
		waitFor(() -> handle.GetCameraPacketEvent() != null && handle.GetCameraPacketEvent().decodeBuf != null);
		int[] picture = handle.GetCameraPacketEvent().decodeBuf;
		// The last element of the buffer is the frame's bottom-right pixel; the test below shows
		// the buffer holds one int per pixel of a 240 by 180 frame.
		return picture[picture.length - 1];
	}

	@Test
	public void loginShowsTheGridWithEachCamerasPicture() throws Exception {
		loginToGrid("127.0.0.1", "admin", "admin");
		RemoteServer server = ((NuApplication) RuntimeEnvironment.getApplication()).serverList.get(1);
		assertEquals(4, server.cameraSize());
		assertEquals(0xFF3366CC, pictureColour(server.getCameraStreamingHandle(0)));
		assertEquals(0xFF33AA55, pictureColour(server.getCameraStreamingHandle(1)));
		assertEquals(240 * 180, server.getCameraStreamingHandle(0).GetCameraPacketEvent().decodeBuf.length);
	}

	@Test
	public void layoutButtonsChangeHowManyCamerasShow() throws Exception {
		CameraListActivity grid = loginToGrid("127.0.0.1", "admin", "admin").get();
		CameraLayout layout = (CameraLayout) grid.findViewById(R.id.camera_grid_layout);
		// Four cameras: two cells a page take two pages, four cells one.
		grid.findViewById(R.id.camear_grid_layout02).performClick();
		// Idling lets the relayout that the button posts finish before the page count is read.
		ShadowLooper.idleMainLooper();
		assertEquals(2, layout.GetTotalPage());
		assertEquals("1 / 2", ((TextView) grid.findViewById(R.id.pagecount_textview)).getText().toString());
		grid.findViewById(R.id.camear_grid_layout04).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, layout.GetTotalPage());
	}

	private static void touch(CameraListActivity grid, int action, float x, float y) {
		// Each event is dispatched to the whole activity and the looper is idled, as if a finger
		// moved over the screen.
		grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void swipeTurnsThePageAndATapOpensTheSingleView() throws Exception {
		CameraListActivity grid = loginToGrid("127.0.0.1", "admin", "admin").get();
		RemoteServer server = ((NuApplication) RuntimeEnvironment.getApplication()).serverList.get(1);
		// Waiting for camera 2's picture makes sure the cell on page 2 is attached before swiping
		// there.
		pictureColour(server.getCameraStreamingHandle(2));
		grid.findViewById(R.id.camear_grid_layout02).performClick();
		ShadowLooper.idleMainLooper();
		// The finger moves 280 px to the left between down and up, which turns to the next page.
		touch(grid, MotionEvent.ACTION_DOWN, 300, 200);
		touch(grid, MotionEvent.ACTION_UP, 20, 200);
		assertEquals("2 / 2", ((TextView) grid.findViewById(R.id.pagecount_textview)).getText().toString());

		Intent single = tapCell(grid, "Warehouse");
		// Warehouse is camera 2 of server 1, so the single view gets those indexes.
		assertEquals(2, single.getIntExtra("CameraIndex", -1));
		assertEquals(1, single.getIntExtra("ServerIndex", -1));
	}

	@Test
	public void demoServerLogsInLikeAnyOther() throws Exception {
		ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class).setup().get();
		Intent grid = tapServer(list, 0);
		assertEquals(CameraListActivity.class.getName(), grid.getComponent().getClassName());
	}

	@Test
	public void wrongPasswordStaysOnTheList() throws Exception {
		ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class).setup().get();
		ServerListActivityTest.addServer(list, "NVR", "127.0.0.1", "admin", "wrong");
		// A refused log-in starts no screen, so tapServer returns null.
		assertNull(tapServer(list, 1));
		assertEquals(list.getString(R.string.msg_cannot_connect_server),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(list.isFinishing());
	}

	@Test
	public void backLogsOutAndReturnsToTheList() throws Exception {
		CameraListActivity grid = loginToGrid("127.0.0.1", "admin", "admin").get();
		final RemoteServer server = ((NuApplication) RuntimeEnvironment.getApplication()).serverList.get(1);
		// A picture must have arrived before going back, so the logout tears down a live stream.
		pictureColour(server.getCameraStreamingHandle(0));
		grid.onBackPressed();
		assertTrue(grid.isFinishing());
		assertFalse(Toolkit.islogin);
		// Going back must close every connection and session on the NVR side.
		assertTrue(Nvr.get().connections.isEmpty());
		assertTrue(Nvr.get().sessions.isEmpty());
		assertNotNull(shadowOf(grid).getNextStartedActivity());
	}

	@Test
	public void openingTheSingleViewDetachesEveryCellFromItsCamera() throws Exception {
		CameraListActivity grid = loginToGrid("127.0.0.1", "admin", "admin").get();
		RemoteServer server = ((NuApplication) RuntimeEnvironment.getApplication()).serverList.get(1);
		// Warehouse and Back door are in the grid's second row.
		pictureColour(server.getCameraStreamingHandle(3));
		// After the tap, every handle must have lost all of its listeners, not just Lobby's.
		tapCell(grid, "Lobby");
		for (int i = 0; i < server.cameraSize(); i++) {
			CameraStreamingHandle camera = server.getCameraStreamingHandle(i);
			assertTrue(camera.GetName(), camera.packet_listener_.isEmpty() && camera.camera_listener_.isEmpty());
		}
	}

	@Test
	public void aCameraWhoseSessionIsLostShowsTheDisconnectMessage() throws Exception {
		CameraListActivity grid = loginToGrid("127.0.0.1", "admin", "admin").get();
		RemoteServer server = ((NuApplication) RuntimeEnvironment.getApplication()).serverList.get(1);
		CameraStreamingHandle lobby = server.getCameraStreamingHandle(0);
		pictureColour(lobby);
		// The NVR drops the camera's session, and the SDK reports it lost.
		for (Session session : Nvr.get().sessions(Nvr.get().server("127.0.0.1").cameras.get(0))) {
			Nvr.get().detach(session.handle);
		}
		// The sleep gives the streaming threads time to notice that the sessions are gone, before
		// the SDK error is delivered by hand.
		Thread.sleep(300);
		lobby.onErrorArrival(CameraStreamingHandle.Np_ERROR_SESSION_LOST);
		// The cell's private field "last_event_" holds the event it last drew, and its text must
		// be the disconnect message.
		PacketEvent shown = ReflectionHelpers.getField(cell(grid, "Lobby"), "last_event_");
		assertEquals(grid.getString(R.string.msg_disconnect), shown.text);
	}
}
