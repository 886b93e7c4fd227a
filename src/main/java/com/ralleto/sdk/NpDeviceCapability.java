package com.ralleto.sdk;

/**
 * Decodes capability bits from the low 64-bit value.
 */
public class NpDeviceCapability {
	/**
     * @hide
     */
	private static final long SDK_Device_Capability_Audio = 0x1;	
    /**
     * @hide
     */
	private static final long SDK_Device_Capability_Talk = 0x2;	
    /**
     * @hide
     */
	private static final long SDK_Device_Capability_PTZ = 0x4;	
    /**
     * @hide
     */
	private static final long SDK_Device_Capability_DIO = 0x8;	
	
	  // Capability types accepted by IsSupported
	   public static final int Device_Capability_Audio = 0x1;	
	   /**
	    * These selector values are not the bit masks. Example: Device_Capability_PTZ is 3 but tests
	    * bit 0x4, and DIO is 4 but tests bit 0x8.
	    */
	   public static final int Device_Capability_Talk = 0x2;	
	   public static final int Device_Capability_PTZ = 0x3;	
	   public static final int Device_Capability_DIO = 0x4;	
		 
	private long m_valueLow = 0;	
	
	/**
	 * The high part is dropped, so capabilities above the low 64 bits always read as unsupported.
	 */
	public void SetValue(long valueLow, long valueHigh) {
		// Only the low part is stored
		m_valueLow = valueLow;
	}
	
	/**
	 * An unknown captype returns false.
	 */
	public boolean IsSupported(int captype) {
		boolean isSupported = false;
		switch(captype) 
		{
			case Device_Capability_Audio:  isSupported = ((m_valueLow & SDK_Device_Capability_Audio) == 0) ? false : true; break;
			case Device_Capability_Talk: 	isSupported = ((m_valueLow & SDK_Device_Capability_Talk) == 0) ? false : true; break;
			case Device_Capability_PTZ: 	isSupported = ((m_valueLow & SDK_Device_Capability_PTZ) == 0) ? false : true; break;
			case Device_Capability_DIO: 	isSupported = ((m_valueLow & SDK_Device_Capability_DIO) == 0) ? false : true; break;
		}
		return isSupported;
	}		
}
