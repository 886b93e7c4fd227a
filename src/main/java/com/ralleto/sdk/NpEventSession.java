package com.ralleto.sdk;

/**
 * Handle value of an event session; it stays zero until something assigns it.
 */
public class NpEventSession {
	public long m_handleValue = 0;
}
