/*
 * NpIDExt-based counterpart of NpDeviceGroup: a named group with empty camera and IOBox lists of
 * NpDeviceExt.
 */
package com.ralleto.sdk;

import java.util.ArrayList;
import java.util.List;

public class NpDeviceGroupExt {
	public String name = new String("");
	public String description = new String("");
	
	public List<NpDeviceExt> camera = new ArrayList<NpDeviceExt>();
	public List<NpDeviceExt> IOBox = new ArrayList<NpDeviceExt>();
}
