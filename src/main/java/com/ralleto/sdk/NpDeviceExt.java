/*
 * Same shape as NpDevice but keyed by NpIDExt, with NpSubDeviceExt entries and no audio list.
 * Every field starts empty rather than null.
 */
package com.ralleto.sdk;

import java.util.ArrayList;
import java.util.List;

public class NpDeviceExt {
	public NpIDExt id = new NpIDExt();
	public String name = new String("");
	public String description = new String("");
	
	public List<NpSubDeviceExt> sensorList = new ArrayList<NpSubDeviceExt>();
	public List<NpSubDeviceExt> ptzList = new ArrayList<NpSubDeviceExt>();
	public List<NpSubDeviceExt> digitalInputs = new ArrayList<NpSubDeviceExt>();
	public List<NpSubDeviceExt> digitalOutputs = new ArrayList<NpSubDeviceExt>();
}
