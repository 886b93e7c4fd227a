/*
 * A serializable record of one camera event: message, name list, server and camera IDs, time,
 * date, type, metadata IDs and a read flag. setEventInfo and the copy constructor assign all ten
 * fields together, and isRead is the only field with its own setter.
 */
package com.ralleto.liveviewer.ds;

import java.io.Serializable;

public class EventInfo implements Serializable {
	/**
	 * Fixed, so serialized instances can be read back only by a class with this same value.
	 */
	private static final long serialVersionUID = -8801533597862312810L;
	protected String eventMsg;
	protected String namelist;
	protected String serverID;
	protected String cameraID;
	protected String eventTime;
	protected String eventDate;
	protected String eventType;
	protected String metadataID;
	protected String metadataRecordID;
	protected boolean isRead = false;

	public EventInfo() {
	}

	/**
	 * Every field is copied; the strings are immutable, so the copy and the original change
	 * independently.
	 */
	public EventInfo(EventInfo other) {
		this.eventMsg = other.eventMsg;
		this.namelist = other.namelist;
		this.serverID = other.serverID;
		this.cameraID = other.cameraID;
		this.eventTime = other.eventTime;
		this.eventDate = other.eventDate;
		this.eventType = other.eventType;
		this.isRead = other.isRead;
		this.metadataID = other.metadataID;
		this.metadataRecordID = other.metadataRecordID;
	}

	/**
	 * The isRead argument comes between the type and the two metadata IDs.
	 */
	public final void setEventInfo(String eventmsg, String namelist,
			String serverid, String cameraid, String time, String date,
			String type, boolean isRead, String metadataid,
			String metadatarecordid) {
		this.eventMsg = eventmsg;
		this.namelist = namelist;
		this.serverID = serverid;
		this.cameraID = cameraid;
		this.eventTime = time;
		this.eventDate = date;
		this.eventType = type;
		this.isRead = isRead;
		this.metadataID = metadataid;
		this.metadataRecordID = metadatarecordid;
	}

	public final String getEventMsg() {
		return this.eventMsg;
	}

	public final String getNamelist() {
		return this.namelist;
	}

	public final String getServerID() {
		return this.serverID;
	}

	public final String getCameraID() {
		return this.cameraID;
	}

	public final String getEventTime() {
		return this.eventTime;
	}

	public final String getEventDate() {
		return this.eventDate;
	}

	public final String getEventType() {
		return this.eventType;
	}

	public final boolean getIsRead() {
		return this.isRead;
	}

	public final void setIsRead(boolean isRead) {
		this.isRead = isRead;
	}

	public final String getMetadataID() {
		return this.metadataID;
	}

	public final String getMetadataRecordID() {
		return this.metadataRecordID;
	}

}
