/*
 * Stand-in for what an NVR server does with the app's requests on one camera (a device is not
 * rebuilt here): PTZ moves, home and presets, digital-output writes, talk with the microphone
 * packets it receives, snapshot JPEGs and the camera's sound. ShadowJniInterface's single-view
 * natives answer through it; it keeps a journal of the requests, which tests read.
 */
package com.ralleto.stubs.nvr;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class Controls {
	private final Nvr nvr;
	/**
	 * Every request, oldest first: "ptz start <camera> pan tilt zoom focus", "ptz stop ...",
	 * "ptz home <camera>", "preset <camera> <number> <name>", "do <pin> on|off",
	 * "talk on|off <camera>", "snapshot <path>".
	 */
	public final List<String> journal = new CopyOnWriteArrayList<String>();
	/** Talks going on: connection handle to the camera talked to. One talker per server. */
	public final Map<Long, Nvr.Camera> talks = new ConcurrentHashMap<Long, Nvr.Camera>();
	public final AtomicInteger talkPackets = new AtomicInteger();
	public final AtomicLong talkBytes = new AtomicLong();
	public volatile byte[] lastTalkPacket;

	Controls(Nvr nvr) {
		this.nvr = nvr;
	}

	void log(String entry) {
		journal.add(entry);
	}

	/** The digital input or output with that id among the server's cameras. */
	static Nvr.Pin pin(Nvr.Connection c, long centralID, long localID) {
		for (Nvr.Camera camera : c.server.allCameras()) {
			for (Nvr.Pin pin : camera.inputs) {
				if (pin.centralID == centralID && pin.localID == localID) {
					return pin;
				}
			}
			for (Nvr.Pin pin : camera.outputs) {
				if (pin.centralID == centralID && pin.localID == localID) {
					return pin;
				}
			}
		}
		return null;
	}

	/** The presets of a PTZ camera as [name, number] pairs; none without PTZ. */
	static JSONArray presets(Nvr.Camera camera) {
		JSONObject ptz = camera.data.optJSONObject("ptz");
		JSONArray presets = ptz == null ? null : ptz.optJSONArray("presets");
		return presets == null ? new JSONArray() : presets;
	}

	/** The device capability bits: audio 0x1, talk 0x2, PTZ 0x4, digital I/O 0x8. */
	static long capability(Nvr.Camera camera) {
		return (camera.hasAudio() ? 0x1 : 0) | (camera.data.has("talk") ? 0x2 : 0) | (camera.hasPtz() ? 0x4 : 0)
				| (camera.inputs.isEmpty() && camera.outputs.isEmpty() ? 0 : 0x8);
	}

	/**
	 * Another connection to the same server talking refuses the talk; so does a camera without
	 * talk. Gives the format (channels, bits per sample, sample rate, samples per packet) or null.
	 */
	synchronized int[] enableTalk(long handle, Nvr.Connection c, Nvr.Camera camera) {
		JSONObject talk = camera.data.optJSONObject("talk");
		for (Map.Entry<Long, Nvr.Camera> other : talks.entrySet()) {
			Nvr.Connection holder = nvr.connection(other.getKey());
			if (other.getKey() != handle && holder != null && holder.server == c.server) {
				return null;
			}
		}
		if (talk == null) {
			return null;
		}
		talks.put(handle, camera);
		log("talk on " + camera.name);
		return new int[] { talk.optInt("channels", 1), talk.optInt("bitsPerSample", 16),
				talk.optInt("sampleRate", 8000), talk.optInt("sampleRequest", 320) };
	}

	boolean receiveTalk(long handle, byte[] buffer, int size) {
		if (!talks.containsKey(handle)) {
			return false;
		}
		byte[] packet = new byte[Math.min(size, buffer.length)];
		System.arraycopy(buffer, 0, packet, 0, packet.length);
		lastTalkPacket = packet;
		talkPackets.incrementAndGet();
		talkBytes.addAndGet(packet.length);
		return true;
	}

	void disableTalk(long handle) {
		Nvr.Camera camera = talks.remove(handle);
		if (camera != null) {
			log("talk off " + camera.name);
		}
	}

	/** Writes the session's current picture, at its own size, as a JPEG file. */
	void writeJpeg(Session session, String path) throws IOException {
		byte[] rgb = Session.picture(session.camera.color, System.currentTimeMillis(), session.width, session.height,
				Session.RGB24);
		BufferedImage image = new BufferedImage(session.width, session.height, BufferedImage.TYPE_INT_RGB);
		for (int p = 0, i = 0; p < session.width * session.height; p++, i += 3) {
			image.setRGB(p % session.width, p / session.width,
					(rgb[i] & 0xFF) << 16 | (rgb[i + 1] & 0xFF) << 8 | (rgb[i + 2] & 0xFF));
		}
		if (!ImageIO.write(image, "jpg", new File(path))) {
			throw new IOException("no JPEG writer");
		}
		log("snapshot " + path);
	}

	/**
	 * The camera's sound for one picture interval: a 440 Hz tone as little-endian PCM in the
	 * camera's format, sent as (pcm, byte count, sample rate, channels, bits per sample). A camera
	 * without audio is silent.
	 */
	static void sound(Session session) {
		JSONObject audio = session.camera.data.optJSONObject("audio");
		if (audio == null) {
			return;
		}
		int rate = audio.optInt("sampleRate", 8000);
		int channels = audio.optInt("channels", 1);
		int bits = audio.optInt("bitsPerSample", 16);
		int samples = rate * Session.FRAME_INTERVAL_MS / 1000;
		int bytes = bits / 8;
		byte[] pcm = new byte[samples * channels * bytes];
		long first = (long) session.frames * samples;
		for (int s = 0, i = 0; s < samples; s++) {
			int value = (int) (Math.sin(2 * Math.PI * 440 * (first + s) / rate) * (bytes == 2 ? 8000 : 60));
			for (int ch = 0; ch < channels; ch++, i += bytes) {
				if (bytes == 2) {
					pcm[i] = (byte) value;
					pcm[i + 1] = (byte) (value >> 8);
				} else {
					pcm[i] = (byte) (value + 128);
				}
			}
		}
		session.streamingHandle.onSoundArrival(pcm, pcm.length, rate, channels, bits);
	}
}
