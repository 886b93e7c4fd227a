package com.ralleto.platform.android.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralleto.liveviewer.RemoteServer;
import com.ralleto.liveviewer.ds.CameraStreamingHandle;
import com.ralleto.liveviewer.ds.GLFrameRenderer;
import com.ralleto.liveviewer.ds.GLProgram;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.platform.android.R;
import com.ralleto.sdk.NpID;
import com.ralleto.sdk.NpTalkAudioFormat;
import com.ralleto.sdk.ServerManager;
import com.ralleto.stubs.nvr.Nvr;
import com.ralleto.stubs.nvr.Session;
import com.ralleto.util.Toolkit;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraDPTZActivityTest {
	/**
	 * Shift binds tighter than or, so these are the pointer-down and pointer-up of the pointer at
	 * index 1: 0x105 and 0x106.
	 */
	private static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
	private static final int SECOND_UP = MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;

	private NuApplication app;
	private RemoteServer server;

	/**
	 * The grid of the logged-in server, kept so tests can tap its cells, open its menu, or pause
	 * and resume it.
	 */
	private ActivityController<CameraListActivity> grid;

	/** Logs in to "Office NVR" from the server list: the grid of its cameras. */
	@Before
	public void logIn() throws Exception {
		// Toolkit keeps these flags in static fields, so each test resets them to the grid's
		// defaults before logging in.
		Toolkit.isSingleView = false;
		Toolkit.isPlaybackLogin = false;
		Toolkit.loginFromMyView = false;
		Toolkit.isHDView = false;
		Toolkit.talkEnable = false;
		Toolkit.audioCheck = false;
		Toolkit.myServerSelectedCameraIndex = -1;
		app = (NuApplication) RuntimeEnvironment.getApplication();
		grid = CameraListActivityTest.loginToGrid("127.0.0.1", "admin", "admin");
		server = app.serverList.get(1);
	}

	@After
	public void logOut() throws Exception {
		// Both polling flags are static, so they are cleared before the next test. Logging out
		// then ends every session the test opened.
		ReflectionHelpers.setStaticField(CameraDPTZActivity.class, "query_io_flag_", false);
		ReflectionHelpers.setStaticField(CameraListActivity.class, "query_io_flag_", false);
		server.logout(app);
	}

	@Test
	public void singleViewShowsTheCameraZoomsPansAndSwipes() {
		CameraDPTZActivity activity = singleView("Lobby");
		// Lobby starts on its 320 px wide profile. The U plane value shows whose picture the
		// renderer holds.
		CameraListActivityTest.waitFor(() -> renderer().getWidth() == 320 && uPlane() == u("Lobby"));

		// The profile button moves the session to profile 1, whose frames are 640 px wide.
		activity.findViewById(R.id.btn_profile).performClick();
		CameraListActivityTest.waitFor(() -> renderer().getWidth() == 640);
		assertEquals(1, sessionsOf("Lobby").get(0).profile);

		CameraListActivityTest.waitFor(() -> activity.findViewById(R.id.camera_dptz_view02).getVisibility() == View.GONE);
		pinch(activity, 1000);
		// The fingers spread from 100 to 140 px apart, so the zoom is 140 / 100 = 1.4.
		assertEquals(1.4f, program().mZoomLevel, 0.01f);
		dragRight(activity, 5000);
		// The pan is the 40 px drag divided by the frame width times 1.2. On a 320 px frame the
		// same drag would therefore move twice as far.
		assertEquals(40 / (640 * 1.2f), program().translateX, 0.001f);

		// Two taps 100 ms apart at one spot put the zoom back to 1 and the pan back to 0.
		for (int t = 9000; t <= 9100; t += 100) {
			touch(activity, t, MotionEvent.ACTION_DOWN, 160, 200);
			touch(activity, t + 10, MotionEvent.ACTION_MOVE, 160, 200);
			touch(activity, t + 20, MotionEvent.ACTION_UP, 160, 200);
		}
		assertEquals(1f, program().mZoomLevel, 0f);
		assertEquals(0f, program().translateX, 0f);

		// A quick 200 px swipe to the left moves to the next camera, Parking, the second of four.
		touch(activity, 20000, MotionEvent.ACTION_DOWN, 250, 200);
		touch(activity, 20010, MotionEvent.ACTION_MOVE, 150, 200);
		touch(activity, 20020, MotionEvent.ACTION_UP, 50, 200);
		assertEquals("Parking", ((TextView) activity.findViewById(R.id.dptz_camera_name)).getText().toString());
		assertEquals("2 / 4", ((TextView) activity.findViewById(R.id.cameracount_textview)).getText().toString());
		CameraListActivityTest.waitFor(() -> uPlane() == u("Parking"));
		// The swipe itself is no pan: the first pan after it moves by the drag alone.
		pinch(activity, 30000);
		dragRight(activity, 35000);
		// The width is read from the renderer again, because Parking's frames may have another
		// size.
		assertEquals(40 / (renderer().getWidth() * 1.2f), program().translateX, 0.001f);
	}

	/** Two fingers spread from 100 to 140 px apart: a 1.4x zoom. */
	private static void pinch(Activity activity, long time) {
		touch(activity, time, MotionEvent.ACTION_DOWN, 100, 200);
		touch(activity, time + 10, SECOND_DOWN, 100, 200, 200, 200);
		touch(activity, time + 20, MotionEvent.ACTION_MOVE, 100, 200, 200, 200);
		touch(activity, time + 30, MotionEvent.ACTION_MOVE, 80, 200, 220, 200);
		touch(activity, time + 40, SECOND_UP, 80, 200, 220, 200);
		touch(activity, time + 50, MotionEvent.ACTION_UP, 80, 200);
	}

	/** One finger drags 40 px to the right. */
	private static void dragRight(Activity activity, long time) {
		touch(activity, time, MotionEvent.ACTION_DOWN, 160, 200);
		touch(activity, time + 10, MotionEvent.ACTION_MOVE, 160, 200);
		touch(activity, time + 20, MotionEvent.ACTION_MOVE, 200, 200);
		touch(activity, time + 30, MotionEvent.ACTION_UP, 200, 200);
	}

	@Test
	public void aProfileSwitchWhoseReconnectFailsIsTriedAgain() {
		CameraDPTZActivity activity = singleView("Lobby");
		CameraListActivityTest.waitFor(() -> renderer().getWidth() == 320);
		// The NVR takes no new session for a moment.
		long player = sessionsOf("Lobby").get(0).player;
		Nvr.Connection connection = Nvr.get().players.remove(player);
		// The value of m_chIndexMax before the click. The wait ends once it has risen, so a
		// reconnect has been refused before the player returns.
		int attaches = ReflectionHelpers.getField(server.getLiveViewPlayer(), "m_chIndexMax");
		activity.findViewById(R.id.btn_profile).performClick();
		CameraListActivityTest.waitFor(() -> (Integer) ReflectionHelpers.getField(server.getLiveViewPlayer(), "m_chIndexMax") > attaches);
		Nvr.get().players.put(player, connection);
		CameraListActivityTest.waitFor(() -> renderer().getWidth() == 640);
		// The retry then gets profile 1's 640 px frames.
		assertEquals(1, sessionsOf("Lobby").get(0).profile);
	}

	/** The frames of two sessions cross at a profile switch while the GL thread draws. */
	@Test
	public void aSizeChangeWaitsForTheFrameDrawnAndALateFrameOfTheOldSizeIsDropped() throws Exception {
		singleView("Lobby");
		CameraListActivityTest.waitFor(() -> renderer().getWidth() == 320);
		Session lobby = sessionsOf("Lobby").get(0);
		// Lobby's session is closed and its stub thread joined, so no frame arrives during the
		// steps below.
		server.disconnectCamera(0);
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("nvr-session-" + lobby.handle)) {
				thread.join();
			}
		}
		GLFrameRenderer renderer = renderer();
		Thread grow = new Thread(() -> renderer.update(640, 480));
		// The test holds the renderer's lock while update(640, 480) runs on another thread. That
		// thread blocks, so update takes the same lock, and the width stays 320 until the lock is
		// released.
		synchronized (renderer) {
			grow.start();
			CameraListActivityTest.waitFor(() -> grow.getState() == Thread.State.BLOCKED);
			assertEquals(320, renderer.getWidth(), 0);
		}
		grow.join();
		// A 320-wide picture that arrives after the size became 640 is dropped, so the U plane
		// still reads 0 and not Lobby's value.
		renderer.update(lobby.picture(0));
		assertEquals(0, uPlane());
	}

	@Test
	public void snapshotShowsSavesAndSharesTheFrame() throws Exception {
		// Mounted external storage lets the snapshot be saved under Pictures.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		CameraDPTZActivity activity = singleView("Lobby");
		CameraListActivityTest.waitFor(() -> renderer().getWidth() == 320);
		activity.findViewById(R.id.tab_button_snapshot).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(SnapshotActivity.class.getName(), intent.getComponent().getClassName());

		SnapshotActivity snapshot = Robolectric.buildActivity(SnapshotActivity.class, intent).setup().get();
		// The decoded ARGB buffer holds Lobby's colour with full alpha, read at a column clear of
		// the moving white line.
		assertEquals(0xFF000000 | camera("Lobby").color, SnapshotActivity.decodeBuf[awayFromLine(640)]);
		snapshot.findViewById(R.id.tab_button_save).performClick();
		assertEquals(snapshot.getString(R.string.snapshot_text_save_success), ShadowToast.getTextOfLatestToast());
		File[] files = new File(Environment.getExternalStorageDirectory(), "Pictures").listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().startsWith("Lobby"));
		// The saved JPEG keeps the frame's 320x240 size. Its red and blue are checked to within 8,
		// since JPEG compression alters them.
		BufferedImage jpeg = ImageIO.read(files[0]);
		assertEquals(320, jpeg.getWidth());
		assertEquals(240, jpeg.getHeight());
		int rgb = jpeg.getRGB(awayFromLine(320), 120);
		assertEquals(0x33, rgb >> 16 & 0xFF, 8);
		assertEquals(0xCC, rgb & 0xFF, 8);

		// A new SnapshotActivity for the email share. Its send intent comes wrapped as
		// EXTRA_INTENT and carries the picture as a FileProvider content URI that reads back
		// through the resolver.
		snapshot = Robolectric.buildActivity(SnapshotActivity.class, intent).setup().get();
		snapshot.findViewById(R.id.tab_button_email).performClick();
		Intent send = shadowOf(snapshot).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.ralleto.platform.android.fileprovider", uri.getAuthority());
		assertEquals(320, ImageIO.read(snapshot.getContentResolver().openInputStream(uri)).getWidth());
	}

	@Test
	public void ptzMovesGoHomeAndToAPreset() {
		// The PTZ button is disabled for Parking and enabled for Lobby.
		assertFalse(singleView("Parking").findViewById(R.id.tab_button_ptz).isEnabled());
		// Back on the grid, which the single view covered.
		grid.pause().resume();
		CameraDPTZActivity activity = singleView("Lobby");
		View ptzButton = activity.findViewById(R.id.tab_button_ptz);
		assertTrue(ptzButton.isEnabled());
		// The click listener is set after the view appears, so the test waits for it before
		// clicking.
		CameraListActivityTest.waitFor(ptzButton::hasOnClickListeners);
		ptzButton.performClick();
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		CameraPTZActivity ptz = Robolectric.buildActivity(CameraPTZActivity.class, intent).setup().get();

		// Two taps 100 ms apart send ptz home.
		for (int t = 1000; t <= 1100; t += 100) {
			touch(ptz, t, MotionEvent.ACTION_DOWN, 160, 200);
			touch(ptz, t + 10, MotionEvent.ACTION_UP, 160, 200);
		}
		// A 60 px drag to the left, then two fingers spread from 100 to 260 px apart. The journal
		// holds exactly five entries: home, one start/stop pair for the drag and one for the
		// spread.
		touch(ptz, 5000, MotionEvent.ACTION_DOWN, 160, 200);
		touch(ptz, 5010, MotionEvent.ACTION_MOVE, 100, 200);
		touch(ptz, 5020, MotionEvent.ACTION_UP, 100, 200);
		touch(ptz, 9000, MotionEvent.ACTION_DOWN, 100, 200);
		touch(ptz, 9010, SECOND_DOWN, 100, 200, 200, 200);
		touch(ptz, 9020, MotionEvent.ACTION_MOVE, 60, 200, 240, 200);
		touch(ptz, 9030, MotionEvent.ACTION_MOVE, 20, 200, 280, 200);
		assertEquals(Arrays.asList("ptz home Lobby", "ptz start Lobby 2 0 0 0", "ptz stop Lobby 2 0 0 0",
				"ptz start Lobby 0 0 1 0", "ptz stop Lobby 0 0 1 0"), Nvr.get().controls.journal);

		ptz.findViewById(R.id.tab_button_preset).performClick();
		// Runs the looper so the preset dialog is shown before its buttons are read.
		ShadowLooper.idleMainLooper();
		Map<String, Button> presets = dialogButtons();
		assertEquals(Arrays.asList("Gate", "Parking", "Door"), new ArrayList<String>(presets.keySet()));
		presets.get("Parking").performClick();
		// Choosing Parking, the second preset, sends its 1-based position 2 along with its name.
		assertEquals("preset Lobby 2 Parking", Nvr.get().controls.journal.get(5));
	}

	@Test
	public void digitalIoOfTheSingleViewShowsAndSwitchesTheCameraPins() {
		CameraDPTZActivity activity = singleView("Lobby");
		// The I/O device item of the overflow menu opens a dialog that shows the input pins first.
		ServerListActivityTest.clickOverflow(activity, R.string.msg_io_device);
		Map<String, ImageButton> inputs = pins(R.id.diLinearLayout01, R.id.diontextView1, R.id.dionimageView1);
		assertEquals(Arrays.asList("Lobby input 1", "Lobby input 2"), new ArrayList<String>(inputs.keySet()));
		assertTrue(on(inputs.get("Lobby input 1")));
		assertFalse(on(inputs.get("Lobby input 2")));

		// The msg_to_do button switches the dialog to the output pins.
		clickButton(activity.getString(R.string.msg_to_do));
		Map<String, ImageButton> outputs = pins(R.id.doLinearLayout01, R.id.dotextView, R.id.doImageButton);
		assertEquals(Arrays.asList("Lobby output 1", "Lobby output 2"), new ArrayList<String>(outputs.keySet()));
		// One tap turns output 1 on in the dialog and on the stub camera, with one journal entry.
		outputs.get("Lobby output 1").performClick();
		assertTrue(on(outputs.get("Lobby output 1")));
		assertTrue(camera("Lobby").outputs.get(0).on);
		assertEquals(Arrays.asList("do Lobby output 1 on"), Nvr.get().controls.journal);
	}

	@Test
	public void digitalIoOfTheGridListsEveryPinAndSwitchesOnlyWithPrivilege() {
		// On the grid, the dialog lists the pins of every camera that has them, here Lobby and
		// Warehouse.
		ServerListActivityTest.clickOverflow(grid.get(), R.string.msg_io_device);
		Map<String, ImageButton> inputs = pins(R.id.diLinearLayout01, R.id.diontextView1, R.id.dionimageView1);
		assertEquals(Arrays.asList("Lobby input 1", "Lobby input 2", "Warehouse input 1"),
				new ArrayList<String>(inputs.keySet()));
		assertTrue(on(inputs.get("Warehouse input 1")));

		clickButton(grid.get().getString(R.string.msg_to_do));
		Map<String, ImageButton> outputs = pins(R.id.doLinearLayout01, R.id.dotextView, R.id.doImageButton);
		// Tapping Warehouse output 2 changes nothing and sends nothing. Only output 1 switches on.
		outputs.get("Warehouse output 2").performClick();
		outputs.get("Warehouse output 1").performClick();
		assertTrue(on(outputs.get("Warehouse output 1")));
		assertFalse(on(outputs.get("Warehouse output 2")));
		assertFalse(camera("Warehouse").outputs.get(1).on);
		assertEquals(Arrays.asList("do Warehouse output 1 on"), Nvr.get().controls.journal);
	}

	@Test
	public void listeningPlaysTheCameraSoundUntilTurnedOff() {
		List<byte[]> played = new CopyOnWriteArrayList<byte[]>();
		// Collects every buffer written to an AudioTrack. The list copies on write because the
		// player's thread adds to it.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
		CameraDPTZActivity activity = singleView("Lobby");
		View audio = activity.findViewById(R.id.tab_button_audio);
		CameraListActivityTest.waitFor(audio::hasOnClickListeners);
		audio.performClick();
		CameraListActivityTest.waitFor(() -> !played.isEmpty());
		AudioTrack track = ReflectionHelpers.getField(
				ReflectionHelpers.getField(server.getCameraStreamingHandle(0), "audio_player_"), "mAudioTrack");
		// Sound plays as 8 kHz mono 16-bit PCM. The first buffer of 1600 bytes is therefore 800
		// samples, a tenth of a second.
		assertEquals(8000, track.getSampleRate());
		assertEquals(1, track.getChannelCount());
		assertEquals(AudioFormat.ENCODING_PCM_16BIT, track.getAudioFormat());
		assertEquals(1600, played.get(0).length);

		// Waits for set_audio_in_progress_ to clear before the second tap, which turns the
		// session's audio off.
		CameraListActivityTest.waitFor(() -> !(Boolean) ReflectionHelpers.getField(activity, "set_audio_in_progress_"));
		audio.performClick();
		CameraListActivityTest.waitFor(() -> !sessionsOf("Lobby").get(0).audioOn);
	}

	@Test
	public void talkAsksForTheMicrophoneAndSendsItToTheServer() {
		// The fake microphone fills every read with 42 and takes 40 ms, so recording is paced as
		// with a real device.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				Arrays.fill(data, offset, offset + size, (byte) 42);
				SystemClock.sleep(40);
				return size;
			}
		});
		CameraDPTZActivity activity = singleView("Lobby");
		View talk = activity.findViewById(R.id.tab_button_talk);
		assertTrue(talk.isEnabled());
		CameraListActivityTest.waitFor(talk::hasOnClickListeners);
		talk.performClick();
		// The first tap only asks for RECORD_AUDIO.
		assertArrayEquals(new String[] { Manifest.permission.RECORD_AUDIO },
				shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		// The tap only asks; talk starts on a tap once the microphone is granted.
		assertTrue(Nvr.get().controls.journal.isEmpty());
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		talk.performClick();
		// Waits for more than two packets. Each packet is 640 bytes of the microphone's 42s.
		CameraListActivityTest.waitFor(() -> Nvr.get().controls.talkPackets.get() > 2);
		byte[] packet = new byte[640];
		Arrays.fill(packet, (byte) 42);
		assertArrayEquals(packet, Nvr.get().controls.lastTalkPacket);

		talk.performClick();
		CameraListActivityTest.waitFor(() -> Nvr.get().controls.talks.isEmpty());
		// Turning talk off ends the stub's talk, and the journal records on then off.
		assertEquals(Arrays.asList("talk on Lobby", "talk off Lobby"), Nvr.get().controls.journal);

		// The next talk, once the last one's thread has ended, lets its microphone recorder go.
		CameraListActivityTest.waitFor(() -> !(Boolean) ReflectionHelpers.getField(activity, "is_recording_"));
		// The recorder of the talk that has ended. Once the next talk starts, that recorder reads
		// STATE_UNINITIALIZED.
		AudioRecord first = ReflectionHelpers.getField(activity, "recorder_");
		talk.performClick();
		CameraListActivityTest.waitFor(() -> Nvr.get().controls.talks.size() == 1);
		assertEquals(AudioRecord.STATE_UNINITIALIZED, first.getState());
	}

	@Test
	public void talkFailsWhileAnotherClientTalksToTheServer() {
		// A second client logs in and takes the talk of camera NpID(0, 1). The view's talk then
		// fails with an alert, and the stub still holds only that one talk.
		ServerManager other = new ServerManager();
		assertEquals(0, other.ConnectServerLite(ServerManager.NpServerType.MAINCONSOLE_LIVEVIEWER, "127.0.0.1", 5150,
				"admin", "admin"));
		other.EnableTalk(new NpID(0, 1), new NpTalkAudioFormat());
		CameraDPTZActivity activity = singleView("Lobby");
		View talk = activity.findViewById(R.id.tab_button_talk);
		CameraListActivityTest.waitFor(talk::hasOnClickListeners);
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		talk.performClick();
		assertEquals(activity.getString(R.string.msg_talk_init_fail_alert),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(1, Nvr.get().controls.talks.size());
	}

	@Test
	public void homeEndsTheIoPollingOfTheSingleView() throws Exception {
		CameraDPTZActivity activity = singleView("Lobby");
		ServerListActivityTest.clickOverflow(activity, R.string.msg_io_device);
		// The polling thread, read before Home is chosen, must end within five seconds of it.
		Thread poll = ReflectionHelpers.getField(activity, "query_io_thread_");
		shadowOf(activity).clickMenuItem(R.id.menu_home_btn);
		poll.join(5000);
		assertFalse(poll.isAlive());
	}

	@Test
	public void thePresetDialogIsBuiltAgainWithItsScreen() {
		CameraDPTZActivity activity = singleView("Lobby");
		View ptzButton = activity.findViewById(R.id.tab_button_ptz);
		CameraListActivityTest.waitFor(ptzButton::hasOnClickListeners);
		ptzButton.performClick();
		ActivityController<CameraPTZActivity> ptz = Robolectric.buildActivity(CameraPTZActivity.class,
				shadowOf(activity).getNextStartedActivityForResult().intent).setup();
		ptz.get().findViewById(R.id.tab_button_preset).performClick();
		ShadowLooper.idleMainLooper();
		// The system builds the screen and its open dialog anew, e.g. after a change it does not handle.
		ptz.recreate();
		ShadowLooper.idleMainLooper();
		// The dialog found after recreate is the new one, and its buttons still send presets:
		// Door, the third, goes as 3.
		Map<String, Button> presets = dialogButtons();
		assertEquals(Arrays.asList("Gate", "Parking", "Door"), new ArrayList<String>(presets.keySet()));
		presets.get("Door").performClick();
		assertEquals(Arrays.asList("preset Lobby 3 Door"), Nvr.get().controls.journal);
	}

	/** Taps the grid's cell of that camera: its single view. */
	private CameraDPTZActivity singleView(String camera) {
		// tapCell returns the intent the grid starts for that cell, and building the activity with
		// it stands in for that start.
		return Robolectric.buildActivity(CameraDPTZActivity.class, CameraListActivityTest.tapCell(grid.get(), camera)).setup().get();
	}

	/** The pin rows of the I/O dialog shown: name to the button that shows its state. */
	private static Map<String, ImageButton> pins(int list, int name, int button) {
		Map<String, ImageButton> pins = new LinkedHashMap<String, ImageButton>();
		// Rows without the name view are skipped. The linked map keeps the dialog's row order.
		ViewGroup rows = ShadowDialog.getLatestDialog().findViewById(list);
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView text = rows.getChildAt(i).findViewById(name);
			if (text != null) {
				pins.put(text.getText().toString(), (ImageButton) rows.getChildAt(i).findViewById(button));
			}
		}
		return pins;
	}

	private static boolean on(ImageButton button) {
		// A pin counts as on when its button shows the deviceon drawable.
		return shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.deviceon;
	}

	/** The buttons of the dialog shown, by their text. */
	private static Map<String, Button> dialogButtons() {
		Map<String, Button> buttons = new LinkedHashMap<String, Button>();
		ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
		// getTouchables covers the whole content, so list buttons and dialog buttons are both
		// found. A later button with the same text replaces an earlier one.
		for (View view : content.getTouchables()) {
			if (view instanceof Button) {
				buttons.put(((Button) view).getText().toString(), (Button) view);
			}
		}
		return buttons;
	}

	private static void clickButton(String text) {
		dialogButtons().get(text).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static void touch(Activity activity, long time, int action, float... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			// Pointer ids equal their indexes here. Each event is followed by a looper run so work
			// posted by the touch also runs.
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// The down time is 0, and the given time is the event time, which the tests use to space
		// taps apart.
		activity.dispatchTouchEvent(MotionEvent.obtain(0, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		ShadowLooper.idleMainLooper();
	}

	/** A column of the pictures well away from their white line, which moves a pixel a second. */
	private static int awayFromLine(int width) {
		Calendar now = Calendar.getInstance();
		// The line sits at the column given by seconds of the day modulo the width, and half a
		// width away is opposite it. For example, at 10:00:05 with width 320, (36005 + 160) % 320
		// = 5, while the line is at 165.
		return (now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND)
				+ width / 2) % width;
	}

	private static GLFrameRenderer renderer() {
		// The renderer is a static field of CameraStreamingHandle, so the tests read it without a
		// view.
		return CameraStreamingHandle.gl_frame_renderer_;
	}

	private static GLProgram program() {
		// prog is the renderer's GLProgram, whose mZoomLevel and translateX hold the zoom and the
		// pan.
		return ReflectionHelpers.getField(renderer(), "prog");
	}

	private static int uPlane() {
		ByteBuffer u = ReflectionHelpers.getField(renderer(), "uPlane");
		// Reads -1 before any U plane exists. Otherwise it is the first U byte as 0..255.
		return u == null ? -1 : u.array()[0] & 0xFF;
	}

	/** The U value of the camera's I420 pictures. */
	private static int u(String camera) {
		// A 2x2 YUV420P picture holds four Y bytes first, so its U byte is at index 4.
		byte[] picture = Session.picture(camera(camera).color, 0, 2, 2, Session.YUV420P);
		return picture[4] & 0xFF;
	}

	private static Nvr.Camera camera(String name) {
		for (Nvr.Camera camera : Nvr.get().servers.get(0).cameras) {
			if (camera.name.equals(name)) {
				return camera;
			}
		}
		// An unknown camera name fails the test at once.
		throw new AssertionError(name);
	}

	private static List<Session> sessionsOf(String name) {
		return Nvr.get().sessions(camera(name));
	}

}
