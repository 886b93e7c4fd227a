/*
 * A container for extended metadata items, which starts with an empty list.
 */
package com.ralleto.sdk;

import java.util.ArrayList;
import java.util.List;

public class NpMultimediaMetadataListExt
{
    public List<NpMultimediaMetadataItemExt> metadataItemList = new ArrayList<NpMultimediaMetadataItemExt>();
}
