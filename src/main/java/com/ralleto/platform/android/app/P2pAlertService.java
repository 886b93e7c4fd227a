/*
 * Warns over any app that a P2P session will end, counting down from 30 seconds in a system-level
 * dialog. The first onStart shows the dialog and runs countDownRunnable. It reposts itself on the
 * handler every second and rewrites the message. Reconnect adds the elapsed p2pLoginTime to
 * p2pTotalLoginTime, stops the countdown and stops the service. At zero it logs out, either
 * through MyView or from the server at Toolkit.loginServerIndex, then stops the service and
 * returns to the root activity.
 */
package com.ralleto.platform.android.app;

import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.view.Window;
import android.view.WindowManager;

import com.ralleto.liveviewer.RemoteServer;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.util.Toolkit;

import java.io.IOException;

public class P2pAlertService extends Service {

	private Handler handler = new Handler();

	AlertDialog.Builder builder = null;
	AlertDialog dialog = null;
	/**
	 * Seconds left. onStart runs the first tick directly, so the text reads 29 at once and reaches
	 * 0 after 29 more one-second ticks.
	 */
	int conuntDownTime = 30;

	boolean dialogShow = false;

	private NuApplication app;
	private RemoteServer server;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {

		app = (NuApplication) getApplication();

		// Stops repeated start commands from opening a second dialog and a second countdown while
		// this instance is alive.
		if (dialogShow == false) {
			showdialog();
			countDownRunnable.run();
			dialogShow = true;
		}
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void showdialog() {

		builder = new AlertDialog.Builder(this);
		builder.setTitle("Friendly Warning");
		builder.setMessage("The P2P connection will be stopped in " + conuntDownTime + " second. If you want to continue this session, please click the Reconnect button.");

		// Reconnect button pressed event
		builder.setCancelable(false);
		builder.setNeutralButton("Reconnect", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface arg0, int arg1) {

				// keep the session: add the elapsed time to the total and restart counting
				Toolkit.p2pTotalLoginTime += Toolkit.p2pLoginTime;
				Toolkit.p2pLoginTime = 0;

				handler.removeCallbacks(countDownRunnable);
				stopSelf();
				arg0.cancel();
			}
		});

		dialog = builder.create();
		Window window = dialog.getWindow();
		// TYPE_SYSTEM_ALERT lets the dialog appear without an activity, above other apps; this
		// needs the overlay permission.
		window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

		dialog.show();

	}

	Runnable countDownRunnable = new Runnable() {

		@Override
		public void run() {
			// Reposts before updating, so ticking goes on until the zero branch or Reconnect
			// removes the callback.
			handler.postDelayed(countDownRunnable, 1000);
			conuntDownTime--;
			dialog.setTitle("Warning Message");
			dialog.setMessage("The P2P connection will be stopped in " + conuntDownTime + " second. If you want to continue this session, please click the Reconnect button.");

			if (conuntDownTime == 0) {
				handler.removeCallbacks(countDownRunnable);
				dialog.dismiss();

				// Which logout runs depends on whether the login came from MyView.
				if (Toolkit.loginFromMyView) {
					Toolkit.logoutMyView();
				} else {
					// gets the RemoteServer object corresponding to the
					// specified server index
					server = app.serverList.get(Toolkit.loginServerIndex);
					try {
						// logout from this remote server
						server.logout(app);
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				stopSelf();
				NuApplication.popToRootActivity(-1);
			}
		}
	};
}
