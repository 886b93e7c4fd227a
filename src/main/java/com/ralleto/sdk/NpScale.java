/*
 * A width and height pair that starts at 0 by 0.
 */
package com.ralleto.sdk;

public class NpScale
{
	public NpScale()
	{
        width = 0;
        height = 0;
	}
    public int width;
    public int height;
}
