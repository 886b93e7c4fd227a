/*
 * Stores channel count, bits per sample, sample rate and sample request as integers. It can be
 * created all zero, from values, or as a field-by-field copy.
 */
package com.ralleto.sdk;

/**
 * Contains the audio format of a talk channel.
 */
public class NpTalkAudioFormat {
	public NpTalkAudioFormat() {
		m_channels = 0;
		m_bitsPerSample = 0;
		m_sampleRate = 0;
		m_sampleRequest = 0;
	}
	public NpTalkAudioFormat(int channels, int bitsPerSample, int sampleRate, int sampleRequest) {
		m_channels = channels;
		m_bitsPerSample = bitsPerSample;
		m_sampleRate = sampleRate;
		m_sampleRequest = sampleRequest;
	}
	/**
	 * All fields are primitives, so the copy is fully independent of the source.
	 */
	public NpTalkAudioFormat(NpTalkAudioFormat copy) {
		m_channels = copy.m_channels;
		m_bitsPerSample = copy.m_bitsPerSample;
		m_sampleRate = copy.m_sampleRate;
		m_sampleRequest = copy.m_sampleRequest;
	}
	public int m_channels;
	public int m_bitsPerSample;
	public int m_sampleRate;
	public int m_sampleRequest;
}
