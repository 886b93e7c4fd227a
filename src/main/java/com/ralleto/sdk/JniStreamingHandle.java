/*
 * Callback interface that receives image frames, sound buffers and error codes, each tagged with
 * the camera id it came from.
 */
package com.ralleto.sdk;

public interface JniStreamingHandle {
	public void onImageArrival(byte[] data, int camera_id,
			int width, int height, int timestamp);
	public void onSoundArrival(byte[] data, int camera_id,
			int sampleBit, int sound_size, int samplingRate, int timestamp);
	public void onErrorArrival(int camera_id,int error);
}
