/*
 * A plain holder for a sub-device's ID, name and description.
 */
package com.ralleto.sdk;

public class NpSubDevice
{
	public NpID id;
	public String name;
	public String description;
	
	public NpSubDevice()
	{
        id = new NpID();
        name = new String("");
        description = new String("");
    }
}
