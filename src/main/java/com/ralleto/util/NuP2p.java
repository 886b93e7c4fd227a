package com.ralleto.util;

/**
 * Java side of the P2P library. Start opens a tunnel to a server known only by its P2P server id
 * and forwards local ports on GetAddress to the server's live view, playback and web services.
 * Each instance holds one tunnel. As in JniInterface, the native start reports its results by
 * writing the private fields below.
 */
public class NuP2p {

	public static class Input {
		// 0 or 1, the kind of P2P service the package connects to.
		public int type;
		public String server_id;
		// Path of the licence file the P2P service checks before it starts.
		public String license_path;
		// May be null; otherwise told each step, off the UI thread.
		public StatusCallback callback;
	}

	public interface StatusCallback {
		// 0 start, 1 authenticate, 2 connect, 3 connect tunnel, 4 finish
		void Run(int status);
	}

	/**
	 * Blocks until the tunnel is up or has failed. Returns 0 when it is up, 9 or 10 for a bad
	 * server id, and any other value when it cannot connect.
	 */
	public int Start(Input input) {
		// The address, ports and NAT type are written by native code during the call; clearing
		// them first means a failed start never reports an earlier tunnel's values.
		_handle = 0;
		_address = null;
		_liveview_port = 0;
		_playback_port = 0;
		_web_port = 0;
		_nat_type = null;
		// This call blocks for the whole connection, so it must stay off the UI thread.
		return StartJNI(input.type, input.server_id, input.license_path, input.callback);
	}

	/**
	 * Closes the tunnel; harmless when none was started.
	 */
	public void Stop() {
		// The handle is cleared after stopping, so a second Stop or IsStart passes 0.
		StopJNI(_handle);
		_handle = 0;
	}

	public boolean IsStart() {
		// Uses the handle of the last Start; it is 0 before any Start and after Stop.
		return IsStartJNI(_handle);
	}

	// Local host of the tunnel, such as "127.0.0.1".
	public String GetAddress() {
		return _address;
	}

	// The local ports are 0 when the service is not forwarded.
	public int GetLiveviewPort() {
		return _liveview_port;
	}

	public int GetPlaybackPort() {
		return _playback_port;
	}

	public int GetWebPort() {
		return _web_port;
	}

	// "relay" when the traffic goes through a relay server.
	public String GetNatType() {
		return _nat_type;
	}

	private native int StartJNI(int type, String serverId, String licensePath, StatusCallback callback);
	private native void StopJNI(long handle);
	private native boolean IsStartJNI(long handle);

	/**
	 * Native code writes these fields by name, so renaming them or changing their types breaks the
	 * native side with no compile error.
	 */
	private long _handle = 0;
	private String _address = null;
	private int _liveview_port = 0;
	private int _playback_port = 0;
	private int _web_port = 0;
	private String _nat_type = null;

	static {
		// Loaded once with the class; if the library is missing, the class fails to load with
		// UnsatisfiedLinkError.
		System.loadLibrary("NuP2p");
	}
}
