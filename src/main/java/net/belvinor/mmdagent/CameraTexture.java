/*
 * Opens a camera, sizes its preview to the screen and streams its frames into a SurfaceTexture
 * bound to the given GL texture, then refocuses when accelerometer readings show the device has
 * moved. Calls go open, start, then updateTexImage on each frame and autoFocus on each reading,
 * with stop and close ending it. mPreviewing and mFocusing gate autoFocus, so focus is asked for
 * only while previewing and never while one is pending, and onAutoFocus ends the pending focus.
 */
package net.belvinor.mmdagent;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import java.io.IOException;
import java.util.List;

class CameraTexture implements Camera.AutoFocusCallback {
	// Change of the acceleration vector (m/s^2) since the last focus that asks for a new one.
	private final static float FOCUS_THRESHOLD = 1.5f;

	private Camera mCamera;
	private SurfaceTexture mSurfaceTexture;
	private boolean mPreviewing;
	private boolean mFocusing;
	/**
	 * Reading at the last focus. It starts at zero, so the first reading past the threshold, such
	 * as (0, 0, 9.8) with 9.8² = 96.04 > 2.25, focuses at once.
	 */
	private float[] mFocusAcceleration = new float[3];


	// The camera needs no context; the caller's signature keeps it.
	CameraTexture(Context c) {
	}


	void open(int cameraId, int textureId, int screenWidth, int screenHeight) {
		try {
			mCamera = Camera.open(cameraId);
		} catch (RuntimeException e) {
			Log.e("CameraTexture", "open", e);
			return;
		}

		//画面に最も近いプレビューサイズ（カメラの縦横は横長）
		Camera.Parameters params = mCamera.getParameters();
		// Camera sizes are landscape, so the screen is compared long side to long side. For a
		// 1080x1920 screen, 1920x1080 scores 0 and 1280x720 scores 640 + 360 = 1000; the strict
		// less-than keeps the first of equal scores.
		int longSide = Math.max(screenWidth, screenHeight);
		int shortSide = Math.min(screenWidth, screenHeight);
		Camera.Size best = null;
		for(Camera.Size size : params.getSupportedPreviewSizes()) {
			if(best == null || Math.abs(size.width - longSide) + Math.abs(size.height - shortSide)
					< Math.abs(best.width - longSide) + Math.abs(best.height - shortSide))
				best = size;
		}
		if(best != null)
			params.setPreviewSize(best.width, best.height);
		List<String> focusModes = params.getSupportedFocusModes();
		if(focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		mCamera.setParameters(params);

		mSurfaceTexture = new SurfaceTexture(textureId);
		try {
			mCamera.setPreviewTexture(mSurfaceTexture);
		} catch (IOException e) {
			Log.e("CameraTexture", "open", e);
		}
	}


	void start() {
		if(mCamera != null) {
			mCamera.startPreview();
			mPreviewing = true;
		}
	}


	void stop() {
		if(mCamera != null) {
			mCamera.stopPreview();
			mPreviewing = false;
			// Clearing mFocusing here stops a focus left pending when the preview stopped from
			// blocking autoFocus after the next start.
			mFocusing = false;
		}
	}


	void close() {
		if(mCamera != null) {
			stop();
			mCamera.release();
			mCamera = null;
			mSurfaceTexture.release();
			mSurfaceTexture = null;
		}
	}


	void updateTexImage() {
		if(mSurfaceTexture != null)
			mSurfaceTexture.updateTexImage();
	}


	/**
	 * Focuses again when the acceleration vector has changed by more than FOCUS_THRESHOLD since
	 * the last focus, and no focus is in progress.
	 */
	void autoFocus(float x, float y, float z) {
		if(!mPreviewing || mFocusing)
			return;

		float dx = x - mFocusAcceleration[0];
		float dy = y - mFocusAcceleration[1];
		float dz = z - mFocusAcceleration[2];
		// Squared lengths avoid a square root, so 1.5 m/s² becomes 2.25. A move from (0, 0, 9.8)
		// to (0.1, 0, 9.8) gives 0.01 and is ignored; a move to (5, 0, 8) gives 25 + 3.24 = 28.24
		// and refocuses.
		if(dx * dx + dy * dy + dz * dz > FOCUS_THRESHOLD * FOCUS_THRESHOLD) {
			// The reference changes only when a focus is requested, so slow drift adds up until it
			// passes the threshold.
			mFocusAcceleration = new float[] { x, y, z };
			mFocusing = true;
			mCamera.autoFocus(this);
		}
	}


	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		mFocusing = false;
	}
}
