/*
 * Stand-in for the outside recording library's MediaMuxerWrapper (the device's MediaMuxer). It
 * names the output file as the library does and, when recording stops, writes there what its
 * encoders recorded, a line each, in place of the encoded movie.
 */
package com.serenegiant.encoder;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MediaMuxerWrapper {
	private File mOutputFile;
	private List<MediaEncoder> mEncoders = new ArrayList<MediaEncoder>();


	public MediaMuxerWrapper(String ext) throws IOException {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
		String name = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.US).format(new Date());
		dir.mkdirs();
		mOutputFile = new File(dir, name + (ext == null ? ".mp4" : ext));
	}


	void addEncoder(MediaEncoder encoder) {
		mEncoders.add(encoder);
	}


	public void prepare() throws IOException {
		for(MediaEncoder encoder : mEncoders)
			encoder.mListener.onPrepared(encoder);
	}


	public void startRecording() {
		for(MediaEncoder encoder : mEncoders)
			encoder.mIsCapturing = true;
	}


	public void stopRecording() {
		StringBuilder text = new StringBuilder();

		for(MediaEncoder encoder : mEncoders) {
			encoder.mIsCapturing = false;
			encoder.mListener.onStopped(encoder);
			text.append(encoder.recorded()).append('\n');
		}

		try {
			FileWriter writer = new FileWriter(mOutputFile);
			writer.write(text.toString());
			writer.close();
		} catch (IOException e) {
			Log.e("MediaMuxerWrapper", "stopRecording", e);
		}
	}
}
