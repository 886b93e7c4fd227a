/*
 * Describes one device: its NpID, name, description and lists of sub-devices grouped by kind. The
 * strings and lists start empty rather than null, so callers can add to them directly.
 */
package com.ralleto.sdk;

import java.util.ArrayList;
import java.util.List;

public class NpDevice {
	public NpID id = new NpID();
	public String name = new String("");
	public String description = new String("");
	
	public List<NpSubDevice> sensorList = new ArrayList<NpSubDevice>();
	public List<NpSubDevice> ptzList = new ArrayList<NpSubDevice>();
	public List<NpSubDevice> digitalInputs = new ArrayList<NpSubDevice>();
	public List<NpSubDevice> digitalOutputs = new ArrayList<NpSubDevice>();
	public List<NpSubDevice> audioList = new ArrayList<NpSubDevice>();
}
