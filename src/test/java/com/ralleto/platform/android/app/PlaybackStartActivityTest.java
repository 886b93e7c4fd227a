/*
 * Tests the playback screen and its time menu against a server reached through the camera grid at
 * 127.0.0.1. Each test logs in first, then opens PlaybackStartActivity either from an intent like
 * the menu's Play button or through the real single-view, folder and menu chain. Every controller
 * opened is kept in opened so leave() can tear it down. The static playback flags are also reset
 * there. Checks read the screen's date label, a text rendering of the timeline and the one
 * Playback held in Nvr.get().playbacks. Playback runs asynchronously, so most checks poll with
 * CameraListActivityTest.waitFor.
 */
package com.ralleto.platform.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.ralleto.liveviewer.ds.CameraStreamingHandle;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.platform.android.R;
import com.ralleto.sdk.NpDateTime;
import com.ralleto.sdk.NpRecordLogExt;
import com.ralleto.stubs.nvr.Nvr;
import com.ralleto.stubs.nvr.Playback;
import com.ralleto.util.Toolkit;

@RunWith(RobolectricTestRunner.class)
public class PlaybackStartActivityTest {
	/**
	 * Camera positions in the grid, passed as the CameraIndex extra: Lobby has recordings, the
	 * back door has none today.
	 */
	private static final int LOBBY = 0;
	private static final int BACK_DOOR = 3;
	/**
	 * Kept so leave() can pause, stop and destroy each playback screen, releasing its player
	 * before the next test logs in.
	 */
	private final List<ActivityController<PlaybackStartActivity>> opened = new ArrayList<>();
	private NuApplication app;
	private CameraListActivity grid;

	/** Logs in to "Office NVR" from the server list: the grid of its cameras. */
	@Before
	public void logIn() throws Exception {
		// These static flags survive between tests and change how the screens behave, so they
		// start cleared.
		Toolkit.isPlaybackLogin = false;
		Toolkit.loginFromMyView = false;
		Toolkit.isP2pConnection = false;
		app = (NuApplication) RuntimeEnvironment.getApplication();
		grid = CameraListActivityTest.loginToGrid("127.0.0.1", "admin", "admin").get();
	}

	@After
	public void leave() {
		for (ActivityController<PlaybackStartActivity> controller : opened) {
			controller.pause().stop().destroy();
		}
		// Left set by the screen (Back clears the first; the second waits for a first picture).
		Toolkit.isPlaybackLogin = false;
		Toolkit.playbackConnecting = false;
	}

	/** Today at that time, as the screen writes it. */
	private static String today(int hour, int minute, int second) {
		// Only the time fields are replaced, so the result keeps today's date and the formatter
		// drops milliseconds: today(9, 0, 2) is today's date followed by "09:00:02".
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, second);
		return text(c.getTimeInMillis());
	}

	private static String text(long millis) {
		// Locale.US keeps the digits ASCII. The fixed-width pattern also makes string order match
		// time order, which the compareTo check in the play test relies on.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(millis);
	}

	/** Starts the screen as the menu's Play button does, for today at that time. */
	private PlaybackStartActivity open(int camera, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		// Month is the zero-based Calendar value. ServerIndex 1 is the logged-in server, and
		// MyViewSeverIndex -1 is passed under that key as the screen reads it.
		Intent intent = new Intent(app, PlaybackStartActivity.class).putExtra("Year", c.get(Calendar.YEAR))
				.putExtra("Month", c.get(Calendar.MONTH)).putExtra("Day", c.get(Calendar.DAY_OF_MONTH))
				.putExtra("Hour", hour).putExtra("Minute", minute).putExtra("Second", 0).putExtra("MilliSecond", 0)
				.putExtra("ProfileIndex", 0).putExtra("ServerIndex", 1).putExtra("CameraIndex", camera)
				.putExtra("MyViewSeverIndex", -1).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return open(intent);
	}

	/** Opens Lobby's single view from the grid and its playback folder button's menu. */
	private ActivityController<PlaybackMenuActivity> openMenu() {
		ActivityController<CameraDPTZActivity> single = Robolectric.buildActivity(CameraDPTZActivity.class,
				CameraListActivityTest.tapCell(grid, "Lobby")).setup();
		single.get().findViewById(R.id.playback_button_folder).performClick();
		// The folder button starts the menu for a result; that intent is reused to build the menu
		// below.
		Intent folder = shadowOf(single.get()).getNextStartedActivityForResult().intent;
		// The single view is paused and stopped, as it would be under the menu, before the menu is
		// set up.
		single.pause().stop();
		return Robolectric.buildActivity(PlaybackMenuActivity.class, folder).setup();
	}

	private PlaybackStartActivity open(Intent intent) {
		ActivityController<PlaybackStartActivity> controller = Robolectric.buildActivity(PlaybackStartActivity.class,
				intent);
		opened.add(controller);
		return controller.setup().get();
	}

	private static String label(PlaybackStartActivity playback) {
		return ((TextView) playback.findViewById(R.id.datetime)).getText().toString();
	}

	/** The stand-in's only playback player. */
	private static Playback player() {
		// Takes the first value of the playbacks map, so it assumes one playback exists, and
		// throws if none has been created yet.
		return Nvr.get().playbacks.values().iterator().next();
	}

	/** The hours the timeline shows: "8:00 +90 -90" is an hour recorded for 90 px, then empty for 90. */
	private static String timeline(PlaybackStartActivity playback) {
		ViewGroup timeline = (ViewGroup) playback.findViewById(R.id.recyclerView);
		StringBuilder hours = new StringBuilder();
		for (int i = 0; i < timeline.getChildCount(); i++) {
			View hour = timeline.getChildAt(i);
			// Each child is one hour cell: its label is followed by one entry per bar, "+width"
			// when the bar is visible and "-width" when it is not, with cells joined by " | ".
			hours.append(i == 0 ? "" : " | ").append(((TextView) hour.findViewById(R.id.hour)).getText());
			ViewGroup bars = (ViewGroup) hour.findViewById(R.id.color_bar);
			for (int b = 0; b < bars.getChildCount(); b++) {
				View bar = bars.getChildAt(b);
				hours.append(bar.getVisibility() == View.VISIBLE ? " +" : " -").append(bar.getLayoutParams().width);
			}
		}
		return hours.toString();
	}

	/** Clicks an item of the overflow menu, found by its title. */
	private static void overflow(PlaybackStartActivity playback, String title) {
		// A fresh menu is filled by the activity itself. Its first item's submenu is the overflow,
		// and every entry whose title matches is performed.
		MenuBuilder menu = new MenuBuilder(playback);
		playback.onPrepareOptionsMenu(menu);
		SubMenu overflow = menu.getItem(0).getSubMenu();
		for (int i = 0; i < overflow.size(); i++) {
			if (overflow.getItem(i).getTitle().toString().equals(title)) {
				menu.performItemAction(overflow.getItem(i), 0);
			}
		}
	}

	@Test
	public void theTimeChosenInTheMenuOpensThePlayback() throws Exception {
		PlaybackMenuActivity menu = openMenu().get();
		menu.findViewById(R.id.timepickerbutton).performClick();
		ShadowLooper.idleMainLooper();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(9, 30);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The button shows the hour without a leading zero.
		assertEquals("9:30", ((TextView) menu.findViewById(R.id.timepickerbutton)).getText().toString());
		menu.findViewById(R.id.playback_menu_play).performClick();

		Intent start = shadowOf(menu).getNextStartedActivity();
		PlaybackStartActivity playback = open(start);
		// The seconds come from the menu's intent rather than being fixed, so the expected time
		// uses whatever the menu sent.
		String chosen = today(9, 30, start.getIntExtra("Second", -1));
		CameraListActivityTest.waitFor(() -> label(playback).equals(chosen) && text(player().time()).equals(chosen));
		// The screen lands on the chosen time paused and waits for Play.
		assertEquals(Playback.PAUSE, player().state());
	}

	@Test
	public void aMenuBuiltAgainShowsItsOpenDatePickerAgain() throws Exception {
		ActivityController<PlaybackMenuActivity> menu = openMenu();
		menu.get().findViewById(R.id.datepickerbutton).performClick();
		ShadowLooper.idleMainLooper();
		// The system builds the screen and its open picker anew, e.g. after a change it does not handle.
		menu.recreate();
		ShadowLooper.idleMainLooper();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Month 4 is zero-based May, hence "2024/5/9" on the button.
		picker.updateDate(2024, 4, 9);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("2024/5/9", ((TextView) menu.get().findViewById(R.id.datepickerbutton)).getText().toString());
	}

	@Test
	public void playMovesTheTimeOnAndPauseStopsIt() throws Exception {
		PlaybackStartActivity playback = open(LOBBY, 9, 0);
		CameraListActivityTest.waitFor(() -> label(playback).equals(today(9, 0, 0)));
		playback.findViewById(R.id.play_playback_btn).performClick();
		// Waits until at least two seconds have played.
		CameraListActivityTest.waitFor(() -> label(playback).compareTo(today(9, 0, 2)) >= 0);
		assertEquals(Playback.RUNNING, player().state());
		// The recording's pictures reach the screen's renderer.
		CameraListActivityTest.waitFor(() -> CameraStreamingHandle.gl_frame_renderer_.getWidth() == 640);

		playback.findViewById(R.id.play_playback_btn).performClick();
		// Read right after the second click pauses. A 1.2 s wait then shows the player time and
		// the label both stuck there.
		long paused = player().time();
		Thread.sleep(1200);
		ShadowLooper.idleMainLooper();
		assertEquals(paused, player().time());
		assertEquals(text(paused), label(playback));
	}

	@Test
	public void theTimelineShowsTheRecordingsAndScrollingItSeeks() throws Exception {
		// Lobby records 13:00-18:30 on record file 1.
		PlaybackStartActivity playback = open(LOBBY, 18, 30);
		// Each hour is 180 px wide. With recording up to 18:30, the 18:00 cell is half drawn (90
		// px) and half empty, 17:00 is full and 19:00 is empty.
		CameraListActivityTest.waitFor(() -> timeline(playback).equals("17:00 +180 | 18:00 +90 -90 | 19:00 -180"));

		// Dragging back 90 px is half an hour, so the label jumps to 18:00 at once while the
		// player's seek arrives later.
		playback.findViewById(R.id.recyclerView).scrollBy(-90, 0);
		assertEquals(today(18, 0, 0), label(playback));
		CameraListActivityTest.waitFor(() -> text(player().time()).equals(today(18, 0, 0)));
	}

	@Test
	public void theTimelineLoadsTheDaysBeforeAndAfterAtItsEnds() throws Exception {
		// Yesterday Lobby recorded 20:00-23:59:59 (the last second of the day is too short to draw); tomorrow
		// has nothing.
		PlaybackStartActivity playback = open(LOBBY, 0, 10);
		// The view starts one hour into yesterday, so yesterday's 23:00 cell is 179 px instead of
		// 180.
		CameraListActivityTest.waitFor(() -> timeline(playback).startsWith("23:00 +179 | 0:00 +180"));

		View timeline = playback.findViewById(R.id.recyclerView);
		// Moves 23 hours forward. Each poll then adds another hour until tomorrow's empty cells
		// have been loaded after today's empty 23:00.
		timeline.scrollBy(180 * 23, 0);
		CameraListActivityTest.waitFor(() -> {
			timeline.scrollBy(180, 0);
			ShadowLooper.idleMainLooper();
			return timeline(playback).contains("23:00 -180 | 0:00 -180");
		});
	}

	@Test
	public void theDaysRecordLogsComeInOneListPerRecordFile() throws Exception {
		PlaybackStartActivity playback = open(LOBBY, 9, 0);
		CameraListActivityTest.waitFor(() -> label(playback).equals(today(9, 0, 0)));
		Calendar c = Calendar.getInstance();
		List<List<NpRecordLogExt>> files = new ArrayList<>();
		// The date uses the zero-based month. The lists are filled into files, one per record
		// file.
		app.playbackServerManager.getRecordLogsListExt(new NpDateTime(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH), 0, 0, 0, 0), files);
		// Today's recordings are on record files 1 and 2.
		assertEquals(2, files.size());
		assertTrue(!files.get(0).isEmpty() && !files.get(1).isEmpty());
	}

	@Test
	public void aDayWithoutRecordingsGivesTheNoDataMessage() throws Exception {
		PlaybackStartActivity playback = open(BACK_DOOR, 10, 0);
		// With nothing recorded today, the screen shows the no-data toast and closes itself.
		CameraListActivityTest.waitFor(() -> playback.getString(R.string.msg_playback_no_data).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(playback.isFinishing());
	}

	@Test
	public void stepsSpeedAndRecordFile() throws Exception {
		// 12:30 falls between Lobby's recordings on record file 1: the player goes on to 13:00.
		PlaybackStartActivity playback = open(LOBBY, 12, 30);
		// The requested 12:30 has no recording on record file 1, so the label settles on 13:00.
		CameraListActivityTest.waitFor(() -> label(playback).equals(today(13, 0, 0)));
		// Ten forward steps move the label from 13:00:00 to 13:00:01, and one step back shows
		// 13:00:00 again.
		for (int i = 0; i < 10; i++) {
			playback.findViewById(R.id.next_frame_btn).performClick();
		}
		assertEquals(today(13, 0, 1), label(playback));
		playback.findViewById(R.id.previous_frame_btn).performClick();
		assertEquals(today(13, 0, 0), label(playback));

		playback.findViewById(R.id.speed_btn).performClick();
		AlertDialog speed = ShadowAlertDialog.getLatestAlertDialog();
		// Item 4 gives speed 4. The negative button confirms here, because the positive one is
		// labelled cancel.
		shadowOf(speed).clickOnItem(4);
		speed.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(4f, player().speed(), 0f);

		// On record file 1 the 12:00 hour is empty. Choosing item 1 switches the session to stream
		// 1, keeps the time at 13:00, and redraws 12:00 as recorded.
		CameraListActivityTest.waitFor(() -> timeline(playback).contains("12:00 -180"));
		playback.findViewById(R.id.profile_btn).performClick();
		AlertDialog file = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(file).clickOnItem(1);
		file.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, player().session.stream);
		assertEquals(today(13, 0, 0), text(player().time()));
		CameraListActivityTest.waitFor(() -> timeline(playback).contains("12:00 +180"));
	}

	@Test
	public void cancelKeepsTheConfirmedSpeed() throws Exception {
		PlaybackStartActivity playback = open(LOBBY, 9, 0);
		CameraListActivityTest.waitFor(() -> label(playback).equals(today(9, 0, 0)));
		playback.findViewById(R.id.speed_btn).performClick();
		AlertDialog speed = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(speed).clickOnItem(4);
		// The dialog's positive button is labelled cancel.
		speed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Cancelling after picking item 4 leaves the earlier speed of 1.
		assertEquals(1f, player().speed(), 0f);
	}

	@Test
	public void snapshotIsSavedOrShared() throws Exception {
		// Saving needs mounted external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PlaybackStartActivity playback = open(LOBBY, 9, 0);
		CameraListActivityTest.waitFor(() -> text(player().time()).equals(today(9, 0, 0)));
		overflow(playback, "Snapshot");
		// Item 0 saves the snapshot under Pictures as the camera name plus the time digits with
		// "-", " " and ":" removed, then ".jpg".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(playback.getString(R.string.snapshot_text_save_success), ShadowToast.getTextOfLatestToast());
		File saved = new File(Environment.getExternalStorageDirectory(),
				"Pictures/Lobby" + today(9, 0, 0).replaceAll("[- :]", "") + ".jpg");
		byte[] jpeg = Files.readAllBytes(saved.toPath());
		// The file starts with the JPEG start-of-image marker FF D8.
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);

		overflow(playback, "Snapshot");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Item 1 shares the snapshot: a chooser wrapping a send intent whose stream is the same
		// saved file.
		Intent chooser = shadowOf(playback).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/jpeg", send.getType());
		assertEquals(Uri.fromFile(saved), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
