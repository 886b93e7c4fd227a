package com.ralleto.liveviewer;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Wraps one streaming AudioTrack; the constructor only maps settings, and no playback happens
 * until init() is called.
 */
public class AudioPlayer {
	int mSampBit; // 16bit or 8bit PCM encoding
	int mChannel; // 1=> 1ch; 2=>2ch; 4=>4ch; else=> more than 4
	int mFrequency; //Depends on the audio input
	
	AudioTrack mAudioTrack;
	
	public AudioPlayer(int intSampleBit, int intFrequency, int intChannel) {
		if (intSampleBit == 16){
			mSampBit = AudioFormat.ENCODING_PCM_16BIT;
		} else { //8bps
			mSampBit = AudioFormat.ENCODING_PCM_8BIT;
		}
		
		if (intChannel == 1){
			mChannel = AudioFormat.CHANNEL_OUT_MONO;
		}else if (intChannel == 2){
			mChannel = AudioFormat.CHANNEL_OUT_STEREO;
		}else if (intChannel == 4){
			mChannel = AudioFormat.CHANNEL_OUT_QUAD;
		} else {
			// front left | front right | front center | back center
			mChannel = AudioFormat.CHANNEL_OUT_SURROUND;
		}
		
		mFrequency = intFrequency;
	}

	public void init() {
		// Calling init() twice stops and releases the old track before a new one is built.
		if (mAudioTrack != null){
			release();
		}
		int playBufSize = AudioTrack.getMinBufferSize(mFrequency, mChannel, mSampBit);
		// The buffer is twelve times the platform minimum, e.g. a 4096-byte minimum gives 49152
		// bytes, so bursty network audio does not underrun.
		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mFrequency,
				mChannel,	mSampBit, (playBufSize * 12), AudioTrack.MODE_STREAM);// Audio play buffer size when we create player
		mAudioTrack.play();
	}

	public void release() {
		if (mAudioTrack != null) {
			mAudioTrack.stop();
			mAudioTrack.release();
			mAudioTrack = null;
		}
	}

	public void playAudioTrack(byte[] bytes, int intOffset, int intSize) {
		// Null or empty input is ignored, but intOffset and intSize are passed through unchecked.
		if(bytes == null || bytes.length == 0){
			return;
		}

		try {
			mAudioTrack.write(bytes, intOffset, intSize);
		} catch (Exception e) {
		}
	}
	
	public int getPrimePlaySize(){
		// Twice the minimum buffer: the amount of data to queue before playback starts.
		return AudioTrack.getMinBufferSize(mFrequency, mChannel, mSampBit) * 2;
	}
}
