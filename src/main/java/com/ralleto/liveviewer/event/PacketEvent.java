package com.ralleto.liveviewer.event;

public class PacketEvent 
{
	public static final int TEXT = 0;
	public static final int VIDEO = 1;
	public static final int FORMAT_ERROR = 2;
	public static final int PROFILE_ERROR = 3;
	
	public String text;
	public byte[] data;
	public int type;
	public int[]  decodeBuf;
	public int width;
	public int height;
	
	/**
	 * Decoded-frame form: buf holds the pixels of a width by height frame; data, text and type stay unset,
	 * so type reads TEXT.
	 */
	public PacketEvent(int[] buf,int width,int height)
	{
        decodeBuf = buf;
        this.width = width;
        this.height = height;
	}
	
	/**
	 * Raw form: type should be one of the constants above; decodeBuf, width and height stay unset.
	 */
	public PacketEvent(byte[] data, int type, String text) {

        this.data = data;
        this.type = type;
        this.text = text;

	}
	
	@Override
	protected void finalize() {
        data = null;
	}
}
