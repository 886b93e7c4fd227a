/*
 * Pairs a PTZ preset's name with its number.
 */
package com.ralleto.sdk;

public class NpPTZPreset
{
	public String m_preset_name;
	public int m_preset_number;
		
	public  NpPTZPreset(String name, int number)
	{
		m_preset_name = new String("");
        set(name, number);
    }
    
    /**
     * Stores a new String copy of name, so a null name throws.
     */
    public void set(String name, int number)
    {
    	m_preset_name = new String(name);
    	m_preset_number = number;
    }
}
