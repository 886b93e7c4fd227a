/*
 * A plain holder for a sub-device's extended ID, name and description.
 */
package com.ralleto.sdk;

public class NpSubDeviceExt
{
    public NpSubDeviceExt()
    {
        id = new NpIDExt();
        name = new String("");
        description = new String("");
    }
    
	public NpIDExt id;
	public String name;
	public String description;
}
