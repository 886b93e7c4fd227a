/*
 * Holds one long handle value, which stays zero until SetHandleValue stores one.
 */
package com.ralleto.sdk;

public class LVPlayerInfo{
	private long m_Handle = 0;
	public void SetHandleValue(long h)
	{
		m_Handle = h;
	}
	public long GetHandleValue()
	{
		return m_Handle;
	}
}
