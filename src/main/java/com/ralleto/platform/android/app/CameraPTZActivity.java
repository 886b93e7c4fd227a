/*
 * Shows a live camera picture through an OpenGL renderer and turns touch gestures into pan, tilt,
 * zoom and home commands sent to the camera's server, with a dialog for jumping to stored presets.
 * onCreate resolves the server and streaming handle, either from the MyView state in Toolkit or
 * from the application's server list, and every later command goes through those two fields. A
 * one-finger drag sends one move command and arms a matching stop in stop_cmd_, which lifting the
 * finger sends; a pinch sends a zoom pulse followed at once by its stop. The toolbar and caption
 * hide two seconds after the last touch, start or configuration change.
 */
package com.ralleto.platform.android.app;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralleto.liveviewer.Command;
import com.ralleto.liveviewer.RemoteServer;
import com.ralleto.liveviewer.ds.CameraStreamingHandle;
import com.ralleto.liveviewer.ds.GLFrameRenderer;
import com.ralleto.liveviewer.ds.ServerInfo;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.platform.android.R;
import com.ralleto.platform.android.view.DPTZPreviewView;
import com.ralleto.sdk.NpPTZPresetList;
import com.ralleto.util.Toolkit;

/**
 * The Activity class for digital/mechanical pan-tilt-zoom view.
 *
 */
public class CameraPTZActivity extends Activity {

	/** The server. */
	private RemoteServer server_;
	
	/** The app. */
	private NuApplication app_;

	/** The streaming_handle_. */
	private CameraStreamingHandle streaming_handle_;
	
	/** The preview_. */
	private DPTZPreviewView preview_;

	/** The gl renderer_. */
	private GLFrameRenderer gl_renderer_;

	/** The server index_. */
	private int server_index_;
	
	/** The camera index_. */
	private int camera_index_;

	/** The my view server index_. */
	private int my_view_server_index_;
	
	/** The preset list_. */
	private NpPTZPresetList preset_list_;
	
	/** The preset list index_. */
	private int preset_list_index_;

	/** The stop cmd_. */
	private Command stop_cmd_;
	
	/** The scale detector_. */
	private ScaleGestureDetector scale_detector_;
	
	/** The handler_. */
	private Handler handler_ = new Handler();

	/** The gl surface view_. */
	private GLSurfaceView gl_surface_view_;

	/** The live viewer mode. */
	private static final int MODE_LIVEVIEW = 1;

	/**
	 * Dialog id for the preset list.
	 */
	private static final int DIALOG_PRESET = 1;
	
	/** The hide ui timer_. */
	// Hide the toolbar and other information 
	private Runnable hide_ui_timer_ = new Runnable() {
		// Runs on the main thread through handler_ and hides the caption, toolbar and both side
		// images, then reposts itself, so while the activity is in front the hiding repeats every
		// 2000 ms until ResetHideTimer cancels and restarts it.
		public void run() { 
			// Once onPause clears the flag the runnable returns without reposting, which ends the
			// repeating chain until a touch or configuration change schedules it again.
			if (!app_in_front_) return; 
			TextView textview = (TextView)findViewById(R.id.ptz_textview);
			textview.setVisibility(View.GONE);
			LinearLayout toolbar_layout = (LinearLayout)findViewById(R.id.camera_ptz_toolbar_layout);
			toolbar_layout.setVisibility(View.GONE);
			//Camera Layout
			ImageView toolbar_left = (ImageView)findViewById(R.id.camera_dptz_toolbar_left);
			toolbar_left.setVisibility(View.GONE);
			ImageView toolbar_right = (ImageView)findViewById(R.id.camera_dptz_toolbar_right);
			toolbar_right.setVisibility(View.GONE);
			handler_.postDelayed(this, 2000); 
		}
	};

	/** The app_in_front_. */
	private boolean app_in_front_ = false;
	
	/** The mode_. */
	// Current Mode
	private int mode_ = MODE_LIVEVIEW;
	
	/** The first_point_. */
	// Pan-tilt-zoom control
	private Point first_point_ = new Point();
	
	/** The second_point_. */
	private Point second_point_ = new Point();
	
	/** The touch sensitive unit_. */
	private int touch_sensitive_unit_;

	/** The last touch uptime_. */
	private long last_touch_uptime_;

	/** The multi touch_. */
	private boolean multi_touch_;
	
	/** The single touch_. */
	private boolean single_touch_;
	
	/** The up event from move action_. */
	private boolean up_event_from_move_action_;

	/** (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 * Reads the server and camera from the intent
	 * and sets up the PTZ display and controls.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lock to portrait when auto-rotation is off.
        if(Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 0)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // requestWindowFeature must come before setContentView, because Android rejects window
        // features once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.camera_ptz);
		
		TextView textview = (TextView)findViewById(R.id.ptz_textview);
		Button preset_button = (Button)findViewById(R.id.tab_button_preset);
		
		// Extra keys are read exactly as written, including MyViewSeverIndex, so the launching
		// intent must use the same spelling.
		Bundle bd = getIntent().getExtras();
		textview.setText(getResources().getString(R.string.msg_ptz_title));
		app_ = (NuApplication)getApplication();
    	
		preset_button.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				GotoPresetPage();
			}
		});
		
   		if (bd != null) {
			server_index_ = bd.getInt("ServerIndex");
			
			camera_index_ = bd.getInt("CameraIndex");
			my_view_server_index_ = bd.getInt("MyViewSeverIndex");
	   		
	   		// Toolkit.server and Toolkit.streamingHandle are read right after
	   		// getMyViewServerAndCamera, so that call must have set them for this camera; otherwise
	   		// the server comes from the application's list by index and the handle from that
	   		// server's camera info.
	   		if (Toolkit.loginFromMyView) {
	   			Toolkit.getMyViewServerAndCamera(app_, my_view_server_index_, camera_index_);
	   			server_ = Toolkit.server;
	   			streaming_handle_ = Toolkit.streamingHandle;	   			
	   		} else {
	   			server_ = ((NuApplication) getApplication()).serverList.get(server_index_);
	   			streaming_handle_ = server_.getCameraInfo(camera_index_);
	   		}

   		}
   		
	   	// The preset button is enabled only when the camera supports PTZ. Crystal servers are
	   	// queried with the extended ID, MyView logins on other servers with the plain ID, and the
	   	// remaining case passes the camera's position in the server's device group.
	   	if (Toolkit.loginFromMyView || server_.getServerType() == ServerInfo.ServerTypeIsCrystal) {
	   		if (server_.getServerType() == ServerInfo.ServerTypeIsCrystal) {
		   		if (server_.isSupportPTZ(streaming_handle_.GetCameraNpIDExt()) == false)
		   			preset_button.setEnabled(false);
		   		else
		   			preset_button.setEnabled(true);
	   		} else {
	   			if (server_.isSupportPTZ(streaming_handle_.GetCameraNpID()) == false)
		   			preset_button.setEnabled(false);
		   		else
		   			preset_button.setEnabled(true);
	   		}
	   	}else {
		   	// Searches the device group for the entry whose central and local IDs both equal those
		   	// of the streaming handle at camera_index_, because isSupportPTZ here takes a
		   	// device-group position rather than the streaming-handle index. For example, if the
		   	// handle matches the third group entry, camera_index ends at 2.
		   	int camera_index = 0;
			for (camera_index = 0; camera_index < server_.getNpDeviceGroup().camera.size(); camera_index++) {
			 		if (server_.getCameraStreamingHandleVector().get(camera_index_).GetCameraNpID().centralID == server_.getNpDeviceGroup().camera.get(camera_index).id.centralID 
			 			&& server_.getCameraStreamingHandleVector().get(camera_index_).GetCameraNpID().localID == server_.getNpDeviceGroup().camera.get(camera_index).id.localID) {
			 			break;
			 		}
				}
				// Fall back to the first camera when no match is found
				if (camera_index >= server_.getNpDeviceGroup().camera.size())
					camera_index = 0;
				if (server_.isSupportPTZ(camera_index) == false) {
		   			preset_button.setEnabled(false);
				} else {
		   			preset_button.setEnabled(true);
				}
	   	}
   		
   		Point point = new Point();
		getWindowManager().getDefaultDisplay().getSize(point);
		// One sensitivity unit is a fiftieth of the display width, by integer division: a
		// 1080-pixel-wide screen gives 21 and a 720-pixel one gives 14. It is passed to
		// PanTiltControl as the movement scale.
		touch_sensitive_unit_ = point.x / 50;
   		
		Intent intent = this.getIntent();
		// The mode comes from the Mode extra, defaulting to live view; onDestroy writes the
		// current mode back into this activity's intent.
		SetMode(intent.getIntExtra("Mode", MODE_LIVEVIEW));
		
		// Shows the toolbar and starts the first two-second hide countdown.
		ResetHideTimer();
		
		gl_surface_view_ = (GLSurfaceView) findViewById(R.id.camera_dptz_view01);
		// The OpenGL ES 2 context version has to be set before setRenderer, because GLSurfaceView
		// does not accept it afterwards.
		gl_surface_view_.setEGLContextClientVersion(2);
		
		gl_renderer_ = new GLFrameRenderer(gl_surface_view_,this, server_, streaming_handle_);

		// The renderer is stored in a static field shared by every instance, so the most recently
		// created activity's renderer is the one held there; the surface view is then given that
		// same object.
		CameraStreamingHandle.gl_frame_renderer_ = gl_renderer_;
		gl_surface_view_.setRenderer(CameraStreamingHandle.gl_frame_renderer_);
		// RENDERMODE_WHEN_DIRTY makes the view draw only when a render is requested, not
		// continuously.
		gl_surface_view_.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);    
		
		scale_detector_ = new ScaleGestureDetector(this, new ScaleGestureDetector.OnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Each scale step whose factor differs from 1.0 sends a zoom command and the stop
				// straight after it, so a pinch produces short zoom pulses. multi_touch_ then
				// makes two-finger ACTION_MOVE events return early.
				if (ZoomControl(detector.getScaleFactor())) {
					multi_touch_= true;
					StopLastControl();
				}
				// Returning false tells ScaleGestureDetector the step was not consumed, so it
				// keeps measuring the scale factor from the earlier span instead of resetting it.
				return false;
			}

			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				// Returning true lets the detector go on to deliver onScale calls for this
				// gesture.
				return true;
			}
			
			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
			}
        });
	}

	/** (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 * Resets the current activity and keeps the mode in the intent.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears this activity from the application's current-activity record before the Mode
		// extra is stored.
		app_.resetCurrentActivity(this);
		getIntent().putExtra("Mode", mode_);
	}
	
	/** (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)  
	{  
	}  
	
	/** (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 * set app in front, set current activity with NuApplication,
	 * use function SetArrowLayout to set up buttons for arrows 
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		// app_in_front_ lets hide_ui_timer_ keep running; onPause clears it.
		app_in_front_ = true;
		NuApplication.setCurrentActivity(this);
		
		// Re-applies the arrow margins for the orientation recorded in Toolkit.isPortrait.
		SetArrowLayout();
		Toolkit.currentActivity = this;
		Toolkit.showConfirmAlert(this);
		
		// When Toolkit.autoLoginMyView is set, a Server_Recovery_Event message is posted to
		// Toolkit.alertDialogHandler each time the activity resumes.
		if (Toolkit.autoLoginMyView) {
      		Message alertDialogMessage = new Message();
      		alertDialogMessage.what = Toolkit.Server_Recovery_Event;
      		Toolkit.alertDialogHandler.sendMessage(alertDialogMessage);
        }
	}
	
	/** (non-Javadoc)
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {		
		return true;
	}
	
	/** (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// Sets the shared Toolkit.audioCheck flag before the default back handling finishes the
		// activity.
		Toolkit.audioCheck = true;
		super.onBackPressed();
	}
	
	/** (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {						
		super.onPause();
		
		app_in_front_ = false;
		// Releases the portrait lock set in onCreate or onConfigurationChanged while the activity
		// is not in front.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		
		app_.resetCurrentActivity(this);
		
		// Detaches preview_ from the packet and camera listeners registered for camera_index_ on
		// this server.
		server_.removePacketListener(camera_index_, preview_);
		server_.removeCameraListener(camera_index_, preview_);
	}
	

	/** (non-Javadoc)
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 * Setting the button layout and hide time for button layout.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

        // With auto-rotation off the screen is pinned to portrait and the arrow layout is left as
        // it was; with it on, the new display size decides Toolkit.isPortrait, the sensitivity
        // unit and the arrow margins.
        if(Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 0)
            super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else{
        	Point point = new Point();
    		getWindowManager().getDefaultDisplay().getSize(point);
    		// Portrait means the display is taller than wide; a square display counts as
    		// landscape.
    		Toolkit.isPortrait = point.y > point.x;
    		touch_sensitive_unit_ = point.x / 50;
    		
    		SetArrowLayout();
        }
        	

		// Any configuration change shows the toolbar again and restarts its hide countdown.
		ResetHideTimer();
	}
	
	/** (non-Javadoc)
	 * @see android.app.Activity#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch shows the toolbar and restarts the countdown. The scale detector sees the
		// event before the mode check, so pinch zoom works in any mode while pan and tilt are
		// handled only in live view.
		ResetHideTimer();
		scale_detector_.onTouchEvent(event);
		if (mode_ != MODE_LIVEVIEW) return true;
		int index = 0;

		ImageView imageViewUp = (ImageView)findViewById(R.id.arrow_up);
		ImageView imageViewDown = (ImageView)findViewById(R.id.arrow_down);
		ImageView imageViewRight = (ImageView)findViewById(R.id.arrow_right);
		ImageView imageViewLeft = (ImageView)findViewById(R.id.arrow_left);
		
		// ACTION_MASK strips the pointer index bits so ACTION_POINTER_DOWN and ACTION_POINTER_UP
		// match whichever finger caused them.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			first_point_.set((int)event.getX(), (int)event.getY());
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			// Looks up the pointer with ID 1; a negative index means no such pointer is down, and
			// the event is reported as unhandled.
			index = event.findPointerIndex(1);

			if(index > event.getPointerCount() || index < 0) {    				
    			return false;
    		}
						
			second_point_.set((int)event.getX(index), (int)event.getY(index));
			break;
	
		case MotionEvent.ACTION_POINTER_UP:
			single_touch_ = false;
			multi_touch_ = false;
			// When one of two fingers lifts, both gesture flags are cleared and the drag origin
			// moves to the second finger's last recorded point, so the next single-finger move is
			// measured from there.
			first_point_.set(second_point_.x, second_point_.y);
			break;

		// Arrows hidden during the drag come back on lift.
		case MotionEvent.ACTION_UP:
			imageViewUp.setVisibility(View.VISIBLE);
			imageViewDown.setVisibility(View.VISIBLE);
			imageViewRight.setVisibility(View.VISIBLE);
			imageViewLeft.setVisibility(View.VISIBLE);
			
			// A lift not preceded by a successful drag counts as a tap. The first tap stores its
			// event time; the next sends the home command if it comes less than 300 ms later, and
			// either way clears the stored time. For example, lifts at 1000 ms and 1250 ms differ
			// by 250 ms and send HOME, while 1000 ms and 1400 ms send nothing and start over.
			if (!up_event_from_move_action_) {
				if (last_touch_uptime_ == 0) {
					last_touch_uptime_ = event.getEventTime();					
				} else {												
					if (event.getEventTime() - last_touch_uptime_ < 300) 
						PanTiltControl(0, 0, touch_sensitive_unit_, true);
					last_touch_uptime_ = 0;
				}
			} else {
				// A lift that ends a successful drag is not a tap; clearing the flag lets the
				// following lift count as one.
				up_event_from_move_action_ = false;
			}
			
			// single_touch_ is cleared so the next drag can send again, and the stop armed by the
			// last pan, zoom or home command is sent.
			single_touch_ = false;				
			StopLastControl();

			break;
	
		case MotionEvent.ACTION_MOVE:
			// Arrows are hidden while a finger moves.
			imageViewUp.setVisibility(View.GONE);
			imageViewDown.setVisibility(View.GONE);
			imageViewRight.setVisibility(View.GONE);
			imageViewLeft.setVisibility(View.GONE);
			
			// A single-finger drag sends at most one move command until the finger lifts, because
			// single_touch_ makes later moves return early. The offsets from first_point_ are
			// negated before being passed in.
			if (event.getPointerCount() == 1) { 
    			if (single_touch_)
    				return false;
    					
    			// When no command is sent, first_point_ still follows the finger below, so each
    			// check measures only the step since the previous move event rather than the whole
    			// drag.
    			if (PanTiltControl(-(event.getX() - first_point_.x), -(event.getY() - first_point_.y), touch_sensitive_unit_, false)) {
    				single_touch_ = true;
    				up_event_from_move_action_ = true;
    			}
    					
    			// A move more than 1000 ms after the stored tap time clears it, so a tap followed
    			// by a slow drag and lift cannot pair with that old tap as a double tap.
    			if (event.getEventTime() - last_touch_uptime_ > 1000)
    				last_touch_uptime_ = 0;    					
    					
    			first_point_.set((int)event.getX(), (int)event.getY());
			} else if (event.getPointerCount() > 1) {
				// Two-finger moves only record both finger positions for the pointer-up handling;
				// zooming comes from the scale detector, and after a zoom multi_touch_ skips even
				// this recording until a finger lifts.
				if (multi_touch_)
					return false;
				
				// Pointer IDs 0 and 1 are mapped to indexes; a negative index means that ID is not
				// down, and the event is left unhandled.
				int index0 = event.findPointerIndex(0);
				int index1 = event.findPointerIndex(1);
			
				if(index0 > event.getPointerCount()  || index1 > event.getPointerCount() 
						|| index0 < 0 || index1 < 0 ) {    				
					return false;
				}
			
				float x0 = event.getX(index0);
				float x1 = event.getX(index1);
				float y0 = event.getY(index0);
				float y1 = event.getY(index1);
						
				first_point_.set((int)x0, (int)y0);
				second_point_.set((int)x1, (int)y1);
			}
			break;								
		}

		return true;
	}
	
	/**
	 * Reset hide timer.
	 */
	private void ResetHideTimer() {    		
		// Show the toolbar and other information
		TextView textview = (TextView)findViewById(R.id.ptz_textview);
		textview.setVisibility(View.VISIBLE);
		LinearLayout toolbar_layout = (LinearLayout)findViewById(R.id.camera_ptz_toolbar_layout);
		toolbar_layout.setVisibility(View.VISIBLE);
		ImageView toolbar_left = (ImageView)findViewById(R.id.camera_dptz_toolbar_left);
		toolbar_left.setVisibility(View.VISIBLE);
		ImageView toolbar_right = (ImageView)findViewById(R.id.camera_dptz_toolbar_right);
		toolbar_right.setVisibility(View.VISIBLE);

		// Start the timer
		handler_.removeCallbacks(hide_ui_timer_);
		// Together with the removeCallbacks above, this keeps at most one hide pending, so the
		// countdown runs 2000 ms from this call instead of firing early from an earlier touch.
		handler_.postDelayed(hide_ui_timer_, 2000);
	}

	/**
	 * Goto preset page.
	 */
	private final void GotoPresetPage()
	{
		// Shows the preset dialog through the fragment manager under the tag dialog; its contents
		// are built in MyAlertDialogFragment.onCreateDialog.
		DialogFragment newFragment = MyAlertDialogFragment.newInstance(DIALOG_PRESET, this);
		    newFragment.show(getFragmentManager(), "dialog");
	}

	/**
	 * Dialog fragment for preset control.
	 */
	public static class MyAlertDialogFragment extends DialogFragment {
		
		/** The activity owning the dialog. */
		private CameraPTZActivity m_ptzActivity;
		
		/**
		 * New instance.
		 *
		 * @param id the identifier
		 * @param ptzActivity the activity owning the dialog
		 * @return the my alert dialog fragment
		 */
		public static MyAlertDialogFragment newInstance(int id, CameraPTZActivity ptzActivity) {
	        // The id goes into the fragment arguments, which the framework keeps when it recreates
	        // the fragment, while m_ptzActivity is a plain field that onCreateDialog reassigns
	        // from the host activity.
	        MyAlertDialogFragment frag = new MyAlertDialogFragment();
	        frag.m_ptzActivity = ptzActivity;
	        
	        Bundle args = new Bundle();
	        args.putInt("id", id);
	        frag.setArguments(args);
	        return frag;
	    }

	    /* (non-Javadoc)
    	 * @see android.app.DialogFragment#onCreateDialog(android.os.Bundle)
    	 */
    	@Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        int id = getArguments().getInt("id");
	        // A fragment recreated by the system has no activity field, so it is taken from its host.
	        m_ptzActivity = (CameraPTZActivity) getActivity();
	        final Dialog dialog = new Dialog(m_ptzActivity);
	        switch (id) {
	        case DIALOG_PRESET:
	        {	        	
	        	LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	        	ScrollView linearScrollView = new ScrollView(m_ptzActivity);
	        	LinearLayout menuLayout = new LinearLayout(m_ptzActivity);
	        	dialog.setTitle(R.string.msg_select_one);
	        	menuLayout.setOrientation(LinearLayout.VERTICAL);
	        	
	        	// A fresh list replaces the activity's preset_list_ each time the dialog is
	        	// created; the buttons below read from it both when built and when clicked.
	        	m_ptzActivity.preset_list_ = new NpPTZPresetList();
	        	
	        	// Presets are requested by PTZ ID. MyView logins go through the server manager at
	        	// this server's manager index, choosing the extended camera ID for Crystal servers
	        	// and the plain one otherwise; direct logins use the application's single
	        	// serverManager.
	        	if(Toolkit.loginFromMyView) {
	        		if(m_ptzActivity.server_.getServerType() == ServerInfo.ServerTypeIsCrystal) {
	        			m_ptzActivity.app_.serverManagerList.get(m_ptzActivity.server_.getServerManagerIndex()).GetPTZPreset(m_ptzActivity.preset_list_, m_ptzActivity.server_.getPtzID(m_ptzActivity.streaming_handle_.GetCameraNpIDExt()));
	        		} else {
	        			m_ptzActivity.app_.serverManagerList.get(m_ptzActivity.server_.getServerManagerIndex()).GetPTZPreset(m_ptzActivity.preset_list_, m_ptzActivity.server_.getPtzID(m_ptzActivity.streaming_handle_.GetCameraNpID()));
	        		}
	        	} else {
	        		// Non-Crystal servers use the first PTZ entry of the device-group camera
	        		// matching this handle, found by the same central and local ID search as in
	        		// onCreate.
	        		if (m_ptzActivity.server_.getServerType() != ServerInfo.ServerTypeIsCrystal) {
	        			int i = 0;
	        			for (i = 0; i < m_ptzActivity.server_.getNpDeviceGroup().camera.size(); i++) {
	        		 		if (m_ptzActivity.server_.getCameraStreamingHandleVector().get(m_ptzActivity.camera_index_).GetCameraNpID().centralID == m_ptzActivity.server_.getNpDeviceGroup().camera.get(i).id.centralID 
	        		 			&& m_ptzActivity.server_.getCameraStreamingHandleVector().get(m_ptzActivity.camera_index_).GetCameraNpID().localID == m_ptzActivity.server_.getNpDeviceGroup().camera.get(i).id.localID) {
	        		 			break;
	        		 		}
	        			}
	        			// Fall back to the first camera when no match is found
	        			if (i >= m_ptzActivity.server_.getNpDeviceGroup().camera.size())
	        				i = 0;
	        			m_ptzActivity.app_.serverManager.GetPTZPreset(m_ptzActivity.preset_list_, m_ptzActivity.server_.getNpDeviceGroup().camera.get(i).ptzList.get(0).id);
	        		} else {
	        			m_ptzActivity.app_.serverManager.GetPTZPreset(m_ptzActivity.preset_list_, m_ptzActivity.server_.getPtzID(m_ptzActivity.streaming_handle_.GetCameraNpIDExt()));
	        		}

	        	}
	        	
	        	// The loop counter is the activity field preset_list_index_, which ends equal to
	        	// the preset count, so each button captures its own final copy of the index for
	        	// its click handler. An empty list gives a dialog with no buttons.
	        	for( m_ptzActivity.preset_list_index_ = 0 ; m_ptzActivity.preset_list_index_ < m_ptzActivity.preset_list_.m_preset.size() ; m_ptzActivity.preset_list_index_++)
	        	{
	        		Button menuButton_01 = new Button(m_ptzActivity);
	        		final int preset_menuList_id = m_ptzActivity.preset_list_index_;
	        		menuButton_01.setText(m_ptzActivity.preset_list_.m_preset.get(preset_menuList_id).m_preset_name);
	        		menuButton_01.setOnClickListener(new OnClickListener() {
							
							public void onClick(View v) {
								// Apply the selected preset
								Command command = new Command(Command.PRESET_GO);

								// Sends PRESET_GO with the chosen preset object through the same
								// server and camera IDs as the pan commands, without the
								// createCommander retry used there, then closes the dialog.
								m_ptzActivity.server_.sendCommand(m_ptzActivity.app_, m_ptzActivity.camera_index_, m_ptzActivity.streaming_handle_.GetCameraNpID(), m_ptzActivity.streaming_handle_.GetCameraNpIDExt(), command, m_ptzActivity.preset_list_.m_preset.get(preset_menuList_id));												
								dialog.dismiss();
							}
						});
	        		
	        		menuLayout.addView(menuButton_01, scrollParams);
	        		
	        	}
	        	linearScrollView.addView(menuLayout,scrollParams);
				
	        	dialog.addContentView(linearScrollView, scrollParams);
	        	break;
	        }
	        }
	        // An id other than DIALOG_PRESET returns a dialog with no content.
	        return dialog;
	        
	    }
		
	}
	
	/**
	 * Pan-tilt control function.
	 *
	 * @param x the x
	 * @param y the y
	 * @param sensitive the sensitive
	 * @param zero_return the zero_return
	 * @return true, if successful
	 */
	private final boolean PanTiltControl(float x, float y, float sensitive, boolean zero_return) {
		Command command = null;
		
		// The vertical offset is negated again here, so getDirectionTheta receives the horizontal
		// offset already negated by onTouchEvent and the raw vertical finger offset.
		double theta = Toolkit.getDirectionTheta(x, -y, sensitive);
		
		// A theta that is not zero or greater, NaN included, means no move is sent unless this is
		// a home request.
		if (!(theta >= 0.0) && zero_return == false)
			return false;
		// app_ is refreshed from the application on every call before being passed to sendCommand.
		app_ = (NuApplication)getApplication();
		
		// This path is reached only from a double tap. It sends HOME with stop PAN_STOP and
		// ignores the angle.
		if (zero_return) {
			command = new Command(Command.HOME);
			stop_cmd_ = new Command(Command.PAN_STOP);			
        } else {
	
        	// The angle is split into eight sectors of π/4 each, centred on multiples of π/4, and
        	// each sector sends a move command with a matching stop command. For example, theta =
        	// 0.5 rad falls in [π/8 ≈ 0.39, 3π/8 ≈ 1.18) and sends UP_RIGHT with stop PAN_TILT_STOP. Angles
        	// of 15π/8 or more wrap back to the same command as the first sector.
        	if (theta < Math.PI * 1 / 8) {	// Left			
        		command = new Command(Command.PAN_RIGHT);
        		stop_cmd_ = new Command(Command.PAN_STOP);
        	} else if (theta < Math.PI * 3 / 8) {	// Left, Down
        		command = new Command(Command.UP_RIGHT);
        		stop_cmd_ = new Command(Command.PAN_TILT_STOP);
        	} else if (theta < Math.PI * 5 / 8) {	// Down
        		command = new Command(Command.TILT_UP);
        		stop_cmd_ = new Command(Command.TILT_STOP);

        	} else if (theta < Math.PI * 7 / 8) {	// Right, Down
        		command = new Command(Command.UP_LEFT);
        		stop_cmd_ = new Command(Command.PAN_TILT_STOP);
        	}else if (theta < Math.PI * 9 / 8) {	// Right				
        		command = new Command(Command.PAN_LEFT);
        		stop_cmd_ = new Command(Command.PAN_STOP);
        	} else if (theta < Math.PI * 11 / 8) {	// Right, Up
        		command = new Command(Command.DOWN_LEFT);
        		stop_cmd_ = new Command(Command.PAN_TILT_STOP);
        	} else if (theta < Math.PI * 13 / 8) {	// Up
        		command = new Command(Command.TILT_DOWN);
        		stop_cmd_ = new Command(Command.TILT_STOP);
        	} else if (theta < Math.PI * 15 / 8) {	// Left, Up
        		command = new Command(Command.DOWN_RIGHT);			
        		stop_cmd_ = new Command(Command.PAN_TILT_STOP);
        	} else {						// Left
        		command = new Command(Command.PAN_RIGHT);
        		stop_cmd_ = new Command(Command.PAN_STOP);
        	}
        }

        boolean result;
        // A failed send triggers createCommander and one retry, and the retry's result is what the
        // caller sees. stop_cmd_ is already set by now, so the matching stop is armed even when
        // both attempts fail.
        result = server_.sendCommand(app_, camera_index_, streaming_handle_.GetCameraNpID(), streaming_handle_.GetCameraNpIDExt(), command, null);
		if (!result) {
			server_.createCommander();
			result = server_.sendCommand(app_, camera_index_, streaming_handle_.GetCameraNpID(), streaming_handle_.GetCameraNpIDExt(), command, null);
        }
        
		// Callers treat true as "a command was issued" and arm their gesture flags on it.
		return result;
    }
    
	/**
	 * Zoom control function.
	 *
	 * @param scale_factor the scale_factor
	 * @return true, if successful
	 */
    private final boolean ZoomControl(float scale_factor) {
    	Command command = null;
		
    	// A factor above 1.0 (fingers spreading) zooms tele and below 1.0 zooms wide; exactly 1.0
    	// sends nothing and returns false, so onScale sends no stop. For example 1.05 gives
    	// ZOOM_TELE and 0.97 gives ZOOM_WIDE.
    	if (scale_factor > 1.0f)
    		command = new Command(Command.ZOOM_TELE);
    	else if (scale_factor < 1.0f)
    		command = new Command(Command.ZOOM_WIDE);
		
    	if (command == null)
    		return false;
    	
    	boolean result;
    	
        // Uses the same single retry after createCommander as the pan commands.
        result = server_.sendCommand(app_, camera_index_, streaming_handle_.GetCameraNpID(), streaming_handle_.GetCameraNpIDExt(), command, null);
		if (!result) {
			server_.createCommander();
			result = server_.sendCommand(app_, camera_index_, streaming_handle_.GetCameraNpID(), streaming_handle_.GetCameraNpIDExt(), command, null);
		}
    	
		// Zoom arms stop ZOOM_STOP, replacing any pan stop that was still pending.
		stop_cmd_ = new Command(Command.ZOOM_STOP);
    	
    	// Returns true whenever a zoom command was chosen, whatever the send result, so onScale
    	// always follows it with the stop.
    	return true;
    }
    
    /**
     * Stop last control function.
     */
    private final void StopLastControl() {
    	// With nothing armed this sends nothing, so a lift after a drag that sent no command, or a
    	// second lift, sends no stop.
    	if (stop_cmd_ == null)
    		return;
    	boolean result;
    	
        result = server_.sendCommand(app_, camera_index_, streaming_handle_.GetCameraNpID(), streaming_handle_.GetCameraNpIDExt(), stop_cmd_, null);
		if (!result) {
			server_.createCommander();    		
			result = server_.sendCommand(app_, camera_index_, streaming_handle_.GetCameraNpID(), streaming_handle_.GetCameraNpIDExt(), stop_cmd_, null);
		}
		
		// The stop is cleared after sending whether or not either attempt succeeded, so it is
		// tried once with one retry and never repeated.
		stop_cmd_ = null;
    }
    
    /**
     * Sets the mode_.
     *
     * @param mode the new mode_
     */
    private final void SetMode(int mode) {
    	// Live view shows the toolbar and side images; any other mode makes them INVISIBLE, which
    	// keeps their layout space, unlike the GONE used by the hide timer.
    	LinearLayout camera_ptz_toolbar_layout = (LinearLayout)findViewById(R.id.camera_ptz_toolbar_layout);
    	View camera_left = findViewById(R.id.camera_dptz_toolbar_left);
    	View camera_right = findViewById(R.id.camera_dptz_toolbar_right);
    	mode_ = mode;
    	
    	switch (mode_) {
    	case MODE_LIVEVIEW:
    		camera_ptz_toolbar_layout.setVisibility(View.VISIBLE);
    		camera_left.setVisibility(View.VISIBLE);
    		camera_right.setVisibility(View.VISIBLE);
    		break;
    	default:
    		camera_ptz_toolbar_layout.setVisibility(View.INVISIBLE);
    		camera_left.setVisibility(View.INVISIBLE);
    		camera_right.setVisibility(View.INVISIBLE);
    		break;
    	}
    }
    
    /**
     * Sets the arrow layout.
     */
    private final void SetArrowLayout()
    {
    	ImageView imageViewUp = (ImageView)findViewById(R.id.arrow_up);
		ImageView imageViewDown = (ImageView)findViewById(R.id.arrow_down);
		ImageView imageViewRight = (ImageView)findViewById(R.id.arrow_right);
		ImageView imageViewLeft = (ImageView)findViewById(R.id.arrow_left);
    	
    	// Margins are in pixels. Portrait pushes the up and down arrows 250 pixels in from the top
    	// and bottom and keeps left and right 5 pixels from the sides; landscape uses 5 pixels
    	// vertically and 150 horizontally.
    	if(Toolkit.isPortrait)
		{
    		// Copying the current params through the LayoutParams constructor keeps each arrow's
    		// width and height, but margins from the layout file reset to zero and the new
    		// RelativeLayout params carry no rules, so each placement rule is added again below.
    		ViewGroup.MarginLayoutParams param = new ViewGroup.MarginLayoutParams(imageViewUp.getLayoutParams());
    		param.topMargin = 250;
    		
    		RelativeLayout.LayoutParams rparam = new RelativeLayout.LayoutParams(param);
    		rparam.addRule(RelativeLayout.CENTER_HORIZONTAL);
    		imageViewUp.setLayoutParams(rparam);
    		
    		param = new ViewGroup.MarginLayoutParams(imageViewDown.getLayoutParams());
    		param.bottomMargin = 250;		
    		
    		rparam = new RelativeLayout.LayoutParams(param);
    		rparam.addRule(RelativeLayout.CENTER_HORIZONTAL);
    		rparam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    		imageViewDown.setLayoutParams(rparam);
    		
    		param = new ViewGroup.MarginLayoutParams(imageViewRight.getLayoutParams());
    		param.rightMargin = 5;
    		
    		rparam = new RelativeLayout.LayoutParams(param);
    		rparam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    		rparam.addRule(RelativeLayout.CENTER_VERTICAL);
    		imageViewRight.setLayoutParams(rparam);
    		
    		param = new ViewGroup.MarginLayoutParams(imageViewLeft.getLayoutParams());
    		param.leftMargin = 5;
    		
    		rparam = new RelativeLayout.LayoutParams(param);
    		rparam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    		rparam.addRule(RelativeLayout.CENTER_VERTICAL);
    		imageViewLeft.setLayoutParams(rparam);
		}else
		{
			// Landscape applies the same rules with the larger margins moved to the left and right
			// arrows.
			ViewGroup.MarginLayoutParams param = new ViewGroup.MarginLayoutParams(imageViewUp.getLayoutParams());
    		param.topMargin = 5;
    		
    		RelativeLayout.LayoutParams rparam = new RelativeLayout.LayoutParams(param);
    		rparam.addRule(RelativeLayout.CENTER_HORIZONTAL);
    		imageViewUp.setLayoutParams(rparam);
    		
    		param = new ViewGroup.MarginLayoutParams(imageViewDown.getLayoutParams());
    		param.bottomMargin = 5;		
    		
    		rparam = new RelativeLayout.LayoutParams(param);
    		rparam.addRule(RelativeLayout.CENTER_HORIZONTAL);
    		rparam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    		imageViewDown.setLayoutParams(rparam);
    		
    		param = new ViewGroup.MarginLayoutParams(imageViewRight.getLayoutParams());
    		param.rightMargin = 150;
    		
    		rparam = new RelativeLayout.LayoutParams(param);
    		rparam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    		rparam.addRule(RelativeLayout.CENTER_VERTICAL);
    		imageViewRight.setLayoutParams(rparam);
    		
    		param = new ViewGroup.MarginLayoutParams(imageViewLeft.getLayoutParams());
    		param.leftMargin = 150;
    		
    		rparam = new RelativeLayout.LayoutParams(param);
    		rparam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    		rparam.addRule(RelativeLayout.CENTER_VERTICAL);
    		imageViewLeft.setLayoutParams(rparam);
		}
    }
}
