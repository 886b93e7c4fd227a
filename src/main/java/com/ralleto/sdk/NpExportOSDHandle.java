package com.ralleto.sdk;

/**
 * 
 * Called when export OSD callback notification received. 
 *
 */
public interface NpExportOSDHandle {
	/**
	 * Receives an export image together with its progress and total time.
	 */
	void onImageArrival(int NoStreamData, int length, byte[] data, int dataSize, int format, int width1, int height1,
			int width2, int height2, int imageType, int progressTime, int totalTime);
}
