/*
 * Wraps one native playback player behind JniInterface: initPlayer hands m_Info to
 * CreatePlaybackPlayer, and later calls forward the handle value read from m_Info, so initPlayer
 * has to run before the rest. Camera sessions come and go through the attachCameraSession and
 * detachCameraSession overloads, which keep NpID sessions in m_Sessions and NpIDExt sessions in
 * m_SessionExt. Both lists and the shared channel counter are guarded by m_SessionsLock. The
 * audio-on and scaled-snapshot calls search those lists under the same lock to turn a camera ID
 * into a native session handle. Transport, record, export and snapshot-to-file calls forward to
 * the native layer without taking the lock.
 */
package com.ralleto.sdk;

import com.ralleto.sdk.NpDefine.NpPixelFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;

public class PlaybackPlayer
{
    /**
     * Handed whole to CreatePlaybackPlayer, DestroyPlaybackPlayer and PlaybackExportVideo; every
     * other method reads only its handle value.
     */
    private NpPlayerInfo m_Info;
    /**
     * Sessions the native layer accepted, kept so detach, audio and snapshot calls can map a
     * camera ID to the session's m_Handle.
     */
    private List<NpSession> m_Sessions;
    private List<NpSessionExt> m_SessionExt;
    private Object m_SessionsLock;
    private JniInterface m_Protocol;    
    /**
     * Last channel index handed out. Starting at -1 gives the first attach index 0, and both
     * session lists draw from it, so the two kinds of session never share an index within one
     * player.
     */
    private int m_chIndexMax;

    protected PlaybackPlayer(JniInterface protocol)
    {
    	this.m_chIndexMax = -1;
        this.m_Protocol = protocol;
        this.m_Info = new NpPlayerInfo();
        this.m_Sessions = new ArrayList<NpSession>();
        this.m_SessionExt = new ArrayList<NpSessionExt>();
        this.m_SessionsLock = new Object();
    }

    protected int initPlayer(long handle)
    {
        return m_Protocol.CreatePlaybackPlayer(handle, m_Info);
    }

    protected int destroyPlayer()
    {
        return m_Protocol.DestroyPlaybackPlayer(m_Info);
    }

    /**
     * The session is registered before the native attach and removed again if the result is not
     * RESULT_OK, so m_Sessions ends up holding only accepted sessions; the lock stays held across
     * the native call.
     */
    public int attachCameraSession(NpID cameraID, NpPixelFormat pixelFormat, NpScale scale, StreamingHandle hdl)
    {
        // The counter is bumped under the lock and never decremented, so a failed attach still
        // consumes an index.
        int ret;
        synchronized(m_SessionsLock)
        {
            m_chIndexMax++;
            NpSession session = new NpSession(cameraID, m_chIndexMax, hdl);
            m_Sessions.add(session);
            ret = m_Protocol.PlaybackAttachSessionExt(m_Info.GetHandleValue(), cameraID, session, pixelFormat, scale);
            if (ret != NpDefine.RESULT_OK)
            {
                m_Sessions.remove(session);
            }
            return ret;
        }
    }
    /**
     * Same as the overload above, but streamIndex is also passed to the native attach.
     */
    public int attachCameraSession(NpID cameraID, NpPixelFormat pixelFormat, int streamIndex, NpScale scale, StreamingHandle hdl)
    {
        int ret;
        synchronized(m_SessionsLock)
        {
            m_chIndexMax++;
            NpSession session = new NpSession(cameraID, m_chIndexMax, hdl);
            m_Sessions.add(session);
            ret = m_Protocol.PlaybackAttachSession1Ext(m_Info.GetHandleValue(), cameraID, session, pixelFormat, streamIndex, scale);
            if (ret != NpDefine.RESULT_OK)
            {
                m_Sessions.remove(session);
            }
            return ret;
        }
    }
    /**
     * The session goes into m_SessionExt instead, but takes its index from the same counter, e.g.
     * an NpID attach followed by an NpIDExt attach gets indices 0 and 1.
     */
    public int attachCameraSession(NpIDExt cameraID, NpPixelFormat pixelFormat, NpScale scale, StreamingHandle hdl)
    {
        int ret;
        synchronized(m_SessionsLock)
        {
            m_chIndexMax++;
            NpSessionExt session = new NpSessionExt(cameraID, m_chIndexMax, hdl);
            m_SessionExt.add(session);
            ret = m_Protocol.PlaybackAttachSessionExtExt(m_Info.GetHandleValue(), cameraID, session, pixelFormat, scale);
            if (ret != NpDefine.RESULT_OK)
            {
                m_SessionExt.remove(session);
            }
            return ret;
        }
    }
    public int attachCameraSession(NpIDExt cameraID, NpPixelFormat pixelFormat, int streamIndex, NpScale scale, StreamingHandle hdl)
    {
        int ret;
        synchronized(m_SessionsLock)
        {
            m_chIndexMax++;
            NpSessionExt session = new NpSessionExt(cameraID, m_chIndexMax, hdl);
            m_SessionExt.add(session);
            ret = m_Protocol.PlaybackAttachSession1ExtExt(m_Info.GetHandleValue(), cameraID, session, pixelFormat, streamIndex, scale);
            if (ret != NpDefine.RESULT_OK)
            {
                m_SessionExt.remove(session);
            }
            return ret;
        }
    }

    /**
     * Only the first session whose ID matches is detached; with no match it returns RESULT_OK
     * without calling the native layer.
     */
    public int detachCameraSession(NpID cameraID)
    {
    	NpSession session = null;
        int ret = NpDefine.RESULT_OK;
        synchronized(m_SessionsLock)
        {
            for (NpSession item : m_Sessions)
            {
                if (item.IsEqualID(cameraID))
                {
                    session = item;
                    break;
                }
            }

            if (session != null)
            {
                ret = m_Protocol.PlaybackDetachSession(m_Info.GetHandleValue(), session.m_Handle);
                // The entry is dropped even when the native detach reports an error, so a second
                // detach for the same camera becomes a no-op that returns RESULT_OK.
                m_Sessions.remove(session);
            }

            return ret;
        }
    }
    /**
     * Mirrors the NpID overload over m_SessionExt: first match only, no match returns RESULT_OK,
     * and the entry is removed whatever the native result.
     */
    public int detachCameraSession(NpIDExt cameraID)
    {
    	NpSessionExt session = null;
        int ret = NpDefine.RESULT_OK;
        synchronized(m_SessionsLock)
        {
            for (NpSessionExt item : m_SessionExt)
            {
                if (item.IsEqualID(cameraID))
                {
                    session = item;
                    break;
                }
            }

            if (session != null)
            {
                ret = m_Protocol.PlaybackDetachSessionExtExt(m_Info.GetHandleValue(), session.m_Handle);
                m_SessionExt.remove(session);
            }

            return ret;
        }
    }

    public int SetAudioOn(NpIDExt cameraID)
    {
        synchronized(m_SessionsLock)
        {
            // stays 4 when no attached session matches the camera
            int result = NpDefine.RESULT_FAILED;
            // The loop does not stop at the first match, so when several sessions share the camera
            // ID each one gets the call and the code returned is the last one's.
            for (NpSessionExt item : m_SessionExt)
            {
                if (item.IsEqualID(cameraID))
                {
                    result = m_Protocol.PlaybackSetAudioOn(m_Info.GetHandleValue(), item.m_Handle);
                }
            }
            return result;
        }
    }

    /**
     * Takes no camera, so audio is switched off for the player as a whole.
     */
    public int SetAudioOff()
    {
        return m_Protocol.PlaybackSetAudioOff(m_Info.GetHandleValue());
    }

    public int openRecord(NpDateTime startTime, NpDateTime endTime)
    {
        return m_Protocol.PlaybackOpenRecord(m_Info.GetHandleValue(), startTime, endTime);
    }

    public int openSequencedRecord(NpDateTime beginDateTime, NpDateTime endDateTime, NpSequencedRecord[] timeSpans)
    {
        return m_Protocol.PlaybackOpenSequencedRecord(m_Info.GetHandleValue(), beginDateTime, endDateTime, timeSpans);
    }

    public int seek(NpDateTime npDateTime)
    {
        return m_Protocol.PlaybackSeek(m_Info.GetHandleValue(), npDateTime);
    }

    public int play()
    {
        return m_Protocol.PlaybackPlay(m_Info.GetHandleValue());
    }

    public int pause()
    {
        return m_Protocol.PlaybackPause(m_Info.GetHandleValue());
    }

    public int stepForward()
    {
        return m_Protocol.PlaybackStepForward(m_Info.GetHandleValue());
    }

    public int stepBackward()
    {
        return m_Protocol.PlaybackStepBackward(m_Info.GetHandleValue());
    }

    public int next()
    {
        return m_Protocol.PlaybackNext(m_Info.GetHandleValue());
    }

    public int previous()
    {
        return m_Protocol.PlaybackPrevious(m_Info.GetHandleValue());
    }

    public int setSpeed(Float speed)
    {
        return m_Protocol.PlaybackSetSpeed(m_Info.GetHandleValue(), speed);
    }

    public  int getSpeed(AtomicReference<Float> speed)
    {
        return m_Protocol.PlaybackGetSpeed(m_Info.GetHandleValue(), speed);
    }

    public int getTime(NpDateTime time)
    {
        return m_Protocol.PlaybackGetTime(m_Info.GetHandleValue(), time);
    }

    public int getState(NpPlayerState state)
    {
        return m_Protocol.PlaybackGetPlayerState(m_Info.GetHandleValue(), state);
    }

    /**
     * Unlike the other forwarders, this passes m_Info itself rather than its handle value.
     */
    public int exportVideo(NpExportContent content, String path, final int exportFormat, int option, NpExportEventHandle eventHdl, NpExportOSDHandle osdHdl)
    {
        return m_Protocol.PlaybackExportVideo(m_Info, content, path, exportFormat, option, eventHdl, osdHdl);
    }

    public int stopExportVideo()
    {
        return m_Protocol.PlaybackStopExport(m_Info.GetHandleValue());
    }

    public int getExportFormatList(Vector<NpExportFormat> vec)
    {
        return m_Protocol.PlaybackGetExportFormatList(m_Info.GetHandleValue(), vec);
    }

    /**
     * Only the first matching session in m_Sessions is used; with no match no native call is made
     * and RESULT_FAILED is returned.
     */
    public int getScaleSnapShotImage(byte[] jpeg, NpID cameraID, NpPixelFormat pixelFormat, NpScale scale)
    {
        int ret = NpDefine.RESULT_FAILED;
        synchronized(m_SessionsLock)
        {
            for (NpSession session : m_Sessions)
            {
                if (session.IsEqualID(cameraID))
                {
                    // A null pixel format is sent as code 0.
                    int formatCode = (pixelFormat == null) ? 0 : pixelFormat.GetCode();
                    int width = 0;
                    int height = 0;
                    // Width and height are forwarded only as a pair: a 640x480 scale passes 640
                    // and 480, while 640x0 or a null scale passes 0 and 0.
                    if (scale != null && scale.width != 0 && scale.height != 0)
                    {
                        width = scale.width;
                        height = scale.height;
                    }
                    ret = m_Protocol.PlaybackGetScaleSnapShotImage(jpeg, m_Info.GetHandleValue(), session.m_Handle, formatCode, width, height);
                    return ret;
                }
            }

            return ret;
        }
    }

    /**
     * Same lookup and argument rules as the NpID overload, but it searches m_SessionExt.
     */
    public int getScaleSnapShotImage(byte[] jpeg, NpIDExt cameraID, NpPixelFormat pixelFormat, NpScale scale)
    {
        int ret = NpDefine.RESULT_FAILED;
        synchronized(m_SessionsLock)
        {
            for (NpSessionExt session : m_SessionExt)
            {
                if (session.IsEqualID(cameraID))
                {
                	int formatCode = (pixelFormat == null) ? 0 : pixelFormat.GetCode();
                    int width = 0;
                    int height = 0;
                    if (scale != null && scale.width != 0 && scale.height != 0)
                    {
                        width = scale.width;
                        height = scale.height;
                    }
                    ret = m_Protocol.PlaybackGetScaleSnapShotImage(jpeg, m_Info.GetHandleValue(), session.m_Handle, formatCode, width, height);
                    return ret;
                }
            }

            return ret;
        }
    }


    /**
     * Takes no camera ID and no lock, and does not consult the attached sessions.
     */
    public int snapShot(String imagePath)
    {
        return m_Protocol.PlaybackSaveSnapShotOriginalImage(m_Info.GetHandleValue(), imagePath);
    }
}
