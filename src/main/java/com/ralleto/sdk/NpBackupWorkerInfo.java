/*
 * Plain data holder describing one backup job. It holds the camera IDs, the time range, source and
 * target paths, a file list, flags for which logs to include and the media type. It also keeps a
 * native worker handle, stored and read through SetBackupWorker and GetBackupWorker.
 */
package com.ralleto.sdk;

import java.util.Vector;

/**
 * Backup worker info to backup a camera's picture 
 *
 */
public class NpBackupWorkerInfo {
	/**
	 * Null until the caller assigns an array.
	 */
	public NpID[] m_id=null;
	/**
	 * Zero until SetBackupWorker is called.
	 */
	private long m_backupWorker = 0;
	public NpDateTime start=new NpDateTime();
	public NpDateTime end=new NpDateTime();
	
	public String m_strHDPath;
	public String m_strBKPath;
	/**
	 * Starts null, unlike start and end, which are created empty.
	 */
	public Vector<String> m_vFileList;
	
	public static final int eBACKUP_MEDIA_CDROM = 0;
	public static final int eBACKUP_MEDIA_DVD = 1;
	public static final int eBACKUP_MEDIA_HD = 2;
	public static final int eBACKUP_MEDIA_UnKnown = -1;
	
	public long m_uTotalSize=0;
	public boolean bEventLog=false;
	public boolean bCounterLog=false;
	public boolean bSystemLog=false;
	public boolean bPosRecord=false;
	public boolean bIncludePlayback = false;
	/**
	 * Defaults to eBACKUP_MEDIA_HD, which is 2; valid values are the four constants above.
	 */
	public int m_eBackupMediaType = eBACKUP_MEDIA_HD;	
	
	public NpBackupWorkerInfo(){
		
	}
	
	public void SetBackupWorker(long handleValue)
	{
		m_backupWorker = handleValue;
	}
	public long GetBackupWorker()
	{
		return m_backupWorker;
	}	
}
