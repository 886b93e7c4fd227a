package com.ralleto.liveviewer;

import android.content.Context;

import com.ralleto.liveviewer.ds.CameraStreamingHandle;
import com.ralleto.liveviewer.ds.MyViewCameraInfo;
import com.ralleto.liveviewer.ds.NpIDExtSerializable;
import com.ralleto.liveviewer.ds.ServerEventHandleExt;
import com.ralleto.liveviewer.ds.ServerInfo;
import com.ralleto.liveviewer.event.CameraListener;
import com.ralleto.liveviewer.event.CameraPacketListener;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.sdk.LiveViewPlayer;
import com.ralleto.sdk.NpDefine;
import com.ralleto.sdk.NpDefine.NpPixelFormat;
import com.ralleto.sdk.NpDefine.NpStreamProfile;
import com.ralleto.sdk.NpDevice;
import com.ralleto.sdk.NpDeviceExt;
import com.ralleto.sdk.NpDeviceGroup;
import com.ralleto.sdk.NpDeviceGroupExt;
import com.ralleto.sdk.NpID;
import com.ralleto.sdk.NpIDExt;
import com.ralleto.sdk.NpPTZPreset;
import com.ralleto.sdk.NpScale;
import com.ralleto.sdk.NpServer;
import com.ralleto.sdk.NpServerList;
import com.ralleto.sdk.NpSubDevice;
import com.ralleto.sdk.NpSubDeviceExt;
import com.ralleto.sdk.PlaybackPlayer;
import com.ralleto.sdk.ServerManager;
import com.ralleto.util.NuP2p;
import com.ralleto.util.Toolkit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;

/**
 * One configured NVR server: its saved settings (the ServerInfo part) plus everything of a login
 * session, that is the camera handles, the live and playback players, the helper threads, the
 * event subscription and the P2P tunnel. Server type 5 addresses every device by NpIDExt, all
 * other types by NpID.
 */
public class RemoteServer extends ServerInfo {

	/**
	 * Changing this value makes servers serialized earlier unreadable.
	 */
	private static final long serialVersionUID = 5284371904626519273L;

	/**
	 * True only while logout tears the session down; the helper loops and the swipe handlers stop
	 * on it, and the server list waits for it to drop before a new login.
	 */
	public volatile boolean isLogout = false;
	/**
	 * Set by a DO button press and cleared by the Commander's DIO loop.
	 */
	public volatile boolean isDoClicked = false;

	/**
	 * Session fields are transient, so only the ServerInfo settings are serialized. After
	 * deserialization every transient field is null or zero, including the vectors initialized
	 * here, until resetServer runs.
	 */
	private transient NuApplication app;
	private transient volatile LiveViewPlayer liveViewPlayer;
	private transient volatile PlaybackPlayer playbackPlayer;
	private transient volatile ServerHelper serverHelper;
	private transient Commander commander;
	private transient NuP2p p2p;

	private transient volatile NpDeviceGroup npDeviceGroup;
	private transient volatile NpDeviceGroupExt npDeviceGroupExt;
	private transient NpDeviceGroup playbackNpDeviceGroup;
	private transient NpDeviceGroupExt playbackNpDeviceGroupExt;

	/**
	 * Replaced as a whole, never cleared, because the helper threads and the UI read it at the
	 * same time.
	 */
	private transient volatile Vector<CameraStreamingHandle> cameraStreamingHandles = new Vector<CameraStreamingHandle>();
	/**
	 * Profiles read once per handle when the handles are built; a handle without an entry had no
	 * profile information.
	 */
	private transient volatile Hashtable<CameraStreamingHandle, List<NpStreamProfile>> cameraProfiles = new Hashtable<CameraStreamingHandle, List<NpStreamProfile>>();
	private transient volatile CameraStreamingHandle playbackCameraStreamingHandle;
	/**
	 * The record file of the last NpID playback attach, which the scaled re-attach reuses.
	 */
	private transient int playbackStreamIndex = 0;

	private transient volatile boolean serverLoginMyView = false;
	private transient volatile int serverManagerIndex = -1;
	private transient NpServerList recordingServerList;
	private transient int recordingServerIndex = -1;
	/**
	 * The PTZ move now running (a Command code 1-10), or 0; a stop command repeats its slots.
	 */
	private transient int ptzMove = 0;

	public RemoteServer() {
		super();
	}

	/**
	 * Copies the asset to the app's files directory, replacing an earlier copy, and returns the
	 * copy's path. A missing asset throws.
	 */
	public static String writeAssetsFile(Context context, String assetName) throws IOException {
		File file = new File(context.getFilesDir(), assetName);
		InputStream in = context.getAssets().open(assetName);
		try {
			// FileOutputStream truncates an earlier copy. The nested finally blocks close both
			// streams even when the copy fails, which can leave a partial file behind.
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[1024];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		return file.getAbsolutePath();
	}

	public void setServerInfo(String name, String host, int port, int playbackPort, String userName, String password,
			int connectionType, String p2pServerName, String p2pServerId, String p2pUserName, String p2pUserPasswd,
			boolean pushNotificationEnable, String serverId, int serverType) {
		this.name = name;
		this.host = host;
		this.port = port;
		this.playBackPort = playbackPort;
		this.userName = userName;
		this.password = password;
		this.connectionType = connectionType;
		this.p2pServerName = p2pServerName;
		this.p2pServerId = p2pServerId;
		this.p2pUserName = p2pUserName;
		this.p2pUserPasswd = p2pUserPasswd;
		this.pushNotificationEnable = pushNotificationEnable;
		this.serverId = serverId;
		this.serverType = serverType;
	}

	public void setNuApplication(NuApplication app) {
		this.app = app;
	}

	/**
	 * Forgets the session state of an earlier login. It stops nothing and leaves the saved
	 * settings, isLogout and the ServerManager connection as they are.
	 */
	public void resetServer() {
		// app, the Commander and the P2P tunnel are kept as well. logout stops the last two itself
		// before calling this.
		cameraStreamingHandles = new Vector<CameraStreamingHandle>();
		cameraProfiles = new Hashtable<CameraStreamingHandle, List<NpStreamProfile>>();
		npDeviceGroup = null;
		npDeviceGroupExt = null;
		playbackNpDeviceGroup = null;
		playbackNpDeviceGroupExt = null;
		playbackCameraStreamingHandle = null;
		liveViewPlayer = null;
		playbackPlayer = null;
		serverHelper = null;
		serverLoginMyView = false;
		serverManagerIndex = -1;
		recordingServerList = null;
		recordingServerIndex = -1;
		isDoClicked = false;
		ptzMove = 0;
	}

	public LiveViewPlayer getLiveViewPlayer() {
		return liveViewPlayer;
	}

	public void setLiveViewPlayer(LiveViewPlayer player) {
		liveViewPlayer = player;
	}

	public PlaybackPlayer getPlaybackPlayer() {
		return playbackPlayer;
	}

	public void setPlaybackPlayer(PlaybackPlayer player) {
		playbackPlayer = player;
	}

	public ServerHelper getServerHelper() {
		return serverHelper;
	}

	public void setServerHelper(ServerHelper helper) {
		serverHelper = helper;
	}

	public NpDeviceGroup getNpDeviceGroup() {
		return npDeviceGroup;
	}

	public void setNpDeviceGroup(NpDeviceGroup group) {
		npDeviceGroup = group;
	}

	public void setNpDeviceGroupExt(NpDeviceGroupExt group) {
		npDeviceGroupExt = group;
	}

	public NpDeviceGroup getPlaybackNpDeviceGroup() {
		return playbackNpDeviceGroup;
	}

	public void setPlaybackNpDeviceGroup(NpDeviceGroup group) {
		playbackNpDeviceGroup = group;
	}

	public void setPlaybackNpDeviceGroupExt(NpDeviceGroupExt group) {
		playbackNpDeviceGroupExt = group;
	}

	public CameraStreamingHandle getPlaybackCameraStreamingHandle() {
		return playbackCameraStreamingHandle;
	}

	public void setPlaybackCameraStreamingHandle(CameraStreamingHandle handle) {
		playbackCameraStreamingHandle = handle;
	}

	/**
	 * A new playback handle carrying the ids of the live handle at cameraIndex, so the playback
	 * session and the live one name the same camera.
	 */
	public void setPlaybackCameraStreamingHandle(int cameraIndex, String cameraName) {
		CameraStreamingHandle handle = new CameraStreamingHandle(cameraIndex, cameraName, getServerOdmName());
		CameraStreamingHandle live = getCameraStreamingHandle(cameraIndex);
		// A live handle must exist at cameraIndex; getCameraStreamingHandle returns null for an
		// index it does not have.
		handle.SetCameraNpID(live.GetCameraNpID());
		handle.SetCameraNpIDExt(live.GetCameraNpIDExt());
		playbackCameraStreamingHandle = handle;
	}

	public boolean getServerLoginMyView() {
		return serverLoginMyView;
	}

	public void setServerLoginMyView(boolean login) {
		serverLoginMyView = login;
	}

	/**
	 * -1 unless the server is logged in through My View; otherwise its slot in serverManagerList.
	 */
	public int getServerManagerIndex() {
		return serverManagerIndex;
	}

	public void setServerManagerIndex(int index) {
		serverManagerIndex = index;
	}

	public void setRecordingServerList(NpServerList list) {
		recordingServerList = list;
	}

	public void setRecordingServerIndex(int index) {
		recordingServerIndex = index;
	}

	public boolean isInRecordingServerList(NpIDExtSerializable recordingServerId) {
		// Read once, so the null check and the loop see the same list. A server matches only when
		// both centralID and localID match.
		NpServerList list = recordingServerList;
		if (list == null)
			return false;
		for (NpServer server : list.m_list) {
			if (server.m_id.centralID == recordingServerId.centralID && server.m_id.localID == recordingServerId.localID)
				return true;
		}
		return false;
	}

	public int cameraSize() {
		return cameraStreamingHandles.size();
	}

	public Vector<CameraStreamingHandle> getCameraStreamingHandleVector() {
		return cameraStreamingHandles;
	}

	/**
	 * Returns null for an index that has no handle, which a stale index after a rebuild can be.
	 */
	public CameraStreamingHandle getCameraStreamingHandle(int index) {
		// Read once, so the bounds check and the get work on the same vector even if a rebuild
		// swaps the field in between.
		Vector<CameraStreamingHandle> handles = cameraStreamingHandles;
		if (index < 0 || index >= handles.size())
			return null;
		return handles.get(index);
	}

	public CameraStreamingHandle getCameraInfo(int index) {
		return getCameraStreamingHandle(index);
	}

	public CameraStreamingHandle getCameraStreamingHandleByID(NpID id) {
		for (CameraStreamingHandle handle : cameraStreamingHandles) {
			if (handle.GetCameraNpID().centralID == id.centralID && handle.GetCameraNpID().localID == id.localID)
				return handle;
		}
		return null;
	}

	public CameraStreamingHandle getCameraStreamingHandleByExtID(NpIDExtSerializable id) {
		for (CameraStreamingHandle handle : cameraStreamingHandles) {
			if (handle.GetCameraNpIDExt().centralID == id.centralID && handle.GetCameraNpIDExt().localID == id.localID)
				return handle;
		}
		return null;
	}

	/**
	 * The id of the camera that owns the given camera or sensor id, or null when the group has
	 * none.
	 */
	public NpIDExt getCrystalCameraID(NpIDExt id) {
		NpDeviceExt camera = findCamera(id);
		return camera == null ? null : camera.id;
	}

	/**
	 * Builds one handle per camera of the device group, or, for a My View (myViewIndex != -1),
	 * one per camera of that view that belongs to this server and the user of its slot. The My
	 * View handles are built from the saved view alone, so a server whose login failed still gets
	 * its grid cells. No session is attached here. Returns false when no handle was made.
	 */
	public boolean initializeCameraStreamingHandle(int myViewIndex, int manageServerSlot) {
		// Built in a local vector and published in one assignment, so readers never see a
		// half-filled list.
		Vector<CameraStreamingHandle> handles = new Vector<CameraStreamingHandle>();
		if (myViewIndex == -1) {
			// Here the handle index equals the device group index, so an index valid for the
			// handles is also valid for isSupportPTZ(int).
			for (int i = 0; i < npDeviceGroup.camera.size(); i++) {
				NpDevice camera = npDeviceGroup.camera.get(i);
				CameraStreamingHandle handle = new CameraStreamingHandle(i, camera.name, getServerOdmName());
				handle.SetCameraNpID(camera.id);
				handles.addElement(handle);
			}
		} else {
			// Each handle keeps i, its place in the view, not its place in the vector. When other
			// servers' cameras are skipped the two differ, which is why the My View forms find
			// handles by id.
			List<MyViewCameraInfo> cameras = app.myViewServerInfoList.get(myViewIndex).getCameraList();
			for (int i = 0; i < cameras.size(); i++) {
				if (!isMyViewCamera(myViewIndex, manageServerSlot, i))
					continue;
				NpIDExtSerializable id = cameras.get(i).getCameraID();
				CameraStreamingHandle handle = new CameraStreamingHandle(i, myViewCameraName(myViewIndex, i), getServerOdmName());
				// The view keeps ids as NpIDExtSerializable; a non-type-5 NpID takes them cast to
				// int.
				handle.SetCameraNpID(new NpID((int) id.centralID, (int) id.localID));
				handles.addElement(handle);
			}
		}
		// readProfiles publishes the profiles before the handles are assigned below, so a reader
		// that sees the new handles finds their profiles already in place.
		readProfiles(handles);
		cameraStreamingHandles = handles;
		return handles.size() != 0;
	}

	/**
	 * The type 5 twin: one handle per camera sensor, named "camera-sensor", or the cameras of the
	 * My View as above.
	 */
	public boolean initializeCameraStreamingHandleExt(int myViewIndex, int manageServerSlot) {
		Vector<CameraStreamingHandle> handles = new Vector<CameraStreamingHandle>();
		if (myViewIndex == -1) {
			for (NpDeviceExt camera : npDeviceGroupExt.camera) {
				for (NpSubDeviceExt sensor : camera.sensorList) {
					// The index is the running count over all sensors, so it matches the vector
					// position. A camera "Cam" with a sensor "A" gives the name "Cam-A".
					CameraStreamingHandle handle = new CameraStreamingHandle(handles.size(), camera.name + "-" + sensor.name, getServerOdmName());
					handle.SetCameraNpIDExt(sensor.id);
					handles.addElement(handle);
				}
			}
		} else {
			List<MyViewCameraInfo> cameras = app.myViewServerInfoList.get(myViewIndex).getCameraList();
			for (int i = 0; i < cameras.size(); i++) {
				if (!isMyViewCamera(myViewIndex, manageServerSlot, i))
					continue;
				NpIDExtSerializable id = cameras.get(i).getCameraID();
				CameraStreamingHandle handle = new CameraStreamingHandle(i, myViewCameraName(myViewIndex, i), getServerOdmName());
				handle.SetCameraNpIDExt(new NpIDExt(id.centralID, id.localID));
				handles.addElement(handle);
			}
		}
		readProfiles(handles);
		cameraStreamingHandles = handles;
		return handles.size() != 0;
	}

	/**
	 * A view camera is this server's when its manage server id is this server's id and the user
	 * saved with it is the user of the server's slot in the view.
	 */
	private boolean isMyViewCamera(int myViewIndex, int manageServerSlot, int cameraIndex) {
		MyViewCameraInfo camera = app.myViewServerInfoList.get(myViewIndex).getCameraList().get(cameraIndex);
		String slotUserName = app.myViewUserNameOfManageServerList.get(myViewIndex).get(manageServerSlot);
		return getServerId().compareTo(camera.getManageServerID()) == 0
				&& slotUserName.compareTo(app.myViewUserNameOfServerList.get(myViewIndex).get(cameraIndex)) == 0;
	}

	/**
	 * Views saved before camera names were kept have an empty name list.
	 */
	private String myViewCameraName(int myViewIndex, int cameraIndex) {
		List<String> names = app.myViewCameraNameList.get(myViewIndex);
		return cameraIndex < names.size() ? names.get(cameraIndex) : "";
	}

	/**
	 * The multi-view grid polls the profile support of every camera every 100 ms, so the profiles
	 * are read once here.
	 */
	private void readProfiles(Vector<CameraStreamingHandle> handles) {
		ServerManager manager = serverManager(app);
		Hashtable<CameraStreamingHandle, List<NpStreamProfile>> profiles = new Hashtable<CameraStreamingHandle, List<NpStreamProfile>>();
		for (CameraStreamingHandle handle : handles) {
			List<NpStreamProfile> list = new ArrayList<NpStreamProfile>();
			int ret;
			// Type 5 asks by the sensor id, the other types by the camera id.
			if (getServerType() == ServerTypeIsCrystal)
				ret = manager.GetProfiles(list, handle.GetCameraNpIDExt());
			else
				ret = manager.GetProfiles(list, handle.GetCameraNpID());
			// A failed read leaves no entry. supportProfile takes a missing entry as supported,
			// and originalProfile takes it as not supported.
			if (ret == NpDefine.RESULT_OK)
				profiles.put(handle, list);
		}
		cameraProfiles = profiles;
	}

	/**
	 * True when the camera has the MINIMUM stream the grid connects with. Without profile
	 * information (no answer or an empty list) the camera is taken to have it.
	 */
	private boolean supportProfile(CameraStreamingHandle handle) {
		List<NpStreamProfile> profiles = (handle == null) ? null : cameraProfiles.get(handle);
		return profiles == null || profiles.isEmpty() || profiles.contains(NpStreamProfile.MINIMUM);
	}

	private boolean originalProfile(CameraStreamingHandle handle) {
		List<NpStreamProfile> profiles = (handle == null) ? null : cameraProfiles.get(handle);
		// Unlike supportProfile, missing information counts as having no ORIGINAL stream.
		return profiles != null && profiles.contains(NpStreamProfile.ORIGINAL);
	}

	public boolean getCamSupportProfile(int index) {
		return supportProfile(getCameraStreamingHandle(index));
	}

	public boolean getCamSupportProfileById(NpID id) {
		return supportProfile(getCameraStreamingHandleByID(id));
	}

	public boolean getCamSupportProfileByIdExt(NpIDExtSerializable id) {
		return supportProfile(getCameraStreamingHandleByExtID(id));
	}

	public boolean getOriginalProfile(int index) {
		return originalProfile(getCameraStreamingHandle(index));
	}

	public boolean getOriginalProfileById(NpID id) {
		return originalProfile(getCameraStreamingHandleByID(id));
	}

	public boolean getCamSupportAudio(int index) {
		return getCamSupportAudioById(getCameraStreamingHandle(index).GetCameraNpID());
	}

	public boolean getCamSupportAudioById(NpID id) {
		NpDevice camera = findCamera(id);
		return camera != null && !camera.audioList.isEmpty();
	}

	/**
	 * Indexes the device group, not the handle vector.
	 */
	public boolean isSupportPTZ(int deviceGroupIndex) {
		// The device group must be loaded, and the index must lie within its cameras.
		return !npDeviceGroup.camera.get(deviceGroupIndex).ptzList.isEmpty();
	}

	public boolean isSupportPTZ(NpID id) {
		NpDevice camera = findCamera(id);
		return camera != null && !camera.ptzList.isEmpty();
	}

	public boolean isSupportPTZ(NpIDExt id) {
		NpDeviceExt camera = findCamera(id);
		return camera != null && !camera.ptzList.isEmpty();
	}

	/**
	 * The camera's first PTZ sub-device, or the given id when it has none.
	 */
	public NpID getPtzID(NpID cameraId) {
		NpDevice camera = findCamera(cameraId);
		return (camera == null || camera.ptzList.isEmpty()) ? cameraId : camera.ptzList.get(0).id;
	}

	public NpIDExt getPtzID(NpIDExt cameraId) {
		NpDeviceExt camera = findCamera(cameraId);
		return (camera == null || camera.ptzList.isEmpty()) ? cameraId : camera.ptzList.get(0).id;
	}

	public Vector<NpSubDevice> getCameraIOInputDevice(NpID id) {
		NpDevice camera = findCamera(id);
		return camera == null ? new Vector<NpSubDevice>() : new Vector<NpSubDevice>(camera.digitalInputs);
	}

	public Vector<NpSubDeviceExt> getCameraIOInputDevice(NpIDExt id) {
		NpDeviceExt camera = findCamera(id);
		return camera == null ? new Vector<NpSubDeviceExt>() : new Vector<NpSubDeviceExt>(camera.digitalInputs);
	}

	public Vector<NpSubDevice> getCameraIOOutputDevice(NpID id) {
		NpDevice camera = findCamera(id);
		return camera == null ? new Vector<NpSubDevice>() : new Vector<NpSubDevice>(camera.digitalOutputs);
	}

	public Vector<NpSubDeviceExt> getCameraIOOutputDevice(NpIDExt id) {
		NpDeviceExt camera = findCamera(id);
		return camera == null ? new Vector<NpSubDeviceExt>() : new Vector<NpSubDeviceExt>(camera.digitalOutputs);
	}

	/**
	 * The inputs of every camera, then those of the IO boxes.
	 */
	public Vector<NpSubDevice> getIOInputDeviceList() {
		Vector<NpSubDevice> list = new Vector<NpSubDevice>();
		// A loaded npDeviceGroup is needed here; the Ext forms need npDeviceGroupExt in the same
		// way.
		for (NpDevice camera : npDeviceGroup.camera)
			list.addAll(camera.digitalInputs);
		for (NpDevice box : npDeviceGroup.IOBox)
			list.addAll(box.digitalInputs);
		return list;
	}

	public Vector<NpSubDeviceExt> getIOInputDeviceListExt() {
		Vector<NpSubDeviceExt> list = new Vector<NpSubDeviceExt>();
		for (NpDeviceExt camera : npDeviceGroupExt.camera)
			list.addAll(camera.digitalInputs);
		for (NpDeviceExt box : npDeviceGroupExt.IOBox)
			list.addAll(box.digitalInputs);
		return list;
	}

	public Vector<NpSubDevice> getIOOutputDeviceList() {
		Vector<NpSubDevice> list = new Vector<NpSubDevice>();
		for (NpDevice camera : npDeviceGroup.camera)
			list.addAll(camera.digitalOutputs);
		for (NpDevice box : npDeviceGroup.IOBox)
			list.addAll(box.digitalOutputs);
		return list;
	}

	public Vector<NpSubDeviceExt> getIOOutputDeviceListExt() {
		Vector<NpSubDeviceExt> list = new Vector<NpSubDeviceExt>();
		for (NpDeviceExt camera : npDeviceGroupExt.camera)
			list.addAll(camera.digitalOutputs);
		for (NpDeviceExt box : npDeviceGroupExt.IOBox)
			list.addAll(box.digitalOutputs);
		return list;
	}

	/**
	 * True when the server lets this user switch the digital output.
	 */
	public boolean getIOPrivilege(NpID outputId) {
		// The value starts at 0, and both RESULT_OK and a non-zero value are needed, so a failed
		// call means no privilege.
		AtomicReference<Long> privilege = new AtomicReference<Long>(0L);
		return serverManager(app).GetDOPrivilege(outputId, privilege) == NpDefine.RESULT_OK && privilege.get() != 0;
	}

	public boolean getIOPrivilege(NpIDExt outputId) {
		AtomicReference<Long> privilege = new AtomicReference<Long>(0L);
		return serverManager(app).GetDOPrivilege(outputId, privilege) == NpDefine.RESULT_OK && privilege.get() != 0;
	}

	/**
	 * Re-reads the device group after the caller refreshed audio and PTZ info on the server, so
	 * the audio and PTZ lists of the cameras are current.
	 */
	public void updatePTZAudioInfo(NuApplication app) {
		NpDeviceGroup group = new NpDeviceGroup();
		// The group is replaced only when the read succeeds; on failure the old lists stay.
		if (serverManager(app).GetCameraDeviceList(group) == NpDefine.RESULT_OK)
			npDeviceGroup = group;
	}

	private NpDevice findCamera(NpID id) {
		// Read once for the same reason. The group is null before it is loaded and again after
		// resetServer.
		NpDeviceGroup group = npDeviceGroup;
		if (group == null)
			return null;
		for (NpDevice camera : group.camera) {
			if (camera.id.centralID == id.centralID && camera.id.localID == id.localID)
				return camera;
		}
		return null;
	}

	/**
	 * Type 5 handles carry sensor ids, so a camera is found by its own id or by one of its
	 * sensors'.
	 */
	private NpDeviceExt findCamera(NpIDExt id) {
		NpDeviceGroupExt group = npDeviceGroupExt;
		if (group == null)
			return null;
		for (NpDeviceExt camera : group.camera) {
			if (camera.id.centralID == id.centralID && camera.id.localID == id.localID)
				return camera;
			for (NpSubDeviceExt sensor : camera.sensorList) {
				if (sensor.id.centralID == id.centralID && sensor.id.localID == id.localID)
					return camera;
			}
		}
		return null;
	}

	/**
	 * The ServerManager this server's session runs on: its own slot in My View, otherwise the
	 * application's.
	 */
	private ServerManager serverManager(NuApplication app) {
		// Toolkit.loginFromMyView is app-wide. In My View the index must already be set, since
		// outside it serverManagerIndex is -1.
		return Toolkit.loginFromMyView ? app.serverManagerList.get(serverManagerIndex) : app.serverManager;
	}

	/**
	 * The grid gets packed B,G,R frames at 240x180, which CameraStreamingHandle turns into
	 * pixels; single view gets planar YUV420P at the camera's size for the GL renderer.
	 */
	private int attach(CameraStreamingHandle handle, NpPixelFormat format, NpScale scale) {
		LiveViewPlayer player = liveViewPlayer;
		if (getServerType() == ServerTypeIsCrystal)
			return player.AttachCameraSession(handle.GetCameraNpIDExt(), handle.GetCameraStreamProfile(), format, scale, handle);
		return player.AttachCameraSession(handle.GetCameraNpID(), handle.GetCameraStreamProfile(), format, scale, handle);
	}

	private int attach(CameraStreamingHandle handle) {
		if (Toolkit.isSingleView)
			return attach(handle, NpPixelFormat.YUV420P, new NpScale());
		NpScale scale = new NpScale();
		scale.width = CameraStreamingHandle.MULTI_VIEW_SCALE_WIDTH;
		scale.height = CameraStreamingHandle.MULTI_VIEW_SCALE_HEIGHT;
		return attach(handle, NpPixelFormat.BGR24, scale);
	}

	/**
	 * Without a player there is no session to detach.
	 */
	private int detach(CameraStreamingHandle handle) {
		LiveViewPlayer player = liveViewPlayer;
		if (player == null)
			return NpDefine.RESULT_OK;
		if (getServerType() == ServerTypeIsCrystal)
			return player.DetachCameraSession(handle.GetCameraNpIDExt());
		return player.DetachCameraSession(handle.GetCameraNpID());
	}

	public int connectCamera(int index) {
		return attach(getCameraStreamingHandle(index));
	}

	/**
	 * Used by the GL renderer when the video is larger than a texture may be.
	 */
	public int connectCamera(CameraStreamingHandle handle, NpScale scale) {
		return attach(handle, NpPixelFormat.YUV420P, scale);
	}

	public int disconnectCamera(int index) {
		return detach(getCameraStreamingHandle(index));
	}

	public int disconnectCamera(NpID id) {
		return liveViewPlayer.DetachCameraSession(id);
	}

	public int disconnectCamera(NpIDExt id) {
		return liveViewPlayer.DetachCameraSession(id);
	}

	/**
	 * Detaches every camera and marks it disconnected; the screen shown next asks for the
	 * connections it needs again.
	 */
	public void disconnectAllCamera() {
		// The result of detach is ignored, and the status is reset even when the detach failed.
		for (CameraStreamingHandle handle : cameraStreamingHandles) {
			detach(handle);
			handle.SetConnectStatus(false);
			handle.SetCameraStatus(CameraStreamingHandle.CameraDisconnected);
		}
	}

	public int myViewConnectCamera(NpID id) {
		return attach(getCameraStreamingHandleByID(id));
	}

	public int myViewConnectCamera(NpIDExtSerializable id) {
		return attach(getCameraStreamingHandleByExtID(id));
	}

	public int myViewDisconnectCamera(NpID id) {
		return detach(getCameraStreamingHandleByID(id));
	}

	public int myViewDisconnectCamera(NpIDExtSerializable id) {
		return detach(getCameraStreamingHandleByExtID(id));
	}

	// The listener methods do nothing for an index or id without a handle.

	public void addCameraListener(int index, CameraListener listener) {
		CameraStreamingHandle handle = getCameraStreamingHandle(index);
		if (handle != null)
			handle.AddCameraListener(listener);
	}

	public void addPacketListener(int index, CameraPacketListener listener) {
		CameraStreamingHandle handle = getCameraStreamingHandle(index);
		if (handle != null)
			handle.AddPacketListener(listener);
	}

	public void removeCameraListener(int index, CameraListener listener) {
		CameraStreamingHandle handle = getCameraStreamingHandle(index);
		if (handle != null)
			handle.RemoveCameraListener(listener);
	}

	public void removePacketListener(int index, CameraPacketListener listener) {
		CameraStreamingHandle handle = getCameraStreamingHandle(index);
		if (handle != null)
			handle.RemovePacketListener(listener);
	}

	// In the My View forms the handle is found by id; gridIndex is the cell, not a handle index.

	public void addMyViewCameraListener(int gridIndex, CameraListener listener, NpID id) {
		CameraStreamingHandle handle = getCameraStreamingHandleByID(id);
		if (handle != null)
			handle.AddCameraListener(listener);
	}

	public void addMyViewCameraListener(int gridIndex, CameraListener listener, NpIDExt id) {
		CameraStreamingHandle handle = getCameraStreamingHandleByExtID(new NpIDExtSerializable(id.centralID, id.localID));
		if (handle != null)
			handle.AddCameraListener(listener);
	}

	public void addMyViewPacketListener(int gridIndex, CameraPacketListener listener, NpID id) {
		CameraStreamingHandle handle = getCameraStreamingHandleByID(id);
		if (handle != null)
			handle.AddPacketListener(listener);
	}

	public void addMyViewPacketListener(int gridIndex, CameraPacketListener listener, NpIDExt id) {
		CameraStreamingHandle handle = getCameraStreamingHandleByExtID(new NpIDExtSerializable(id.centralID, id.localID));
		if (handle != null)
			handle.AddPacketListener(listener);
	}

	public void removeMyViewCameraListener(int gridIndex, CameraListener listener, NpID id) {
		CameraStreamingHandle handle = getCameraStreamingHandleByID(id);
		if (handle != null)
			handle.RemoveCameraListener(listener);
	}

	public void removeMyViewCameraListener(int gridIndex, CameraListener listener, NpIDExt id) {
		CameraStreamingHandle handle = getCameraStreamingHandleByExtID(new NpIDExtSerializable(id.centralID, id.localID));
		if (handle != null)
			handle.RemoveCameraListener(listener);
	}

	public void removeMyViewPacketListener(int gridIndex, CameraPacketListener listener, NpID id) {
		CameraStreamingHandle handle = getCameraStreamingHandleByID(id);
		if (handle != null)
			handle.RemovePacketListener(listener);
	}

	public void removeMyViewPacketListener(int gridIndex, CameraPacketListener listener, NpIDExt id) {
		CameraStreamingHandle handle = getCameraStreamingHandleByExtID(new NpIDExtSerializable(id.centralID, id.localID));
		if (handle != null)
			handle.RemovePacketListener(listener);
	}

	/**
	 * The camera at cameraIndex is the live handle there, so the playback session carries the
	 * same id the screens later detach with.
	 */
	public int connectPlaybackCamera(int cameraIndex, int profileIndex) {
		CameraStreamingHandle handle = getCameraStreamingHandle(cameraIndex);
		if (getServerType() == ServerTypeIsCrystal)
			return connectPlaybackCamera(handle.GetCameraNpIDExt());
		return connectPlaybackCamera(handle.GetCameraNpID(), profileIndex);
	}

	/**
	 * profileIndex is the record file (0 or 1) to play.
	 */
	public int connectPlaybackCamera(NpID id, int profileIndex) {
		// Kept so that a scaled re-attach plays the same record file.
		playbackStreamIndex = profileIndex;
		return playbackPlayer.attachCameraSession(id, NpPixelFormat.YUV420P, profileIndex, new NpScale(), playbackCameraStreamingHandle);
	}

	public int connectPlaybackCamera(NpIDExt id) {
		return playbackPlayer.attachCameraSession(id, NpPixelFormat.YUV420P, new NpScale(), playbackCameraStreamingHandle);
	}

	/**
	 * Re-attaches scaled down, keeping the record file of the last attach.
	 */
	public int connectPlaybackCamera(NpID id, NpScale scale) {
		return playbackPlayer.attachCameraSession(id, NpPixelFormat.YUV420P, playbackStreamIndex, scale, playbackCameraStreamingHandle);
	}

	public int connectPlaybackCamera(NpIDExt id, NpScale scale) {
		return playbackPlayer.attachCameraSession(id, NpPixelFormat.YUV420P, scale, playbackCameraStreamingHandle);
	}

	/**
	 * Does nothing when the player is already gone or the index has no handle; the playback
	 * screen calls it from onDestroy.
	 */
	public int disconnectPlaybackCamera(int cameraIndex) {
		CameraStreamingHandle handle = getCameraStreamingHandle(cameraIndex);
		// Both are checked before the handle is used, since the screen may already have been torn
		// down.
		if (playbackPlayer == null || handle == null)
			return NpDefine.RESULT_OK;
		if (getServerType() == ServerTypeIsCrystal)
			return disconnectPlaybackCamera(handle.GetCameraNpIDExt());
		return disconnectPlaybackCamera(handle.GetCameraNpID());
	}

	public int disconnectPlaybackCamera(NpID id) {
		PlaybackPlayer player = playbackPlayer;
		return player == null ? NpDefine.RESULT_OK : player.detachCameraSession(id);
	}

	public int disconnectPlaybackCamera(NpIDExt id) {
		PlaybackPlayer player = playbackPlayer;
		return player == null ? NpDefine.RESULT_OK : player.detachCameraSession(id);
	}

	/**
	 * Drops the playback handle of an earlier playback; the screen sets a new one next.
	 */
	public void initializePlaybackCameraStreamingHandle() {
		playbackCameraStreamingHandle = null;
	}

	private static NpScale scale(int width, int height) {
		NpScale scale = new NpScale();
		scale.width = width;
		scale.height = height;
		return scale;
	}

	/**
	 * Writes the current frame, at the camera's size, as a JPEG file.
	 */
	public int snapshot(String path) {
		return liveViewPlayer.snapShot(path);
	}

	/**
	 * Fills buf with the current frame as packed B,G,R at width x height, the layout the snapshot
	 * screen reads.
	 */
	public int snapshotScaleImage(int index, byte[] buf, int width, int height) {
		// buf must hold width * height * 3 bytes of BGR24; for example, 240 x 180 needs 129600
		// bytes.
		CameraStreamingHandle handle = getCameraStreamingHandle(index);
		if (getServerType() == ServerTypeIsCrystal)
			return snapshotScaleImage(handle.GetCameraNpIDExt(), buf, width, height);
		return snapshotScaleImage(handle.GetCameraNpID(), buf, width, height);
	}

	public int snapshotScaleImage(NpID id, byte[] buf, int width, int height) {
		return liveViewPlayer.getScaleSnapShotImage(buf, id, NpPixelFormat.BGR24, scale(width, height));
	}

	public int snapshotScaleImage(NpIDExt id, byte[] buf, int width, int height) {
		return liveViewPlayer.getScaleSnapShotImage(buf, id, NpPixelFormat.BGR24, scale(width, height));
	}

	public int playbackSnapshot(String path) {
		return playbackPlayer.snapShot(path);
	}

	public int playbackSnapshotScaleImage(int cameraIndex, byte[] buf, int width, int height) {
		CameraStreamingHandle handle = getCameraStreamingHandle(cameraIndex);
		if (getServerType() == ServerTypeIsCrystal)
			return playbackSnapshotScaleImage(handle.GetCameraNpIDExt(), buf, width, height);
		return playbackSnapshotScaleImage(handle.GetCameraNpID(), buf, width, height);
	}

	public int playbackSnapshotScaleImage(NpID id, byte[] buf, int width, int height) {
		return playbackPlayer.getScaleSnapShotImage(buf, id, NpPixelFormat.BGR24, scale(width, height));
	}

	public int playbackSnapshotScaleImage(NpIDExt id, byte[] buf, int width, int height) {
		return playbackPlayer.getScaleSnapShotImage(buf, id, NpPixelFormat.BGR24, scale(width, height));
	}

	/**
	 * Subscribes once per ServerManager; a second call is refused by the ServerManager.
	 */
	public void initializeServerEventHandle(NuApplication app) {
		// Both forms subscribe through the Ext handler on the application's ServerManager.
		initializeServerEventHandleExt(app);
	}

	public void initializeServerEventHandleExt(NuApplication app) {
		app.serverManager.SubscribeEventExt(new ServerEventHandleExt(this, app));
	}

	public void initializeMyViewServerEventHandleExt(NuApplication app, int serverManagerIndex) {
		// The My View form subscribes on the server's own slot in serverManagerList.
		app.serverManagerList.get(serverManagerIndex).SubscribeEventExt(new ServerEventHandleExt(this, app));
	}

	/**
	 * A server event carries one of the NuApplication.Errorcode_ codes. It ends the session and
	 * returns to the server list, which shows the message for that code. This runs on the SDK's
	 * event thread, and logout unsubscribes that very thread, so the work is done on a new one.
	 */
	public void setServerEvent(final int eventType, long centralId, long localId) {
		// Events outside the Errorcode_ range, from OutOfQuota to
		// Crystal_RecordingServer_Connection_Lost, are ignored and leave the session running.
		if (eventType < NuApplication.Errorcode_OutOfQuota
				|| eventType > NuApplication.Errorcode_Crystal_RecordingServer_Connection_Lost)
			return;
		new Thread() {
			public void run() {
				if (Toolkit.loginFromMyView) {
					Toolkit.logoutMyViewFromEvent();
				} else {
					try {
						logout(app);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// This runs after logout returns, even when it threw, so the server list is shown
				// with the session already gone.
				NuApplication.popToRootActivity(eventType);
			}
		}.start();
	}

	/**
	 * Ends the session: stops the helper threads and the events, detaches the cameras, destroys
	 * the players, disconnects and stops P2P. isLogout is true while this runs. Calling it again
	 * does no harm, since My View logs a server out once per camera.
	 */
	public void logout(NuApplication app) throws IOException {
		// Set before anything else, so the helper loops and the swipe handlers stop before the
		// session they use is taken apart.
		isLogout = true;
		ServerManager manager = serverManager(app);
		// Events are stopped first, so no further server event reaches setServerEvent, which would
		// start another logout while this one runs.
		manager.UnsubscribeEventExt();

		// Only a My View login has this helper. It is joined before the session closes, for the
		// same reason as the ServerHelper in closeSession.
		MyViewServerHelper myViewHelper = app.getMyViewServerHelper();
		if (Toolkit.loginFromMyView && myViewHelper != null) {
			myViewHelper.close();
			join(myViewHelper);
			app.setMyViewServerHelper(null);
		}
		closeSession(manager);

		if (commander != null) {
			commander.close();
			commander = null;
		}
		// Types 2 and 5 play back through the live ServerManager, the others through their own.
		PlaybackPlayer player = playbackPlayer;
		if (player != null) {
			if (getServerType() == ServerTypeIsTitan || getServerType() == ServerTypeIsCrystal) {
				manager.DestroyPlaybackPlayer(player);
			} else {
				app.playbackServerManager.DestroyPlaybackPlayer(player);
				// The separate playback ServerManager is disconnected here. The live one is
				// disconnected below for every type.
				app.playbackServerManager.DisconnectServer();
			}
		}
		// This runs only after every player made on this ServerManager has been destroyed.
		manager.DisconnectServer();
		P2pStop();

		// Session state is forgotten only after everything that used it has stopped.
		resetServer();
		// Toolkit.islogin is app-wide, not per server.
		Toolkit.islogin = false;
		// Cleared last, so the server list, which waits for it, starts a new login only after the
		// whole teardown has finished.
		isLogout = false;
	}

	/**
	 * Leaves only the recording server's cameras; the management connection and its events stay
	 * for the next recording server.
	 */
	public void logoutRecordingServer(NuApplication app) throws IOException {
		// Set around closeSession so the helper loop ends during it, as in logout.
		isLogout = true;
		closeSession(serverManager(app));
		isLogout = false;
	}

	/**
	 * The helper is stopped first, since it would connect cameras again and spins while there is
	 * no player. isLogout is already true, which ends its loop even before it sees close().
	 */
	private void closeSession(ServerManager manager) {
		// Read once, because the field is volatile and is set to null once the helper has ended.
		ServerHelper helper = serverHelper;
		if (helper != null) {
			helper.close();
			// Waiting for the thread to end matters: a helper still running could attach a camera
			// again after disconnectAllCamera, onto a player that is about to be destroyed.
			join(helper);
			serverHelper = null;
		}
		disconnectAllCamera();
		// disconnectAllCamera leaves the vector in place, so this loop sees the same handles it
		// has just detached.
		for (CameraStreamingHandle handle : cameraStreamingHandles) {
			handle.ClearCameraListener();
			handle.ClearPacketListener();
		}
		// The player is destroyed only after every camera has been detached from it.
		LiveViewPlayer player = liveViewPlayer;
		if (player != null)
			manager.DestroyLiveViewPlayer(player);
		// With the field null, later detach calls return RESULT_OK instead of reaching a destroyed
		// player.
		liveViewPlayer = null;
		// Replaced rather than cleared, as the field requires; a reader still holding the old
		// vector keeps working on it.
		cameraStreamingHandles = new Vector<CameraStreamingHandle>();
	}

	private static void join(Thread thread) {
		try {
			// An interrupt ends the wait, and the caller then goes on while the thread may still
			// be running.
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts a Commander for this server, closing the one before.
	 */
	public void createCommander() {
		// The old Commander is closed but not waited for; the new one starts at once.
		if (commander != null)
			commander.close();
		commander = new Commander(getServerId());
		commander.setRemoteServer(this);
		commander.start();
	}

	/**
	 * Runs one PTZ command on the camera's PTZ device and returns true when the server accepted
	 * it. A stop command ends the move that is running with the same slots that started it; with
	 * no move running there is nothing to stop.
	 */
	public boolean sendCommand(NuApplication app, int cameraIndex, NpID id, NpIDExt idExt, Command command, NpPTZPreset preset) {
		ServerManager manager = serverManager(app);
		NpID ptzId = null;
		NpIDExt ptzIdExt = null;
		// Type 5 addresses the PTZ device by NpIDExt and the other types by NpID. Only one of the
		// two ids is set, and ptz picks its form by which one is non-null.
		if (getServerType() == ServerTypeIsCrystal)
			ptzIdExt = getPtzID(idExt);
		else
			ptzId = getPtzID(id);

		int control = command.getControl();
		int ret;
		if (control == Command.PRESET_GO) {
			ret = (ptzIdExt != null) ? manager.PresetGo(ptzIdExt, preset) : manager.PresetGo(ptzId, preset);
		} else if (control == Command.HOME) {
			ret = (ptzIdExt != null) ? manager.PTZHome(ptzIdExt) : manager.PTZHome(ptzId);
		} else if (control >= Command.PAN_STOP && control <= Command.ZOOM_STOP) {
			// With nothing running, the stop is reported as accepted without asking the server.
			if (ptzMove == 0)
				return true;
			ret = ptz(manager, ptzMove, ptzId, ptzIdExt, false);
			// Cleared only when the server accepts the stop, so a refused stop can be sent again.
			if (ret == NpDefine.RESULT_OK)
				ptzMove = 0;
		} else {
			ret = ptz(manager, control, ptzId, ptzIdExt, true);
			// Recorded only when the server accepts the start. An unknown code gets RESULT_FAILED
			// from ptz and leaves ptzMove as it was.
			if (ret == NpDefine.RESULT_OK)
				ptzMove = control;
		}
		return ret == NpDefine.RESULT_OK;
	}

	private static int ptz(ServerManager manager, int control, NpID id, NpIDExt idExt, boolean isStart) {
		boolean ext = idExt != null;
		switch (control) {
		case Command.TILT_UP:
			return ext ? manager.PTZUp(idExt, isStart) : manager.PTZUp(id, isStart);
		case Command.TILT_DOWN:
			return ext ? manager.PTZDown(idExt, isStart) : manager.PTZDown(id, isStart);
		case Command.PAN_LEFT:
			return ext ? manager.PTZLeft(idExt, isStart) : manager.PTZLeft(id, isStart);
		case Command.PAN_RIGHT:
			return ext ? manager.PTZRight(idExt, isStart) : manager.PTZRight(id, isStart);
		case Command.UP_RIGHT:
			return ext ? manager.PTZUpRight(idExt, isStart) : manager.PTZUpRight(id, isStart);
		case Command.UP_LEFT:
			return ext ? manager.PTZUpLeft(idExt, isStart) : manager.PTZUpLeft(id, isStart);
		case Command.DOWN_LEFT:
			return ext ? manager.PTZDownLeft(idExt, isStart) : manager.PTZDownLeft(id, isStart);
		case Command.DOWN_RIGHT:
			return ext ? manager.PTZDownRight(idExt, isStart) : manager.PTZDownRight(id, isStart);
		case Command.ZOOM_TELE:
			return ext ? manager.PTZZoomTele(idExt, isStart) : manager.PTZZoomTele(id, isStart);
		case Command.ZOOM_WIDE:
			return ext ? manager.PTZZoomWide(idExt, isStart) : manager.PTZZoomWide(id, isStart);
		default:
			return NpDefine.RESULT_FAILED;
		}
	}

	/**
	 * Opens this server's tunnel and blocks until it is up or has failed; 0 means up. The NuP2p
	 * is made on first use, so servers that never use P2P never load the P2P library.
	 */
	public int P2pStart(NuP2p.Input input) {
		// P2pStop leaves the object in place, so a later start reuses it.
		if (p2p == null)
			p2p = new NuP2p();
		return p2p.Start(input);
	}

	public void P2pStop() {
		if (p2p != null)
			p2p.Stop();
	}

	public boolean P2pIsStart() {
		return p2p != null && p2p.IsStart();
	}

	/**
	 * These getters need P2pStart to have run at least once; before that p2p is null.
	 */
	public String GetP2pAddress() {
		return p2p.GetAddress();
	}

	public int GetP2pLiveviewPort() {
		return p2p.GetLiveviewPort();
	}

	public int GetP2pPlaybackPort() {
		return p2p.GetPlaybackPort();
	}

	public int GetP2pWebPort() {
		return p2p.GetWebPort();
	}

	public String GetP2pNatType() {
		return p2p.GetNatType();
	}

	/**
	 * Nothing in the app gives a relay quota or a control port (Toolkit.p2pControlport is never
	 * written), so there is nothing to supervise here.
	 */
	public void quotaControl(int controlPort) {
	}
}
