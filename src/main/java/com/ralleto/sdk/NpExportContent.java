package com.ralleto.sdk;

/**
 * 
 * Specify information for export media with physical IDs of cameras and DIO sensor
 *
 */
public class NpExportContent {
	/**
	 * All fields are null or false until the caller fills them.
	 */
	public NpID id; 
	public NpDateTime start;
	public NpDateTime end;
	public boolean excludeAudio;
}
