/*
 * Export format record holding a numeric format, a description and a vector of NpExportProfile
 * entries; the constructor creates the string and vector empty.
 */
package com.ralleto.sdk;

import java.util.Vector;

/**
 * 
 * Specify export format information 
 *
 */
public class NpExportFormat {
	public int format;
	public String description;
	public Vector<NpExportProfile> profiles;
	public NpExportFormat() {
		format = 0;
		description = new String("");
		profiles = new Vector<NpExportProfile>();
	}
}
