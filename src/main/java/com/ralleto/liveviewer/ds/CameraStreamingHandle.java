/*
 * Wraps one camera stream for the viewer and receives its callbacks: error codes, decoded images
 * and audio. In single-view or playback mode each frame goes to the shared static GL renderer; in
 * multi-view mode it is converted into an int pixel buffer and handed to every packet listener.
 * Connection state is kept in camera_status_, connect_ and camera_error_status_. onSoundArrival
 * and SetCameraAudioEnable are synchronized because both create or release the audio player. One
 * PacketEvent is reused for every frame and pause image, so listeners always receive the same
 * object with its fields overwritten.
 */
package com.ralleto.liveviewer.ds;

import android.opengl.GLSurfaceView;

import com.ralleto.liveviewer.AudioPlayer;
import com.ralleto.liveviewer.event.CameraListener;
import com.ralleto.liveviewer.event.CameraPacketListener;
import com.ralleto.liveviewer.event.PacketEvent;
import com.ralleto.platform.android.view.DPTZPreviewView;
import com.ralleto.sdk.NpDefine;
import com.ralleto.sdk.NpDevice;
import com.ralleto.sdk.NpID;
import com.ralleto.sdk.NpIDExt;
import com.ralleto.sdk.StreamingHandle;
import com.ralleto.util.Toolkit;

import java.util.Vector;

public class CameraStreamingHandle implements StreamingHandle {
	/**
	 * onErrorArrival compares its code against these; offsetting from 1000 puts them at 1001 to
	 * 1009.
	 */
	public final static int Np_ERROR_CODE_BASE = 1000;

	public final static int Np_ERROR_CONNECT_SUCCESS = Np_ERROR_CODE_BASE + 1;
	public final static int Np_ERROR_CONNECT_ERROR = Np_ERROR_CODE_BASE + 2;
	public final static int Np_ERROR_DISCONNECT_SUCCESS = Np_ERROR_CODE_BASE + 3;

	public final static int Np_ERROR_SESSION_NODATA = Np_ERROR_CODE_BASE + 4;
	public final static int Np_ERROR_SESSION_LOST = Np_ERROR_CODE_BASE + 5;
	public final static int Np_ERROR_EOF = Np_ERROR_CODE_BASE + 6;
	public final static int Np_ERROR_FATAL_ERROR = Np_ERROR_CODE_BASE + 7;
	public final static int Np_ERROR_FINAL_FRAME = Np_ERROR_CODE_BASE + 8;
	public final static int Np_ERROR_UNSUPPORTED_FORMAT = Np_ERROR_CODE_BASE + 9;

	/**
	 * Values for camera_status_ and camera_error_status_; CameraNoError (0) is the initial error
	 * status.
	 */
	public static final int CameraDisconnecting = 1;
	public static final int CameraDisconnected = 2;
	public static final int CameraConnected = 3;
	public static final int CameraConnecting = 4;
	public static final int CameraConnectFail = 5;

	public static final int CameraPlaybackNoData = 6;
	public static final int CameraSessionLost = 7;
	public static final int CameraFatalError = 8;
	public static final int CameraConnectTimeout = 9;
	public static final int CameraUnSupportedFormat = 10;
	public static final int CameraConnectedError = 11;
	
	public static final int CameraNoError = 0;

	/**
	 * Their product, 43200, is the length in ints of the lazily allocated multi-view decode
	 * buffer.
	 */
	public static final int MULTI_VIEW_SCALE_WIDTH = 240;
	public static final int MULTI_VIEW_SCALE_HEIGHT = 180;

	/**
	 * 5 * 1024 * 1024 ints, the size of the playback pause buffer.
	 */
	private final int big_buf_size_ = 5 * 1024 * 1024;
	private final int small_buf_size_ = MULTI_VIEW_SCALE_WIDTH
			* MULTI_VIEW_SCALE_HEIGHT;

	private int[] decode_buf_ = null;				// for multiview use
	/**
	 * Static, so one buffer is allocated on the first pause-image request and then shared by every
	 * handle.
	 */
	private static int[] share_decode_buf_ = null;			// used for the playback pause image
	private int camera_error_status_ = CameraNoError;

	/**
	 * Static and shared by all handles; onImageArrival drives the first two directly when in
	 * single-view or playback mode.
	 */
	public static GLSurfaceView gl_surface_view_ = null;
	public static GLFrameRenderer gl_frame_renderer_ = null;
	public static DPTZPreviewView preview_ = null;
	public boolean open_record_success_ = false;	//recording playback, open record success
	/**
	 * When true, the next single-view or playback frame resumes the surface and clears this flag.
	 */
	public boolean gl_surface_view_in_stop_state_ = false;
	private PacketEvent event_ = null;

	private AudioPlayer audio_player_ = null;
	private boolean audio_enable_ = false;
	private boolean connect_;

	public Vector<CameraPacketListener> packet_listener_ = new Vector<CameraPacketListener>();
	public Vector<CameraListener> camera_listener_ = new Vector<CameraListener>();

	private String name_;
	private String odmName_;
	private int camera_index_;
	private int camera_status_;
	private NpDevice camera_np_device_;

	/**
	 * Both start at MINIMUM in the constructor.
	 */
	private NpDefine.NpStreamProfile camera_stream_profile_, pre_camera_stream_profile_;

	private NpID camera_npid_;
	private NpIDExt camera_npidext_;

	/**
	 * A new handle starts disconnected with connect_ false and fresh, empty NpID and NpIDExt
	 * objects.
	 */
	public CameraStreamingHandle(int camera_index, String name, String odmName) {
		name_ = name;
		odmName_ = odmName;
		camera_index_ = camera_index;
		camera_status_ = CameraDisconnected;
		connect_ = false;
		camera_stream_profile_ = NpDefine.NpStreamProfile.MINIMUM;
		pre_camera_stream_profile_ = camera_stream_profile_;

		camera_npid_ = new NpID();
		camera_npidext_ = new NpIDExt();
	}

	/**
	 * A null listener is refused only when the list already has entries; into an empty list it is
	 * added.
	 */
	public final boolean AddCameraListener(CameraListener listener) {
		if (listener == null && camera_listener_.size() > 0)
			return false;

		camera_listener_.addElement(listener);
		return true;
	}

	public final boolean RemoveCameraListener(CameraListener listener) {
		return camera_listener_.removeElement(listener);
	}

	public final boolean AddPacketListener(CameraPacketListener listener) {
		if (listener == null && packet_listener_.size() > 0)
			return false;

		packet_listener_.addElement(listener);

		return true;
	}

	public final boolean RemovePacketListener(CameraPacketListener listener) {
		return packet_listener_.removeElement(listener);
	}

	public final void ClearPacketListener() {
		packet_listener_.removeAllElements();
	}

	public final void ClearCameraListener() {
		camera_listener_.removeAllElements();
	}

	public final NpDevice GetCameraNpDevice() {
		return camera_np_device_;
	}

	public final void SetCameraName(String name) {
		name_ = name;
	}

	public final void SetCameraIndex(int index) {
		camera_index_ = index;
	}

	public final int GetCameraIndex() {
		return camera_index_;
	}

	public void SetDecodeBuf(int[] decode_buf) {
		decode_buf_ = decode_buf;
	}

	@Override
	public void onErrorArrival(int code) {
		// In playback mode only a connect-success code sets open_record_success_, and any other
		// code clears it; codes not mapped below leave the error status unchanged.
		if (Toolkit.isPlaybackLogin) {
			if (code == Np_ERROR_CONNECT_SUCCESS) {
				open_record_success_ = true;
			} else {
				open_record_success_ = false;
			}

			if (code == Np_ERROR_FATAL_ERROR) {
				SetCameraErrorStatus(CameraFatalError);
			} else if (code == Np_ERROR_SESSION_NODATA) {
				SetCameraErrorStatus(CameraPlaybackNoData);
			} else if (code == Np_ERROR_UNSUPPORTED_FORMAT) {
				SetCameraErrorStatus(CameraUnSupportedFormat);
			} else if (code == Np_ERROR_CONNECT_ERROR) {
				SetCameraErrorStatus(CameraConnectedError);
			}
		} else {
			// Outside playback, only a lost session is reported, as CameraSessionLost together
			// with odmName_.
			if (code == Np_ERROR_SESSION_LOST) {
				// A copy of the list, so a listener removed during this loop neither breaks it nor
				// is skipped.
				for (CameraListener listener : camera_listener_.toArray(new CameraListener[0])) {
					listener.CameraConnectFail(this,
							CameraSessionLost, odmName_);
				}
			}
		}

	}

	/**
	 * Nothing is decoded into the shared buffer here; listeners receive whatever it last held,
	 * through the reused event.
	 */
	public void GetPlaybackPauseImage() {
		if (null == share_decode_buf_)
			share_decode_buf_ = new int[big_buf_size_];

		if (null == event_)
			event_ = new PacketEvent(null, PacketEvent.VIDEO, null);

		event_.decodeBuf = share_decode_buf_;

		int size = packet_listener_.size();
		for (int i = 0; i < size; i++)
			packet_listener_.elementAt(i).PacketReceive(this, event_);
	}

	@Override
	public void onImageArrival(byte[] y_plane, int frame_index, int width,
			int height) {
		// In live single-view mode, frames arriving while the camera is not connected are dropped
		// before any buffer or event is touched.
		if (camera_status_ != CameraConnected && Toolkit.isSingleView == true
				&& Toolkit.isPlaybackLogin == false)
			return;

		if (null == decode_buf_)
			decode_buf_ = new int[small_buf_size_];

		if (null == event_)
			event_ = new PacketEvent(null, PacketEvent.VIDEO, null);

		event_.width = width;
		event_.height = height;

		if (true == Toolkit.isSingleView || Toolkit.isPlaybackLogin == true) {
			if (gl_surface_view_in_stop_state_ == true) {
				gl_surface_view_.onResume();
				gl_surface_view_in_stop_state_ = false;
			}

			// The size update must come before the data update, because the renderer reallocates
			// its planes only in the size call.
			if (null != gl_frame_renderer_) {
				gl_frame_renderer_.update(width, height);
				gl_frame_renderer_.update(y_plane);
			}
		} else {
			YV12ToRGB(y_plane, width, height, decode_buf_, false);
			event_.decodeBuf = decode_buf_;
			int size = packet_listener_.size();
			// The size is re-read on each pass, so a listener removed during the loop is not read
			// past the end of the list.
			for (int i = 0; i < size; i++) {
				if (packet_listener_.size() > i
						&& packet_listener_.elementAt(i) != null)
					packet_listener_.elementAt(i).PacketReceive(this, event_);
			}
		}

		if (Toolkit.isPlaybackLogin) {
			Toolkit.playbackGetTheFirstImage = true;
		}
	}

	@Override
	public synchronized void onSoundArrival(byte[] audio_data, int count,
			int sample_per_sec, int channel_number, int bits_per_sample) {
		// The player is created with the format of the first packet after audio is enabled; later
		// packets reuse it as it is.
		if (null == audio_player_ && audio_enable_) {
			audio_player_ = new AudioPlayer(bits_per_sample, sample_per_sec,
					channel_number);
			audio_player_.init();
		} else if (!audio_enable_ && null != audio_player_) {
			audio_player_.release();
			audio_player_ = null;
		}

		if (null != audio_player_)
			audio_player_.playAudioTrack(audio_data, 0, count);
	}

	/**
	 * Reads src as packed three-byte pixels in reversed order (i+2, i+1, i), each becoming one
	 * opaque int. For a 2x1 frame with 6 bytes: i=0 writes buf[0], i=3 writes buf[1], then 6 >= 6
	 * ends the loop. The check after each write stops before src or buf would overrun, but the
	 * first write needs at least 3 bytes and one int.
	 */
	public void YV12ToRGB(byte[] src, int width, int height, int[] buf,
			boolean key) {
		int l_size = width * height;

		for (int i = 0, k = 0; i < l_size * 3; k++, i = i + 3) {
			buf[k] = ByteToInt(src[i + 2], src[i + 1], src[i]);
			if ((i + 3 >= src.length) || (k + 1) >= buf.length)
				break;
		}

	}

	public int GetCameraStatus() {
		return camera_status_;
	}

	public void SetCameraStatus(int status) {
		camera_status_ = status;
	}

	public int GetCameraErrorStatus() {
		return camera_error_status_;
	}

	public void SetCameraErrorStatus(int status) {
		camera_error_status_ = status;
	}

	public boolean GetConnectStatus() {
		return connect_;
	}

	public void SetConnectStatus(boolean connect) {
		connect_ = connect;
	}

	public NpDefine.NpStreamProfile GetCameraStreamProfile() {
		return camera_stream_profile_;
	}

	public void SetCameraStreamProfile(NpDefine.NpStreamProfile spf) {
		camera_stream_profile_ = spf;
	}

	public NpDefine.NpStreamProfile GetPreCameraStreamProfile() {
		return pre_camera_stream_profile_;
	}

	public void SetPreCameraStreamProfile(NpDefine.NpStreamProfile spf) {
		pre_camera_stream_profile_ = spf;
	}

	public String GetName() {
		return name_;
	}

	public void SetCameraNpID(NpID id) {
		camera_npid_ = id;
	}

	public NpID GetCameraNpID() {
		return camera_npid_;
	}

	public void SetCameraNpIDExt(NpIDExt id) {
		camera_npidext_ = id;
	}

	public NpIDExt GetCameraNpIDExt() {
		return camera_npidext_;
	}

	public PacketEvent GetCameraPacketEvent() {
		return event_;
	}

	public synchronized void SetCameraAudioEnable(boolean enable) {
		audio_enable_ = enable;
		if (!enable && null != audio_player_) {
			audio_player_.release();
			audio_player_ = null;
		}
	}

	public boolean GetCameraAudioEnable() {
		return audio_enable_;
	}

	/**
	 * Statuses other than Disconnected, ConnectFail and Connected, such as Connecting, leave
	 * connect_ as it was.
	 */
	public void ChangeStatus(int status, int reason) {
		camera_status_ = status;
		if (status == CameraDisconnected || status == CameraConnectFail) {
			connect_ = false;
		} else if (status == CameraConnected) {
			connect_ = true;
		}
	}

	/**
	 * Masking with 0xFF stops sign extension of negative bytes; the leading 0xFF becomes the alpha
	 * byte. For a=0x12, b=0x34, c=0x56 the result is 0xFF123456.
	 */
	public int ByteToInt(byte a, byte b, byte c) {
		int x = 0xFF00 | (0xFF & a);
		x = (x) << 8 | (0xFF) & b;
		x = (x) << 8 | (0xFF) & c;

		return x;
	}
}
