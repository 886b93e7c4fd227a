/*
 * Shows the application's own launcher icon in the support action bar, with the home area visible,
 * for every activity that extends this class and calls super.onCreate.
 */
package com.ralleto.platform;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity  {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			getSupportActionBar().setIcon(getPackageManager().getApplicationIcon(getPackageName()));
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		} catch (PackageManager.NameNotFoundException e) {			
			// If the icon lookup fails, the trace is printed and the activity still opens, only
			// without the icon.
			e.printStackTrace();
		}
	}
}
