/*
 * Stand-in for the outside recording library's MediaEncoder (EGL and the device's MediaCodec
 * encoders), which no registry here serves and no host here could run. Each encoder only counts
 * what it is given while it records, and MediaMuxerWrapper writes that out.
 */
package com.serenegiant.encoder;

public abstract class MediaEncoder {
	protected final MediaEncoderListener mListener;
	protected boolean mIsCapturing;


	public interface MediaEncoderListener {
		void onPrepared(MediaEncoder encoder);
		void onStopped(MediaEncoder encoder);
	}


	MediaEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener) {
		mListener = listener;
		muxer.addEncoder(this);
	}


	// What this encoder recorded, as one line of the output file.
	abstract String recorded();
}
