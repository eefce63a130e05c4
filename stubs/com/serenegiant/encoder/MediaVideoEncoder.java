/*
 * Stand-in for the outside recording library's video encoder (the shared EGL texture through
 * MediaCodec); it records the size, the texture and the number of frames while capturing.
 */
package com.serenegiant.encoder;

import android.opengl.EGLContext;

public class MediaVideoEncoder extends MediaEncoder {
	private int mWidth;
	private int mHeight;
	private int mTextureId;
	private int mFrames;


	public MediaVideoEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener, int width, int height) {
		super(muxer, listener);
		mWidth = width;
		mHeight = height;
	}


	/**
	 * Unlike the library, this ignores the shared context.
	 */
	public void setEglContext(EGLContext sharedContext, int textureId, float[] textureVertex) {
		mTextureId = textureId;
	}


	public void frameAvailableSoon() {
		if(mIsCapturing)
			mFrames++;
	}


	@Override
	String recorded() {
		return "video " + mWidth + "x" + mHeight + " texture " + mTextureId + " frames " + mFrames;
	}
}
