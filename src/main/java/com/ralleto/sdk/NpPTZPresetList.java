/*
 * Holds a list of PTZ presets, which can be filled one at a time, emptied or replaced.
 */
package com.ralleto.sdk;

import java.util.ArrayList;
import java.util.List;

public class NpPTZPresetList
{	
	public List<NpPTZPreset> m_preset;
	
    public NpPTZPresetList()
    {
         m_preset = new ArrayList<NpPTZPreset>();
    }
    
    public void set(NpPTZPresetList newPresetList)
    {
    	// The list is new, but the NpPTZPreset objects in it are the same ones held by the source
    	// list.
    	m_preset = new ArrayList<NpPTZPreset>(newPresetList.m_preset);
    }
    
    public void clear()
    {
    	m_preset.clear();
    }

    public void addPreset(String name, int id)
    {
    	m_preset.add(new NpPTZPreset(name, id));
    }
}
