/*
 * Stand-in for the NVR servers behind the native NVR SDK (a device is not rebuilt here).
 *
 * It holds the servers of a data file (stubs/nvr.json, or the file named by the system property
 * "nvr.data") and the state the SDK's natives change: the handles it hands out, the connections
 * logged in, and what the app sent. ShadowJniInterface answers the natives from it; tests read it.
 */
package com.ralleto.stubs.nvr;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import com.ralleto.sdk.StreamingHandle;

public class Nvr {
	/** Result codes of the SDK (com.ralleto.sdk.NpDefine). */
	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_ERROR = 3;
	public static final int RESULT_FAILED = 4;
	public static final int RESULT_SOCKET_ERROR = 7;
	public static final int RESULT_INVALID_ARGUMENT = 8;

	/** Connection types (ServerManager.NpServerType codes). */
	public static final int MAINCONSOLE_LIVEVIEWER = 1;
	public static final int MAINCONSOLE_PLAYBACK = 2;
	public static final int TITAN = 3;
	public static final int CRYSTAL = 5;

	private static Nvr instance;
	private static Object application;

	public final List<Server> servers = new ArrayList<Server>();
	public final Map<Long, Connection> connections = new ConcurrentHashMap<Long, Connection>();
	/** Live and playback players: player handle to the connection that made it. */
	public final Map<Long, Connection> players = new ConcurrentHashMap<Long, Connection>();
	public final Map<Long, Session> sessions = new ConcurrentHashMap<Long, Session>();
	/** Event subscriptions: event-session handle to the connection. */
	public final Map<Long, Connection> subscriptions = new ConcurrentHashMap<Long, Connection>();
	/** Playback players: player handle to its position, state and speed. */
	public final Map<Long, Playback> playbacks = new ConcurrentHashMap<Long, Playback>();
	/** The last session attached to each player, kept after detach: a player's snapshot is of it. */
	public final Map<Long, Session> lastSessions = new ConcurrentHashMap<Long, Session>();
	/** What the app asked of the cameras: PTZ, presets, outputs, talk, snapshots. */
	public final Controls controls = new Controls(this);
	private final AtomicLong nextHandle = new AtomicLong(0x1000);
	/** Push registrations of each server: the device (account) to what it sent (platform, token). */
	public final Map<Server, Map<String, String>> pushRegistrations = new ConcurrentHashMap<Server, Map<String, String>>();

	/**
	 * The NVRs of the running app. Each test starts a new app, and with it the NVRs start again from
	 * the data file.
	 */
	public static synchronized Nvr get() {
		if (instance == null || application != RuntimeEnvironment.getApplication()) {
			reset();
			instance = new Nvr(load());
			application = RuntimeEnvironment.getApplication();
		}
		return instance;
	}

	/** Stops every session and forgets all state; the next get() reads the data file again. */
	public static synchronized void reset() {
		if (instance != null) {
			for (Session session : instance.sessions.values()) {
				session.stop();
			}
		}
		instance = null;
	}

	private static JSONObject load() {
		String path = System.getProperty("nvr.data", "stubs/nvr.json");
		try {
			return new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException("cannot read the NVR data file " + path, e);
		}
	}

	Nvr(JSONObject data) {
		try {
			JSONArray list = data.getJSONArray("servers");
			for (int i = 0; i < list.length(); i++) {
				servers.add(new Server(list.getJSONObject(i)));
			}
		} catch (JSONException e) {
			throw new IllegalStateException("bad NVR data file", e);
		}
	}

	long newHandle() {
		return nextHandle.incrementAndGet();
	}

	/**
	 * Logs in: the server at that host and port (or playback port) must be of a type that takes this
	 * connection type, and the user and password must match. Gives a connection handle, or the SDK's
	 * error code as a negative number.
	 */
	public long login(int connectionType, String host, long port, String user, String password) {
		for (Server server : servers) {
			if (!server.host.equals(host)) {
				continue;
			}
			boolean playback = connectionType == MAINCONSOLE_PLAYBACK;
			if ((playback ? server.playbackPort : server.port) != port) {
				continue;
			}
			if (!server.takes(connectionType)) {
				return -RESULT_FAILED;
			}
			if (!password.equals(server.users.get(user))) {
				return -RESULT_USER_ERROR;
			}
			long handle = newHandle();
			connections.put(handle, new Connection(server, connectionType));
			return handle;
		}
		return -RESULT_SOCKET_ERROR;
	}

	public Connection connection(long handle) {
		return connections.get(handle);
	}

	/** The push registrations of a server. */
	public Map<String, String> push(Server server) {
		return pushRegistrations.computeIfAbsent(server, s -> new ConcurrentHashMap<String, String>());
	}

	/** Logs out: drops the connection with its players, their sessions and its subscriptions. */
	public boolean logout(long handle) {
		Connection c = connections.remove(handle);
		if (c == null) {
			return false;
		}
		for (Map.Entry<Long, Connection> player : players.entrySet()) {
			if (player.getValue() == c) {
				destroyPlayer(player.getKey());
			}
		}
		subscriptions.values().remove(c);
		return true;
	}

	public long createPlayer(long handle) {
		Connection c = connections.get(handle);
		if (c == null) {
			return 0;
		}
		long player = newHandle();
		players.put(player, c);
		return player;
	}

	/** Attaches a live session of a camera of the player's server and starts its pictures. */
	public Session attach(long player, StreamingHandle streamingHandle, long centralID, long localID, int profile,
			int format, int width, int height) {
		Connection c = players.get(player);
		Camera camera = c == null ? null : camera(c, centralID, localID);
		if (camera == null) {
			return null;
		}
		Session session = new Session(newHandle(), player, camera, streamingHandle, profile, format, width, height);
		sessions.put(session.handle, session);
		lastSessions.put(player, session);
		session.start();
		return session;
	}

	public void destroyPlayer(long player) {
		players.remove(player);
		for (Session session : sessions.values()) {
			if (session.player == player) {
				detach(session.handle);
			}
		}
	}

	public boolean detach(long session) {
		Session s = sessions.remove(session);
		if (s == null) {
			return false;
		}
		s.stop();
		return true;
	}

	/** The camera that any of its ids (camera, sensor, PTZ, audio) stands for. */
	public Camera camera(Connection c, long centralID, long localID) {
		for (Camera camera : c.server.allCameras()) {
			if (camera.is(centralID, localID)) {
				return camera;
			}
		}
		return null;
	}

	/** The sessions attached to this camera, e.g. for a test to read what it streams. */
	public List<Session> sessions(Camera camera) {
		List<Session> list = new ArrayList<Session>();
		for (Session s : sessions.values()) {
			if (s.camera == camera) {
				list.add(s);
			}
		}
		return list;
	}

	/**
	 * Sends a server event to every event subscription of the server, from a thread of the NVR, as
	 * the SDK does: the time of now, the event id and its source.
	 */
	public void sendEvent(final Server server, final int eventId, final long sourceCentralID, final long sourceLocalID) {
		for (final Map.Entry<Long, Connection> subscription : subscriptions.entrySet()) {
			if (subscription.getValue().server != server) {
				continue;
			}
			new Thread("nvr-event") {
				@Override
				public void run() {
					subscription.getValue().events.onEvent(eventId, sourceCentralID, sourceLocalID);
				}
			}.start();
		}
	}

	public Server server(String host) {
		for (Server server : servers) {
			if (server.host.equals(host)) {
				return server;
			}
		}
		return null;
	}

	/** Where a connection's server events go. */
	public interface EventSink {
		void onEvent(int eventId, long sourceCentralID, long sourceLocalID);
	}

	/** One logged-in connection. */
	public static class Connection {
		public final Server server;
		public final int type;
		volatile EventSink events;

		Connection(Server server, int type) {
			this.server = server;
			this.type = type;
		}
	}

	/** An NVR server of the data file. */
	public static class Server {
		public final String name;
		public final int type;
		public final String host;
		public final long port;
		public final long playbackPort;
		public final Map<String, String> users = new ConcurrentHashMap<String, String>();
		public final String serverId;
		public final JSONObject info;
		public final List<Camera> cameras = new ArrayList<Camera>();
		public final List<RecordingServer> recordingServers = new ArrayList<RecordingServer>();

		Server(JSONObject o) throws JSONException {
			name = o.getString("name");
			type = o.getInt("type");
			host = o.getString("host");
			port = o.getLong("port");
			playbackPort = o.optLong("playbackPort", -1);
			JSONArray u = o.getJSONArray("users");
			for (int i = 0; i < u.length(); i++) {
				users.put(u.getJSONObject(i).getString("name"), u.getJSONObject(i).getString("password"));
			}
			serverId = o.getString("serverId");
			info = o.optJSONObject("info") != null ? o.getJSONObject("info") : new JSONObject();
			JSONArray c = o.optJSONArray("cameras");
			for (int i = 0; c != null && i < c.length(); i++) {
				cameras.add(new Camera(c.getJSONObject(i)));
			}
			JSONArray r = o.optJSONArray("recordingServers");
			for (int i = 0; r != null && i < r.length(); i++) {
				recordingServers.add(new RecordingServer(r.getJSONObject(i)));
			}
		}

		/** MainConsole takes live and playback log-ins, Titan its own and playback, CRYSTAL only its own. */
		boolean takes(int connectionType) {
			if (type == CRYSTAL) {
				return connectionType == CRYSTAL;
			}
			return connectionType == type || connectionType == MAINCONSOLE_PLAYBACK;
		}

		/** The cameras of this server, or of all its recording servers. */
		public List<Camera> allCameras() {
			List<Camera> all = new ArrayList<Camera>(cameras);
			for (RecordingServer r : recordingServers) {
				all.addAll(r.cameras);
			}
			return all;
		}
	}

	/** A recording server of a CRYSTAL server. */
	public static class RecordingServer {
		public final long centralID;
		public final long localID;
		public final String name;
		public final String description;
		public final int order;
		public final List<Camera> cameras = new ArrayList<Camera>();

		RecordingServer(JSONObject o) throws JSONException {
			JSONArray id = o.getJSONArray("id");
			centralID = id.getLong(0);
			localID = id.getLong(1);
			name = o.getString("name");
			description = o.optString("description", "");
			order = o.getInt("order");
			JSONArray c = o.getJSONArray("cameras");
			for (int i = 0; i < c.length(); i++) {
				cameras.add(new Camera(c.getJSONObject(i)));
			}
		}
	}

	/**
	 * A camera. Its sensor, PTZ and audio sub-devices carry the camera's own id; digital inputs and
	 * outputs have ids of their own.
	 */
	public static class Camera {
		public final long centralID;
		public final long localID;
		public final String name;
		public final int color;
		public final JSONObject data;
		public final List<Pin> inputs = new ArrayList<Pin>();
		public final List<Pin> outputs = new ArrayList<Pin>();

		Camera(JSONObject o) throws JSONException {
			JSONArray id = o.getJSONArray("id");
			centralID = id.getLong(0);
			localID = id.getLong(1);
			name = o.getString("name");
			color = (int) Long.parseLong(o.getString("color").substring(1), 16);
			data = o;
			JSONArray di = o.optJSONArray("di");
			for (int i = 0; di != null && i < di.length(); i++) {
				inputs.add(new Pin(di.getJSONObject(i)));
			}
			JSONArray dout = o.optJSONArray("do");
			for (int i = 0; dout != null && i < dout.length(); i++) {
				outputs.add(new Pin(dout.getJSONObject(i)));
			}
		}

		public boolean hasPtz() {
			return data.has("ptz");
		}

		public boolean hasAudio() {
			return data.has("audio");
		}

		public boolean is(long central, long local) {
			return centralID == central && localID == local;
		}
	}

	/** A digital input or output; its state changes when the app switches an output. */
	public static class Pin {
		public final long centralID;
		public final long localID;
		public final String name;
		public volatile boolean on;
		public final long privilege;

		Pin(JSONObject o) throws JSONException {
			JSONArray id = o.getJSONArray("id");
			centralID = id.getLong(0);
			localID = id.getLong(1);
			name = o.getString("name");
			on = o.optBoolean("on");
			privilege = o.optLong("privilege", 0);
		}
	}
}
