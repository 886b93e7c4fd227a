/*
 * Stand-in for the native part of the P2P library: the System.loadLibrary in
 * com.ralleto.util.NuP2p's static block and NuP2p's native methods. The real service checks a
 * licence key (the "license" asset, passed as NuP2p.Input.license_path) that this project does
 * not have and must not make, so this stand-in refuses every start, whatever the input, and the
 * app shows its connection error. Registered in src/test/resources/robolectric.properties
 * (instrumentedPackages com.ralleto.util.NuP2p, shadows com.ralleto.stubs.p2p.ShadowNuP2p).
 */
package com.ralleto.stubs.p2p;

import com.ralleto.util.NuP2p;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = NuP2p.class, isInAndroidSdk = false)
public class ShadowNuP2p {

	// Every start fails with this: not 0 (started) and not 9 or 10 (bad server id), so callers
	// report that the server cannot be reached.
	public static final int START_REFUSED = -1;

	/**
	 * Empty, so NuP2p's own static initializer, and any native library load in it, never runs.
	 */
	@Implementation
	protected static void __staticInitializer__() {
	}

	// No licence, no tunnel: no progress is reported and no field of NuP2p is written.
	@Implementation
	protected int StartJNI(int type, String serverId, String licensePath, NuP2p.StatusCallback callback) {
		return START_REFUSED;
	}

	@Implementation
	protected void StopJNI(long handle) {
	}

	@Implementation
	protected boolean IsStartJNI(long handle) {
		return false;
	}
}
