/*
 * Holds two native callback pointers, one for events and one for OSD, as long values. Both are
 * written together by set and read back separately.
 */
package com.ralleto.sdk;

public class ExportCallbackInfo
{
    // Event callback pointer
    private long m_event_callback;

    // OSD callback pointer
    private long m_osd_callback;

    //--------------------------------------------------------------------------
    public void set(long event_callback_value, long osd_callback_value)
    {
        // Set event callback pointer
    	m_event_callback = event_callback_value;

        // Set OSD callback pointer
     	m_osd_callback = osd_callback_value;
    }

    //--------------------------------------------------------------------------
    public long getEventCallback()
    {
    	// Zero until set has been called.
    	return m_event_callback;
    }

    //--------------------------------------------------------------------------
    public long getOsdCallback()
    {
    	return m_osd_callback;
    }
}
