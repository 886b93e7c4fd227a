package com.ralleto.sdk;

/**
 * Used to specify a device on physical site.
 * For a camera device, it only uses the localID as its ID.
 * For DI sensor of IO box, it uses DI connector number as its localID and uses DISystemID as its ID. 
 * For DO switch of IO box, it uses DO switch number as its localID and uses table value DOSystemID as its ID.
 */
public class NpID {
	/**
	 * Both parts start at zero by default.
	 */
	public int centralID;
	public int localID;

	public NpID() {
		centralID = 0;
		localID = 0;
	}

	public NpID(int centralID, int localID) {
		this.centralID = centralID;
		this.localID = localID;
	}

	/**
	 * Copies both fields.
	 */
	public NpID(NpID copy) {
		centralID = copy.centralID;
		localID = copy.localID;
	}
}
