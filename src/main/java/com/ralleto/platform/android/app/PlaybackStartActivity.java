/*
 * Runs the playback screen for one recorded camera: it takes the server, camera, profile and start
 * time from the launching intent's extras, sets up a playback player, connects the camera, opens
 * that whole day's record, and draws frames through a GLSurfaceView renderer next to a scrolling
 * timeline. A background check thread sleeps 500 ms between passes. On each pass it pushes the
 * screen's wanted state and speed to the player, copies the player's time into the date label and
 * timeline, and ends the session on fatal, no-data or unsupported-format errors. Buttons, dialogs
 * and the timeline touch listener mostly change shared fields such as playback_state_,
 * button_click_ and playback_current_speed_, and call pause or play directly; the thread
 * reconciles the rest. Much of the code branches on the server type and on
 * Toolkit.loginFromMyView, which decide the connect and disconnect overload and the camera ID
 * form.
 */
package com.ralleto.platform.android.app;

import static com.ralleto.sdk.NpPlayerState.NpPlayerStateType.PASUE;
import static com.ralleto.sdk.NpPlayerState.NpPlayerStateType.RUNNING;
import static com.ralleto.sdk.NpPlayerState.NpPlayerStateType.STOP;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.ralleto.liveviewer.RemoteServer;
import com.ralleto.liveviewer.ds.CameraStreamingHandle;
import com.ralleto.liveviewer.ds.GLFrameRenderer;
import com.ralleto.liveviewer.ds.ServerInfo;
import com.ralleto.liveviewer.ds.TouchManager;
import com.ralleto.liveviewer.ds.Vector2D;
import com.ralleto.liveviewer.event.CameraPacketListener;
import com.ralleto.liveviewer.event.PacketEvent;
import com.ralleto.platform.BaseActivity;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.platform.android.R;
import com.ralleto.platform.android.view.TimelineRecyclerView;
import com.ralleto.sdk.NpDateTime;
import com.ralleto.sdk.NpDefine;
import com.ralleto.sdk.NpDeviceGroup;
import com.ralleto.sdk.NpDeviceGroupExt;
import com.ralleto.sdk.NpID;
import com.ralleto.sdk.NpIDExt;
import com.ralleto.sdk.NpPlayerState;
import com.ralleto.sdk.PlaybackPlayer;
import com.ralleto.sdk.ServerManager;
import com.ralleto.util.Density;
import com.ralleto.util.Toolkit;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Playback activity; it also registers as a camera packet listener, though its PacketReceive
 * callback does nothing.
 */
public class PlaybackStartActivity extends BaseActivity implements
		CameraPacketListener {
	/**
	 * Message codes read by button_handler_: BUTTON_ENABLE turns the four transport buttons on,
	 * and any other value turns them off. DIALOG_LOGINING has the same value as BUTTON_DISABLE,
	 * but it goes to a different handler and is used as a dialog id.
	 */
	private static final int BUTTON_ENABLE = 1;
	private static final int BUTTON_DISABLE = 2;
	private static final int DIALOG_LOGINING = 2;
	/**
	 * Loop condition of the check thread. onCreate sets it once the player exists. It is cleared
	 * by onBackPressed, onDestroy and the thread itself on fatal errors, and the thread exits on
	 * its next test.
	 */
	private boolean playback_check_thread_enable_ = false;
	private CameraStreamingHandle playback_camera_streaming_handle_ = null;
	private RemoteServer server_ = null;
	private CameraStreamingHandle streamingHandle_;
	private int server_index_;
	private int camera_index_;
	private int my_view_server_index_ = -1;
	private GLSurfaceView gl_surface_view_;
	private GLFrameRenderer gl_renderer_;
	private DateFormat date_format_;
	private TimelineRecyclerView recycler_view_;
	/**
	 * State the user wants: RUNNING or PASUE. The check thread compares it with the player's
	 * reported state and drives the player toward it.
	 */
	private NpPlayerState.NpPlayerStateType playback_state_;
	/**
	 * Holds playback_state_ while the speed dialog is open, so the dialog can restore the earlier
	 * running or paused state when it closes.
	 */
	private NpPlayerState.NpPlayerStateType playback_state_temp_;
	/**
	 * While true, the check thread skips its whole sync block. Time, speed and state are then left
	 * alone, so a dialog or pause the user started is not overridden.
	 */
	private Boolean button_click_ = false;
	/**
	 * Event time of a pending first tap, or 0 when no tap is pending; used to detect a double tap
	 * that resets the zoom.
	 */
	private long last_touch_up_time_;
	private NuApplication app_;
	private AlertDialog menudialog_;

	/**
	 * Set once back is pressed with a live player, so later error messages from the check thread
	 * show no toast while the screen is closing.
	 */
	private Boolean back_pressed_ = false;
	/**
	 * Pan offset, zoom factor and rotation built up by onTouchEvent and handed to gl_renderer_.
	 */
	private Vector2D position_ = new Vector2D();
	private float scale_ = 1f;
	private float angle_ = 0f;
	private boolean single_touch_;
	private boolean multi_touch_;
	/**
	 * Tracks pointer positions between touch events. It is replaced with a new instance whenever
	 * the zoom is reset.
	 */
	private TouchManager touch_manager_ = new TouchManager(10);
	private Point first_point_ = new Point();
	private Point second_point_ = new Point();
	private Toast snapshot_toast_;
	private AlertDialog snapshotdialog_;
	private String snapshot_text_;
	private String filepath_;
	private String state_;
	/**
	 * Recording profile in use, 0 or 1. It selects the record stream on connect and the icon of
	 * the profile button.
	 */
	private int profile_index_ = 0;
	private AlertDialog profiledialog_;
	private Handler button_handler_;
	private Handler login_fail_handler_;
	private AlertDialog speeddialog_;
	private Handler handler_ = new Handler();
	private boolean app_in_front_ = false;
	/**
	 * Running state saved when the profile dialog opens. Playback resumes after the profile change
	 * only if it was RUNNING then.
	 */
	private NpPlayerState.NpPlayerStateType current_playback_state_ = RUNNING;
	/**
	 * Buffer of 1280 * 960 bytes filled by the scaled snapshot call of the Snapshot menu item.
	 */
	private byte[] snapshot_temp_image_;

	/**
	 * Builds the screen from the extras. It finishes at once if there are none. It resolves the
	 * server and camera, calls createPlayback, connects, opens the day's record, and then sets up
	 * the UI, the renderer and the check thread. If no player or streaming handle came out of
	 * that, it shows a permission toast and finishes.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(savedInstanceState);
		app_ = (NuApplication) this.getApplication();
		Bundle extras = this.getIntent().getExtras();
		if (extras == null) {
			this.finish();
			return;
		} else {
			// When system auto-rotate is off, the screen is locked to portrait. onPause later
			// unlocks it.
			if (Settings.System.getInt(getContentResolver(),
					Settings.System.ACCELEROMETER_ROTATION, 0) == 0) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			setContentView(R.layout.activity_playback_start);
			gl_surface_view_ = (GLSurfaceView) findViewById(R.id.camera_dptz_view01);
			recycler_view_ = (TimelineRecyclerView) findViewById(R.id.recyclerView);
			date_time_ = (TextView) findViewById(R.id.datetime);
			// Any touch on the timeline pauses the player so the user can scroll to a new time.
			// Returning false lets the recycler view still handle the gesture itself.
			recycler_view_.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					playback_state_ = PASUE;
					recycler_view_.setPlaybackState(playback_state_);
					server_.getPlaybackPlayer().pause();
					resetHideTimer();
					return false;
				}
			});

			playback_state_ = PASUE;
			playback_current_speed_ = new AtomicReference<Float>(1f);
			Toolkit.currentActivity = this;
			button_click_ = false;
			int year, month, day, hour, minute, second;
			date_format_ = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
					Locale.US);

			year = extras.getInt("Year");
			month = extras.getInt("Month");
			day = extras.getInt("Day");
			hour = extras.getInt("Hour");
			minute = extras.getInt("Minute");
			second = extras.getInt("Second");
			// The record is opened for the whole day: for example Hour=14 on a given day still
			// opens 00:00:00.000 to 23:59:59.999 of that day. Month goes unchanged into both
			// NpDateTime and Calendar.set, so it follows Calendar's zero-based months, as the
			// folder button writes it back.
			NpDateTime datetime = new NpDateTime(year, month, day, 0, 0, 0, 0);
			NpDateTime datetimeto = new NpDateTime(year, month, day, 23, 59,
					59, 999);
			Calendar c = Calendar.getInstance();
			c.set(year, month, day, hour, minute, second);
			String datetext = date_format_.format(c.getTime());
			date_time_.setText(datetext);

			server_index_ = extras.getInt("ServerIndex");
			camera_index_ = extras.getInt("CameraIndex");
			profile_index_ = extras.getInt("ProfileIndex");
			my_view_server_index_ = extras.getInt("MyViewSeverIndex");
			// MyView logins get the server and handle through Toolkit. Otherwise they are looked
			// up by index in the application's server list.
			if (Toolkit.loginFromMyView) {
				Toolkit.getMyViewServerAndCamera(app_, my_view_server_index_,
						camera_index_);
				server_ = Toolkit.server;
				streamingHandle_ = Toolkit.streamingHandle;
			} else {
				server_ = ((NuApplication) this.getApplication()).serverList
						.get(server_index_);
				streamingHandle_ = server_.getCameraInfo(camera_index_);
			}
			// Must run before the null check below, because it is what creates or replaces the
			// server's playback player.
			createPlayback();
			if (server_.getPlaybackPlayer() != null) {
				Toolkit.playbackConnecting = true;
				// Marks the live-view handle as disconnecting while the separate playback handle
				// is registered on the server and taken back below.
				streamingHandle_.SetCameraStatus(CameraStreamingHandle.CameraDisconnecting);
				if (Toolkit.loginFromMyView) {
					server_.setPlaybackCameraStreamingHandle(this.streamingHandle_);
				} else {
					server_.setPlaybackCameraStreamingHandle(this.camera_index_, streamingHandle_.GetName());
				}
				playback_camera_streaming_handle_ = server_.getPlaybackCameraStreamingHandle();
				Toolkit.currentPlaybackLoggingCameraIndex = this.camera_index_;
				int result = -1;
				// Three connect paths: a plain login to a server other than ServerTypeIsCrystal
				// uses camera index and profile. ServerTypeIsCrystal uses the extended ID and no
				// profile. A MyView login to any other type uses the NpID and profile.
				if(!Toolkit.loginFromMyView && server_.getServerType() != ServerInfo.ServerTypeIsCrystal)
					result = server_.connectPlaybackCamera(this.camera_index_, profile_index_);
				else if(server_.getServerType() == ServerInfo.ServerTypeIsCrystal)
					result = server_.connectPlaybackCamera(streamingHandle_.GetCameraNpIDExt());
				else 
					result = server_.connectPlaybackCamera(streamingHandle_.GetCameraNpID(), profile_index_);

				// The result only sets the handle's connection status. Opening the record and the
				// rest of setup go ahead either way.
				if (result == NpDefine.RESULT_OK)
					playback_camera_streaming_handle_.SetCameraStatus(CameraStreamingHandle.CameraConnected);
				else
					playback_camera_streaming_handle_.SetCameraStatus(CameraStreamingHandle.CameraConnectFail);

				playback_camera_streaming_handle_.SetCameraErrorStatus(CameraStreamingHandle.CameraNoError);
				server_.getPlaybackPlayer().openRecord(datetime, datetimeto);
				NpPlayerState playback_state = new NpPlayerState();
				server_.getPlaybackPlayer().getState(playback_state);
				playback_check_thread_enable_ = true;
			}

			// UI setup only when both the player and the playback handle exist; otherwise the
			// screen cannot play anything and closes.
			if ((this.server_.getPlaybackPlayer() != null)
					&& (this.playback_camera_streaming_handle_ != null)) {
				initBtnCallbackFunc();
				initHandler();
				startPlaybackCheckThread();
				// GLSurfaceView needs the ES 2 client version set before setRenderer, so these two
				// calls must stay in this order.
				gl_surface_view_.setEGLContextClientVersion(2);
				gl_renderer_ = new GLFrameRenderer(gl_surface_view_, this,
						server_, streamingHandle_);
				gl_renderer_.setPlaybackTime(datetime, datetimeto);
				// The renderer is also published in a static field of CameraStreamingHandle, so
				// handle code can reach it.
				CameraStreamingHandle.gl_frame_renderer_ = gl_renderer_;
				gl_surface_view_.setRenderer(gl_renderer_);
				// Clears the shared record log lists in Toolkit before the timeline is set up for
				// this camera.
				Toolkit.scheduleRecordLogList = new ArrayList<>();
				Toolkit.cameraRecordLogListExt = new ArrayList<>();
				Toolkit.cameraRecordLog = new ArrayList<>();
				Toolkit.cameraRecordLogExt = new ArrayList<>();
				// Computes np_id_ext_, which recycler_view_.init needs just below.
				initNpIdExt();
				recycler_view_.init(this, date_time_, np_id_ext_, server_, app_);
				recycler_view_.setRecordIndex(profile_index_);
				recycler_view_.setPlaybackState(playback_state_);
				recycler_view_.setScrollByTimer(false);
				recycler_view_.setScrollByTimeline(false);
			} else {
				this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast tempToast = Toast.makeText(getApplicationContext(),
								getResources().getString(R.string.msg_playback_check_permission), Toast.LENGTH_LONG);
						tempToast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, 90);
						tempToast.show();
					}
				});
				PlaybackStartActivity.this.finish();
			}
		}
	}

	/**
	 * Marks the screen as in front so the hide timer keeps cycling, and clears Toolkit flags about
	 * being in playback settings and having a first image. The profile button is enabled only for
	 * ServerTypeIsMainConsole, ServerTypeIsMini and ServerTypeIsSolo.
	 */
	@Override
	public void onResume() {
		super.onResume();
		app_in_front_ = true;
		Toolkit.isInPlaybackSetting = false;
		Toolkit.playbackGetTheFirstImage = false;
		this.button_click_ = false;
		NuApplication.setCurrentActivity(this);
		Toolkit.isPlaybackLogin = true;
		Toolkit.currentActivity = this;
		Toolkit.showConfirmAlert(this);
		// Asks the shared alert handler to show the connecting dialog, whose id is
		// DIALOG_LOGINING, when MyView auto-login is active.
		if (Toolkit.autoLoginMyView) {
			Message m = new Message();
			m.what = DIALOG_LOGINING;
			Toolkit.alertDialogHandler.sendMessage(m);
		}
		if (server_.getServerType() != ServerInfo.ServerTypeIsMainConsole
				&& server_.getServerType() != ServerInfo.ServerTypeIsMini
				&& server_.getServerType() != ServerInfo.ServerTypeIsSolo) {
			ImageButton profile_btn = (ImageButton) findViewById(R.id.profile_btn);
			profile_btn.setBackgroundResource(R.drawable.dual_record_1_disable);
			profile_btn.setEnabled(false);
		} else {
			ImageButton profile_btn = (ImageButton) findViewById(R.id.profile_btn);
			if (profile_index_ == 0)
				profile_btn
						.setBackgroundResource(R.drawable.dual_record_1_button);
			else
				profile_btn
						.setBackgroundResource(R.drawable.dual_record_2_button);
		}
		// Shows the bars and starts the 4-second auto-hide cycle again.
		resetHideTimer();
	}

	/**
	 * Pauses playback and shows the play icon whenever the screen leaves the foreground.
	 * button_click_ is set so the check thread stops syncing until a later user action clears it.
	 */
	@Override
	public void onPause() {
		super.onPause();
		app_in_front_ = false;
		ImageButton play_btn = (ImageButton) findViewById(R.id.play_playback_btn);
		button_click_ = true;
		playback_state_ = PASUE;
		recycler_view_.setPlaybackState(playback_state_);
		if (server_.getPlaybackPlayer() != null)
			server_.getPlaybackPlayer().pause();
		play_btn.setBackgroundResource(R.drawable.playback_start_button);
		// Undoes any portrait lock set in onCreate or onConfigurationChanged.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		app_.resetCurrentActivity(this);
	}

	/**
	 * With a live player, disconnects the playback camera by the same ID form used to connect. It
	 * puts the player back to 1x and pauses it, stops the check thread, and sets Toolkit flags
	 * that tell other screens playback has ended.
	 */
	@Override
	public void onBackPressed() {

		if (server_.getPlaybackPlayer() != null) {
			if(!Toolkit.loginFromMyView && server_.getServerType() != ServerInfo.ServerTypeIsCrystal)
				server_.disconnectPlaybackCamera(streamingHandle_.GetCameraNpID());
			else if(server_.getServerType() == ServerInfo.ServerTypeIsCrystal)
				server_.disconnectPlaybackCamera(streamingHandle_.GetCameraNpIDExt());
			else 
				server_.disconnectPlaybackCamera(streamingHandle_.GetCameraNpID());
			streamingHandle_.SetCameraStatus(CameraStreamingHandle.CameraConnecting);
			server_.getPlaybackPlayer().setSpeed(1f);
			server_.getPlaybackPlayer().pause();
			playback_check_thread_enable_ = false;
			Toolkit.isPlaybackLogin = false;
			Toolkit.backFromPlayback = true;
			// Suppresses error toasts from login_fail_handler_ while the activity is going away.
			back_pressed_ = true;
		}
		super.onBackPressed();
	}

	/**
	 * Stops the check thread through its flag, disconnects by camera index, and dismisses the
	 * speed and menu dialogs if they are still showing.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		app_.resetCurrentActivity(this);
		playback_check_thread_enable_ = false;
		if (this.server_ != null)
			this.server_.disconnectPlaybackCamera(camera_index_);
		if (speeddialog_ != null && speeddialog_.isShowing())
			speeddialog_.dismiss();
		if (menudialog_ != null && menudialog_.isShowing())
			menudialog_.dismiss();
	}

	/**
	 * The activity handles rotation itself, so it reconnects the playback camera with the current
	 * profile and initialises the timeline again for the new size. Toolkit.isPortrait is set from
	 * the display: for example 720x1280 gives y > x, so it is true.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		if (server_.getPlaybackPlayer() != null) {
			if (Toolkit.loginFromMyView) {
				if(server_.getServerType() == ServerInfo.ServerTypeIsCrystal)
					server_.disconnectPlaybackCamera(streamingHandle_.GetCameraNpIDExt());
				else
					server_.disconnectPlaybackCamera(streamingHandle_.GetCameraNpID());
			} else {
				server_.disconnectPlaybackCamera(camera_index_);
			}
			if (Toolkit.loginFromMyView) {
				if(server_.getServerType() == ServerInfo.ServerTypeIsCrystal)
					server_.connectPlaybackCamera(streamingHandle_.GetCameraNpIDExt());
				else
					server_.connectPlaybackCamera(streamingHandle_.GetCameraNpID(), profile_index_);
			} else {
				server_.connectPlaybackCamera(camera_index_, profile_index_);
			}
			Point size = new Point();
			this.getWindowManager().getDefaultDisplay().getSize(size);
			Toolkit.isPortrait = size.y > size.x;

			recycler_view_.init(this, date_time_, np_id_ext_, server_, app_);
			recycler_view_.setRecordIndex(profile_index_);
			recycler_view_.setPlaybackState(playback_state_);
			recycler_view_.setScrollByTimer(false);
			recycler_view_.setScrollByTimeline(false);
		}
		// The portrait lock is applied again on every configuration change while auto-rotate is
		// off.
		if (Settings.System.getInt(getContentResolver(),
				Settings.System.ACCELEROMETER_ROTATION, 0) == 0) {
			super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Builds one overflow submenu with Snapshot and an audio toggle. Returning false when there is
	 * no playback handle keeps the menu hidden.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (playback_camera_streaming_handle_ == null) {
			return false;
		}
		if(NuApplication.packageType == NuApplication.SEAGATE_SURVEILLANCE)
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#FFFFFF")));
		else
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#333333")));
		// A new submenu is added on every prepare; invalidateOptionsMenu in the audio item makes
		// this run again.
		SubMenu sub = menu.addSubMenu("");

		int selectIcon;
		String selectTitle;
		MenuItem snapshotItem = sub.add("Snapshot");
		snapshotItem.setIcon(R.drawable.snapshot_button);
		snapshotItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {

				// The player is paused before the capture, so the snapshot and its saved file come
				// from a still frame; button_click_ keeps the check thread from resuming it.
				ImageButton play_btn = (ImageButton) findViewById(R.id.play_playback_btn);
				button_click_ = true;
				playback_state_ = PASUE;
				recycler_view_.setPlaybackState(playback_state_);
				server_.getPlaybackPlayer().pause();
				play_btn.setBackgroundResource(R.drawable.playback_start_button);

				// Scales the current playback frame to 640x480 into the buffer, using the camera
				// ID form that matches the login path.
				snapshot_temp_image_ = new byte[1280 * 960];
				if (Toolkit.loginFromMyView) {
					if(server_.getServerType() == ServerInfo.ServerTypeIsCrystal)
						server_.playbackSnapshotScaleImage(playback_camera_streaming_handle_.GetCameraNpIDExt(), snapshot_temp_image_, 640, 480);
					else
						server_.playbackSnapshotScaleImage(playback_camera_streaming_handle_.GetCameraNpID(), snapshot_temp_image_, 640, 480);
				} else {
					server_.playbackSnapshotScaleImage(camera_index_, snapshot_temp_image_, 640, 480);
				}
				Context mContext = getApplicationContext();
				CharSequence[] items = { getResources().getString(R.string.msg_save),
						getResources().getString(R.string.msg_send_email) };
				AlertDialog.Builder builder = new AlertDialog.Builder(PlaybackStartActivity.this);
				builder.setTitle(R.string.msg_snapshot);
				builder.setNegativeButton(R.string.msg_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

							}
						});
				// Item 0 saves the frame to external storage and shows a toast. Item 1 saves it
				// and opens a share chooser with the file attached. Both report a missing card
				// when storage is not mounted.
				builder.setItems(items,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								if (item == 0) {
									state_ = Environment
											.getExternalStorageState();
									if (Environment.MEDIA_MOUNTED
											.equals(state_)) {
										System.gc();
										try {
											// snapshot() returns the full path of the saved file,
											// or null when there is no player.
											filepath_ = snapshot();
											snapshot_text_ = getResources()
													.getString(
															R.string.snapshot_text_save_success);
										} catch (FileNotFoundException e) {
											e.printStackTrace();
											snapshot_text_ = getResources()
													.getString(
															R.string.snapshot_text_save_fail);
										}
										System.gc();
									} else
										snapshot_text_ = getResources()
												.getString(
														R.string.snapshot_text_miss_sdcard);

									snapshot_toast_ = Toast.makeText(
											mContext, snapshot_text_,
											Toast.LENGTH_LONG);
									snapshot_toast_.show();

								} else if (item == 1) {
									// Cleared first so a failed save leaves no stale path from an
									// earlier snapshot.
									filepath_ = null;
									state_ = Environment
											.getExternalStorageState();
									if (Environment.MEDIA_MOUNTED
											.equals(state_)) {

										try {
											filepath_ = snapshot();
											System.gc();
											// ACTION_SEND with a JPEG stream, wrapped in a chooser
											// so the user picks the app that sends it.
											Intent i = new Intent(
													Intent.ACTION_SEND);

											i.setType("image/jpeg");
											i.putExtra(
													Intent.EXTRA_EMAIL,
													new String[] { "" }); 
											i.putExtra(Intent.EXTRA_TEXT,
													""); 
											i.putExtra(Intent.EXTRA_SUBJECT,
													"Camera snapshot"); 

											i.putExtra(
													Intent.EXTRA_STREAM,
													Uri.fromFile(new File(
															filepath_))); 
											startActivity(Intent
													.createChooser(i, "Choose"));
										} catch (FileNotFoundException e) {
											Context failContext = getApplicationContext();
											CharSequence failText = getResources()
													.getString(
															R.string.snapshot_text_save_fail);
											snapshot_toast_ = Toast.makeText(
													failContext, failText,
													Toast.LENGTH_LONG);
											snapshot_toast_.show();
										}

									} else {
										snapshot_text_ = getResources()
												.getString(
														R.string.snapshot_text_miss_sdcard);
										snapshot_toast_ = Toast.makeText(
												mContext, snapshot_text_,
												Toast.LENGTH_LONG);
										snapshot_toast_.show();
									}

								}
							}
						});

				builder.create();
				builder.show();
				return false;
			}
		});

		// The title and icon reflect the handle's current audio flag. Each toggle calls
		// invalidateOptionsMenu, so the item is rebuilt with the other label.
		if (playback_camera_streaming_handle_.GetCameraAudioEnable()) // Audio
		{
			selectIcon = R.drawable.audio_on_button;
			selectTitle = getResources().getString(R.string.msg_audio_on);
		} else {
			selectIcon = R.drawable.audio_off_button;
			selectTitle = getResources().getString(R.string.msg_audio_off);
		}

		MenuItem item = sub.add(selectTitle);
		item.setIcon(selectIcon);
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {

				// Turning audio off only clears the handle flag. Turning it on also tells the
				// player to enable audio first when the server type is ServerTypeIsCrystal.
				if (playback_camera_streaming_handle_.GetCameraAudioEnable()) {
					playback_camera_streaming_handle_
							.SetCameraAudioEnable(false);// mute
				} else {
					
					if(server_.getServerType() == ServerInfo.ServerTypeIsCrystal)
						server_.getPlaybackPlayer().SetAudioOn(playback_camera_streaming_handle_.GetCameraNpIDExt());
					playback_camera_streaming_handle_.SetCameraAudioEnable(true);
				}
				invalidateOptionsMenu();
				return false;
			}
		});
		// The submenu's own item is the overflow icon, always shown on the action bar.
		MenuItem subItem = sub.getItem();
		if(NuApplication.packageType == NuApplication.SEAGATE_SURVEILLANCE)
			subItem.setIcon(R.drawable.abc_ic_menu_moreoverflow_mtrl_alpha);
		else
			subItem.setIcon(R.drawable.abc_ic_menu_moreoverflow_mtrl_alpha);
		subItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
				| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return true;
	}

	/**
	 * Handles only menu_info_btn: it shows a two-item dialog offering snapshot-and-share or audio
	 * on/off. Any other id returns false so the framework handles it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int item_id = item.getItemId();

		switch (item_id) {
		case R.id.menu_info_btn: {
			CharSequence[] items = new CharSequence[2];
			if (playback_camera_streaming_handle_.GetCameraAudioEnable()) {
				items[0] = getResources().getString(R.string.msg_snapshot);
				items[1] = getResources().getString(R.string.msg_audio_enable);
			} else {
				items[0] = getResources().getString(R.string.msg_snapshot);
				items[1] = getResources().getString(R.string.msg_audio_disable);
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.msg_advance);
			builder.setNegativeButton(R.string.msg_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					// Snapshot path: captures a 640x480 scaled frame by camera index, then saves
					// it and shares it the same way as the menu's send option.
					if (item == 0) {
						String state = Environment.getExternalStorageState();
						byte[] out_buf;
						out_buf = new byte[1280 * 960];
						server_.playbackSnapshotScaleImage(camera_index_,
								out_buf, 640, 480);
						if (Environment.MEDIA_MOUNTED.equals(state)) {
							try {
								String filepath = snapshot();
								System.gc();
								Intent i = new Intent(Intent.ACTION_SEND);
								i.setType("image/jpeg");
								i.putExtra(Intent.EXTRA_EMAIL,
										new String[] { "" }); // 收件者
								i.putExtra(Intent.EXTRA_TEXT, ""); // 信件內容
								i.putExtra(Intent.EXTRA_SUBJECT,
										"Camera snapshot"); // 信件主旨
								// 傳遞檔案
								i.putExtra(
										Intent.EXTRA_STREAM,
										Uri.fromFile(new File(filepath)));
								startActivity(Intent.createChooser(i, "Choose"));
							} catch (FileNotFoundException e) {
								Context mContext = getApplicationContext();
								CharSequence text = getResources().getString(
										R.string.snapshot_text_save_fail);
								Toast toast = Toast.makeText(mContext, text,
										Toast.LENGTH_LONG);
								toast.show();
							}
						} else {
							Context context = getApplicationContext();
							CharSequence text = getResources().getString(
									R.string.snapshot_text_miss_sdcard);
							int duration = Toast.LENGTH_LONG;
							Toast toast = Toast.makeText(context, text,
									duration);
							toast.show();
						}
					} else if (item == 1) {
						// Flips the handle's audio flag; no player call is made on this path.
						if (playback_camera_streaming_handle_
								.GetCameraAudioEnable()) {
							playback_camera_streaming_handle_
									.SetCameraAudioEnable(false);// mute
						} else {
							playback_camera_streaming_handle_
									.SetCameraAudioEnable(true);
						}
					}
				}
			});
			builder.create();
			builder.show();
			break;
		}
		default:
			return false;
		}
		return true;
	}

	/**
	 * Handles pan, pinch zoom and double-tap reset on the video and draws the result through
	 * gl_renderer_. Any touch also restarts the auto-hide timer. Always returns true so the
	 * activity keeps getting the rest of the gesture.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		resetHideTimer();
		final int action = ev.getAction() & MotionEvent.ACTION_MASK;
		touch_manager_.update(ev);
		// With one finger, the movement is rotated back by the current angle before it is added to
		// the pan, so panning follows the screen while the image is rotated.
		if (ev.getPointerCount() == 1) {
			final Vector2D movedDelta = touch_manager_.moveDelta(0).rotate(
					-angle_);
			position_.add(movedDelta);
		}
		if (action == MotionEvent.ACTION_DOWN) {
			first_point_.set((int) ev.getX(), (int) ev.getY());
		} else if (action == MotionEvent.ACTION_POINTER_DOWN) {
			// Looks up pointer id 1; if it cannot be found, the index is negative and the event is
			// dropped.
			int pointerIndexMoved = ev.findPointerIndex(1);
			if (pointerIndexMoved > ev.getPointerCount()
					|| pointerIndexMoved < 0)
				return false;

			second_point_.set((int) ev.getX(pointerIndexMoved),
					(int) ev.getY(pointerIndexMoved));
		} else if (action == MotionEvent.ACTION_UP) {
			// Double tap: the first up stores its time. A second up less than 300 ms later resets
			// the zoom, pan and angle. For example, ups at 1000 ms and 1200 ms differ by 200, so
			// the view resets. Either way the second up clears the pending time.
			if (last_touch_up_time_ == 0)
				last_touch_up_time_ = ev.getEventTime();
			else {
				if (ev.getEventTime() - last_touch_up_time_ < 300) {
					angle_ = 0;
					first_point_ = new Point();
					second_point_ = new Point();
					position_ = new Vector2D();
					touch_manager_ = new TouchManager(10);
					gl_renderer_.setTranslation(0.0f, 0.0f, null);
					scale_ = 1;
				}

				last_touch_up_time_ = 0;
			}
		} else if (action == MotionEvent.ACTION_POINTER_UP) {

			// Lifting one of two fingers ends both gesture modes. The remaining finger takes over
			// as the first point.
			single_touch_ = false;
			multi_touch_ = false;
			first_point_.set(second_point_.x, second_point_.y);
		} else if (action == MotionEvent.ACTION_MOVE) {

			// The first move of a one-finger gesture only arms single_touch_. Later moves apply
			// the pan, and only while zoomed (scale_ != 1), because at 1x there is nothing to
			// move.
			if (ev.getPointerCount() == 1) {
				if (single_touch_ == false) {
					single_touch_ = true;

				} else {
					if (scale_ != 1) {

						// The pan is scaled to the renderer's size times 1.2. For example, a 240
						// px drag on a 1000 px wide view gives 240 / 1200 = 0.2.
						gl_renderer_.setTranslation(
								position_.getX()
										/ (gl_renderer_.getWidth() * 1.2f),
								position_.getY()
										/ (gl_renderer_.getHeight() * 1.2f),
								null);
					}

				}

				long moveTime = ev.getEventTime();
				// A one-finger move more than 1000 ms after the last up drops any pending tap, so
				// a slow tap-then-drag does not count as a double tap.
				if (moveTime - last_touch_up_time_ > 1000) {
					last_touch_up_time_ = 0;
				}
				first_point_.set((int) ev.getX(), (int) ev.getY());
			} else if (ev.getPointerCount() > 1) {
				// A multi-finger move cancels a pending tap. Its first move only arms
				// multi_touch_, so that a previous vector exists for the next step.
				last_touch_up_time_ = 0;

				if (multi_touch_ == false) {
					multi_touch_ = true;

				} else {
					Vector2D vector1 = touch_manager_.getVector(0, 1);
					Vector2D vector2 = touch_manager_.getPreviousVector(0, 1);

					if (vector1 != null && vector2 != null) {
						float h_distance1 = vector1.getLength();
						float h_distance2 = vector2.getLength();
						last_touch_up_time_ = 0;

						// Zoom grows with the ratio of finger spacing between frames: spacing
						// going from 100 to 150 multiplies scale_ by 1.5. A zero previous length
						// is skipped to avoid dividing by zero.
						if (h_distance2 != 0) {
							scale_ = scale_ * (h_distance1 / h_distance2);
						}

						angle_ -= Vector2D.getSignedAngleBetween(vector1,
								vector2);

					}
				}
			}
		}
		// Zooming out below 1x snaps back to 1x and clears the pan, rotation, points and tracker.
		if (scale_ < 1) {
			angle_ = 0;
			first_point_ = new Point();
			second_point_ = new Point();
			position_ = new Vector2D();
			touch_manager_ = new TouchManager(10);
			gl_renderer_.setTranslation(0.0f, 0.0f, null);
			scale_ = 1;
		}
		// The scale is passed to the renderer only in [1, 6). At 6x or more it is not sent, so the
		// renderer keeps the last scale below 6.
		if (scale_ >= 1 && scale_ < 6) {
			gl_renderer_.setScale(scale_);
		}
		return true;
	}

	/**
	 * Wires the folder, step, speed, play and profile buttons. Each click restarts the auto-hide
	 * timer, and each one except the folder button also updates playback_state_ for the check
	 * thread.
	 */
	protected void initBtnCallbackFunc() {
		ImageButton folder_btn = (ImageButton) findViewById(R.id.tab_button_folder);
		ImageButton previous_frame_btn = (ImageButton) findViewById(R.id.previous_frame_btn);
		ImageButton next_frame_btn = (ImageButton) findViewById(R.id.next_frame_btn);
		final ImageButton play_btn = (ImageButton) findViewById(R.id.play_playback_btn);
		final ImageButton speed_btn = (ImageButton) findViewById(R.id.speed_btn);
		final ImageButton profile_btn = (ImageButton) findViewById(R.id.profile_btn);
		// Opens PlaybackMenuActivity with the same server, camera and profile extras plus the time
		// shown in the label. It pauses playback and marks the playback handle as disconnected
		// first. If the label cannot be parsed, the time extras are left out.
		folder_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				resetHideTimer();
				Bundle data = new Bundle();
				Toolkit.isInPlaybackSetting = true;
				Toolkit.playbackGetTheFirstImage = false;
				server_.getPlaybackPlayer().pause();
				playback_state_ = PASUE;
				data.putInt("ServerIndex", server_index_);
				data.putInt("CameraIndex", camera_index_);
				data.putInt("MyViewSeverIndex", my_view_server_index_);
				data.putInt("ProfileIndex", profile_index_);
				try {
					Calendar c = Calendar.getInstance();
					c.setTime(date_format_.parse(date_time_.getText()
							.toString()));
					data.putInt("Year", c.get(Calendar.YEAR));
					data.putInt("Month", c.get(Calendar.MONTH));
					data.putInt("Day", c.get(Calendar.DAY_OF_MONTH));
					data.putInt("Hour", c.get(Calendar.HOUR_OF_DAY));
					data.putInt("Minute", c.get(Calendar.MINUTE));
					data.putInt("Second", c.get(Calendar.SECOND));
				} catch (ParseException e1) {
					e1.printStackTrace();
				}

				Intent i = new Intent(PlaybackStartActivity.this,
						PlaybackMenuActivity.class);
				// NO_HISTORY keeps the menu activity off the back stack once the user leaves it.
				i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				i.putExtras(data);
				playback_camera_streaming_handle_
						.SetCameraStatus(CameraStreamingHandle.CameraDisconnected);
				startActivityForResult(i, 1);

			}

		});
		// Steps one frame back, then shows the player's new time. The timeline scrolls one pixel
		// left only once the time is at least one pixel's worth of seconds behind its calendar.
		// For example, if getSecondPerPixel() returned 2, a step must go back 2000 ms or more.
		previous_frame_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				resetHideTimer();
				playback_state_ = PASUE;
				server_.getPlaybackPlayer().stepBackward();
				NpDateTime dt = new NpDateTime();
				if (server_.getPlaybackPlayer() == null)
					return;
				server_.getPlaybackPlayer().getTime(dt);
				Calendar cc = Calendar.getInstance();
				cc.set(dt.m_year, dt.m_month, dt.m_day, dt.m_hour, dt.m_minute,
						dt.m_second);
				cc.set(Calendar.MILLISECOND, 0);
				String datetext = date_format_.format(cc.getTime());
				date_time_.setText(datetext);
				if (cc.getTimeInMillis()
						- recycler_view_.getCalendar().getTimeInMillis() <= -Density
						.getSecondPerPixel() * 1000) {
					recycler_view_.setCalendar(cc);
					recycler_view_.setScrollByTimer(true);
					recycler_view_.scrollBy(-1, 0);
				}
			}
		});
		// Mirror of the previous-frame button: steps forward and scrolls one pixel right once the
		// time is at least one pixel's worth of seconds ahead of the timeline.
		next_frame_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				resetHideTimer();
				playback_state_ = PASUE;
				server_.getPlaybackPlayer().stepForward();
				NpDateTime dt = new NpDateTime();
				if (server_.getPlaybackPlayer() == null)
					return;
				server_.getPlaybackPlayer().getTime(dt);
				Calendar cc = Calendar.getInstance();
				cc.set(dt.m_year, dt.m_month, dt.m_day, dt.m_hour, dt.m_minute,
						dt.m_second);
				cc.set(Calendar.MILLISECOND, 0);
				String datetext = date_format_.format(cc.getTime());
				date_time_.setText(datetext);
				if (cc.getTimeInMillis()
						- recycler_view_.getCalendar().getTimeInMillis() >= Density
						.getSecondPerPixel() * 1000) {
					recycler_view_.setCalendar(cc);
					recycler_view_.setScrollByTimer(true);
					recycler_view_.scrollBy(1, 0);

				}
			}
		});
		// Saves the running state in playback_state_temp_, pauses, and opens the speed dialog.
		// button_click_ keeps the check thread idle until the dialog closes.
		speed_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				resetHideTimer();
				button_click_ = true;
				playback_state_temp_ = playback_state_;
				playback_state_ = PASUE;
				recycler_view_.setPlaybackState(playback_state_);
				server_.getPlaybackPlayer().pause();
				showSelectSpeedDialog();
			}
		});

		// Toggles between RUNNING and PASUE. Only starting play clears button_click_, which lets
		// the check thread sync again after a dialog or pause.
		play_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				resetHideTimer();
				int playbtnid;
				ImageButton play_btn = (ImageButton) findViewById(R.id.play_playback_btn);
				if (playback_state_ == RUNNING) {
					playback_state_ = PASUE;
					recycler_view_.setPlaybackState(playback_state_);
					playbtnid = R.drawable.playback_start_button;
					server_.getPlaybackPlayer().pause();
				} else {
					button_click_ = false;
					playback_state_ = RUNNING;
					recycler_view_.setPlaybackState(playback_state_);
					playbtnid = R.drawable.playback_stop_button;
					server_.getPlaybackPlayer().play();
				}
				play_btn.setBackgroundResource(playbtnid);

			}
		});

		// Remembers whether playback was running, pauses it, shows the play icon, and opens the
		// profile dialog, which decides whether to resume.
		profile_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				resetHideTimer();
				button_click_ = true;
				current_playback_state_ = playback_state_;
				server_.getPlaybackPlayer().pause();
				playback_state_ = PASUE;
				recycler_view_.setPlaybackState(playback_state_);
				runOnUiThread(new Runnable() {
					public void run() {
						ImageButton play_btn = (ImageButton) findViewById(R.id.play_playback_btn);
						play_btn.setBackgroundResource(R.drawable.playback_start_button);
					}
				});
				showSelectProfileDialog();
			}
		});
	}

	/**
	 * Starts the check thread. It runs until its flag drops or the server logs out, sleeping 500
	 * ms between passes. In its finally block it disables the buttons, and on a fatal, no-data or
	 * unsupported-format status it tears down the connection, reports the error and finishes the
	 * activity.
	 */
	protected void startPlaybackCheckThread() {

		new Thread() {
			// Per-thread holders the player fills on each pass with its own speed and state.
			AtomicReference<Float> playbackSpeedOnServer = new AtomicReference<Float>();
			NpPlayerState playbackstateOnServer = new NpPlayerState();

			public void run() {

				try {
					while (PlaybackStartActivity.this.playback_check_thread_enable_
							&& !server_.isLogout) {
						// The first decoded image ends the connecting phase: the buttons are
						// enabled and the progress dialog is closed. If a profile change just
						// finished, playback resumes when it was running before the change.
						if (Toolkit.playbackGetTheFirstImage
								&& server_.getPlaybackPlayer() != null) {
							Toolkit.playbackConnecting = false;
							Toolkit.playbackGetTheFirstImage = false;
							buttonEventHandler(BUTTON_ENABLE);
							if (app_.progressDialog != null)
								app_.progressDialog.cancel();

							if (PlaybackStartActivity.this.profile_changed_ == true) {
								PlaybackStartActivity.this.profile_changed_ = false;
								button_click_ = false;
								if (current_playback_state_ == RUNNING) {
									playback_state_ = RUNNING;
									recycler_view_.setPlaybackState(playback_state_);
									server_.getPlaybackPlayer().play();
								}
							}
						}

						// An unsupported format stops the loop for every server type. The finally
						// block then reports it and finishes.
						if (playback_camera_streaming_handle_
								.GetCameraErrorStatus() == CameraStreamingHandle.CameraUnSupportedFormat) {
							playback_check_thread_enable_ = false;
							continue;
						}
						// The whole reconciliation below is skipped while a dialog, pause or
						// snapshot has set button_click_.
						if (button_click_ == false) {
							// Fatal and no-data statuses end the loop only for server types other
							// than ServerTypeIsTitan and ServerTypeIsCrystal.
							if (!(server_.getServerType() == ServerInfo.ServerTypeIsTitan
							|| server_.getServerType() == ServerInfo.ServerTypeIsCrystal)
									&& (playback_camera_streaming_handle_
											.GetCameraErrorStatus() == CameraStreamingHandle.CameraFatalError
											|| playback_camera_streaming_handle_.GetCameraErrorStatus() == CameraStreamingHandle.CameraPlaybackNoData)) {
								playback_check_thread_enable_ = false;
								continue;
							}
							final NpDateTime playbackServerTime = new NpDateTime();
							if (server_.getPlaybackPlayer() == null)
								continue;
							server_.getPlaybackPlayer().getTime(
									playbackServerTime);

							if (server_.getPlaybackPlayer() == null)
								continue;
							server_.getPlaybackPlayer().getSpeed(
									playbackSpeedOnServer);
							// The speed chosen in the dialog is sent again whenever the player
							// reports a different one, so the local value always wins.
							if (!playbackSpeedOnServer.get()
									.equals(playback_current_speed_.get())) {

								if (server_.getPlaybackPlayer() == null)
									continue;
								server_.getPlaybackPlayer().setSpeed(
										playback_current_speed_.get());
							}
							if (server_.getPlaybackPlayer() == null)
								continue;

							server_.getPlaybackPlayer().getState(
									playbackstateOnServer);
							// Runs only when the player's state differs from the wanted one, and
							// then drives it toward playback_state_.
							if (!playbackstateOnServer.getType().equals(
									playback_state_)) {

								if (server_.getPlaybackPlayer() == null)
									continue;
								// On other server types: a wanted pause pauses the player. A STOP
								// from the player while running reconnects and reopens the day at
								// the shown time. Otherwise play resumes. ServerTypeIsCrystal and
								// ServerTypeIsTitan only get play again.
								if (server_.getServerType() != ServerInfo.ServerTypeIsCrystal
										&& server_.getServerType() != ServerInfo.ServerTypeIsTitan) {

									if (playback_state_ == PASUE) {
										server_.getPlaybackPlayer().pause();
										playback_state_ = PASUE;
										recycler_view_
												.setPlaybackState(playback_state_);
									} else if (playbackstateOnServer.getType() == NpPlayerState.NpPlayerStateType.STOP) {
										// Reconnects with the current profile and the ID form of
										// the login path, then rebuilds the day range from the
										// date label in the same way onCreate does.
										server_.disconnectPlaybackCamera(streamingHandle_
														.GetCameraNpID());
										if (Toolkit.loginFromMyView) {
											if(server_.getServerType() == ServerInfo.ServerTypeIsCrystal)
												server_.connectPlaybackCamera(streamingHandle_.GetCameraNpIDExt());
											else
											server_.connectPlaybackCamera(
													streamingHandle_
															.GetCameraNpID(),
													profile_index_);
										} else
											server_.connectPlaybackCamera(
													camera_index_,
													profile_index_);
										Calendar c = Calendar.getInstance();
										try {
											c.setTime(date_format_
													.parse(date_time_.getText()
															.toString()));
										} catch (ParseException e1) {
											e1.printStackTrace();
										}
										NpDateTime datetime = new NpDateTime(
												c.get(Calendar.YEAR),
												c.get(Calendar.MONTH),
												c.get(Calendar.DAY_OF_MONTH),
												0, 0, 0, 0);
										NpDateTime datetimeto = new NpDateTime(
												c.get(Calendar.YEAR),
												c.get(Calendar.MONTH),
												c.get(Calendar.DAY_OF_MONTH),
												23, 59, 59, 999);
										server_.getPlaybackPlayer().openRecord(
												datetime, datetimeto);
										gl_renderer_.setPlaybackTime(datetime,
												datetimeto);
										// Seeks to the time shown in the label, so playback
										// continues from where the screen was when the player
										// stopped.
										server_.getPlaybackPlayer().seek(
												new NpDateTime(c.get(Calendar.YEAR),
														c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH),
														c.get(Calendar.HOUR_OF_DAY),
														c.get(Calendar.MINUTE),
														c.get(Calendar.SECOND),
														c.get(Calendar.MILLISECOND)));
										// After recovering from STOP, playback stays paused until
										// the user presses play.
										server_.getPlaybackPlayer().pause();
										playback_state_ = PASUE;
										recycler_view_
												.setPlaybackState(playback_state_);
									} else if (playback_state_ == RUNNING) {
										server_.getPlaybackPlayer().play();
									}
								} else {
									if (playback_state_ == RUNNING)
										server_.getPlaybackPlayer().play();
								}
							}
							// UI work is posted to the main thread: it updates the play icon, the
							// date label from the player's time, and the timeline scroll.
							runOnUiThread(new Runnable() {
								public void run() {
									ImageButton play_btn = (ImageButton) findViewById(R.id.play_playback_btn);
									// The condition amounts to whether playback_state_ is RUNNING:
									// stop icon when running, start icon otherwise.
									play_btn.setBackgroundResource(playback_state_ != PASUE
											&& playback_state_ != NpPlayerState.NpPlayerStateType.STOP
											&& playback_state_ == RUNNING ? R.drawable.playback_stop_button
											: R.drawable.playback_start_button);
									Calendar c = Calendar.getInstance();
									c.set(playbackServerTime.m_year,
											playbackServerTime.m_month,
											playbackServerTime.m_day,
											playbackServerTime.m_hour,
											playbackServerTime.m_minute,
											playbackServerTime.m_second);
									c.set(Calendar.MILLISECOND, 0);
									String datetext = date_format_.format(c
											.getTime());
									date_time_.setText(datetext);
									// While running, the timeline moves one pixel right each time
									// the player's time has gone at least one pixel's worth of
									// seconds past the timeline's calendar.
									if (RUNNING == playback_state_
											&& c.getTimeInMillis()
											- recycler_view_.getCalendar()
													.getTimeInMillis() >= Density
													.getSecondPerPixel() * 1000) {
										recycler_view_.setCalendar(c);
										recycler_view_.setScrollByTimer(true);
										recycler_view_.scrollBy(1, 0);
									}
								}
							});
							if (server_.getPlaybackPlayer() == null)
								continue;
							// While paused or stopped with syncing allowed, the handle fetches the
							// pause image and the player state is read again.
							if ((playbackstateOnServer.getType() == PASUE || playbackstateOnServer
									.getType() == STOP)
									&& playback_check_thread_enable_ == true
									&& server_.getPlaybackPlayer() != null
									&& button_click_ == false) {
								playback_camera_streaming_handle_
										.GetPlaybackPauseImage();
								server_.getPlaybackPlayer().getState(
										playbackstateOnServer);
							}
						}
						sleep(500);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					// Runs on every exit of the loop, including a back press, so the buttons are
					// disabled and any connecting dialog is closed.
					buttonEventHandler(BUTTON_DISABLE);
					if (app_.progressDialog != null)
						app_.progressDialog.cancel();
					// The teardown happens on another thread. It disconnects by the ID form of the
					// login path, and for types other than ServerTypeIsTitan and
					// ServerTypeIsCrystal it destroys the player and disconnects the separate
					// playback server manager.
					if (playback_camera_streaming_handle_
							.GetCameraErrorStatus() == CameraStreamingHandle.CameraFatalError
							|| playback_camera_streaming_handle_
									.GetCameraErrorStatus() == CameraStreamingHandle.CameraPlaybackNoData
							|| playback_camera_streaming_handle_
									.GetCameraErrorStatus() == CameraStreamingHandle.CameraUnSupportedFormat) {
						new Thread() {
							public void run() {
								if (server_.getPlaybackPlayer() != null) {

									if (Toolkit.loginFromMyView) {
										if(server_.getServerType() == ServerInfo.ServerTypeIsCrystal)
											server_.disconnectPlaybackCamera(streamingHandle_.GetCameraNpIDExt());
										else
										server_.disconnectPlaybackCamera(streamingHandle_.GetCameraNpID());
									}

									else
										server_.disconnectPlaybackCamera(camera_index_);

									if (server_.getServerType() != ServerInfo.ServerTypeIsTitan
											&& server_.getServerType() != ServerInfo.ServerTypeIsCrystal) {
										app_.playbackServerManager.DestroyPlaybackPlayer(server_
												.getPlaybackPlayer());
										server_.setPlaybackPlayer(null);
										app_.playbackServerManager
												.DisconnectServer();
									}
								}
							}
						}.start();
					}
					// Reports the specific error through login_fail_handler_, marks the playback
					// handle disconnected, and closes the screen.
					if (playback_camera_streaming_handle_
							.GetCameraErrorStatus() == CameraStreamingHandle.CameraFatalError
							|| playback_camera_streaming_handle_
									.GetCameraErrorStatus() == CameraStreamingHandle.CameraPlaybackNoData
							|| playback_camera_streaming_handle_
									.GetCameraErrorStatus() == CameraStreamingHandle.CameraUnSupportedFormat) {

						runOnUiThread(new Runnable() {
							public void run() {
								if (playback_camera_streaming_handle_
										.GetCameraErrorStatus() == CameraStreamingHandle.CameraPlaybackNoData)
									loginEventError(CameraStreamingHandle.CameraPlaybackNoData);
								else if (playback_camera_streaming_handle_
										.GetCameraErrorStatus() == CameraStreamingHandle.CameraUnSupportedFormat)
									loginEventError(CameraStreamingHandle.CameraUnSupportedFormat);
								else
									loginEventError(CameraStreamingHandle.CameraFatalError);
							}
						});
						playback_camera_streaming_handle_
								.SetCameraStatus(CameraStreamingHandle.CameraDisconnected);
						PlaybackStartActivity.this.finish();
					}
				}
			}
		}.start();
	}

	/**
	 * Shows a warning dialog with the given text and an OK button. It posts to the UI thread, so
	 * it can be called from any thread.
	 */
	public void failAlertDialog(String errorMessage) {

		final String fErrorMessage = errorMessage;
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder error_builder = new AlertDialog.Builder(
						PlaybackStartActivity.this);
				error_builder.setTitle(R.string.msg_warning);
				error_builder.setMessage(fErrorMessage);
				error_builder.setNegativeButton(R.string.msg_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				error_builder.show();
			}
		});

	}

	/**
	 * Shows the five-speed picker, preselected at the last confirmed index. Row 0 to 4 maps to
	 * 1/4x, 1/2x, 1x, 2x and 4x; the default index 2 is 1x. The negative button carries the OK
	 * label and the positive button carries Cancel.
	 */
	protected void showSelectSpeedDialog() {
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				ImageButton speed_btn = (ImageButton) findViewById(R.id.speed_btn);
				// A list tap applies the speed to the player immediately, before OK.
				// playback_speed_ only takes the chosen index on OK, so the preselected row on the
				// next open follows confirmed choices. Cancel puts the confirmed speed back.
				if (which >= 0)// speed
				{
					// Each row sets the player speed and playback_current_speed_ together, so the
					// check thread does not send a different speed back. It also picks the icon
					// that OK will show.
					switch (which) {
					case 0:
						server_.getPlaybackPlayer().setSpeed(0.250f);
						playback_current_speed_.set(0.250f);
						speed_id_img_ = R.drawable.speed_quarter_button;
						break;
					case 1:
						server_.getPlaybackPlayer().setSpeed(0.5f);
						playback_current_speed_.set(0.5f);
						speed_id_img_ = R.drawable.speed_half_button;
						break;
					case 2:
						server_.getPlaybackPlayer().setSpeed(1f);
						playback_current_speed_.set(1f);
						speed_id_img_ = R.drawable.speed1x_button;
						break;
					case 3:
						server_.getPlaybackPlayer().setSpeed(2f);
						playback_current_speed_.set(2f);
						speed_id_img_ = R.drawable.speed2x_button;
						break;
					case 4:
						server_.getPlaybackPlayer().setSpeed(4f);
						playback_current_speed_.set(4f);
						speed_id_img_ = R.drawable.speed4x_button;
						break;

					}
					// The last tapped row is remembered; it becomes the confirmed index only in
					// the OK branch.
					playback_speed_tmp_ = which;

					playback_state_ = playback_state_temp_;
					recycler_view_.setPlaybackState(playback_state_);

				} else if (which == DialogInterface.BUTTON_NEGATIVE) {
					// OK, delivered as BUTTON_NEGATIVE: shows the new speed icon, confirms the
					// index, restores the earlier running state and lets the check thread sync
					// again.
					speed_btn.setBackgroundResource(speed_id_img_);
					playback_speed_ = playback_speed_tmp_;
					playback_state_ = playback_state_temp_;
					recycler_view_.setPlaybackState(playback_state_);
					button_click_ = false;
				} else {
					// Cancel: when a different row was tapped, the confirmed row is applied again
					// through this same listener. For example, confirmed 2 and tapped 4 resets 1x.
					// The earlier running state is then restored by the row branch.
					if (playback_speed_tmp_ != playback_speed_)
						onClick(dialog, playback_speed_);
					button_click_ = false;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.msg_playback_speed_select);
		builder.setIcon(0);

		CharSequence[] mContents = null;

		if(NuApplication.packageType == NuApplication.SEAGATE_SURVEILLANCE)
			mContents = new CharSequence[] {
				getResources().getString(R.string.msg_playback_speed) + " 1/4x",
				getResources().getString(R.string.msg_playback_speed) + " 1/2x",
				getResources().getString(R.string.msg_playback_speed) + " 1x",
				getResources().getString(R.string.msg_playback_speed) + " 2x",
				getResources().getString(R.string.msg_playback_speed) + " 4x" };
		else
			mContents = new CharSequence[] {
				getResources().getString(R.string.msg_playback_speed) + " 1/4X",
				getResources().getString(R.string.msg_playback_speed) + " 1/2X",
				getResources().getString(R.string.msg_playback_speed) + " 1X",
				getResources().getString(R.string.msg_playback_speed) + " 2X",
				getResources().getString(R.string.msg_playback_speed) + " 4X" };
		// The row index doubles as the listener's which value, which is how the switch above tells
		// rows apart from the buttons.
		builder.setSingleChoiceItems(mContents, playback_speed_, listener);
		builder.setPositiveButton(R.string.msg_cancel, listener);
		builder.setNegativeButton(R.string.msg_ok, listener);
		speeddialog_ = builder.create();
		speeddialog_.show();

	}

	/**
	 * Shows the two-record-file picker. Rows only store the choice. OK with a different file
	 * switches profiles and reopens the record at the shown time. Cancel, or OK with no change,
	 * resumes playback if it was running. The negative button carries the OK label.
	 */
	protected void showSelectProfileDialog() {
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				boolean resume = true;

				// A row tap only records the choice; resume stays false so nothing restarts until
				// a button is pressed.
				if (which >= 0)// profile
				{
					resume = false;
					profile_index_tmp_ = which;

				} else if (which == DialogInterface.BUTTON_NEGATIVE
						&& profile_index_ != profile_index_tmp_) {
					resume = false;
					// Because profile_index_ is only 0 or 1, flipping it here always lands on the
					// chosen profile, and reconnecting uses the new value.
					if (profile_index_ == 1) {

						profile_index_ = 0;
						recycler_view_.setRecordIndex(profile_index_);
						server_.disconnectPlaybackCamera(streamingHandle_
								.GetCameraNpID());

						if (Toolkit.loginFromMyView) {
							if(server_.getServerType() == ServerInfo.ServerTypeIsCrystal)
								server_.connectPlaybackCamera(streamingHandle_.GetCameraNpIDExt());
							else
							server_.connectPlaybackCamera(
									streamingHandle_.GetCameraNpID(),
									profile_index_);
						} else
							server_.connectPlaybackCamera(camera_index_,
									profile_index_);
					} else if (profile_index_ == 0) {

						profile_index_ = 1;
						recycler_view_.setRecordIndex(profile_index_);
						server_.disconnectPlaybackCamera(streamingHandle_
								.GetCameraNpID());

						if (Toolkit.loginFromMyView) {
							if(server_.getServerType() == ServerInfo.ServerTypeIsCrystal)
								server_.connectPlaybackCamera(streamingHandle_.GetCameraNpIDExt());
							else
							server_.connectPlaybackCamera(
									streamingHandle_.GetCameraNpID(),
									profile_index_);
						} else
							server_.connectPlaybackCamera(camera_index_,
									profile_index_);
					}
					// Resets the flags that the wait thread below and the check thread read, so
					// the new record's open and first image are detected again.
					playback_camera_streaming_handle_.open_record_success_ = false;
					playback_camera_streaming_handle_.SetCameraErrorStatus(CameraStreamingHandle.CameraNoError);
					Toolkit.playbackGetTheFirstImage = false;

					// Rebuilds the day range from the date label, the same way onCreate does from
					// the extras.
					Calendar c = Calendar.getInstance();
					try {
						c.setTime(date_format_.parse(date_time_.getText()
								.toString()));
					} catch (ParseException e1) {
						e1.printStackTrace();
					}
					NpDateTime datetime = new NpDateTime(c.get(Calendar.YEAR),
							c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH),
							0, 0, 0, 0);
					NpDateTime datetimeto = new NpDateTime(
							c.get(Calendar.YEAR), c.get(Calendar.MONTH),
							c.get(Calendar.DAY_OF_MONTH), 23, 59, 59, 999);
					server_.getPlaybackPlayer().openRecord(datetime, datetimeto);
					gl_renderer_.setPlaybackTime(datetime, datetimeto);

					NpDateTime seekdatetime = new NpDateTime(
							c.get(Calendar.YEAR), c.get(Calendar.MONTH),
							c.get(Calendar.DAY_OF_MONTH),
							c.get(Calendar.HOUR_OF_DAY),
							c.get(Calendar.MINUTE), c.get(Calendar.SECOND), 0);
					// Seeks to the shown time with milliseconds cut to 0, so the new profile
					// starts where the old one left off.
					server_.getPlaybackPlayer().seek(seekdatetime);

					// The wait runs on a thread of its own, so the screen stays live until the record
					// is opened or an error is reported.
					new Thread() {
						// Polls every 10 ms until the record opens or an error status appears. It
						// then pauses the player and updates the profile and play icons on the UI
						// thread.
						public void run() {
							while (true) {
								if (playback_camera_streaming_handle_.open_record_success_ == true
										|| playback_camera_streaming_handle_
												.GetCameraErrorStatus() != CameraStreamingHandle.CameraNoError) {
									break;
								} else {
									try {
										Thread.sleep(10);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}
							server_.getPlaybackPlayer().pause();
							runOnUiThread(new Runnable() {
								public void run() {

									final ImageButton profile_btn = (ImageButton) findViewById(R.id.profile_btn);
									profile_btn
											.setBackgroundResource(profile_index_ == 0 ? R.drawable.dual_record_1_button
													: R.drawable.dual_record_2_button);

									ImageButton play_btn = (ImageButton) findViewById(R.id.play_playback_btn);
									play_btn.setBackgroundResource(R.drawable.playback_start_button);
									play_btn.setEnabled(true);
								}
							});
							// Confirms the profile and raises profile_changed_. The check thread
							// then resumes playback once the first image arrives, if it was
							// running before.
							profile_index_ = profile_index_tmp_;
							Toolkit.playbackGetTheFirstImage = false;
							PlaybackStartActivity.this.profile_changed_ = true;
						}
					}.start();
				}

				// Also reached when OK is pressed with the profile unchanged, so playback picks up
				// again in that case too.
				if (resume) {
					button_click_ = false;
					if (current_playback_state_ == RUNNING) {
						playback_state_ = RUNNING;
						recycler_view_.setPlaybackState(playback_state_);
						server_.getPlaybackPlayer().play();
						runOnUiThread(new Runnable() {
							public void run() {
								ImageButton play_btn = (ImageButton) findViewById(R.id.play_playback_btn);
								play_btn.setBackgroundResource(R.drawable.playback_stop_button);
							}
						});
					}
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select Record File");
		builder.setIcon(0);
		builder.setSingleChoiceItems(new CharSequence[] { "Record File 1",
				"Record File 2" }, profile_index_, listener);
		builder.setPositiveButton(R.string.msg_cancel, listener);
		builder.setNegativeButton(R.string.msg_ok, listener);
		profiledialog_ = builder.create();
		// Not cancelable, so the dialog closes only through its buttons and the listener always
		// decides whether to resume.
		profiledialog_.setCancelable(false);
		profiledialog_.show();

	}

	/**
	 * Sends the error code to login_fail_handler_, which shows the message on the thread that
	 * created the handler.
	 */
	protected void loginEventError(int errorCode) {

		Message m = new Message();
		m.what = errorCode;
		login_fail_handler_.sendMessage(m);
	}

	/**
	 * Sends BUTTON_ENABLE or any other value to button_handler_; the check thread calls this from
	 * its own thread.
	 */
	protected void buttonEventHandler(int enable) {

		Message m = new Message();
		m.what = enable;
		button_handler_.sendMessage(m);
	}

	/**
	 * Creates both handlers with the no-argument Handler constructor, so they belong to the looper
	 * of the calling thread; onCreate calls this on the main thread.
	 */
	protected void initHandler() {
		// Shows the error for a code. Fatal, no-data and unsupported-format codes show a toast
		// unless back was pressed, and then a dialog with only the title and OK. Code 9 and all
		// other codes get a dialog message. The handle's error status is cleared in every case.
		login_fail_handler_ = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						PlaybackStartActivity.this);
				builder.setCancelable(false);
				builder.setTitle(getResources().getString(R.string.msg_warning));
				if (msg.what == CameraStreamingHandle.CameraFatalError
						|| msg.what == CameraStreamingHandle.CameraPlaybackNoData
						|| msg.what == CameraStreamingHandle.CameraUnSupportedFormat) {
					if (back_pressed_ == false) {
						if (msg.what == CameraStreamingHandle.CameraFatalError) {
							PlaybackStartActivity.this.runOnUiThread(new Runnable() {
								public void run() {
									Toast tempToast = Toast.makeText(getApplicationContext(),
											getResources().getString(R.string.msg_playback_check_permission), Toast.LENGTH_LONG);
									tempToast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, 90);
									tempToast.show();
								}
							});
						} else if (msg.what == CameraStreamingHandle.CameraUnSupportedFormat) {
							// An unsupported format also clears the playback-login flag in
							// Toolkit.
							Toolkit.isPlaybackLogin = false;
							PlaybackStartActivity.this.runOnUiThread(new Runnable() {
								public void run() {
									Toast tempToast = Toast.makeText(getApplicationContext(),
											"Unsupported video format", Toast.LENGTH_LONG);
									tempToast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, 90);
									tempToast.show();
								}
							});
						} else {
							PlaybackStartActivity.this.runOnUiThread(new Runnable() {
								public void run() {
									Toast tempToast = Toast.makeText(getApplicationContext(),
											getResources().getString(R.string.msg_playback_no_data), Toast.LENGTH_LONG);
									tempToast.setGravity(Gravity.BOTTOM | Gravity.CENTER,0, 90);
									tempToast.show();
								}
							});
						}
					}
				} else if (msg.what == 9) {
					builder.setMessage(getResources().getString(
							R.string.msg_playback_retrieve_data));
				} else {
					builder.setMessage(getResources().getString(
							R.string.msg_cannot_connect_server));
				}
				playback_camera_streaming_handle_.SetCameraErrorStatus(CameraStreamingHandle.CameraNoError);
				builder.setNeutralButton(R.string.msg_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				// No dialog is shown once the activity is finishing, which is the case after the
				// check thread calls finish().
				if (!PlaybackStartActivity.this.isFinishing())
					builder.show();
				super.handleMessage(msg);
			}
		};
		// Turns the previous, next, play and speed buttons on for BUTTON_ENABLE, and off for any
		// other code.
		button_handler_ = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				if (msg.what == BUTTON_ENABLE) {
					ImageButton previous_frame_btn = (ImageButton) findViewById(R.id.previous_frame_btn);
					ImageButton next_frame_btn = (ImageButton) findViewById(R.id.next_frame_btn);
					ImageButton play_btn = (ImageButton) findViewById(R.id.play_playback_btn);
					ImageButton speed_btn = (ImageButton) findViewById(R.id.speed_btn);
					previous_frame_btn.setEnabled(true);
					next_frame_btn.setEnabled(true);
					play_btn.setEnabled(true);
					speed_btn.setEnabled(true);
				} else {
					ImageButton previous_frame_btn = (ImageButton) findViewById(R.id.previous_frame_btn);
					ImageButton next_frame_btn = (ImageButton) findViewById(R.id.next_frame_btn);
					ImageButton play_btn = (ImageButton) findViewById(R.id.play_playback_btn);
					ImageButton speed_btn = (ImageButton) findViewById(R.id.speed_btn);
					previous_frame_btn.setEnabled(false);
					next_frame_btn.setEnabled(false);
					play_btn.setEnabled(false);
					speed_btn.setEnabled(false);
				}

			}
		};

	}

	/**
	 * Saves the current playback frame as a JPEG under Pictures on external storage. The name is
	 * the camera name followed by the player time in yyyyMMddHHmmss form. The path is then given
	 * to the media scanner so galleries list the file. Returns null with no player.
	 */
	private String snapshot() throws FileNotFoundException {
		NpDateTime m_time = new NpDateTime();
		if (server_.getPlaybackPlayer() == null)
			return null;
		server_.getPlaybackPlayer().getTime(m_time);

		Calendar cc = Calendar.getInstance();
		cc.set(m_time.m_year, m_time.m_month, m_time.m_day, m_time.m_hour,
				m_time.m_minute, m_time.m_second);

		// The pattern has no separators or milliseconds, so two snapshots taken within the same
		// second get the same file name.
		SimpleDateFormat date_format = new SimpleDateFormat("yyyyMMddHHmmss");
		File sdCardDir = Environment.getExternalStorageDirectory();
		File path = new File(sdCardDir, "Pictures");
		if (!path.exists())
			path.mkdirs();

		String filePath = path.getPath();
		String fullPath = filePath + '/'
				+ playback_camera_streaming_handle_.GetName()
				+ date_format.format(cc.getTime()) + ".jpg";

		server_.playbackSnapshot(fullPath);
		// The scan request makes the new file show up in the media store without a storage rescan.
		Uri photoUri = Uri.parse("file://" + fullPath);
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
				photoUri));

		return fullPath;
	}

	/**
	 * Makes sure the server has a playback player, a device list and an initialised playback
	 * handle. ServerTypeIsCrystal and ServerTypeIsTitan reuse the live server manager. Other types
	 * use the separate playbackServerManager, which must log in first. If that login fails, no
	 * player is set and onCreate closes the screen.
	 */
	private void createPlayback() {
		// ServerTypeIsCrystal uses the extended device group. An existing player is kept and only
		// its camera is disconnected; a missing one is created from the manager of the login path.
		if (server_.getServerType() == ServerInfo.ServerTypeIsCrystal) {
			NpDeviceGroupExt devicegroup_ext = new NpDeviceGroupExt();
			if (Toolkit.loginFromMyView) {
				app_.serverManagerList.get(server_.getServerManagerIndex())
						.GetCameraDeviceList(devicegroup_ext);
				server_.setPlaybackNpDeviceGroupExt(devicegroup_ext);
				if (server_.getPlaybackPlayer() == null) {
					server_.setPlaybackPlayer(app_.serverManagerList.get(
							server_.getServerManagerIndex())
							.CreatePlaybackPlayer());
				} else {
					server_.disconnectPlaybackCamera(streamingHandle_.GetCameraNpIDExt());
				}
				server_.initializePlaybackCameraStreamingHandle();
			} else {
				app_.serverManager.GetCameraDeviceList(devicegroup_ext);
				server_.setPlaybackNpDeviceGroupExt(devicegroup_ext);
				if (server_.getPlaybackPlayer() == null) {
					server_.setPlaybackPlayer(app_.serverManager
							.CreatePlaybackPlayer());
				} else {
					server_.disconnectPlaybackCamera(camera_index_);
				}
				server_.initializePlaybackCameraStreamingHandle();
			}
			streamingHandle_
					.SetCameraStatus(CameraStreamingHandle.CameraDisconnecting);
		} else if (server_.getServerType() == ServerInfo.ServerTypeIsTitan) {
			// Same as above with the plain NpDeviceGroup and NpID forms.
			if (Toolkit.loginFromMyView) {
				NpDeviceGroup devicegroup = new NpDeviceGroup();
				app_.serverManagerList.get(server_.getServerManagerIndex())
						.GetCameraDeviceList(devicegroup);
				server_.setPlaybackNpDeviceGroup(devicegroup);
				if (server_.getPlaybackPlayer() == null) {
					server_.setPlaybackPlayer(app_.serverManagerList.get(
							server_.getServerManagerIndex())
							.CreatePlaybackPlayer());
				} else {
					server_.disconnectPlaybackCamera(streamingHandle_.GetCameraNpID());
				}
				server_.initializePlaybackCameraStreamingHandle();
			} else {
				NpDeviceGroup devicegroup = new NpDeviceGroup();
				app_.serverManager.GetCameraDeviceList(devicegroup);
				server_.setPlaybackNpDeviceGroup(devicegroup);
				if (server_.getPlaybackPlayer() == null) {
					server_.setPlaybackPlayer(app_.serverManager
							.CreatePlaybackPlayer());
				} else {
					server_.disconnectPlaybackCamera(camera_index_);
				}
				server_.initializePlaybackCameraStreamingHandle();
			}
			streamingHandle_
					.SetCameraStatus(CameraStreamingHandle.CameraDisconnecting);
		} else {
			// An existing player is disconnected and then, after a 3-second pause on the calling
			// thread, destroyed together with the playback server session, so a new login always
			// starts clean.
			if (server_.getPlaybackPlayer() != null) {
				if (Toolkit.loginFromMyView) {
					server_.disconnectPlaybackCamera(streamingHandle_
							.GetCameraNpID());
				} else {
					server_.disconnectPlaybackCamera(camera_index_);
				}

				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				PlaybackPlayer playback_player = server_.getPlaybackPlayer();
				server_.setPlaybackPlayer(null);
				app_.playbackServerManager
						.DestroyPlaybackPlayer(playback_player);
				app_.playbackServerManager.DisconnectServer();
			}
			// Connection type 0 logs in with host and playback port, and type 1 with the P2P
			// address and credentials. For non-MyView logins, Toolkit.isP2pConnection makes the
			// same choice. Any other connection type leaves the login failed.
			boolean loginsuccess = false;
			if (Toolkit.loginFromMyView) {
				if (server_.getConnectionType() == 0) {
					if (app_.playbackServerManager.ConnectServer(
							ServerManager.NpServerType.MAINCONSOLE_PLAYBACK,
							server_.getHost(), server_.getPlaybackPort(),
							server_.getUserName(), server_.getPassword()) == NpDefine.RESULT_OK)
						loginsuccess = true;
				} else if (server_.getConnectionType() == 1) {
					if (app_.playbackServerManager.ConnectServer(
							ServerManager.NpServerType.MAINCONSOLE_PLAYBACK,
							server_.GetP2pAddress(),
							server_.GetP2pPlaybackPort(),
							server_.getP2pUserName(),
							server_.getP2pUserPasswd()) == NpDefine.RESULT_OK)
						loginsuccess = true;

				}
			} else {
				if (Toolkit.isP2pConnection) {
					if (app_.playbackServerManager.ConnectServer(
							ServerManager.NpServerType.MAINCONSOLE_PLAYBACK,
							server_.GetP2pAddress(),
							server_.GetP2pPlaybackPort(),
							server_.getP2pUserName(),
							server_.getP2pUserPasswd()) == NpDefine.RESULT_OK)
						loginsuccess = true;
				} else {
					if (app_.playbackServerManager.ConnectServer(
							ServerManager.NpServerType.MAINCONSOLE_PLAYBACK,
							server_.getHost(), server_.getPlaybackPort(),
							server_.getUserName(), server_.getPassword()) == NpDefine.RESULT_OK)
						loginsuccess = true;
				}
			}
			// Only a successful login fetches the device list and creates the player and playback
			// handle.
			if (loginsuccess) {
				streamingHandle_
						.SetCameraStatus(CameraStreamingHandle.CameraDisconnecting);
				NpDeviceGroup devicegroup = new NpDeviceGroup();
				app_.playbackServerManager.GetCameraDeviceList(devicegroup);
				server_.setPlaybackNpDeviceGroup(devicegroup);
				server_.setPlaybackPlayer(app_.playbackServerManager
						.CreatePlaybackPlayer());
				server_.initializePlaybackCameraStreamingHandle();
			}
		}
	}

	/**
	 * Builds the extended camera ID the timeline uses. MainConsole, Mini and Solo wrap the
	 * camera's NpID. ServerTypeIsCrystal already has one. Other types search the playback device
	 * group for the camera with the same central and local IDs and use its first sensor's ID; if
	 * several match, the last one wins, and with no match the field is left unchanged.
	 */
	private void initNpIdExt() {
		int server_type = this.server_.getServerType();
		NpID dev_id = new NpID();
		if (server_type == ServerInfo.ServerTypeIsMainConsole
				|| server_type == ServerInfo.ServerTypeIsMini
				|| server_type == ServerInfo.ServerTypeIsSolo) {
			if (Toolkit.loginFromMyView)
				dev_id = streamingHandle_.GetCameraNpID();
			else
				dev_id = server_.getNpDeviceGroup().camera.get(camera_index_).id;
			np_id_ext_ = new NpIDExt(dev_id.centralID, dev_id.localID);
		} else if (server_type == ServerInfo.ServerTypeIsCrystal) {
			np_id_ext_ = streamingHandle_.GetCameraNpIDExt();
		} else {
			for (int i = 0; i < server_.getPlaybackNpDeviceGroup().camera.size(); i++) {
				if (streamingHandle_.GetCameraNpID().centralID == server_
						.getPlaybackNpDeviceGroup().camera.get(i).id.centralID
						&& streamingHandle_.GetCameraNpID().localID == server_
								.getPlaybackNpDeviceGroup().camera.get(i).id.localID) {
					NpID nodeId = server_.getPlaybackNpDeviceGroup().camera
							.get(i).sensorList.get(0).id;
					np_id_ext_ = new NpIDExt(nodeId.centralID, nodeId.localID);
				}
			}
		}
	}

	/**
	 * Dialog fragment for the DIALOG_LOGINING id. It builds a non-cancelable, indeterminate
	 * connecting ProgressDialog and stores it in app_.progressDialog, where the check thread
	 * cancels it once the first image arrives.
	 */
	public static class MyAlertDialogFragment extends DialogFragment {
		private PlaybackStartActivity mPlaybackStartActivity;

		/**
		 * Keeps a direct reference to the activity and puts the dialog id in the fragment
		 * arguments, where onCreateDialog reads it.
		 */
		public static MyAlertDialogFragment newInstance(int id,
				PlaybackStartActivity playbackStartActivity) {
			MyAlertDialogFragment frag = new MyAlertDialogFragment();
			frag.mPlaybackStartActivity = playbackStartActivity;
			Bundle args = new Bundle();
			args.putInt("id", id);
			frag.setArguments(args);
			return frag;
		}

		/**
		 * Returns null for any id other than DIALOG_LOGINING.
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			int id = getArguments().getInt("id");

			switch (id) {

			case DIALOG_LOGINING:

				mPlaybackStartActivity.app_.progressDialog = new ProgressDialog(
						mPlaybackStartActivity);
				mPlaybackStartActivity.app_.progressDialog
						.setMessage(getResources().getString(
								R.string.msg_connecting));
				mPlaybackStartActivity.app_.progressDialog
						.setIndeterminate(true);
				mPlaybackStartActivity.app_.progressDialog.setCancelable(false);

				return mPlaybackStartActivity.app_.progressDialog;
			}
			return null;
		}

	}

	/**
	 * Shows the action bar, timeline, toolbar and date label, and schedules them to hide again
	 * after 4000 ms.
	 */
	private void resetHideTimer() {
		getSupportActionBar().show();
		findViewById(R.id.timeline).setVisibility(View.VISIBLE);
		findViewById(R.id.camera_dptz_toolbar_layout).setVisibility(View.VISIBLE);
		findViewById(R.id.datetime).setVisibility(View.VISIBLE);
		// The pending hide is removed first so at most one is queued; repeated touches keep
		// pushing the hide time back.
		handler_.removeCallbacks(hide_ui_timer_);
		handler_.postDelayed(hide_ui_timer_, 4000);
	}

	/**
	 * Hides the overlay UI and queues itself again every 4000 ms while the screen is in front.
	 * When the screen is not in front it returns without queueing, which stops the cycle until
	 * resetHideTimer starts it again.
	 */
	private Runnable hide_ui_timer_ = new Runnable() {
		@Override
		public void run() {
			if (app_in_front_ == false) return;
			getSupportActionBar().hide();
			findViewById(R.id.timeline).setVisibility(View.INVISIBLE);
			findViewById(R.id.camera_dptz_toolbar_layout).setVisibility(View.INVISIBLE);
			findViewById(R.id.datetime).setVisibility(View.INVISIBLE);
			handler_.postDelayed(this, 4000);
		}
	};

	/**
	 * Camera packet events are ignored; the callback body is empty.
	 */
	@Override
	public void PacketReceive(CameraStreamingHandle streaming_handle,
			PacketEvent event) {

	}

	/**
	 * Speed the screen wants, in multiples of normal speed. It is set to 1 in onCreate and changed
	 * by the speed dialog. The check thread reads it on its own thread through this
	 * AtomicReference.
	 */
	private AtomicReference<Float> playback_current_speed_ = null;
	/**
	 * Confirmed speed-dialog row, 0 to 4, used as the preselected row; 2 is 1x.
	 */
	private int playback_speed_ = 2;
	/**
	 * Last speed row tapped, before OK or Cancel.
	 */
	private int playback_speed_tmp_ = 2;
	/**
	 * Speed button icon that matches the last tapped row; it is applied when OK is pressed.
	 */
	private int speed_id_img_ = R.drawable.speed1x_button;
	private TextView date_time_;
	/**
	 * Extended camera ID set by initNpIdExt and passed to the timeline.
	 */
	private NpIDExt np_id_ext_;
	/**
	 * Profile chosen in the profile dialog; it becomes profile_index_ once the new record has
	 * opened.
	 */
	private int profile_index_tmp_ = 0;
	/**
	 * Set by the profile wait thread and cleared by the check thread, which resumes playback after
	 * a profile change.
	 */
	private boolean profile_changed_ = false;
}
