/*
 * Controls one backup job through the native interface. The constructor keeps the interface and a
 * worker-info object. The protected init and uninit pass a backup session along with that info.
 * Each public control passes m_BackupInfo.GetBackupWorker() to the matching interface call. Every
 * method returns the interface's int result unchanged.
 */
package com.ralleto.sdk;

import java.util.List;

public class PlaybackBackupWorker
{
    private JniInterface m_Protocol;
    private NpBackupWorkerInfo m_BackupInfo;

    protected PlaybackBackupWorker(JniInterface protocol, NpBackupWorkerInfo backup_info)
    {
        m_Protocol = protocol;
        m_BackupInfo = backup_info;
    }
    
    /**
     * Passes the caller's retBackupHandle through to BackupInitial together with the stored worker
     * info.
     */
    protected int init(long backupSession, NpBackupHandle retBackupHandle)
    {
        return m_Protocol.BackupInitial(backupSession, m_BackupInfo, retBackupHandle);
    }
    
    protected int uninit(long backupSession)
    {
        return m_Protocol.BackupUninit(backupSession, m_BackupInfo);
    }
    
    public int setDestinationDir(String fullpath)
    {
        return m_Protocol.BackupSetBackupDestinationDir(m_BackupInfo.GetBackupWorker(), fullpath);
    }
    
    public int start()
    {
        return m_Protocol.BackupStart(m_BackupInfo.GetBackupWorker());
    }
    
    public int resume()
    {
        return m_Protocol.BackupResume(m_BackupInfo.GetBackupWorker());
    }
    
    public int pause()
    {
        return m_Protocol.BackupPause(m_BackupInfo.GetBackupWorker());
    }
    
    public int abort()
    {
        return m_Protocol.BackupAbort(m_BackupInfo.GetBackupWorker());
    }
    
    /**
     * The caller's list is passed straight to BackupGetBackupFileItemList, and the return value is
     * that call's result code.
     */
    public int getBackupItemList(List<NpBackupItem> backupItemList)
    {
        return m_Protocol.BackupGetBackupFileItemList(m_BackupInfo.GetBackupWorker(), backupItemList);
    }
    
}
