/*
 * Callback handed each packet received from a camera stream, together with that camera's handle.
 */
package com.ralleto.liveviewer.event;

import com.ralleto.liveviewer.ds.CameraStreamingHandle;

public interface CameraPacketListener {
	public void PacketReceive(CameraStreamingHandle camera,PacketEvent pkt);
}
