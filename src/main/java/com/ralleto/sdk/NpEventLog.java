/*
 * An event log entry built from an ID, a Date, an event number and a description. The getters
 * return new objects: a fresh NpID, a Date with the same instant built through Calendar, and a new
 * String. The public fields still give direct access to the stored objects.
 */
package com.ralleto.sdk;

import java.util.Calendar;
import java.util.Date;

public class NpEventLog {
	public NpEventLog(NpID id, Date time, int eventId, String desc)
	{
		m_OccurTime = time;
		m_SourceID = id;
		m_EventID = eventId;
		m_Description = desc;
	}
	
	public Date	    m_OccurTime;
	public NpID		m_SourceID;
	public int  	m_EventID;	
	public String 	m_Description;
	
	public NpID getSourceID()
	{
		return new NpID(m_SourceID);
	}
	
	public Date getOccurTime()
	{
		Calendar c = Calendar.getInstance();
		c.setTime(m_OccurTime);
		return c.getTime();
	}
	
	public int getEventID()
	{
		return m_EventID;
	}
	
	public String getDescription()
	{
		return new String(m_Description);
	}
}
