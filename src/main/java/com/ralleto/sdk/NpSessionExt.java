/*
 * Works the same way as NpSession but uses an NpIDExt: it links the ID and channel to a streaming
 * handle, with a native handle that starts at 0.
 */
package com.ralleto.sdk;

public class NpSessionExt
{
    public NpSessionExt(NpIDExt id, int channelID, StreamingHandle streamingHandle)
    {
        m_Handle = 0;
        m_ChannelID = 0;
        // Copies both ID parts into a new object, so the caller's id can change without affecting
        // this session.
        m_ID = new NpIDExt();
        m_ID.centralID = id.centralID;
        m_ID.localID = id.localID;
        m_ChannelID = channelID;
        m_StreamingHandle = streamingHandle;
    }
    
    /**
     * Equal only when both the central and local parts match.
     */
    boolean IsEqualID(NpIDExt id)
    {
    	return (m_ID.centralID == id.centralID && m_ID.localID == id.localID) ? true : false;
    }
    
    boolean IsEqualChannel(int channelID)
    {
    	return (m_ChannelID == channelID) ? true : false;
    }
    
    public long m_Handle;

    public NpIDExt m_ID;
    public int m_ChannelID;
    public StreamingHandle m_StreamingHandle;
}
