/*
 * Wraps one NpBackupStatusType, which defaults to eBackupStart and is changed through setType.
 */
package com.ralleto.sdk;

/**
 * Signals backup status. 
 */
public class NpBackupStatus {
	
	public enum NpBackupStatusType {
		eBackupStart(0),
		eBackupSuccess(1),
		eBackupUpdateFilePayload(2),
		eBackupCreateNewFile(3),
		eBackupNetworkError(4),
		eBackupFail(5);
		
		private int m_type;
		
		NpBackupStatusType(int type) {
			m_type = type;
		}
		
		/**
		 * Returns the code given at declaration, 0 for eBackupStart through 5 for eBackupFail in
		 * declaration order.
		 */
		public int GetCode() {
			return m_type;
		}
	};
	
	private NpBackupStatusType m_type;
	
	public NpBackupStatus() {
		m_type = NpBackupStatusType.eBackupStart;
	}
	
	public void setType(NpBackupStatusType type)
	{
		m_type = type;
	}
	
	public NpBackupStatusType getType()
	{
		return m_type;
	}
}
