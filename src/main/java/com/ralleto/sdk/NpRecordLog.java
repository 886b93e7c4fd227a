/*
 * Holds one recording span for a device, with read-only access to its fields.
 */
package com.ralleto.sdk;

import java.util.Calendar;
import java.util.Date;

public class NpRecordLog {

    public NpRecordLog(NpID deviceID, Date startTime, Date endTime) {
        m_DeviceID = deviceID;
        m_StartTime = startTime;
        m_EndTime = endTime;
    }

    /**
     * Returns a new NpID built from the stored one, not the stored object itself.
     */
    public NpID getDeviceID() {
        return new NpID(m_DeviceID);
    }

    /**
     * Passing the time through a Calendar returns a new Date each time, so callers cannot change
     * the stored one. A null stored time throws in setTime.
     */
    public Date getStartTime() {
    	Calendar c = Calendar.getInstance();
    	c.setTime(m_StartTime);
        return c.getTime();
    }

    public Date getEndTime() {
    	Calendar c = Calendar.getInstance();
    	c.setTime(m_EndTime);
        return c.getTime();
    }
    
    private NpID m_DeviceID;
    private Date m_StartTime;
    private Date m_EndTime;
}
