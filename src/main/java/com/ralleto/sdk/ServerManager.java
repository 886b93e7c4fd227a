/*
 * Connects to a server and then sends device, PTZ, event, playback, backup and talk requests
 * through one JniInterface. ConnectServer or ConnectServerLite hands the NpHandle object to the
 * native layer. Most later methods pass m_Handle.getValue() on, so they belong between a connect
 * and DisconnectServer. Nearly every method returns the native int status unchanged and delivers
 * data by filling objects the caller supplies, such as lists, StringBuilders and AtomicReferences.
 * Only event subscription and PTZ patrol access keep state or take locks here. The player and
 * backup-worker factories pass the shared JniInterface to the objects they build.
 */
package com.ralleto.sdk;

import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class ServerManager {
    /**
     * The single native bridge, created in the constructor and given to every player and backup
     * worker built here, so all of them go through the same JniInterface instance.
     */
    private JniInterface m_Protocol = null;
    /**
     * Passed whole to CreateHandle, CreateLiteHandle and DestroyHandle; the other calls pass only
     * its getValue() result, read fresh on each call.
     */
    private NpHandle m_Handle	= null;
    /**
     * Non-null only after a SubscribeEvent succeeded and before UnsubscribeEvent runs; while it is
     * set, a second SubscribeEvent fails.
     */
    private NpEventSession m_EventSession = null;
    /**
     * Guards m_EventSession. It is assigned in the constructor, so the subscribe paths never lock on
     * null.
     */
    private Object m_EventSessionCS = null;
    /**
     * Lock for m_event_session_ext. It is separate from m_EventSessionCS, so the plain and Ext
     * subscriptions never wait on each other and each can hold its own session.
     */
    private Object m_event_ext_cs = new Object();
    /**
     * Session for the Ext subscription, under the same one-at-a-time rule as m_EventSession.
     */
    private NpEventSession m_event_session_ext;
    /**
     * Serializes the patrol get and set calls, and lets IsSupportPatrol hold both calls of its
     * probe as one unit.
     */
    private Object m_patrol_lock = new Object();


    /**
     * Each constant carries the code sent to CreateHandle or CreateLiteHandle. The code, not the
     * ordinal, goes to native, so CRYSTAL sends 5 although it is the fourth constant.
     */
    public enum NpServerType {
        MAINCONSOLE_LIVEVIEWER(1),
        MAINCONSOLE_PLAYBACK(2),
        TITAN(3),
        CRYSTAL(5);

        private int code;
        private NpServerType(int code) {
            this.code = code;
        }
        public int GetCode() {
            return code;
        }
    };

    /**
     * Builds the bridge and an empty handle. No connection exists until ConnectServer or
     * ConnectServerLite is called.
     */
    public ServerManager()
    {
        m_Protocol = new JniInterface();
        m_Handle = new NpHandle();
        m_EventSession = null;
        m_EventSessionCS	= new Object();
    }

    /**
     * Returns CreateHandle's status unchanged, and serverType is reduced to its code, so TITAN
     * sends 3.
     */
    public int ConnectServer(NpServerType serverType, String address, long port, String username, String password) {
        return m_Protocol.CreateHandle(m_Handle, serverType.GetCode(), address, username, password, port);
    }

    /**
     * Same handle slot and credentials as ConnectServer, through the SDK's lite handle.
     */
    public int ConnectServerLite(NpServerType serverType, String address, long port, String username, String password) {
        // Both connect methods hand over the same m_Handle, so this manager keeps no separate slot
        // for each connection type.
        return m_Protocol.CreateLiteHandle(m_Handle, serverType.GetCode(), address, username, password, port);
    }

    public int DisconnectServer()
    {
        // Leaves m_EventSession and m_event_session_ext as they are, so SubscribeEvent and
        // SubscribeEventExt keep returning RESULT_FAILED until the matching unsubscribe runs.
        return m_Protocol.DestroyHandle(m_Handle);
    }

    public int GetCameraDeviceList(NpDeviceGroup deviceGroup) {
        return m_Protocol.GetDeviceList(m_Handle.getValue(), deviceGroup);
    }

    /**
     * The Ext overload routes to GetDeviceListExt with an NpDeviceGroupExt instead of an
     * NpDeviceGroup.
     */
    public int GetCameraDeviceList(NpDeviceGroupExt deviceGroup) {
        return m_Protocol.GetDeviceListExt(m_Handle.getValue(), deviceGroup);
    }

    /**
     * Adds a server id and routes to GetDeviceListFromServer. The native call takes serverId
     * before deviceGroup, the reverse of this method's parameters.
     */
    public int GetCameraDeviceList(NpDeviceGroupExt deviceGroup, NpIDExt serverId) {
        return m_Protocol.GetDeviceListFromServer(m_Handle.getValue(), serverId, deviceGroup);
    }

    /**
     * The order comes back in deviceOrder; the int return carries only status.
     */
    public int GetDeviceOrder(AtomicReference<Integer> deviceOrder, NpIDExt serverId) {
        return m_Protocol.GetDeviceOrder(deviceOrder, m_Handle.getValue(), serverId);
    }

    /**
     * serverInfo is the output argument, and nothing is cached here, so each call goes to native.
     */
    public int GetServerInfo(NpServerInfo serverInfo) {
        return m_Protocol.GetServerInfo(m_Handle.getValue(), serverInfo);
    }

    public int GetRecordingServerList(NpServerList recordingServerList) {
        return m_Protocol.GetServerList(m_Handle.getValue(), recordingServerList);
    }

    /**
     * serverID is a StringBuilder so the text can be written back into the caller's object.
     */
    public int GetServerIdentification(StringBuilder serverID) {
        return m_Protocol.GetServerIdentification(m_Handle.getValue(), serverID);
    }

    /**
     * sourceList is the output; the int return carries only status.
     */
    public int GetMetadataSourceList(List<NpMetadataSource> sourceList) {
        return m_Protocol.GetMetadataSourceList(m_Handle.getValue(), sourceList);
    }

    /**
     * The Update* methods below all route to native LiteHandleUpdate* entries with the current
     * handle value.
     */
    public int UpdateDeviceInfo(NpIDExt cameraDeviceHandle, NpIDExt[] videoInDeviceHandleArray) {
        return m_Protocol.LiteHandleUpdateDeviceInfo(m_Handle.getValue(), cameraDeviceHandle, videoInDeviceHandleArray);
    }

    public int UpdateDeviceStatus(NpIDExt cameraDeviceHandle, NpIDExt[] videoInDeviceHandleArray) {
        return m_Protocol.LiteHandleUpdateDeviceStatus(m_Handle.getValue(), cameraDeviceHandle, videoInDeviceHandleArray);
    }

    /**
     * This update and UpdateDevicePTZInfo take a plain NpID, the IO and profile updates take no id
     * at all, and the camera updates take NpIDExt plus an array.
     */
    public int UpdateAudioInfo(NpID audioHandle) {
        return m_Protocol.LiteHandleUpdateAudioInfo(m_Handle.getValue(), audioHandle);
    }

    public int UpdateIODeviceInfo() {
        return m_Protocol.LiteHandleUpdateIODeviceInfo(m_Handle.getValue());
    }

    public int UpdateProfileInfo() {
        return m_Protocol.LiteHandleUpdateProfileInfo(m_Handle.getValue());
    }

    public int UpdateDevicePTZInfo(NpID ptzHandle) {
        return m_Protocol.LiteHandleUpdateDevicePTZInfo(m_Handle.getValue(), ptzHandle);
    }

    /**
     * Allows one session at a time. With none held, it subscribes a fresh NpEventSession and
     * stores it only on RESULT_OK, so a failed attempt leaves the slot empty and can be retried.
     * With one held, it returns RESULT_FAILED without calling native.
     */
    public int SubscribeEvent(EventHandle eventHandle)
    {
        int res;
        // The null check and the store happen under one lock, so two concurrent callers cannot
        // both pass the check and subscribe twice.
        synchronized (m_EventSessionCS)
        {
            if (m_EventSession == null)
            {
                NpEventSession eventSession = new NpEventSession();
                res	= m_Protocol.EventSubscribe(m_Handle.getValue(), eventSession, eventHandle);
                if (res	== NpDefine.RESULT_OK)
                {
                    m_EventSession = eventSession;
                }
            }
            else
            {
                // already subscribed
                res	= NpDefine.RESULT_FAILED;
            }
        }
        return res;
    }

    /**
     * Same one-session rule as SubscribeEvent, kept under its own lock and field.
     */
    public int SubscribeEventExt(EventHandleExt eventHandle) {
        int res;
        synchronized (m_event_ext_cs) {
            if(m_event_session_ext == null) {
                NpEventSession ses = new NpEventSession();
                res	= m_Protocol.EventSubscribeExt(m_Handle.getValue(), ses, eventHandle);
                if(res == NpDefine.RESULT_OK)
                    m_event_session_ext = ses;
            } else
                res = NpDefine.RESULT_FAILED;
        }
        return res;
    }

    /**
     * Releases the stored session by its m_handleValue and clears the field whatever the native
     * result is, so a later SubscribeEvent can start again even if the release reported failure.
     * With nothing subscribed, it returns RESULT_FAILED.
     */
    public int UnsubscribeEvent()
    {
        int res;
        synchronized (m_EventSessionCS)
        {
            if (m_EventSession != null)
            {
                res = m_Protocol.EventUnsubscribe(m_EventSession.m_handleValue);
                m_EventSession = null;
            }
            else
            {
                res	= NpDefine.RESULT_FAILED;
            }
        }
        return res;
    }

    /**
     * Ext counterpart; it clears m_event_session_ext in the same unconditional way.
     */
    public int UnsubscribeEventExt() {
        int res;
        synchronized (m_event_ext_cs) {
            if(m_event_session_ext != null) {
                res = m_Protocol.EventUnsubscribeExt(m_event_session_ext.m_handleValue);
                m_event_session_ext = null;
            } else
                res = NpDefine.RESULT_FAILED;
        }
        return res;
    }


    /**
     * Metadata subscriptions keep no session or lock here, so repeat calls go straight to native,
     * and UnsubscribeMetadata passes no handle value.
     */
    public int SubscribeMetadata(MetadataHandle callback) {
        return m_Protocol.MetadataSubscribe(m_Handle.getValue(), callback);
    }

    public int UnsubscribeMetadata() {
        return m_Protocol.MetadataUnsubscribe();
    }

    // PTZ
    public int PTZLeft(NpID cameraId, boolean isStart) {
        // The pan, tilt and zoom methods share this shape: isStart true calls ControlPTZ, and
        // false calls ControlPTZStop with the same pan, tilt, zoom and focus constants, so a move
        // ends by repeating the call with false.
        if(isStart)
            return m_Protocol.ControlPTZ(m_Handle.getValue(), cameraId, JniInterface.PTZ_PanLeft, JniInterface.PTZ_NoTilt, JniInterface.PTZ_NoZoom, JniInterface.PTZ_NoFocus);
        else
            return m_Protocol.ControlPTZStop(m_Handle.getValue(), cameraId, JniInterface.PTZ_PanLeft, JniInterface.PTZ_NoTilt, JniInterface.PTZ_NoZoom, JniInterface.PTZ_NoFocus);
    }
    /**
     * NpIDExt overload; ControlPTZ and ControlPTZStop have the same names for either id type.
     */
    public int PTZLeft(NpIDExt cameraId, boolean isStart) {
        if(isStart)
            return m_Protocol.ControlPTZ(m_Handle.getValue(), cameraId, JniInterface.PTZ_PanLeft, JniInterface.PTZ_NoTilt, JniInterface.PTZ_NoZoom, JniInterface.PTZ_NoFocus);
        else
            return m_Protocol.ControlPTZStop(m_Handle.getValue(), cameraId, JniInterface.PTZ_PanLeft, JniInterface.PTZ_NoTilt, JniInterface.PTZ_NoZoom, JniInterface.PTZ_NoFocus);
    }

    public int PTZRight(NpID cameraId, boolean isStart) {
        if(isStart)
            return m_Protocol.ControlPTZ(m_Handle.getValue(), cameraId, JniInterface.PTZ_PanRight, JniInterface.PTZ_NoTilt, JniInterface.PTZ_NoZoom, JniInterface.PTZ_NoFocus);
        else
            return m_Protocol.ControlPTZStop(m_Handle.getValue(), cameraId, JniInterface.PTZ_PanRight, JniInterface.PTZ_NoTilt, JniInterface.PTZ_NoZoom, JniInterface.PTZ_NoFocus);
    }
    public int PTZRight(NpIDExt cameraId, boolean isStart) {
        if(isStart)
            return m_Protocol.ControlPTZ(m_Handle.getValue(), cameraId, JniInterface.PTZ_PanRight, JniInterface.PTZ_NoTilt, JniInterface.PTZ_NoZoom, JniInterface.PTZ_NoFocus);
        else
            return m_Protocol.ControlPTZStop(m_Handle.getValue(), cameraId, JniInterface.PTZ_PanRight, JniInterface.PTZ_NoTilt, JniInterface.PTZ_NoZoom, JniInterface.PTZ_NoFocus);
    }

    public int PTZUp(NpID cameraId, boolean isStart) {
        if(isStart)
            return m_Protocol.ControlPTZ(m_Handle.getValue(), cameraId, JniInterface.PTZ_NoPan, JniInterface.PTZ_TiltUp, JniInterface.PTZ_NoZoom, JniInterface.PTZ_NoFocus);
        else
            return m_Protocol.ControlPTZStop(m_Handle.getValue(), cameraId, JniInterface.PTZ_NoPan, JniInterface.PTZ_TiltUp, JniInterface.PTZ_NoZoom, JniInterface.PTZ_NoFocus);
    }
    public int PTZUp(NpIDExt cameraId, boolean isStart) {
        if(isStart)
            return m_Protocol.ControlPTZ(m_Handle.getValue(), cameraId, JniInterface.PTZ_NoPan, JniInterface.PTZ_TiltUp, JniInterface.PTZ_NoZoom, JniInterface.PTZ_NoFocus);
        else
            return m_Protocol.ControlPTZStop(m_Handle.getValue(), cameraId, JniInterface.PTZ_NoPan, JniInterface.PTZ_TiltUp, JniInterface.PTZ_NoZoom, JniInterface.PTZ_NoFocus);
    }

    public int PTZDown(NpID cameraId, boolean isStart) {
        if(isStart)
            return m_Protocol.ControlPTZ(m_Handle.getValue(), cameraId, JniInterface.PTZ_NoPan, JniInterface.PTZ_TiltDown, JniInterface.PTZ_NoZoom, JniInterface.PTZ_NoFocus);
        else
            return m_Protocol.ControlPTZStop(m_Handle.getValue(), cameraId, JniInterface.PTZ_NoPan, JniInterface.PTZ_TiltDown, JniInterface.PTZ_NoZoom, JniInterface.PTZ_NoFocus);
    }
    public int PTZDown(NpIDExt cameraId, boolean isStart) {
        if(isStart)
            return m_Protocol.ControlPTZ(m_Handle.getValue(), cameraId, JniInterface.PTZ_NoPan, JniInterface.PTZ_TiltDown, JniInterface.PTZ_NoZoom, JniInterface.PTZ_NoFocus);
        else
            return m_Protocol.ControlPTZStop(m_Handle.getValue(), cameraId, JniInterface.PTZ_NoPan, JniInterface.PTZ_TiltDown, JniInterface.PTZ_NoZoom, JniInterface.PTZ_NoFocus);

    }

    /**
     * Diagonals combine one pan and one tilt constant in a single call. Down-left sends
     * PTZ_PanLeft with PTZ_TiltDown and leaves zoom and focus at their No* values.
     */
    public int PTZDownLeft(NpID cameraId, boolean isStart) {
        if(isStart)
            return m_Protocol.ControlPTZ(m_Handle.getValue(), cameraId, JniInterface.PTZ_PanLeft, JniInterface.PTZ_TiltDown, JniInterface.PTZ_NoZoom, JniInterface.PTZ_NoFocus);
        else
            return m_Protocol.ControlPTZStop(m_Handle.getValue(), cameraId, JniInterface.PTZ_PanLeft, JniInterface.PTZ_TiltDown, JniInterface.PTZ_NoZoom, JniInterface.PTZ_NoFocus);
    }
    public int PTZDownLeft(NpIDExt cameraId, boolean isStart) {
        if(isStart)
            return m_Protocol.ControlPTZ(m_Handle.getValue(), cameraId, JniInterface.PTZ_PanLeft, JniInterface.PTZ_TiltDown, JniInterface.PTZ_NoZoom, JniInterface.PTZ_NoFocus);
        else
            return m_Protocol.ControlPTZStop(m_Handle.getValue(), cameraId, JniInterface.PTZ_PanLeft, JniInterface.PTZ_TiltDown, JniInterface.PTZ_NoZoom, JniInterface.PTZ_NoFocus);
    }

    public int PTZDownRight(NpID cameraId, boolean isStart) {
        if(isStart)
            return m_Protocol.ControlPTZ(m_Handle.getValue(), cameraId, JniInterface.PTZ_PanRight, JniInterface.PTZ_TiltDown, JniInterface.PTZ_NoZoom, JniInterface.PTZ_NoFocus);
        else
            return m_Protocol.ControlPTZStop(m_Handle.getValue(), cameraId, JniInterface.PTZ_PanRight, JniInterface.PTZ_TiltDown, JniInterface.PTZ_NoZoom, JniInterface.PTZ_NoFocus);
    }
    public int PTZDownRight(NpIDExt cameraId, boolean isStart) {
        if(isStart)
            return m_Protocol.ControlPTZ(m_Handle.getValue(), cameraId, JniInterface.PTZ_PanRight, JniInterface.PTZ_TiltDown, JniInterface.PTZ_NoZoom, JniInterface.PTZ_NoFocus);
        else
            return m_Protocol.ControlPTZStop(m_Handle.getValue(), cameraId, JniInterface.PTZ_PanRight, JniInterface.PTZ_TiltDown, JniInterface.PTZ_NoZoom, JniInterface.PTZ_NoFocus);
    }

    public int PTZUpLeft(NpID cameraId, boolean isStart) {
        if(isStart)
            return m_Protocol.ControlPTZ(m_Handle.getValue(), cameraId, JniInterface.PTZ_PanLeft, JniInterface.PTZ_TiltUp, JniInterface.PTZ_NoZoom, JniInterface.PTZ_NoFocus);
        else
            return m_Protocol.ControlPTZStop(m_Handle.getValue(), cameraId, JniInterface.PTZ_PanLeft, JniInterface.PTZ_TiltUp, JniInterface.PTZ_NoZoom, JniInterface.PTZ_NoFocus);
    }
    public int PTZUpLeft(NpIDExt cameraId, boolean isStart) {
        if(isStart)
            return m_Protocol.ControlPTZ(m_Handle.getValue(), cameraId, JniInterface.PTZ_PanLeft, JniInterface.PTZ_TiltUp, JniInterface.PTZ_NoZoom, JniInterface.PTZ_NoFocus);
        else
            return m_Protocol.ControlPTZStop(m_Handle.getValue(), cameraId, JniInterface.PTZ_PanLeft, JniInterface.PTZ_TiltUp, JniInterface.PTZ_NoZoom, JniInterface.PTZ_NoFocus);
    }

    public int PTZUpRight(NpID cameraId, boolean isStart) {
        if(isStart)
            return m_Protocol.ControlPTZ(m_Handle.getValue(), cameraId, JniInterface.PTZ_PanRight, JniInterface.PTZ_TiltUp, JniInterface.PTZ_NoZoom, JniInterface.PTZ_NoFocus);
        else
            return m_Protocol.ControlPTZStop(m_Handle.getValue(), cameraId, JniInterface.PTZ_PanRight, JniInterface.PTZ_TiltUp, JniInterface.PTZ_NoZoom, JniInterface.PTZ_NoFocus);
    }
    public int PTZUpRight(NpIDExt cameraId, boolean isStart) {
        if(isStart)
            return m_Protocol.ControlPTZ(m_Handle.getValue(), cameraId, JniInterface.PTZ_PanRight, JniInterface.PTZ_TiltUp, JniInterface.PTZ_NoZoom, JniInterface.PTZ_NoFocus);
        else
            return m_Protocol.ControlPTZStop(m_Handle.getValue(), cameraId, JniInterface.PTZ_PanRight, JniInterface.PTZ_TiltUp, JniInterface.PTZ_NoZoom, JniInterface.PTZ_NoFocus);
    }

    /**
     * Home is a single command with no start/stop pair and no isStart argument.
     */
    public int PTZHome(NpID cameraId) {
        return m_Protocol.ControlPTZHome(m_Handle.getValue(), cameraId);
    }
    public int PTZHome(NpIDExt cameraId) {
        return m_Protocol.ControlPTZHome(m_Handle.getValue(), cameraId);
    }

    /**
     * Tele maps to PTZ_ZoomIn and Wide to PTZ_ZoomOut, with pan, tilt and focus held at their No*
     * values.
     */
    public int PTZZoomTele(NpID cameraId, boolean isStart) {
        if(isStart)
            return m_Protocol.ControlPTZ(m_Handle.getValue(), cameraId, JniInterface.PTZ_NoPan, JniInterface.PTZ_NoTilt, JniInterface.PTZ_ZoomIn, JniInterface.PTZ_NoFocus);
        else
            return m_Protocol.ControlPTZStop(m_Handle.getValue(), cameraId, JniInterface.PTZ_NoPan, JniInterface.PTZ_NoTilt, JniInterface.PTZ_ZoomIn, JniInterface.PTZ_NoFocus);
    }
    public int PTZZoomTele(NpIDExt cameraId, boolean isStart) {
        if(isStart)
            return m_Protocol.ControlPTZ(m_Handle.getValue(), cameraId, JniInterface.PTZ_NoPan, JniInterface.PTZ_NoTilt, JniInterface.PTZ_ZoomIn, JniInterface.PTZ_NoFocus);
        else
            return m_Protocol.ControlPTZStop(m_Handle.getValue(), cameraId, JniInterface.PTZ_NoPan, JniInterface.PTZ_NoTilt, JniInterface.PTZ_ZoomIn, JniInterface.PTZ_NoFocus);
    }

    public int PTZZoomWide(NpID cameraId, boolean isStart) {
        if(isStart)
            return m_Protocol.ControlPTZ(m_Handle.getValue(), cameraId, JniInterface.PTZ_NoPan, JniInterface.PTZ_NoTilt, JniInterface.PTZ_ZoomOut, JniInterface.PTZ_NoFocus);
        else
            return m_Protocol.ControlPTZStop(m_Handle.getValue(), cameraId, JniInterface.PTZ_NoPan, JniInterface.PTZ_NoTilt, JniInterface.PTZ_ZoomOut, JniInterface.PTZ_NoFocus);
    }
    public int PTZZoomWide(NpIDExt cameraId, boolean isStart) {
        if(isStart)
            return m_Protocol.ControlPTZ(m_Handle.getValue(), cameraId, JniInterface.PTZ_NoPan, JniInterface.PTZ_NoTilt, JniInterface.PTZ_ZoomOut, JniInterface.PTZ_NoFocus);
        else
            return m_Protocol.ControlPTZStop(m_Handle.getValue(), cameraId, JniInterface.PTZ_NoPan, JniInterface.PTZ_NoTilt, JniInterface.PTZ_ZoomOut, JniInterface.PTZ_NoFocus);
    }

    /**
     * Start sends only the focus constant, with pan, tilt and zoom at their No* values.
     */
    public int PTZFocusNear(NpID cameraId, boolean isStart) {
        if(isStart)
            return m_Protocol.ControlPTZ(m_Handle.getValue(), cameraId, JniInterface.PTZ_NoPan, JniInterface.PTZ_NoTilt, JniInterface.PTZ_NoZoom, JniInterface.PTZ_FocusNear);
        else
            return m_Protocol.ControlPTZStop(m_Handle.getValue(), cameraId, JniInterface.PTZ_NoPan, JniInterface.PTZ_NoTilt, JniInterface.PTZ_ZoomOut, JniInterface.PTZ_FocusNear);
    }
    public int PTZFocusNear(NpIDExt cameraId, boolean isStart) {
        if(isStart)
            return m_Protocol.ControlPTZ(m_Handle.getValue(), cameraId, JniInterface.PTZ_NoPan, JniInterface.PTZ_NoTilt, JniInterface.PTZ_NoZoom, JniInterface.PTZ_FocusNear);
        else
            return m_Protocol.ControlPTZStop(m_Handle.getValue(), cameraId, JniInterface.PTZ_NoPan, JniInterface.PTZ_NoTilt, JniInterface.PTZ_ZoomOut, JniInterface.PTZ_FocusNear);
    }

    public int PTZFocusFar(NpID cameraId, boolean isStart) {
        if(isStart)
            return m_Protocol.ControlPTZ(m_Handle.getValue(), cameraId, JniInterface.PTZ_NoPan, JniInterface.PTZ_NoTilt, JniInterface.PTZ_NoZoom, JniInterface.PTZ_FocusFar);
        else
            return m_Protocol.ControlPTZStop(m_Handle.getValue(), cameraId, JniInterface.PTZ_NoPan, JniInterface.PTZ_NoTilt, JniInterface.PTZ_ZoomOut, JniInterface.PTZ_FocusFar);
    }
    public int PTZFocusFar(NpIDExt cameraId, boolean isStart) {
        if(isStart)
            return m_Protocol.ControlPTZ(m_Handle.getValue(), cameraId, JniInterface.PTZ_NoPan, JniInterface.PTZ_NoTilt, JniInterface.PTZ_NoZoom, JniInterface.PTZ_FocusFar);
        else
            return m_Protocol.ControlPTZStop(m_Handle.getValue(), cameraId, JniInterface.PTZ_NoPan, JniInterface.PTZ_NoTilt, JniInterface.PTZ_ZoomOut, JniInterface.PTZ_FocusFar);
    }

    /**
     * NpID goes to ControlDigitalOutput and NpIDExt to ControlDigitalOutputExt; state is passed
     * through with no range check here.
     */
    public int ControlDigitalOutput(NpID cameraId, int state) {
        return m_Protocol.ControlDigitalOutput(m_Handle.getValue(), cameraId, state);
    }

    public int ControlDigitalOutput(NpIDExt cameraId, int state) {
        return m_Protocol.ControlDigitalOutputExt(m_Handle.getValue(), cameraId, state);
    }

    /**
     * The capability queries fill the object passed in; the plain NpID forms go to
     * GetDeviceCapability and GetPTZCapability, and the NpIDExt form goes to GetPTZCapabilityExt.
     */
    public int GetDeviceCapability(NpID cameraId, NpDeviceCapability deviceCapability) {
        return m_Protocol.GetDeviceCapability(m_Handle.getValue(), cameraId, deviceCapability);
    }

    public int GetPTZCapability(NpID cameraId, NpPTZCapability ptzCapability) {
        return m_Protocol.GetPTZCapability(m_Handle.getValue(), cameraId, ptzCapability);
    }

    public int GetPTZCapabilityExt(NpIDExt cameraId, NpPTZCapability ptzCapability) {
        return m_Protocol.GetPTZCapabilityExt(m_Handle.getValue(), cameraId, ptzCapability);
    }

    public int GetDIOStatus(NpID cameraId, NpDIOStatus dioStatus) {
        return m_Protocol.GetDIOStatus(m_Handle.getValue(), cameraId, dioStatus);
    }

    /**
     * Both GetDIOStatus overloads reach the same native method name, chosen by id type.
     */
    public int GetDIOStatus(NpIDExt cameraId, NpDIOStatus dioStatus) {
        return m_Protocol.GetDIOStatus(m_Handle.getValue(), cameraId, dioStatus);
    }

    /**
     * The privilege comes back through the AtomicReference; the int return carries only status.
     */
    public int GetDOPrivilege(NpID cameraId, AtomicReference<Long> privilege) {
        return m_Protocol.GetDOPrivilege(m_Handle.getValue(), cameraId, privilege);
    }

    public int GetDOPrivilege(NpIDExt cameraId, AtomicReference<Long> privilege) {
        return m_Protocol.GetDOPrivilege(m_Handle.getValue(), cameraId, privilege);
    }

    /**
     * The push-notification calls pass deviceId, appId and deviceToken through unchanged; this
     * check writes its outcome into status.
     */
    public int CheckPushNotificationReg(String deviceId, String appId, String deviceToken, NpPNStatus status) {
        return  m_Protocol.CheckPushNotificationReg(m_Handle.getValue(), deviceId, appId, deviceToken, status);
    }

    public int RegisterPushNotification(String deviceId, String appId, String deviceToken) {
        return  m_Protocol.RegisterPushNotification(m_Handle.getValue(), deviceId, appId, deviceToken);
    }

    public int UnRegPushNotification(String deviceId, String appId, String deviceToken) {
        return  m_Protocol.UnRegPushNotification(m_Handle.getValue(), deviceId, appId, deviceToken);
    }

    /**
     * Takes no handle value. The buffer, width, height and imageType go straight to native.
     */
    public int SaveSnapShotImage(String filePath, byte[] yuvData, int width, int height, int imageType) {
        return m_Protocol.SaveSnapShotImage(filePath, yuvData, width, height, imageType);
    }

    public int AddImageWaterMark(String filePath, NpDateTime time, String text) {
        return m_Protocol.AddImageWaterMark(filePath, time, text);
    }

    /**
     * The player gets the shared m_Protocol and the current handle value. It is returned as null
     * when initPlayer reports anything other than RESULT_OK, so callers must null-check.
     */
    public LiveViewPlayer CreateLiveViewPlayer() {
        LiveViewPlayer liveViewPlayer = new LiveViewPlayer(m_Protocol);
        int ret = liveViewPlayer.initPlayer(m_Handle.getValue());
        if(ret != NpDefine.RESULT_OK)
        {
            liveViewPlayer = null;
        }
        return liveViewPlayer;
    }

    /**
     * Calls DestroyPlayer directly, so a null player, such as a failed CreateLiveViewPlayer
     * result, throws NullPointerException.
     */
    public void DestroyLiveViewPlayer(LiveViewPlayer liveViewPlayer) {
        liveViewPlayer.DestroyPlayer();
    }

    /**
     * NpID uses native GetProfiles and NpIDExt uses GetProfilesExt; both fill streamProfileList.
     */
    public int GetProfiles(List<NpDefine.NpStreamProfile> streamProfileList, NpID cameraId) {
        return m_Protocol.GetProfiles(streamProfileList, m_Handle.getValue(), cameraId);
    }

    public int GetProfiles(List<NpDefine.NpStreamProfile> streamProfileList, NpIDExt cameraId) {
        return m_Protocol.GetProfilesExt(streamProfileList, m_Handle.getValue(), cameraId);
    }

    /**
     * Both GetPTZPreset overloads reach the same native name, chosen by id type.
     */
    public int GetPTZPreset(NpPTZPresetList presetList, NpID cameraId) {
        return m_Protocol.GetPTZPreset(presetList, m_Handle.getValue(), cameraId);
    }

    public int GetPTZPreset(NpPTZPresetList list, NpIDExt cameraId) {
        return m_Protocol.GetPTZPreset(list, m_Handle.getValue(), cameraId);
    }

    /**
     * The preset type and sensor profile queries exist only for NpID.
     */
    public int GetPTZPresetType(NpPTZPresetType presetType, NpID cameraId) {
        return m_Protocol.GetPTZPresetType(presetType, m_Handle.getValue(), cameraId);
    }

    public int GetSensorProfile(List<NpSensorProfile> sensorProfileList, NpID cameraId) {
        return m_Protocol.GetSensorProfile(sensorProfileList, m_Handle.getValue(), cameraId);
    }

    /**
     * Holds m_patrol_lock, so a read never interleaves with SetPTZPatrolInfo or with an
     * IsSupportPatrol probe.
     */
    public int GetPTZPatrolInfo(NpPTZPatrol patrol, NpID cameraId) {
        int ret = 0;
        synchronized (m_patrol_lock) {
            ret = m_Protocol.GetPTZPatrolInfo(patrol, m_Handle.getValue(), cameraId);
        }
        return ret;
    }

    /**
     * Same lock as GetPTZPatrolInfo, so a write from another thread cannot land between the two
     * halves of an IsSupportPatrol probe.
     */
    public int SetPTZPatrolInfo(NpPTZPatrol patrol, NpID cameraId) {
        int ret = 0;
        synchronized (m_patrol_lock) {
            ret = m_Protocol.SetPTZPatrolInfo(patrol, m_Handle.getValue(), cameraId);
        }
        return ret;
    }

    /**
     * Probes support by reading the current patrol and writing the same data back. Only when both
     * calls return RESULT_OK is support reported; any failure yields false with no status detail.
     */
    public boolean IsSupportPatrol(NpID cameraId)
    {
        boolean isSupport = false;
        NpPTZPatrol patrolInfo = new NpPTZPatrol();
        // The outer lock keeps the get and set together. Java monitors are reentrant, so the inner
        // synchronized blocks in GetPTZPatrolInfo and SetPTZPatrolInfo reacquire the lock without
        // blocking.
        synchronized (m_patrol_lock)
        {
            int ret = GetPTZPatrolInfo(patrolInfo, cameraId);
            if(ret == NpDefine.RESULT_OK)
            {
                ret = SetPTZPatrolInfo(patrolInfo, cameraId);
                if(ret == NpDefine.RESULT_OK)
                {
                    isSupport = true;
                }
            }
        }
        return isSupport;
    }

    /**
     * PresetGo has NpID and NpIDExt overloads, while PresetSet and PresetClear take NpID only.
     */
    public int PresetGo(NpID cameraId, NpPTZPreset preset) {
        return m_Protocol.PresetGo(m_Handle.getValue(), cameraId, preset);
    }

    public int PresetSet(NpID cameraId, NpPTZPreset preset) {
        return m_Protocol.PresetSet(m_Handle.getValue(), cameraId, preset);
    }

    public int PresetGo(NpIDExt cameraId, NpPTZPreset preset) {
        return m_Protocol.PresetGo(m_Handle.getValue(), cameraId, preset);
    }

    public int PresetClear(NpID cameraId, NpPTZPreset preset) {
        return m_Protocol.PresetClear(m_Handle.getValue(), cameraId, preset);
    }

    /**
     * Enabling or disabling patrol does not take m_patrol_lock.
     */
    public int EnablePatrol(NpID cameraId, boolean enable) {
        return m_Protocol.EnablePatrol(m_Handle.getValue(), cameraId, enable);
    }

    /**
     * Same null-on-failure rule as CreateLiveViewPlayer.
     */
    public PlaybackPlayer CreatePlaybackPlayer() {
        PlaybackPlayer playbackPlayer = new PlaybackPlayer(m_Protocol);
        int ret = playbackPlayer.initPlayer(m_Handle.getValue());
        if(ret != NpDefine.RESULT_OK)
        {
            playbackPlayer = null;
        }
        return playbackPlayer;
    }

    /**
     * Needs a non-null player, like DestroyLiveViewPlayer.
     */
    public void DestroyPlaybackPlayer(PlaybackPlayer playbackPlayer) {
        playbackPlayer.destroyPlayer();
    }

    public int refreshRecordLogs() {
        return m_Protocol.RefreshRecordLogs(m_Handle.getValue());
    }

    /**
     * The record-log queries below pass the current handle value and fill the supplied list; the
     * int return carries only status.
     */
    public int getRecordDateList(List<Date> dateList) {
        return m_Protocol.GetRecordDateList(m_Handle.getValue(), dateList);
    }

    public int getScheduleLogs(NpDateTime logTime, List<NpScheduleLog> schedLogList) {
        return m_Protocol.GetScheduleLogs(m_Handle.getValue(), logTime, schedLogList);
    }

    /**
     * Fills a list of lists instead of the flat list that getScheduleLogs fills.
     */
    public int getScheduleLogsList(NpDateTime logTime, List<List<NpScheduleLog>> schedLogListArray) {
        return m_Protocol.GetScheduleLogsList(m_Handle.getValue(), logTime, schedLogListArray);
    }

    public int getRecordLogs(NpDateTime logTime, List<NpRecordLog> recLogList) {
        return m_Protocol.GetRecordLogs(m_Handle.getValue(), logTime, recLogList);
    }

    public int getRecordLogsExt(NpDateTime logTime, List<NpRecordLogExt> recLogList) {
        return m_Protocol.GetRecordLogsExt(m_Handle.getValue(), logTime, recLogList); }

    /**
     * Queries a start-to-end range for the given NpIDExt camera handles instead of a single log
     * time.
     */
    public int queryRecordLogsExt(NpIDExt[] cameraDeviceHandles, NpDateTime startTime, NpDateTime endTime, List<NpRecordLogExt> recLogList) {
        return m_Protocol.QueryRecordLogsExt(m_Handle.getValue(), cameraDeviceHandles, startTime, endTime, recLogList);
    }


    public int getRecordLogsListExt(NpDateTime logTime, List<List<NpRecordLogExt>> recLogListArray) {
        return m_Protocol.GetRecordLogsListExt(m_Handle.getValue(), logTime, recLogListArray);
    }

    /**
     * Takes NpID camera handles, where queryRecordLogsExt takes NpIDExt.
     */
    public int getSequencedRecord(NpDateTime startTime, NpDateTime endTime, NpID[] cameraDeviceHandleArray, List<NpSequencedRecord> recordList) {
        return m_Protocol.GetSequencedRecord(m_Handle.getValue(), startTime, endTime, cameraDeviceHandleArray, recordList);
    }

    /**
     * Events in the range go into eventList; this method offers no camera filter argument.
     */
    public int getEventLogs(NpDateTime startTime, NpDateTime endTime, List<NpEventLog> eventList) {
        return m_Protocol.GetEventLogs(m_Handle.getValue(), startTime, endTime, eventList);
    }

    /**
     * isLost is an output flag set alongside the list; the int return carries only status.
     */
    public int getMetadataLog(NpDateTime startTime, NpDateTime endTime, NpID[] sourceHandles, String filterQueryString, boolean isQueryAllSource, List<NpMetadataLog> metadataRecordList, AtomicReference<Boolean> isLost) {
        return m_Protocol.GetMetadataLog(m_Handle.getValue(), startTime, endTime, sourceHandles, filterQueryString, isQueryAllSource, metadataRecordList, isLost);
    }

    /**
     * Like getMetadataLog, but it takes NpIDExt handles and a maxRecords argument and fills an
     * NpMultimediaMetadataListExt.
     */
    public int getMultiMediaMetadataListExt(NpDateTime startTime, NpDateTime endTime, NpIDExt[] deviceHandles, long maxRecords, String filterQuery, boolean isQueryAll, NpMultimediaMetadataListExt npMultimediaMetadataList, AtomicReference<Boolean> isLost) {
        return m_Protocol.GetMultiMediaMetadataListExt(m_Handle.getValue(), startTime, endTime,deviceHandles, maxRecords, filterQuery, isQueryAll, npMultimediaMetadataList, isLost);
    }

    /**
     * days is the output argument.
     */
    public int getMaxDurationDay(AtomicReference<Integer> days ) {
        return m_Protocol.GetMaxDurationDay(m_Handle.getValue(), days);
    }

    /**
     * Returns null when init fails. A non-null worker must later be passed to
     * DestroyPlaybackBackupWorker.
     */
    public PlaybackBackupWorker CreatePlaybackBackupWorker(NpBackupWorkerInfo backupWorkerInfo, NpBackupHandle backupHandle) {
        PlaybackBackupWorker playbackBackupWorker = new PlaybackBackupWorker(m_Protocol, backupWorkerInfo);
        int ret = playbackBackupWorker.init(m_Handle.getValue(), backupHandle);
        if(ret != NpDefine.RESULT_OK)
            playbackBackupWorker = null;
        return playbackBackupWorker;
    }

    /**
     * uninit gets the handle value read at destroy time, not the one used at creation.
     */
    public void DestroyPlaybackBackupWorker(PlaybackBackupWorker playbackBackupWorker) {
        playbackBackupWorker.uninit(m_Handle.getValue());
    }

    public int GetBackupCalculateSize(NpBackupWorkerInfo backupWorkerInfo) {
        return m_Protocol.GetBackupFileSize(m_Handle.getValue(), backupWorkerInfo);
    }

    /**
     * The talk calls take the current handle value; EnableTalk also names the microphone and the
     * audio format.
     */
    public int EnableTalk(NpID mic, NpTalkAudioFormat talkAudioFormat){
        return m_Protocol.EnableTalk(m_Handle.getValue(), mic, talkAudioFormat);
    }

    /**
     * Takes only the handle value, with no microphone id.
     */
    public int DisableTalk(){
        return m_Protocol.DisableTalk(m_Handle.getValue());
    }

    /**
     * length is passed separately rather than taken from audioBuffer's size.
     */
    public int SendAudioPacket(byte[] audioBuffer, int length){
        return m_Protocol.SendAudioPacket(m_Handle.getValue(), audioBuffer, length);
    }

    public int GetTalkEnabledID(NpID mic){
        return m_Protocol.GetTalkEnabledID(m_Handle.getValue(), mic);
    }
}
