package com.ralleto.liveviewer.ds;

import com.ralleto.liveviewer.RemoteServer;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.sdk.EventHandleExt;
import com.ralleto.util.Toolkit;

public class ServerEventHandleExt implements EventHandleExt {
	
	private RemoteServer server;

	/**
	 * The NuApplication argument is not kept; only the RemoteServer handle receives events.
	 */
	public ServerEventHandleExt(RemoteServer serverHandle, NuApplication server)
	{
		this.server = serverHandle;
	}

	@Override
	public void onEventArrival(int arg0, int arg1, int arg2, int arg3,
			int arg4, int arg5, int arg6, int arg7, long arg8, long arg9,
			String arg10, String arg11) {
		// events are ignored while no user is logged in
		if (!Toolkit.islogin)
			return;
		// Only arg7, arg8 and arg9 are passed on; all other event arguments are dropped.
		server.setServerEvent(arg7,arg8,arg9);
	}
}
