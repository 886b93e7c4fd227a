/*
 * Callbacks for image bytes, sound bytes with a codec id, and errors, each tagged by playId.
 */
package com.ralleto.sdk;

public interface StreamingHandle {
    void onImageArrival(byte[] data, int streamId, int timeStamp, int playId);
    void onSoundArrival(byte[] data, int streamId, int timeStamp, int playId, int codecId);
    void onErrorArrival(int playId);
}
