/*
 * A serializable entry in a camera view: a camera ID, its recording server ID, a management server
 * ID string and a position. The no-argument constructor fills each field with an empty, non-null
 * value.
 */
package com.ralleto.liveviewer.ds;

import java.io.Serializable;

public class MyViewCameraInfo implements Serializable {
	/**
	 * Serialized forms can be read back only by a class with this same value.
	 */
	private static final long serialVersionUID = -6396013977832688401L;
	private String m_manageServerID;
	private NpIDExtSerializable m_recordingServerID;
	private NpIDExtSerializable m_cameraID;
	private int m_order;

	public MyViewCameraInfo() {
		m_manageServerID = new String();
		m_recordingServerID = new NpIDExtSerializable();
		m_cameraID = new NpIDExtSerializable();
		m_order = 0;
	}

	public MyViewCameraInfo(String manageServerID,
			NpIDExtSerializable recordingID, NpIDExtSerializable cameraID,
			int order) {
		this.m_manageServerID = manageServerID;
		this.m_recordingServerID = recordingID;
		this.m_cameraID = cameraID;
		this.m_order = order;
	}

	/**
	 * The recording server ID, camera ID and order come from other, with the ID objects shared
	 * rather than duplicated, so changing them affects both entries.
	 */
	public MyViewCameraInfo(MyViewCameraInfo other) {
		this.m_recordingServerID = other.getRecordingServerID();
		this.m_cameraID = other.getCameraID();
		this.m_order = other.getCameraOrder();
	}

	public final String getManageServerID() {
		return this.m_manageServerID;
	}

	public void setManageServerID(String manageServerID) {
		this.m_manageServerID = manageServerID;
	}

	public final NpIDExtSerializable getRecordingServerID() {
		return this.m_recordingServerID;
	}

	public void setRecordingServerID(NpIDExtSerializable serverID) {
		this.m_recordingServerID = serverID;
	}

	public NpIDExtSerializable getCameraID() {
		return this.m_cameraID;
	}

	public void setCameraID(NpIDExtSerializable cameraID) {
		this.m_cameraID = cameraID;
	}

	/**
	 * The order value is stored as given; nothing here checks it for range or uniqueness.
	 */
	public int getCameraOrder() {
		return this.m_order;
	}

	public void setCameraOrder(int order) {
		this.m_order = order;
	}
}
