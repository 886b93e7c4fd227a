/*
 * Holds one backup item name, which starts as an empty string rather than null.
 */
package com.ralleto.sdk;

public class NpBackupItem {
	public String name=new String("");
}
