/*
 * Links a device ID and channel to a streaming handle, plus a native handle value that starts at
 * 0.
 */
package com.ralleto.sdk;

public class NpSession
{
    public NpSession(NpID id, int channelID, StreamingHandle streamingHandle)
    {
        m_Handle = 0;
        m_ChannelID = 0;
        // Copies both parts of the ID into a new NpID, so later changes to the caller's id do not
        // change this session.
        m_ID = new NpID();
        m_ID.centralID = id.centralID;
        m_ID.localID = id.localID;
        m_ChannelID = channelID;
        m_StreamingHandle = streamingHandle;
    }
    
    /**
     * Matches only when both the central and local parts are equal.
     */
    boolean IsEqualID(NpID id)
    {
    	return (m_ID.centralID == id.centralID && m_ID.localID == id.localID) ? true : false;
    }
    
    boolean IsEqualChannel(int channelID)
    {
    	return (m_ChannelID == channelID) ? true : false;
    }
    
    public long m_Handle;

    public NpID m_ID;
    public int m_ChannelID;
    public StreamingHandle m_StreamingHandle;
}
