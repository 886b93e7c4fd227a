/*
 * Runs a background thread that, once a second, walks every pair of server id and extended camera
 * id, finds the RemoteServer whose id matches, and drives that camera's CameraStreamingHandle
 * state machine. Requests arrive as changes on the handle (CameraConnecting, CameraDisconnecting,
 * or a new stream profile). The loop performs the matching connect or disconnect on the server,
 * then writes back the status and the connect flag. Crystal servers are addressed by the extended
 * id, others by an NpID built from it. isStop turns true once the loop ends.
 */
package com.ralleto.liveviewer;

import android.util.Pair;

import com.ralleto.liveviewer.ds.CameraStreamingHandle;
import com.ralleto.liveviewer.ds.NpIDExtSerializable;
import com.ralleto.liveviewer.ds.ServerInfo;
import com.ralleto.sdk.NpDefine;
import com.ralleto.sdk.NpID;
import com.ralleto.util.Toolkit;

import java.util.ArrayList;
import java.util.List;

public class MyViewServerHelper extends Thread {
	private boolean running;
	List<RemoteServer> myViewServerList = new ArrayList<RemoteServer>();
	List<Pair<String, NpIDExtSerializable>> myViewCameraList = new ArrayList<Pair<String, NpIDExtSerializable>>();
	/**
	 * Static, so every instance shares it; run sets it false on start and true on exit.
	 */
	public static boolean isStop = false;
	public boolean isRunning() {
		return running;
	}

	public void close() {
		running = false;
	}

	public final void addMyViewServer(RemoteServer server) {
		myViewServerList.add(server);
	}

	public final void addMyViewCameraNpID(String serverId, NpIDExtSerializable cameraNpID) { // <serverid,cameranpid>
		Pair<String, NpIDExtSerializable> pair = new Pair<String, NpIDExtSerializable>(
				serverId, cameraNpID);
		myViewCameraList.add(pair);
	}

	public final int getMyViewCameraNpIDSize() {
		return myViewCameraList.size();
	}

	public final void resetMyViewCameraNpIDList() {
		// Swaps in a new list instead of clearing the old one, so run's next size or get call
		// reads the empty list.
		myViewCameraList = new ArrayList<Pair<String, NpIDExtSerializable>>();
	}

	public void run() {
		running = true;
		isStop = false;

		while (running) {
			for (int i = 0; i < myViewCameraList.size(); i++) {
				// Linear search for the server whose id compares equal to the camera's server id.
				// Null ids never match, and j ends at the list size when no server matches.
				int j = 0;
				while (j < myViewServerList.size()) {
					if (null == myViewServerList.get(j).getServerId()			
							|| null == myViewCameraList.get(i).first
							|| 0 != myViewServerList
									.get(j).getServerId()
									.compareTo(myViewCameraList.get(i).first)) {
						j++;
					} else {
						break;
					}
				}

				// A camera with no matching server is skipped on this pass.
				if (j != myViewServerList.size()) {
					RemoteServer server = myViewServerList.get(j);
					// Only servers that have a live view player and have not logged out are
					// serviced.
					if (server.getLiveViewPlayer() != null && !server.isLogout) {

						try {
							sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						NpID cameraNpID = null;
						NpIDExtSerializable cameraNpIDExt = null;
						CameraStreamingHandle cameraStreamingHandle;
						// Crystal servers look up the handle by the extended id; other servers use
						// an NpID whose centralID and localID are cast to int from the extended
						// id.
						if (server.getServerType() == ServerInfo.ServerTypeIsCrystal) {
							cameraNpIDExt = myViewCameraList.get(i).second;
							cameraStreamingHandle = server
									.getCameraStreamingHandleByExtID(cameraNpIDExt);
							// Skip a camera with no handle, or one whose profile the server does
							// not support unless Toolkit.isSingleView is set.
							if (null == cameraStreamingHandle
									|| (!server
											.getCamSupportProfileByIdExt(cameraNpIDExt) && !Toolkit.isSingleView)) {
								continue;
							}
						} else {
							cameraNpID = new NpID();
							cameraNpID.centralID = (int) myViewCameraList.get(i).second.centralID;
							cameraNpID.localID = (int) myViewCameraList.get(i).second.localID;
							cameraStreamingHandle = server
									.getCameraStreamingHandleByID(cameraNpID);
							if (null == cameraStreamingHandle
									|| (!server
											.getCamSupportProfileById(cameraNpID) && !Toolkit.isSingleView)) {
								continue;
							}
						}

						// The status is read once here; the connect branch reads it again after
						// the call and acts on the newer value.
						int status = cameraStreamingHandle.GetCameraStatus();
						if (server.getServerType() == ServerInfo.ServerTypeIsCrystal) {
							if ((status == CameraStreamingHandle.CameraConnecting || status == CameraStreamingHandle.CameraConnectFail)
									&& !cameraStreamingHandle
											.GetConnectStatus()) {
								// If the status is still CameraConnecting afterwards, the camera
								// is marked connected and its profile is recorded as applied. If
								// it has become CameraDisconnecting, only the flag is set, so the
								// next pass takes the disconnect branch.
								server.myViewConnectCamera(cameraNpIDExt);
								if (cameraStreamingHandle.GetCameraStatus() == CameraStreamingHandle.CameraConnecting) {
									cameraStreamingHandle.SetCameraStatus(CameraStreamingHandle.CameraConnected);
									cameraStreamingHandle
											.SetConnectStatus(true);
									cameraStreamingHandle
											.SetPreCameraStreamProfile(cameraStreamingHandle
													.GetCameraStreamProfile());
								} else if (cameraStreamingHandle
										.GetCameraStatus() == CameraStreamingHandle.CameraDisconnecting) {
									cameraStreamingHandle
											.SetConnectStatus(true);
								}
							} else if (status == CameraStreamingHandle.CameraDisconnecting
									&& cameraStreamingHandle.GetConnectStatus()) {
								// A camera is disconnected only when its flag says connected.
								// Afterwards it matches no branch until its status changes.
								server.myViewDisconnectCamera(cameraNpIDExt);
								cameraStreamingHandle.SetCameraStatus(CameraStreamingHandle.CameraDisconnected);
								cameraStreamingHandle.SetConnectStatus(false);
							} else if (cameraStreamingHandle.GetConnectStatus()) {
								// If the stream profile changed, reconnect; a nonzero result marks
								// it CameraConnecting so the next pass retries.
								if (cameraStreamingHandle
										.GetPreCameraStreamProfile() != cameraStreamingHandle
										.GetCameraStreamProfile()) {
									server.myViewDisconnectCamera(cameraNpIDExt);
									if (server
											.myViewConnectCamera(cameraNpIDExt) != NpDefine.RESULT_OK) {
										cameraStreamingHandle
												.SetCameraStatus(CameraStreamingHandle.CameraConnecting);
									} else {
										cameraStreamingHandle
												.SetCameraStatus(CameraStreamingHandle.CameraConnected);
										cameraStreamingHandle
												.SetPreCameraStreamProfile(cameraStreamingHandle
														.GetCameraStreamProfile());
									}
								}
							}
						} else if ((status == CameraStreamingHandle.CameraConnecting || status == CameraStreamingHandle.CameraConnectFail)
								&& !cameraStreamingHandle.GetConnectStatus()) {
							server.myViewConnectCamera(cameraNpID);
							if (cameraStreamingHandle.GetCameraStatus() == CameraStreamingHandle.CameraConnecting) {
								cameraStreamingHandle.SetCameraStatus(CameraStreamingHandle.CameraConnected);
								cameraStreamingHandle.SetConnectStatus(true);
								cameraStreamingHandle
										.SetPreCameraStreamProfile(cameraStreamingHandle
												.GetCameraStreamProfile());
							} else if (cameraStreamingHandle.GetCameraStatus() == CameraStreamingHandle.CameraDisconnecting) {
								cameraStreamingHandle.SetConnectStatus(true);
							}
						} else if (status == CameraStreamingHandle.CameraDisconnecting
								&& cameraStreamingHandle.GetConnectStatus()) {
							server.myViewDisconnectCamera(cameraNpID);
							cameraStreamingHandle.SetCameraStatus(CameraStreamingHandle.CameraDisconnected);
							cameraStreamingHandle.SetConnectStatus(false);
						} else if (cameraStreamingHandle.GetConnectStatus()) {
							if (cameraStreamingHandle
									.GetPreCameraStreamProfile() != cameraStreamingHandle
									.GetCameraStreamProfile()) {
								server.myViewDisconnectCamera(cameraNpID);
								if (server.myViewConnectCamera(cameraNpID) != NpDefine.RESULT_OK) {
									cameraStreamingHandle.SetCameraStatus(CameraStreamingHandle.CameraConnecting);
								} else {
									cameraStreamingHandle.SetCameraStatus(CameraStreamingHandle.CameraConnected);
									cameraStreamingHandle
											.SetPreCameraStreamProfile(cameraStreamingHandle
													.GetCameraStreamProfile());
								}
							}
						}
					}
				}

			}

			try {
				// One second between full sweeps, added to the 10 ms pause before each serviced
				// camera.
				sleep(1 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		isStop = true;
		running = false;
	}
}
