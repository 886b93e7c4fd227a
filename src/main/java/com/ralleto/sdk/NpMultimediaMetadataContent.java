/*
 * Holds one piece of metadata content: a code page, a type string and raw bytes.
 */
package com.ralleto.sdk;

public class NpMultimediaMetadataContent
{
    public int codepage         = 0;
    public String type          = new String();
    public byte[] data          = null;
}
