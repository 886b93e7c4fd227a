/*
 * Runs a background thread that, every 100 ms, walks one RemoteServer's cameras by index and
 * drives each CameraStreamingHandle's state machine. It connects cameras marked connecting or
 * failed, disconnects those marked disconnecting, and reconnects connected ones whose stream
 * profile changed. It stops on close or on server logout, then sets isStop.
 */
package com.ralleto.liveviewer;

import com.ralleto.liveviewer.ds.CameraStreamingHandle;
import com.ralleto.sdk.NpDefine;
import com.ralleto.util.Toolkit;

public class ServerHelper extends Thread {
	private RemoteServer server;
	private boolean running;
	public static boolean isStop = false;
	
	/**
	 * Leaves the helper unchanged; run serves only the server given to setRemoteServer, which must
	 * be set before start.
	 */
	public void addRemoteServer(RemoteServer server){
	}
	
	public void setRemoteServer(RemoteServer server) {
		this.server = server;
	}
	
	public boolean isRunning() {
		return running;
	}
	
	public void close() {		
		running = false;		
	}
	
	public void run() {
		running = true;
		isStop = false;
		
		while (running && server.isLogout == false) {
			
			if (server.getLiveViewPlayer() == null) {
				continue;
			}
			 
			// cameraSize is read again on each iteration, and a 10 ms pause comes before each
			// camera.
			for (int i = 0; i < server.cameraSize(); ++i) {
				try {
					sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				CameraStreamingHandle cameraItem = server.getCameraStreamingHandle(i);
				// Skip a camera with no handle, or one without profile support unless
				// Toolkit.isSingleView is set.
				if(null == cameraItem || (!server.getCamSupportProfile(i) && !Toolkit.isSingleView)){
					continue;
				}
				
				int status = cameraItem.GetCameraStatus();
				// A close during the sweep breaks out before the remaining cameras are touched;
				// the outer loop then ends after its sleep.
				if(running){
					if((status == CameraStreamingHandle.CameraConnecting || status == CameraStreamingHandle.CameraConnectFail) && cameraItem.GetConnectStatus() == false){	                		
                		// The status is read again after connectCamera. If it is still
                		// CameraConnecting, the camera is marked connected and its profile
                		// recorded; if it is CameraDisconnecting, only the flag is set, so the
                		// next pass disconnects.
                		server.connectCamera(i);
                		if (cameraItem.GetCameraStatus() == CameraStreamingHandle.CameraConnecting) {
                			cameraItem.SetCameraStatus(CameraStreamingHandle.CameraConnected);
                			cameraItem.SetConnectStatus(true);
                			cameraItem.SetPreCameraStreamProfile(cameraItem.GetCameraStreamProfile());
                		}
                		else if (cameraItem.GetCameraStatus() == CameraStreamingHandle.CameraDisconnecting) {
                			cameraItem.SetConnectStatus(true);
                		}                		
					}
	                else if(status == CameraStreamingHandle.CameraDisconnecting && cameraItem.GetConnectStatus() == true){
	                	server.disconnectCamera(i);
	                	cameraItem.SetCameraStatus(CameraStreamingHandle.CameraDisconnected);
	                	cameraItem.SetConnectStatus(false);	                	
	                }
	                else if( cameraItem.GetConnectStatus() == true){
		                { //Profile Changed					
		                	if(cameraItem.GetPreCameraStreamProfile() != cameraItem.GetCameraStreamProfile()){
		                		// Marked applied only after a successful disconnect and reconnect;
		                		// otherwise the profile stays stale and the change is retried on the next pass.
		                		if (server.disconnectCamera(i) == NpDefine.RESULT_OK && server.connectCamera(i) == NpDefine.RESULT_OK) {
			                		cameraItem.SetCameraStatus(CameraStreamingHandle.CameraConnected);
			                		cameraItem.SetPreCameraStreamProfile(cameraItem.GetCameraStreamProfile());
		                		}
		                	}
	                	}
	                }
				} else {
					break;
				}
			}
			
			try {
				sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Static and shared across instances, so it reflects whichever helper last started or
		// stopped.
		isStop = true;
		running = false;
	}

}
