/*
 * Callbacks reporting a camera stream's connection state: connecting to a URL, connected, failed
 * with an error code and message, or disconnected.
 */
package com.ralleto.liveviewer.event;

import com.ralleto.liveviewer.ds.CameraStreamingHandle;

public interface CameraListener {
	public void CameraConnected(CameraStreamingHandle camera);
	public void CameraConnecting(CameraStreamingHandle camera,String url);
	public void CameraConnectFail(CameraStreamingHandle camera,int errorCode,String errorMsg);
	public void CameraDisconnect(CameraStreamingHandle camera);
	
}
