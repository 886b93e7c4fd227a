/*
 * Runs the single-camera screen: an OpenGL-rendered live stream under a DPTZPreviewView that shows
 * the connecting state, with touch zoom and pan, swipes between cameras, and audio, talk,
 * snapshot, PTZ, playback, layout and digital I/O controls. onResume resolves the server and
 * CameraStreamingHandle, from the server list or the MyView lookup in Toolkit, then builds the
 * layout and sets profile, audio and talk state; each camera change detaches the preview's
 * listeners and repeats those steps. Static Toolkit fields such as cameraIndex, isHDView and
 * talkEnable carry state to other screens. Background threads for audio switching, I/O polling and
 * talk recording share state with the UI only through fields.
 */
package com.ralleto.platform.android.app;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralleto.liveviewer.RemoteServer;
import com.ralleto.liveviewer.ds.CameraStreamingHandle;
import com.ralleto.liveviewer.ds.GLFrameRenderer;
import com.ralleto.liveviewer.ds.NpIDExtSerializable;
import com.ralleto.liveviewer.ds.ServerInfo;
import com.ralleto.liveviewer.ds.TouchManager;
import com.ralleto.liveviewer.ds.Vector2D;
import com.ralleto.liveviewer.event.CameraPacketListener;
import com.ralleto.liveviewer.event.PacketEvent;
import com.ralleto.platform.BaseActivity;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.platform.android.R;
import com.ralleto.platform.android.event.TouchListener;
import com.ralleto.platform.android.view.DPTZPreviewView;
import com.ralleto.platform.android.widget.SingleCameraLayout;
import com.ralleto.sdk.NpDIOStatus;
import com.ralleto.sdk.NpDefine;
import com.ralleto.sdk.NpDefine.NpStreamProfile;
import com.ralleto.sdk.NpDeviceCapability;
import com.ralleto.sdk.NpID;
import com.ralleto.sdk.NpPTZCapability;
import com.ralleto.sdk.NpSubDevice;
import com.ralleto.sdk.NpSubDeviceExt;
import com.ralleto.sdk.NpTalkAudioFormat;
import com.ralleto.sdk.ServerManager;
import com.ralleto.util.SystemTool;
import com.ralleto.util.Toolkit;
import com.tencent.android.tpush.XGPushConfig;

import java.io.IOException;
import java.util.Vector;

public class CameraDPTZActivity extends BaseActivity implements CameraPacketListener, TouchListener{
	
	/**
	 * Dialog ids passed to MyAlertDialogFragment.newInstance and to AddButton; AddButton opens a
	 * new dialog only for these two values, so any other response value just dismisses the current
	 * dialog.
	 */
	private final static int DIALOG_DI = 1;
	private final static int DIALOG_DO = 2;

	/**
	 * Request code handed to ActivityCompat.requestPermissions when the microphone permission is
	 * missing.
	 */
	private final static int REQUEST_PERMISSION = 1;
	private static String[] PERMISSIONS_RECORD_AUDIO = { Manifest.permission.RECORD_AUDIO };
	
	/**
	 * Pixels taken off the display width for each DI/DO label, leaving room for the on/off button
	 * beside it; on a 1080-pixel-wide display each label is 1025 pixels wide and longer names are
	 * cut with an ellipsis.
	 */
	private final int io_width_ = 55;
	
	/**
	 * Minimum AudioRecord buffer the device reports for the camera's talk format; the recorder
	 * gets the larger of this and camera_rec_buf_size_.
	 */
	private int device_min_buffer_size_ = 0;
	private AudioRecord recorder_ = null;
	/**
	 * Keeps RecordPlayThread's loop running; cleared on back press, on every camera change and
	 * when a send fails.
	 */
	private boolean is_recording_ = false;
	/**
	 * Bytes read from the microphone and sent per packet, built in the talk handler as bytes per
	 * sample times a channel factor times m_sampleRequest; 16-bit stereo with a request of 320
	 * samples gives 2 × 2 × 320 = 1280.
	 */
	private int camera_rec_buf_size_;
	
	private NuApplication app_;
	private RemoteServer server_;
	/**
	 * Indexes from the launching intent; server_index_ picks from the application's server list,
	 * my_view_server_index_ from the MyView lists, while the camera index comes from
	 * Toolkit.cameraIndex.
	 */
	private int server_index_;
	private int camera_index_;
	private int my_view_server_index_;
	private CameraStreamingHandle streaming_handle_;
	private DPTZPreviewView preview_;
	private GLSurfaceView gl_surface_view_;
	private GLFrameRenderer gl_renderer_;
	/**
	 * Request codes for the snapshot and PTZ screens started with startActivityForResult.
	 */
	private static final int REQUEST_SNAPSHOT = 1;
	private static final int REQUEST_PTZ = 2;
	/**
	 * Event time of a first tap still waiting for a second; 0 means none is pending. A second up
	 * within 300 ms counts as a double tap and resets the zoom.
	 */
	private long last_touch_up_time_;
 	/**
 	 * Swipe threshold handed to Toolkit.getDirection, a tenth of the screen width; 1080 pixels
 	 * gives 108.
 	 */
 	private int page_sensitive_;
 	
 	/**
 	 * Smallest drag, summed over x and y, that passTouchEvent turns into a pan; a fiftieth of the
 	 * screen width, so 21 pixels on a 1080-wide screen.
 	 */
 	private int touch_sensitive_unit_;
 	/**
 	 * Each flag is set by the first move of a one- or two-finger gesture, so that first move only
 	 * arms it and later moves act; ACTION_POINTER_UP clears both.
 	 */
 	private boolean single_touch_;
 	private boolean multi_touch_;	
 	/**
 	 * Set when a move step changed the zoom, so the following ACTION_UP in passTouchEvent is not
 	 * counted as a tap.
 	 */
 	private boolean up_event_from_move_action_;	
 	/**
 	 * Zoom state for the OpenGL path in onTouchEvent: accumulated pan in pixels, scale factor and
 	 * rotation; every reset rebuilds all of them, including a fresh TouchManager.
 	 */
 	private Vector2D position_ = new Vector2D();
 	private float scale_ = 1.0f;
 	private float angle_ = 0.0f;
 	private TouchManager touch_manager_ = new TouchManager(10);
 	/**
 	 * Hides the overlays and the action bar, then posts itself again every 2 seconds while the
 	 * screen is in front, so anything shown in the meantime is hidden again until ResetHideTimer
 	 * restarts the countdown.
 	 */
 	private Runnable hide_ui_timer_ = new Runnable() {
		@Override
		public void run() {
			// Once the activity has left the front the chain stops here, because nothing is posted
			// again.
			if(!app_in_front_)
				return;
			
			((TextView) findViewById(R.id.dptz_textview)).setVisibility(View.GONE);
			((TextView) findViewById(R.id.dptz_camera_name)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.camera_dptz_toolbar_layout)).setVisibility(View.GONE);
			((HorizontalScrollView) findViewById(R.id.camera_dptz_scroll_view)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.camera_layout)).setVisibility(View.GONE);
			((ImageView) findViewById(R.id.camera_dptz_toolbar_left)).setVisibility(View.GONE);
 			((ImageView) findViewById(R.id.camera_dptz_toolbar_right)).setVisibility(View.GONE);
			
 			TextView cameracount_textview = ((TextView) findViewById(R.id.cameracount_textview));
 		     	getSupportActionBar().hide();
 			cameracount_textview.setVisibility(View.GONE);
			
 			handler_.postDelayed(this, 2000L);
		}
	};
	
	/**
	 * AUDIO_OFF and AUDIO_ON are flipped only by SetAudioThread after a successful server call;
	 * AUDIO_DISABLE is set by CameraAudioSetting when the camera has no audio, and then
	 * SetAudioThread makes no call at all.
	 */
	private final static int AUDIO_OFF = 0;
	private final static int AUDIO_ON = 1;
	private final static int AUDIO_DISABLE = 2;
	private int audio_status_ = AUDIO_OFF;

	private boolean camera_audio_support_ = true;
	
	/**
	 * True while a SetAudioThread runs; the audio button ignores taps until it clears.
	 */
	private boolean set_audio_in_progress_ = false;
	/**
	 * When true, the SetAudioThread loop stops before its next attempt; back press and
	 * CameraAudioSetting set it, and the audio button and onResume clear it.
	 */
	private boolean leave_set_audio_state_ = false;
	
	private Thread query_io_thread_;
	private Context context_ = null;
	/**
	 * Static, so it is shared by every instance: true while the I/O poll thread should keep
	 * running. The dialogs only start UpdateIO when it is false, so reopening a dialog does not
	 * add a second poller while one runs.
	 */
	private static boolean query_io_flag_ = false;
	/**
	 * Keyed by the row index the dialogs pass as pinId; the poller looks up buttons and last known
	 * on states by the same index.
	 */
	private SparseArray<ImageButton> input_pinid_btn_ = new SparseArray<ImageButton>();
	private SparseArray<ImageButton> output_pinid_btn_ = new SparseArray<ImageButton>();
	private SparseBooleanArray input_pinid_status_ = new SparseBooleanArray();
	private SparseBooleanArray output_pinid_status_ = new SparseBooleanArray();
	/**
	 * Output buffer for GetDIOStatus, written by the dialog builders on the UI thread and by the
	 * poll thread.
	 */
	private NpDIOStatus io_status_ = new NpDIOStatus();
	
	/**
	 * Only decides the talk failure message: a camera rate missing from this list is named in the
	 * message.
	 */
	private int[] talk_support_samplerate_ = {8000, 11025, 16000, 22050, 44100};
	private String push_register_content_ = null; 
	private String reg_id_;
	
	/**
	 * Created when the activity is constructed, so hide_ui_timer_ runs on that thread's looper.
	 */
	private Handler handler_ = new Handler();
	private boolean app_in_front_ = false;
	
	/**
	 * first_point_ and second_point_ track the last positions of the first and second finger and
	 * move with each event; first_point_without_reset_ keeps the down position for the whole
	 * gesture so a swipe is measured from where it began.
	 */
	private Point first_point_ = new Point();
	private Point second_point_ = new Point();
	private Point first_point_without_reset_ = new Point();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before super.onCreate builds the window, so the
		// action bar can overlay the stream.
		supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		// app_ and the indexes are only set when the intent carries extras; the rest of the screen
		// depends on app_.
		if (extras != null) {
			app_ = (NuApplication) getApplication();
			server_index_ = extras.getInt("ServerIndex");
			camera_index_ = Toolkit.cameraIndex;
			my_view_server_index_ = extras.getInt("MyViewSeverIndex");	
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		app_in_front_ = true;
		// Read again on every resume because other screens and the swipe handlers change
		// Toolkit.cameraIndex.
		camera_index_ = Toolkit.cameraIndex;
		
		// MyView logins get server and handle from Toolkit.getMyViewServerAndCamera, which fills
		// Toolkit.server and Toolkit.streamingHandle; other logins index the application's server
		// list.
		if (Toolkit.loginFromMyView) {
			Toolkit.getMyViewServerAndCamera(app_, my_view_server_index_, camera_index_);
			server_ = Toolkit.server;
			streaming_handle_ = Toolkit.streamingHandle;
		} else {
			server_ = ((NuApplication) getApplication()).serverList.get(server_index_);			
			streaming_handle_ = server_.getCameraInfo(camera_index_);
		}
		
		// A camera picked on another screen arrives here, -1 meaning none; it replaces the
		// resolved handle and is reset to -1 so it is applied only once.
		if(Toolkit.myServerSelectedCameraIndex != -1){
			streaming_handle_ = server_.getCameraInfo(Toolkit.myServerSelectedCameraIndex);
			camera_index_ = Toolkit.myServerSelectedCameraIndex;
			Toolkit.cameraIndex = camera_index_;
			Toolkit.myServerSelectedCameraIndex = -1;
		}
		
		// InitActivityLayout must run first: it sets the content view that every later
		// findViewById uses, and EnableOpenglUiThread wires the buttons of those new views.
		InitActivityLayout();
		EnableOpenglUiThread();
		UpdateDeviceInfo();
		CameraTalkSetting();
		
		NuApplication.setCurrentActivity(this);
		Toolkit.inEventViewMode = false;
		Toolkit.inPushNotificationPlay = false;
		Toolkit.isInPlaybackSetting = false;
		leave_set_audio_state_ = false;
		
		Toolkit.isSingleView = true;
		
		((TextView) findViewById(R.id.dptz_camera_name)).setText(streaming_handle_.GetName());
		
		// The stream profile is chosen before the status is set to connecting below.
		SetConnectingProfileType(streaming_handle_);
			
		// A connected status is kept as is. Any other status is set to connecting before streaming starts.
		if(streaming_handle_.GetCameraStatus() != CameraStreamingHandle.CameraConnected){
			streaming_handle_.SetCameraStatus(CameraStreamingHandle.CameraConnecting);
		}
		
		CameraAudioSetting();
		
		Toolkit.showConfirmAlert(CameraDPTZActivity.this);
		
		// A handle that still has audio enabled keeps the button on; audio_status_ starts at
		// AUDIO_OFF so SetAudioThread calls SetAudioOn once the camera is connected. Both branches
		// do this, and the first also clears Toolkit.audioCheck.
		if(streaming_handle_.GetCameraAudioEnable()){
			leave_set_audio_state_ = false;
			ImageButton audioButton = (ImageButton) findViewById(R.id.tab_button_audio);
			audioButton.setBackgroundResource(R.drawable.audio_on_button);
			
			if(Toolkit.audioCheck){								
				audio_status_ = AUDIO_OFF;
				Toolkit.audioCheck = false;
				SetAudioThread(500);
			}
			else{
				audio_status_ = AUDIO_OFF;
				SetAudioThread(500);
			}
		}
		
		// After an automatic MyView login, a recovery event is sent to the shared alert handler.
		if(Toolkit.autoLoginMyView){
			Message msg = new Message();
			msg.what = Toolkit.Server_Recovery_Event;
			Toolkit.alertDialogHandler.sendMessage(msg);
		}

		UpdateUI();
		
		// Rebuilds the menu so its I/O and push items match the camera now shown.
		invalidateOptionsMenu();
		
		ResetHideTimer();
	}

	@Override
	public void onPause() {
		
		super.onPause();
		app_in_front_ = false;
		// Releases any portrait lock before leaving, and pauses the GL view's render thread.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		app_.resetCurrentActivity(this);
		gl_surface_view_.onPause();
	}
	
	@Override
	public void onBackPressed() {
		// Leaving the screen stops audio switching, the I/O poller and talk recording, and
		// disconnects every camera of the server.
		Toolkit.isSingleView = false;
		leave_set_audio_state_ = true;
		streaming_handle_.SetCameraAudioEnable(false);
		query_io_flag_ = false;
		server_.disconnectAllCamera();
		is_recording_ = false;
		Toolkit.audioCheck = false;
		super.onBackPressed();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		app_.resetCurrentActivity(this);
		// The talk recorder is only released here or when a new talk session replaces it.
		if (recorder_ != null)
			recorder_.release();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		ContentResolver contentResolver = getContentResolver();
		// Auto-rotate is read from system settings; when it is off, the screen is forced to
		// portrait instead of following the device.
		boolean autoRotateOn = (Settings.System.getInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1);
		 
		Point size = new Point();
        
		if(autoRotateOn){

			ImageButton gridLayoutButton_1 = (ImageButton)findViewById(R.id.camear_grid_layout01);
			ImageButton gridLayoutButton_2 = (ImageButton)findViewById(R.id.camear_grid_layout02);
			ImageButton gridLayoutButton_3 = (ImageButton)findViewById(R.id.camear_grid_layout03);
			ImageButton gridLayoutButton_4 = (ImageButton)findViewById(R.id.camear_grid_layout04);
			ImageButton gridLayoutButton_5 = (ImageButton)findViewById(R.id.camear_grid_layout05);
			ImageButton gridLayoutButton_6 = (ImageButton)findViewById(R.id.camear_grid_layout06);
			
			// Grid icons are swapped for the orientation now in effect, the landscape set turning
			// each layout on its side.
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){

				gridLayoutButton_1.setBackgroundResource(R.drawable.layout_1x1_button);
				gridLayoutButton_2.setBackgroundResource(R.drawable.layout_1x2_button);
				gridLayoutButton_3.setBackgroundResource(R.drawable.layout_1x3_button);
				gridLayoutButton_4.setBackgroundResource(R.drawable.layout_2x2_button);
				gridLayoutButton_5.setBackgroundResource(R.drawable.layout_2x3_button);
				gridLayoutButton_6.setBackgroundResource(R.drawable.layout_3x5_nor);

			}
			else {
				gridLayoutButton_1.setBackgroundResource(R.drawable.layout_1x1_landscape_button);
				gridLayoutButton_2.setBackgroundResource(R.drawable.layout_2x1_button);
				gridLayoutButton_3.setBackgroundResource(R.drawable.layout_3x1_button);
				gridLayoutButton_4.setBackgroundResource(R.drawable.layout_2x2_rotate_button);
				gridLayoutButton_5.setBackgroundResource(R.drawable.layout_3x2_button);
				gridLayoutButton_6.setBackgroundResource(R.drawable.layout_5x3_nor);
						
			}
			
			// The sixth layout button is kept only on tablets.
			if(Toolkit.deviceType != Toolkit.Device_Is_Tablet){
				gridLayoutButton_6.setVisibility(View.GONE);
			}
			
			// In landscape at 1920 × 1080 this gives isPortrait false and a swipe threshold of
			// 192.
			getWindowManager().getDefaultDisplay().getSize(size);
			Toolkit.isPortrait = size.y > size.x ? true : false;
			page_sensitive_ = size.x / 10;
			
		}
		else {
			super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		ContentResolver contentResolver2 = getContentResolver();
		// Repeats the auto-rotate check: off forces portrait; on recomputes both touch thresholds
		// from the new width and refreshes the buttons, e.g. 1920 wide gives 38 and 192.
		boolean autoRotateOff = (Settings.System.getInt(contentResolver2, Settings.System.ACCELEROMETER_ROTATION, 0) == 0);
		if(autoRotateOff){
			super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else{
		
			getWindowManager().getDefaultDisplay().getSize(size);
			Toolkit.isPortrait = size.y > size.x ? true : false;
			
			touch_sensitive_unit_ = size.x / 50;
			page_sensitive_ = size.x / 10;
			UpdateUI();
		}
		// A rotation shows the overlays again and restarts their 2 second countdown.
		ResetHideTimer();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Called again after every invalidateOptionsMenu, so the menu is rebuilt from scratch each
		// time and reflects the current camera and push state.
		menu.clear();
		getMenuInflater().inflate(R.menu.menu_camera_dptz, menu);
		
		// Home is only offered when this screen was reached by picking a layout.
		if(!Toolkit.gotoSingleCameraByLayout){
			menu.findItem(R.id.menu_home_btn).setVisible(false);
		}
		if(NuApplication.packageType == NuApplication.SEAGATE_SURVEILLANCE){
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#FFFFFF")));
		}else{
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#333333")));
		}
		// Overflow submenu with an empty title; its icon and show-as-action flags are set at the
		// end once all items are added.
		SubMenu subMenu = menu.addSubMenu("");		
		// Edit is offered only for MyView logins, camera select only for the rest.
		if(!Toolkit.loginFromMyView){
			menu.findItem(R.id.menu_edit_btn).setVisible(false);
		}else if(Toolkit.loginFromMyView) {
			menu.findItem(R.id.menu_select_btn).setVisible(false);
		}
		
		Vector<NpSubDevice> dgInput;
		Vector<NpSubDevice> dgOutput;
		Vector<NpSubDeviceExt> dgInputExt;
		Vector<NpSubDeviceExt> dgOutputExt;
	
		// Crystal servers key cameras by the extended NpIDExt, others by NpID. The I/O item
		// appears when the camera has any input or output device and always opens the DI dialog
		// first.
		if(server_.getServerType() == ServerInfo.ServerTypeIsCrystal){
			dgInputExt = server_.getCameraIOInputDevice(streaming_handle_.GetCameraNpIDExt());
			dgOutputExt = server_.getCameraIOOutputDevice(streaming_handle_.GetCameraNpIDExt());
			
			if(dgInputExt.size() != 0 || dgOutputExt.size() != 0){
				subMenu.add(R.string.msg_io_device).setIcon(R.drawable.dido_button).setOnMenuItemClickListener(new OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {															
						MyAlertDialogFragment myAlertDialogFragment = MyAlertDialogFragment.newInstance(DIALOG_DI, CameraDPTZActivity.this);
						myAlertDialogFragment.show(getFragmentManager(), "dialog");
						return false;
					}
				});
			}
		}
		else{
			dgInput = server_.getCameraIOInputDevice(streaming_handle_.GetCameraNpID());
			dgOutput = server_.getCameraIOOutputDevice(streaming_handle_.GetCameraNpID());

			if(dgInput.size() != 0 || dgOutput.size() != 0){
				subMenu.add(R.string.msg_io_device).setIcon(R.drawable.dido_button).setOnMenuItemClickListener(new OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {															
						MyAlertDialogFragment myAlertDialogFragment = MyAlertDialogFragment.newInstance(DIALOG_DI, CameraDPTZActivity.this);
						myAlertDialogFragment.show(getFragmentManager(), "dialog");
						return false;
					}
				});
			}
		}
			
		// Push notification and event list items exist only for server types other than Crystal
		// and Titan, outside MyView, and only where push is supported.
		if(server_.getServerType() != ServerInfo.ServerTypeIsCrystal && server_.getServerType() != ServerInfo.ServerTypeIsTitan && !Toolkit.loginFromMyView){
			
			if(Toolkit.isSupportPushNotification()){
				// Read once while building the menu and captured for the tap handler's thread.
				final boolean gcmSupport = Toolkit.isSupportGCM(this);
				int push_enabled_resource_id;
				String push_enabled_msg;
				
				// Icon and label show the current push state; a tap switches to the other state.
				if(server_.getPushNotificationEnable()){
					push_enabled_resource_id = R.drawable.push_enable_button;
					push_enabled_msg = getResources().getString(R.string.msg_push_notification_on);
				}else{
					push_enabled_resource_id = R.drawable.push_disable_button;
					push_enabled_msg = getResources().getString(R.string.msg_push_notification_off);
				}
				
				subMenu.add(push_enabled_msg).setIcon(push_enabled_resource_id).setOnMenuItemClickListener(new OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						
						// Registration talks to the server, so it runs on its own thread and posts
						// the result dialog back to the UI thread.
						new Thread(new Runnable() {					
							public void run() {
								String deviceType = Build.MODEL;
								String mac_address = SystemTool.GetMacAddress(context_); 
								
								// With FCM support the application's FCM token is used; otherwise
								// the XGPushConfig token. The platform and token form the
								// registration content sent to the server.
								if(gcmSupport){
									reg_id_ = app_.fcm_token_;
									push_register_content_ = "platform=Android" + "&messaging_system=fcm" + "&token=" + reg_id_;
									
								}else{
									reg_id_ = XGPushConfig.getToken(context_);
									push_register_content_ = "platform=Android_Xg" + "&token=" + reg_id_;
									
								}
																	
								// Position of this server in the saved list, so the changed server
								// is stored back in the same slot.
								int target = app_.serverList.indexOf(server_);
								int ret = -1;
								
								// The flag flips and the configuration is saved only on RESULT_OK;
								// on failure the state stays, and the dialog below reports the
								// state as it stands.
								if(server_.getPushNotificationEnable()){
									ret = app_.serverManager.UnRegPushNotification(mac_address, deviceType, push_register_content_);
									if(ret == NpDefine.RESULT_OK){
										server_.setPushNotificationEnable(false);
										app_.serverList.set(target, server_);
										app_.saveConfig();
									}
									
								}else{
									ret = app_.serverManager.RegisterPushNotification(mac_address, deviceType, push_register_content_);
									if(ret == NpDefine.RESULT_OK){
										server_.setPushNotificationEnable(true);
										app_.serverList.set(target, server_);
										app_.saveConfig();
										
										// After a successful registration the server is taken off
										// the push black list for this token.
										Toolkit.removePushBlackList(context_, server_, reg_id_);
									}
								}
								
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										
										// Rebuilds the menu so the push item shows the new state.
										invalidateOptionsMenu();
										
										AlertDialog.Builder builder = new AlertDialog.Builder(CameraDPTZActivity.this);
								    		builder.setTitle(R.string.msg_warning);
								    		builder.setIcon(0);
								    		
								    		if(server_.getPushNotificationEnable()){
								    			builder.setMessage(R.string.msg_push_notification_to_on);					    			
								    		}else{
								    			builder.setMessage(R.string.msg_push_notification_to_off);
								    		}
								    	     
								    	    builder.setNeutralButton(R.string.msg_ok,
											    	       new DialogInterface.OnClickListener() {
								    	           public void onClick(DialogInterface dialog, int id) {												    	        	   
												    	 }
								    	        });	
										   		
					    				   	   builder.show();
					    				   	   	
									}
					    			});
							}
						}).start();
						
						return false;
					}
				});
				
				// The event list always opens at page 0 for this server.
				subMenu.add(R.string.msg_event_list).setIcon(R.drawable.event_view_button).setOnMenuItemClickListener(new OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						
						Toolkit.pageIndex = 0;
						
						Bundle bundle = new Bundle();
						
						Intent intent = new Intent(CameraDPTZActivity.this, PushNotificationEventsActivity.class);
						bundle.putInt("ServerIndex", server_index_);
						intent.putExtras(bundle);
						CameraDPTZActivity.this.startActivityForResult(intent, 1);
						
						return false;
					}
				});
			}
		}
		
		MenuItem subMenuItem = subMenu.getItem();
		
		if(NuApplication.packageType == NuApplication.SEAGATE_SURVEILLANCE){
			subMenuItem.setIcon(R.drawable.abc_ic_menu_moreoverflow_mtrl_alpha);
		}else{
			subMenuItem.setIcon(R.drawable.abc_ic_menu_moreoverflow_mtrl_alpha);
		}
		// Keeps the overflow item visible in the action bar.
		subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Any menu action shows the overlays again and restarts their countdown.
		ResetHideTimer();
		
		switch (item.getItemId()) {
		case R.id.menu_home_btn:
			// Stops the I/O poller, then logs out of MyView or of this server; if logout throws
			// IOException, finish and the pop to the root screen are skipped and the screen stays.
			query_io_flag_ = false;
			try {
				if (Toolkit.loginFromMyView) {
					Toolkit.logoutMyView();
				} else {
					server_.logout(app_);
				}
				finish();
				NuApplication.popToRootActivity(-1);
			} catch (IOException e) {
				e.printStackTrace();
			}			
			break;
		case R.id.menu_select_btn:
			SelectCamera();
			break;
		case R.id.menu_edit_btn:{
			Toolkit.pageIndex = 0;
			// The current stream is set to disconnecting before the editor opens.
			streaming_handle_.SetCameraStatus(CameraStreamingHandle.CameraDisconnecting);
			
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			intent.setClass(context_, MyViewEditActivity.class);
							
			bundle.putString("MyViewName", app_.myViewServerInfoList.get(Toolkit.currentMyViewIndex).getName());
			bundle.putBoolean("MyViewEdit", true);
			bundle.putInt("MyViewEditIndex", Toolkit.currentMyViewIndex);
			
			intent.putExtras(bundle);
			// The MyView configuration is reloaded, then the entries of the current MyView are
			// copied into the app's newMyView fields, which serve as the editor's working set.
			app_.loadMyViewConfig();
			app_.newMyViewInfo = app_.myViewServerInfoList.get(Toolkit.currentMyViewIndex);
			app_.newMyViewCameraNameList = app_.myViewCameraNameList.get(Toolkit.currentMyViewIndex);
			app_.newMyViewUserNameOfServerList = app_.myViewUserNameOfServerList.get(Toolkit.currentMyViewIndex);
			app_.newMyViewUserNameOfManageServerList = app_.myViewUserNameOfManageServerList.get(Toolkit.currentMyViewIndex);
			startActivityForResult(intent, 1);
		}		
			break;					
		default:
			break;
		}
		
		return true;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev){
		// Gets touches that no view consumed and drives zoom, pan and rotation of the OpenGL
		// renderer.
		int action = ev.getAction();
		int pointerCount = ev.getPointerCount();
		float delta_offset = 0.0f;
		
		// The touch manager is updated first so moveDelta and getVector below describe this event.
		touch_manager_.update(ev);
		
		// One-finger pan applies only while zoomed; the move is rotated back by the current angle
		// before it is added to the pan.
		if (pointerCount == 1 && scale_ != 1.0f) {
			Vector2D moveDelta = touch_manager_.moveDelta(0);
			position_.add(moveDelta.rotate(-angle_));
		}
		
		switch (action & MotionEvent.ACTION_MASK) {
		
			case MotionEvent.ACTION_DOWN:{
				first_point_.set((int)ev.getX(), (int)ev.getY());
				first_point_without_reset_.set((int)ev.getX(), (int)ev.getY());
				ResetHideTimer();
				break;
			}
			
			case MotionEvent.ACTION_POINTER_DOWN:{
				// Index of the pointer with id 1, negative when no such pointer is in the event.
				int point_index = ev.findPointerIndex(1);
				if(point_index > ev.getPointerCount() || point_index < 0)
					return false;				
				second_point_.set((int)ev.getX(point_index), (int)ev.getY(point_index));
				break;
			}			
					
			case MotionEvent.ACTION_UP:
				float cur_scale;
				
				// First up records its time; the next up clears it in every case and, when within
				// 300 ms, resets zoom, pan and rotation. Ups at 1000 and 1250 ms reset; ups at
				// 1000 and 1400 ms do not, and a third tap starts a new pair.
				if (last_touch_up_time_ == 0) {
					last_touch_up_time_ = ev.getEventTime();		
				}	
				else {
					if (ev.getEventTime() - last_touch_up_time_ < 300) {
						angle_ = 0.0f;
						first_point_ = new Point();
						second_point_ = new Point();
						position_ = new Vector2D();
						touch_manager_ = new TouchManager(10);
						gl_renderer_.setTranslation(0.0f, 0.0f, null);
						scale_ = 1.0f;
					}
					last_touch_up_time_ = 0;
				}
				
				cur_scale = scale_;
				
				// Swipes switch cameras only at scale 1 (or 0) and outside a pinch; the
				// displacement from the down point is checked against page_sensitive_, the EAST
				// bit stepping to the previous camera and the WEST bit to the next.
				if((cur_scale == 1.0f || cur_scale == 0.0f) && multi_touch_ == false){
					int direction = Toolkit.getDirection(ev.getX() - first_point_without_reset_.x, ev.getY() - first_point_without_reset_.y, page_sensitive_);
					// horizontal swipe bits from Toolkit.getDirection
					if ((direction & Toolkit.EAST) != 0) {
						if (server_.isLogout == false && scale_ == 1.0f){
							PreviousCamera();
						}
					} else if ((direction & Toolkit.WEST) != 0) {
						if (server_.isLogout == false && scale_ == 1.0f){
							NextCamera();
						}
					}
				}
				
				break;
		
			case MotionEvent.ACTION_POINTER_UP:
				// Lifting one finger ends the two-finger gesture; the other finger's last position
				// becomes the new first point so the next move continues from it.
				single_touch_ = false;
				multi_touch_ = false;
				first_point_.set(second_point_.x, second_point_.y);
				break;
		
			case MotionEvent.ACTION_MOVE:
				if(pointerCount == 1){
					
					// The first move of a one-finger gesture only arms it; later moves, when
					// zoomed, send the pan scaled by 1.2 times the renderer size, so a 240 pixel
					// pan on a 1000-wide renderer becomes 0.2.
					if (single_touch_ == false) {					
						single_touch_ = true;
					}else{
						if(scale_ != 1.0f)
							gl_renderer_.setTranslation(position_.getX() / (gl_renderer_.getWidth() * 1.2f),
													   position_.getY() / (gl_renderer_.getHeight() * 1.2f), null);
					}
					
					// A pending first tap older than 1000 ms is dropped, so a slow second tap is
					// not a double tap.
					if (ev.getEventTime() - last_touch_up_time_ > 1000){
						last_touch_up_time_ = 0;						
					}
					
					first_point_.set((int)ev.getX(), (int)ev.getY());
				
				}else if (pointerCount > 1) {
					// Each two-finger step multiplies the scale by the ratio of the current to the
					// previous finger spacing and turns the angle by the signed angle between the
					// two vectors; spacing from 200 to 220 scales by 1.1. A previous spacing of
					// zero leaves the scale alone.
					last_touch_up_time_ = 0;
					
					if (multi_touch_ == false) {						
						multi_touch_ = true;
					} else {						
						Vector2D v1 = touch_manager_.getVector(0, 1);
						Vector2D v2 = touch_manager_.getPreviousVector(0, 1);
						if (v1 == null || v2 == null)
							break;

						float v1_l = v1.getLength();
						float v2_l = v2.getLength();
										
						delta_offset = Vector2D.getSignedAngleBetween(v1, v2);
						up_event_from_move_action_ = true;
						last_touch_up_time_ = 0;

						if (v2_l != 0)
							scale_ *= v1_l / v2_l;
							
						angle_ -= delta_offset;
					}
				}
				break;
		}
		
		
		// Zooming out below 1 snaps everything back to the unzoomed, unrotated view.
		if(scale_ < 1.0f){
			angle_ = 0.0f;
			first_point_ = new Point();
			second_point_ = new Point();
			position_ = new Vector2D();
			touch_manager_ = new TouchManager(10);
			gl_renderer_.setTranslation(0.0f, 0.0f, null);
			scale_ = 1.0f;
		}
		
		// The renderer only receives scales from 1 up to below 6; at 6 or more it keeps the last
		// value it received.
		if(scale_ >= 1.0f && scale_ < 6.0f){
			gl_renderer_.setScale(scale_);
		}
		
		return true;
	}
	
	@Override
	public void passTouchEvent(MotionEvent ev) {
		// TouchListener callback; InitActivityLayout makes this activity the preview's listener.
		// Zoom here is stored by the preview itself, with scale_ used as the step ratio of each
		// pinch.
		int action = ev.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
		
			case MotionEvent.ACTION_DOWN:{
				first_point_.set((int)ev.getX(), (int)ev.getY());
				first_point_without_reset_.set((int)ev.getX(), (int)ev.getY());
				
				ResetHideTimer();				
				break;
			}
			
			case MotionEvent.ACTION_POINTER_DOWN:{
				int point_index = ev.findPointerIndex(1);
				if(point_index > ev.getPointerCount() || point_index < 0)
					break;				
				second_point_.set((int)ev.getX(point_index), (int)ev.getY(point_index));
				
				break;
			}			
					
			case MotionEvent.ACTION_UP:
				float cur_scale;
				
				// An up that ends a pinch is not counted as a tap; the flag is cleared so the next
				// up counts again. A double tap within 300 ms restores the preview's original
				// scale and offset.
				if(up_event_from_move_action_ == false){
					if (last_touch_up_time_ == 0) {
						last_touch_up_time_ = ev.getEventTime();		
					}	
					else {
						if (ev.getEventTime() - last_touch_up_time_ < 300) {
							preview_.restoreScaleTranslate();
						}
						last_touch_up_time_ = 0;						
					}
				}else{
					up_event_from_move_action_ = false;
				}	
				
				
				// Swipe handling uses the preview's own scale and, unlike onTouchEvent, does not
				// check scale_.
				cur_scale = preview_.getScale();
				
				if((cur_scale == 1.0f || cur_scale == 0.0f) && multi_touch_ == false){
					int direction = Toolkit.getDirection(ev.getX() - first_point_without_reset_.x, ev.getY() - first_point_without_reset_.y, page_sensitive_);
					// horizontal swipe bits from Toolkit.getDirection
					if ((direction & Toolkit.EAST) != 0) {
						if (server_.isLogout == false){
							PreviousCamera();
						}
					} else if ((direction & Toolkit.WEST) != 0) {
						if (server_.isLogout == false){
							NextCamera();
						}
					}
				
				}
				
				break;
		
			case MotionEvent.ACTION_POINTER_UP:
				single_touch_ = false;
				multi_touch_ = false;
				first_point_.set(second_point_.x, second_point_.y);
				break;
		
			case MotionEvent.ACTION_MOVE:{
				float delta_x = 0.0f;
				float delta_y = 0.0f;
				float old_translate_x;
				float old_translate_y;
				int width = preview_.getPreviewWidth();
				int height = preview_.getPreviewHeight();
				// Total zoom is held below 16 times.
				float max_scale = 16.0f;
				int pointer_count = ev.getPointerCount();				
		
				cur_scale = preview_.getScale();
				
				if (pointer_count == 1) { 
					if (single_touch_ == false) {					
						single_touch_ = true;
					} else {						
						// A drag pans only when the summed x and y movement exceeds
						// touch_sensitive_unit_; with a unit of 21, a move of (15, 10) sums to 25
						// and pans by (15, 10). first_point_ moves on every event, so smaller
						// moves are dropped rather than added up.
						if(Math.abs(ev.getX() - first_point_.x) + 
								Math.abs(ev.getY() - first_point_.y)  > this.touch_sensitive_unit_){
							delta_x = ev.getX() - first_point_.x;
							delta_y = ev.getY() - first_point_.y;
						}					
					}
					
					if (ev.getEventTime() - last_touch_up_time_ > 1000){
						last_touch_up_time_ = 0;						
					}
					
					first_point_.set((int)ev.getX(), (int)ev.getY());
					
				} else if (pointer_count > 1) {						
					// Pinch zoom only works while the preview is streaming, and only when both
					// pointers 0 and 1 are present.
					if(preview_.is_streaming_){
						int index0 = ev.findPointerIndex(0);
						int index1 = ev.findPointerIndex(1);
						if(index0 > ev.getPointerCount() || index1 > ev.getPointerCount() || index0 < 0 || index1 < 0)
							break;
						
						float start_x0 = ev.getX(index0);
						float start_x1 = ev.getX(index1);
						float start_y0 = ev.getY(index0);
						float start_y1 = ev.getY(index1);
						
						if (multi_touch_ == false) {						
							multi_touch_ = true;
						}else{							
							// The step ratio compares the last finger spacing with the current one
							// and is clamped so the total stays from 1 to below 16: at scale 2,
							// spacing 200 to 300 gives 1.5 and total 3; at scale 12 the same move
							// would reach 18, so the ratio becomes 16/12.
							double start_dist = Math.sqrt(Math.pow(first_point_.x - second_point_.x, 2) + 
									                    Math.pow(first_point_.y - second_point_.y, 2));
							double end_dist = Math.sqrt(Math.pow(start_x0 - start_x1, 2) +
									                    Math.pow(start_y0 - start_y1, 2));
							
							// Spacing changes of one pixel or less are ignored.
							if(Math.abs(end_dist - start_dist) > 1.0){
								int padding[] = preview_.getPreviewPadding();
								scale_ = (float)(end_dist / start_dist);
								
								if(scale_ * cur_scale < 1.0f)
									scale_ = 1.0f / cur_scale;
								if(scale_ * cur_scale >= max_scale)
									scale_ = max_scale / cur_scale;
								
								// Shifts by half the growth of the padded size so the image grows
								// around its centre; width 1000, no padding and ratio 1.5 give
								// delta_x = 0.25 × -1000 = -250.
								delta_x = (scale_ - 1.0f) / 2.0f * ((float)-width - padding[1] - padding[3]);
								delta_y = (scale_ - 1.0f) / 2.0f * ((float)-height - padding[0] - padding[2]);
								up_event_from_move_action_ = true;
								last_touch_up_time_ = 0;
								Toolkit.scale = scale_;
							}
						}
							
						// Current positions become the start of the next step.
						first_point_.set((int)start_x0, (int)start_y0);
						second_point_.set((int)start_x1, (int)start_y1);
							
					}						
				}
				
				old_translate_x = preview_.getTranslateX();
				old_translate_y = preview_.getTranslateY();
						
				// Clamps the offset so the image's left and top edges stay at or left of 0 and its
				// scaled right and bottom edges never come inside the view. Width 1000, total
				// scale 2, offset -900 and delta -200 leave a right edge at 900, so delta becomes
				// -100 and the offset stops at -1000.
				if ((old_translate_x + delta_x) > 0)
					delta_x = 0 - old_translate_x;
				if ((((float) width * cur_scale) * scale_ + old_translate_x + delta_x) < (float) width)
					delta_x = (float) width - ((float) width * cur_scale * scale_) - old_translate_x;
						
				if ((old_translate_y + delta_y) > 0)
					delta_y = 0 - old_translate_y;
				if ((((float) height * cur_scale) * scale_ + old_translate_y + delta_y) < (float) height)
					delta_y = (float) height - ((float) height * cur_scale * scale_) - old_translate_y;

				preview_.translate(delta_x, delta_y);
			
				
				break;
			}
		}
	}
	
	/**
	 * Sets up button handlers, then waits off the UI thread (checking every second) until the
	 * streaming handle leaves the GL stopped state. Only then is the DPTZ preview hidden, leaving
	 * the GL view to show the stream.
	 */
	private void EnableOpenglUiThread(){    
		// Handlers are set again each time because InitActivityLayout replaces the content view
		// and so every button.
		InitButtonCallbackFunc();
        new Thread() {
			public void run() {
				
				// The flag is set true by InitActivityLayout; this thread sleeps a second at a
				// time and only acts once the flag turns false.
				while(streaming_handle_.gl_surface_view_in_stop_state_){
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				runOnUiThread(new Runnable() {							
					@Override
					public void run() {
						preview_.setVisibility(View.GONE);						
					}
				});
			}
		}.start();
	}
	
	private void InitActivityLayout(){
		
		// context_ is used later by the push thread and the edit intent.
		Toolkit.currentActivity = this;
		context_ = this;
		
		// With auto-rotate off the screen is held in portrait.
		if(Settings.System.getInt(getContentResolver(), 
                Settings.System.ACCELEROMETER_ROTATION, 0) == 0){
           setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
		
		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		// Thresholds are derived from the current width before the layout is set, e.g. 1080 wide
		// gives 21 and 108.
		Toolkit.isPortrait = size.y > size.x ? true : false;
		touch_sensitive_unit_ = size.x / 50;
		page_sensitive_ = size.x / 10;
		
		// Setting the content view again on a camera change creates new views, so everything below
		// and the button handlers must be set up again.
		setContentView(R.layout.camera_dptz);
		
		preview_ = (DPTZPreviewView) findViewById(R.id.camera_dptz_view02);
		
		// The preview first shows the connecting message for this handle.
		PacketEvent e = new PacketEvent(null, 0, getResources().getString(R.string.msg_connecting));
		preview_.PacketReceive(streaming_handle_, e);
		SingleCameraLayout preview_layout = (SingleCameraLayout)findViewById(R.id.single_camera_layout);
		preview_layout.initComponents(R.id.camera_dptz_view02);
		preview_.setTouchEventListener(this);
		
		// Static fields on CameraStreamingHandle give the streaming side access to this screen's
		// preview, renderer and GL view.
		CameraStreamingHandle.preview_ = preview_;
		
		gl_surface_view_ = (GLSurfaceView) findViewById(R.id.camera_dptz_view01);
		// OpenGL ES 2 context; with RENDERMODE_WHEN_DIRTY a frame is only drawn when a render is
		// requested.
		gl_surface_view_.setEGLContextClientVersion(2);
		gl_renderer_ = new GLFrameRenderer(gl_surface_view_, context_, server_, streaming_handle_);	
        gl_surface_view_.setRenderer(CameraStreamingHandle.gl_frame_renderer_ = gl_renderer_);
        gl_surface_view_.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        CameraStreamingHandle.gl_surface_view_ = gl_surface_view_;
        
        
        // A missing handle ends the screen; the renderer above has already been built with it.
        if(streaming_handle_ == null){
        	this.finish();
			return;
        }
        // The GL view starts paused in its stopped state, and the thread from EnableOpenglUiThread
        // waits for the flag to clear before hiding the preview.
        streaming_handle_.gl_surface_view_in_stop_state_ = true;
        gl_surface_view_.onPause();
        
        
        ImageButton profile_button = (ImageButton) findViewById(R.id.btn_profile);
		profile_button.setBackgroundResource(Toolkit.isHDView ? R.drawable.profile_original : R.drawable.profile_low);
			

		// In landscape the grid icons are turned to match.
		if(getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT){
			ImageButton gridLayoutButton_1 = (ImageButton)findViewById(R.id.camear_grid_layout01);
			ImageButton gridLayoutButton_2 = (ImageButton)findViewById(R.id.camear_grid_layout02);
			ImageButton gridLayoutButton_3 = (ImageButton)findViewById(R.id.camear_grid_layout03);
			ImageButton gridLayoutButton_4 = (ImageButton)findViewById(R.id.camear_grid_layout04);
			ImageButton gridLayoutButton_5 = (ImageButton)findViewById(R.id.camear_grid_layout05);
			ImageButton gridLayoutButton_6 = (ImageButton)findViewById(R.id.camear_grid_layout06);
			
			gridLayoutButton_1.setBackgroundResource(R.drawable.layout_1x1_landscape_button);
			gridLayoutButton_2.setBackgroundResource(R.drawable.layout_2x1_button);
			gridLayoutButton_3.setBackgroundResource(R.drawable.layout_3x1_button);
			gridLayoutButton_4.setBackgroundResource(R.drawable.layout_2x2_rotate_button);
			gridLayoutButton_5.setBackgroundResource(R.drawable.layout_3x2_button);
			gridLayoutButton_6.setBackgroundResource(R.drawable.layout_5x3_nor);

		}
		
		if(Toolkit.deviceType != Toolkit.Device_Is_Tablet){
			((ImageButton)findViewById(R.id.camear_grid_layout06)).setVisibility(View.GONE);
		}
		
		// One-based position and total, e.g. "3 / 8"; MyView uses its own camera count.
		TextView cam_count =((TextView) findViewById(R.id.cameracount_textview));
		if(Toolkit.loginFromMyView){
			cam_count.setText((camera_index_ + 1)	+ " / "	+ Toolkit.myViewLoginCameraCount);
		}else{
			cam_count.setText((camera_index_ + 1)	+ " / "	+ server_.cameraSize());
		}
		
		
		
		if(NuApplication.packageType == NuApplication.SEAGATE_SURVEILLANCE){
			preview_.setBackgroundColor(Color.parseColor("#EEEEEE"));
		}
		
	}
	
	private final void UpdateUI(){
		final ImageButton ptz_button = (ImageButton) findViewById(R.id.tab_button_ptz);
		final ImageButton snapshot_button = (ImageButton) findViewById(R.id.tab_button_snapshot);
		final ImageButton profile_button = (ImageButton) findViewById(R.id.btn_profile);
		final ImageButton playback_button = (ImageButton) findViewById(R.id.playback_button_folder);
		
		// Outside MyView and Crystal, PTZ support is checked by NpID; Crystal servers check by
		// NpIDExt and then ask for PTZ capability, through the app's server manager or, in MyView,
		// the manager at the server's index. A result of 12 disables the button; any other result,
		// including -1 when no manager exists, enables it.
		if(!Toolkit.loginFromMyView && server_.getServerType() != ServerInfo.ServerTypeIsCrystal){
			if(!server_.isSupportPTZ(streaming_handle_.GetCameraNpID())){
				ptz_button.setBackgroundResource(R.drawable.ptz_disable);
				ptz_button.setEnabled(false);
			}
			else{
				ptz_button.setBackgroundResource(R.drawable.ptz_button);
				ptz_button.setEnabled(true);
			}
		}
		else{
			if(server_.getServerType() == ServerInfo.ServerTypeIsCrystal){					
					if(!server_.isSupportPTZ(streaming_handle_.GetCameraNpIDExt())){
						ptz_button.setBackgroundResource(R.drawable.ptz_disable);
						ptz_button.setEnabled(false);
					}
					else{						
						NpPTZCapability ptz_capability = new NpPTZCapability();
						int ret;
						ServerManager aServerManager;
						
						if(!Toolkit.loginFromMyView){
							aServerManager = app_.serverManager;
						}
						else{
							aServerManager = app_.serverManagerList.get(server_.getServerManagerIndex());
						}
						
						if(aServerManager != null){
							ret = aServerManager.GetPTZCapabilityExt(server_.getPtzID(streaming_handle_.GetCameraNpIDExt()), ptz_capability);
						}
						else{
							ret = -1;
						}
						
						if(ret != 12){
							ptz_button.setBackgroundResource(R.drawable.ptz_button);
							ptz_button.setEnabled(true);
						}
						else{
							ptz_button.setBackgroundResource(R.drawable.ptz_disable);
							ptz_button.setEnabled(false);
						}
					}
			}
			else if(!server_.isSupportPTZ(streaming_handle_.GetCameraNpID())){
				ptz_button.setBackgroundResource(R.drawable.ptz_disable);
				ptz_button.setEnabled(false);
			}
			else{
				ptz_button.setBackgroundResource(R.drawable.ptz_button);
				ptz_button.setEnabled(true);
			}
		}
		
		// A MyView server that is not logged in has its PTZ, snapshot, profile and playback
		// buttons shown disabled whatever the checks above found.
		if(Toolkit.loginFromMyView && !server_.getServerLoginMyView()){
			ptz_button.setBackgroundResource(R.drawable.ptz_disable);
			snapshot_button.setBackgroundResource(R.drawable.snapshot_disable);
			profile_button.setBackgroundResource(R.drawable.profile_low_disable);
			playback_button.setBackgroundResource(R.drawable.profile_low_disable);
			playback_button.setBackgroundResource(R.drawable.folder_disable);
			ptz_button.setEnabled(false);
			snapshot_button.setEnabled(false);
			profile_button.setEnabled(false);
			playback_button.setEnabled(false);
		}
	}
	
	private void InitButtonCallbackFunc() {
		
		ImageButton ptz_button = (ImageButton) findViewById(R.id.tab_button_ptz);
		ImageButton snapshot_button = (ImageButton) findViewById(R.id.tab_button_snapshot);
		ImageButton profile_button = (ImageButton) findViewById(R.id.btn_profile);
		ImageButton playback_button = (ImageButton) findViewById(R.id.playback_button_folder);
		final ImageButton audio_button = (ImageButton) findViewById(R.id.tab_button_audio);
		final ImageButton talk_button = (ImageButton) findViewById(R.id.tab_button_talk);
		
		// Same rule as the end of UpdateUI: a MyView server that is not logged in gets these four
		// buttons disabled.
		if (!server_.getServerLoginMyView() && Toolkit.loginFromMyView) {
			ptz_button.setEnabled(false);
			snapshot_button.setEnabled(false);
			profile_button.setEnabled(false);
			playback_button.setEnabled(false);
		}

		playback_button.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				
				Toolkit.isInPlaybackSetting = true;
				Bundle bundle = new Bundle();
				bundle.putInt("ServerIndex", server_index_);
				bundle.putInt("CameraIndex", camera_index_);
				bundle.putInt("MyViewSeverIndex", my_view_server_index_);
				Intent intent = new Intent(CameraDPTZActivity.this, PlaybackMenuActivity.class);
				// NO_HISTORY keeps the playback menu out of the back stack once it is left.
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				intent.putExtras(bundle);
				CameraDPTZActivity.this.startActivityForResult(intent, 1);
			}
			
		});
		
		
		ptz_button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();				
				Intent intent = new Intent(CameraDPTZActivity.this, CameraPTZActivity.class);
				
				// The PTZ screen gets the preview's current zoom and offset along with the
				// indexes.
				bundle.putFloat("Scale", preview_.getScale());
				bundle.putFloat("TranslateX", preview_.getTranslateX());
				bundle.putFloat("TranslateY", preview_.getTranslateY());
				bundle.putInt("ServerIndex", server_index_);
				bundle.putInt("CameraIndex", camera_index_);
				bundle.putInt("MyViewSeverIndex", my_view_server_index_);
				
				intent.putExtras(bundle);
				CameraDPTZActivity.this.startActivityForResult(intent, REQUEST_PTZ);	
			}
		});		
		
		audio_button.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				
				ImageButton audio_button = (ImageButton) findViewById(R.id.tab_button_audio);								 
				leave_set_audio_state_ = false;
				
				// Taps are ignored when the camera has no audio or a switch is still running; the
				// icon changes at once, the handle's audio flag is set, and SetAudioThread makes
				// the server call once the camera is connected.
				if(camera_audio_support_ && !set_audio_in_progress_){ 
					if(audio_status_ == AUDIO_OFF){
						audio_button.setBackgroundResource(R.drawable.audio_on_button);
						
						streaming_handle_.SetCameraAudioEnable(true);
						SetAudioThread(500);					
					}else if(audio_status_ == AUDIO_ON){
						audio_button.setBackgroundResource(R.drawable.audio_off_button);
						
						streaming_handle_.SetCameraAudioEnable(false);
						SetAudioThread(500);
					}
				}								
			}
		});
		
		talk_button.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {		
				
				
				// Toolkit.talkEnable decides whether a tap starts or stops talking.
				if(!Toolkit.talkEnable){	
				    // Without the microphone the tap only asks for it; talk starts on a tap once it is granted.
				    if (!VerifyRecordAudioPermission())
				    	return;
					ImageButton talk_button = (ImageButton) findViewById(R.id.tab_button_talk);					
					talk_button.setBackgroundResource(R.drawable.talk_on_button);
					
					int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
					NpTalkAudioFormat npAudioFormat = new NpTalkAudioFormat();
					
					// EnableTalk fills npAudioFormat with the camera's talk format, which decides
					// the recorder settings below.
					if(Toolkit.loginFromMyView){
						app_.serverManagerList.get(server_.getServerManagerIndex()).EnableTalk(streaming_handle_.GetCameraNpID(), npAudioFormat);
					}else{
						app_.serverManager.EnableTalk(streaming_handle_.GetCameraNpID(), npAudioFormat);
					} 
					
					// Bytes per sample: 16 bits gives 2, any other width is recorded as 8-bit with
					// 1.
					if(npAudioFormat.m_bitsPerSample == 16){
						audioFormat = AudioFormat.ENCODING_PCM_16BIT;
						camera_rec_buf_size_ = 2;
					}
					else{
						audioFormat = AudioFormat.ENCODING_PCM_8BIT;
						camera_rec_buf_size_ = 1;
					}
								
					int audioFormatChannel = 0;
					
					// Channel factor for the buffer size; channel counts other than 1, 2 and 4 use
					// a factor of 1.
					if(npAudioFormat.m_channels == 1){
						audioFormatChannel = AudioFormat.CHANNEL_IN_MONO;
						camera_rec_buf_size_ *= 1;
					}
					else if(npAudioFormat.m_channels == 2){
						audioFormatChannel = AudioFormat.CHANNEL_IN_STEREO;
						camera_rec_buf_size_ *= 2;
					}
					else if(npAudioFormat.m_channels == 4){
						audioFormatChannel = 204;
						camera_rec_buf_size_ *= 4;
					}
					else{
						audioFormatChannel = 1052;
						camera_rec_buf_size_ *= 1;
					}
					
					device_min_buffer_size_ =
			                AudioRecord.getMinBufferSize(npAudioFormat.m_sampleRate, 
			                                             audioFormatChannel, 
			                                             audioFormat);
							
					// Times the samples per request gives bytes per packet; 16-bit mono with 160
					// samples gives 320, and the recorder buffer is the larger of this and the
					// device minimum.
					camera_rec_buf_size_ *= npAudioFormat.m_sampleRequest;
					
					try{
						// The recorder of the last talk is let go before the next one takes the microphone.
						if (recorder_ != null)
							recorder_.release();
						recorder_ =
					        new AudioRecord(AudioSource.MIC, 
					        				npAudioFormat.m_sampleRate,
					        				audioFormatChannel,
					        				audioFormat,		        					
					        				(device_min_buffer_size_ > camera_rec_buf_size_) ? 
					        				device_min_buffer_size_ : camera_rec_buf_size_);
						
					} catch (Exception e) {
						e.printStackTrace();
					}
										
					// With an initialized recorder, talk is marked on and RecordPlayThread starts
					// sending; otherwise a failure dialog appears, naming the rate when it is not
					// one of talk_support_samplerate_ (48000 would be shown as 48000Hz), and the
					// button returns to off.
					if (recorder_ != null && recorder_.getState() == AudioRecord.STATE_INITIALIZED){
						is_recording_ = true;
						Toolkit.talkEnable = true;
						new RecordPlayThread().start();
					} 
					else{
						boolean support_talk = false;
						
						for(int i : talk_support_samplerate_){
							if(i == npAudioFormat.m_sampleRate){
								support_talk = true;
							}
						}
						
						if(!support_talk)
							ShowTalkFailDialog(npAudioFormat.m_sampleRate);
						else 
							ShowTalkFailDialog(0);
						
						ImageButton talk_button2 = (ImageButton) findViewById(R.id.tab_button_talk);					
						talk_button2.setBackgroundResource(R.drawable.talk_off_button);
					}
				}
				else{
					ImageButton talk_button2 = (ImageButton) findViewById(R.id.tab_button_talk);					
					talk_button2.setBackgroundResource(R.drawable.talk_off_button);
					// Clearing talkEnable also ends RecordPlayThread's loop; the recorder is
					// stopped and talk disabled on the server in use.
					Toolkit.talkEnable = false;
					if(recorder_ != null)
						recorder_.stop();
					if(Toolkit.loginFromMyView){
						app_.serverManagerList.get(server_.getServerManagerIndex()).DisableTalk();
					}else{
						app_.serverManager.DisableTalk();
					}
				}
			}
		});
		
		snapshot_button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();				
				Intent intent = new Intent(CameraDPTZActivity.this, SnapshotActivity.class);
				
				int screen_width; 
				int screen_height;
				// Fixed 640 × 480 request with 4 bytes per pixel, a 1,228,800 byte buffer; Crystal
				// cameras are addressed by NpIDExt, other MyView cameras by NpID, the rest by
				// camera index.
				screen_width = 640;
				screen_height = 480;											
				int buffer_size = screen_width *screen_height * 4;		
				byte[] mjpeg_snapshot_buffer = new byte[buffer_size];
				
				if(Toolkit.loginFromMyView || server_.getServerType() == ServerInfo.ServerTypeIsCrystal){
					if (server_.getServerType() == ServerInfo.ServerTypeIsCrystal){
						server_.snapshotScaleImage(streaming_handle_.GetCameraNpIDExt(), mjpeg_snapshot_buffer, screen_width, screen_height);
					}else{
						server_.snapshotScaleImage(streaming_handle_.GetCameraNpID(), mjpeg_snapshot_buffer, screen_width, screen_height);
					}
				}else{
					server_.snapshotScaleImage(camera_index_, mjpeg_snapshot_buffer, screen_width, screen_height);				
				}
				
				bundle.putInt("width", screen_width);
				bundle.putInt("height", screen_height);
				// The image goes to the snapshot screen through Toolkit, not through the bundle.
				Toolkit.setMJPEGHDImage(mjpeg_snapshot_buffer);
				
				bundle.putFloat("Scale", preview_.getScale());
				bundle.putFloat("TranslateX", preview_.getTranslateX());
				bundle.putFloat("TranslateY", preview_.getTranslateY());
				bundle.putInt("ServerIndex", server_index_);
				bundle.putInt("CameraIndex", camera_index_);
				bundle.putInt("MyViewSeverIndex", my_view_server_index_);
				
				intent.putExtras(bundle);
				
				// The live stream is set to disconnecting before the snapshot screen opens.
				streaming_handle_.SetCameraStatus(CameraStreamingHandle.CameraDisconnecting);
				CameraDPTZActivity.this.startActivityForResult(intent, REQUEST_SNAPSHOT);	
			}
		});
		
		profile_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				final ImageButton profile_button = (ImageButton) findViewById(R.id.btn_profile);
				// HD picks ORIGINAL, except on MainConsole servers where the camera's
				// original-profile flag chooses ORIGINAL or NORMAL; low quality picks LOW and,
				// except on MainConsole, also turns the handle's audio off. MyView looks the
				// camera up by NpID, others by Toolkit.cameraIndex.
				Toolkit.isHDView = !Toolkit.isHDView;											
				int profile_resource = Toolkit.isHDView ? R.drawable.profile_original : R.drawable.profile_low; 
				
				if(Toolkit.loginFromMyView){					
					if (Toolkit.isHDView) {
						if(server_.getServerType() == ServerInfo.ServerTypeIsMainConsole){
							if(server_.getOriginalProfileById(streaming_handle_.GetCameraNpID())){
								streaming_handle_.SetCameraStreamProfile(NpStreamProfile.ORIGINAL);								
							}else{		
								streaming_handle_.SetCameraStreamProfile(NpStreamProfile.NORMAL);								
							}							
						}else{
							streaming_handle_.SetCameraStreamProfile(NpStreamProfile.ORIGINAL);							
						}					
					}else{						
						streaming_handle_.SetCameraStreamProfile(NpStreamProfile.LOW);
						
						if(server_.getServerType() != ServerInfo.ServerTypeIsMainConsole){							
							streaming_handle_.SetCameraAudioEnable(false);
						}					
					}
					
				}else{					
					if(Toolkit.isHDView){
						if (server_.getServerType() == ServerInfo.ServerTypeIsMainConsole) {
							if (server_.getOriginalProfile(Toolkit.cameraIndex)) {
								streaming_handle_.SetCameraStreamProfile(NpStreamProfile.ORIGINAL);								
							} else {
								streaming_handle_.SetCameraStreamProfile(NpStreamProfile.NORMAL);								
							}
						}else{
							streaming_handle_.SetCameraStreamProfile(NpStreamProfile.ORIGINAL);							
						}
					}else{
						streaming_handle_.SetCameraStreamProfile(NpStreamProfile.LOW);						
						if(server_.getServerType() != ServerInfo.ServerTypeIsMainConsole){							
							streaming_handle_.SetCameraAudioEnable(false);
						}					
					}					
				}
				
				try {
					// The click handler pauses one second before the icon and buttons are
					// refreshed.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				profile_button.setBackgroundResource(profile_resource);
				Toolkit.changeProfile = true;			
				UpdateUI();
				
				// If audio is still enabled after the change, it is requested again for the new
				// profile.
				if(streaming_handle_.GetCameraAudioEnable()){
					audio_status_ = AUDIO_OFF;
					SetAudioThread(500);
				}
			}
		});
		
		// First row holds the layout button ids, second the layout type each one saves, 1 to 6.
		final int[][] grid_button_list = 
				{ {R.id.camear_grid_layout01, R.id.camear_grid_layout02, R.id.camear_grid_layout03, R.id.camear_grid_layout04, R.id.camear_grid_layout05, R.id.camear_grid_layout06},
				  {1, 2, 3, 4, 5, 6}							
				};
		ImageButton grid_button;	
		
		for(int i = 0; i < grid_button_list[0].length; i++){
			grid_button = (ImageButton) findViewById(grid_button_list[0][i]);
			int grid_type = grid_button_list[1][i];
			
			grid_button.setOnClickListener(new OnClickListener() {
				// Each listener keeps its own copy of the loop's layout type.
				final int type = grid_type;
				@Override
				public void onClick(View v) {
					// type 1 is the single view already shown
					if(type != 1){						
						// The chosen type is saved as the default layout for this server or
						// MyView, the camera index goes back to 0, and onBackPressed leaves the
						// screen, disconnecting the cameras.
						if(!Toolkit.loginFromMyView){
							streaming_handle_.SetCameraStatus(CameraStreamingHandle.CameraDisconnecting);
							app_.serverDefaultLayoutList.set(server_index_, String.valueOf(type));							
							app_.saveServerDefaultLayoutCfg();
						}else{
							streaming_handle_.SetCameraStatus(CameraStreamingHandle.CameraDisconnecting);
							app_.myViewDefaultLayoutList.set(my_view_server_index_, String.valueOf(type));	
							app_.saveMyViewDefaultLayoutCfg();
						}
						Toolkit.cameraIndex = 0;
						Toolkit.gotoSingleCameraByLayout = false;
						onBackPressed();
					}
				}
			});
		}
	}
	
	private void UpdateDeviceInfo(){
		// Only MainConsole, Mini and Solo servers refresh audio and PTZ info, and in MyView only
		// when that server is logged in.
		if (server_.getServerType() == ServerInfo.ServerTypeIsMainConsole || server_.getServerType() == ServerInfo.ServerTypeIsMini
				|| server_.getServerType() == ServerInfo.ServerTypeIsSolo) {
			if(Toolkit.loginFromMyView){
				if(server_.getServerLoginMyView()){
					app_.serverManagerList.get(server_.getServerManagerIndex()).UpdateAudioInfo(streaming_handle_.GetCameraNpID());
					app_.serverManagerList.get(server_.getServerManagerIndex()).UpdateDevicePTZInfo(streaming_handle_.GetCameraNpID());
					server_.updatePTZAudioInfo(app_);
				}
			}
			else{
				app_.serverManager.UpdateAudioInfo(streaming_handle_.GetCameraNpID());
				app_.serverManager.UpdateDevicePTZInfo(streaming_handle_.GetCameraNpID());
				server_.updatePTZAudioInfo(app_);
			}
		}
	}
	
	private void PreviousCamera() {
		// Stops at the first camera; there is no wrap-around.
		if (camera_index_ == 0)
			return;

		if (streaming_handle_ == null)
			return;
		
		// The old camera's audio, talk and I/O polling stop and the preview's listeners are
		// detached before the index changes.
		streaming_handle_.SetCameraAudioEnable(false);
		is_recording_ = false;
		Toolkit.talkEnable = false;
		query_io_flag_ = false;
		streaming_handle_.SetCameraStatus(CameraStreamingHandle.CameraDisconnecting);
		
		if(Toolkit.loginFromMyView){
			if(server_.getServerType() == ServerInfo.ServerTypeIsCrystal){
				server_.removeMyViewPacketListener(camera_index_, preview_, streaming_handle_.GetCameraNpIDExt());
				server_.removeMyViewCameraListener(camera_index_, preview_, streaming_handle_.GetCameraNpIDExt());
			}else{
				server_.removeMyViewPacketListener(camera_index_, preview_, streaming_handle_.GetCameraNpID());
				server_.removeMyViewCameraListener(camera_index_, preview_, streaming_handle_.GetCameraNpID());
			}
		}else{
			server_.removePacketListener(camera_index_, preview_);
			server_.removeCameraListener(camera_index_, preview_);			
		}

		// The renderer's pan is cleared and it is given no frame, dropping the old camera's
		// picture.
		gl_renderer_.setTranslation(0.0f, 0.0f, null);
		gl_renderer_.update(null);
	
		if(NuApplication.packageType == NuApplication.SEAGATE_SURVEILLANCE){
			preview_.setBackgroundColor(Color.parseColor("#EEEEEE"));
		}
		
		streaming_handle_.SetCameraStatus(CameraStreamingHandle.CameraDisconnecting);
		// The next camera starts in low quality unless SetConnectingProfileType finds its profile
		// cannot be switched.
		Toolkit.isHDView = false;
		
		camera_index_--;
		Toolkit.cameraIndex = camera_index_;
		
		if(Toolkit.loginFromMyView){
			Toolkit.getMyViewServerAndCamera(app_, my_view_server_index_, camera_index_);
			server_ = Toolkit.server;
			streaming_handle_ = Toolkit.streamingHandle;			
		}else{
			streaming_handle_ = server_.getCameraInfo(camera_index_);
		}
			
		// Without a handle for the new index the layout is not rebuilt and no listeners are
		// attached.
		if (streaming_handle_ != null) {
			PacketEvent e = new PacketEvent(null, 0, getResources().getString(R.string.msg_connecting));
			preview_.PacketReceive(streaming_handle_, e);

			if (server_.getServerType() == ServerInfo.ServerTypeIsMainConsole || server_.getServerType() == ServerInfo.ServerTypeIsMini
					|| server_.getServerType() == ServerInfo.ServerTypeIsSolo) {
				if(Toolkit.loginFromMyView && server_.getServerLoginMyView()){
					app_.serverManagerList.get(server_.getServerManagerIndex()).UpdateAudioInfo(streaming_handle_.GetCameraNpID());
					app_.serverManagerList.get(server_.getServerManagerIndex()).UpdateDevicePTZInfo(streaming_handle_.GetCameraNpID());
					server_.updatePTZAudioInfo(app_);
				}else if(!Toolkit.loginFromMyView){
					app_.serverManager.UpdateAudioInfo(streaming_handle_.GetCameraNpID());
					app_.serverManager.UpdateDevicePTZInfo(streaming_handle_.GetCameraNpID());
					server_.updatePTZAudioInfo(app_);
				}
			}
			
			// Same setup order as onResume: layout, button wiring, profile, connecting state,
			// audio and talk.
			InitActivityLayout();
			EnableOpenglUiThread();
			
			SetConnectingProfileType(streaming_handle_);						
			streaming_handle_.SetCameraStatus(CameraStreamingHandle.CameraConnecting);		
					
			CameraAudioSetting();
			CameraTalkSetting();
			
			((TextView) findViewById(R.id.dptz_camera_name)).setText(streaming_handle_.GetName());
			TextView cam_count = ((TextView) findViewById(R.id.cameracount_textview));
			
			// The preview is attached as packet and camera listener of the new camera, by NpIDExt
			// on Crystal MyView servers, by NpID for other MyView servers, by index otherwise.
			if(Toolkit.loginFromMyView){
				if(server_.getServerType() == ServerInfo.ServerTypeIsCrystal){
					server_.addMyViewPacketListener(camera_index_, preview_, streaming_handle_.GetCameraNpIDExt());
					server_.addMyViewCameraListener(camera_index_, preview_, streaming_handle_.GetCameraNpIDExt());
				}else{
					server_.addMyViewPacketListener(camera_index_, preview_, streaming_handle_.GetCameraNpID());
					server_.addMyViewCameraListener(camera_index_, preview_, streaming_handle_.GetCameraNpID());
				}
				
				cam_count.setText((camera_index_ + 1)	+ " / " + Toolkit.myViewLoginCameraCount);
			}else{
				server_.addPacketListener(camera_index_, preview_);
				server_.addCameraListener(camera_index_, preview_);			
				cam_count.setText((camera_index_ + 1)	+ " / " + server_.cameraSize());			
			}
		}
		invalidateOptionsMenu();
		UpdateUI();
		Toolkit.audioCheck = false;
	}
	
	private void NextCamera() {
		if (streaming_handle_ == null)
			return;
		
		// Stops at the last camera: the MyView camera list's last index, or the server's camera
		// count minus one.
		if(Toolkit.loginFromMyView){
			if(camera_index_ == app_.myViewServerInfoList.get(my_view_server_index_).getCameraList().size() - 1)	
			return;
		}else{
			if(camera_index_ == server_.cameraSize() - 1)			
				return;
		}
		
		// Same teardown as PreviousCamera, then the index goes up by one and the same rebuild
		// follows.
		streaming_handle_.SetCameraAudioEnable(false);
		is_recording_ = false;
		Toolkit.talkEnable = false;
		query_io_flag_ = false;
		streaming_handle_.SetCameraStatus(CameraStreamingHandle.CameraDisconnecting);
		
		if(Toolkit.loginFromMyView){			
			if(server_.getServerType() == ServerInfo.ServerTypeIsCrystal){			
				server_.removeMyViewPacketListener(camera_index_, preview_, streaming_handle_.GetCameraNpIDExt());
				server_.removeMyViewCameraListener(camera_index_, preview_, streaming_handle_.GetCameraNpIDExt());
			}else{			
				server_.removeMyViewPacketListener(camera_index_, preview_, streaming_handle_.GetCameraNpID());
				server_.removeMyViewCameraListener(camera_index_, preview_, streaming_handle_.GetCameraNpID());
			}
		}else{
			server_.removePacketListener(camera_index_, preview_);
			server_.removeCameraListener(camera_index_, preview_);			
		}
		
		gl_renderer_.setTranslation(0.0f, 0.0f, null);
		gl_renderer_.update(null);

		if(NuApplication.packageType == NuApplication.SEAGATE_SURVEILLANCE){
			preview_.setBackgroundColor(Color.parseColor("#EEEEEE"));
		}
		
		Toolkit.isHDView = false;
		
		camera_index_++;
		Toolkit.cameraIndex = camera_index_;
		
		if(Toolkit.loginFromMyView){
			Toolkit.getMyViewServerAndCamera(app_, my_view_server_index_, camera_index_);
			server_ = Toolkit.server;
			streaming_handle_ = Toolkit.streamingHandle;			
		}else{
			streaming_handle_ = server_.getCameraInfo(camera_index_);
		}
			
		if (streaming_handle_ != null) {
			PacketEvent e = new PacketEvent(null, 0, getResources().getString(R.string.msg_connecting));
			preview_.PacketReceive(streaming_handle_, e);
		
			if (server_.getServerType() == ServerInfo.ServerTypeIsMainConsole || server_.getServerType() == ServerInfo.ServerTypeIsMini
					|| server_.getServerType() == ServerInfo.ServerTypeIsSolo) {
				
				if(Toolkit.loginFromMyView && server_.getServerLoginMyView()){
					app_.serverManagerList.get(server_.getServerManagerIndex()).UpdateAudioInfo(streaming_handle_.GetCameraNpID());
					app_.serverManagerList.get(server_.getServerManagerIndex()).UpdateDevicePTZInfo(streaming_handle_.GetCameraNpID());
					server_.updatePTZAudioInfo(app_);
				}else if(!Toolkit.loginFromMyView){
					app_.serverManager.UpdateAudioInfo(streaming_handle_.GetCameraNpID());
					app_.serverManager.UpdateDevicePTZInfo(streaming_handle_.GetCameraNpID());
					server_.updatePTZAudioInfo(app_);
				}
			}
					
			InitActivityLayout();
			EnableOpenglUiThread();
			
			SetConnectingProfileType(streaming_handle_);
			streaming_handle_.SetCameraStatus(CameraStreamingHandle.CameraConnecting);
					
			CameraAudioSetting();
			CameraTalkSetting();
			
			TextView cam_count = ((TextView) findViewById(R.id.cameracount_textview));
			((TextView) findViewById(R.id.dptz_camera_name)).setText(streaming_handle_.GetName());
			
			if(Toolkit.loginFromMyView){
				if(server_.getServerType() == ServerInfo.ServerTypeIsCrystal){
					server_.addMyViewPacketListener(camera_index_, preview_, streaming_handle_.GetCameraNpIDExt());
					server_.addMyViewCameraListener(camera_index_, preview_, streaming_handle_.GetCameraNpIDExt());
				}else{
					server_.addMyViewPacketListener(camera_index_, preview_, streaming_handle_.GetCameraNpID());
					server_.addMyViewCameraListener(camera_index_, preview_, streaming_handle_.GetCameraNpID());
				}
				
				cam_count.setText((camera_index_ + 1)	+ " / " + Toolkit.myViewLoginCameraCount);
			}else{
				server_.addPacketListener(camera_index_, preview_);
				server_.addCameraListener(camera_index_, preview_);			
				cam_count.setText((camera_index_ + 1)	+ " / " + server_.cameraSize());			
			}
		}
		invalidateOptionsMenu();	
		UpdateUI();
		Toolkit.audioCheck = false;
	}
	
	private void ChangeCamera(int index) {
		// Jumps to a chosen index; used from SelectCamera, which is only offered outside MyView,
		// so listeners are attached by index.
		if (streaming_handle_ == null)
			return;

		streaming_handle_.SetCameraAudioEnable(false);
		is_recording_ = false;
		Toolkit.talkEnable = false;
		query_io_flag_ = false;
		Toolkit.isHDView = false;
		streaming_handle_.SetCameraStatus(CameraStreamingHandle.CameraDisconnecting);
		
		server_.removePacketListener(camera_index_, preview_);
		server_.removeCameraListener(camera_index_, preview_);
		
		streaming_handle_.SetCameraStatus(CameraStreamingHandle.CameraDisconnecting);		
		invalidateOptionsMenu();
		gl_renderer_.setTranslation(0.0f, 0.0f, null);
		gl_renderer_.update(null);
		
		camera_index_ = index;
		Toolkit.cameraIndex = camera_index_;
		PacketEvent e = new PacketEvent(null, 0, getResources().getString(R.string.msg_connecting));
		preview_.PacketReceive(streaming_handle_, e);
		streaming_handle_ = server_.getCameraInfo(camera_index_);
	
		if (streaming_handle_ != null) {
			if (server_.getServerType() == ServerInfo.ServerTypeIsMainConsole || server_.getServerType() == ServerInfo.ServerTypeIsMini
					|| server_.getServerType() == ServerInfo.ServerTypeIsSolo) {
				
				// Audio and PTZ info is refreshed through the app's own server manager for
				// MainConsole, Mini and Solo servers.
				app_.serverManager.UpdateAudioInfo(streaming_handle_.GetCameraNpID());
				app_.serverManager.UpdateDevicePTZInfo(streaming_handle_.GetCameraNpID());
				server_.updatePTZAudioInfo(app_);
			}
			
			InitActivityLayout();
			EnableOpenglUiThread();
			
			SetConnectingProfileType(streaming_handle_);
			streaming_handle_.SetCameraStatus(CameraStreamingHandle.CameraConnecting);
			
			CameraAudioSetting();
			CameraTalkSetting();

			TextView cam_count = ((TextView) findViewById(R.id.cameracount_textview));				
			((TextView) findViewById(R.id.dptz_camera_name)).setText(streaming_handle_.GetName());

			server_.addPacketListener(camera_index_, preview_);
			server_.addCameraListener(camera_index_, preview_);		
			cam_count.setText((camera_index_ + 1) + " / " + server_.cameraSize());
		}
		
		invalidateOptionsMenu();
		UpdateUI();
		Toolkit.audioCheck = false;
	}
	
	private void CameraAudioSetting(){
		final ImageButton audio_button = (ImageButton) findViewById(R.id.tab_button_audio);		
		boolean cam_support_audio = false;

		// Stops a SetAudioThread left from the previous camera before its next attempt.
		leave_set_audio_state_ = true;
		
		// MainConsole servers report audio support per camera, by NpID in MyView and by index
		// otherwise; every other server type is treated as supporting audio.
		if(Toolkit.loginFromMyView && server_.getServerType() == ServerInfo.ServerTypeIsMainConsole) cam_support_audio = server_.getCamSupportAudioById(streaming_handle_.GetCameraNpID());		
		else if(server_.getServerType() == ServerInfo.ServerTypeIsMainConsole) cam_support_audio = server_.getCamSupportAudio(camera_index_);
		
		
		if ((cam_support_audio && server_.getServerType() == ServerInfo.ServerTypeIsMainConsole) || (server_.getServerType() != ServerInfo.ServerTypeIsMainConsole)) {
			camera_audio_support_ = true;			
			audio_button.setBackgroundResource(R.drawable.audio_off_button);
			audio_status_ = AUDIO_OFF;
			audio_button.setEnabled(true);
		}else{
			audio_button.setBackgroundResource(R.drawable.audio_disable_disable);
			audio_status_ = AUDIO_DISABLE;
			camera_audio_support_ = false;
			audio_button.setEnabled(false);
		}
	}
		
	private void CameraTalkSetting(){
		final ImageButton talk_button = (ImageButton) findViewById(R.id.tab_button_talk);	

		// Talk is only possible on MainConsole, Solo and Mini servers whose device capability
		// includes talk; the icon follows Toolkit.talkEnable, and every other server gets a
		// disabled button.
		if(server_.getServerType() == ServerInfo.ServerTypeIsMainConsole || server_.getServerType() == ServerInfo.ServerTypeIsSolo || server_.getServerType() == ServerInfo.ServerTypeIsMini){
			NpDeviceCapability DeviceCapability = new NpDeviceCapability();
			boolean talk_support = false;
			
			if(Toolkit.loginFromMyView){
				
				app_.serverManagerList.get(server_.getServerManagerIndex()).GetDeviceCapability(streaming_handle_.GetCameraNpID(), DeviceCapability);
			}else{
				app_.serverManager.GetDeviceCapability(streaming_handle_.GetCameraNpID(), DeviceCapability);
			}
			
			// capability 2: talk audio
			talk_support = DeviceCapability.IsSupported(NpDeviceCapability.Device_Capability_Talk);
			
			if(talk_support){
				if(Toolkit.talkEnable){
					talk_button.setBackgroundResource(R.drawable.talk_on_button);
					talk_button.setEnabled(true);
				}else{
					talk_button.setBackgroundResource(R.drawable.talk_off_button);
					talk_button.setEnabled(true);
				}
			}
			else{
				talk_button.setBackgroundResource(R.drawable.talk_disable_button);
				talk_button.setEnabled(false);
			}
			
		}
		else{
			talk_button.setBackgroundResource(R.drawable.talk_disable_button);
			talk_button.setEnabled(false);
		}		

	}

	private void SetConnectingProfileType(CameraStreamingHandle this_streaming_handle){

		boolean original_profile_enabled = true;
		
		
		if(server_.getServerType() == ServerInfo.ServerTypeIsCrystal){
			// IDs are copied into new objects of the types the profile lookup takes.
			NpIDExtSerializable cam_id_ext = new NpIDExtSerializable();
			cam_id_ext.localID = this_streaming_handle.GetCameraNpIDExt().localID;
			cam_id_ext.centralID = this_streaming_handle.GetCameraNpIDExt().centralID;
			
			original_profile_enabled = server_.getCamSupportProfileByIdExt(cam_id_ext);
		}else{
			NpID cam_id = new NpID();
			cam_id.localID = this_streaming_handle.GetCameraNpID().localID;
			cam_id.centralID = this_streaming_handle.GetCameraNpID().centralID;
			
			original_profile_enabled = server_.getCamSupportProfileById(cam_id);
		}
		
		// A camera whose profile cannot be switched is forced to ORIGINAL with isHDView true and a
		// disabled profile button.
		if (!original_profile_enabled) {
			Toolkit.isHDView = true;
			ImageButton profile_btn = (ImageButton) findViewById(R.id.btn_profile);
		
			profile_btn.setBackgroundResource(R.drawable.profile_original_disable);
			profile_btn.setEnabled(false);
			this_streaming_handle.SetCameraStreamProfile(NpStreamProfile.ORIGINAL);
		
		} else {

			// Otherwise the profile follows isHDView by the same rules as the profile button, and
			// the button stays enabled.
			if (Toolkit.isHDView) {

				if (server_.getServerType() == ServerInfo.ServerTypeIsMainConsole) {
					if(Toolkit.loginFromMyView){
						if(server_.getOriginalProfileById(this_streaming_handle.GetCameraNpID())){
							this_streaming_handle.SetCameraStreamProfile(NpStreamProfile.ORIGINAL);														
						}else{						
							this_streaming_handle.SetCameraStreamProfile(NpStreamProfile.NORMAL);							
						}
					}else{
						if (server_.getOriginalProfile(Toolkit.cameraIndex)) {
							this_streaming_handle.SetCameraStreamProfile(NpStreamProfile.ORIGINAL);
						} else {
							this_streaming_handle.SetCameraStreamProfile(NpStreamProfile.NORMAL);
						}
					}
					
				}else{
					this_streaming_handle.SetCameraStreamProfile(NpStreamProfile.ORIGINAL);
				}
				
			} else {				
				this_streaming_handle.SetCameraStreamProfile(NpStreamProfile.LOW);				
			}			
			
			ImageButton profile_btn = (ImageButton) findViewById(R.id.btn_profile);
			profile_btn.setBackgroundResource(Toolkit.isHDView ? R.drawable.profile_original : R.drawable.profile_low);
			profile_btn.setEnabled(true);	
		}
	}

	private void SetAudioThread(final int reset_time) {
		new Thread(new Runnable() {
			public void run() {
				// Tries until one server call succeeds or leave_set_audio_state_ is set, waiting
				// reset_time ms (200 when it is 0) before each try. One success flips
				// audio_status_ and ends the loop. In AUDIO_DISABLE neither call is made, so ret
				// stays -1 and only the leave flag ends it.
				int ret = -1;
				set_audio_in_progress_ = true;
					
				while (ret != NpDefine.RESULT_OK && leave_set_audio_state_ == false) {
					
					if (reset_time != 0) {
						try {
							Thread.sleep(reset_time);							
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					else{
						if(ret != NpDefine.RESULT_OK){
							try {
								Thread.sleep(200);							
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					
					// only switch audio once the camera is playing
					if (streaming_handle_.GetCameraStatus() != CameraStreamingHandle.CameraConnected) {
						continue;
					}

					if (audio_status_ == AUDIO_OFF) {
						if (server_.getServerType() == ServerInfo.ServerTypeIsCrystal) {
							ret = server_.getLiveViewPlayer().SetAudioOn(streaming_handle_.GetCameraNpIDExt());
						}else{
							ret = server_.getLiveViewPlayer().SetAudioOn(streaming_handle_.GetCameraNpID());
						}

						if (ret == NpDefine.RESULT_OK) {
							audio_status_ = AUDIO_ON;
						}
					}
					else if (audio_status_ == AUDIO_ON) {
							// Turning audio off needs no camera ID.
							ret = server_.getLiveViewPlayer().SetAudioOff();
							if (ret == NpDefine.RESULT_OK) {
								audio_status_ = AUDIO_OFF;
							}
					}

				}

				// The in-progress flag is held 100 ms longer, so the audio button stays blocked a
				// little after the switch.
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				set_audio_in_progress_ = false;
			}
		}).start();
	}

	private void SelectCamera() {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle("Change camera to");
		
		final ArrayAdapter<String> adp = new ArrayAdapter<String>(this ,
				android.R.layout.select_dialog_singlechoice);

		// Lists every camera of the server by name; the dialog position is the camera index.
		for (int i = 0; i < server_.getCameraStreamingHandleVector().size(); i++)
			adp.add(server_.getCameraStreamingHandleVector().get(i).GetName());

		b.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		b.setAdapter(adp, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		        // Choosing the camera already shown does nothing.
		        if( which != Toolkit.cameraIndex){
		        	ChangeCamera(which);
		        }
		    }
		});						
		b.show();
	}

	/**
	 * Background poller that refreshes DI and DO states every 3 seconds while query_io_flag_ is
	 * true. A button icon is only updated when the reported state differs from the cached one.
	 * Buttons are looked up by device index, which matches the pinId passed by the dialog.
	 */
	private void UpdateIO() {

		query_io_thread_ = new Thread(new Runnable() {
			@Override
			public void run() {
				
				Vector<NpSubDevice> dgInput = null;
				Vector<NpSubDevice> dgOutput = null;
				Vector<NpSubDeviceExt> dgInputExt = null;
				Vector<NpSubDeviceExt> dgOutputExt = null;
				
				NpSubDeviceExt input_dev_ext = null;
				NpSubDevice input_dev = null;
				NpSubDeviceExt output_dev_ext = null;
				NpSubDevice output_dev = null;
				
				// Device lists are read once when the thread starts; only the list for the
				// server's ID type is filled.
				if(server_.getServerType() == ServerInfo.ServerTypeIsCrystal){
					dgInputExt = server_.getCameraIOInputDevice(streaming_handle_.GetCameraNpIDExt());
					dgOutputExt = server_.getCameraIOOutputDevice(streaming_handle_.GetCameraNpIDExt());
				}
				else{
					dgInput = server_.getCameraIOInputDevice(streaming_handle_.GetCameraNpID());
					dgOutput = server_.getCameraIOOutputDevice(streaming_handle_.GetCameraNpID());
				}
			
				// query_io_flag_ is static and is cleared on back press, on home and on every
				// camera change, which ends this loop.
				while (query_io_flag_) {
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
	
					for (int i = 0; i < (server_.getServerType() == ServerInfo.ServerTypeIsCrystal? dgInputExt.size() : dgInput.size()) && query_io_flag_; i++) {
					
						if(server_.getServerType() == ServerInfo.ServerTypeIsCrystal){
							input_dev_ext = dgInputExt.get(i);
						}else{
							input_dev = dgInput.get(i);
						}
						
						// Null when no dialog has built a row at this index; such entries are
						// skipped.
						final ImageButton inputImageButton = input_pinid_btn_.get(i);
	
						if(inputImageButton != null){
							if(server_.getServerType() == ServerInfo.ServerTypeIsCrystal){
								if(Toolkit.loginFromMyView){
									app_.serverManagerList.get(server_.getServerManagerIndex()).GetDIOStatus(input_dev_ext.id, io_status_);
								}else{
									app_.serverManager.GetDIOStatus(input_dev_ext.id, io_status_);
								}
							}else{
								if(Toolkit.loginFromMyView){
									app_.serverManagerList.get(server_.getServerManagerIndex()).GetDIOStatus(input_dev.id, io_status_);
								}else{
									app_.serverManager.GetDIOStatus(input_dev.id, io_status_);
								}
							}							
							
							boolean is_on_status_change = input_pinid_status_.get(i);
	
							// Input icons are redrawn only when the state differs from the cached
							// one, and the status call's result is not checked for inputs.
							if (is_on_status_change != io_status_.m_is_on) {
								UpdateInputInfoToMap(i, io_status_.m_is_on);
								SetIoButtonResource(io_status_.m_is_on, inputImageButton);
							}
						}
					}
					
					// Stops between the input and output passes when the flag was cleared
					// meanwhile.
					if (!query_io_flag_)
						break;
	
					for (int i = 0; i < (server_.getServerType() == ServerInfo.ServerTypeIsCrystal? dgOutputExt.size() : dgOutput.size()) && query_io_flag_; i++) {
						if(server_.getServerType() == ServerInfo.ServerTypeIsCrystal){
							output_dev_ext = dgOutputExt.get(i);
						}else{
							output_dev = dgOutput.get(i);
						}
												
						final ImageButton outputImageButton = output_pinid_btn_.get(i);
						
						if(outputImageButton != null){
							boolean is_on_status_change = output_pinid_status_.get(i);
							int ret = -1;
							
							if(server_.getServerType() == ServerInfo.ServerTypeIsCrystal){
								if(Toolkit.loginFromMyView){
									ret = app_.serverManagerList.get(server_.getServerManagerIndex()).GetDIOStatus(output_dev_ext.id, io_status_);
								}else{
									ret = app_.serverManager.GetDIOStatus(output_dev_ext.id, io_status_);
								}
							}else{
								if(Toolkit.loginFromMyView){
									ret = app_.serverManagerList.get(server_.getServerManagerIndex()).GetDIOStatus(output_dev.id, io_status_);
								}else{
									ret = app_.serverManager.GetDIOStatus(output_dev.id, io_status_);
								}
							}
							// Output states count only when the status call returns RESULT_OK.
							if (ret == NpDefine.RESULT_OK) {
								if (is_on_status_change != io_status_.m_is_on) {
									UpdateOutputInfoToMap(i, io_status_.m_is_on);
									SetIoButtonResource(io_status_.m_is_on, outputImageButton);
								}
							}
						}
					}
				}
			}
		});

		query_io_thread_.start();
	}

	@SuppressWarnings("deprecation")
	private void AddDiView(final Dialog dialog, NpSubDevice dgInput, NpSubDeviceExt dgInputExt, int pinId) {

		// Each call inflates one row into the dialog's list; the last child is the row just added.
		ViewGroup ll = (ViewGroup) dialog.findViewById(R.id.diLinearLayout01);
		ll.setMinimumHeight(25);
		LayoutInflater.from(this).inflate(R.layout.dilayout, ll);
		View childView = ll.getChildAt(ll.getChildCount() - 1);
		TextView tv = (TextView) childView.findViewById(R.id.diontextView1);
		ImageButton btn = (ImageButton) childView.findViewById(R.id.dionimageView1);
		btn.setBackgroundDrawable(null);

		Display d = dialog.getWindow().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		d.getSize(size);
		tv.setWidth(size.x - io_width_);
		tv.setEllipsize(TextUtils.TruncateAt.END);
		tv.setSingleLine();
	
		if(server_.getServerType() == ServerInfo.ServerTypeIsCrystal){
			tv.setText(dgInputExt.name);
			if(Toolkit.loginFromMyView){
				app_.serverManagerList.get(server_.getServerManagerIndex()).GetDIOStatus(dgInputExt.id, io_status_);
			}else{
				app_.serverManager.GetDIOStatus(dgInputExt.id, io_status_);
			}
		}else{
			tv.setText(dgInput.name);
			if(Toolkit.loginFromMyView){
				app_.serverManagerList.get(server_.getServerManagerIndex()).GetDIOStatus(dgInput.id, io_status_);
			}else{
				app_.serverManager.GetDIOStatus(dgInput.id, io_status_);
			}
		}

		// Initial icon from the status just read; the button and state are stored at pinId so the
		// poller can update this row.
		SetImgBtnResources(io_status_.m_is_on, btn);
		AddLine(ll);
		AddInputInfoToMap(pinId, btn, io_status_.m_is_on);
	}

	@SuppressWarnings("deprecation")
	private void AddDoView(final Dialog dialog, final NpSubDevice dgOutput, final NpSubDeviceExt dgOutputExt, int pinId) {

		// Builds one DO row like AddDiView, with a click handler that switches the output.
		ViewGroup ll = (ViewGroup) dialog.findViewById(R.id.doLinearLayout01);
		LayoutInflater.from(this).inflate(R.layout.dolayout, ll);
		View childView = ll.getChildAt(ll.getChildCount() - 1);

		TextView tv = (TextView) childView.findViewById(R.id.dotextView);
		final ImageButton btn = (ImageButton) childView.findViewById(R.id.doImageButton);
		btn.setBackgroundDrawable(null);

		Display d = dialog.getWindow().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		d.getSize(size);
		tv.setWidth(size.x - io_width_);
		tv.setEllipsize(TextUtils.TruncateAt.END);
		tv.setSingleLine();

		if(server_.getServerType() == ServerInfo.ServerTypeIsCrystal){
			tv.setText(dgOutputExt.name);
			if(Toolkit.loginFromMyView){
				app_.serverManagerList.get(server_.getServerManagerIndex()).GetDIOStatus(dgOutputExt.id, io_status_);
			}else{
				app_.serverManager.GetDIOStatus(dgOutputExt.id, io_status_);
			}
		}else{
			tv.setText(dgOutput.name);
			if(Toolkit.loginFromMyView){
				app_.serverManagerList.get(server_.getServerManagerIndex()).GetDIOStatus(dgOutput.id, io_status_);
			}else{
				app_.serverManager.GetDIOStatus(dgOutput.id, io_status_);
			}
		}
		
		
		AddLine(ll);
		SetImgBtnResources(io_status_.m_is_on, btn);
		AddOutputInfoToMap(pinId, btn, io_status_.m_is_on);
		final int index = pinId;

		btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Clicks without I/O privilege for this device do nothing.
				boolean privilege = (server_.getServerType() == ServerInfo.ServerTypeIsCrystal? server_.getIOPrivilege(dgOutputExt.id) : server_.getIOPrivilege(dgOutput.id));
				
				if(privilege){
					server_.isDoClicked = true;
					// A status of its own: the poll thread writes io_status_ meanwhile.
					NpDIOStatus status = new NpDIOStatus();

					if(server_.getServerType() == ServerInfo.ServerTypeIsCrystal){
						if(Toolkit.loginFromMyView){
							app_.serverManagerList.get(server_.getServerManagerIndex()).GetDIOStatus(dgOutputExt.id, status);
						}else{
							app_.serverManager.GetDIOStatus(dgOutputExt.id, status);
						}
					}else{
						if(Toolkit.loginFromMyView){
							app_.serverManagerList.get(server_.getServerManagerIndex()).GetDIOStatus(dgOutput.id, status);
						}else{
							app_.serverManager.GetDIOStatus(dgOutput.id, status);
						}
					}
						
					// The icon shows the new state at once, before the control call.
					SetImgBtnResources(!status.m_is_on, btn);
					
					if(server_.getServerType() == ServerInfo.ServerTypeIsCrystal){
						// An output that is on gets 0, one that is off gets 1; the cache is set to
						// the requested state, so the poller redraws only if the server later
						// reports something else.
						if(status.m_is_on){
							if(Toolkit.loginFromMyView){
								app_.serverManagerList.get(server_.getServerManagerIndex()).ControlDigitalOutput(dgOutputExt.id, 0);
							}else{
								app_.serverManager.ControlDigitalOutput(dgOutputExt.id, 0);
							}
							
							UpdateOutputInfoToMap(index, false);
						}else{
							if(Toolkit.loginFromMyView){
								app_.serverManagerList.get(server_.getServerManagerIndex()).ControlDigitalOutput(dgOutputExt.id, 1);
							}else{
								app_.serverManager.ControlDigitalOutput(dgOutputExt.id, 1);
							}
							
							UpdateOutputInfoToMap(index, true);
						}
					}else{
						if(status.m_is_on){
							if(Toolkit.loginFromMyView){
								app_.serverManagerList.get(server_.getServerManagerIndex()).ControlDigitalOutput(dgOutput.id, 0);
							}else{
								app_.serverManager.ControlDigitalOutput(dgOutput.id, 0);
							}
							
							UpdateOutputInfoToMap(index, false);
						}else{
							if(Toolkit.loginFromMyView){
								app_.serverManagerList.get(server_.getServerManagerIndex()).ControlDigitalOutput(dgOutput.id, 1);
							}else{
								app_.serverManager.ControlDigitalOutput(dgOutput.id, 1);
							}
							
							UpdateOutputInfoToMap(index, true);
						}
					}
				} 
			}
		});
	}
	
	private void UpdateInputInfoToMap(int index, boolean is_on){
		// Replaces the cached state of one row.
		input_pinid_status_.delete(index);
		input_pinid_status_.put(index, is_on);
	}
	
	private void UpdateOutputInfoToMap(int index, boolean is_on){
		output_pinid_status_.delete(index);
		output_pinid_status_.put(index, is_on);
	}

	/**
	 * Records the row's button and starting state under the same index used by UpdateIO.
	 */
	private void AddInputInfoToMap(int index, ImageButton btn, boolean is_on) {
		input_pinid_btn_.put(index, btn);
		input_pinid_status_.put(index, is_on);
	}

	private void AddOutputInfoToMap(int index, ImageButton btn, boolean is_on) {
		output_pinid_btn_.put(index, btn);
		output_pinid_status_.put(index, is_on);
	}

	private void AddButton(final Dialog dialog, ViewGroup vg, String text, final int response) {
		Button btn = new Button(this);
		btn.setText(text);

		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// DI or DO opens the matching dialog as a new fragment; every button dismisses the
				// dialog it sits in.
				if (response == DIALOG_DI || response == DIALOG_DO) {
					MyAlertDialogFragment myAlertDialogFragment = MyAlertDialogFragment.newInstance(response, CameraDPTZActivity.this);
					myAlertDialogFragment.show(getFragmentManager(), "dialog");
				}		
				dialog.dismiss();
			}
		});
		vg.addView(btn);
	}
	
	/**
	 * One-pixel black divider under a row.
	 */
	private void AddLine(ViewGroup vg){
		View v = new View(this);
		v.setBackgroundColor(Color.BLACK);
		v.setMinimumHeight(1);
		vg.addView(v);		
	}
	
	private void SetImgBtnResources(boolean is_on, ImageButton btn){
		if(is_on){
			btn.setImageResource(R.drawable.deviceon);
			
		}else{
			btn.setImageResource(R.drawable.deviceoff);
		}
	}
	
	/**
	 * Same icons as SetImgBtnResources but posted to the UI thread, because the poll thread calls
	 * it.
	 */
	private void SetIoButtonResource(boolean is_io_button_on, final ImageButton io_button) {	
		if(is_io_button_on){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					
					io_button.setImageResource(R.drawable.deviceon);
					
				}
			});
		}else{
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					
					io_button.setImageResource(R.drawable.deviceoff);					
					
				}
			});			
		}
	}	
	
	private class RecordPlayThread extends Thread {

		public void run() {
			try {
				
				// Each read fills camera_rec_buf_size_ bytes and sends them as one packet; the
				// loop ends when talk is turned off, is_recording_ is cleared, or a send fails.
				byte[] buffer = new byte[camera_rec_buf_size_];	
				recorder_.startRecording();

 				while (is_recording_ && Toolkit.talkEnable) {
					recorder_.read(buffer, 0, buffer.length);					
					
					int ret = 0;
					if(Toolkit.loginFromMyView){
						ret = app_.serverManagerList.get(server_.getServerManagerIndex()).SendAudioPacket(buffer, camera_rec_buf_size_);
					}else{
						ret = app_.serverManager.SendAudioPacket(buffer, camera_rec_buf_size_);						
					}					
					if(ret != NpDefine.RESULT_OK) is_recording_ = false;
				}
				
				// After the loop the recorder stops, talk is disabled on the server in use and the
				// talk button shows off; any Throwable ends the thread silently.
				recorder_.stop();
				
				if(Toolkit.loginFromMyView){
					app_.serverManagerList.get(server_.getServerManagerIndex()).DisableTalk();
				}else{
					app_.serverManager.DisableTalk();	
				}								
				
				is_recording_ = false;					
				ImageButton talk_button_off = (ImageButton) findViewById(R.id.tab_button_talk);					
				talk_button_off.setBackgroundResource(R.drawable.talk_off_button);
				
			} catch (Throwable t) {
			}
		}
	}
	
	private void ShowTalkFailDialog(int sample_rate){
		String msg = getResources().getString(R.string.msg_talk_init_fail_alert);
		
		// A rate of 0 gives the plain message; any other rate is appended, e.g. " - 48000Hz".
		if(sample_rate != 0)
			msg += " - " + sample_rate + "Hz";
			
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(R.string.msg_warning);
	    builder.setIcon(0);					    			
	    builder.setMessage(msg);
	     
	    builder.setPositiveButton(R.string.msg_ok,
		    	       new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {

		    	 }
	        });	
   		
   	   builder.show();
	}
	
	private void ResetHideTimer(){
		((TextView) findViewById(R.id.dptz_textview)).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.dptz_camera_name)).setVisibility(View.VISIBLE);
		((LinearLayout) findViewById(R.id.camera_dptz_toolbar_layout)).setVisibility(View.VISIBLE);
		((HorizontalScrollView) findViewById(R.id.camera_dptz_scroll_view)).setVisibility(View.VISIBLE);
		((LinearLayout) findViewById(R.id.camera_layout)).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.camera_dptz_toolbar_left)).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.camera_dptz_toolbar_right)).setVisibility(View.VISIBLE);
		
		TextView cameracount_textview = ((TextView) findViewById(R.id.cameracount_textview));
		getSupportActionBar().show();
		cameracount_textview.setVisibility(View.VISIBLE);
		
		// Removing first leaves one pending hide, 2 seconds after the latest call.
		handler_.removeCallbacks(hide_ui_timer_);
 		handler_.postDelayed(hide_ui_timer_, 2000L);
	}	
	
	@Override
	public void PacketReceive(CameraStreamingHandle streaming_handle, PacketEvent event) {
	
	}
	
	public static class MyAlertDialogFragment extends DialogFragment {
		
        /**
         * The activity whose server, handle and helper methods build the dialog rows.
         */
        private CameraDPTZActivity camera_dptz_activity_;
        
        /**
         * onCreateDialog takes the activity from the fragment's host again, so a fragment
         * recreated by the system has it too.
         */
        public static MyAlertDialogFragment newInstance(int id, CameraDPTZActivity camera_dptz) {
            MyAlertDialogFragment frag = new MyAlertDialogFragment();
            frag.camera_dptz_activity_ = camera_dptz;
            Bundle args = new Bundle();
            args.putInt("id", id);
            frag.setArguments(args);
            return frag;
        }
        
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
        	
        	// Reads the host activity here, so a fragment recreated by the system finds the
        	// activity through getActivity.
        	camera_dptz_activity_ = (CameraDPTZActivity) getActivity();
        	Dialog dialog = new Dialog(camera_dptz_activity_);
            // DIALOG_DI and DIALOG_DO build matching dialogs; any other id returns an empty
            // dialog.
            int id = getArguments().getInt("id");
            
            Vector<NpSubDevice> dgInput;
    		Vector<NpSubDevice> dgOutput;
    		Vector<NpSubDeviceExt> dgInputExt;
    		Vector<NpSubDeviceExt> dgOutputExt;
    		
            switch (id) {
            case DIALOG_DI:
            	
            	dialog.setContentView(R.layout.didialog);
            	dialog.setTitle(R.string.msg_di_title);	
            	
            	// The switch and cancel buttons are added before the device rows, so they sit at
            	// the top of the list.
            	ViewGroup diVg = (ViewGroup) dialog.findViewById(R.id.diLinearLayout01);
            	            	
            	camera_dptz_activity_.AddButton(dialog, diVg, getResources().getString(R.string.msg_to_do), DIALOG_DO);
            	// any other value only closes the dialog
            	camera_dptz_activity_.AddButton(dialog, diVg, getResources().getString(R.string.msg_cancel), 3);
            	
            	if(camera_dptz_activity_.server_.getServerType() == ServerInfo.ServerTypeIsCrystal){
            		dgInputExt = camera_dptz_activity_.server_.getCameraIOInputDevice(camera_dptz_activity_.streaming_handle_.GetCameraNpIDExt());
            		for (int i = 0; i < dgInputExt.size(); i++) {
            			camera_dptz_activity_.AddDiView(dialog, null, dgInputExt.get(i), i);
            		}
            	}else{
            		dgInput = camera_dptz_activity_.server_.getCameraIOInputDevice(camera_dptz_activity_.streaming_handle_.GetCameraNpID());
            		for (int i = 0; i < dgInput.size(); i++) {
            			camera_dptz_activity_.AddDiView(dialog, dgInput.get(i), null, i);
            		}
            	}	
            	            	
            	// The poller keeps running after the dialog closes, until query_io_flag_ is
            	// cleared by back press, home or a camera change.
            	if (!query_io_flag_) {
            		query_io_flag_ = true;
            		camera_dptz_activity_.UpdateIO();            		
            	}
            	
                break;
            case DIALOG_DO:
            	
            	// Mirror of the DI case with output rows, whose buttons can switch outputs.
            	dialog.setContentView(R.layout.dodialog);
            	dialog.setTitle(R.string.msg_do_title);
            	
            	ViewGroup doVg = (ViewGroup) dialog.findViewById(R.id.doLinearLayout01);
            	
            	camera_dptz_activity_.AddButton(dialog, doVg, getResources().getString(R.string.msg_to_di), DIALOG_DI);
            	camera_dptz_activity_.AddButton(dialog, doVg, getResources().getString(R.string.msg_cancel), 3);
            	
            	if(camera_dptz_activity_.server_.getServerType() == ServerInfo.ServerTypeIsCrystal){
            		
            		dgOutputExt = camera_dptz_activity_.server_.getCameraIOOutputDevice(camera_dptz_activity_.streaming_handle_.GetCameraNpIDExt());
            		for (int i = 0; i < dgOutputExt.size(); i++) {
            			camera_dptz_activity_.AddDoView(dialog, null, dgOutputExt.get(i), i);
            		}
            		
            	}else{
            		dgOutput = camera_dptz_activity_.server_.getCameraIOOutputDevice(camera_dptz_activity_.streaming_handle_.GetCameraNpID());
            		for (int i = 0; i < dgOutput.size(); i++) {
            			camera_dptz_activity_.AddDoView(dialog, dgOutput.get(i), null, i);
            		}
            	}
            	            	
            	if (!query_io_flag_) {
            		query_io_flag_ = true;
            		camera_dptz_activity_.UpdateIO();            		
            	}
            	
                break;
            }
            
            return dialog;
        }
    }
	
	public boolean VerifyRecordAudioPermission() {
	    // Ask for the microphone permission if it is not granted yet; true when it is granted
	    int RECORD_AUDIO_permission;
	    
	    try{
			// If the check throws, the exception is logged and the permission is treated as
			// granted.
			RECORD_AUDIO_permission = ActivityCompat.checkSelfPermission(CameraDPTZActivity.this, Manifest.permission.RECORD_AUDIO);
					      
		    if (RECORD_AUDIO_permission != PackageManager.PERMISSION_GRANTED) {
		        // We don't have permission so prompt the user
		        ActivityCompat.requestPermissions(CameraDPTZActivity.this, PERMISSIONS_RECORD_AUDIO, REQUEST_PERMISSION );
		        return false;
		    }
	    }catch(Exception e){
	    	e.printStackTrace();
	    }
	    return true;
	}
}
