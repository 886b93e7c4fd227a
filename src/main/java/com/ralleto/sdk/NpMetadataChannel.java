/*
 * A plain holder for one metadata channel's ID and name.
 */
package com.ralleto.sdk;

public class NpMetadataChannel
{
    NpMetadataChannel()
    {
        id = new NpID();
        name = new String();
    }
    public NpID id = null;
    public String name;
}
