/*
 * Holds one recording span for an extended device ID. Its getters work the same way as
 * NpRecordLog's.
 */
package com.ralleto.sdk;

import java.util.Calendar;
import java.util.Date;

public class NpRecordLogExt {

    public NpRecordLogExt(NpIDExt deviceID, Date startTime, Date endTime) {
        m_DeviceID = deviceID;
        m_StartTime = startTime;
        m_EndTime = endTime;
    }

    /**
     * Returns a new NpIDExt built from the stored one.
     */
    public NpIDExt getDeviceID() {
        return new NpIDExt(m_DeviceID);
    }

    /**
     * The Calendar round-trip gives callers a fresh Date. A null stored time throws.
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
    
    private NpIDExt m_DeviceID;
    private Date m_StartTime;
    private Date m_EndTime;
}
