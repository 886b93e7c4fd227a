/*
 * Holds a digital I/O on/off flag; set maps 0 to off and any other value, negatives included, to
 * on.
 */
package com.ralleto.sdk;

public class NpDIOStatus {
	public boolean m_is_on = false;
	
	void set(int state)
	{
		m_is_on = state == 0 ? false : true;
	}
}
