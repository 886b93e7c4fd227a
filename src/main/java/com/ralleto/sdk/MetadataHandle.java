/*
 * Callback interface that delivers a metadata buffer with its channel, size, a type flag and a
 * time split into separate fields.
 */
package com.ralleto.sdk;

public interface MetadataHandle {
	public void onMetadataArrival(int channel, int metadata_size,boolean metadataType,int year, int month,int day, int hour, int minute, int second, byte[] metadata);
}
