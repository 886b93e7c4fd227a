/*
 * Holds one schedule span for a device: its device ID, start and end times, and schedule type. The
 * getters return new ID and Date objects, so the stored values stay unchanged. The nested enum
 * maps numeric codes to schedule types.
 */
package com.ralleto.sdk;

import java.util.Calendar;
import java.util.Date;

public class NpScheduleLog {

    public NpScheduleLog(NpID deviceID, Date startTime, Date endTime, NpScheduleType type) {
        m_DeviceID = deviceID;
        m_StartTime = startTime;
        m_EndTime = endTime;
        m_Type = type;
    }

    /**
     * Returns a new NpID built from the stored one.
     */
    public NpID getDeviceID() {
        return new NpID(m_DeviceID);
    }

    /**
     * Returns a fresh Date through Calendar. A null stored time throws.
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

    /**
     * Returns the stored value as is, and it may be null when a code was converted through
     * convertScheduleType.
     */
    public NpScheduleType getScheduleType() {
        return m_Type;
    }

    public enum NpScheduleType {
    	NONE(0),
        RECORD_ONLY(1),
        MOTION_DETECT_ONLY(2),
        RECORD_AND_MOTION_DETECT(3),
        MOVING_ONLY(4),
        RECORD_ON_EVENT(5),
        UNDEFINED(6),
        RECORD_BOOST(7);
        
    	/**
    	 * These values match the constructor codes one for one, so
    	 * convertScheduleType(c).GetCode() == c for every c from 0 to 7.
    	 */
    	private static final int none=0;
    	private static final int recordOnly=1;
    	private static final int motionDetectOnly=2;
    	private static final int recordAndMotionDetect=3;
    	private static final int movingOnly=4;
    	private static final int recordOnEvent=5;
    	private static final int undefined=6;
    	private static final int recordBoost=7;
    	
        private NpScheduleType(int code)
        {
            this.code = code;
        }
        
    	private int code ;
    	public int GetCode()
        {
        	return code;
        }


        /**
         * Package-private. For example, 5 gives RECORD_ON_EVENT, but any code outside 0–7, such as
         * 9 or -1, returns null rather than a default, so callers must check for null.
         */
        static NpScheduleType convertScheduleType(int CodeValue)
        {
            switch (CodeValue)
            {
                case none:
                    return NONE;
                case recordOnly:
                    return RECORD_ONLY;
                case motionDetectOnly:
                    return MOTION_DETECT_ONLY;
                case recordAndMotionDetect:
                    return RECORD_AND_MOTION_DETECT;
                case movingOnly:
                    return MOVING_ONLY;
                case recordOnEvent:
                    return RECORD_ON_EVENT;
                case undefined:
                    return UNDEFINED;
                case recordBoost:
                    return RECORD_BOOST;
            }

            return null;
        }
    };

    private NpID m_DeviceID;
    private Date m_StartTime;
    private Date m_EndTime;
    private NpScheduleType m_Type;
}
