/*
 * Stand-in for a streaming session of the native NVR SDK: while it is attached, a thread of its own
 * sends the session's StreamingHandle a picture of the camera (a solid picture in the camera's
 * colour with a white line whose place tells the second) in the format and size the attach call
 * asked for. A camera device is not rebuilt here.
 */
package com.ralleto.stubs.nvr;

import java.util.Calendar;

import com.ralleto.sdk.StreamingHandle;

public class Session {
	public static final int YUV420P = 0;
	public static final int RGB24 = 1;
	public static final int BGR24 = 2;
	static final int FRAME_INTERVAL_MS = 100;

	public final long handle;
	public final long player;
	public final Nvr.Camera camera;
	public final StreamingHandle streamingHandle;
	public final int profile;
	public final int format;
	public final int width;
	public final int height;
	public volatile int frames;
	/** Set by LiveViewSetAudioOn: the camera's sound goes with each picture. */
	public volatile boolean audioOn;
	private volatile boolean running = true;
	private final Thread thread;

	Session(long handle, long player, Nvr.Camera camera, StreamingHandle streamingHandle, int profile, int format,
			int width, int height) {
		this.handle = handle;
		this.player = player;
		this.camera = camera;
		this.streamingHandle = streamingHandle;
		this.profile = profile;
		this.format = format;
		// 0 x 0 asks for the camera's own size of that profile.
		this.width = width > 0 ? width : nativeWidth(profile);
		this.height = height > 0 ? height : nativeWidth(profile) * 3 / 4;
		thread = new Thread("nvr-session-" + handle) {
			@Override
			public void run() {
				stream();
			}
		};
		thread.setDaemon(true);
	}

	void start() {
		thread.start();
	}

	void stop() {
		running = false;
	}

	/** Original and normal streams are 640 wide, low 320, minimum 240 (4:3). */
	static int nativeWidth(int profile) {
		return profile == 2 ? 320 : profile == 3 ? 240 : 640;
	}

	/** The time the picture shows; live sessions show now. */
	long pictureTime() {
		return System.currentTimeMillis();
	}

	private void stream() {
		while (running) {
			byte[] picture = picture(pictureTime());
			if (!running) {
				break;
			}
			streamingHandle.onImageArrival(picture, frames++, width, height);
			if (audioOn) {
				Controls.sound(this);
			}
			try {
				Thread.sleep(FRAME_INTERVAL_MS);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** The picture of the camera at that time, in this session's format and size. */
	public byte[] picture(long millis) {
		return picture(camera.color, millis, width, height, format);
	}

	public static byte[] picture(int color, long millis, int width, int height, int format) {
		Calendar time = Calendar.getInstance();
		time.setTimeInMillis(millis);
		int line = (time.get(Calendar.HOUR_OF_DAY) * 3600 + time.get(Calendar.MINUTE) * 60
				+ time.get(Calendar.SECOND)) % width;
		int r = (color >> 16) & 0xFF;
		int g = (color >> 8) & 0xFF;
		int b = color & 0xFF;
		if (format == YUV420P) {
			byte[] data = new byte[width * height * 3 / 2];
			int y = (66 * r + 129 * g + 25 * b + 128 >> 8) + 16;
			int u = (-38 * r - 74 * g + 112 * b + 128 >> 8) + 128;
			int v = (112 * r - 94 * g - 18 * b + 128 >> 8) + 128;
			int ySize = width * height;
			for (int i = 0; i < ySize; i++) {
				data[i] = (byte) (i % width == line ? 235 : y);
			}
			for (int i = ySize; i < ySize + ySize / 4; i++) {
				data[i] = (byte) u;
			}
			for (int i = ySize + ySize / 4; i < data.length; i++) {
				data[i] = (byte) v;
			}
			return data;
		}
		byte[] data = new byte[width * height * 3];
		for (int i = 0, p = 0; p < width * height; p++, i += 3) {
			boolean white = p % width == line;
			data[i] = (byte) (white ? 255 : format == BGR24 ? b : r);
			data[i + 1] = (byte) (white ? 255 : g);
			data[i + 2] = (byte) (white ? 255 : format == BGR24 ? r : b);
		}
		return data;
	}
}
