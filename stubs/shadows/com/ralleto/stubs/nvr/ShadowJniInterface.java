/*
 * Stand-in for the native NVR SDK behind com.ralleto.sdk.JniInterface: a Robolectric shadow that
 * replaces the library loading and the natives that the app reaches, answering them from the
 * NVR servers of the data file (Nvr). Natives not written here keep Robolectric's default.
 * Registered in src/test/resources/robolectric.properties.
 */
package com.ralleto.stubs.nvr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.ralleto.sdk.EventHandleExt;
import com.ralleto.sdk.JniInterface;
import com.ralleto.sdk.NpDateTime;
import com.ralleto.sdk.NpIDExt;
import com.ralleto.sdk.NpServerInfo;
import com.ralleto.sdk.NpServerList;
import com.ralleto.sdk.NpSession;
import com.ralleto.sdk.NpSessionExt;
import com.ralleto.sdk.StreamingHandle;

@Implements(value = JniInterface.class, isInAndroidSdk = false)
public class ShadowJniInterface {
	@RealObject
	private JniInterface real;

	/**
	 * The empty body takes the place of JniInterface's static initializer under Robolectric, so
	 * none of that class's own static setup runs when a test first loads it.
	 */
	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected int InitialSDKJNI() {
		return Nvr.RESULT_OK;
	}

	@Implementation
	protected int UninitialSDKJNI() {
		return Nvr.RESULT_OK;
	}

	@Implementation
	protected int CreateHandleJNI(int connectionType, String serverIP, String loginName, String password, long port) {
		return createHandle(connectionType, serverIP, loginName, password, port);
	}

	@Implementation
	protected int CreateLiteHandleJNI(int connectionType, String serverIP, String loginName, String password, long port) {
		return createHandle(connectionType, serverIP, loginName, password, port);
	}

	private int createHandle(int connectionType, String host, String user, String password, long port) {
		long handle = Nvr.get().login(connectionType, host, port, user, password);
		if (handle < 0) {
			return (int) -handle;
		}
		ReflectionHelpers.setField(real, "_handle", handle);
		return Nvr.RESULT_OK;
	}

	@Implementation
	protected int DestroyHandleJNI(long handle) {
		return Nvr.get().logout(handle) ? Nvr.RESULT_OK : Nvr.RESULT_INVALID_ARGUMENT;
	}

	@Implementation
	protected int LiteHandleUpdateProfileInfoJNI(long handle) {
		return known(handle);
	}

	@Implementation
	protected int LiteHandleUpdateIODeviceInfoJNI(long handle) {
		return known(handle);
	}

	@Implementation
	protected int LiteHandleUpdateDeviceInfoJNI(long handle, NpIDExt npIDExtInfo, NpIDExt[] npIDExtList) {
		return known(handle);
	}

	@Implementation
	protected int LiteHandleUpdateDeviceStatusJNI(long handle, NpIDExt npIDExtInfo, NpIDExt[] npIDExtList) {
		return known(handle);
	}

	private int known(long handle) {
		return Nvr.get().connection(handle) != null ? Nvr.RESULT_OK : Nvr.RESULT_INVALID_ARGUMENT;
	}

	@Implementation
	protected int GetProfilesJNI(long handle, int centralID, int localID) {
		return getProfiles(handle, centralID, localID);
	}

	@Implementation
	protected int GetProfilesExtJNI(long handle, long centralID, long localID) {
		return getProfiles(handle, centralID, localID);
	}

	private int getProfiles(long handle, long centralID, long localID) {
		Nvr.Connection c = Nvr.get().connection(handle);
		Nvr.Camera camera = c == null ? null : Nvr.get().camera(c, centralID, localID);
		if (camera == null) {
			return Nvr.RESULT_INVALID_ARGUMENT;
		}
		JSONArray profiles = camera.data.optJSONArray("profiles");
		for (int i = 0; profiles != null && i < profiles.length(); i++) {
			ReflectionHelpers.callInstanceMethod(real, "InsertProfileJNICallback",
					ClassParameter.from(String.class, profiles.optString(i)));
		}
		return Nvr.RESULT_OK;
	}

	@Implementation
	protected int LiveViewCreatePlayerJNI(long handle) {
		long player = Nvr.get().createPlayer(handle);
		if (player == 0) {
			return Nvr.RESULT_INVALID_ARGUMENT;
		}
		ReflectionHelpers.setField(real, "_lvplayer", player);
		return Nvr.RESULT_OK;
	}

	@Implementation
	protected int LiveViewDestroyPlayerJNI(long handle) {
		Nvr.get().destroyPlayer(handle);
		return Nvr.RESULT_OK;
	}

	@Implementation
	protected int LiveViewAttachSessionExtJNI(long handle, int centralID, int localID, int streamProfile, int pixelFormat,
			int width, int height, int channelId) {
		NpSession np = ReflectionHelpers.getField(real, "_np_session");
		Session session = Nvr.get().attach(handle, np.m_StreamingHandle, centralID, localID, streamProfile, pixelFormat,
				width, height);
		if (session == null) {
			return Nvr.RESULT_INVALID_ARGUMENT;
		}
		ReflectionHelpers.setField(real, "_stSession", session.handle);
		return Nvr.RESULT_OK;
	}

	@Implementation
	protected int LiveViewAttachSessionExtExtJNI(long handle, long centralID, long localID, int streamProfile,
			int pixelFormat, int width, int height, int channelId) {
		NpSessionExt np = ReflectionHelpers.getField(real, "_np_session_ext");
		Session session = Nvr.get().attach(handle, np.m_StreamingHandle, centralID, localID, streamProfile, pixelFormat,
				width, height);
		if (session == null) {
			return Nvr.RESULT_INVALID_ARGUMENT;
		}
		ReflectionHelpers.setField(real, "_stSessionExtExt", session.handle);
		return Nvr.RESULT_OK;
	}

	@Implementation
	protected int LiveViewDetachSessionJNI(long handle, long session) {
		return Nvr.get().detach(session) ? Nvr.RESULT_OK : Nvr.RESULT_INVALID_ARGUMENT;
	}

	@Implementation
	protected int LiveViewDetachSessionExtExtJNI(long handle, long session) {
		return Nvr.get().detach(session) ? Nvr.RESULT_OK : Nvr.RESULT_INVALID_ARGUMENT;
	}

	@Implementation
	protected int EventSubscribeExtJNI(long handle) {
		Nvr.Connection c = Nvr.get().connection(handle);
		if (c == null) {
			return Nvr.RESULT_INVALID_ARGUMENT;
		}
		final EventHandleExt handler = ReflectionHelpers.getField(real, "m_EventHandlerExt");
		c.events = new Nvr.EventSink() {
			@Override
			public void onEvent(int eventId, long sourceCentralID, long sourceLocalID) {
				Calendar now = Calendar.getInstance();
				handler.onEventArrival(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH),
						now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND),
						now.get(Calendar.MILLISECOND), eventId, sourceCentralID, sourceLocalID, "", "");
			}
		};
		long session = Nvr.get().newHandle();
		Nvr.get().subscriptions.put(session, c);
		ReflectionHelpers.setField(real, "_eventSession", session);
		return Nvr.RESULT_OK;
	}

	@Implementation
	protected int EventUnsubscribeExtJNI(long handle) {
		return Nvr.get().subscriptions.remove(handle) != null ? Nvr.RESULT_OK : Nvr.RESULT_INVALID_ARGUMENT;
	}

	@Implementation
	protected int GetDeviceListJNI(long handle) {
		Nvr.Connection c = Nvr.get().connection(handle);
		if (c == null) {
			return Nvr.RESULT_INVALID_ARGUMENT;
		}
		callback("InsertGroupJNICallback", c.server.name, "");
		for (Nvr.Camera camera : c.server.cameras) {
			int central = (int) camera.centralID;
			int local = (int) camera.localID;
			subDevice("InsertSensorJNICallback", central, local, camera.name);
			if (camera.hasPtz()) {
				subDevice("InsertPTZJNICallback", central, local, camera.name);
			}
			for (Nvr.Pin pin : camera.inputs) {
				subDevice("InsertDIJNICallback", (int) pin.centralID, (int) pin.localID, pin.name);
			}
			for (Nvr.Pin pin : camera.outputs) {
				subDevice("InsertDOJNICallback", (int) pin.centralID, (int) pin.localID, pin.name);
			}
			if (camera.hasAudio()) {
				subDevice("InsertAudioJNICallback", central, local, camera.name);
			}
			subDevice("InsertCameraJNICallback", central, local, camera.name);
		}
		return Nvr.RESULT_OK;
	}

	@Implementation
	protected int GetDeviceListExtJNI(long handle) {
		Nvr.Connection c = Nvr.get().connection(handle);
		if (c == null) {
			return Nvr.RESULT_INVALID_ARGUMENT;
		}
		callback("InsertGroupExtJNICallback", c.server.name, "");
		insertCamerasExt(c.server.allCameras());
		return Nvr.RESULT_OK;
	}

	@Implementation
	protected int GetDeviceListFromServerJNI(long handle, NpIDExt npIDExtInfo) {
		Nvr.Connection c = Nvr.get().connection(handle);
		if (c == null) {
			return Nvr.RESULT_INVALID_ARGUMENT;
		}
		for (Nvr.RecordingServer r : c.server.recordingServers) {
			if (r.centralID == npIDExtInfo.centralID && r.localID == npIDExtInfo.localID) {
				callback("InsertGroupExtJNICallback", r.name, r.description);
				insertCamerasExt(r.cameras);
				return Nvr.RESULT_OK;
			}
		}
		return Nvr.RESULT_INVALID_ARGUMENT;
	}

	private void insertCamerasExt(List<Nvr.Camera> cameras) {
		for (Nvr.Camera camera : cameras) {
			subDeviceExt("InsertSensorExtJNICallback", camera.centralID, camera.localID, camera.name);
			if (camera.hasPtz()) {
				subDeviceExt("InsertPTZExtJNICallback", camera.centralID, camera.localID, camera.name);
			}
			for (Nvr.Pin pin : camera.inputs) {
				subDeviceExt("InsertDIExtJNICallback", pin.centralID, pin.localID, pin.name);
			}
			for (Nvr.Pin pin : camera.outputs) {
				subDeviceExt("InsertDOExtJNICallback", pin.centralID, pin.localID, pin.name);
			}
			subDeviceExt("InsertCameraExtJNICallback", camera.centralID, camera.localID, camera.name);
		}
	}

	@Implementation
	protected int GetServerInfoJNI(long handle, NpServerInfo serverInfo) {
		Nvr.Connection c = Nvr.get().connection(handle);
		if (c == null) {
			return Nvr.RESULT_INVALID_ARGUMENT;
		}
		serverInfo.serverType = c.server.info.optString("serverType", "");
		serverInfo.serverVersion = c.server.info.optString("serverVersion", "");
		serverInfo.modelType = c.server.info.optString("modelType", "");
		serverInfo.oemName = c.server.info.optString("oemName", "");
		serverInfo.maximumChannel = c.server.info.optInt("maximumChannel", c.server.allCameras().size());
		return Nvr.RESULT_OK;
	}

	@Implementation
	protected int GetServerIdentificationJNI(long handle) {
		Nvr.Connection c = Nvr.get().connection(handle);
		if (c == null) {
			return Nvr.RESULT_INVALID_ARGUMENT;
		}
		ReflectionHelpers.setField(real, "_serverID", c.server.serverId);
		return Nvr.RESULT_OK;
	}

	@Implementation
	protected int GetRecordingServerListJNI(long handle, NpServerList recordingServers) {
		Nvr.Connection c = Nvr.get().connection(handle);
		if (c == null) {
			return Nvr.RESULT_INVALID_ARGUMENT;
		}
		for (Nvr.RecordingServer r : c.server.recordingServers) {
			ReflectionHelpers.callInstanceMethod(recordingServers, "add",
					ClassParameter.from(long.class, r.centralID), ClassParameter.from(long.class, r.localID),
					ClassParameter.from(String.class, r.name), ClassParameter.from(String.class, r.description),
					ClassParameter.from(int.class, r.order));
		}
		return Nvr.RESULT_OK;
	}

	// My View: the order of a recording server's camera
	@Implementation
	protected int GetDeviceOrderJNI(long handle, NpIDExt npDeviceIDExt) {
		Nvr.Connection c = Nvr.get().connection(handle);
		Nvr.Camera camera = c == null ? null : Nvr.get().camera(c, npDeviceIDExt.centralID, npDeviceIDExt.localID);
		if (camera == null) {
			return Nvr.RESULT_INVALID_ARGUMENT;
		}
		ReflectionHelpers.setField(real, "_order", camera.data.optInt("order"));
		return Nvr.RESULT_OK;
	}

	// single view: snapshots, PTZ and presets, digital I/O, capability, audio and talk

	@Implementation
	protected int LiteHandleUpdateAudioInfoJNI(long handle, int centralID, int localID) {
		return known(handle);
	}

	@Implementation
	protected int LiteHandleUpdateDevicePTZInfoJNI(long handle, int centralID, int localID) {
		return known(handle);
	}

	/** 0 x 0 is the session's size. */
	@Implementation
	protected int LiveViewGetScaleSnapShotImageJNI(byte[] buf, long handle, long session, int pixelFormat, int width,
			int height) {
		Session s = Nvr.get().sessions.get(session);
		if (s == null || s.player != handle) {
			return Nvr.RESULT_INVALID_ARGUMENT;
		}
		int w = width > 0 ? width : s.width;
		int h = height > 0 ? height : s.height;
		byte[] picture = Session.picture(s.camera.color, System.currentTimeMillis(), w, h, pixelFormat);
		System.arraycopy(picture, 0, buf, 0, Math.min(picture.length, buf.length));
		return Nvr.RESULT_OK;
	}

	@Implementation
	protected int LiveViewSaveOriginalSnapShotImageJNI(long handle, String imagePathFileName) {
		Session s = Nvr.get().lastSessions.get(handle);
		if (s == null) {
			return Nvr.RESULT_INVALID_ARGUMENT;
		}
		try {
			Nvr.get().controls.writeJpeg(s, imagePathFileName);
		} catch (IOException e) {
			return Nvr.RESULT_FAILED;
		}
		return Nvr.RESULT_OK;
	}

	@Implementation
	protected int LiveViewSetAudioOnJNI(long handle, long session) {
		Session s = Nvr.get().sessions.get(session);
		if (s == null || s.player != handle) {
			return Nvr.RESULT_INVALID_ARGUMENT;
		}
		s.audioOn = true;
		return Nvr.RESULT_OK;
	}

	@Implementation
	protected int LiveViewSetAudioOffJNI(long handle) {
		for (Session s : Nvr.get().sessions.values()) {
			if (s.player == handle) {
				s.audioOn = false;
			}
		}
		return Nvr.RESULT_OK;
	}

	@Implementation
	protected int GetDeviceCapabilityJNI(long handle, int centralID, int localID) {
		Nvr.Camera camera = camera(handle, centralID, localID);
		if (camera == null) {
			return Nvr.RESULT_INVALID_ARGUMENT;
		}
		ReflectionHelpers.callInstanceMethod(real, "UpdateDeviceCapabilityJNI",
				ClassParameter.from(long.class, Controls.capability(camera)), ClassParameter.from(long.class, 0L));
		return Nvr.RESULT_OK;
	}

	/** 12 tells the app that the camera has no PTZ. */
	@Implementation
	protected int GetPTZCapabilityExtJNI(long handle, long centralID, long localID) {
		Nvr.Camera camera = camera(handle, centralID, localID);
		return camera == null || !camera.hasPtz() ? 12 : Nvr.RESULT_OK;
	}

	@Implementation
	protected int GetPTZPresetJNI(long handle, int centralID, int localID) {
		return getPresets(handle, centralID, localID);
	}

	@Implementation
	protected int GetPTZPresetExtJNI(long handle, long centralID, long localID) {
		return getPresets(handle, centralID, localID);
	}

	private int getPresets(long handle, long centralID, long localID) {
		Nvr.Camera camera = camera(handle, centralID, localID);
		if (camera == null || !camera.hasPtz()) {
			return Nvr.RESULT_INVALID_ARGUMENT;
		}
		JSONArray presets = Controls.presets(camera);
		for (int i = 0; i < presets.length(); i++) {
			ReflectionHelpers.callInstanceMethod(real, "InsertPTZPresetCallback",
					ClassParameter.from(String.class, presets.optJSONArray(i).optString(0)),
					ClassParameter.from(int.class, presets.optJSONArray(i).optInt(1)));
		}
		return Nvr.RESULT_OK;
	}

	@Implementation
	protected int PresetGoJNI(long handle, int centralID, int localID, String presetName, int presetNumber) {
		return presetGo(handle, centralID, localID, presetName, presetNumber);
	}

	@Implementation
	protected int PresetGoExtJNI(long handle, NpIDExt npIDExt, String presetName, int presetNumber) {
		return presetGo(handle, npIDExt.centralID, npIDExt.localID, presetName, presetNumber);
	}

	private int presetGo(long handle, long centralID, long localID, String name, int number) {
		Nvr.Camera camera = camera(handle, centralID, localID);
		JSONArray presets = camera == null ? new JSONArray() : Controls.presets(camera);
		for (int i = 0; i < presets.length(); i++) {
			if (presets.optJSONArray(i).optInt(1) == number) {
				Nvr.get().controls.log("preset " + camera.name + " " + number + " " + name);
				return Nvr.RESULT_OK;
			}
		}
		return Nvr.RESULT_INVALID_ARGUMENT;
	}

	@Implementation
	protected int ControlPTZJNI(long handle, int centralID, int localID, int pan, int tilt, int zoom, int focus) {
		return ptz(handle, centralID, localID, "start", pan, tilt, zoom, focus);
	}

	@Implementation
	protected int ControlPTZExtJNI(long handle, long centralID, long localID, int pan, int tilt, int zoom, int focus) {
		return ptz(handle, centralID, localID, "start", pan, tilt, zoom, focus);
	}

	@Implementation
	protected int ControlPTZStopJNI(long handle, int centralID, int localID, int pan, int tilt, int zoom, int focus) {
		return ptz(handle, centralID, localID, "stop", pan, tilt, zoom, focus);
	}

	@Implementation
	protected int ControlPTZExtStopJNI(long handle, long centralID, long localID, int pan, int tilt, int zoom,
			int focus) {
		return ptz(handle, centralID, localID, "stop", pan, tilt, zoom, focus);
	}

	@Implementation
	protected int ControlPTZHomeJNI(long handle, int centralID, int localID) {
		return ptz(handle, centralID, localID, "home", 0, 0, 0, 0);
	}

	@Implementation
	protected int ControlPTZExtHomeJNI(long handle, NpIDExt npIDInfo) {
		return ptz(handle, npIDInfo.centralID, npIDInfo.localID, "home", 0, 0, 0, 0);
	}

	/** Slots: pan 1 left 2 right, tilt 1 up 2 down, zoom 1 tele 2 wide, focus 1 near 2 far. */
	private int ptz(long handle, long centralID, long localID, String what, int pan, int tilt, int zoom, int focus) {
		Nvr.Camera camera = camera(handle, centralID, localID);
		if (camera == null || !camera.hasPtz()) {
			return Nvr.RESULT_INVALID_ARGUMENT;
		}
		Nvr.get().controls.log("ptz " + what + " " + camera.name
				+ (what.equals("home") ? "" : " " + pan + " " + tilt + " " + zoom + " " + focus));
		return Nvr.RESULT_OK;
	}

	@Implementation
	protected int GetDIOStatusJNI(long handle, int centralID, int localID) {
		return dioStatus(handle, centralID, localID);
	}

	@Implementation
	protected int GetDIOStatusExtJNI(long handle, long centralID, long localID) {
		return dioStatus(handle, centralID, localID);
	}

	private int dioStatus(long handle, long centralID, long localID) {
		Nvr.Pin pin = pin(handle, centralID, localID);
		if (pin == null) {
			return Nvr.RESULT_INVALID_ARGUMENT;
		}
		ReflectionHelpers.setField(real, "_dio_status", pin.on ? 1 : 0);
		return Nvr.RESULT_OK;
	}

	@Implementation
	protected int GetDOPrivilegeJNI(long handle, int centralID, int localID) {
		return doPrivilege(handle, centralID, localID);
	}

	@Implementation
	protected int GetDOPrivilegeExtJNI(long handle, long centralID, long localID) {
		return doPrivilege(handle, centralID, localID);
	}

	private int doPrivilege(long handle, long centralID, long localID) {
		Nvr.Pin pin = pin(handle, centralID, localID);
		if (pin == null) {
			return Nvr.RESULT_INVALID_ARGUMENT;
		}
		ReflectionHelpers.setField(real, "_do_privilege", pin.privilege);
		return Nvr.RESULT_OK;
	}

	/** The state asked for: 0 off, 1 on. */
	@Implementation
	protected int ControlDigitalOutputJNI(long handle, int centralID, int localID, int state) {
		return controlOutput(handle, centralID, localID, state);
	}

	@Implementation
	protected int ControlDigitalOutputExtJNI(long handle, long centralID, long localID, int state) {
		return controlOutput(handle, centralID, localID, state);
	}

	private int controlOutput(long handle, long centralID, long localID, int state) {
		Nvr.Pin pin = pin(handle, centralID, localID);
		if (pin == null || pin.privilege == 0) {
			return Nvr.RESULT_INVALID_ARGUMENT;
		}
		pin.on = state != 0;
		Nvr.get().controls.log("do " + pin.name + (pin.on ? " on" : " off"));
		return Nvr.RESULT_OK;
	}

	/** A refused talk leaves the format as it was. */
	@Implementation
	protected int EnableTalkJNI(long handle, long centralID, long localID) {
		Nvr.Camera camera = camera(handle, centralID, localID);
		int[] format = camera == null ? null : Nvr.get().controls.enableTalk(handle, Nvr.get().connection(handle), camera);
		if (format == null) {
			return Nvr.RESULT_FAILED;
		}
		ReflectionHelpers.callInstanceMethod(real, "InsertAudioFormatJNICallback",
				ClassParameter.from(int.class, format[0]), ClassParameter.from(int.class, format[1]),
				ClassParameter.from(int.class, format[2]), ClassParameter.from(int.class, format[3]));
		return Nvr.RESULT_OK;
	}

	@Implementation
	protected int SendAudioPacketJNI(long handle, byte[] buffer, int transmit_size) {
		return Nvr.get().controls.receiveTalk(handle, buffer, transmit_size) ? Nvr.RESULT_OK : Nvr.RESULT_FAILED;
	}

	@Implementation
	protected int DisableTalkJNI(long handle) {
		Nvr.get().controls.disableTalk(handle);
		return Nvr.RESULT_OK;
	}

	private Nvr.Camera camera(long handle, long centralID, long localID) {
		Nvr.Connection c = Nvr.get().connection(handle);
		return c == null ? null : Nvr.get().camera(c, centralID, localID);
	}

	private Nvr.Pin pin(long handle, long centralID, long localID) {
		Nvr.Connection c = Nvr.get().connection(handle);
		return c == null ? null : Controls.pin(c, centralID, localID);
	}

	// playback and the timeline

	@Implementation
	protected int PlaybackCreatePlayerJNI(long handle) {
		long player = Nvr.get().createPlayer(handle);
		if (player == 0) {
			return Nvr.RESULT_INVALID_ARGUMENT;
		}
		Nvr.get().playbacks.put(player, new Playback(player));
		ReflectionHelpers.setField(real, "_pbPlayer", player);
		return Nvr.RESULT_OK;
	}

	@Implementation
	protected int PlaybackDestroyPlayerJNI(long handle) {
		Nvr.get().playbacks.remove(handle);
		Nvr.get().destroyPlayer(handle);
		return Nvr.RESULT_OK;
	}

	@Implementation
	protected int PlaybackAttachSessionExtJNI(long handle, int centralID, int localID, int pixelFormat, int width,
			int height, int channelId) {
		return attachPlayback(handle, centralID, localID, 0, pixelFormat, width, height, false);
	}

	/** stream is the record file to play. */
	@Implementation
	protected int PlaybackAttachSession1ExtJNI(long handle, int centralID, int localID, int pixelFormat,
			int stream, int width, int height, int channelId) {
		return attachPlayback(handle, centralID, localID, stream, pixelFormat, width, height, false);
	}

	@Implementation
	protected int PlaybackAttachSessionExtExtJNI(long handle, long centralID, long localID, int pixelFormat, int width,
			int height, int channelId) {
		return attachPlayback(handle, centralID, localID, 0, pixelFormat, width, height, true);
	}

	@Implementation
	protected int PlaybackAttachSession1ExtExtJNI(long handle, long centralID, long localID, int pixelFormat,
			int stream, int width, int height, int channelId) {
		return attachPlayback(handle, centralID, localID, stream, pixelFormat, width, height, true);
	}

	private int attachPlayback(long player, long centralID, long localID, int stream, int format, int width, int height,
			boolean ext) {
		StreamingHandle streamingHandle = ext
				? ReflectionHelpers.<NpSessionExt>getField(real, "_np_session_ext").m_StreamingHandle
				: ReflectionHelpers.<NpSession>getField(real, "_np_session").m_StreamingHandle;
		Session session = Playback.attach(player, streamingHandle, centralID, localID, stream, format, width, height);
		if (session == null) {
			return Nvr.RESULT_INVALID_ARGUMENT;
		}
		ReflectionHelpers.setField(real, ext ? "_stSessionExtExt" : "_stSession", session.handle);
		return Nvr.RESULT_OK;
	}

	@Implementation
	protected int PlaybackDetachSessionJNI(long handle, long session) {
		return Nvr.get().detach(session) ? Nvr.RESULT_OK : Nvr.RESULT_INVALID_ARGUMENT;
	}

	@Implementation
	protected int PlaybackDetachSessionExtExtJNI(long handle, long session) {
		return Nvr.get().detach(session) ? Nvr.RESULT_OK : Nvr.RESULT_INVALID_ARGUMENT;
	}

	@Implementation
	protected int PlaybackOpenRecordJNI(long handle, NpDateTime startTime, NpDateTime endTime) {
		return player(handle, p -> p.open(Playback.millis(startTime), Playback.millis(endTime)));
	}

	@Implementation
	protected int PlaybackSeekJNI(long handle, NpDateTime sessionTime) {
		return player(handle, p -> p.seek(Playback.millis(sessionTime)));
	}

	@Implementation
	protected int PlaybackPlayJNI(long handle) {
		return player(handle, Playback::play);
	}

	@Implementation
	protected int PlaybackPauseJNI(long handle) {
		return player(handle, Playback::pause);
	}

	@Implementation
	protected int PlaybackStepForwardJNI(long handle) {
		return player(handle, p -> p.step(true));
	}

	@Implementation
	protected int PlaybackStepBackwardJNI(long handle) {
		return player(handle, p -> p.step(false));
	}

	@Implementation
	protected int PlaybackSetSpeedJNI(long handle, float speedFactor) {
		return player(handle, p -> p.setSpeed(speedFactor));
	}

	@Implementation
	protected int PlaybackGetSpeedJNI(long handle) {
		return player(handle, p -> ReflectionHelpers.setField(real, "_speed", p.speed()));
	}

	@Implementation
	protected int PlaybackGetTimeJNI(long handle, NpDateTime sessionTime) {
		return player(handle, p -> Playback.dateTime(p.time(), sessionTime));
	}

	@Implementation
	protected int PlaybackGetPlayerStateJNI(long handle) {
		return player(handle, p -> ReflectionHelpers.setField(real, "_playerState", p.state()));
	}

	private int player(long handle, Consumer<Playback> action) {
		Playback playback = Nvr.get().playbacks.get(handle);
		if (playback == null) {
			return Nvr.RESULT_INVALID_ARGUMENT;
		}
		action.accept(playback);
		return Nvr.RESULT_OK;
	}

	@Implementation
	protected int PlaybackSetAudioOnJNI(long handle, long session) {
		Session s = Nvr.get().sessions.get(session);
		if (s == null || s.player != handle) {
			return Nvr.RESULT_INVALID_ARGUMENT;
		}
		s.audioOn = true;
		return Nvr.RESULT_OK;
	}

	/** The picture of the player's position. */
	@Implementation
	protected int PlaybackGetScaleSnapShotImageJNI(byte[] buf, long handle, long session, int pixelFormat, int width,
			int height) {
		Session s = Nvr.get().sessions.get(session);
		if (s == null || s.player != handle) {
			return Nvr.RESULT_INVALID_ARGUMENT;
		}
		byte[] picture = Session.picture(s.camera.color, s.pictureTime(), width, height, pixelFormat);
		System.arraycopy(picture, 0, buf, 0, Math.min(picture.length, buf.length));
		return Nvr.RESULT_OK;
	}

	@Implementation
	protected int PlaybackSaveOriginalSnapShotImageJNI(long handle, String imagePathFileName) {
		Playback playback = Nvr.get().playbacks.get(handle);
		Session session = playback == null ? null : playback.session;
		if (session == null) {
			return Nvr.RESULT_FAILED;
		}
		try {
			Nvr.get().controls.writeJpeg(session, imagePathFileName);
		} catch (IOException e) {
			return Nvr.RESULT_FAILED;
		}
		return Nvr.RESULT_OK;
	}

	/** Record file 1 of the asked cameras only: the servers that ask this way play no other. */
	@Implementation
	protected int QueryRecordLogsExtJNI(long handle, long[] centralID, long[] localID, NpDateTime start, NpDateTime end) {
		Nvr.Connection c = Nvr.get().connection(handle);
		if (c == null) {
			return Nvr.RESULT_INVALID_ARGUMENT;
		}
		List<Nvr.Camera> cameras = new ArrayList<Nvr.Camera>();
		for (int i = 0; i < centralID.length; i++) {
			Nvr.Camera camera = Nvr.get().camera(c, centralID[i], localID[i]);
			if (camera != null) {
				cameras.add(camera);
			}
		}
		for (Playback.Recording r : Playback.recordings(cameras, Playback.millis(start), Playback.millis(end))) {
			if (r.stream == 0) {
				ReflectionHelpers.callInstanceMethod(real, "InsertRecLogExtCallback",
						ClassParameter.from(long.class, r.camera.centralID), ClassParameter.from(long.class, r.camera.localID),
						ClassParameter.from(NpDateTime.class, Playback.dateTime(r.start, new NpDateTime())),
						ClassParameter.from(NpDateTime.class, Playback.dateTime(r.end, new NpDateTime())));
			}
		}
		return Nvr.RESULT_OK;
	}

	/** Every recording of every camera on that day, with its record file as the list index. */
	@Implementation
	protected int GetRecordLogsListExtJNI(long handle, NpDateTime queryDate) {
		Nvr.Connection c = Nvr.get().connection(handle);
		if (c == null) {
			return Nvr.RESULT_INVALID_ARGUMENT;
		}
		long from = Playback.millis(new NpDateTime(queryDate.m_year, queryDate.m_month, queryDate.m_day, 0, 0, 0, 0));
		long to = Playback.millis(new NpDateTime(queryDate.m_year, queryDate.m_month, queryDate.m_day, 23, 59, 59, 999));
		for (Playback.Recording r : Playback.recordings(c.server.allCameras(), from, to)) {
			ReflectionHelpers.callInstanceMethod(real, "InsertRecLogListExtCallback", ClassParameter.from(int.class, r.stream),
					ClassParameter.from(long.class, r.camera.centralID), ClassParameter.from(long.class, r.camera.localID),
					ClassParameter.from(NpDateTime.class, Playback.dateTime(r.start, new NpDateTime())),
					ClassParameter.from(NpDateTime.class, Playback.dateTime(r.end, new NpDateTime())));
		}
		return Nvr.RESULT_OK;
	}

	// push notification registrations

	@Implementation
	protected int RegisterPushNotificationJNI(long handle, String account, String deviceName, String token) {
		Nvr.Connection c = Nvr.get().connection(handle);
		if (c == null) {
			return Nvr.RESULT_INVALID_ARGUMENT;
		}
		Nvr.get().push(c.server).put(account, token);
		return Nvr.RESULT_OK;
	}

	/** A device that is not registered is refused. */
	@Implementation
	protected int UnRegPushNotificationJNI(long handle, String account, String deviceName, String token) {
		Nvr.Connection c = Nvr.get().connection(handle);
		if (c == null) {
			return Nvr.RESULT_INVALID_ARGUMENT;
		}
		return Nvr.get().push(c.server).remove(account) != null ? Nvr.RESULT_OK : Nvr.RESULT_FAILED;
	}

	private void callback(String name, String first, String second) {
		ReflectionHelpers.callInstanceMethod(real, name,
				ClassParameter.from(String.class, first), ClassParameter.from(String.class, second));
	}

	private void subDevice(String name, int centralID, int localID, String deviceName) {
		ReflectionHelpers.callInstanceMethod(real, name,
				ClassParameter.from(int.class, centralID), ClassParameter.from(int.class, localID),
				ClassParameter.from(String.class, deviceName), ClassParameter.from(String.class, ""));
	}

	private void subDeviceExt(String name, long centralID, long localID, String deviceName) {
		ReflectionHelpers.callInstanceMethod(real, name,
				ClassParameter.from(long.class, centralID), ClassParameter.from(long.class, localID),
				ClassParameter.from(String.class, deviceName), ClassParameter.from(String.class, ""));
	}
}
