/*
 * Wraps one NpBackupStateType, which starts at PROGRESSING and is replaced with setType.
 */
package com.ralleto.sdk;

/**
 * Signals burning backup progressing state. 
 */
public class NpBackupState {
	
	public enum NpBackupStateType {
		PROGRESSING(0),
		SUCCESS(1),
		FAILED(2);
		
		private int m_type;
		
		NpBackupStateType(int type) {
			m_type = type;
		}
		
		/**
		 * Returns the constant's integer: 0 for PROGRESSING, 1 for SUCCESS, 2 for FAILED.
		 */
		public int GetCode() {
			return m_type;
		}
	};
	
	private NpBackupStateType m_type;
	
	public NpBackupState() {
		m_type = NpBackupStateType.PROGRESSING;
	}
	
	public void setType(NpBackupStateType type)
	{
		m_type = type;
	}
	
	public NpBackupStateType getType()
	{
		return m_type;
	}
}
