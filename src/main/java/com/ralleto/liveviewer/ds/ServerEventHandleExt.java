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
	public ServerEventHandleExt(RemoteServer serverHandle, NuApplication app)
	{
		this.server = serverHandle;
	}

	@Override
	public void onEventArrival(int year, int month, int day, int hour,
			int minute, int second, int millisecond, int eventId, long sourceCentralID, long sourceLocalID,
			String auxiliaryCode, String description) {
		// events are ignored while no user is logged in
		if (!Toolkit.islogin)
			return;
		// Only eventId, sourceCentralID and sourceLocalID are passed on; all other event arguments are dropped.
		server.setServerEvent(eventId,sourceCentralID,sourceLocalID);
	}
}
