/*
 * Shows a short splash image for a chosen set of package types, then opens the server list. Other
 * package types go to the server list at once. The image depends on the package type and on
 * whether the screen is portrait or landscape at creation. When the system auto-rotate setting is
 * off, orientation is locked to portrait, both at creation and on each configuration change. Back
 * ends the whole process.
 */
package com.ralleto.platform.android.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.ralleto.platform.android.NuApplication;
import com.ralleto.platform.android.R;
import com.ralleto.util.Toolkit;

public class WelcomePageActivity extends Activity {

	private ImageView imageview_;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Any data URI the activity was launched with is stored in Toolkit.qrCodeUri. A launch
		// without data leaves any earlier value in place.
		if(getIntent().getData() != null) {
			Toolkit.qrCodeUri = getIntent().getData();
		}
		
		// Only these five package types get a splash; every other type takes the else branch
		// below.
		if(NuApplication.packageType == NuApplication.NUUO_IVIEWER || NuApplication.packageType == NuApplication.NETGEAR_READYNAS_SURVEILLANCE ||
				NuApplication.packageType == NuApplication.NORTH_AMERICA_CABLE_STEVS || NuApplication.packageType == NuApplication.SEAGATE_SURVEILLANCE || NuApplication.packageType == NuApplication.SPARK_XENARIO) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.welcome_page);
			imageview_ = (ImageView) this.findViewById(R.id.welcome_page_logo);
			
			// A missing setting reads as 0, so auto-rotate counts as off and the screen is locked
			// to portrait.
			boolean isAutoRotate = (android.provider.Settings.System.getInt(getContentResolver(),
					android.provider.Settings.System.ACCELEROMETER_ROTATION, 0) != 0); // 1: on, 0: off
			if (!isAutoRotate) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			
			// Checks the orientation of the screen
		    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
		    	// Some portrait branches set the drawable as background and one as the foreground
		    	// image. A package type with no branch here gets no image set at all.
		    	if(NuApplication.packageType == NuApplication.NUUO_IVIEWER) {
		    		imageview_.setBackgroundResource(R.drawable.welcome_page_768x1024);
		    	}
		    	else if(NuApplication.packageType == NuApplication.NETGEAR_READYNAS_SURVEILLANCE) {
		    		imageview_.setBackgroundResource(R.drawable.welcome_page_640x920_netgear);
		    	}else if(NuApplication.packageType == NuApplication.NORTH_AMERICA_CABLE_STEVS){
					imageview_.setImageResource(R.drawable.welcome_logo);
					imageview_.setScaleType(ScaleType.CENTER_INSIDE);
				} else if(NuApplication.packageType == NuApplication.SEAGATE_SURVEILLANCE){
					imageview_.setScaleType(ScaleType.CENTER_INSIDE);
					imageview_.setBackgroundResource(R.drawable.welcome_page_p_seagate);					
				} else if(NuApplication.packageType == NuApplication.SPARK_XENARIO){
					imageview_.setBackgroundResource(R.drawable.welcome_p_spark);
					imageview_.setScaleType(ScaleType.CENTER_INSIDE);
				}
		    }	
		    else {
		    	// Landscape counterparts of the portrait branches. Any orientation that is not
		    	// portrait, including undefined, lands here.
		    	if(NuApplication.packageType == NuApplication.NUUO_IVIEWER) {
		    		imageview_.setBackgroundResource(R.drawable.welcome_page_1024x768);
		    	} 
		    	else if(NuApplication.packageType == NuApplication.NETGEAR_READYNAS_SURVEILLANCE) {
		    		imageview_.setBackgroundResource(R.drawable.welcome_page_920x640_netgear);
		    	} else if(NuApplication.packageType == NuApplication.NORTH_AMERICA_CABLE_STEVS){
					imageview_.setImageResource(R.drawable.welcome_logo);
					imageview_.setScaleType(ScaleType.CENTER_INSIDE);
				} else if(NuApplication.packageType == NuApplication.SEAGATE_SURVEILLANCE){
					imageview_.setScaleType(ScaleType.CENTER_INSIDE);
					imageview_.setBackgroundResource(R.drawable.welcome_page_l_seagate);
				} else if(NuApplication.packageType == NuApplication.SPARK_XENARIO){
					imageview_.setScaleType(ScaleType.CENTER_INSIDE);
					imageview_.setBackgroundResource(R.drawable.welcome_l_spark);
				}
		    }
		 
		    // Waits 1000 ms off the main thread so the splash stays visible, then opens the server
		    // list. The finally block closes the splash even when the sleep is interrupted and the
		    // server list is never started.
		    final Thread welcomeThread = new Thread() {  
	            @Override  
	            public void run() {  
	                try {  
	                    sleep(1000);  // Delay of 1 seconds  
	                    Intent i = new Intent(getApplicationContext(),ServerListActivity.class);  
	                    startActivity(i);  
	                } catch (InterruptedException e) {  
	                	e.printStackTrace();
	                } finally {  
	                	finish(); 
	                }  
	            }  
	        };  
	        welcomeThread.start(); 
		}
		else {
		    // Without a splash the server list opens at once and this activity closes, as after the
		    // splash.
		    Intent i = new Intent(getApplicationContext(),ServerListActivity.class);  
	        startActivity(i);  
	        finish();
		}
	}
	

	/**
	 * System.exit ends the process, so in normal operation the super call after it is not reached.
	 */
	public void onBackPressed() {
		System.exit(0);
		super.onBackPressed();
	}
	
    /**
     * Drops any portrait lock once the activity leaves the foreground.
     */
    @Override  
    public void onPause()  
    {  
       super.onPause();
       setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
     
    }  
    
    /**
     * Re-applies the portrait lock after each configuration change while auto-rotate is off. With
     * auto-rotate on, the requested orientation is left as it is.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	boolean isAutoRotate = (android.provider.Settings.System.getInt(getContentResolver(),
				android.provider.Settings.System.ACCELEROMETER_ROTATION, 0) != 0); // 1: on, 0: off
		if (!isAutoRotate) {
			super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
    }
}
