/*
 * An OpenGL renderer that draws YUV 4:2:0 video frames. The streaming handle first calls
 * update(width, height), which allocates the Y, U and V planes, and then update(bytes), which
 * fills them and requests a render. On the GL thread, onDrawFrame uploads the planes through
 * GLProgram and draws them, using the lock on this to keep plane contents and size consistent. If
 * a frame is larger than the GL maximum texture size, the camera is reconnected once with a halved
 * scale. The translation, rotation and zoom setters write into the program's fields.
 */
package com.ralleto.liveviewer.ds;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.ralleto.liveviewer.RemoteServer;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.sdk.NpDateTime;
import com.ralleto.sdk.NpDefine;
import com.ralleto.sdk.NpScale;
import com.ralleto.util.Toolkit;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLFrameRenderer implements GLSurfaceView.Renderer {
	private GLProgram prog = new GLProgram(0);
	private GLSurfaceView mTargetSurface;

	private int mVideoWidth = -1;
	private int mVideoHeight = -1;

	private ByteBuffer yPlane;
	private ByteBuffer uPlane;
	private ByteBuffer vPlane;

	/**
	 * These identify which camera to reconnect when a downscale is needed; setStreamingInfo can
	 * replace them.
	 */
	CameraStreamingHandle streamingHandle;
	RemoteServer server;
	/**
	 * Set once a downscale reconnect has started, so later oversized frames do not each trigger
	 * another one.
	 */
	boolean reScale = false;
	NpDateTime playbackStartTime = null, playbackEndTime = null;

	public GLFrameRenderer(GLSurfaceView surface, Context context,
			RemoteServer server, CameraStreamingHandle handle) {
		System.out.println("GLFrameRenderer :: GLFrameRenderer");
		mTargetSurface = surface;
		prog.context = context;
		this.server = server;
		this.streamingHandle = handle;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		System.out.println("GLFrameRenderer :: onSurfaceCreated");
		if (prog != null) {
			prog.buildProgram();
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		System.out.println("GLFrameRenderer :: onSurfaceChanged");
		// The viewport and the static backing size follow the new surface size, and the buffers
		// are rebuilt.
		prog.reCreateBuffers();
		gl.glViewport(0, 0, width, height);
		GLProgram.backingWidth = width;
		GLProgram.backingHeight = height;
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		synchronized (this) {
			// Nothing is drawn until update has supplied a positive size and allocated the planes.
			if (yPlane != null && mVideoWidth != -1 && mVideoHeight != -1
					&& prog != null) {
				((Buffer) yPlane).position(0);
				((Buffer) uPlane).position(0);
				((Buffer) vPlane).position(0);
				// The GL limit is queried only once and then cached in Toolkit for all renderers.
				if (Toolkit.maxTextureSize == 0) {
					int[] maxSize = new int[1];
					GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxSize, 0);
					Toolkit.maxTextureSize = maxSize[0];
				}

				if ((mVideoWidth > Toolkit.maxTextureSize || mVideoHeight > Toolkit.maxTextureSize)
						&& !reScale) {
					connectCameraWithScale();
				}

				// When buildTextures returns true, the frame ends here without clearing or
				// drawing.
				if (prog.buildTextures(yPlane, uPlane, vPlane, mVideoWidth,
						mVideoHeight)) {
					return;
				} else {
					if (NuApplication.packageType == NuApplication.SEAGATE_SURVEILLANCE) {
						// For this one package type the background is #EEEEEE, that is 238/255 ≈
						// 0.933 on each channel; otherwise it is black.
						float rgb[] = hexToRGB("#EEEEEE");
						GLES20.glClearColor(rgb[0], rgb[1], rgb[2], 1.0f);
					} else
						GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

					GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
					prog.drawFrame();
				}
			}
		}

	}

	private float[] map(float[] rgb) {
		float nrgb[] = new float[3];
		nrgb[0] = rgb[0] / 255.0f;
		nrgb[1] = rgb[1] / 255.0f;
		nrgb[2] = rgb[2] / 255.0f;
		return nrgb;
	}

	/**
	 * Expects "#RRGGBB"; each pair is read as hexadecimal and map scales it to 0..1.
	 */
	public float[] hexToRGB(String hex) {
		float rgb[] = { Integer.valueOf(hex.substring(1, 3), 16),
				Integer.valueOf(hex.substring(3, 5), 16),
				Integer.valueOf(hex.substring(5, 7), 16) };
		return map(rgb);
	}

	/**
	 * Reallocates the Y, U and V planes when the video size changes.
	 */
	public void update(int width, int height) {
		// Non-positive or unchanged sizes leave the planes alone. For 640x480 the planes are
		// 307200, 76800 and 76800 bytes.
		if ((width > 0 && height > 0) && (width != mVideoWidth || height != mVideoHeight)) {
			synchronized (this) {
				mVideoWidth = width;
				mVideoHeight = height;
				int sz = mVideoWidth * mVideoHeight;

				yPlane = ByteBuffer.allocate(sz);
				uPlane = ByteBuffer.allocate(sz / 4);
				vPlane = ByteBuffer.allocate(sz / 4);
			}
		}
	}

	/**
	 * Copies a new YUV frame into the planes and requests a render.
	 */
	public void update(byte[] bufs) {
		// update(width, height) must first have run with a positive size, since the plane arrays
		// are read here.
		synchronized (this) {
			if (bufs != null) {
				// A frame shorter than the three planes together is dropped, but a render is still
				// requested.
				if (yPlane.array().length + uPlane.array().length
						+ vPlane.array().length <= bufs.length) {
					((Buffer) yPlane).clear();
					((Buffer) uPlane).clear();
					((Buffer) vPlane).clear();
					// The input is laid out as Y, then U, then V, back to back; the offsets follow
					// that order.
					yPlane.put(bufs, 0, yPlane.array().length);
					uPlane.put(bufs, yPlane.array().length,
							uPlane.array().length);
					vPlane.put(bufs, yPlane.array().length
							+ uPlane.array().length, vPlane.array().length);
				}
			}
		}
		// Called outside the lock, so the GL thread can take the lock in onDrawFrame.
		mTargetSurface.requestRender();
	}

	public float getWidth() {
		return mVideoWidth;
	}

	public float getHeight() {
		return mVideoHeight;
	}

	/**
	 * Values outside the range allowed for the current orientation are ignored, not clamped. Y and
	 * Z are stored negated.
	 */
	public void setTranslation(Float x, Float y, Float z) {
		if (Toolkit.isPortrait) {
			if (x != null && x > -0.7 && x < 0.7)
				prog.translateX = x;
			if (y != null && y > -0.3 && y < 0.3)
				prog.translateY = -y;
			if (z != null) {
				prog.translateZ = -z;
			}
		} else {
			if (x != null && x > -0.5 && x < 0.5)
				prog.translateX = x;
			if (y != null && y > -1.0 && y < 1.0)
				prog.translateY = -y;
			if (z != null) {
				prog.translateZ = -z;
			}
		}
	}

	/**
	 * X and Z are offsets from the program's defaults, while Y is set absolutely.
	 */
	public void setRotation(Float x, Float y, Float z) {
		if (x != null)
			prog.rotationX = prog.defaultRotationX + x;
		if (y != null)
			prog.rotationY = y;
		if (z != null)
			prog.rotationZ = prog.defaultRotationZ + z;
	}

	public void setScale(float zoomLevel) {
		prog.mZoomLevel = zoomLevel;

	}

	public void connectCameraWithScale() {
		NpScale scale = new NpScale();
		scale.height = mVideoHeight;
		scale.width = mVideoWidth;

		int count = 2;
		// Divides the original size by 2, 4, 8 and so on until both sides fit. For 4096x2160 with
		// a limit of 2048, the first pass gives 2048x1080 and the loop ends.
		for (; (scale.height > Toolkit.maxTextureSize || scale.width > Toolkit.maxTextureSize); count = count * 2) {
			scale.height = mVideoHeight / count;
			scale.width = mVideoWidth / count;
		}

		reScale = true;
		if (Toolkit.isPlaybackLogin) {
			if (server.getServerType() == ServerInfo.ServerTypeIsCrystal) {
				server.disconnectPlaybackCamera(streamingHandle
						.GetCameraNpIDExt());
				int result = server.connectPlaybackCamera(
						streamingHandle.GetCameraNpIDExt(), scale);

				// After a successful reconnect, the record is reopened for the stored time range
				// and the first-image flag is reset.
				if (result == NpDefine.RESULT_OK) {
					if (playbackStartTime != null && playbackEndTime != null) {
						Toolkit.playbackGetTheFirstImage = false;
						server.getPlaybackPlayer().openRecord(playbackStartTime,
								playbackEndTime);
					}
				}
				// Clearing the flag on failure lets the next oversized frame try again.
				if (result != NpDefine.RESULT_OK)
					reScale = false;
			} else {
				server.disconnectPlaybackCamera(streamingHandle.GetCameraNpID());
				server.connectPlaybackCamera(streamingHandle.GetCameraNpID(),
						scale);
				
				// Here the flag is cleared whatever the result, so a later oversized frame
				// reconnects again.
				reScale = false;
			}
		} else {
			if (server.getServerType() == ServerInfo.ServerTypeIsCrystal) {
				server.disconnectCamera(streamingHandle.GetCameraNpIDExt());
				server.connectCamera(streamingHandle, scale);
			} else {
				server.disconnectCamera(streamingHandle.GetCameraNpID());
				server.connectCamera(streamingHandle, scale);
			}
		}
	}

	public void setStreamingInfo(RemoteServer server,
			CameraStreamingHandle streamingHandle) {
		this.server = server;
		this.streamingHandle = streamingHandle;
	}

	/**
	 * These times are used only when connectCameraWithScale reopens a Crystal playback record.
	 */
	public void setPlaybackTime(NpDateTime startTime, NpDateTime endTime) {
		playbackStartTime = startTime;
		playbackEndTime = endTime;
	}
}
