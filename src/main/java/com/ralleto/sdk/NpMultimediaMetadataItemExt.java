/*
 * Groups one extended metadata item. It holds its time, its source device ID, the camera IDs
 * linked to it, and a list of content pieces.
 */
package com.ralleto.sdk;

import java.util.ArrayList;
import java.util.List;

public class NpMultimediaMetadataItemExt
{
    public List<NpIDExt> cameraIDList                   = new ArrayList<NpIDExt>(); // Associated Camera IDs
    public NpDateTime metadataTime                      = new NpDateTime();
    public NpIDExt metadataDeviceID                     = new NpIDExt();
    /**
     * Starts empty, so callers can append to it without first checking for null.
     */
    public List<NpMultimediaMetadataContent> contentList = new ArrayList<NpMultimediaMetadataContent>();
}
