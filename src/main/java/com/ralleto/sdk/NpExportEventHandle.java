package com.ralleto.sdk;

/**
 * 
 * Called when export event callback notification received. 
 *
 */
public interface NpExportEventHandle {
	/**
	 * type carries a numeric NpExportEventType code; convert it with convertExportEventType.
	 */
	public void onExportEventArrival(int type, int sequence, int noStreamData, int errorCode, int percentage);
}
