/*
 * Shows a paged grid of live camera tiles, either for one logged-in server or for a "my view" that
 * mixes cameras from several servers, and opens the single-camera activity when a tile is tapped
 * or when the stored layout is one camera. onCreate reads the launching extras, builds the layout
 * and may jump straight to the camera view; onResume rebuilds the layout and binds camera streams
 * to grid slots every time the activity returns. Touch handling turns swipes into page changes and
 * taps into opening a camera; in my view, a held press becomes drag-and-drop reordering that swaps
 * entries in the application's parallel lists. The options menu opens digital input/output
 * dialogs, whose pin states a background thread polls while a static flag stays set, and it
 * toggles push registration through FCM or the XG push library. Much state is shared through
 * static Toolkit fields and the NuApplication lists, so the index fields must be set before the
 * layout is built.
 */
package com.ralleto.platform.android.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.ralleto.liveviewer.RemoteServer;
import com.ralleto.liveviewer.ds.NpIDExtSerializable;
import com.ralleto.liveviewer.ds.ServerInfo;
import com.ralleto.platform.BaseActivity;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.platform.android.R;
import com.ralleto.platform.android.widget.CameraLayout;
import com.ralleto.sdk.NpDIOStatus;
import com.ralleto.sdk.NpDefine;
import com.ralleto.sdk.NpID;
import com.ralleto.sdk.NpIDExt;
import com.ralleto.sdk.NpServerList;
import com.ralleto.sdk.NpSubDevice;
import com.ralleto.sdk.NpSubDeviceExt;
import com.ralleto.util.SystemTool;
import com.ralleto.util.Toolkit;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

/**
 * Keeps indices into app_.serverList, the recording-server list and the layout and my-view lists.
 * They are set once from the intent extras in onCreate and then read by almost every method, so
 * they must stay consistent with those shared lists.
 */
public class CameraListActivity extends BaseActivity {

	/**
	 * Application object holding the server list, the my-view lists and the layout lists that this
	 * activity reads and rewrites in place. Other activities see the same lists.
	 */
	private NuApplication app_;

	/**
	 * Grid view found again after every setContentView in InitActivityLayout. Each resume replaces
	 * the view tree, so a reference kept from before a resume points at a view that is no longer
	 * shown.
	 */
	private CameraLayout camera_grid_;
	/**
	 * Finger position of the last down event. During a drag it also follows each move event to
	 * place the floating thumbnail. onDestroy saves it into the intent and InitActivityLayout
	 * reads it back.
	 */
	private float touch_down_x_;
	private float touch_down_y_;
	/**
	 * Server whose cameras, I/O devices and push settings this screen uses. In my view it is still
	 * the single entry chosen by the extras.
	 */
	private RemoteServer server_;
	/**
	 * Set to one tenth of the display width. For example, a 1080 px wide screen gives 108 px,
	 * which is handed to Toolkit.getDirection as the swipe threshold.
	 */
	private int page_sensitive_;// when touch event up compare the distance
								// between down and up against this value then
								// decide to change page or not
	private static final int REQUEST_CAMERA_VIEW = 1;
	/**
	 * Main-thread handler used only to schedule and cancel long_pressed_.
	 */
	private final Handler handler_ = new Handler();
	/**
	 * Posted 1000 ms after a down event in my view. If the finger is still down when it runs,
	 * long_press_ turns on and later move events drag a camera. The up handler removes it, so a
	 * short tap never sets the flag.
	 */
	private Runnable long_pressed_ = new Runnable() {
		public void run() {
			long_press_ = true;
		}
	};
	/**
	 * Maps a pin's position in the server's input (or output) device list to the status button in
	 * the open dialog. Keys are list positions, not device ids, and the poll thread reads these
	 * maps from its own thread.
	 */
	private SparseArray<ImageButton> input_map_pinid_btn_ = new SparseArray<ImageButton>();
	private SparseArray<ImageButton> output_map_pinid_btn_ = new SparseArray<ImageButton>();
	/**
	 * Last on/off state drawn for each pin position. The poll thread redraws a button only when a
	 * fresh reading differs from this value.
	 */
	private SparseBooleanArray input_map_pinid_status_ = new SparseBooleanArray();
	private SparseBooleanArray output_map_pinid_status_ = new SparseBooleanArray();

	private Thread query_io_thread_;
	/**
	 * Static, so it is shared by every instance of the activity and by the dialog fragment. The
	 * fragment sets it before starting a poll thread and only starts one when it is false. onStop
	 * and the dialog's cancel button clear it, which ends the loop in UpdateIO.
	 */
	private static boolean query_io_flag_ = false;
	/**
	 * Output parameter reused by every GetDIOStatus call. It is written both on the UI thread
	 * while dialog rows are built and by the poll thread.
	 */
	private NpDIOStatus io_status_ = new NpDIOStatus();

	private AsyncTask<Void, Void, Void> register_task_;
	/**
	 * Latest push token. It is written from background threads by the menu toggle, the FCM task
	 * path and the XG registration thread.
	 */
	private String reg_id_ = null;

	/**
	 * The two dialog ids select the input or output dialog in the fragment and in AddButton. Any
	 * other value, such as BUTTON_CANCEL, makes the button stop polling.
	 */
	private static final int DIALOG_DI = 1;
	private static final int DIALOG_DO = 2;
	private static final int BUTTON_CANCEL = 3;
	/**
	 * Pixels taken off the display width for each pin name, leaving room for the status button in
	 * the same row.
	 */
	private final int io_width_ = 55;

	/**
	 * One-based camera index from the extras; a value above zero means "open this camera at once".
	 * The first onResume resets it to -1, so later resumes set up the grid normally.
	 */
	private int go_live_camera_index_ = -1;
	/**
	 * Index of the recording server. When the extra holds -1, onCreate replaces it with the
	 * manage-server index. For one server type it indexes the server manager's recording-server
	 * list rather than app_.serverList.
	 */
	private int server_index_ = 0;
	/**
	 * Index into the my-view lists: server info, camera names, user names and default layouts.
	 */
	private int my_view_server_index_ = 0;
	private int manage_server_index_ = 0;
	/**
	 * Floating thumbnail shown while dragging. It is created on the first move of a drag, removed
	 * and re-added on each later move, and dropped on the up event.
	 */
	private ImageView myimage_view_ = null;
	private boolean long_press_ = false;
	/**
	 * Measured when the thumbnail is first built. The right-edge page flip compares against it.
	 */
	private int screen_width_ = 0;
	/**
	 * Set after a successful drag swap. Back and home then go through ExitMyView so the user can
	 * choose whether to save the new order.
	 */
	private boolean camera_position_changed_ = false;
	/**
	 * Time the drag entered a screen edge zone. Zero means no timing is running; the up event and
	 * each page flip reset it.
	 */
	private long change_page_interval_time_ = 0;
	/**
	 * Cleared on every path that leaves for the camera view. When it is false, onStop leaves the
	 * grid's connection check alone, because GotoCameraView and GotoCameraViewByEvent already stop
	 * it themselves.
	 */
	private boolean stop_this_activity_to_push_ = true;
	/**
	 * Makes the ExitMyView dialog act on the first button press only.
	 */
	private boolean leave_in_progress_ = false;
	/**
	 * Text from the extras naming servers that did not log in. In my view, a non-empty value
	 * triggers a one-time alert.
	 */
	private String unlogin_server_;
	/**
	 * Filled in onCreate. An output-pin click on one server type reads the entry at server_index_
	 * to refresh device info.
	 */
	private NpServerList record_server_list_ = null;
	/**
	 * True only between onCreate and the next onResume. This lets onResume tell its first run
	 * apart from a return from another activity.
	 */
	private boolean oncreate_called_ = false;
	/**
	 * Push registration body built by the menu toggle's thread. Its format matches the one built
	 * in RegisterPushNotificationToNVR.
	 */
	private String push_register_content_ = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app_ = (NuApplication) getApplication();

		// Reset shared Toolkit flags left by earlier screens before this activity decides where to
		// go.
		Toolkit.loginInProgress = false;
		stop_this_activity_to_push_ = true;

		Toolkit.currentActivity = this;
		Toolkit.gotoSingleCameraByLayout = false;
		Bundle extras = getIntent().getExtras();

		// Without extras none of the indices below can be read, so the activity closes at once and
		// nothing else in onCreate runs.
		if (extras == null) {
			finish();
			return;
		}
		server_index_ = extras.getInt("RecordingServerIndex");
		manage_server_index_ = extras.getInt("ManageServerIndex");
		unlogin_server_ = extras.getString("UnLoginServer");
		// A -1 recording index means that the manage server's own index is also used as the
		// recording index.
		if (server_index_ == -1)
			server_index_ = manage_server_index_;

		my_view_server_index_ = extras.getInt("MyViewSeverIndex");
		go_live_camera_index_ = extras.getInt("GoLiveCamIndex");
		app_ = (NuApplication) getApplication();
		// In the go-live case the server comes from the "Index" extra; otherwise it is the manage
		// server's entry in app_.serverList.
		if (go_live_camera_index_ > 0) {
			server_index_ = extras.getInt("Index");
			server_ = app_.serverList.get(extras.getInt("Index"));
		} else {
			server_ = app_.serverList.get(manage_server_index_);
		}
		


		// Needs server_ and all indices set first, since it reads them to choose the layout and
		// the title.
		InitActivityLayout();
		// Layout entries are keyed by the manage-server index for one server type and by the
		// recording-server index otherwise. InitActivityLayout and the layout buttons use the same
		// rule.
		int checkIndex = 0;
		if(server_.getServerType() == ServerInfo.ServerTypeIsCrystal){
			checkIndex = manage_server_index_;
		}
		else{
			checkIndex = server_index_;
		}
			// Filled before any output-pin click can read it.
			record_server_list_ = new NpServerList();
			app_.serverManager.GetRecordingServerList(record_server_list_); 
		
		
		// The go-live request is consumed here: Toolkit.goLiveCamera is cleared so it fires once.
		// The layout flag records whether returning from that camera should also leave the grid.
		if (go_live_camera_index_ > 0 && Toolkit.goLiveCamera) {
			
			server_index_ = extras.getInt("Index");
			server_ = app_.serverList.get(extras.getInt("Index"));

			if (!Toolkit.loginFromMyView) {
				// A stored layout of 1 (single camera) sends the user straight to the camera view,
				// skipping the grid. A server without a stored layout entry has no such choice.
				if (app_.serverDefaultLayoutList.size() > checkIndex && Integer.valueOf(app_.serverDefaultLayoutList.get(checkIndex)) == 1) {
					Toolkit.gotoSingleCameraByLayout = true;
				}
			}else
			{
				if (Integer.valueOf(app_.myViewDefaultLayoutList.get(my_view_server_index_)) == 1) {
					Toolkit.gotoSingleCameraByLayout = true;
				}		
			}
			// Converts from the one-based extra: for example, an extra of 3 opens camera index 2.
			int camera_index = go_live_camera_index_ - 1;
			Toolkit.goLiveCamera = false;
			stop_this_activity_to_push_ = false;
			GotoCameraViewByEvent(camera_index);
		} else {
			// Normal entry. If the stored layout is single-camera, the first camera opens straight
			// away; otherwise the grid stays on screen.
			if (!Toolkit.loginFromMyView) {
				// With no stored layout entry for this server the activity closes, and push
				// registration and the alerts below are skipped.
				if(app_.serverDefaultLayoutList.size() <= checkIndex ){
					finish();
					return;
				}
				if (Integer.valueOf(app_.serverDefaultLayoutList.get(checkIndex)) == 1) {
					Toolkit.gotoSingleCameraByLayout = true;
					stop_this_activity_to_push_ = false;
					GotoCameraViewByEvent(0);
				}
			} else {
				if (Integer.valueOf(app_.myViewDefaultLayoutList.get(my_view_server_index_)) == 1) {
					Toolkit.gotoSingleCameraByLayout = true;
					stop_this_activity_to_push_ = false;
					GotoCameraViewByEvent(0);
				}
			}
		}


		// A my-view login registers push for each logged-in my-view server of the supported types.
		// A single-server login registers only server_, and only when it is not one of the two
		// excluded types.
		if (Toolkit.loginFromMyView && Toolkit.isSupportPushNotification()) {
			/*
			 * register push notification for every server logged in through
			 * this my view
			 */
			for (RemoteServer s : app_.serverList) {
				if (s.getServerLoginMyView()
						&& (s.getServerType() != ServerInfo.ServerTypeIsCrystal && s.getServerType() != ServerInfo.ServerTypeIsTitan)) {
					StartPushNotificationReg(s);
				}
			}

		} else {
			if (server_.getServerType() != ServerInfo.ServerTypeIsCrystal
					&& server_.getServerType() != ServerInfo.ServerTypeIsTitan) {
				StartPushNotificationReg(server_);
			}
		}

		// Runs after the push registration has started. The dialogs it shows depend on the shared
		// login flags.
		InitAlertDialog();

		// Cleared again by the first onResume, which tells that resume apart from later ones.
		oncreate_called_ = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Saves the touch point and page into this activity's own intent. InitActivityLayout reads
		// the same extras back through getIntent().
		app_.resetCurrentActivity(this);
		getIntent().putExtra("TouchDownX", touch_down_x_);
		getIntent().putExtra("TouchDownY", touch_down_y_);
		getIntent().putExtra("CurrentPage", Toolkit.pageIndex);
	}

	public void onResume() {
		super.onResume();

		// Registers this activity with the application; onPause and onDestroy call
		// resetCurrentActivity to undo it.
		NuApplication.setCurrentActivity(this);

		// A later resume while the single-camera flag is set means the user came back from the
		// camera view that replaced the grid. Back handling then runs, so the grid is left as
		// well.
		if (Toolkit.gotoSingleCameraByLayout&& !oncreate_called_) {
			onBackPressed();
		}

		// Every resume rebuilds the view tree, binds cameras to slots and re-attaches the layout
		// button listeners, in that order. The listeners need the new buttons that setContentView
		// created.
		Toolkit.isSingleView = Toolkit.gotoSingleCameraByLayout;
		oncreate_called_ = false;
		InitActivityLayout();
		SetCamera();
		InitButtonCallbackFunc();
		Toolkit.inEventViewMode = false;
		Toolkit.inPushNotificationPlay = false;

		// The first resume after a go-live launch only clears the request. Later resumes restore
		// the page, the focus, the page counter and the menu.
		if (go_live_camera_index_ > 0) {
			go_live_camera_index_ = -1;
		} else {
			camera_grid_.CheckPage();
			camera_grid_.ResetFocus();
			((TextView) findViewById(R.id.pagecount_textview)).setText((Toolkit.pageIndex + 1) + " / " + camera_grid_.GetTotalPage());
			invalidateOptionsMenu();
			Toolkit.showConfirmAlert(this);
			
			// Posts a recovery event to the shared alert handler when the my view was logged in
			// automatically.
			if (Toolkit.autoLoginMyView) {
				Message msg_show = new Message();
				msg_show.what = Toolkit.Server_Recovery_Event;
				Toolkit.alertDialogHandler.sendMessage(msg_show);
			}
			
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	public void onPause() {
		super.onPause();
		app_.resetCurrentActivity(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Clearing the static flag ends any running I/O poll thread, even when no dialog is
		// visible.
		query_io_flag_ = false;

		// Stops the grid's connection check unless this stop was caused by opening the camera
		// view.
		if (stop_this_activity_to_push_) {
			camera_grid_.StopCameraConnectionCheck(true);
		}
	}

	@Override
	public void onBackPressed() {

		// Unsaved camera reordering is offered for saving first. ExitMyView's buttons log out, and
		// this path does not call super.
		if (Toolkit.loginFromMyView && camera_position_changed_) {
			ExitMyView();
		} else {
			// Resets the shared page and camera positions so that the next login starts at the
			// first page.
			Toolkit.pageIndex = 0;
			Toolkit.cameraIndex = 0;
			// For most servers, back logs out the whole server or my view and returns to the root
			// activity. For the other type, only the recording server is logged out and super
			// returns to the previous screen.
			if (server_.getServerType() != ServerInfo.ServerTypeIsCrystal) {
				try {
					if (Toolkit.loginFromMyView)
						Toolkit.logoutMyView();
					else
						server_.logout(app_);
					this.finish();
					app_.popToRootActivity(-1);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				try {
					server_.logoutRecordingServer(app_);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			super.onBackPressed();
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The icons are swapped only when system auto-rotate is on. Otherwise the activity locks
		// itself to portrait, matching the check in InitActivityLayout.
		if (android.provider.Settings.System.getInt(
				this.getContentResolver(),
				android.provider.Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
			ImageButton button01 = (ImageButton) findViewById(R.id.camear_grid_layout01);
			ImageButton button02 = (ImageButton) findViewById(R.id.camear_grid_layout02);
			ImageButton button03 = (ImageButton) findViewById(R.id.camear_grid_layout03);
			ImageButton button04 = (ImageButton) findViewById(R.id.camear_grid_layout04);
			ImageButton button05 = (ImageButton) findViewById(R.id.camear_grid_layout05);
			ImageButton button06 = (ImageButton) findViewById(R.id.camear_grid_layout06);

			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				button01.setBackgroundResource(R.drawable.layout_1x1_button);
				button02.setBackgroundResource(R.drawable.layout_1x2_button);
				button03.setBackgroundResource(R.drawable.layout_1x3_button);
				button04.setBackgroundResource(R.drawable.layout_2x2_button);
				button05.setBackgroundResource(R.drawable.layout_2x3_button);
				button06.setBackgroundResource(R.drawable.layout_3x5_nor);
			} else {

				button01.setBackgroundResource(R.drawable.layout_1x1_landscape_button);
				button02.setBackgroundResource(R.drawable.layout_2x1_button);
				button03.setBackgroundResource(R.drawable.layout_3x1_button);
				button04.setBackgroundResource(R.drawable.layout_2x2_rotate_button);
				button05.setBackgroundResource(R.drawable.layout_3x2_button);
				button06.setBackgroundResource(R.drawable.layout_5x3_nor);
			}

			// The sixth layout button stays visible on tablets only.
			if (Toolkit.deviceType != Toolkit.Device_Is_Tablet)
				button06.setVisibility(View.GONE);

			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			// Recomputes orientation and the swipe threshold from the new display size, since both
			// depend on width.
			Toolkit.isPortrait = (size.y > size.x ? true : false);
			page_sensitive_ = size.x / 10;
		} else {
			super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// In my view, a down event also starts the long-press timer; elsewhere a long hold has no
		// effect.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touch_down_x_ = event.getX();
			touch_down_y_ = event.getY();
			if (Toolkit.loginFromMyView) {
				handler_.postDelayed(long_pressed_, 1000);
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP) { // when touch
																	// up, check
																	// the
																	// location
																	// between
																	// down and
																	// up points
			change_page_interval_time_ = 0;
			float delta_x = event.getX() - touch_down_x_;
			float delta_y = event.getY() - touch_down_y_;
			// The direction bits use page_sensitive_ as the minimum distance. An EAST bit selects
			// the previous page, a WEST bit the next one, and 0 (no movement past the threshold)
			// counts as a tap on the focused tile.
			int direction = Toolkit.getDirection(delta_x, delta_y, page_sensitive_);
			// Cancels the pending long-press so that a short touch cannot turn into a drag after
			// it has ended.
			handler_.removeCallbacks(long_pressed_);
			if (!long_press_) {
				if ((direction & Toolkit.EAST) != 0) {
					// No paging while the server is logged out.
					if (!server_.isLogout) {
						camera_grid_.ResetFocus();
						camera_grid_.PreviousPage();
						((TextView) findViewById(R.id.pagecount_textview)).setText((Toolkit.pageIndex + 1) + " / " + camera_grid_.GetTotalPage());
					}
				} else if ((direction & Toolkit.WEST) != 0) {
					if (!server_.isLogout) {
						camera_grid_.ResetFocus();
						camera_grid_.NextPage();
						((TextView) findViewById(R.id.pagecount_textview)).setText((Toolkit.pageIndex + 1) + " / " + camera_grid_.GetTotalPage());
					}
				} else if (direction == 0) {
					stop_this_activity_to_push_ = false;
					GotoCameraView();
				}
			}

			// Drop handling: the thumbnail is removed whether or not a swap happens.
			if (long_press_) {
				int new_location = camera_grid_.GetNewLocation((event.getX()), (event.getY()));
				CameraLayout layout = (CameraLayout) findViewById(R.id.camera_grid_layout);
				layout.removeView(myimage_view_);
				// A swap needs a picked camera, a slot under the finger and a different position
				// inside the my-view camera list. The three parallel lists are swapped at the same
				// two indices to stay aligned; for example, dropping camera 2 on slot 5 swaps
				// entries 2 and 5 in the camera list, the name list and the user-name list.
				if (Toolkit.movingCameraIndex != -1 && new_location != -1 && new_location != Toolkit.movingCameraIndex) {
					if (new_location < app_.myViewServerInfoList.get(my_view_server_index_).getCameraList().size()) {
						Collections.swap(app_.myViewServerInfoList.get(my_view_server_index_).getCameraList(), Toolkit.movingCameraIndex, new_location);
						Collections.swap(app_.myViewCameraNameList.get(my_view_server_index_), Toolkit.movingCameraIndex, new_location);
						Collections.swap(app_.myViewCameraUserNameOfServer, Toolkit.movingCameraIndex, new_location);

						// Moves the two tiles in the grid, then rebinds every slot to the
						// reordered list.
						camera_grid_.ChangeCameraPos(Toolkit.movingCameraIndex, new_location);
						ReconnectCamera(Toolkit.movingCameraIndex, new_location);

						Toolkit.movingCameraIndex = -1;
						camera_position_changed_ = true;
					}

				}
				long_press_ = false;
				myimage_view_ = null;
			}
		} else if (event.getAction() == MotionEvent.ACTION_MOVE && long_press_) {
			if (Toolkit.loginFromMyView) {
				// The focused tile becomes the camera being dragged; a negative index leaves the
				// earlier choice unchanged.
				int index = camera_grid_.GetFocusViewCameraIndex();
				if (index >= 0)
					Toolkit.movingCameraIndex = index;
				touch_down_x_ = event.getX();
				touch_down_y_ = event.getY();
				CameraLayout layout = (CameraLayout) findViewById(R.id.camera_grid_layout);
				// Removing before the add keeps a single thumbnail in the layout across move
				// events.
				layout.removeView(myimage_view_);
				if (myimage_view_ == null) {
					NpIDExtSerializable id_ext_ser_ = new NpIDExtSerializable();
					id_ext_ser_ = new NpIDExtSerializable();
					NpID id = new NpID();
					Boolean video_available = false;

					int i = 0;
					// Without a focused camera or its list entry, no thumbnail is built and the
					// event is reported as unhandled.
					if (index < 0) {
						return false;
					}

					if(app_.myViewServerInfoList.get(my_view_server_index_).getCameraList().get(index) == null ){
						return false;
					}
					id_ext_ser_ = app_.myViewServerInfoList.get(my_view_server_index_).getCameraList().get(index).getRecordingServerID();
					// A zero recording-server id means the camera is addressed through its manage
					// server. The owning server is found by server id together with the user name
					// stored for this slot; the user name is the P2P user name when the connection
					// type is 1.
					if (id_ext_ser_.centralID == 0 && id_ext_ser_.localID == 0) {
						for (i = 0; i < app_.serverList.size(); i++) {
							String name = app_.serverList.get(i).getConnectionType() == 1 ? app_.serverList.get(i).getP2pUserName() : app_.serverList.get(i).getUserName();
							if (app_.serverList.get(i).getServerId().compareTo(app_.myViewServerInfoList.get(my_view_server_index_).getCameraList().get(index).getManageServerID()) == 0&& 
									name.compareTo(app_.myViewCameraUserNameOfServer.get(index)) == 0) {
								break;
							}
						}
						// Reaching the end of the loop means no server matched, so the drag shows
						// nothing for this event.
						if (i == app_.serverList.size()) {
							return false;
						}
						id.centralID = (int) app_.myViewServerInfoList.get(my_view_server_index_).getCameraList().get(index).getCameraID().centralID;
						id.localID = (int) app_.myViewServerInfoList.get(my_view_server_index_).getCameraList().get(index).getCameraID().localID;
					} else {
						// Otherwise, the owner is the first server whose recording-server list
						// contains that id, and the camera is looked up by its extended id.
						i = 0;
						while (i < app_.serverList.size()) {
							if (app_.serverList.get(i).isInRecordingServerList(id_ext_ser_)) {
								break;
							}
							i++;
						}
						if (i == app_.serverList.size()) {
							return false;
						}
						id_ext_ser_ = app_.myViewServerInfoList.get(my_view_server_index_).getCameraList().get(index).getCameraID();
					}

					// One server type looks up streams by extended id, the others by NpID. A frame
					// can be drawn only when the stream's packet event has a decode buffer.
					if (app_.serverList.get(i).getServerType() == ServerInfo.ServerTypeIsCrystal) {
						if(app_.serverList.get(i).getCameraStreamingHandleByExtID(id_ext_ser_)==null){
							return false;
						}
						if (app_.serverList.get(i).getCameraStreamingHandleByExtID(id_ext_ser_).GetCameraPacketEvent() == null|| 
								app_.serverList.get(i).getCameraStreamingHandleByExtID(id_ext_ser_).GetCameraPacketEvent().decodeBuf == null) {
							video_available = false;
						} else {
							video_available = true;
						}
					} else {
						if(app_.serverList.get(i).getCameraStreamingHandleByID(id)==null){
							return false;
						}
						if (app_.serverList.get(i).getCameraStreamingHandleByID(id).GetCameraPacketEvent() == null|| 
								app_.serverList.get(i).getCameraStreamingHandleByID(id).GetCameraPacketEvent().decodeBuf == null) {
							video_available = false;
						} else {
							video_available = true;
						}

					}

					myimage_view_ = new ImageView(this);
					Bitmap b = null;
					// Builds an ARGB_4444 bitmap from the last decoded frame at the frame's own
					// width and height. If that fails, the no-video image is used instead.
					Bitmap.Config conf = Bitmap.Config.ARGB_4444;
					if (video_available) {

						if (app_.serverList.get(i).getServerType() == ServerInfo.ServerTypeIsCrystal) {
							try {
								b = Bitmap.createBitmap(app_.serverList.get(i).getCameraStreamingHandleByExtID(id_ext_ser_).GetCameraPacketEvent().decodeBuf,
										app_.serverList.get(i).getCameraStreamingHandleByExtID(id_ext_ser_).GetCameraPacketEvent().width,
										app_.serverList.get(i).getCameraStreamingHandleByExtID(id_ext_ser_).GetCameraPacketEvent().height,
										conf);
							} catch (ArrayIndexOutOfBoundsException e) {
								if (b == null) {
									b = BitmapFactory.decodeResource(getResources(),R.drawable.novideo_move);
								}
							}
						} else {
							try {
								if(app_.serverList.get(i).getCameraStreamingHandleByID(id)!=null){
										b = Bitmap.createBitmap(app_.serverList.get(i).getCameraStreamingHandleByID(id).GetCameraPacketEvent().decodeBuf,
												app_.serverList.get(i).getCameraStreamingHandleByID(id).GetCameraPacketEvent().width,
												app_.serverList.get(i).getCameraStreamingHandleByID(id).GetCameraPacketEvent().height,
												conf);
								} else {
									b = null;
								}
							} catch (Exception e) {
								if (b == null) {
									b = BitmapFactory.decodeResource(getResources(),R.drawable.novideo_move);
								}
							}
						}
					} else {
						b = BitmapFactory.decodeResource(getResources(),R.drawable.novideo_move);
					}
					myimage_view_.setImageBitmap(b);

					// The screen width is read once per drag and used for the right-edge page
					// flip.
					DisplayMetrics metrics = new DisplayMetrics();
					WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
					wm.getDefaultDisplay().getMetrics(metrics);
					screen_width_ = metrics.widthPixels;
				}

				layout.addView(myimage_view_);

				// Before Honeycomb, the view is placed through margins. Later versions center it
				// horizontally on the finger, lift it by one and a half view heights and make it
				// semi-transparent (alpha 150 of 255).
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {

					RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams((int) (myimage_view_.getWidth() * 0.9),(int) (myimage_view_.getHeight() * 0.9));
					p.setMargins(((int) touch_down_x_) - (myimage_view_.getWidth() / 2), ((int) touch_down_y_) - (2 * myimage_view_.getHeight()), 0, 0);
					myimage_view_.setLayoutParams(p);
				} else {
					myimage_view_.setY(touch_down_y_ - ((int) (1.5 * myimage_view_.getHeight())));
					myimage_view_.setX(touch_down_x_- (myimage_view_.getWidth() / 2));
					myimage_view_.setImageAlpha(150);
				}

				// Holding the drag within 50 px of either edge flips the page once more than 1 s
				// has passed since entering the zone. For example, entering at t=0 and moving at
				// t=1.2 s flips the page and resets the timer, so the next flip needs another full
				// second. The check runs only when a move event arrives.
				if (touch_down_x_ < 50) {
					if (change_page_interval_time_ == 0)
						change_page_interval_time_ = System.currentTimeMillis();
					if (System.currentTimeMillis() - change_page_interval_time_ > 1000) {
						camera_grid_.ResetFocus();
						camera_grid_.PreviousPage();
						((TextView) findViewById(R.id.pagecount_textview)).setText((Toolkit.pageIndex + 1) + " / "+ camera_grid_.GetTotalPage());
						change_page_interval_time_ = 0;
					}

				} else if ((screen_width_ - touch_down_x_) < 50) {
					if (change_page_interval_time_ == 0)
						change_page_interval_time_ = System.currentTimeMillis();
					if (System.currentTimeMillis() - change_page_interval_time_ > 1000) {
						camera_grid_.ResetFocus();
						camera_grid_.NextPage();
						((TextView) findViewById(R.id.pagecount_textview)).setText((Toolkit.pageIndex + 1) + " / "+ camera_grid_.GetTotalPage());
						change_page_interval_time_ = 0;
					}
				}
			}
		}

		// The event is always passed to the superclass, which supplies the return value.
		return super.onTouchEvent(event);
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt from scratch on each call, so invalidateOptionsMenu refreshes the
		// push icon and title.
		menu.clear();
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.menu_camera_list, menu);
		if (NuApplication.packageType == NuApplication.SEAGATE_SURVEILLANCE) {
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#FFFFFF")));
			menu.findItem(R.id.menu_home_btn).setIcon(R.drawable.home);
		} else {
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#333333")));
		}

		// An overflow submenu with an empty title collects the I/O, push and event-list actions.
		SubMenu sub = menu.addSubMenu("");
		// Editing is offered only in my view, and camera switching only for a single server.
		if (!Toolkit.loginFromMyView) {
			MenuItem item = menu.findItem(R.id.menu_edit_btn);
			item.setVisible(false);
		} else {
			MenuItem item = menu.findItem(R.id.menu_switch_btn);
			item.setVisible(false);
		}

		// The I/O entry appears only for a single server with at least one input or output device.
		// One server type keeps its device lists in the extended form.
		if (!Toolkit.loginFromMyView) {
			Vector<?> vector_di_ex, vector_do_ex;
			if (server_.getServerType() == ServerInfo.ServerTypeIsCrystal) {
				vector_di_ex = server_.getIOInputDeviceListExt();
				vector_do_ex = server_.getIOOutputDeviceListExt();
			} else {
				vector_di_ex = server_.getIOInputDeviceList();
				vector_do_ex = server_.getIOOutputDeviceList();
			}
			if (vector_di_ex.size() != 0 || vector_do_ex.size() != 0) {			
				sub.add(R.string.msg_io_device).setIcon(R.drawable.dido_button).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {

						// The input dialog opens first; its buttons lead to the output dialog or
						// cancel.
						MyAlertDialogFragment.newInstance(DIALOG_DI, CameraListActivity.this).show(getFragmentManager(), "dialog");

						return false;
					}
				});
			}
		}
		
		// The push toggle and the event list are offered only for a single-server login on a
		// server outside the two excluded types, on devices that support push.
		if (server_.getServerType() != ServerInfo.ServerTypeIsCrystal && server_.getServerType() != ServerInfo.ServerTypeIsTitan && !Toolkit.loginFromMyView && Toolkit.isSupportPushNotification()) {
			int icon;
			String title;
			final boolean gcmSupport = Toolkit.isSupportGCM(this);
			
			if (server_.getPushNotificationEnable()) {
				icon = R.drawable.push_enable_button;
				title = getResources().getString(R.string.msg_push_notification_on);
			} else {
				icon = R.drawable.push_disable_button;
				title = getResources().getString(R.string.msg_push_notification_off);
			}

			sub.add(title).setIcon(icon).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					// Registration calls block, so they run on a new thread. The token comes from
					// FCM when GCM support is detected and from the XG library otherwise.
					new Thread(new Runnable() {
						public void run() {
							
							String deviceModel = Build.MODEL;
							String macAddress = SystemTool.GetMacAddress(CameraListActivity.this);

							if (gcmSupport) {
								reg_id_ = app_.fcm_token_;
								push_register_content_ = "platform=" + "Android" + "&messaging_system=" + "fcm" + "&token=" + reg_id_;
							} else {
								reg_id_ = XGPushConfig.getToken(CameraListActivity.this);
								push_register_content_ = "platform=" + "Android_Xg" + "&token=" + reg_id_;
							}
							
							int indexOfServer = app_.serverList.indexOf(server_);
							// The toggle unregisters when push is on and registers when it is off.
							// Only a RESULT_OK reply flips the flag, writes server_ back at its
							// list index and saves the config, so a failure leaves the setting
							// unchanged.
							if (server_.getPushNotificationEnable()) {
								int result =  app_.serverManager.UnRegPushNotification(macAddress, deviceModel, push_register_content_);
								if (result == NpDefine.RESULT_OK) {
									server_.setPushNotificationEnable(false);
									app_.serverList.set(indexOfServer, server_);
									app_.saveConfig();
								}
							} else {
								int result = app_.serverManager.RegisterPushNotification(macAddress, deviceModel, push_register_content_);
								if (result == NpDefine.RESULT_OK) {
									server_.setPushNotificationEnable(true);
									app_.serverList.set(indexOfServer, server_);
									app_.saveConfig();
									Toolkit.removePushBlackList(CameraListActivity.this, server_, reg_id_);
								}
							}
							// Back on the UI thread, the menu is refreshed and the dialog reports
							// the current state, which is still the old state if the call failed.
							runOnUiThread(new Runnable() {
								public void run() {
									invalidateOptionsMenu();
									AlertDialog.Builder builder = new AlertDialog.Builder(CameraListActivity.this);
									builder.setTitle(R.string.msg_warning);
									builder.setIcon(0);
									if (server_.getPushNotificationEnable()) {
										builder.setMessage(R.string.msg_push_notification_to_on);
									} else {
										builder.setMessage(R.string.msg_push_notification_to_off);
									}
									builder.setNeutralButton(R.string.msg_ok,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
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
			
			// Opens the push event list for this server after stopping the grid's connection check
			// and resetting the page.
			sub.add(R.string.msg_event_list).setIcon(R.drawable.event_view_button).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							camera_grid_.StopCameraConnectionCheck(true);
							Toolkit.pageIndex = 0;
							Bundle bundle = new Bundle();
							Intent intent = new Intent(CameraListActivity.this, PushNotificationEventsActivity.class);
							bundle.putInt("ServerIndex", server_index_);
							intent.putExtras(bundle);
							startActivityForResult(intent, REQUEST_CAMERA_VIEW);
							return false;
						}
					});
		}
		
		// The overflow item uses the same icon in both package types and is always shown as an
		// action.
		MenuItem subitem = sub.getItem();
		if (NuApplication.packageType == NuApplication.SEAGATE_SURVEILLANCE) {
			subitem.setIcon(R.drawable.abc_ic_menu_moreoverflow_mtrl_alpha);
		} else {
			subitem.setIcon(R.drawable.abc_ic_menu_moreoverflow_mtrl_alpha);
		}
		subitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return super.onPrepareOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int itemId = item.getItemId();
		// Home behaves like back in a single-server login, but it always returns to the root
		// activity.
		if (itemId == R.id.menu_home_btn) {
			if (Toolkit.loginFromMyView && camera_position_changed_)
				ExitMyView();
			else {

				if (Toolkit.loginFromMyView)
					Toolkit.logoutMyView();
				else {
					try {
						server_.logout(app_);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				finish();
				app_.popToRootActivity(-1);
			}
			return true;
		} else if (itemId == R.id.menu_edit_btn) {
			Toolkit.pageIndex = 0;

			// The editor opens with every my-view server's cameras disconnected.
			for (RemoteServer server : app_.serverList) {
				if (server.getServerLoginMyView()) {
					server.disconnectAllCamera();
				}
			}

			// The my-view name for the bundle is read from the current in-memory list before that
			// list is replaced.
			Bundle bundle = new Bundle();
			Intent intent = new Intent(this, MyViewEditActivity.class);
			bundle.putString("MyViewName",app_.myViewServerInfoList.get(Toolkit.currentMyViewIndex).getName());
			bundle.putBoolean("MyViewEdit", true);
			bundle.putInt("MyViewEditIndex", Toolkit.currentMyViewIndex);
			intent.putExtras(bundle);
			// The four my-view lists are replaced and reloaded from saved config, so in-memory
			// changes that were not saved (such as an unsaved reorder) are not passed to the
			// editor. The entry at Toolkit.currentMyViewIndex is then copied into the app's
			// newMyView fields for the edit screen.
			app_.myViewServerInfoList = new ArrayList<>();
			app_.myViewCameraNameList = new ArrayList<>();
			app_.myViewUserNameOfServerList = new ArrayList<>();
			app_.myViewUserNameOfManageServerList = new ArrayList<>();
			app_.loadMyViewConfig();
			app_.loadMyViewCameraNameConfig();
			app_.loadMyViewUserNameOfServerConfig();
			app_.loadMyViewUserNameOfManageServerConfig();
			app_.newMyViewInfo = app_.myViewServerInfoList.get(Toolkit.currentMyViewIndex);
			app_.newMyViewCameraNameList = app_.myViewCameraNameList.get(Toolkit.currentMyViewIndex);
			app_.newMyViewUserNameOfServerList = app_.myViewUserNameOfServerList.get(Toolkit.currentMyViewIndex);
			app_.newMyViewUserNameOfManageServerList = app_.myViewUserNameOfManageServerList.get(Toolkit.currentMyViewIndex);

			startActivityForResult(intent, REQUEST_CAMERA_VIEW);
			return true;
		} else if (itemId == R.id.menu_switch_btn) {
			SelectCamera();
			return true;
		}
		// Any other item is still reported as handled.
		return true;
	}

	private void InitActivityLayout() {

		// Records the display width and orientation in shared Toolkit fields before the layout is
		// inflated.
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		Toolkit.deviceWidthResolution = size.x;
		Toolkit.isPortrait = (size.y > size.x ? true : false);
		// Locks to portrait when system auto-rotate is off, matching onConfigurationChanged.
		if (android.provider.Settings.System.getInt(
				this.getContentResolver(),
				android.provider.Settings.System.ACCELEROMETER_ROTATION, 0) == 0)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Set layout
		setContentView(R.layout.camera_list);

		// The layout defaults to portrait icons; in landscape the six buttons get rotated
		// variants.
		if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
			ImageButton button01 = (ImageButton) findViewById(R.id.camear_grid_layout01);
			ImageButton button02 = (ImageButton) findViewById(R.id.camear_grid_layout02);
			ImageButton button03 = (ImageButton) findViewById(R.id.camear_grid_layout03);
			ImageButton button04 = (ImageButton) findViewById(R.id.camear_grid_layout04);
			ImageButton button05 = (ImageButton) findViewById(R.id.camear_grid_layout05);
			ImageButton button06 = (ImageButton) findViewById(R.id.camear_grid_layout06);

			button01.setBackgroundResource(R.drawable.layout_1x1_landscape_button);
			button02.setBackgroundResource(R.drawable.layout_2x1_button);
			button03.setBackgroundResource(R.drawable.layout_3x1_button);
			button04.setBackgroundResource(R.drawable.layout_2x2_rotate_button);
			button05.setBackgroundResource(R.drawable.layout_3x2_button);
			button06.setBackgroundResource(R.drawable.layout_5x3_nor);
		}

		if (Toolkit.deviceType != Toolkit.Device_Is_Tablet) {
			ImageButton button06 = (ImageButton) findViewById(R.id.camear_grid_layout06);
			button06.setVisibility(View.GONE);
		}

		// Same rule as in onConfigurationChanged: one tenth of the width.
		page_sensitive_ = size.x / 10;

		touch_down_x_ = getIntent().getFloatExtra("TouchDownX", 0);
		touch_down_y_ = getIntent().getFloatExtra("TouchDownY", 0);

		camera_grid_ = (CameraLayout) findViewById(R.id.camera_grid_layout);
		camera_grid_.InitComponents();
		// Falls back to layout 5 when the layout list has no entry for this index. A
		// "CurrentLayout" intent extra overrides the stored value.
		int layout = 5;
		try {
			if (!Toolkit.loginFromMyView) {
				if (server_.getServerType() == ServerInfo.ServerTypeIsCrystal) {
					layout = Integer.valueOf(app_.serverDefaultLayoutList.get(manage_server_index_));
				} else {
					layout = Integer.valueOf(app_.serverDefaultLayoutList.get(server_index_));
				}
			} else {
				layout = Integer.valueOf(app_.myViewDefaultLayoutList.get(my_view_server_index_));
			}
		} catch (IndexOutOfBoundsException e) {
		}
		camera_grid_.SetDefaultLayout(getIntent().getIntExtra("CurrentLayout", layout));
		// Starts at the page saved by onDestroy, or at the first page.
		camera_grid_.GotoPage(getIntent().getIntExtra("CurrentPage", 0));
		TextView serverNameTextView = (TextView) findViewById(R.id.camera_text_server_name);
		// P2P title: the my-view name or the server's P2P name. In relay mode it gets a "(relay)"
		// suffix and quota control starts on the shared control port; otherwise the login time is
		// recorded.
		if (Toolkit.isP2pConnection) {
			String name;
			if (Toolkit.loginFromMyView)
				name = app_.myViewServerInfoList.get(my_view_server_index_).getName();
			else
				name = server_.getP2pServerName();
			
			if (Toolkit.nattype.compareTo("relay") == 0) {
				server_.quotaControl(Toolkit.p2pControlport);
				name = name + "(relay)";
			}
			else
				Toolkit.p2pLoginTime = System.currentTimeMillis();
			
			serverNameTextView.setText(name);
		} else if (Toolkit.loginFromMyView) {
			serverNameTextView.setText(app_.myViewServerInfoList.get(my_view_server_index_).getName());

		} else {

			// For one server type, the title comes from the server manager's recording-server list
			// at server_index_; others use the server's own name.
			NpServerList nvrlist = new NpServerList();
			app_.serverManager.GetRecordingServerList(nvrlist);
			if (server_.getServerType() == ServerInfo.ServerTypeIsCrystal) {
				serverNameTextView.setText(nvrlist.m_list.get(server_index_).m_name);
			} else {
				serverNameTextView.setText(server_.getName());
			}
		}
		serverNameTextView.setTextSize(20);
		// For one package type, all background layers get the same light color.
		if (NuApplication.packageType == NuApplication.SEAGATE_SURVEILLANCE) {
			RelativeLayout layout_Relative = (RelativeLayout) findViewById(R.id.camear_list_layout);
			layout_Relative.setBackgroundColor(Color.parseColor("#EEEEEE"));

			camera_grid_.setBackgroundColor(Color.parseColor("#EEEEEE"));

			LinearLayout layout_firstLine = (LinearLayout) findViewById(R.id.camera_list_toolbar_layout);
			layout_firstLine.setBackgroundColor(Color.parseColor("#EEEEEE"));

			LinearLayout layout_secondLine = (LinearLayout) findViewById(R.id.page_layout);
			layout_secondLine.setBackgroundColor(Color.parseColor("#EEEEEE"));
		}
		
	}

	private void InitAlertDialog() {
		// The relay-mode alert is shown once per process through the static flag. It is posted to
		// the shared alert handler and also queued in the retry message list.
		if (Toolkit.isP2pConnection && !Toolkit.p2pRelayAlertShowed) {
			if (Toolkit.nattype.compareTo("relay") == 0) {
				Toolkit.p2pRelayAlertShowed = true;
				Toolkit.showConfirmAlert(this);
				Toolkit.alertDialogMsg = app_.getString(R.string.msg_p2p_relay_mode_alert);
				Message msg_show = new Message();
				msg_show.what = Toolkit.P2p_Relay_Msg;
				Toolkit.alertDialogHandler.sendMessage(msg_show);
				Toolkit.retryLoginMsgTypeList.add(Toolkit.P2p_Relay_Msg);
			}
		}

		// A my-view login that did not reach every camera saves the current lists as the new my
		// view, marks it as complete and then warns the user.
		if (Toolkit.loginFromMyView && !Toolkit.myViewLoginWithAllCamera && !Toolkit.myViewLoginAlertShowed) {
			app_.saveMyViewConfig();
			app_.myViewUserNameOfServerList.set(my_view_server_index_, app_.myViewCameraUserNameOfServer);
			app_.myViewCameraNameList.set(my_view_server_index_, app_.newMyViewCameraNameList);
			app_.saveMyViewUserNameOfServerConfig();
			app_.saveMyViewCameraNameConfig();

			app_.saveMyViewConfig();
			Toolkit.myViewLoginWithAllCamera = true;

			MyViewLoginAlert();

		}

		// Lists servers that could not be logged in, once per process.
		if (Toolkit.loginFromMyView && unlogin_server_.length() != 0
				&& !Toolkit.myViewUnLoginServerAlertShowed) {

			Toolkit.myViewUnLoginServerAlertShowed = true;

			MyViewUnLoginServerAlert();
		}
	}

	private void UpdateIO() {
		// Polls pin status off the UI thread. The device vectors are read once when the thread
		// starts, so devices added later are not polled.
		query_io_thread_ = new Thread(new Runnable() {
			public void run() {
				Vector<?> vector_di, vector_do;
				NpSubDevice dgInput = null;
				NpSubDevice dgOutput = null;

				NpSubDeviceExt dgInputExt = null;
				NpSubDeviceExt dgOutputExt = null;

				if (server_.getServerType() == ServerInfo.ServerTypeIsCrystal) {
					vector_di = server_.getIOInputDeviceListExt();
					vector_do = server_.getIOOutputDeviceListExt();
				} else {
					vector_di = server_.getIOInputDeviceList();
					vector_do = server_.getIOOutputDeviceList();
				}

				// Polling loop for I/O pin status. It stops when query_io_flag_ is cleared by
				// onStop, the Cancel button, or a new dialog. The flag is checked after every
				// sleep slice and every pin, so the thread ends within about 300 ms of being
				// cleared.
				while (query_io_flag_) {
					// Each round waits ten 300 ms slices, about 3 s, before reading any pin.
					for (int i = 0; i < 10; i++) {
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (!query_io_flag_)
							break;
					}

					// find input device status
					for (int i = 0; i < vector_di.size(); i++) {
						if (!query_io_flag_)
							break;
						if (server_.getServerType() == ServerInfo.ServerTypeIsCrystal){
							dgInputExt = (NpSubDeviceExt) vector_di.get(i);
						}
						else{
							dgInput = (NpSubDevice) vector_di.get(i);
						}

						// Only pins that have a button in the current dialog are read.
						ImageButton ibtn = input_map_pinid_btn_.get(i);
						if (ibtn != null) {
							if (server_.getServerType() == ServerInfo.ServerTypeIsCrystal){
								app_.serverManager.GetDIOStatus(dgInputExt.id,io_status_);
							}
							else{
								app_.serverManager.GetDIOStatus(dgInput.id,io_status_);
							}
								
							// Input readings are used without checking the return code. The button
							// is redrawn only when the reading differs from the stored state.
							if (Boolean.valueOf(input_map_pinid_status_.get(i)) != io_status_.m_is_on) {
								UpdateInputInfoToMap(i,io_status_.m_is_on);
								SetIoButtonResource(io_status_.m_is_on, ibtn);
							}

						}
					}
					if (!query_io_flag_)
						break;

					for (int i = 0; i < vector_do.size(); i++) {
						if (!query_io_flag_)
							break;
						if (server_.getServerType() == ServerInfo.ServerTypeIsCrystal){
							dgOutputExt = (NpSubDeviceExt) vector_do.get(i);
						}
						else{
							dgOutput = (NpSubDevice) vector_do.get(i);
						}
						ImageButton ibtn = output_map_pinid_btn_.get(i);
						if (ibtn != null) {
							// Output readings count only when the call returns RESULT_OK.
							boolean s = Boolean.valueOf(output_map_pinid_status_.get(i));
							int retcode;
							if (server_.getServerType() == ServerInfo.ServerTypeIsCrystal){
								retcode = app_.serverManager.GetDIOStatus(dgOutputExt.id,io_status_);
							}
							else{
								retcode = app_.serverManager.GetDIOStatus(dgOutput.id,io_status_);
							}
							
							if (retcode == NpDefine.RESULT_OK) {
								if (s != io_status_.m_is_on) {
									UpdateOutputInfoToMap(i,io_status_.m_is_on);
									SetIoButtonResource(io_status_.m_is_on,ibtn);
								}
							}
						}
					}
					if (!query_io_flag_)
						break;
				}
			}
		});

		query_io_thread_.start(); 
	}
	
	private void SelectCamera() {

		// Lists the server's camera names. A choice stops the connection check, stores the camera
		// index and calls onResume directly to rebuild the grid.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Change camera to");
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				this, android.R.layout.select_dialog_singlechoice);
		for (int i = 0; i < server_.getCameraStreamingHandleVector().size(); i++) {
			adapter.add(server_.getCameraStreamingHandleVector().get(i).GetName());

		}

		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						camera_grid_.StopCameraConnectionCheck(true);
						Toolkit.cameraIndex = which;
						onResume();
					}
				});
		builder.show();
	}
	
	private void SetCamera() {
		// A my-view login binds cameras from several servers; otherwise all of server_'s streams
		// fill the slots in list order.
		if (!Toolkit.loginFromMyView) {
			SetMyServerCamera();
		} else {
			SetMyViewCamera();
		}
	}
	private void SetMyServerCamera() {
		// Listeners are cleared before a stream is bound, so tiles from an earlier view tree stop
		// getting callbacks. A null handle is still bound, which leaves that slot without a
		// stream.
		final int camera_size = server_.getCameraStreamingHandleVector().size();
		for (int i = 0; i < camera_size; i++) {
			if (server_.getCameraStreamingHandle(i) != null) {
				
				server_.getCameraStreamingHandle(i).camera_listener_.clear();
				server_.getCameraStreamingHandle(i).packet_listener_.clear();
			}
			camera_grid_.SetCamera(i, server_,server_.getCameraStreamingHandle(i));
			
		}
	}
	
	private void SetMyViewCamera() {
		// count is the next free grid slot. Entries whose server cannot be found are skipped
		// without using a slot; for example, with four entries and the second unmatched, slots 0,
		// 1 and 2 get entries 0, 2 and 3. The final count is published in
		// Toolkit.myViewLoginCameraCount.
		int count = 0, i = 0;

		for (int myViewIndex = 0; myViewIndex < app_.myViewServerInfoList.get(my_view_server_index_).getCameraList().size(); myViewIndex++) {
			NpIDExtSerializable id_ext_ser_ = new NpIDExtSerializable();
			NpID npid = new NpID();
			id_ext_ser_ = app_.myViewServerInfoList.get(my_view_server_index_).getCameraList().get(myViewIndex).getRecordingServerID();

			// A zero recording-server id selects the manage-server search, matching by server id
			// and then by the user name stored for this entry.
			if (id_ext_ser_.centralID == 0 && id_ext_ser_.localID == 0) {
				for (i = 0; i < app_.serverList.size(); i++) {
					boolean condition2 = false;
					String name = app_.serverList.get(i).getConnectionType() == 1 ? app_.serverList.get(i).getP2pUserName() : app_.serverList.get(i).getUserName();
					if (app_.serverList.get(i).getServerId().compareTo(
							app_.myViewServerInfoList.get(my_view_server_index_).getCameraList().get(myViewIndex).getManageServerID()) == 0) {
						// When a Solo server with no manager index matches, a later entry with the
						// same id is searched for. If found, i moves to it, and the search stops
						// there when that entry also has no manager. The search also stops when no
						// later entry exists. Otherwise the user-name test below still applies.
						if (app_.serverList.get(i).getServerType() == ServerInfo.ServerTypeIsSolo
								&& app_.serverList.get(i).getServerManagerIndex() == -1) {
							int mngindex = i + 1;
							while (mngindex < app_.serverList.size()) {
								if (app_.serverList.get(mngindex).getServerId().compareTo(app_.myViewServerInfoList.get(my_view_server_index_)
										.getCameraList().get(myViewIndex).getManageServerID()) == 0) {
									if (app_.serverList.get(mngindex).getServerManagerIndex() == -1)
										condition2 = true;
									// continue with the later entry of the same server
									i = mngindex;
									break;
								}
								mngindex++;
							}
							if (mngindex == app_.serverList.size())
								condition2 = true;
							if (condition2) break;
						}
						if (name.compareTo(app_.myViewCameraUserNameOfServer.get(myViewIndex)) == 0)	break;	
					}
				}

				// No owning server was found, so this entry gets no slot.
				if (i == app_.serverList.size())
					continue;
				npid.centralID = (int) app_.myViewServerInfoList.get(my_view_server_index_).m_cameraList.get(myViewIndex).getCameraID().centralID;
				npid.localID = (int) app_.myViewServerInfoList.get(my_view_server_index_).m_cameraList.get(myViewIndex).getCameraID().localID;

				camera_grid_.SetCamera(count, app_.serverList.get(i), app_.serverList.get(i).getCameraStreamingHandleByID(npid));
			} else {
				// Otherwise, an unmanaged server with the matching manage id wins at once. A
				// managed server qualifies when its recording-server list contains the id and its
				// user name appears in this my view's manage-server user names. j keeps the chosen
				// index.
				int j = 0;
				boolean ret = false;
				for (i = 0; i < app_.serverList.size(); i++) {
					if (app_.serverList.get(i).getServerManagerIndex() == -1) {
						if (app_.serverList.get(i).getServerId().compareTo(
										 app_.myViewServerInfoList.get(my_view_server_index_).getCameraList().get(myViewIndex).getManageServerID()) == 0) {
							j = i;
							break;
						}
					}

					else {
						if (app_.serverList.get(i).isInRecordingServerList(id_ext_ser_)) {

							String username = app_.serverList.get(i).getConnectionType() == 1 ? 
											  app_.serverList.get(i).getP2pUserName() : app_.serverList.get(i).getUserName();

							int manageindex = 0;
							while (manageindex < app_.myViewServerInfoList.get(my_view_server_index_).m_manageServerIdList.size()) {

								if (username.compareTo(app_.myViewUserNameOfManageServerList.get(my_view_server_index_).get(manageindex)) == 0){
									ret = true;
									break;
								}
								manageindex++;
							}

							if (ret) {
								j = i;
								break;
							}
						}
					}
				}
				if (i == app_.serverList.size())
					continue;
				id_ext_ser_ = app_.myViewServerInfoList.get(my_view_server_index_).m_cameraList.get(myViewIndex).getCameraID();
				// Old listeners are cleared before the slot is bound, as in SetMyServerCamera.
				if(app_.serverList.get(j).getCameraStreamingHandleByExtID(id_ext_ser_) !=null){
					app_.serverList.get(j).getCameraStreamingHandleByExtID(id_ext_ser_).camera_listener_.clear();
					app_.serverList.get(j).getCameraStreamingHandleByExtID(id_ext_ser_).packet_listener_.clear();
				}
				camera_grid_.SetCamera(count, app_.serverList.get(j), app_.serverList.get(j).getCameraStreamingHandleByExtID(id_ext_ser_));
			}

			count += 1;
		}
		Toolkit.myViewLoginCameraCount = count;
	}

	/**
	 * Row 0 holds the button ids and row 1 the layout type of the same column, so button n selects
	 * layout n.
	 */
	private void InitButtonCallbackFunc() {// in this compact way i use another
											// dimention to set callback value
		int callback[][] = { { R.id.camear_grid_layout01,R.id.camear_grid_layout02,R.id.camear_grid_layout03,R.id.camear_grid_layout04,R.id.camear_grid_layout05,R.id.camear_grid_layout06 },
						  { 1, 2, 3, 4, 5, 6 }};
		for (int i = 0; i < callback[0].length; i++) {
			ImageButton button = (ImageButton) findViewById(callback[0][i]);
			final int type = callback[1][i];
			button.setOnClickListener(new View.OnClickListener() {
				@SuppressWarnings("deprecation")
				public void onClick(View v) {
					camera_grid_.ResetFocus();
					// Choosing the current layout again only resets focus. A new choice is saved
					// per server, or per my view, before it takes effect.
					if (type != camera_grid_.GetCurrentLayout()) {
						// write to config
						if(!Toolkit.loginFromMyView){
							if (server_.getServerType() == ServerInfo.ServerTypeIsCrystal) {
								app_.serverDefaultLayoutList.set(manage_server_index_, String.valueOf(type));
							} else {
								app_.serverDefaultLayoutList.set(server_index_, String.valueOf(type));
							}
							app_.saveServerDefaultLayoutCfg();
						}else{
							app_.myViewDefaultLayoutList.set(my_view_server_index_, String.valueOf(type));
							app_.saveMyViewDefaultLayoutCfg();
						}

						// Layout 1 replaces the grid with the camera view for the first camera.
						// Other layouts restart at page 0 so the page count fits the new layout.
						if (type == 1) { // goto camera view if choose 1x1
							stop_this_activity_to_push_ = false;
							Toolkit.gotoSingleCameraByLayout = true;
							GotoCameraViewByEvent(0);
						} else {
							camera_grid_.GotoPage(0);
							camera_grid_.SetCameraLayout(type);
							((TextView) findViewById(R.id.pagecount_textview)).setText((Toolkit.pageIndex + 1)+ " / " + camera_grid_.GetTotalPage());
						}
					}
				}
			});
		}
	}

	private void StartPushNotificationReg(final RemoteServer s) {
		
		// Nothing is registered for a server whose push setting is off.
		final boolean pushNotificationEnable = s.getPushNotificationEnable();
		final boolean gcmSupport = Toolkit.isSupportGCM(this);
	
		if (gcmSupport && pushNotificationEnable) {	
			reg_id_ = app_.fcm_token_;
			// FCM registration runs in an AsyncTask, only when a token is present and GCMRegistrar
			// does not report the device as already registered.
			if (!reg_id_.equals("") && !GCMRegistrar.isRegisteredOnServer(this)) {
				register_task_ = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						RegisterPushNotificationToNVR(s, reg_id_, true);
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						register_task_ = null;
					}

				};
				register_task_.execute(null, null, null);
			}
		} 
		else if (!gcmSupport && pushNotificationEnable) {
			XgRegistrationThread(s);
		}

	}

	private void XgRegistrationThread(final RemoteServer s) {	
		new Thread(new Runnable() {
			public void run() {
				// Registers with the XG service, then polls for a token once a second. The loop
				// ends once a usable token arrives or after nine sleeps (count reaches 9), about 9
				// s. Registration with the server is attempted either way.
				XGPushConfig.enableDebug(getApplicationContext(), false);
				XGPushManager.registerPush(getApplicationContext());
				reg_id_ = XGPushConfig.getToken(getApplicationContext());
				int count = 0;
				while (reg_id_ == null || reg_id_.length() == 1)
				{
					reg_id_ = XGPushConfig.getToken(getApplicationContext());
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					count++;
					if(count>8){
						break;
					}
				}
				RegisterPushNotificationToNVR(s, reg_id_, false);
			}
		}).start();
	}

	

	private void MyViewLoginAlert() {
		// A non-cancelable notice whose OK button only dismisses it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.msg_warning);
		builder.setIcon(0);
		builder.setCancelable(false);
		builder.setMessage(R.string.my_view_camera_num_change_prompt);
		builder.setNeutralButton(R.string.msg_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		builder.show();
	}

	private void MyViewUnLoginServerAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.msg_warning);
		builder.setIcon(0);
		builder.setCancelable(false);
		// The message is formatted with the names of the servers that failed to log in.
		builder.setMessage(app_.getString(R.string.my_view_server_disconnect,
				unlogin_server_));
		builder.setPositiveButton(R.string.msg_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						app_.myViewServerInfoList.set(my_view_server_index_,app_.myViewServerInfoList.get(my_view_server_index_));
					}
				});
		builder.show();
	}

	/**
	 * Builds the input or output I/O dialog, chosen by the "id" argument, on the host activity.
	 * Both variants share the poll thread started through UpdateIO.
	 */
	public static class MyAlertDialogFragment extends DialogFragment {

		private CameraListActivity camera_list_activity_;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The dialog is built on the fragment's host activity, which a fragment recreated by
			// the system also has.
			camera_list_activity_ = (CameraListActivity) getActivity();
			// The field is taken from getActivity() here, replacing the value set in newInstance.
			Dialog dialog = new Dialog(camera_list_activity_);
			int destination = getArguments().getInt("id");
			switch (destination) {
			case DIALOG_DI:
				dialog.setContentView(R.layout.didialog);
				dialog.setTitle(R.string.msg_di_title);
				dialog.setCancelable(false);
				// Each dialog gets a button leading to the other dialog and a cancel button that
				// stops polling.
				ViewGroup layout_di = (ViewGroup) dialog.findViewById(R.id.diLinearLayout01);
				// make two button
				camera_list_activity_.AddButton(dialog, layout_di, getResources().getString(R.string.msg_to_do), DIALOG_DO);
				camera_list_activity_.AddButton(dialog, layout_di, getResources().getString(R.string.msg_cancel), BUTTON_CANCEL);

				// make DI info in the dialog
				Vector<NpSubDevice> vector_di;
				// Rows are added in list order, so the pin key i matches the index the poll thread
				// uses for the same vector.
				if (camera_list_activity_.server_.getServerType() == ServerInfo.ServerTypeIsCrystal) {
					Vector<NpSubDeviceExt> vector_di_ext = camera_list_activity_.server_ .getIOInputDeviceListExt();
					for (int i = 0; i < vector_di_ext.size(); i++) {
						camera_list_activity_.AddDiView(dialog, null, vector_di_ext.get(i), i);
					}
				} else {
					vector_di = camera_list_activity_.server_.getIOInputDeviceList();
					for (int i = 0; i < vector_di.size(); i++) {
						camera_list_activity_.AddDiView(dialog, vector_di.get(i),null, i);
					}
				}
				// A thread starts only when none is flagged as running, so switching between the
				// two dialogs keeps a single poll thread.
				if (!query_io_flag_) {
					query_io_flag_ = true;
					camera_list_activity_.UpdateIO();
				}
				break;
			case DIALOG_DO:
				dialog.setContentView(R.layout.dodialog);
				dialog.setTitle(R.string.msg_do_title);
				dialog.setCancelable(false);

				ViewGroup layout_do = (ViewGroup) dialog.findViewById(R.id.doLinearLayout01);
				// make two button
				camera_list_activity_.AddButton(dialog, layout_do,getResources().getString(R.string.msg_to_di), DIALOG_DI);
				camera_list_activity_.AddButton(dialog, layout_do, getResources().getString(R.string.msg_cancel), BUTTON_CANCEL);

				// make DO info in the dialog
				Vector<NpSubDevice> vector_do;
				if (camera_list_activity_.server_.getServerType() == ServerInfo.ServerTypeIsCrystal) {
					Vector<NpSubDeviceExt> vector_do_ext = camera_list_activity_.server_ .getIOOutputDeviceListExt();
					for (int i = 0; i < vector_do_ext.size(); i++) {						
						camera_list_activity_.AddDoView(dialog, null, vector_do_ext.get(i), i);
					}
				} else {
					vector_do = camera_list_activity_.server_.getIOOutputDeviceList();
					for (int i = 0; i < vector_do.size(); i++) {
						camera_list_activity_.AddDoView(dialog, vector_do.get(i), null, i);
					}
				}

				if (!query_io_flag_) {
					query_io_flag_ = true;
					camera_list_activity_.UpdateIO();
				}
				break;
			}
			return dialog;
		}

		/**
		 * The id goes into the arguments, which a recreated fragment keeps; the activity reference
		 * is only a plain field.
		 */
		public static MyAlertDialogFragment newInstance(int id, CameraListActivity camera_list_activity) {
			MyAlertDialogFragment frag = new MyAlertDialogFragment();
			frag.camera_list_activity_ = camera_list_activity;
			Bundle args = new Bundle();
			args.putInt("id", id);
			frag.setArguments(args);
			return frag;
		}
	}

	/**
	 * Adds one input row to the dialog and records its button and initial state under pin_id for
	 * the poll thread.
	 */
	private void AddDiView(Dialog dialog, NpSubDevice pNpDevice, NpSubDeviceExt pNpDeviceExt, int pin_id) {
		ViewGroup layout_di = (ViewGroup) dialog.findViewById(R.id.diLinearLayout01);
		layout_di.setMinimumHeight(25);
		LayoutInflater phoneInflater = LayoutInflater.from(this);
		phoneInflater.inflate(R.layout.dilayout, layout_di);
		// Inflating with a parent appends the row, so the new row is the last child.
		final View current_layout = layout_di.getChildAt(layout_di.getChildCount() - 1);

		final TextView tv = (TextView) current_layout.findViewById(R.id.diontextView1);
		final ImageButton btn = (ImageButton) current_layout.findViewById(R.id.dionimageView1);
		btn.setBackground(null);
		
		Display display = dialog.getWindow().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// The name takes the display width minus io_width_, truncated to one line.
		tv.setWidth(size.x - io_width_);
		tv.setEllipsize(TextUtils.TruncateAt.END);
		tv.setSingleLine();
		
		if (server_.getServerType() == ServerInfo.ServerTypeIsCrystal) {		
			tv.setText(pNpDeviceExt.name);
			// The initial state is read synchronously on the UI thread into the shared io_status_.
			app_.serverManager.GetDIOStatus(pNpDeviceExt.id,io_status_);
		} else {
			tv.setText(pNpDevice.name);
			app_.serverManager.GetDIOStatus(pNpDevice.id,io_status_);
		}
		SetImgBtnResources(io_status_.m_is_on, btn);
		AddLine(layout_di);

		AddInputInfoToMap(pin_id, btn, io_status_.m_is_on);
	}

	/**
	 * Adds one output row whose button toggles the pin. The output maps record it so the poll
	 * thread can redraw it when the device changes.
	 */
	private void AddDoView(Dialog dialog, final NpSubDevice dgOutput, final NpSubDeviceExt dgOutputExt, final int pin_id) {
		ViewGroup layout_do = (ViewGroup) dialog.findViewById(R.id.doLinearLayout01);

		LayoutInflater phoneInflater = LayoutInflater.from(this);
		phoneInflater.inflate(R.layout.dolayout, layout_do);
		final View current_layout = layout_do.getChildAt(layout_do.getChildCount() - 1);

		final TextView tv = (TextView) current_layout.findViewById(R.id.dotextView);
		final ImageButton ImgBtnDoStatus = (ImageButton) current_layout.findViewById(R.id.doImageButton);
		ImgBtnDoStatus.setBackground(null);
		
		Display display = dialog.getWindow().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		tv.setWidth(size.x - io_width_);
		tv.setEllipsize(TextUtils.TruncateAt.END);
		tv.setSingleLine();
		
		if (server_.getServerType() == ServerInfo.ServerTypeIsCrystal) {
			tv.setText(dgOutputExt.name);
			// For one server type, I/O device info is refreshed before the first read.
			app_.serverManager.UpdateIODeviceInfo();
			app_.serverManager.GetDIOStatus(dgOutputExt.id,io_status_);
		} else {
			tv.setText(dgOutput.name);
			app_.serverManager.GetDIOStatus(dgOutput.id,io_status_);
		}

		AddLine(layout_do);
		SetImgBtnResources(io_status_.m_is_on, ImgBtnDoStatus);

		AddOutputInfoToMap(pin_id, ImgBtnDoStatus, io_status_.m_is_on);

		ImgBtnDoStatus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				boolean bIoPrivilege = false;

				if (server_.getServerType() == ServerInfo.ServerTypeIsCrystal){
					bIoPrivilege = server_.getIOPrivilege(dgOutputExt.id);
				}
				else{
					bIoPrivilege = server_.getIOPrivilege(dgOutput.id);
				}
				
				// Without I/O privilege for this device, the click is ignored silently.
				if(!bIoPrivilege){
					return;
				}
				else{
					server_.isDoClicked = true;
					// A status of its own: the poll thread writes io_status_ meanwhile.
					NpDIOStatus status = new NpDIOStatus();
					if (server_.getServerType() == ServerInfo.ServerTypeIsCrystal) {
						// For one server type, device info is refreshed for the recording server
						// at server_index_, with an empty id array, before the current state is
						// read.
						NpIDExt[] pExts = {};
						app_.serverManager.UpdateDeviceInfo(
								record_server_list_.m_list.get(server_index_).m_id,
								pExts);
						app_.serverManager.GetDIOStatus(dgOutputExt.id,status);	
					} else {
						app_.serverManager.GetDIOStatus(dgOutput.id, status);
					}
					// The icon shows the opposite of the state just read, and the command sets
					// that opposite. For example, reading "on" draws the off icon, sends 0 and
					// stores false, so the poll thread redraws only if the device reports
					// otherwise.
					SetImgBtnResources(!status.m_is_on, ImgBtnDoStatus);
					if (server_.getServerType() == ServerInfo.ServerTypeIsCrystal) {
						if (status.m_is_on) {
							app_.serverManager.ControlDigitalOutput(dgOutputExt.id, 0);
							UpdateOutputInfoToMap(pin_id, false);
						} else {
							app_.serverManager.ControlDigitalOutput(dgOutputExt.id, 1);
							UpdateOutputInfoToMap(pin_id, true);
						}
					} else {
						if (status.m_is_on) {
							app_.serverManager.ControlDigitalOutput(dgOutput.id, 0);
							UpdateOutputInfoToMap(pin_id, false);
						} else {
							app_.serverManager.ControlDigitalOutput(dgOutput.id, 1);
							UpdateOutputInfoToMap(pin_id, true);
						}
					}
				}
			}
		});

	}

	private void UpdateInputInfoToMap(int pin_id, boolean ison) {
			// Replaces the stored state for the pin position; the button map is left as it is.
			input_map_pinid_status_.delete(pin_id);
			input_map_pinid_status_.put(pin_id, ison);
	}

	private void UpdateOutputInfoToMap(int pin_id, boolean ison) {
			output_map_pinid_status_.delete(pin_id);
			output_map_pinid_status_.put(pin_id, ison);
	}

	/**
	 * Called once per row while the dialog is built. A later dialog with the same positions
	 * overwrites the button and state.
	 */
	private void AddInputInfoToMap(int pin_id, ImageButton btn, boolean ison) {
		input_map_pinid_btn_.put(pin_id, btn);
		input_map_pinid_status_.put(pin_id, ison);
	}

	private void AddOutputInfoToMap(int pin_id, ImageButton btn, boolean ison) {
		output_map_pinid_btn_.put(pin_id, btn);
		output_map_pinid_status_.put(pin_id, ison);
	}

	/**
	 * Adds a text button that either opens the other I/O dialog (polling continues because the
	 * flag stays set) or clears the poll flag. In both cases the current dialog is dismissed.
	 */
	private void AddButton(final Dialog dialog, ViewGroup layout,String str_destination, final int Destination) {
		Button buttonload = new Button(this);
		buttonload.setText(str_destination);
		buttonload.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				switch (Destination) {
				case DIALOG_DI:
				case DIALOG_DO:
					MyAlertDialogFragment.newInstance(Destination, CameraListActivity.this).show(getFragmentManager(), "dialog");
					break;
				default:
					query_io_flag_ = false;
					break;
				}
				dialog.dismiss();
			}
		});
		layout.addView(buttonload);
	}

	/**
	 * A black separator at least 1 px tall, added after each pin row.
	 */
	private void AddLine(ViewGroup layout) {
		View line = new View(this);
		line.setBackgroundColor(Color.BLACK);
		line.setMinimumHeight(1); // min hight line

		layout.addView(line);
	}

	/**
	 * Called on the UI thread, so the icon is set directly.
	 */
	private void SetImgBtnResources(boolean ison, ImageButton ImgBtn) {
		if (ison) {
			ImgBtn.setImageResource(R.drawable.deviceon);
		} else {
			ImgBtn.setImageResource(R.drawable.deviceoff);
		}
	}

	/**
	 * Used by the poll thread. Views may only be changed on the UI thread, so the icon change is
	 * posted there.
	 */
	private void SetIoButtonResource(boolean on, final ImageButton ioButton) {
		if (on){
			runOnUiThread(new Runnable() {
				public void run() {
					ioButton.setImageResource(R.drawable.deviceon);
				}
			});
		}
		else{
			runOnUiThread(new Runnable() {
				public void run() {	
					ioButton.setImageResource(R.drawable.deviceoff);
				}
			});
		}
	}

	private void GotoCameraView() {
		Toolkit.isHDView = false;
		// The focused tile gives a grid-wide camera index, and -1 (no focus) opens nothing. In my
		// view, the server is found by subtracting each server's camera count in list order. For
		// example, with 4 and 6 cameras, index 7 becomes 3 at server 1. The bundle still carries
		// the grid-wide index.
		int cameraIndex = camera_grid_.GetFocusViewCameraIndex();
		Toolkit.cameraIndex = cameraIndex;
		int serverIndex = -1;
		if (Toolkit.loginFromMyView) {
			int camindex = cameraIndex;
			serverIndex = 0;
			for (int i = 0; i < app_.serverList.size(); i++) {
				if (camindex >= app_.serverList.get(i).getCameraStreamingHandleVector().size()) {
					camindex = camindex - app_.serverList.get(i).getCameraStreamingHandleVector().size();
					serverIndex++;
				} else
					break;
			}
		} else
			serverIndex = app_.serverList.indexOf(server_);

		if (serverIndex != -1 && cameraIndex != -1) {
			// The connection check stops before the camera activity starts, which is why
			// stop_this_activity_to_push_ is cleared on this path.
			camera_grid_.StopCameraConnectionCheck(true);
			Toolkit.pageIndex = 0;
			Bundle bundle = new Bundle();
			Intent intent = new Intent(this, CameraDPTZActivity.class);
			bundle.putInt("ServerIndex", serverIndex);
			bundle.putInt("CameraIndex", cameraIndex);
			bundle.putInt("CanvasWidth", camera_grid_.getWidth());
			bundle.putInt("CanvasHeight", camera_grid_.getHeight());
			if (Toolkit.loginFromMyView) {
				bundle.putInt("MyViewSeverIndex", my_view_server_index_);
			} else {
				bundle.putInt("MyViewSeverIndex", -1);
			}
			intent.putExtras(bundle);
			startActivityForResult(intent, REQUEST_CAMERA_VIEW);
		}
	}
	
	private void GotoCameraViewByEvent(int cameraIndex) {
		Toolkit.isHDView = false;
		Toolkit.cameraIndex = cameraIndex;
		// The server index always comes from server_, even in my view, unlike GotoCameraView.
		int serverIndex = app_.serverList.indexOf(server_);
		
		if (serverIndex != -1 && cameraIndex != -1) {
			camera_grid_.StopCameraConnectionCheck(true);
			Toolkit.pageIndex = 0;
			Bundle bundle = new Bundle();
			Intent intent = new Intent(this, CameraDPTZActivity.class);
			bundle.putInt("ServerIndex", serverIndex);
			bundle.putInt("CameraIndex", cameraIndex);
			bundle.putInt("CanvasWidth", camera_grid_.getWidth());
			bundle.putInt("CanvasHeight", camera_grid_.getHeight());
			if (Toolkit.loginFromMyView) {
				bundle.putInt("MyViewSeverIndex", my_view_server_index_);
			} else {
				bundle.putInt("MyViewSeverIndex", -1);
			}
			intent.putExtras(bundle);
			startActivityForResult(intent, REQUEST_CAMERA_VIEW);
		}
	}

	private void ReconnectCamera(int old_location, int new_location) {
		int j = 0, count = 0;
		// Rebinds every slot in my-view order after a swap, using the same owner lookup as the
		// drag thumbnail. Listeners are not cleared here. Unmatched entries are skipped without
		// using a slot; then the grid reconnects the two moved positions and the page counter is
		// refreshed.
		for (int myViewIndex = 0; myViewIndex < app_.myViewServerInfoList.get(my_view_server_index_).getCameraList().size(); myViewIndex++) {
			NpIDExtSerializable id_ext_ser_ = new NpIDExtSerializable();
			NpIDExtSerializable id_ext_ = new NpIDExtSerializable();
			NpID npid = new NpID();
			id_ext_ser_ = app_.myViewServerInfoList.get(my_view_server_index_).getCameraList().get(myViewIndex).getRecordingServerID();
			if (id_ext_ser_.centralID == 0 && id_ext_ser_.localID == 0) {
				for (j = 0; j < app_.serverList.size(); j++) {
					String name = app_.serverList.get(j).getConnectionType() == 1 ? app_.serverList.get(j).getP2pUserName() : app_.serverList.get(j).getUserName();
					if (app_.serverList.get(j).getServerId().compareTo( app_.myViewServerInfoList.get(my_view_server_index_).getCameraList().get(myViewIndex).getManageServerID()) == 0) {
						if (name.compareTo(app_.myViewCameraUserNameOfServer.get(myViewIndex)) == 0) {
							break;
						}
					}
				}
			} else {
				for (j = 0; j < app_.serverList.size(); j++) {
					if (app_.serverList.get(j).isInRecordingServerList(id_ext_ser_)) {
						break;
					}
				}
			}
			if (j == app_.serverList.size()) {
				continue;
			}

			if (id_ext_ser_.centralID == 0 && id_ext_ser_.localID == 0) {
				npid.centralID = (int) app_.myViewServerInfoList.get(my_view_server_index_).getCameraList().get(myViewIndex).getCameraID().centralID;
				npid.localID = (int) app_.myViewServerInfoList.get(my_view_server_index_).getCameraList().get(myViewIndex).getCameraID().localID;
				camera_grid_.SetCamera(count, app_.serverList.get(j),app_.serverList.get(j).getCameraStreamingHandleByID(npid));
			} else {
				id_ext_ = app_.myViewServerInfoList.get(my_view_server_index_).getCameraList()
						.get(myViewIndex).getCameraID();
				camera_grid_.SetCamera(count, app_.serverList.get(j),
						app_.serverList.get(j).getCameraStreamingHandleByExtID(id_ext_));
			}

			count += 1;
		}
		camera_grid_.MyViewReConnectCamera(old_location, new_location);
		((TextView) findViewById(R.id.pagecount_textview)).setText((Toolkit.pageIndex + 1) + " / " + camera_grid_.GetTotalPage());
	}

	private void ExitMyView() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.msg_warning);
		builder.setMessage(R.string.my_view_camera_location_change_prompt);
		// The button labelled Save persists the order, the names and the user names, then logs
		// out. The one labelled Cancel logs out without saving. leave_in_progress_ ignores any
		// press after the first.
		builder.setNegativeButton(R.string.msg_save, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (leave_in_progress_)
							return;
						leave_in_progress_ = true;
						app_.saveMyViewConfig();
						app_.saveMyViewCameraNameConfig();
						app_.myViewUserNameOfServerList.set(my_view_server_index_, app_.myViewCameraUserNameOfServer);
						app_.saveMyViewUserNameOfServerConfig();
						Toolkit.logoutMyView();
					}
				});
		builder.setPositiveButton(R.string.msg_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (leave_in_progress_)
							return;
						leave_in_progress_ = true;
						Toolkit.logoutMyView();
					}
				});
		builder.show();

	}
	
	private void RegisterPushNotificationToNVR(final RemoteServer s, final String regid , final boolean gcmSupport) {
		
		// Runs off the UI thread, from an AsyncTask or a plain thread. The body names the platform
		// and, for FCM, the messaging system, and it carries the token.
		String deviceModel = Build.MODEL;
		String macAddress = SystemTool.GetMacAddress(this);
		
		int res = -1;
		String reg_id = null;
		String push_register_content;
		if (gcmSupport){
			reg_id = regid;
			push_register_content = "platform=" + "Android" + "&messaging_system=" + "fcm" + "&token=" + reg_id;
		}
		else { 
			reg_id = regid;
			push_register_content = "platform=" + "Android_Xg" + "&token=" + reg_id;
		}
		
		// In my view, the server manager at the server's manager index is used, and only when that
		// index is in range; otherwise res stays -1. A single-server login uses the app's one
		// server manager.
		if (Toolkit.loginFromMyView) {
			if (s.getServerManagerIndex() != -1&& app_.serverManagerList.size() > s.getServerManagerIndex()){
				res = app_.serverManagerList.get(s.getServerManagerIndex()).RegisterPushNotification(macAddress, deviceModel, push_register_content);
				if (res != NpDefine.RESULT_OK) {
					res = app_.serverManagerList.get(s.getServerManagerIndex()) .RegisterPushNotification(macAddress, deviceModel, push_register_content);
				}
			}
		} else {
			res = app_.serverManager.RegisterPushNotification(macAddress, deviceModel, push_register_content);
			// A failed registration is retried once with the same arguments.
			if (res != NpDefine.RESULT_OK) 
				res = app_.serverManager.RegisterPushNotification(macAddress, deviceModel, push_register_content);
		}

		// After a successful registration, the server is taken off the push blacklist for this
		// token.
		if (res == NpDefine.RESULT_OK){
			Toolkit.removePushBlackList(this, s, reg_id);
		}
	}
}
