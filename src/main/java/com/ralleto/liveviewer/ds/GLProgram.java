package com.ralleto.liveviewer.ds;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import com.ralleto.util.Toolkit;

/**
 * OpenGL ES 2 program that GLFrameRenderer draws I420 frames with. The Y, U and V planes go into
 * three luminance textures, and the fragment shader converts them to RGB (BT.601, limited range)
 * on a quad fitted into the surface with its aspect kept. The renderer's zoom, pan and rotation
 * values are applied when drawing. Only the constructor runs off the GL thread, so it makes no
 * GL call.
 */
public class GLProgram {
	// Surface size, written by the renderer after each size change.
	public static int backingWidth, backingHeight;

	public Context context;

	// Pan in GL units (+Y up), written on the UI thread and read on the GL thread.
	public volatile float translateX, translateY, translateZ;
	// Rotation in degrees about each axis.
	public volatile float rotationX, rotationY, rotationZ;
	public float defaultRotationX, defaultRotationZ;
	// Zoom about the centre of the view; 1 shows the whole frame.
	public volatile float mZoomLevel = 1.0f;

	/**
	 * Only the positions go through uMatrix; texture coordinates pass unchanged, so zoom, pan and
	 * rotation move the picture without changing which texel lands on which corner.
	 */
	private static final String VERTEX_SHADER =
			"uniform mat4 uMatrix;\n" +
			"attribute vec4 aPosition;\n" +
			"attribute vec2 aTexCoord;\n" +
			"varying vec2 vTexCoord;\n" +
			"void main() {\n" +
			"	gl_Position = uMatrix * aPosition;\n" +
			"	vTexCoord = aTexCoord;\n" +
			"}\n";

	/**
	 * All three planes are sampled at the same coordinate, so linear filtering stretches the
	 * half-size chroma textures over the frame. A Y byte of 235 gives 1.164 * (0.922 - 0.0625) =
	 * 1.0, and a U or V byte of 128 gives about 0.
	 */
	private static final String FRAGMENT_SHADER =
			"precision mediump float;\n" +
			"uniform sampler2D tex_y;\n" +
			"uniform sampler2D tex_u;\n" +
			"uniform sampler2D tex_v;\n" +
			"varying vec2 vTexCoord;\n" +
			"void main() {\n" +
			"	float y = 1.164 * (texture2D(tex_y, vTexCoord).r - 0.0625);\n" +
			"	float u = texture2D(tex_u, vTexCoord).r - 0.5;\n" +
			"	float v = texture2D(tex_v, vTexCoord).r - 0.5;\n" +
			"	gl_FragColor = vec4(y + 1.596 * v, y - 0.391 * u - 0.813 * v, y + 2.018 * u, 1.0);\n" +
			"}\n";

	// A triangle strip over the whole surface; the image's top-left row is texture row 0.
	private static final float[] VERTICES = { -1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f };
	/**
	 * Bottom vertices take t = 1 and top ones t = 0, because the first uploaded row sits at t = 0;
	 * swapping them would show the frame upside down.
	 */
	private static final float[] TEX_COORDS = { 0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f };

	/**
	 * 0 means buildProgram has not run; buildTextures skips frames until it has.
	 */
	private int mProgram = 0;
	private int mPositionHandle, mTexCoordHandle, mMatrixHandle;
	private int mSamplerY, mSamplerU, mSamplerV;
	// Texture names of the current GL context, null until the first frame after buildProgram.
	private int[] mTextures;
	private int mVideoWidth, mVideoHeight;
	private FloatBuffer mVertexBuffer, mTexCoordBuffer;
	/**
	 * Rebuilt from identity on every draw, so no transform carries over between frames.
	 */
	private final float[] mMatrix = new float[16];

	/**
	 * position picks the window the program draws in; only 0, the whole surface, is used.
	 */
	public GLProgram(int position) {
	}

	/**
	 * Runs for every new GL context, so everything made in the old one is forgotten.
	 */
	public void buildProgram() {
		mProgram = GLES20.glCreateProgram();
		GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
		GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
		GLES20.glLinkProgram(mProgram);

		mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
		mTexCoordHandle = GLES20.glGetAttribLocation(mProgram, "aTexCoord");
		mMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMatrix");
		mSamplerY = GLES20.glGetUniformLocation(mProgram, "tex_y");
		mSamplerU = GLES20.glGetUniformLocation(mProgram, "tex_u");
		mSamplerV = GLES20.glGetUniformLocation(mProgram, "tex_v");
		// Names from the old context mean nothing in the new one, so the next buildTextures makes
		// new ones.
		mTextures = null;
	}

	private int loadShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		return shader;
	}

	/**
	 * The quad does not depend on the surface size (the fit is worked out when drawing), because
	 * this runs before the renderer stores the new size.
	 */
	public void reCreateBuffers() {
		mVertexBuffer = toFloatBuffer(VERTICES);
		mTexCoordBuffer = toFloatBuffer(TEX_COORDS);
	}

	private static FloatBuffer toFloatBuffer(float[] values) {
		// 4 bytes per float. GL reads client-side vertex arrays from native memory, so the buffer
		// must be direct and in native byte order.
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		// put leaves the position at the end, so it is set back to 0 below; GL reads from the
		// current position.
		buffer.put(values);
		((Buffer) buffer).position(0);
		return buffer;
	}

	/**
	 * Uploads one frame: y is width x height, u and v are (width / 2) x (height / 2). Returns true
	 * when the frame must be skipped, which is before buildProgram or while the frame is larger
	 * than the texture limit (the renderer then asks the camera for a smaller one).
	 */
	public boolean buildTextures(Buffer y, Buffer u, Buffer v, int width, int height) {
		// A skipped frame leaves the last uploaded one in the textures.
		if (mProgram == 0 || width > Toolkit.maxTextureSize || height > Toolkit.maxTextureSize)
			return true;

		// Names and filters are set once per context; each frame then re-specifies the storage
		// with glTexImage2D, which also follows a change of frame size.
		if (mTextures == null) {
			mTextures = new int[3];
			GLES20.glGenTextures(3, mTextures, 0);
			for (int texture : mTextures) {
				// Frame sizes are seldom powers of two, which ES 2 only samples with edge clamping
				// and no mipmaps.
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
			}
		}

		// Chroma rows need not be a multiple of 4 bytes long.
		GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
		// With alignment 1, a 1278-wide frame gives 639-byte chroma rows read back to back; the
		// default of 4 would expect 640.
		uploadPlane(mTextures[0], y, width, height);
		// Halving rounds down: 1280 x 720 gives 640 x 360 chroma planes, and u and v must hold at
		// least that many bytes.
		uploadPlane(mTextures[1], u, width / 2, height / 2);
		uploadPlane(mTextures[2], v, width / 2, height / 2);
		// Kept for the aspect fit in drawFrame.
		mVideoWidth = width;
		mVideoHeight = height;
		return false;
	}

	private static void uploadPlane(int texture, Buffer plane, int width, int height) {
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
				GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, plane);
	}

	/**
	 * Draws the last uploaded frame. The frame is fitted into the surface, rotated, moved by the
	 * pan and then zoomed about the centre, so the pan is in units of the unzoomed picture.
	 */
	public void drawFrame() {
		// For example, a 16:9 frame (1.78) on a 4:3 surface (1.33) gets a height scale of 0.75 and
		// spans -0.75 to 0.75.
		float videoAspect = (float) mVideoWidth / mVideoHeight;
		float viewAspect = (float) backingWidth / backingHeight;
		// Each Matrix call multiplies on the right, so the vertices meet these steps in reverse:
		// aspect scale, rotation about Z, Y, then X, pan, and zoom last. With zoom 2, a pan of 0.5
		// moves the picture by 1.0, half the surface.
		Matrix.setIdentityM(mMatrix, 0);
		Matrix.scaleM(mMatrix, 0, mZoomLevel, mZoomLevel, 1.0f);
		Matrix.translateM(mMatrix, 0, translateX, translateY, translateZ);
		Matrix.rotateM(mMatrix, 0, rotationX, 1.0f, 0.0f, 0.0f);
		Matrix.rotateM(mMatrix, 0, rotationY, 0.0f, 1.0f, 0.0f);
		Matrix.rotateM(mMatrix, 0, rotationZ, 0.0f, 0.0f, 1.0f);
		// A frame wider than the surface fills its width, otherwise its height; the clear colour
		// shows in the bars left over.
		if (videoAspect > viewAspect)
			Matrix.scaleM(mMatrix, 0, 1.0f, viewAspect / videoAspect, 1.0f);
		else
			Matrix.scaleM(mMatrix, 0, videoAspect / viewAspect, 1.0f, 1.0f);

		GLES20.glUseProgram(mProgram);
		GLES20.glUniformMatrix4fv(mMatrixHandle, 1, false, mMatrix, 0);

		// Each sampler uniform holds its texture unit number; units 0, 1 and 2 carry the Y, U and
		// V planes.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[0]);
		GLES20.glUniform1i(mSamplerY, 0);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[1]);
		GLES20.glUniform1i(mSamplerU, 1);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[2]);
		GLES20.glUniform1i(mSamplerV, 2);

		// Stride 8 is two floats per vertex.
		GLES20.glVertexAttribPointer(mPositionHandle, 2, GLES20.GL_FLOAT, false, 8, mVertexBuffer);
		GLES20.glEnableVertexAttribArray(mPositionHandle);
		GLES20.glVertexAttribPointer(mTexCoordHandle, 2, GLES20.GL_FLOAT, false, 8, mTexCoordBuffer);
		GLES20.glEnableVertexAttribArray(mTexCoordHandle);

		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

		GLES20.glDisableVertexAttribArray(mPositionHandle);
		GLES20.glDisableVertexAttribArray(mTexCoordHandle);
	}
}
