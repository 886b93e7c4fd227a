/*
 * Drives a native live view player through JniInterface and keeps the camera sessions attached to
 * it. m_Info is passed to CreateLiveViewPlayer by initPlayer, and its handle value is read by
 * every later protocol call. There are two session lists: NpSession entries for NpID cameras and
 * NpSessionExt entries for NpIDExt cameras. Attach, detach and lookup all go through those lists
 * while holding m_SessionsLock.
 */
package com.ralleto.sdk;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.ralleto.sdk.NpDefine.NpPixelFormat;
import com.ralleto.sdk.NpDefine.NpStreamProfile;

public class LiveViewPlayer {

	/**
	 * Native bridge that every operation delegates to.
	 */
	private JniInterface m_Protocol = null; 
	private LVPlayerInfo m_Info = null;
	/**
	 * Sessions attached by NpID, including raw-video ones; the NpID lookups scan this list.
	 */
	private List<NpSession> m_Sessions = null;
	/**
	 * Sessions attached by NpIDExt; the NpIDExt overloads scan only this list.
	 */
	private List<NpSessionExt> m_SessionExt = null;
	/**
	 * Guards both session lists and m_chIndexMax. initPlayer, DestroyPlayer, SetAudioOff and
	 * snapShot run without it.
	 */
	private Object m_SessionsLock = null;
	/**
	 * Last channel index handed out. Starting at -1 makes the first attach get 0.
	 */
	private int m_chIndexMax = -1;

	protected LiveViewPlayer(JniInterface protocol)
	{
		m_Protocol = protocol;
		m_Info = new LVPlayerInfo();
		m_Sessions = new ArrayList<NpSession>();
		m_SessionExt = new ArrayList<NpSessionExt>();
		m_SessionsLock = new Object();
	}

	protected int initPlayer(long playback)
	{
		return m_Protocol.CreateLiveViewPlayer(playback, m_Info);
	}
	
	protected int DestroyPlayer()
	{
		return m_Protocol.DestroyLiveViewPlayer(m_Info);
	}
		
	public int AttachCameraSession(NpID id, NpStreamProfile profile,NpPixelFormat  scaleFormat,NpScale  scale,  StreamingHandle sHandle)
	{
		// Incremented under the lock and on every attach, even a failed one, so channel indices
		// are not reused.
		synchronized (m_SessionsLock) {
			m_chIndexMax++;
			// The session joins the list before the native attach runs and is taken out again on
			// any result other than RESULT_OK.
			NpSession newSession = new NpSession(id, m_chIndexMax, sHandle);
			m_Sessions.add(newSession);
			int ret = m_Protocol.LiveViewAttachSessionExt(m_Info.GetHandleValue(), id, newSession, profile, scaleFormat, scale);
			if (ret != NpDefine.RESULT_OK)
				m_Sessions.remove(newSession);
			return ret;
		}
	}
	
	/**
	 * Works like AttachCameraSession but uses the raw-video attach call. Its sessions go into the
	 * same NpSession list, so the NpID detach, audio, bitrate and snapshot methods find them too.
	 */
	public int AttachRawVideoCameraSession(NpID id, NpStreamProfile profile,NpPixelFormat  scaleFormat,NpScale  scale,  StreamingHandle sHandle)
	{
		synchronized (m_SessionsLock) {
			m_chIndexMax++;
			NpSession newSession = new NpSession(id, m_chIndexMax, sHandle);
			m_Sessions.add(newSession);
			int ret = m_Protocol.LiveViewAttachRawVideoSessionExt(m_Info.GetHandleValue(), id, newSession, profile, scaleFormat, scale);
			if (ret != NpDefine.RESULT_OK)
				m_Sessions.remove(newSession);
			return ret;
		}
	}
	
	/**
	 * Shares the channel counter with the NpID attaches, so indices stay unique across both lists.
	 * Example: an NpID attach gets 0 and a following NpIDExt attach gets 1.
	 */
	public int AttachCameraSession(NpIDExt id, NpStreamProfile profile,NpPixelFormat  scaleFormat,NpScale  scale,  StreamingHandle sHandle)
	{
		synchronized (m_SessionsLock) {
			m_chIndexMax++;
			NpSessionExt newSession = new NpSessionExt(id, m_chIndexMax, sHandle);
			m_SessionExt.add(newSession);
			int ret = m_Protocol.LiveViewAttachSessionExtExt(m_Info.GetHandleValue(), id, newSession, profile, scaleFormat, scale);
			if (ret != NpDefine.RESULT_OK)
				m_SessionExt.remove(newSession);
			return ret;
		}
	}

	/**
	 * Detaches only the first session whose ID matches.
	 */
	public int DetachCameraSession(NpID id) {

		synchronized (m_SessionsLock) {
			NpSession curSession = null;
			Iterator<NpSession> itr = m_Sessions.iterator();
			while (itr.hasNext()) {
				NpSession session = itr.next();
				if (session.IsEqualID(id)) {
					curSession = session;
					break;
				}
			}		
			// An ID with no session returns RESULT_OK without calling the native layer.
			int ret = NpDefine.RESULT_OK;
			if (curSession != null) {
				ret = m_Protocol.LiveViewDetachSession(m_Info.GetHandleValue(), curSession.m_Handle);
				// The session leaves the list even when the native detach reports a failure.
				m_Sessions.remove(curSession);
			}
			return ret;
		}
	}

	public int DetachCameraSession(NpIDExt id) {

		synchronized (m_SessionsLock) {

			NpSessionExt curSessionExt = null;
			Iterator<NpSessionExt> itr = m_SessionExt.iterator();
			while (itr.hasNext()) {
				NpSessionExt session = itr.next();
				if (session.IsEqualID(id)) {
					curSessionExt = session;
					break;
				}
			}		
			
			int ret = NpDefine.RESULT_OK;
			if (curSessionExt != null) {
				// Uses the Ext-specific native detach, unlike the NpID overload.
				ret = m_Protocol.LiveViewDetachSessionExtExt(m_Info.GetHandleValue(), curSessionExt.m_Handle);
				m_SessionExt.remove(curSessionExt);
			}
			return ret;
		}
	}
	
	/**
	 * Calls LiveViewSetAudioOn for every matching session. The result is that of the last match,
	 * or RESULT_FAILED when nothing matches.
	 */
	public int SetAudioOn(NpID id)
	{
		synchronized (m_SessionsLock) {
			int ret = NpDefine.RESULT_FAILED;
			Iterator<NpSession> itr = m_Sessions.iterator();
			while (itr.hasNext()) {
				NpSession session = itr.next();
				if (session.IsEqualID(id)) {
					ret = m_Protocol.LiveViewSetAudioOn(m_Info.GetHandleValue(), session.m_Handle);
				}
			}		
			return ret;
		}
	}
	
	/**
	 * Calls the same native audio call as the NpID overload, with the Ext session's handle.
	 */
	public int SetAudioOn(NpIDExt id)
	{
		synchronized (m_SessionsLock) {
			int ret = NpDefine.RESULT_FAILED;
			Iterator<NpSessionExt> itr = m_SessionExt.iterator();
			while (itr.hasNext()) {
				NpSessionExt session = itr.next();
				if (session.IsEqualID(id)) {
					ret = m_Protocol.LiveViewSetAudioOn(m_Info.GetHandleValue(), session.m_Handle);
				}
			}		
			return ret;
		}
	}
	
	/**
	 * Applies to the whole player rather than to one session, so no lookup or lock is needed.
	 */
	public int SetAudioOff()
	{
		return m_Protocol.LiveViewSetAudioOff(m_Info.GetHandleValue());
	}
	
	/**
	 * Returns 0 when no session matches; if several match, the last one's bitrate wins.
	 */
	public double GetCameraSessionBitrate(NpID id)
	{
		synchronized (m_SessionsLock) {
			double rate = 0;
			Iterator<NpSession> itr = m_Sessions.iterator();
			while (itr.hasNext()) {
				NpSession session = itr.next();
				if (session.IsEqualID(id)) {
					rate = m_Protocol.LiveViewGetSessionBitrate(m_Info.GetHandleValue(), session.m_Handle);
				}
			}		
			return rate;
		}
	}
	
	/**
	 * Stops at the first matching session and returns RESULT_FAILED when there is none. A null
	 * format sends code 0, the same code as YUV420P.
	 */
	public int getScaleSnapShotImage(byte[] data,NpID id,NpPixelFormat format,NpScale scale){
		synchronized (m_SessionsLock) {
			int ret = NpDefine.RESULT_FAILED;
			Iterator<NpSession> itr = m_Sessions.iterator();
			while (itr.hasNext()) {
				NpSession session = itr.next();
				if (session.IsEqualID(id)) {
					int formatInt =0;
					if(format!=null){
						formatInt=format.GetCode();
					}else{
						formatInt=0;
					}
					int width=0;
					int height=0;
					// Both dimensions must be nonzero to be used. A scale of 640x0 sends 0 and 0.
					if(scale!=null&&scale.width!=0&&scale.height!=0){
						width=scale.width;
						height=scale.height;
					}
					ret = m_Protocol.LiveViewGetScaleSnapShotImage(data,m_Info.GetHandleValue(), session.m_Handle,formatInt,width,height);
					return ret;
				}
			}		
			return ret;
		}
	}
	
	public int getScaleSnapShotImage(byte[] data,NpIDExt id,NpPixelFormat format,NpScale scale){
		synchronized (m_SessionsLock) {
			int ret = NpDefine.RESULT_FAILED;
			Iterator<NpSessionExt> itr = m_SessionExt.iterator();
			while (itr.hasNext()) {
				NpSessionExt session = itr.next();
				if (session.IsEqualID(id)) {
					int formatInt =0;
					if(format!=null){
						formatInt=format.GetCode();
					}else{
						formatInt=0;
					}
					int width=0;
					int height=0;
					if(scale!=null&&scale.width!=0&&scale.height!=0){
						width=scale.width;
						height=scale.height;
					}
					ret = m_Protocol.LiveViewGetScaleSnapShotImage(data,m_Info.GetHandleValue(), session.m_Handle,formatInt,width,height);
					return ret;
				}
			}		
			return ret;
		}
	}
	
	/**
	 * Works on the player handle alone, with no session lookup and no lock.
	 */
	public int snapShot(String path) {
		return m_Protocol.LiveViewSaveSnapShotOriginalImage(m_Info.GetHandleValue(), path);
	}
}
