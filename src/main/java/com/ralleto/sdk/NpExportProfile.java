/*
 * Pairs a profile number with a description. The constructor is package-private and copies desc
 * through new String, so a null desc throws.
 */
package com.ralleto.sdk;

/**
 * 
 * Specify export profile information 
 *
 */
public class NpExportProfile {
	NpExportProfile(int prof, String desc) {
		profile = prof;
		description = new String(desc);
	}
	public int profile;
	public String description;	
}
