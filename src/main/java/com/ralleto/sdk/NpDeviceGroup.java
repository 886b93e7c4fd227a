/*
 * A named group with two device lists, camera and IOBox, both created empty.
 */
package com.ralleto.sdk;

import java.util.ArrayList;
import java.util.List;

public class NpDeviceGroup {
	public String name = new String("");
	public String description = new String("");
	
	public List<NpDevice> camera = new ArrayList<NpDevice>();
	public List<NpDevice> IOBox = new ArrayList<NpDevice>();
}
