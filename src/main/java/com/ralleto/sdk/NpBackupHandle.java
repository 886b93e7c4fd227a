package com.ralleto.sdk;

/**
 * Callback interface that reports a backup status code, the file path involved and a percentage.
 */
public interface NpBackupHandle {
	public void onBackupUpdateState(int backupStatus,String filePath,int burnedPercentage);
}
