/*
 * Package-private holder of a long handle that starts at 0; only code in com.ralleto.sdk can set
 * or read it.
 */
package com.ralleto.sdk;

public class NpHandle {
	private long handle = 0;
	
	NpHandle() {
	}
	
	void setValue(long handleValue) {
		this.handle = handleValue;
	}
	
	long getValue() {
		return handle;
	}
}
