package com.ralleto.sdk;

import java.math.BigInteger;

/**
 * Used to specify a device on physical site.
 * For a camera device, it only uses the localID as its ID.
 * For DI sensor of IO box, it uses DI connector number as its localID and uses DISystemID as its ID. 
 * For DO switch of IO box, it uses DO switch number as its localID and uses table value DOSystemID as its ID.
 */
public class NpIDExt {
	public long centralID = 0;
	public long localID = 0;

	public NpIDExt() {
	}

	public NpIDExt(long centralID, long localID) {
		this.centralID = centralID;
		this.localID = localID;
	}

	public NpIDExt(NpIDExt copy) {
		centralID = copy.centralID;
		localID = copy.localID;
	}
	
	/**
	 * Reads the stored long as an unsigned 64-bit value.
	 */
	public BigInteger GetRealCentralID() {
		return ConvertToBigInteger(centralID);
	}
	
	public BigInteger GetRealLocalID() {
		return ConvertToBigInteger(localID);
	}
	
	/**
	 * Non-negative values map directly. Negative values are shifted up by 2^64. Example:
	 * Long.MIN_VALUE gives 1 plus Long.MAX_VALUE, which is 9223372036854775808.
	 */
	private BigInteger ConvertToBigInteger(long longValue) {
		BigInteger bigInt;
			
		if(longValue >= 0) {
			String strValue = Long.toString(longValue);
			bigInt = new BigInteger(strValue); 
		} else {
			long tempLong = longValue - Long.MIN_VALUE;
			String strValue = Long.toString(tempLong); 
			BigInteger addBigInt = new BigInteger(strValue);
			
			strValue = Long.toString(Long.MAX_VALUE); 
			bigInt = addBigInt.add(new BigInteger(strValue)).add(BigInteger.ONE);
		}
		
		return bigInt;
	}
}
