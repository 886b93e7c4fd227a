package com.ralleto.sdk;

/**
 * Receives decoded frames, sound and errors for a camera stream.
 */
public interface JniStreamingHandle {
	public void onImageArrival(byte[] data, int camre_id,
			int width, int height, int timestamp);
	public void onSoundArrival(byte[] data, int camre_id,
			int sampleBit, int sound_size, int smaplingrate, int timestamp);
	public void onErrorArrival(int camre_id,int error);
}
