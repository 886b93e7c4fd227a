/*
 * Stand-in for the native NVR SDK behind com.ralleto.sdk.JniInterface: a Robolectric shadow that
 * replaces the library loading and the natives that the app's jobs reach, answering them from the
 * NVR servers of the data file (Nvr). Natives not written here keep Robolectric's default.
 * Registered in src/test/resources/robolectric.properties.
 */
package com.ralleto.stubs.nvr;

import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.ralleto.sdk.EventHandleExt;
import com.ralleto.sdk.JniInterface;
import com.ralleto.sdk.NpIDExt;
import com.ralleto.sdk.NpServerInfo;
import com.ralleto.sdk.NpServerList;
import com.ralleto.sdk.NpSession;
import com.ralleto.sdk.NpSessionExt;

@Implements(value = JniInterface.class, isInAndroidSdk = false)
public class ShadowJniInterface {
	@RealObject
	private JniInterface real;

	@Resetter
	public static void reset() {
		Nvr.reset();
	}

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

	// single view: snapshots, PTZ and presets, digital I/O, capability, audio and talk

	// playback and the timeline

	// push notification registrations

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
