/*
 * Plain event record of occurrence time, source ID, event number and two strings, each created
 * non-null.
 */
package com.ralleto.sdk;

public class NpEvent {
	public NpDateTime occurTime = new NpDateTime();
	public NpID sourceID = new NpID();
	public int eventID = 0;
	public String auxiliaryCode = new String("");
	public String description = new String("");
}
