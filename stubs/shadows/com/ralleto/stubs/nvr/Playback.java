/*
 * Stand-in for a playback player of the native NVR SDK and the recordings it plays (a device is
 * not rebuilt here). A player plays the recordings of the data file for the camera and record file
 * (stream) of the session attached to it. An open takes a time range; the player then keeps a
 * position in it, a state (stop, pause, running) and a speed. While running, the position moves on
 * with the wall clock times the speed and skips the gaps between recordings; after the last one
 * the player stops. The attached session's thread sends pictures of the position, also while
 * paused. A thread of the player answers an open through the session's onErrorArrival: 1001 once
 * when the range has recordings, 1004 every picture interval while it has none.
 */
package com.ralleto.stubs.nvr;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.ralleto.sdk.NpDateTime;
import com.ralleto.sdk.StreamingHandle;

public class Playback {
	/** Player states (the SDK's NpPlayerState codes). */
	public static final int STOP = 0;
	public static final int PAUSE = 1;
	public static final int RUNNING = 2;
	/** Answers to an open: the range has recordings, or none. */
	static final int OPEN_SUCCESS = 1001;
	static final int NO_DATA = 1004;
	/** Recordings are kept in the original profile (640 x 480). */
	static final int RECORDING_PROFILE = 1;

	public final long player;
	public volatile PlayerSession session;
	/** The recordings of the session's camera and stream in the open range: sorted [start, end) pairs. */
	private List<long[]> spans = new ArrayList<long[]>();
	private long position;
	private int state = STOP;
	private float speed = 1f;
	/** The wall clock time up to which the position is counted. */
	private long since;
	private volatile int opens;

	Playback(long player) {
		this.player = player;
	}

	/**
	 * Attaches a session of a camera of the player's server, playing that record file; it sends
	 * pictures of the player's position. Null for an unknown player or camera.
	 */
	static PlayerSession attach(long player, StreamingHandle streamingHandle, long centralID, long localID, int stream,
			int format, int width, int height) {
		Nvr nvr = Nvr.get();
		Playback playback = nvr.playbacks.get(player);
		Nvr.Connection c = nvr.players.get(player);
		Nvr.Camera camera = playback == null || c == null ? null : nvr.camera(c, centralID, localID);
		if (camera == null) {
			return null;
		}
		PlayerSession session = new PlayerSession(nvr.newHandle(), playback, camera, streamingHandle, stream, format,
				width, height);
		// The sound of the recording comes with it; a CRYSTAL server waits for PlaybackSetAudioOn.
		session.audioOn = c.type != Nvr.CRYSTAL;
		nvr.sessions.put(session.handle, session);
		playback.session = session;
		session.start();
		return session;
	}

	/**
	 * Opens [from, to] of the attached session's camera and stream: the player pauses at the first
	 * recording in it, or at its start when there is none, and answers from a thread of its own.
	 */
	synchronized void open(long from, long to) {
		final PlayerSession s = session;
		List<Recording> recordings = s == null ? new ArrayList<Recording>()
				: recordings(Collections.singletonList(s.camera), from, to);
		spans = new ArrayList<long[]>();
		for (Recording r : recordings) {
			if (r.stream != s.stream) {
				continue;
			}
			long start = Math.max(r.start, from);
			long end = Math.min(r.end, to);
			long[] last = spans.isEmpty() ? null : spans.get(spans.size() - 1);
			if (last != null && start <= last[1]) {
				last[1] = Math.max(last[1], end);
			} else {
				spans.add(new long[] { start, end });
			}
		}
		position = spans.isEmpty() ? from : spans.get(0)[0];
		state = PAUSE;
		final int open = ++opens;
		if (s == null) {
			return;
		}
		final int answer = spans.isEmpty() ? NO_DATA : OPEN_SUCCESS;
		new Thread("nvr-playback-" + player) {
			@Override
			public void run() {
				while (!s.stopped && open == opens) {
					s.streamingHandle.onErrorArrival(answer);
					if (answer != NO_DATA) {
						return;
					}
					try {
						Thread.sleep(Session.FRAME_INTERVAL_MS);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}.start();
	}

	/** Inside a recording the position is t; before one, its start; after the last one, t. */
	synchronized void seek(long t) {
		update();
		position = t;
		for (long[] span : spans) {
			if (t < span[1]) {
				position = Math.max(t, span[0]);
				break;
			}
		}
	}

	synchronized void play() {
		update();
		state = RUNNING;
	}

	synchronized void pause() {
		update();
		state = PAUSE;
	}

	/** One picture interval on or back, staying inside the recordings; the player pauses. */
	synchronized void step(boolean forward) {
		update();
		state = PAUSE;
		long t = position + (forward ? Session.FRAME_INTERVAL_MS : -Session.FRAME_INTERVAL_MS);
		for (int i = 0; i < spans.size(); i++) {
			long[] span = spans.get(forward ? i : spans.size() - 1 - i);
			if (forward && t < span[1]) {
				position = Math.max(t, span[0]);
				return;
			}
			if (!forward && t >= span[0]) {
				position = Math.min(t, span[1] - Session.FRAME_INTERVAL_MS);
				return;
			}
		}
	}

	synchronized void setSpeed(float speed) {
		update();
		this.speed = speed;
	}

	public synchronized float speed() {
		return speed;
	}

	public synchronized long time() {
		update();
		return position;
	}

	public synchronized int state() {
		update();
		return state;
	}

	synchronized void detached(PlayerSession s) {
		if (session == s) {
			session = null;
		}
	}

	/** Brings the position up to now while running. */
	private void update() {
		long now = System.currentTimeMillis();
		if (state == RUNNING) {
			advance((long) ((now - since) * speed));
		}
		since = now;
	}

	/** Moves the position on by that much recorded time over the gaps; stops after the last recording. */
	private void advance(long millis) {
		for (long[] span : spans) {
			if (position >= span[1]) {
				continue;
			}
			position = Math.max(position, span[0]);
			if (position + millis < span[1]) {
				position += millis;
				return;
			}
			millis -= span[1] - position;
			position = span[1];
		}
		state = STOP;
	}

	/** A recording of the data file: the camera, its record file (stream) and its time [start, end). */
	public static class Recording {
		public final Nvr.Camera camera;
		public final int stream;
		public final long start;
		public final long end;

		Recording(Nvr.Camera camera, int stream, long start, long end) {
			this.camera = camera;
			this.stream = stream;
			this.start = start;
			this.end = end;
		}
	}

	/** The recordings of these cameras that overlap [from, to], sorted by start; days count from today. */
	public static List<Recording> recordings(List<Nvr.Camera> cameras, long from, long to) {
		List<Recording> list = new ArrayList<Recording>();
		for (Nvr.Camera camera : cameras) {
			JSONArray r = camera.data.optJSONArray("recordings");
			for (int i = 0; r != null && i < r.length(); i++) {
				JSONObject o = r.optJSONObject(i);
				long start = today(o.optInt("day"), o.optString("start"));
				long end = today(o.optInt("day"), o.optString("end"));
				if (start <= to && end > from) {
					list.add(new Recording(camera, o.optInt("stream"), start, end));
				}
			}
		}
		Collections.sort(list, new Comparator<Recording>() {
			@Override
			public int compare(Recording a, Recording b) {
				return Long.compare(a.start, b.start);
			}
		});
		return list;
	}

	/** The time "HH:mm:ss" of the day that many days from today. */
	private static long today(int day, String time) {
		String[] t = time.split(":");
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, day);
		c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(t[0]));
		c.set(Calendar.MINUTE, Integer.parseInt(t[1]));
		c.set(Calendar.SECOND, Integer.parseInt(t[2]));
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/** The SDK's date and time (month from 0) as a wall clock time of this JVM's time zone. */
	public static long millis(NpDateTime t) {
		Calendar c = Calendar.getInstance();
		c.set(t.m_year, t.m_month, t.m_day, t.m_hour, t.m_minute, t.m_second);
		c.set(Calendar.MILLISECOND, t.m_milliSecond);
		return c.getTimeInMillis();
	}

	static NpDateTime dateTime(long millis, NpDateTime into) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		into.m_year = c.get(Calendar.YEAR);
		into.m_month = c.get(Calendar.MONTH);
		into.m_day = c.get(Calendar.DAY_OF_MONTH);
		into.m_hour = c.get(Calendar.HOUR_OF_DAY);
		into.m_minute = c.get(Calendar.MINUTE);
		into.m_second = c.get(Calendar.SECOND);
		into.m_milliSecond = c.get(Calendar.MILLISECOND);
		return into;
	}

	/** A session attached to a playback player: its pictures show the player's position. */
	public static class PlayerSession extends Session {
		public final Playback playback;
		/** The record file it plays: 0 "Record File 1", 1 "Record File 2". */
		public final int stream;
		volatile boolean stopped;

		PlayerSession(long handle, Playback playback, Nvr.Camera camera, StreamingHandle streamingHandle, int stream,
				int format, int width, int height) {
			super(handle, playback.player, camera, streamingHandle, RECORDING_PROFILE, format, width, height);
			this.playback = playback;
			this.stream = stream;
		}

		@Override
		long pictureTime() {
			return playback.time();
		}

		@Override
		void stop() {
			stopped = true;
			super.stop();
			playback.detached(this);
		}
	}
}
