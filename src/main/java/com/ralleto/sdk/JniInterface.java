/*
 * Wraps a native SDK behind Java methods. Most wrapper methods reset a scratch field or point one
 * at a caller-supplied object, call a private native method, and on RESULT_OK copy what the native
 * side left in fields such as _handle, _stSession or _speed into the caller's object. Lists and
 * device trees are built during the native call, as native code invokes the Insert*, Update* and
 * set*Callback methods, which append to whatever the wrapper stored just before. The scratch
 * fields are per instance and shared between features, and only event subscription and video
 * export take a lock. The static block loads the native libraries, the constructor starts the SDK
 * and finalize stops it.
 */
package com.ralleto.sdk;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;

public class JniInterface {
	/**
	 * Motion codes for the pan, tilt, zoom and focus axes. Every axis uses 0 for no motion and 1
	 * and 2 for its two opposite directions, e.g. PanLeft is 1 and PanRight is 2, and ZoomIn is 1
	 * and ZoomOut is 2.
	 */
	public static final int PTZ_FocusNear = 1;
	public static final int PTZ_FocusFar = 2;
	public static final int PTZ_NoFocus = 0;
	public static final int PTZ_TiltUp = 1;
	public static final int PTZ_NoTilt = 0;
	public static final int PTZ_TiltDown = 2;
	public static final int PTZ_PanLeft = 1;
	public static final int PTZ_NoPan = 0;
	public static final int PTZ_PanRight = 2;
	public static final int PTZ_NoZoom = 0;
	public static final int PTZ_ZoomIn = 1;
	public static final int PTZ_ZoomOut = 2;
			
	/**
	 * The constructor is protected, so only subclasses and classes in this package can create an
	 * instance. The int returned by the native start-up call is discarded, so a failed start-up is
	 * not reported here.
	 */
	protected JniInterface() {
		InitialSDKJNI();
	}
	
	/**
	 * finalize runs only when the garbage collector reclaims this object, so the native shutdown
	 * happens at an unspecified time and may not happen at all before the JVM exits.
	 */
	protected void finalize() {
		UninitialSDKJNI();
	}
	
	protected int CreateHandle(NpHandle handle, int type, String ip, String loginName, String password, long port) {
		// _handle is zeroed first, so the value copied out comes from this native call and not
		// from an earlier handle left in the field by another call.
		_handle = 0;
		int ret = CreateHandleJNI(type, ip, loginName, password, port);
		// The caller's NpHandle is written only on RESULT_OK. On failure it keeps whatever value
		// it held before.
		if (ret == NpDefine.RESULT_OK) {
			handle.setValue(_handle);
		}
		return ret;
	}
	
	protected int CreateLiteHandle(NpHandle handle, int type, String ip, String loginName, String password, long port) {
		// Same path as CreateHandle, using the lite native entry point. Both methods share the
		// _handle field.
		_handle = 0;
		int ret = CreateLiteHandleJNI(type, ip, loginName, password, port);
		if (ret == NpDefine.RESULT_OK) {
			handle.setValue(_handle);
		}
		return ret;
	}
	
	protected int DestroyHandle(NpHandle handle) {
		_handle = 0;
		// The native call receives the caller's value from handle.getValue(), not _handle. _handle
		// is only reset here.
		int ret = DestroyHandleJNI(handle.getValue());
		// The caller's handle is zeroed only when the native destroy succeeds, so after a failure
		// it still holds the native value.
		if (ret == NpDefine.RESULT_OK) {
			handle.setValue(0);
		}
		return ret;
	}
	
	protected int GetDeviceList(long handle, NpDeviceGroup group) {
		// GetDeviceList only points _group at the caller's group. Native code then fills it
		// through InsertGroupJNICallback, InsertCameraJNICallback, InsertIOBoxJNICallback and the
		// sub-device callbacks. The group's lists are not cleared first, so the new entries are
		// appended to anything the caller's group already holds.
		_group = group;
		// A fresh _device is the object that sub-device callbacks fill until a camera or IO box
		// callback commits it to the group.
		_device = new NpDevice();
		return GetDeviceListJNI(handle);
	}
	
	protected int GetDeviceListExt(long handle, NpDeviceGroupExt group) {
		// The ext variant fills _group_ext through the *ExtJNICallback methods. Ids arrive as
		// longs and are wrapped in a new NpIDExt.
		_group_ext = group;
		_device_ext = new NpDeviceExt();
		return GetDeviceListExtJNI(handle);
	}

	protected int GetDeviceListFromServer(long handle, NpIDExt serverID, NpDeviceGroupExt group) {
		// This variant uses the same _group_ext and _device_ext state as GetDeviceListExt, and
		// passes the server id to the native side to pick the list.
		_group_ext = group;
		_device_ext = new NpDeviceExt();
		return GetDeviceListFromServerJNI(handle, serverID);
	}

	protected int GetServerInfo(long handle, NpServerInfo serverInfo) {
		// The native side writes straight into serverInfo, and no scratch field is involved.
		return GetServerInfoJNI(handle, serverInfo);
	}

	protected int GetServerList(long handle, NpServerList group) {
		// The native method has a different name from the wrapper and fills the caller's
		// NpServerList directly.
		return GetRecordingServerListJNI(handle, group);
	}
	
	protected int GetServerIdentification(long handle, StringBuilder serverID) {
		// The native call leaves the identification string in _serverID.
		int ret = GetServerIdentificationJNI(handle);
		if (ret == NpDefine.RESULT_OK) {
			// The builder is emptied and refilled only on RESULT_OK, so a failed call leaves the
			// caller's text unchanged.
			serverID.setLength(0);
			serverID.append(_serverID);
		}
		return ret;
	}
	
	protected int GetMetadataSourceList(long handle, List<NpMetadataSource> list) {
		// The caller's list receives one NpMetadataSource per InsertMetadataSourceJNICallback. The
		// list is not cleared first.
		_metadataSourceList = list;
		// Channel callbacks collect into this fresh list until the next source callback takes it
		// over, so each source gets the channels reported just before it.
		_metadataChannelList = new ArrayList<NpMetadataChannel>();
		return GetMetadataSourceListJNI(handle);
	}
	
	protected int EventSubscribe(long handle, NpEventSession eventSessionInfo, EventHandle eventHandler) {
		// m_EventHandlerCS serializes both subscribe and unsubscribe methods, for the plain and
		// ext handlers alike.
		synchronized (m_EventHandlerCS) {
			// A non-null m_EventHandler marks an active subscription. A repeat call skips the
			// native call and returns RESULT_OK without writing eventSessionInfo or replacing the
			// stored handler.
			if (m_EventHandler == null) {
				_eventSession = 0;
				// The handler is stored before the native call and cleared again if the call
				// fails, so the field is non-null only while a subscription succeeded.
				m_EventHandler = eventHandler;
				int ret = EventSubscribeJNI(handle);
				if (ret == NpDefine.RESULT_OK) 
					eventSessionInfo.m_handleValue = _eventSession;
				else
					m_EventHandler = null;
				return ret;
			}
			return NpDefine.RESULT_OK;
		}
	}
	
	/**
	 * Mirrors EventSubscribe with its own handler field, so a plain and an ext subscription can be
	 * active together. The already-subscribed RESULT_OK is returned after the lock is released.
	 */
	protected int EventSubscribeExt(long handle, NpEventSession eventSessionInfo, EventHandleExt eventHandlerExt) {
		synchronized (m_EventHandlerCS) {
			if (m_EventHandlerExt == null) {
				_eventSession = 0;
				m_EventHandlerExt = eventHandlerExt;
				int ret = EventSubscribeExtJNI(handle);
				if (ret == NpDefine.RESULT_OK) 
					eventSessionInfo.m_handleValue = _eventSession;
				else
					m_EventHandlerExt = null;
				return ret;
			}
		}
		return NpDefine.RESULT_OK;
	}
	
	protected int EventUnsubscribe(long handle) {
		synchronized (m_EventHandlerCS) {
			int ret = NpDefine.RESULT_OK;
			// With no stored handler this returns RESULT_OK without calling native code.
			if (m_EventHandler != null) {
				ret = EventUnsubscribeJNI(handle);
				// The handler is cleared whatever the native unsubscribe returned, so a later
				// EventSubscribe starts a new subscription.
				m_EventHandler = null;
			}
			return ret; 
		}
	}
	
	protected int EventUnsubscribeExt(long handle) {
		synchronized (m_EventHandlerCS) {
			int ret = NpDefine.RESULT_OK;
			// Same rule as EventUnsubscribe, applied to the ext handler.
			if (m_EventHandlerExt != null) {
				ret = EventUnsubscribeExtJNI(handle);
				m_EventHandlerExt = null;
			}
			return ret;
		}
	}
	
	protected int MetadataSubscribe(long handle, MetadataHandle metadataHandler) {
		// Unlike event subscription this takes no lock. A second call while a handler is stored
		// returns RESULT_OK and keeps the first handler.
		if (m_MetadataHandler == null) {
			m_MetadataHandler = metadataHandler;
			int ret = MetadataSubscribeJNI(handle);
			return ret;
		}
		return NpDefine.RESULT_OK;
	}
	
	protected int MetadataUnsubscribe() {
		if (m_MetadataHandler != null) {
			// The native call receives _stSession, which every non-ext live view and playback
			// attach method also writes. The session it names therefore depends on the most recent
			// attach made through this instance.
			int ret = MetadataUnsubscribeJNI(_stSession);
			m_MetadataHandler = null;
			return ret;	
		}
		return NpDefine.RESULT_OK;
	}
	// the callback function from JNI
	private void InsertGroupJNICallback(String name, String description) 
	{
		// Invoked from native code during GetDeviceList. It overwrites the name and description of
		// the group that GetDeviceList stored in _group.
		_group.name = name;
		_group.description = description; 
	}	
	private void InsertGroupExtJNICallback(String name, String description) 
	{
		// The ext counterpart writes the group stored by GetDeviceListExt or
		// GetDeviceListFromServer.
		_group_ext.name = name;
		_group_ext.description = description; 
	}
	
	/**
	 * Commits the device under construction, including any sensors, PTZ units, inputs, outputs and
	 * audio already added to it, to the group's camera list. It then starts a new _device, so the
	 * next callbacks fill a separate object.
	 */
	private void InsertCameraJNICallback(int centralID, int localID, String name, String description) 
	{
		_device.id.centralID = centralID;
		_device.id.localID = localID;
		_device.name = name;
		_device.description = description;
		_group.camera.add(_device);
		_device = new NpDevice();
	}
	
	private void InsertCameraExtJNICallback(long centralID, long localID, String name, String description) 
	{
		// The ext device gets a new NpIDExt built from the long ids instead of having its id
		// fields set one by one.
		_device_ext.id = new NpIDExt(centralID, localID);
		_device_ext.name = name;
		_device_ext.description = description;
		_group_ext.camera.add(_device_ext);
		_device_ext = new NpDeviceExt();
	}
	
	/**
	 * Same commit step as InsertCameraJNICallback, except the device goes to the group's IOBox
	 * list.
	 */
	private void InsertIOBoxJNICallback(int centralID, int localID, String name, String description) 
	{
		_device.id.centralID = centralID;
		_device.id.localID = localID;
		_device.name = name;
		_device.description = description;
		_group.IOBox.add(_device);
		_device = new NpDevice();
	}
	
	private void InsertIOBoxExtJNICallback(long centralID, long localID, String name, String description) 
	{
		// The ext IO box commit follows the same rule as InsertCameraExtJNICallback.
		_device_ext.id = new NpIDExt(centralID, localID);
		_device_ext.name = name;
		_device_ext.description = description;
		_group_ext.IOBox.add(_device_ext);
		_device_ext = new NpDeviceExt();
	}
	
	/**
	 * Adds to _device, the device not yet committed. A device's sensors therefore have to arrive
	 * before the camera or IO box callback that commits it. After that callback they would land on
	 * the next device.
	 */
	private void InsertSensorJNICallback(int centralID, int localID, String name, String description) 
	{
		NpSubDevice dev = new NpSubDevice();
		dev.id.centralID = centralID;
		dev.id.localID = localID;
		dev.name = name;
		dev.description = description;
		_device.sensorList.add(dev);		
	}
	
	private void InsertSensorExtJNICallback(long centralID, long localID, String name, String description)
	{
		// The ext sub-device attaches to _device_ext under the same ordering rule.
		NpSubDeviceExt dev = new NpSubDeviceExt();
		dev.id = new NpIDExt(centralID, localID);
		dev.name = name;
		dev.description = description;
		_device_ext.sensorList.add(dev);	
	}

	/**
	 * PTZ units follow the same rule: they join the pending device's ptzList and are committed
	 * with it.
	 */
	private void InsertPTZJNICallback(int centralID, int localID, String name, String description) 
	{
		NpSubDevice dev = new NpSubDevice();
		dev.id.centralID = centralID;
		dev.id.localID = localID;
		dev.name = name;
		dev.description = description;
		_device.ptzList.add(dev);
	}
	
	/**
	 * The ext PTZ entry goes to the pending _device_ext.
	 */
	private void InsertPTZExtJNICallback(long centralID, long localID, String name, String description)
	{
		NpSubDeviceExt dev = new NpSubDeviceExt();
		dev.id = new NpIDExt(centralID, localID);
		dev.name = name;
		dev.description = description;
		_device_ext.ptzList.add(dev);	
	}

	/**
	 * Digital inputs are collected on the pending device until the camera or IO box callback
	 * commits it.
	 */
	private void InsertDIJNICallback(int centralID, int localID, String name, String description) 
	{
		NpSubDevice dev = new NpSubDevice();
		dev.id.centralID = centralID;
		dev.id.localID = localID;
		dev.name = name;
		dev.description = description;
		_device.digitalInputs.add(dev);
	}
	
	/**
	 * The ext digital input goes to the pending _device_ext.
	 */
	private void InsertDIExtJNICallback(long centralID, long localID, String name, String description)
	{
		NpSubDeviceExt dev = new NpSubDeviceExt();
		dev.id = new NpIDExt(centralID, localID);
		dev.name = name;
		dev.description = description;
		_device_ext.digitalInputs.add(dev);	
	}
	
	/**
	 * Digital outputs are collected on the pending device in the same way.
	 */
	private void InsertDOJNICallback(int centralID, int localID, String name, String description) 
	{
		NpSubDevice dev = new NpSubDevice();
		dev.id.centralID = centralID;
		dev.id.localID = localID;
		dev.name = name;
		dev.description = description;
		_device.digitalOutputs.add(dev);
	}
	
	/**
	 * The ext digital output goes to the pending _device_ext.
	 */
	private void InsertDOExtJNICallback(long centralID, long localID, String name, String description)
	{
		NpSubDeviceExt dev = new NpSubDeviceExt();
		dev.id = new NpIDExt(centralID, localID);
		dev.name = name;
		dev.description = description;
		_device_ext.digitalOutputs.add(dev);	
	}

	/**
	 * Audio entries exist only for the non-ext device tree. No ext audio callback is declared
	 * here.
	 */
	private void InsertAudioJNICallback(int centralID, int localID, String name, String description) 
	{
		NpSubDevice dev = new NpSubDevice();
		dev.id.centralID = centralID;
		dev.id.localID = localID;
		dev.name = name;
		dev.description = description;
		_device.audioList.add(dev);
	}
	
	private void InsertProfileJNICallback(String name)
	{
		// Unmatched names fall back to ORIGINAL. Normal, Original and Low are matched
		// case-insensitively, and MINIMUM is chosen only when the name equals Minimal exactly, so
		// minimal in lower case maps to ORIGINAL.
		NpDefine.NpStreamProfile profileType = NpDefine.NpStreamProfile.ORIGINAL;
		if (name.compareToIgnoreCase("Normal") == 0)
			profileType = NpDefine.NpStreamProfile.NORMAL;
		else if (name.compareToIgnoreCase("Original") == 0)
			profileType = NpDefine.NpStreamProfile.ORIGINAL;
		else if (name.compareToIgnoreCase("Low") == 0)
			profileType = NpDefine.NpStreamProfile.LOW;
		else if (name.compareTo("Minimal") == 0)
			profileType = NpDefine.NpStreamProfile.MINIMUM;
		// _profile is the shared scratch list that GetProfiles and GetProfilesExt clear before
		// their native call and copy from afterwards.
		_profile.add(profileType);		
	}
	
	private void InsertPTZPresetCallback(String name, int presetNumber) {
		// Appends to _ptz_preset_list, which both GetPTZPreset overloads clear before the native
		// call.
		_ptz_preset_list.addPreset(name, presetNumber);
	}
	
	private void UpdatePTZCapabilityJNI(long valueLow, long valueHigh) {
		// _ptzCapability is the caller's own object, stored by GetPTZCapability or
		// GetPTZCapabilityExt, so the values land in it directly, whatever result code the native
		// call later returns.
		_ptzCapability.SetValue(valueLow, valueHigh);	
	}	
	
	private void InsertPTZPresetTypeCallback(boolean isSetPresetByIndex, 
												  boolean isClearAllPreset,
												  long maxPresetNumber) {
		// Fills _ptz_preset_type, which GetPTZPresetType resets to false, false, 0 before its
		// native call.
		_ptz_preset_type.set(isSetPresetByIndex, isClearAllPreset, maxPresetNumber);
	}
	
	private void InsertPTZPatrolGroupCallback(int groupIndex, int presetNumber, int holdTime, String groupName) {
		// Groups and presets accumulate in _ptz_patrol_info, which GetPTZPatrolInfo clears first
		// and copies into the caller on success.
		_ptz_patrol_info.insertGroup(groupIndex, presetNumber, holdTime, groupName);
	}
	
	private void InsertPTZPatrolPresetCallback(int groupIndex, int presetNumber) {
		// Presets are attached by groupIndex, so the native side reports a group before or
		// alongside the presets that name it, as NpPTZPatrol.insertPreset requires.
		_ptz_patrol_info.insertPreset(groupIndex, presetNumber);
	}
	
	private void InsertSensorProfileJNICallback(int profile, String frameRate, String bitrate, String resolution, String codec, String quality) {
		NpSensorProfile prof = new NpSensorProfile();
		// Numeric profile codes map as 0 NORMAL, 1 ORIGINAL, 2 LOW and 3 MINIMUM. Any other code,
		// e.g. 7, keeps the ORIGINAL default.
		NpDefine.NpStreamProfile profileType = NpDefine.NpStreamProfile.ORIGINAL;
		if (profile == 0)
			profileType = NpDefine.NpStreamProfile.NORMAL;
		else if (profile == 1)
			profileType = NpDefine.NpStreamProfile.ORIGINAL;
		else if (profile == 2)
			profileType = NpDefine.NpStreamProfile.LOW;
		else if (profile == 3)
			profileType = NpDefine.NpStreamProfile.MINIMUM;
		
		prof.profile = profileType;
		prof.frameRate = frameRate;
		prof.bitrate = bitrate;
		prof.resolution = resolution;
		prof.codec = codec;
		prof.quality = quality;
		// Each call creates a new NpSensorProfile, so entries in _sensorProfileList never share
		// state.
		_sensorProfileList.add(prof);
	}
	
	private void InsertTalkEnabledIDJNICallback(int centralID, int localID) {
		// The values are kept in _talkEnabledID until GetTalkEnabledID copies them out on
		// RESULT_OK.
		_talkEnabledID.centralID = centralID;
		_talkEnabledID.localID = localID;
	}
	
	private void InsertAudioFormatJNICallback(int channels, int bitsPerSample, int sampleRate, int sampleRequest)
	{
		// The format is held in _talkAudioFormat, which EnableTalk copies field by field into the
		// caller's object.
		_talkAudioFormat.m_channels = channels;
		_talkAudioFormat.m_bitsPerSample = bitsPerSample;
		_talkAudioFormat.m_sampleRate = sampleRate;
		_talkAudioFormat.m_sampleRequest = sampleRequest;

	}
	
	private void UpdateDeviceCapabilityJNI(long valueLow, long valueHigh) {
		// _deviceCapability is the caller's object set by GetDeviceCapability, so the result is
		// written into it during the native call.
		_deviceCapability.SetValue(valueLow, valueHigh);	
	}
	
	private void setPTZPatrolAttributeCallback(boolean bAutoRecover, boolean bFixRecover, boolean bLoop, int autoRecoverInterval, int autoRecoverWaitTime, int loopTimes) {
		// Patrol attributes are stored on the same _ptz_patrol_info object that the group and
		// preset callbacks fill.
		_ptz_patrol_info.setAttribute(bAutoRecover, bFixRecover, bLoop, autoRecoverInterval, autoRecoverWaitTime, loopTimes);
	}
	
	///
	/// Live View 
	///
	protected int CreateLiveViewPlayer(long handle, LVPlayerInfo lvPlayerInfo) {
		// The player handle comes back through _lvplayer, which is zeroed first so that only this
		// call's value is copied.
		_lvplayer = 0;
		int ret = LiveViewCreatePlayerJNI(handle);
		if (ret == NpDefine.RESULT_OK) {
			lvPlayerInfo.SetHandleValue(_lvplayer);
		}
		return ret;
	}
	
	protected int DestroyLiveViewPlayer(LVPlayerInfo lvPlayerInfo) {
		_lvplayer = 0;
		// The caller's handle value is used for the native destroy, and it is zeroed only on
		// success.
		int ret = LiveViewDestroyPlayerJNI(lvPlayerInfo.GetHandleValue());
		if (ret == NpDefine.RESULT_OK) {
			lvPlayerInfo.SetHandleValue(0);
		}
		return ret;
	}
	
	protected int LiveViewAttachSession(long handle, NpID npIDInfo, NpSession sessionInfo) {
		// The session and the _stSession scratch field are shared with the playback attach
		// methods. The native side picks the stream by the channel id already set in
		// sessionInfo.m_ChannelID.
		_np_session = sessionInfo;
		_stSession = 0;
		int ret = LiveViewAttachSessionJNI(handle, npIDInfo.centralID, npIDInfo.localID, sessionInfo.m_ChannelID);
		// On success the session handle left in _stSession becomes sessionInfo.m_Handle, the value
		// later passed to detach and audio calls.
		if (ret == NpDefine.RESULT_OK) 
			sessionInfo.m_Handle = _stSession;	
		return ret;
	}
	
	protected int LiveViewAttachSessionExt(long handle, NpID npIDInfo, NpSession sessionInfo, 
			NpDefine.NpStreamProfile streamProfile, NpDefine.NpPixelFormat pixelFormat, NpScale npScale) {
		_np_session = sessionInfo;
		_stSession = 0;
		int width = 0;
		int height = 0;
		// A null npScale sends width and height of 0 to the native call. Otherwise the scale's
		// dimensions are passed unchanged.
		if (npScale != null) {
			width = npScale.width;
			height = npScale.height;
		}
		// Enum arguments cross the JNI boundary as their GetCode() ints, so streamProfile and
		// pixelFormat must be non-null.
		int ret = LiveViewAttachSessionExtJNI(handle, npIDInfo.centralID, npIDInfo.localID, streamProfile.GetCode(),
				pixelFormat.GetCode(), width, height, sessionInfo.m_ChannelID);
		if (ret == NpDefine.RESULT_OK) 
			sessionInfo.m_Handle = _stSession;	
		return ret;
	}
	
	protected int LiveViewAttachRawVideoSessionExt(long handle, NpID npIDInfo, NpSession sessionInfo,
			NpDefine.NpStreamProfile streamProfile, NpDefine.NpPixelFormat pixelFormat, NpScale npScale) {
		_np_session = sessionInfo;
		_stSession = 0;
		int width = 0;
		int height = 0;
		if (npScale != null) {
			width = npScale.width;
			height = npScale.height;
		}
		// Same argument shaping as LiveViewAttachSessionExt, routed to the raw-video native entry
		// point.
		int ret = LiveViewAttachRawVideoSessionExtJNI(handle, npIDInfo.centralID, npIDInfo.localID, streamProfile.GetCode(),
				pixelFormat.GetCode(), width, height, sessionInfo.m_ChannelID);
		if (ret == NpDefine.RESULT_OK) 
			sessionInfo.m_Handle = _stSession;	
		return ret;
	}
	
	protected int LiveViewAttachSessionExtExt(long handle, NpIDExt npIDExtInfo, NpSessionExt sessionExtInfo, 
			NpDefine.NpStreamProfile streamProfile, NpDefine.NpPixelFormat pixelFormat, NpScale npScale) {
		// The ExtExt path uses its own _np_session_ext and _stSessionExtExt fields, so it leaves
		// _stSession, which MetadataUnsubscribe reads, untouched.
		_np_session_ext = sessionExtInfo;
		_stSessionExtExt = 0;
		int width = 0;
		int height = 0;
		if (npScale != null) {
			width = npScale.width;
			height = npScale.height;
		}
		int ret = LiveViewAttachSessionExtExtJNI(handle, npIDExtInfo.centralID, npIDExtInfo.localID, streamProfile.GetCode(),
				pixelFormat.GetCode(), width, height, sessionExtInfo.m_ChannelID);
		if (ret == NpDefine.RESULT_OK) 
			sessionExtInfo.m_Handle = _stSessionExtExt;	
		return ret;
	}
	
	protected int LiveViewDetachSession(long handle, long session) {
		// Detach takes the session handle from the caller rather than from any scratch field.
		return LiveViewDetachSessionJNI(handle, session);
	}
	
	protected int LiveViewDetachSessionExtExt(long handle, long session) {
		// The ExtExt detach pairs with LiveViewAttachSessionExtExt and its session handles.
		return LiveViewDetachSessionExtExtJNI(handle, session);
	}
	
	protected int LiveViewSetAudioOn(long handle, long session) {
		// Audio is switched on per session. Switching it off takes only the player handle.
		return LiveViewSetAudioOnJNI(handle, session);
	}
	
	protected int LiveViewSetAudioOff(long handle) {
		return LiveViewSetAudioOffJNI(handle);
	}

	protected double LiveViewGetSessionBitrate(long handle, long session)
	{
		// Returns the bitrate left in _sessionBitrate only on RESULT_OK. Otherwise it returns 0.0,
		// so a zero result can mean either failure or a measured rate of zero.
		return (LiveViewGetSessionBitrateJNI(handle, session)==NpDefine.RESULT_OK)?_sessionBitrate:0.0;
	}
	
	public int LiveViewGetScaleSnapShotImage(byte buf[], long handle, long session, int format, int width, int height) {
		// buf belongs to the caller and is handed to the native side together with the requested
		// format and size. The native result code is returned unchanged.
		return LiveViewGetScaleSnapShotImageJNI(buf, handle, session, format, width, height);
	}
	
	public int LiveViewSaveSnapShotOriginalImage(long handle, String imageFileName) {
		// Unlike the scaled snapshot, this passes a file name and writes no Java buffer.
		return LiveViewSaveOriginalSnapShotImageJNI(handle, imageFileName);
	}
	
	public int LiteHandleUpdateDeviceInfo(long handle, NpIDExt serverID, NpIDExt[] extData) {
		// The lite-handle update methods forward their arguments and return the native code. None
		// of them touches Java scratch state.
		return LiteHandleUpdateDeviceInfoJNI(handle, serverID, extData);
	}
	
	public int LiteHandleUpdateDeviceStatus(long handle, NpIDExt serverID, NpIDExt[] extData) {
		return LiteHandleUpdateDeviceStatusJNI(handle, serverID, extData);
	}
	
	public int LiteHandleUpdateAudioInfo(long handle, NpID cameraID) {
		// The NpID is split into its int centralID and localID for the native call.
		return LiteHandleUpdateAudioInfoJNI(handle, cameraID.centralID, cameraID.localID);
	}
	
	public int LiteHandleUpdateIODeviceInfo(long handle) {
		return LiteHandleUpdateIODeviceInfoJNI(handle);
	}
	
	public int LiteHandleUpdateProfileInfo(long handle) {
		return LiteHandleUpdateProfileInfoJNI(handle);
	}
	
	public int LiteHandleUpdateDevicePTZInfo(long handle, NpID npIDInfo) {
		return LiteHandleUpdateDevicePTZInfoJNI(handle, npIDInfo.centralID, npIDInfo.localID);
	}
	
	protected int ControlPTZ(long handle, NpID npIDInfo, int pan, int tilt, int zoom, int focus) {
		// This overload takes an NpID and passes int ids. The NpIDExt overload below passes long
		// ids through a separate native method.
		return ControlPTZJNI(handle, npIDInfo.centralID, npIDInfo.localID, pan, tilt, zoom, focus);
	}
	
	public int ControlPTZ(long handle, NpIDExt npIDInfo, int pan, int tilt, int zoom, int focus) {
		// This public NpIDExt overload is the ext counterpart of the protected NpID one.
		return ControlPTZExtJNI(handle, npIDInfo.centralID, npIDInfo.localID, pan, tilt, zoom, focus);
	}
	
	protected int ControlPTZStop(long handle, NpID npIDInfo, int pan, int tilt, int zoom, int focus) {
		// Stop takes the same pan, tilt, zoom and focus arguments as the move call, and is split
		// into NpID and NpIDExt overloads in the same way.
		return ControlPTZStopJNI(handle, npIDInfo.centralID, npIDInfo.localID, pan, tilt, zoom, focus);
	}
	
	protected int ControlPTZStop(long handle, NpIDExt npIDInfo, int pan, int tilt, int zoom, int focus) {
		return ControlPTZExtStopJNI(handle, npIDInfo.centralID, npIDInfo.localID, pan, tilt, zoom, focus);
	}

	protected int ControlPTZHome(long handle, NpID npIDInfo) {
		return ControlPTZHomeJNI(handle, npIDInfo.centralID, npIDInfo.localID);
	}
	
	protected int ControlPTZHome(long handle, NpIDExt npIDInfo) {
		// The ext home passes the whole NpIDExt object to the native side instead of splitting the
		// ids.
		return ControlPTZExtHomeJNI(handle, npIDInfo);
	}
	
	protected int ControlDigitalOutput(long handle, NpID npIDInfo, int doindex) {
		// doindex selects which digital output to drive and is forwarded unchanged.
		return ControlDigitalOutputJNI(handle, npIDInfo.centralID, npIDInfo.localID, doindex);
	}
	
	protected int ControlDigitalOutputExt(long handle, NpIDExt npIDInfo, int doindex)
	{
		return ControlDigitalOutputExtJNI(handle, npIDInfo.centralID, npIDInfo.localID, doindex);
	}
	
	protected int GetDeviceCapability(long handle, NpID npIDInfo, NpDeviceCapability deviceCapability) {
		// Storing the caller's object before the native call lets UpdateDeviceCapabilityJNI write
		// the result straight into it.
		_deviceCapability = deviceCapability;
		return GetDeviceCapabilityJNI(handle, npIDInfo.centralID, npIDInfo.localID);
	}
	
	protected int GetPTZCapability(long handle, NpID npIDInfo, NpPTZCapability ptzCapability) {
		// Both PTZ capability methods share _ptzCapability, which UpdatePTZCapabilityJNI writes
		// into.
		_ptzCapability = ptzCapability;
		return GetPTZCapabilityJNI(handle, npIDInfo.centralID, npIDInfo.localID);
	}
	
	protected int GetPTZCapabilityExt(long handle, NpIDExt npIDInfo, NpPTZCapability ptzCapability) {
		_ptzCapability = ptzCapability;
		return GetPTZCapabilityExtJNI(handle, npIDInfo.centralID, npIDInfo.localID);
	}
	
	protected int GetDIOStatus(long handle, NpID npIDInfo, NpDIOStatus dioStatus) {
		// The status arrives in _dio_status and is copied to the caller only on RESULT_OK. Both
		// overloads read the same field.
		int ret = GetDIOStatusJNI(handle, npIDInfo.centralID, npIDInfo.localID);
		if (NpDefine.RESULT_OK == ret)
			dioStatus.set(_dio_status);
		return ret;
	}
	
	protected int GetDIOStatus(long handle, NpIDExt npIDInfo, NpDIOStatus dioStatus) {
		int ret = GetDIOStatusExtJNI(handle, npIDInfo.centralID, npIDInfo.localID);
		if (NpDefine.RESULT_OK == ret)
			dioStatus.set(_dio_status);
		return ret;
	}
	
	protected int GetDOPrivilege(long handle, NpID npIDInfo, AtomicReference<Long> value) {
		// The privilege value arrives in _do_privilege and is boxed into the caller's
		// AtomicReference only on success.
		int ret = GetDOPrivilegeJNI(handle, npIDInfo.centralID, npIDInfo.localID);
		if (NpDefine.RESULT_OK == ret)
			value.set(_do_privilege);
		return ret;
	}
	
	protected int GetDOPrivilege(long handle, NpIDExt npIDInfo, AtomicReference<Long> value) {
		int ret = GetDOPrivilegeExtJNI(handle, npIDInfo.centralID, npIDInfo.localID);
		if (NpDefine.RESULT_OK == ret)
			value.set(_do_privilege);
		return ret;
	}
	
	protected int CheckPushNotificationReg(long handle, String account, String deviceName, String token, NpPNStatus pns) {
		// The registration status arrives in _push_status and is copied into pns only when the
		// check succeeds.
		int ret = CheckPushNotificationRegJNI(handle, account, deviceName, token);
		if (ret == NpDefine.RESULT_OK)
			pns.set(_push_status);
		return ret;
	}
	
	protected int RegisterPushNotification(long handle, String account, String deviceName, String token) {
		// Registration and unregistration forward account, device name and token, and return only
		// the native code.
		return RegisterPushNotificationJNI(handle, account, deviceName, token);
	}
	
	protected int UnRegPushNotification(long handle, String account, String deviceName, String token) {
		return UnRegPushNotificationJNI(handle, account, deviceName, token);
	}
	
	protected int GetProfiles(List<NpDefine.NpStreamProfile> profile, long handle, NpID npIDInfo) {
		// _profile is cleared before the call because InsertProfileJNICallback only appends.
		// Without the clear, profiles from an earlier device would leak into this result.
		_profile.clear();
		int rc = GetProfilesJNI(handle, npIDInfo.centralID, npIDInfo.localID);
		if (rc == NpDefine.RESULT_OK) {
			// The caller's list is replaced only on RESULT_OK, and gets its own copies of the
			// entries rather than the shared scratch list.
			profile.clear();
			for (NpDefine.NpStreamProfile p: _profile) {
				profile.add(p);
			}
		}
		return rc;
	}
	
	protected int GetProfilesExt(List<NpDefine.NpStreamProfile> profile, long handle, NpIDExt npIDInfo) {
		// The ext variant follows the same clear, call and copy order using long ids.
		_profile.clear();
		int rc = GetProfilesExtJNI(handle, npIDInfo.centralID, npIDInfo.localID);
		if (rc == NpDefine.RESULT_OK) {
			profile.clear();
			for (NpDefine.NpStreamProfile p: _profile) {
				profile.add(p);
			}
		}
		return rc;
	}
	
	protected int GetPTZPreset(NpPTZPresetList presetList, long handle, NpID npIDInfo) {
		// The preset scratch list is emptied first, then copied into presetList with set() on
		// success. A failed call leaves presetList as it was.
		_ptz_preset_list.clear();
		int rc = GetPTZPresetJNI(handle, npIDInfo.centralID, npIDInfo.localID);
		if (rc == NpDefine.RESULT_OK) {
			presetList.set(_ptz_preset_list);
		}
		return rc;
	}
	
	public int GetPTZPreset(NpPTZPresetList presetList, long handle, NpIDExt npIDInfo) {
		// This overload is public, unlike the NpID overload. Otherwise it follows the same clear,
		// call and set steps with the ext native method.
		_ptz_preset_list.clear();
		int rc = GetPTZPresetExtJNI(handle, npIDInfo.centralID, npIDInfo.localID);
		if (rc == NpDefine.RESULT_OK) {
			presetList.set(_ptz_preset_list);
		}
		return rc;
	}
	
	protected int GetPTZPresetType(NpPTZPresetType presetType, long handle, NpID npIDInfo) {
		// The defaults false, false and 0 are set first, so fields the native side does not report
		// come back with these values.
		_ptz_preset_type.set(false, false, 0);
		int rc = GetPTZPresetTypeJNI(handle, npIDInfo.centralID, npIDInfo.localID);
		if (rc == NpDefine.RESULT_OK) {
			presetType.set(_ptz_preset_type.m_is_set_preset_by_index, _ptz_preset_type.m_is_clear_all_preset, 
							_ptz_preset_type.m_max_preset_number);
		}
		return rc;
	}
	
	protected int GetPTZPatrolInfo(NpPTZPatrol patrol, long handle, NpID npIDInfo) {
		// Clearing first keeps groups from a previous query out of the result that patrol.set
		// copies.
		_ptz_patrol_info.clear();
		int rc = GetPTZPatrolInfoJNI(handle, npIDInfo.centralID, npIDInfo.localID);
		if (rc == NpDefine.RESULT_OK) {
			patrol.set(_ptz_patrol_info);
		}
		return rc;
	}
	
	protected int GetDeviceOrder(AtomicReference<Integer> order, long handle, NpIDExt npIDInfo) {
		// _order is zeroed first, and the order is boxed into the caller's AtomicReference only on
		// success.
		_order = 0;
		int rc = GetDeviceOrderJNI(handle, npIDInfo);
		if (NpDefine.RESULT_OK == rc)
			order.set(_order);
		return rc;
	}
	
	protected int GetSensorProfile(List<NpSensorProfile> profile, long handle, NpID npIDInfo) {
		// Cleared first for the same reason as _profile: InsertSensorProfileJNICallback only
		// appends.
		_sensorProfileList.clear();
		int rc = GetSensorProfileJNI(handle, npIDInfo.centralID, npIDInfo.localID);
		if (rc == NpDefine.RESULT_OK) {
			profile.clear();
			for (NpSensorProfile p:_sensorProfileList) {
				profile.add(p);
			}
		}
		return rc;
	}
	
	protected int SetPTZPatrolInfo(NpPTZPatrol patrol, long handle, NpID npIDInfo) {
		// The caller's NpPTZPatrol object is passed to native code to read. No scratch field is
		// involved.
		return SetPTZPatrolInfoJNI(handle, npIDInfo.centralID, npIDInfo.localID, patrol);
	}
	
	protected int PresetGo(long handle, NpID deviceID, NpPTZPreset ptzPreset) {
		// Both the preset name and number from ptzPreset are sent. The NpID overloads split the
		// id, and the NpIDExt overloads below pass the object whole.
		return PresetGoJNI(handle, deviceID.centralID, deviceID.localID, ptzPreset.m_preset_name, ptzPreset.m_preset_number);
	}
	
	protected int PresetSet(long handle, NpID deviceID, NpPTZPreset ptzPreset) {
		return PresetSetJNI(handle, deviceID.centralID, deviceID.localID, ptzPreset.m_preset_name, ptzPreset.m_preset_number);
	}
	
	protected int PresetClear(long handle, NpID deviceID, NpPTZPreset ptzPreset) {
		return PresetClearJNI(handle, deviceID.centralID, deviceID.localID, ptzPreset.m_preset_name, ptzPreset.m_preset_number);
	}
	
	protected int PresetGo(long handle, NpIDExt deviceID, NpPTZPreset ptzPreset) {
		return PresetGoExtJNI(handle, deviceID, ptzPreset.m_preset_name, ptzPreset.m_preset_number);
	}
	
	protected int PresetSet(long handle, NpIDExt deviceID, NpPTZPreset ptzPreset) {
		return PresetSetExtJNI(handle, deviceID, ptzPreset.m_preset_name, ptzPreset.m_preset_number);
	}
	
	protected int PresetClear(long handle, NpIDExt deviceID, NpPTZPreset ptzPreset) {
		return PresetClearExtJNI(handle, deviceID, ptzPreset.m_preset_name, ptzPreset.m_preset_number);
	}
	
	protected int EnablePatrol(long handle, NpID deviceID, boolean bEnable) {
		return EnablePatrolJNI(handle, deviceID.centralID, deviceID.localID, bEnable);
	}
	
	public int SaveSnapShotImage(String saveImageFileName, byte[] wholeBuffer, int dataLength, int frameWidth, int frameHeight) {
		// The utility methods need no SDK handle. They operate on the file name and buffer passed
		// in.
		return UtilitySaveSnapShotImageJNI(saveImageFileName, wholeBuffer, dataLength, frameWidth, frameHeight);
	}
	
	public int AddImageWaterMark(String imageFileName, NpDateTime datetimeInfo, String cameraName) {
		return UtilityAddImageWaterMarkJNI(imageFileName, datetimeInfo, cameraName);
	}
	
	public int EnableTalk(long handle, NpID npIDInfo, NpTalkAudioFormat talkAudioFormat) {
		// The talk audio format is copied back even when result is not RESULT_OK, so on failure
		// the caller receives whatever _talkAudioFormat held from earlier.
		int result = EnableTalkJNI(handle, npIDInfo.centralID, npIDInfo.localID);
        
		talkAudioFormat.m_channels = _talkAudioFormat.m_channels;
		talkAudioFormat.m_bitsPerSample = _talkAudioFormat.m_bitsPerSample;
		talkAudioFormat.m_sampleRate = _talkAudioFormat.m_sampleRate;
		talkAudioFormat.m_sampleRequest = _talkAudioFormat.m_sampleRequest;
		
		return result;
	}
	
	public int DisableTalk(long handle) {
		return DisableTalkJNI(handle);
	}
	
	public int SendAudioPacket(long handle, byte[] buffer, int transmit_size) {
		return SendAudioPacketJNI(handle, buffer, transmit_size);
	}
	
	public int GetTalkEnabledID(long handle, NpID enabledCameraID) {
		// The enabled camera id is copied out of _talkEnabledID only on RESULT_OK.
		int result = GetTalkEnabledIDJNI(handle);
		if (result == NpDefine.RESULT_OK) {			
			enabledCameraID.centralID = _talkEnabledID.centralID;
			enabledCameraID.localID = _talkEnabledID.localID;
		}
		return result;
	}
	
	///
	/// Playback 
	///
	public int CreatePlaybackPlayer(long handle, NpPlayerInfo pbPlayerInfo) {
		// Same pattern as CreateLiveViewPlayer, using the _pbPlayer field and the playback native
		// call.
		_pbPlayer = 0;
		int ret = PlaybackCreatePlayerJNI(handle);
		if (ret == NpDefine.RESULT_OK)
			pbPlayerInfo.SetHandleValue(_pbPlayer);
		return ret;
	}
	
	protected int DestroyPlaybackPlayer(NpPlayerInfo pbPlayerInfo) {
		_pbPlayer = 0;
		// The player is destroyed with the caller's handle value.
		int ret = PlaybackDestroyPlayerJNI(pbPlayerInfo.GetHandleValue());
		if (ret == NpDefine.RESULT_OK) {
			pbPlayerInfo.SetHandleValue(0);
			// On a successful destroy the export callbacks stored in pbPlayerInfo by
			// PlaybackExportVideo are released as well. They are not cleared from pbPlayerInfo.
			PlaybackUninitializeExportJNI(pbPlayerInfo.getExportEventCallback(), pbPlayerInfo.getExportOsdCallback());
		}
		return ret;
	}
	
	protected int PlaybackAttachSession(long handle, NpID npIDInfo, NpSession sessionInfo) {
		// Playback attach writes the same _np_session and _stSession fields as the live view
		// attach methods.
		_np_session = sessionInfo;
		_stSession = 0;
		int ret = PlaybackAttachSessionJNI(handle, npIDInfo.centralID, npIDInfo.localID, sessionInfo.m_ChannelID);
		if (ret == NpDefine.RESULT_OK) {
			sessionInfo.m_Handle = _stSession;
		}
		return ret;
	}
	
	protected int PlaybackAttachSessionExt(long handle, NpID npIDInfo, NpSession sessionInfo, 
			NpDefine.NpPixelFormat pixelFormat, NpScale npScale) {
		_np_session = sessionInfo;
		// ret is initialised to 0 only as a placeholder. It is always replaced by the native
		// result before being read.
		_stSession = 0;
		int ret = 0;
		int width = 0;
		int height = 0;
		if (npScale != null) {
			width = npScale.width;
			height = npScale.height;
		}
		ret = PlaybackAttachSessionExtJNI(handle, npIDInfo.centralID, npIDInfo.localID, pixelFormat.GetCode(),
				width, height, sessionInfo.m_ChannelID);
		if (ret == NpDefine.RESULT_OK) {
			sessionInfo.m_Handle = _stSession;
		}
		return ret;
	}
	
	protected int PlaybackAttachSession1Ext(long handle, NpID npIDInfo, NpSession sessionInfo, 
			NpDefine.NpPixelFormat pixelFormat, int streamIndex, NpScale npScale) {
		_np_session = sessionInfo;
		_stSession = 0;
		int ret = 0;
		int width = 0;
		int height = 0;
		if (npScale != null) {
			width = npScale.width;
			height = npScale.height;
		}
		// streamIndex is passed between the pixel format and the scale, matching the native
		// signature. With a null npScale, 0 and 0 are sent for the size.
		ret = PlaybackAttachSession1ExtJNI(handle, npIDInfo.centralID, npIDInfo.localID, pixelFormat.GetCode(), streamIndex,
				width, height, sessionInfo.m_ChannelID);
		if (ret == NpDefine.RESULT_OK) {
			sessionInfo.m_Handle = _stSession;
		}
		return ret;
	}
	
	protected int PlaybackAttachSessionExtExt(long handle, NpIDExt npIDExtInfo, NpSessionExt sessionExtInfo, 
			NpDefine.NpPixelFormat pixelFormat, NpScale npScale) {
		// The playback ExtExt attach uses the separate ext session fields, like its live view
		// counterpart.
		_np_session_ext = sessionExtInfo;
		_stSessionExtExt = 0;
		int width = 0;
		int height = 0;
		if (npScale != null) {
			width = npScale.width;
			height = npScale.height;
		}
		int ret = PlaybackAttachSessionExtExtJNI(handle, npIDExtInfo.centralID, npIDExtInfo.localID, pixelFormat.GetCode(), 
				width, height, sessionExtInfo.m_ChannelID);
		if (ret == NpDefine.RESULT_OK) 
			sessionExtInfo.m_Handle = _stSessionExtExt;	
		return ret;
	}
	
	protected int PlaybackAttachSession1ExtExt(long handle, NpIDExt npIDExtInfo, NpSessionExt sessionExtInfo, 
			NpDefine.NpPixelFormat pixelFormat, int streamIndex, NpScale npScale) {
		// Same as PlaybackAttachSessionExtExt, with an extra streamIndex argument.
		_np_session_ext = sessionExtInfo;
		_stSessionExtExt = 0;
		int width = 0;
		int height = 0;
		if (npScale != null) {
			width = npScale.width;
			height = npScale.height;
		}
		int ret = PlaybackAttachSession1ExtExtJNI(handle, npIDExtInfo.centralID, npIDExtInfo.localID, pixelFormat.GetCode(), 
				streamIndex, width, height, sessionExtInfo.m_ChannelID);
		if (ret == NpDefine.RESULT_OK) 
			sessionExtInfo.m_Handle = _stSessionExtExt;	
		return ret;
	}
	
	protected int PlaybackDetachSessionExtExt(long handle, long session) {
		return PlaybackDetachSessionExtExtJNI(handle, session);
	}
	
	protected int PlaybackDetachSession(long handle, long session) {
		return PlaybackDetachSessionJNI(handle, session);
	}
	
	protected int PlaybackOpenRecord(long handle, NpDateTime startTime, NpDateTime endTime) {
		// The time range objects are handed to native code as they are. No conversion happens in
		// Java.
		return PlaybackOpenRecordJNI(handle, startTime, endTime);
	}
	
	protected int PlaybackOpenSequencedRecord(long handle, NpDateTime startTime, NpDateTime endTime,
		                                      NpSequencedRecord[] sequence_record) {
		// The sequence array, for example the records gathered by GetSequencedRecord and copied
		// into an array, is passed through with the time range.
		return PlaybackOpenSequencedRecordJNI(handle, startTime, endTime, sequence_record);                                      
	}
	
	protected int PlaybackSetAudioOn(long handle, long session) {
		return PlaybackSetAudioOnJNI(handle, session);
	}
	
	protected int PlaybackSetAudioOff(long handle) {
		return PlaybackSetAudioOffJNI(handle);
	}
	
	protected int PlaybackSeek(long handle, NpDateTime sessionTime) {
		// Seek, play, pause, step, next and previous each forward the player handle and return the
		// native code, without touching Java state.
		return PlaybackSeekJNI(handle, sessionTime);
	}
	
	protected int PlaybackPlay(long handle) {
		return PlaybackPlayJNI(handle);
	}
	
	protected int PlaybackPause(long handle) {
		return PlaybackPauseJNI(handle);
	}
	
	protected int PlaybackStepForward(long handle) {
		return PlaybackStepForwardJNI(handle);
	}
	
	protected int PlaybackStepBackward(long handle) {
		return PlaybackStepBackwardJNI(handle);
	}
	
	protected int PlaybackNext(long handle) {
		return PlaybackNextJNI(handle);
	}
	
	protected int PlaybackPrevious(long handle) {
		return PlaybackPreviousJNI(handle);
	}
	
	protected int PlaybackSetSpeed(long handle, Float speed) {
		// The Float is auto-unboxed for the native float parameter, so a null speed throws
		// NullPointerException before any native call.
		return PlaybackSetSpeedJNI(handle, speed);
	}
	
	protected int PlaybackGetSpeed(long handle, AtomicReference<Float> speed) {
		// The speed arrives in _speed and is boxed into the caller's AtomicReference only on
		// RESULT_OK.
		int ret = PlaybackGetSpeedJNI(handle);
		if (ret == NpDefine.RESULT_OK)
			speed.set(_speed);
		return ret;
	}

	protected int PlaybackGetTime(long handle, NpDateTime sessionTime) {
		// The current time is written directly into the caller's NpDateTime by native code.
		return PlaybackGetTimeJNI(handle, sessionTime);
	}
	
	protected int PlaybackGetPlayerState(long handle, NpPlayerState state) {
		int ret = PlaybackGetPlayerStateJNI(handle);
		if (ret == NpDefine.RESULT_OK) {
			// The native state code in _playerState is matched against PASUE, STOP and RUNNING. A
			// code matching none of them turns a RESULT_OK into RESULT_FAILED and leaves state
			// unchanged.
			if (NpPlayerState.NpPlayerStateType.PASUE.GetCode() == _playerState)
				state.setType(NpPlayerState.NpPlayerStateType.PASUE);
			else if (NpPlayerState.NpPlayerStateType.STOP.GetCode() == _playerState) 
				state.setType(NpPlayerState.NpPlayerStateType.STOP);
			else if (NpPlayerState.NpPlayerStateType.RUNNING.GetCode() == _playerState) 
				state.setType(NpPlayerState.NpPlayerStateType.RUNNING);
			else
				ret = NpDefine.RESULT_FAILED;
		}
		return ret;
	}
	
	public int PlaybackExportVideo(NpPlayerInfo playerInfo, NpExportContent exportContent, String outputFileName, 
			int formatIndex, int profileIndex, NpExportEventHandle exportEventHandle, NpExportOSDHandle exportOSDHandle) { 
		// m_ExportCS serializes this method with PlaybackStopExport, so a stop issued while an
		// export call is running waits until it returns.
		synchronized (m_ExportCS) {
			m_ExportEventHandle = exportEventHandle;
			m_ExportOSDHandle = exportOSDHandle;
			// Native export callbacks left by an earlier export on this player are released first.
			// Then the player's stored pointers are zeroed, so a failure during the new export
			// does not leave stale values in playerInfo.
			PlaybackUninitializeExportJNI(playerInfo.getExportEventCallback(), 
										  playerInfo.getExportOsdCallback());
			
			playerInfo.setExportCallback(0, 0);
			int ret = PlaybackExportVideoJNI(playerInfo.GetHandleValue(), exportContent.id, exportContent.start, exportContent.end, 
					                         exportContent.excludeAudio, outputFileName, formatIndex, profileIndex);
					
			// Whatever callback values the native export left in _export_event_callback and
			// _export_osd_callback are stored on the player, even when ret is a failure.
			// DestroyPlaybackPlayer and the next export release them.
			playerInfo.setExportCallback(_export_event_callback, _export_osd_callback);

			return ret;
		}	
	}
	
	public int PlaybackStopExport(long handle) {
		synchronized (m_ExportCS) {
			// Taking the export lock keeps a stop from interleaving with the callback bookkeeping
			// in PlaybackExportVideo.
			return PlaybackStopExportJNI(handle);
		}
	}
	
	public int PlaybackGetExportFormatList(long handle, Vector<NpExportFormat> exportFormatList) {
		// The caller's vector is not cleared. Each format reported is appended, and a blank
		// _exportFormat collects profiles for the next format.
		_exportFormatVector = exportFormatList;
		_exportFormat = new	NpExportFormat();
		return PlaybackGetExportFormatListJNI(handle);
	}
	
	public int PlaybackGetScaleSnapShotImage(byte buf[], long handle, long session, int format, int width, int height) {
	    return PlaybackGetScaleSnapShotImageJNI(buf, handle, session, format, width, height);
	}
	
	public int PlaybackSaveSnapShotOriginalImage(long handle, String imageFileName) {
		return PlaybackSaveOriginalSnapShotImageJNI(handle, imageFileName);
	}
	
	public int GetMetadataLog(long handle, NpDateTime start, NpDateTime end, NpID[] ids, String indexMetadataSourceId,
	                          boolean includePlaybackLog, List<NpMetadataLog> metadataLog, AtomicReference<Boolean> isExceedMaxLimit) {
        // The caller's list becomes the target of InsertPlaybackMetadataCallback and is cleared up
        // front, so on failure it may be empty or partly filled.
        _playbackMetadataList = metadataLog;
        _playbackMetadataList.clear();
        _isMetadataLogExceedMaxLimit = false;
		int ret = GetMetadataLogJNI(handle, start, end, ids, indexMetadataSourceId, includePlaybackLog);
		// The limit flag is reset before the call, and it is copied out whatever ret is, so it
		// reflects only this call's IsMetadataLogExceedMaxLimitCallback.
		isExceedMaxLimit.set(_isMetadataLogExceedMaxLimit);
		return ret;
	}

	public int GetMultiMediaMetadataListExt(long handle, NpDateTime start, NpDateTime end, NpIDExt[] npIDExt, long maxRecords, 
							 				String metadataQuery, boolean containsPlaybackPath,
							 				NpMultimediaMetadataListExt metaData, AtomicReference<Boolean> isExceedMaxLimit) {
		// Here native code fills metaData and isExceedMaxLimit itself, unlike GetMetadataLog,
		// which collects through callbacks.
		return GetMultiMediaMetadataListExtJNI(handle, start, end, npIDExt, maxRecords, metadataQuery, containsPlaybackPath,
                                               metaData, isExceedMaxLimit);		
	}
	
	public void InsertPlaybackMetadataCallback(int centralID, int localID, int subType, int type, int year, int month, int day, int hour,
											   int minute, int second, int milliSecond, int dataLength, byte[] data) {
		NpID id = new NpID();
		id.centralID = centralID;
		id.localID = localID;
		
		// The Date is built from the given components in the JVM's default time zone. The
		// millisecond is set separately because the six-argument set leaves it as it was.
		Calendar cal = Calendar.getInstance();
		cal.set(year, month, day, hour, minute, second);
		cal.set(Calendar.MILLISECOND, milliSecond);
		Date datetime = cal.getTime();
		
		NpMetadataLog metadatalog = new NpMetadataLog(id, datetime, type, subType, dataLength, data);
		_playbackMetadataList.add(metadatalog);
	}
	
	public void IsMetadataLogExceedMaxLimitCallback(boolean isExceedMaxLimit) {
		// Records the flag for GetMetadataLog, which reads it after its native call returns.
		_isMetadataLogExceedMaxLimit = isExceedMaxLimit;
	}
	
	//
    // the callback function from JNI
	//
	private void InsertExportFormatCallback(int format, String description) {
		// Commits the pending format, including the profiles added to it by earlier
		// InsertExportProfileCallback calls, then starts a new one. A format's profiles must
		// therefore arrive before its format callback.
		_exportFormat.format = format;
		_exportFormat.description = new String(description);
		_exportFormatVector.add(_exportFormat);
		_exportFormat = new NpExportFormat();
	}
	
	private void InsertExportProfileCallback(int index, String description) {
		// The description is copied into a new String object before it is stored in the profile.
		_exportFormat.profiles.add(new NpExportProfile(index, new String(description)));
	}
	
	private native int PlaybackStopExportJNI(long handle);  
	
	///
	/// Search 
	///
	public int RefreshRecordLogs(long handle) {
		// Asks the native side to reload record logs. No Java list is involved.
		return RefreshRecordLogsJNI(handle);
	}
	
	public int GetRecordDateList(long handle, List<Date> recordDateList) {
		// The caller's list is cleared before the native call, and InsertRecordDateCallback
		// appends one Date per record date.
		_recordDateList = recordDateList;
		_recordDateList.clear();
		return GetRecordDateListJNI(handle);
	}
	
	public void InsertRecordDateCallback(int year, int month, int day, int hour, int minute, int second, int milliSecond) {
		// Same Date building as the metadata callback: default time zone, with milliseconds set in
		// a second step.
		Calendar cal = Calendar.getInstance();
		cal.set(year, month, day, hour, minute, second);
		cal.set(Calendar.MILLISECOND, milliSecond);
		Date datetime = cal.getTime();
		_recordDateList.add(datetime);
	}
	
	public int GetScheduleLogs(long handle, NpDateTime queryDate, List<NpScheduleLog> schLogList) {
		// The caller's list is cleared and then filled by InsertSchLogCallback.
		_scheduleLogList = schLogList;
		_scheduleLogList.clear();
		return GetScheduleLogsJNI(handle, queryDate);
	}
	
	public int GetScheduleLogsList(long handle, NpDateTime queryDate, List<List<NpScheduleLog>> schLogListList) {
		// The outer list is cleared. InsertSchLogListCallback grows it on demand, one inner list
		// per index.
		_scheduleLogListList = schLogListList;
		_scheduleLogListList.clear();
		return GetScheduleLogsListJNI(handle, queryDate);
	}
	
	public void InsertSchLogCallback(int centralID, int localID, NpDateTime start, NpDateTime end, int RecordType) {
		NpID id = new NpID();
		id.centralID = centralID;
		id.localID = localID;
		
		// One Calendar is reused for start and end. Each set call replaces every field the
		// following getTime reads, so the end date does not inherit parts of the start.
		Calendar cal = Calendar.getInstance();
		cal.set(start.m_year, start.m_month, start.m_day, start.m_hour, start.m_minute, start.m_second); 
		cal.set(Calendar.MILLISECOND, start.m_milliSecond);
		Date start_datetime = cal.getTime();
		cal.set(end.m_year, end.m_month, end.m_day, end.m_hour, end.m_minute, end.m_second);
		cal.set(Calendar.MILLISECOND,  end.m_milliSecond);
		Date end_datetime = cal.getTime();
		
		NpScheduleLog.NpScheduleType rType = NpScheduleLog.NpScheduleType.convertScheduleType(RecordType);
		// convertScheduleType returns null for a record type it does not know. Such a log is
		// dropped silently, while the other logs are kept.
		if (rType != null) {
			NpScheduleLog schLog = new NpScheduleLog(id, start_datetime, end_datetime, rType);
			_scheduleLogList.add(schLog);
		}
	}
	
	/**
	 * Example: with an empty outer list and index 2, the loop adds inner lists at 0, 1 and 2, and
	 * the log goes into the third. A later index 1 adds none.
	 */
	public void InsertSchLogListCallback(int index, int centralID, int localID, NpDateTime start, NpDateTime end, int RecordType) {
		NpID id = new NpID();
		id.centralID = centralID;
		id.localID = localID;
		
		Calendar cal = Calendar.getInstance();
		cal.set(start.m_year, start.m_month, start.m_day, start.m_hour, start.m_minute, start.m_second); 
		cal.set(Calendar.MILLISECOND, start.m_milliSecond);
		Date start_datetime = cal.getTime();
		cal.set(end.m_year, end.m_month, end.m_day, end.m_hour, end.m_minute, end.m_second);
		cal.set(Calendar.MILLISECOND,  end.m_milliSecond);
		Date end_datetime = cal.getTime();
		
        // The outer list grows to hold the index, one inner list per index.
        while (_scheduleLogListList.size() <= index)
            _scheduleLogListList.add(new ArrayList<NpScheduleLog>());
		
		NpScheduleLog.NpScheduleType rType = NpScheduleLog.NpScheduleType.convertScheduleType(RecordType);
		if (rType != null) {
			NpScheduleLog schLog = new NpScheduleLog(id, start_datetime, end_datetime, rType);
			// A negative index skips the growth loop, so get throws IndexOutOfBoundsException
			// here, but only when the record type converts.
			_scheduleLogListList.get(index).add(schLog);
		}
	}
	
	public int GetRecordLogs(long handle, NpDateTime queryDate, List<NpRecordLog> recLogList) {
		// The caller's list is cleared and then filled by InsertRecLogCallback during the native
		// call.
		_recordLogList = recLogList;
		_recordLogList.clear();
		return GetRecordLogsJNI(handle, queryDate);
	}
	
	public int GetRecordLogsExt(long handle, NpDateTime queryDate, List<NpRecordLogExt> recLogList) {
		// The ext logs go to _recordLogList_ext through InsertRecLogExtCallback.
		// QueryRecordLogsExt shares this field.
		_recordLogList_ext = recLogList;
		_recordLogList_ext.clear();
		return GetRecordLogsExtJNI(handle, queryDate);
	}
	
	public int QueryRecordLogsExt(long handle, NpIDExt[] idList, NpDateTime start, NpDateTime end, List<NpRecordLogExt> recLogList) {
		_recordLogList_ext = recLogList;
		_recordLogList_ext.clear();
		// The ids are split into parallel long arrays, e.g. ids (1,5) and (1,7) become centralID
		// [1,1] and localID [5,7]. An empty idList sends two empty arrays.
		long[] centralID = new long[idList.length];
		long[] localID = new long[idList.length];	
		for (int i = 0; i < idList.length; i++) {
			centralID[i] = idList[i].centralID;
			localID[i] = idList[i].localID;
		}	
		return QueryRecordLogsExtJNI(handle, centralID, localID, start, end);
	}
	
	public int GetRecordLogsListExt(long handle, NpDateTime queryDate, List<List<NpRecordLogExt>> recLogListList) {
		// The outer list is cleared and grows by index in InsertRecLogListExtCallback.
		_recordLogListList_ext = recLogListList;
		_recordLogListList_ext.clear();
		return GetRecordLogsListExtJNI(handle, queryDate);
	}
	
	public int GetSequencedRecord(long handle, NpDateTime queryStartTime, NpDateTime queryEndTime, 
							  	  NpID[] idList, List<NpSequencedRecord> sequence_record) {
		// The caller's list is cleared, then filled by InsertSequencedRecordCallback. The ids are
		// split into int arrays in the same index order.
		_sequence_record = sequence_record;
		_sequence_record.clear();
		
		int[] centralID = new int[idList.length];
		int[] localID = new int[idList.length];
		for (int i=0; i<idList.length; i++) {
			centralID[i] = idList[i].centralID;
			localID[i] = idList[i].localID;
		}
		return GetSequencedRecordJNI(handle, queryStartTime, queryEndTime,
									 centralID, localID);
	}
	
	public void InsertSequencedRecordCallback(int centralID, int localID, 
											  NpDateTime start, NpDateTime end,
											  int type, int size) {
		// Unlike the log callbacks, the NpDateTime start and end are stored as received, with no
		// conversion to Date.
		NpID id = new NpID(centralID, localID);
		_sequence_record.add(new NpSequencedRecord(id, start, end, type, size));
	}
	
	public void InsertRecLogCallback(int centralID, int localID, NpDateTime start, NpDateTime end) {
		NpID id = new NpID();
		id.centralID = centralID;
		id.localID = localID;
		
		// Converts start and end to Date with one reused Calendar, as in the schedule log
		// callback.
		Calendar cal = Calendar.getInstance();
		cal.set(start.m_year, start.m_month, start.m_day, start.m_hour, start.m_minute, start.m_second); 
		cal.set(Calendar.MILLISECOND, start.m_milliSecond);
		Date start_datetime = cal.getTime();
		cal.set(end.m_year, end.m_month, end.m_day, end.m_hour, end.m_minute, end.m_second);
		cal.set(Calendar.MILLISECOND,  end.m_milliSecond);
		Date end_datetime = cal.getTime();
		
		NpRecordLog recLog = new NpRecordLog(id, start_datetime, end_datetime);
		_recordLogList.add(recLog);
	}
	
	public void InsertRecLogExtCallback(long centralID, long localID, NpDateTime start, NpDateTime end) {
		// The ext record log keeps long ids in an NpIDExt and converts times the same way.
		NpIDExt id = new NpIDExt(centralID, localID);
		
		Calendar cal = Calendar.getInstance();
		cal.set(start.m_year, start.m_month, start.m_day, start.m_hour, start.m_minute, start.m_second); 
		cal.set(Calendar.MILLISECOND, start.m_milliSecond);
		Date start_datetime = cal.getTime();
		cal.set(end.m_year, end.m_month, end.m_day, end.m_hour, end.m_minute, end.m_second);
		cal.set(Calendar.MILLISECOND,  end.m_milliSecond);
		Date end_datetime = cal.getTime();
		
		NpRecordLogExt recLogExt = new NpRecordLogExt(id, start_datetime, end_datetime);
		_recordLogList_ext.add(recLogExt);
	}
	
	public void InsertRecLogListExtCallback(int index, long centralID, long localID, NpDateTime start, NpDateTime end) {
		NpIDExt id = new NpIDExt(centralID, localID);
		
		Calendar cal = Calendar.getInstance();
		cal.set(start.m_year, start.m_month, start.m_day, start.m_hour, start.m_minute, start.m_second); 
		cal.set(Calendar.MILLISECOND, start.m_milliSecond);
		Date start_datetime = cal.getTime();
		cal.set(end.m_year, end.m_month, end.m_day, end.m_hour, end.m_minute, end.m_second);
		cal.set(Calendar.MILLISECOND,  end.m_milliSecond);
		Date end_datetime = cal.getTime();
		
        // The outer list grows to hold the index, one inner list per index.
        while (_recordLogListList_ext.size() <= index)
            _recordLogListList_ext.add(new ArrayList<NpRecordLogExt>());
		
		NpRecordLogExt recLogExt = new NpRecordLogExt(id, start_datetime, end_datetime);
		_recordLogListList_ext.get(index).add(recLogExt);
	}
	
	public int GetEventLogs(long handle, NpDateTime startDate, NpDateTime endDate, List<NpEventLog> eventLogList) {
		// Cleared and filled through InsertEvtLogCallback, one NpEventLog per reported event.
		_eventLogList = eventLogList;
		_eventLogList.clear();
		return GetEventLogsJNI(handle, startDate, endDate);
	}
	
	public void InsertEvtLogCallback(int centralID, int localID, 
									 NpDateTime tm, int event, 
									 String description) {
		NpID id = new NpID();
		id.centralID = centralID;
		id.localID = localID;
		
		// The event time becomes a Date in the default time zone, milliseconds included.
		Calendar cal = Calendar.getInstance();
		cal.set(tm.m_year, tm.m_month, tm.m_day, tm.m_hour, tm.m_minute, tm.m_second); 
		cal.set(Calendar.MILLISECOND, tm.m_milliSecond);
		Date datetime = cal.getTime();
		
		NpEventLog eventlog = new NpEventLog(id, datetime, event, description);
		_eventLogList.add(eventlog);
	}
	
	public void InsertMetadataSourceJNICallback(int centralID, int localID, String name, String ip, long port, int type) {
		NpMetadataSource metadata = new NpMetadataSource();
		metadata.id.centralID = centralID;
		metadata.id.localID = localID;
		metadata.name = name;
		metadata.ip = ip;
		metadata.port = port;
		// The numeric type is converted through NpMetadataSourceType.convertToNpMetadataSourceType
		// before it is stored.
		metadata.type = NpMetadataSource.NpMetadataSourceType.convertToNpMetadataSourceType(type);
		// The source takes over the channels collected since the previous source callback. A new
		// list is then started, so channels must be reported before the source they belong to.
		metadata.channels = _metadataChannelList;
		_metadataSourceList.add(metadata);
		_metadataChannelList = new ArrayList<NpMetadataChannel>();
	}
	
	public void InsertMetadataChannelJNICallback(int centralID, int localID, String name) {
		NpMetadataChannel channel = new NpMetadataChannel();
		channel.id.centralID = centralID;
		channel.id.localID = localID;
		channel.name = name;
		// Adds to the pending channel list, which the next InsertMetadataSourceJNICallback
		// attaches to its source.
		_metadataChannelList.add(channel);
	}
	
	///
	/// Backup 
	///
	public int GetMaxDurationDay(long handle, AtomicReference<Integer> value) {
		// The limit arrives in _maxDurationDay and is boxed into value only on success.
		int ret = GetMaxDurationDayJNI(handle);
		if (ret == NpDefine.RESULT_OK)
			value.set(_maxDurationDay);
		return ret;
	}
	
	public int GetBackupFileSize(long handle, NpBackupWorkerInfo backupWorkerInfo) {
		// The camera ids in m_id are split into parallel int arrays for the native call. A null
		// m_id throws NullPointerException here.
		int[] centralID = new int[backupWorkerInfo.m_id.length];
		int[] localID = new int[backupWorkerInfo.m_id.length];
		for (int i=0; i<backupWorkerInfo.m_id.length; i++) {
			centralID[i] = backupWorkerInfo.m_id[i].centralID;
			localID[i] = backupWorkerInfo.m_id[i].localID;
		}
		int ret = GetBackupFileSizeJNI(handle, backupWorkerInfo.start, backupWorkerInfo.end, centralID, localID, backupWorkerInfo.bIncludePlayback);
		if (ret == NpDefine.RESULT_OK) {
			backupWorkerInfo.m_uTotalSize = _backupsize1;
			// The native side reports the size as two halves. _backupsize1 is shifted into the
			// high 32 bits and _backupsize2 added, e.g. 1 and 5 give 4294967301 bytes.
			backupWorkerInfo.m_uTotalSize = (backupWorkerInfo.m_uTotalSize << 32) + _backupsize2;
		}
	
		return ret;
	}
	
	public int GetSequencedBackupFileSize(long handle, long recordHandle, NpSequencedRecord[] sequence_record, NpBackupWorkerInfo backupWorkerInfo) {
		// Same id splitting as GetBackupFileSize, plus the record handle and sequence array for
		// the sequenced variant.
		int[] centralID = new int[backupWorkerInfo.m_id.length];
		int[] localID = new int[backupWorkerInfo.m_id.length];
		for (int i=0; i<backupWorkerInfo.m_id.length; i++) {
			centralID[i] = backupWorkerInfo.m_id[i].centralID;
			localID[i] = backupWorkerInfo.m_id[i].localID;
		}
		int ret = GetSequencedBackupFileSizeJNI(handle, recordHandle, backupWorkerInfo.start, backupWorkerInfo.end, centralID, localID, sequence_record, backupWorkerInfo.bIncludePlayback);
		if (ret == NpDefine.RESULT_OK) {
			backupWorkerInfo.m_uTotalSize = _backupsize1;
			// The size is combined from high and low halves in the same way as in
			// GetBackupFileSize.
			backupWorkerInfo.m_uTotalSize = (backupWorkerInfo.m_uTotalSize << 32) + _backupsize2;
		}

        return ret;
	}
	
	public int BackupInitial(long handle, NpBackupWorkerInfo backupWorkerInfo, NpBackupHandle backupHandle) {
        // _backupworker is zeroed so the worker copied out comes only from this native call.
        _backupworker = 0;
		int[] centralID = new int[backupWorkerInfo.m_id.length];
		int[] localID = new int[backupWorkerInfo.m_id.length];
		for (int i=0; i<backupWorkerInfo.m_id.length; i++) {
			centralID[i] = backupWorkerInfo.m_id[i].centralID;
			localID[i] = backupWorkerInfo.m_id[i].localID;
		}
		// m_BackupHandler is assigned before the native call and is cleared only by a successful
		// BackupUninit.
		m_BackupHandler = backupHandle;
		int ret = BackupInitialJNI(handle, backupWorkerInfo.start, backupWorkerInfo.end, centralID, localID, backupWorkerInfo.bEventLog, backupWorkerInfo.bCounterLog, backupWorkerInfo.bSystemLog, backupWorkerInfo.bPosRecord, backupWorkerInfo.bIncludePlayback);
		if (ret == NpDefine.RESULT_OK)
			backupWorkerInfo.SetBackupWorker(_backupworker);
		return ret;
	}
	
	public int BackupSequencedInitial(long handle, long recordHandle, NpDateTime startTime, NpDateTime endTime, 
									  NpID[] idList, NpSequencedRecord[] sequence_record, 
									  NpBackupWorkerInfo backupWorkerInfo, NpBackupHandle backupHandle) {
        // This variant takes its ids and times from the parameters, not from backupWorkerInfo, and
        // uses backupWorkerInfo only for the log flags and the result.
        _backupworker = 0;
		int[] centralID = new int[idList.length];
		int[] localID = new int[idList.length];
		for (int i=0; i<idList.length; i++) {
			centralID[i] = idList[i].centralID;
			localID[i] = idList[i].localID;
		}
		m_BackupHandler = backupHandle;
		int ret = BackupSequencedInitialJNI(handle, recordHandle, startTime, endTime,
											centralID, localID, sequence_record, 
										    backupWorkerInfo.bEventLog, backupWorkerInfo.bCounterLog, backupWorkerInfo.bSystemLog, backupWorkerInfo.bPosRecord, backupWorkerInfo.bIncludePlayback);
		if (ret == NpDefine.RESULT_OK)
			backupWorkerInfo.SetBackupWorker(_backupworker);
		return ret;
	}
	
	protected int BackupUninit(long handle, NpBackupWorkerInfo backupWorkerInfo) {
        _backupworker = 0;
		// The worker value stored by the initial call is passed back to native code.
		int ret = BackupUninitJNI(handle, backupWorkerInfo.GetBackupWorker());
		if (ret == NpDefine.RESULT_OK) {
			// Only a successful uninit zeroes the worker and drops the backup handler. After a
			// failure both remain.
			backupWorkerInfo.SetBackupWorker(0);
			m_BackupHandler = null;
		}
		return ret;
	}
	
	public int BackupGetBackupFileItemList(long handle, List<NpBackupItem> backupItemList) {
		// The caller's list is cleared and then receives one NpBackupItem per
		// InsertBackupItemJNICallback.
		_backupItemList = backupItemList;
		_backupItemList.clear();
		return BackupGetBackupFileItemListJNI(handle);
	}
	
	public void InsertBackupItemJNICallback(String fileItem) {
		// Each callback adds a new item holding only the file name.
		NpBackupItem backupItem = new NpBackupItem();
		backupItem.name = fileItem;
		_backupItemList.add(backupItem);
	}

	protected int BackupSetBackupDestinationDir(long handle, String mediaPath) {
		// The destination path is forwarded unchanged, and the backup controls below each forward
		// only the handle.
		return BackupSetBackupDestinationDirJNI(handle, mediaPath);
	}
	
	protected int BackupStart(long handle) {
		return BackupStartJNI(handle);
	}
	
	protected int BackupPause(long handle) {
		return BackupPauseJNI(handle);
	}
	
	protected int BackupResume(long handle) {
		return BackupResumeJNI(handle);
	}
	
	protected int BackupAbort(long handle) {
		return BackupAbortJNI(handle);
	}
	
	/**
	 * Handler fields: null means not subscribed. m_EventHandlerCS guards both event handlers, and
	 * m_ExportCS guards the export methods.
	 */
	private EventHandle m_EventHandler = null;
	private EventHandleExt m_EventHandlerExt = null;
	private MetadataHandle m_MetadataHandler = null;
	private Object m_EventHandlerCS = new Object();
	private Object m_ExportCS = new Object();
	
	/**
	 * Scratch result fields: wrapper methods reset some of them, native calls set them, and the
	 * wrapper copies them out on RESULT_OK. They are shared by every method that uses them on this
	 * instance.
	 */
	private int _order = 0;
	private long _handle = 0;
	private long _lvplayer = 0;
	private long _pbPlayer = 0;
	private long _stSession = 0;
	private long _eventSession = 0;	
	private String _serverID = null;
	private NpSession _np_session = null;

	/**
	 * Devices under construction during device-list callbacks. Each one is replaced after it is
	 * committed to a group.
	 */
	private NpDevice _device = new NpDevice();
	private NpDeviceExt _device_ext = new NpDeviceExt();
	private long _stSessionExtExt = 0;
	private NpSessionExt _np_session_ext = null;
    private NpExportEventHandle m_ExportEventHandle = null;
    private NpExportOSDHandle m_ExportOSDHandle = null;
    private boolean _isMetadataLogExceedMaxLimit = false;
	
	/**
	 * Targets of the device-list callbacks. Each one is the caller's object once GetDeviceList or
	 * its ext variants have run.
	 */
	private NpDeviceGroup _group = new NpDeviceGroup();
	private NpDeviceGroupExt _group_ext = new NpDeviceGroupExt();
	private NpPTZCapability _ptzCapability = new NpPTZCapability();
	private double _sessionBitrate = 0;
	private float _speed = 0;
	private int _playerState = 0;
	
	/**
	 * Collection targets for playback export and search callbacks. Each one is bound to a caller's
	 * list by the method that starts the matching native query.
	 */
	private NpExportFormat _exportFormat = null;
	private Vector<NpExportFormat> _exportFormatVector = null;
	private List<Date> _recordDateList = null;
	private List<NpScheduleLog> _scheduleLogList = null;
	private List<List<NpScheduleLog>> _scheduleLogListList = null;
	private List<NpMetadataLog> _playbackMetadataList = null;
	/**
	 * Native export callback values copied into the player's info after each export.
	 */
	private long _export_event_callback = 0;
	private long _export_osd_callback = 0;
	private List<NpRecordLog> _recordLogList;
	private List<NpRecordLogExt> _recordLogList_ext;
	private List<List<NpRecordLogExt>> _recordLogListList_ext;
	private List<NpSequencedRecord> _sequence_record;
	private List<NpEventLog> _eventLogList;
	/**
	 * Scratch lists and objects that the profile and PTZ getters clear before each native call and
	 * copy from afterwards.
	 */
	private List<NpDefine.NpStreamProfile> _profile = new ArrayList<NpDefine.NpStreamProfile>();
	private List<NpSensorProfile> _sensorProfileList = new ArrayList<NpSensorProfile>();
	private NpPTZPresetList _ptz_preset_list = new NpPTZPresetList();
	private NpPTZPresetType _ptz_preset_type = new NpPTZPresetType();
	private NpPTZPatrol _ptz_patrol_info = new NpPTZPatrol();
	
	/**
	 * The two halves of a backup size, combined as (_backupsize1 << 32) + _backupsize2.
	 */
	private long _backupworker = 0;
	private long _backupsize1 = 0;
	private long _backupsize2 = 0;
	private int _backupState = 0;
	
	private List<NpBackupItem> _backupItemList = null;
	private NpBackupHandle m_BackupHandler = null;
	
	private int _maxDurationDay = 0;
	private int _dio_status = 0;
	private long _do_privilege = 0;
	private int _push_status = 0;
	
	/**
	 * Talk and capability scratch objects. _deviceCapability is replaced by the caller's object on
	 * each GetDeviceCapability call.
	 */
	private NpID _talkEnabledID = new NpID();
	private NpTalkAudioFormat _talkAudioFormat = new NpTalkAudioFormat();
	private NpDeviceCapability _deviceCapability = new NpDeviceCapability();	
	private List<NpMetadataSource> _metadataSourceList = null;
	private List<NpMetadataChannel> _metadataChannelList = null;

	/**
	 * Native entry points. Each returns a result code that wrappers compare with
	 * NpDefine.RESULT_OK.
	 */
	private native int InitialSDKJNI();
	private native int UninitialSDKJNI();
	private native int CreateHandleJNI(int connectionType, String serverIP, String loginName, String password, long port);
	private native int CreateLiteHandleJNI(int connectionType, String serverIP, String loginName, String password, long port);
	private native int DestroyHandleJNI(long handle);
	private native int GetDeviceListJNI(long handle);
	private native int GetDeviceListExtJNI(long handle);
	private native int GetDeviceListFromServerJNI(long handle, NpIDExt npIDExtInfo);
	private native int GetServerInfoJNI(long handle, NpServerInfo serverInfo);
	private native int GetRecordingServerListJNI(long handle, NpServerList recordingServers);
	private native int GetServerIdentificationJNI(long handle);
	private native int GetMetadataSourceListJNI(long handle);
	private native int EventSubscribeJNI(long handle);
	private native int EventSubscribeExtJNI(long handle);
	private native int EventUnsubscribeExtJNI(long handle);
	private native int EventUnsubscribeJNI(long handle);
	private native int MetadataSubscribeJNI(long handle);
	private native int MetadataUnsubscribeJNI(long handle);
	
	/**
	 * Releases the export callbacks that PlaybackExportVideo stored on a player. Destroy and
	 * re-export both call it.
	 */
	private native int PlaybackUninitializeExportJNI(long pbEventCallback, long pbOSDCallback);
	
	///
	/// Live View 
	///
	private native int LiveViewCreatePlayerJNI(long handle);
	/**
	 * Live view natives mirror the wrappers above. The ExtExt forms take long ids, and the others
	 * take int ids.
	 */
	private native int LiveViewDestroyPlayerJNI(long handle);
	private native int LiveViewAttachSessionJNI(long handle, int centralID, int localID, int channelId);
	private native int LiveViewAttachSessionExtJNI(long handle, int centralID, int localID, int streamProfile, int pixelFormat, int width, int height, int channelId);
	private native int LiveViewAttachRawVideoSessionExtJNI(long handle, int centralID, int localID, int streamProfile, int pixelFormat, int width, int height, int channelId);
	private native int LiveViewAttachSessionExtExtJNI(long handle, long centralID, long localID, int streamProfile, int pixelFormat, int width, int height, int channelId);
	private native int LiveViewDetachSessionExtExtJNI(long handle, long session);
	private native int LiveViewDetachSessionJNI(long handle, long session);
	private native int LiveViewSetAudioOnJNI(long handle, long session);
	private native int LiveViewSetAudioOffJNI(long handle);
	private native int LiveViewGetSessionBitrateJNI(long handle, long session);
		
	private native int ControlPTZHomeJNI(long handle, int centralID, int localID);
	private native int ControlPTZExtHomeJNI(long handle, NpIDExt npIDInfo);
	private native int ControlDigitalOutputJNI(long handle, int centralID, int localID, int doIndex);
	private native int ControlDigitalOutputExtJNI(long handle, long centralID, long localID, int doIndex);
	private native int GetDeviceCapabilityJNI(long handle, int centralID, int localID);
	private native int GetPTZCapabilityJNI(long handle, int centralID, int localID);
	private native int GetPTZCapabilityExtJNI(long handle, long centralID, long localID);
	private native int GetDOPrivilegeJNI(long handle, int centralID, int localID);
	private native int GetDOPrivilegeExtJNI(long handle, long centralID, long localID);
	private native int GetDIOStatusJNI(long handle, int centralID, int localID);
	private native int GetDIOStatusExtJNI(long handle, long centralID, long localID);
	private native int CheckPushNotificationRegJNI(long handle, String account, String deviceName, String token);
	private native int RegisterPushNotificationJNI(long handle, String account, String deviceName, String token);
	private native int UnRegPushNotificationJNI(long handle, String account, String deviceName, String token);
	private native int GetProfilesJNI(long handle, int centralID, int localID);
	private native int GetProfilesExtJNI(long handle, long centralID, long localID);
	private native int GetPTZPresetJNI(long handle, int centralID, int localID);
	private native int GetPTZPresetExtJNI(long handle, long centralID, long localID);
	private native int GetPTZPresetTypeJNI(long handle, int centralID, int localID);
	private native int GetPTZPatrolInfoJNI(long handle, int centralID, int localID);
	private native int GetDeviceOrderJNI(long handle, NpIDExt npDeviceIDExt);
	private native int GetSensorProfileJNI(long handle, int centralID, int localID);
	private native int SetPTZPatrolInfoJNI(long handle, int centralID, int localID, NpPTZPatrol ptzPatrol);
	private native int PresetGoJNI(long handle, int centralID, int localID, String presetName, int presetNumber);
	private native int PresetSetJNI(long handle, int centralID, int localID, String presetName, int presetNumber);
	private native int PresetClearJNI(long handle, int centralID, int localID, String presetName, int presetNumber);
	private native int PresetGoExtJNI(long handle, NpIDExt npIDExt, String presetName, int presetNumber);
	private native int PresetSetExtJNI(long handle, NpIDExt npIDExt, String presetName, int presetNumber);
	private native int PresetClearExtJNI(long handle, NpIDExt npIDExt, String presetName, int presetNumber);
	private native int ControlPTZJNI(long handle, int centralID, int localID, int pan, int tilt, int zoom, int focus);
	private native int ControlPTZExtJNI(long handle, long centralID, long localID, int pan, int tilt, int zoom, int focus);
	private native int ControlPTZExtStopJNI(long handle, long centralID, long localID, int pan, int tilt, int zoom, int focus);
	private native int ControlPTZStopJNI(long handle, int centralID, int localID, int pan, int tilt, int zoom, int focus);
	private native int EnablePatrolJNI(long handle, int centralID, int localID, boolean bEnable);
	private native int LiveViewGetScaleSnapShotImageJNI(byte buf[], long handle, long session, int format, int width, int height);
	private native int LiveViewSaveOriginalSnapShotImageJNI(long handle, String imagePathFileName);
	
	/**
	 * The lite-handle update natives take either NpIDExt arrays or split ids.
	 */
	private native int LiteHandleUpdateDeviceInfoJNI(long handle, NpIDExt npIDExtInfo, NpIDExt[] npIDExtList);
	private native int LiteHandleUpdateDeviceStatusJNI(long handle, NpIDExt npIDExtInfo, NpIDExt[] npIDExtList);
	private native int LiteHandleUpdateAudioInfoJNI(long handle, int centralID, int localID);
	private native int LiteHandleUpdateIODeviceInfoJNI(long handle);
	private native int LiteHandleUpdateProfileInfoJNI(long handle);
	private native int LiteHandleUpdateDevicePTZInfoJNI(long handle, int centralID, int localID);
	
	private native int EnableTalkJNI(long handle, long centralID, long localID);
	private native int DisableTalkJNI(long handle);
	private native int SendAudioPacketJNI(long handle, byte[] buffer, int transmit_size);
	private native int GetTalkEnabledIDJNI(long handle);
	
	///
	/// Playback 
	///
	private native int PlaybackCreatePlayerJNI(long handle);
	/**
	 * Playback natives receive enum arguments as GetCode() ints and scale sizes as plain ints.
	 */
	private native int PlaybackDestroyPlayerJNI(long handle);
	private native int PlaybackAttachSessionJNI(long handle, int centralID, int localID, int channelId);
	private native int PlaybackAttachSessionExtJNI(long handle, int centralID, int localID, int pixelFormat, int width, int height, int channelId);
	private native int PlaybackAttachSession1ExtJNI(long handle, int centralID, int localID, int pixelFormat, int streamIndex, int width, int height, int channelId);
	private native int PlaybackAttachSessionExtExtJNI(long handle, long centralID, long localID, int pixelFormat, int width, int height, int channelId);
	private native int PlaybackAttachSession1ExtExtJNI(long handle, long centralID, long localID, int pixelFormat, int streamIndex, int width, int height, int channelId);
	private native int PlaybackDetachSessionExtExtJNI(long handle, long session);
	private native int PlaybackDetachSessionJNI(long handle, long session);
	private native int PlaybackOpenRecordJNI(long handle, NpDateTime startTime, NpDateTime endTime);
	private native int PlaybackOpenSequencedRecordJNI(long handle, NpDateTime startTime, NpDateTime endTime, NpSequencedRecord[] sequence_record);
	private native int PlaybackSetAudioOnJNI(long handle, long session);
	private native int PlaybackSetAudioOffJNI(long handle);
	private native int PlaybackSeekJNI(long handle, NpDateTime sessionTime);
	private native int PlaybackGetTimeJNI(long handle, NpDateTime sessionTime);
	private native int PlaybackPlayJNI(long handle);
	private native int PlaybackPauseJNI(long handle);
	private native int PlaybackStepForwardJNI(long handle);
	private native int PlaybackStepBackwardJNI(long handle);
	private native int PlaybackNextJNI(long handle);
	private native int PlaybackPreviousJNI(long handle);
	private native int PlaybackSetSpeedJNI(long handle, float speedFactor);
	private native int PlaybackGetSpeedJNI(long handle);
	private native int PlaybackGetPlayerStateJNI(long handle);
	private native int PlaybackExportVideoJNI(long handle, NpID npID, NpDateTime startTime, NpDateTime endTime, boolean excludeAudio, String outputFileName, int formatIndex, int profileIndex);
	private native int PlaybackGetExportFormatListJNI(long handle);
	private native int PlaybackGetScaleSnapShotImageJNI(byte buf[], long handle, long session, int format, int width, int height);
	private native int PlaybackSaveOriginalSnapShotImageJNI(long handle, String imagePathFileName);
	private native int GetMultiMediaMetadataListExtJNI(long handle, NpDateTime start, NpDateTime end, NpIDExt[] npIDExt, long maxRecords, 
							 				   		   String metadataQuery, boolean containsPlaybackPath,
							 					       NpMultimediaMetadataListExt metaData, AtomicReference<Boolean> isExceedMaxLimit);
	private native int GetMetadataLogJNI(long handle, NpDateTime start, NpDateTime end, NpID[] ids, String indexMetadataSourceId, boolean includePlaybackLog);
	
	///
	/// Search 
	///
	private native int RefreshRecordLogsJNI(long handle);
	private native int GetRecordDateListJNI(long handle);
	private native int GetScheduleLogsJNI(long handle, NpDateTime queryDate);
	private native int GetScheduleLogsListJNI(long handle, NpDateTime queryDate);
	private native int GetRecordLogsJNI(long handle, NpDateTime queryDate);
	private native int GetRecordLogsExtJNI(long handle, NpDateTime queryDate);
	/**
	 * The ext query takes parallel long id arrays. The sequenced query below takes int arrays.
	 */
	private native int QueryRecordLogsExtJNI(long handle, long[] centralID, long[] localID, NpDateTime start, NpDateTime end);
	private native int GetRecordLogsListExtJNI(long handle, NpDateTime queryDate);
	private native int GetEventLogsJNI(long handle, NpDateTime startDate, NpDateTime endDate);
	private native int GetSequencedRecordJNI(long handle, NpDateTime queryStartTime, NpDateTime queryEndTime,
			                                 int[] centralID, int[] localID);                                 
	
	///
	/// Backup 
	///
	private native int GetMaxDurationDayJNI(long handle);
	/**
	 * Backup natives take parallel int id arrays built from NpID lists.
	 */
	private native int GetBackupFileSizeJNI(long handle, NpDateTime start, NpDateTime end, int[] centralID, int[] localID, boolean bIncludePlayback);
	private native int GetSequencedBackupFileSizeJNI(long handle, long recordHandle, NpDateTime start, NpDateTime end, int[] centralID, int[] localID, NpSequencedRecord[] sequence_record, boolean bIncludePlayback);
	private native int BackupInitialJNI(long handle, NpDateTime start, NpDateTime end, int[] centralID, int[] localID, boolean eventLog, boolean counterLog, boolean systemlog, boolean posData, boolean bIncludePlayback);
	private native int BackupSequencedInitialJNI(long handle, long recordHandle, NpDateTime start, NpDateTime end, int[] centralID, int[] localID, NpSequencedRecord[] sequence_record, boolean eventLog, boolean counterLog, boolean systemlog, boolean posData, boolean bIncludePlayback);
	private native int BackupUninitJNI(long handle, long backupWorker);
	private native int BackupGetBackupFileItemListJNI(long handle);
	private native int BackupSetBackupDestinationDirJNI(long handle, String mediaPath);
	private native int BackupStartJNI(long handle);
	private native int BackupPauseJNI(long handle);
	private native int BackupResumeJNI(long handle);
	private native int BackupAbortJNI(long handle);	
	
	/**
	 * This watermark native takes a video file and a time range. The image watermark below is
	 * reached through AddImageWaterMark.
	 */
	private native int UtilityAddVideoWaterMark(String inputFileName, NpDateTime start, NpDateTime end, String cameraName);
	private native int UtilitySaveSnapShotImageJNI(String saveImageFileName, byte[] buffer, int dataLength, int frameWidth, int frameHeight);
	private native int UtilityAddImageWaterMarkJNI(String imageFileName, NpDateTime datetimeInfo, String cameraName);
	
	static {
		try {
			// os.name is lower-cased so the prefix tests ignore case. Any name starting with
			// neither windows nor mac takes the last branch.
			String OSType = System.getProperty("os.name").toLowerCase();
			if (OSType.startsWith("windows")) {
		    	// Each library is loaded after the ones listed before it, ending with NpSDKJni, so
		    	// the order of these calls has to be kept when names change.
		    	loadLibraryInternal("avutil-50");
		    	loadLibraryInternal("avcodec-52");
		    	loadLibraryInternal("avformat-52");
		    	loadLibraryInternal("swscale-0");
		    	loadLibraryInternal("avfilter-1");
		    	loadLibraryInternal("avdevice-52");
		    	loadLibraryInternal("libapr-1");
		    	loadLibraryInternal("libaprutil-1");
				loadLibraryInternal("NuRawPlayer");
				loadLibraryInternal("RecordLibrary");
				loadLibraryInternal("sysutils");
				loadLibraryInternal("nucodec");
				loadLibraryInternal("nuclientengine");
				loadLibraryInternal("TalkAudioCodec");
				loadLibraryInternal("NpClient");
				loadLibraryInternal("NpSDKJni");		    	
			} else if (OSType.startsWith("mac")) {
		    	loadLibraryInternal("avutil");
		    	loadLibraryInternal("avcodec");
		    	loadLibraryInternal("avformat.52");
		    	loadLibraryInternal("swscale");
		    	loadLibraryInternal("avfilter.1");
		    	loadLibraryInternal("avdevice.52");
		    	loadLibraryInternal("apr-1.0");
		    	loadLibraryInternal("aprutil-1.0");
		    	loadLibraryInternal("faad.2");
		    	loadLibraryInternal("faac.0");
		    	loadLibraryInternal("RecordLibrary.1.27.2.0");
				loadLibraryInternal("sysutils");
				loadLibraryInternal("nucodec");
				loadLibraryInternal("nuclientengine");
				loadLibraryInternal("NpClient");
				loadLibraryInternal("NpSDKJni");
			} else {
		        // This branch calls System.loadLibrary directly and skips the WebStart path in
		        // loadLibraryInternal.
		        System.loadLibrary("c++_shared");
		        System.loadLibrary("avutil");
		        System.loadLibrary("apr-1");
		        System.loadLibrary("aprutil-1");
		        System.loadLibrary("avcodec");
		        System.loadLibrary("avformat");
		        System.loadLibrary("swresample");
		        System.loadLibrary("swscale");
		        System.loadLibrary("avfilter");
		        System.loadLibrary("avdevice");
		        System.loadLibrary("expat");
		        System.loadLibrary("faad");
		        System.loadLibrary("Qt5Core");
		        System.loadLibrary("nusysutils");
		        System.loadLibrary("Titan1XRPCProtocol");
		        System.loadLibrary("nucodec");
		        System.loadLibrary("nuclientengine");
		        System.loadLibrary("NuAgent");
				System.loadLibrary("NpClient");
		    	System.loadLibrary("NpSDKJni");
			}
	    } catch (Exception e) {
	    	// Only Exception is caught. A missing library raises UnsatisfiedLinkError, which is an
	    	// Error, so it escapes this block and class initialization fails.
	    	e.printStackTrace();
	    }
	}
    /**
     * Loads one native library, first through a WebStart launcher found by reflection when the
     * launcher property is set, otherwise with System.loadLibrary.
     */
    private static void loadLibraryInternal(String name) {
        boolean b_loaded = false;
    	
        // Java WebStart only !
        boolean runningWebStart = Boolean.valueOf(System.getProperty("sun.jnlp.applet.launcher"));
        // Boolean.valueOf yields true only for the text true in any case, and an absent property
        // gives false, so normal runs go straight to System.loadLibrary.
        if (runningWebStart) {
            try {
                // Reflection keeps the launcher class out of compile-time dependencies. Its
                // absence surfaces here as ClassNotFoundException.
                Class<?> appletLauncher = Class.forName("org.jdesktop.applet.util.JNLPAppletLauncher");
                Method m = appletLauncher.getDeclaredMethod("loadLibrary", String.class);
                m.invoke(null, name);
                // previous method throw an exception if it failed.
                // so, if no exception thrown, then the library has been
                // loaded.
                b_loaded = true;
            } catch (ClassNotFoundException e) {
                // A missing launcher class is only logged, and b_loaded stays false, so the
                // standard loader below is tried.
                System.err.println("loadLibrary(" + name + ")");
                System.err.println(e);
                System.err.println("Attempting to use System.loadLibrary instead");
            } catch (Exception e) {
                // Any other failure ends the load with no fallback. InvocationTargetException is
                // unwrapped to the launcher's own exception, Errors and RuntimeExceptions are
                // rethrown as they are, and checked ones are wrapped in UnsatisfiedLinkError with
                // the caught exception as cause.
                Throwable cause;
                if (e instanceof InvocationTargetException) {
                    cause = ((InvocationTargetException) e).getTargetException();
                } else {
                    cause = e;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                } else if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                } else {
                    throw (UnsatisfiedLinkError) new UnsatisfiedLinkError().initCause(e);
                }
            }
        }

        // If Java WebStart failed, try the standard library loading method
        if (!b_loaded) {
            // Reached when WebStart is off or its launcher class is missing.
            System.loadLibrary(name);
        }
    }
}
