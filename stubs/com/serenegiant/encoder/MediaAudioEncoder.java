/*
 * Stand-in for the outside recording library's audio encoder (the microphone through MediaCodec);
 * it records only that audio was on.
 */
package com.serenegiant.encoder;

public class MediaAudioEncoder extends MediaEncoder {

	public MediaAudioEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener) {
		super(muxer, listener);
	}


	@Override
	String recorded() {
		return "audio on";
	}
}
