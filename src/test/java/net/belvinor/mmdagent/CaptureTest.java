/*
 * Checks the AR camera and the screen recorder through NativeUtils. The camera must preview at a
 * supported size, refocus only on real movement and be released when reopened or closed. A
 * recording must count only the frames rendered before it stops.
 */
package net.belvinor.mmdagent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.hardware.Sensor;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

public class CaptureTest extends AppTest {

	static Camera camera(NativeUtils utils) {
		// Reads CameraTexture's private camera through reflection, so the shadow of that same
		// Camera object can be inspected.
		return ReflectionHelpers.getField(ReflectionHelpers.getField(utils, "mCameraTexture"), "mCamera");
	}


	@Test
	public void arCameraPreviewsAndFocusesWhenMoved() throws Exception {
		MainActivity activity = launch();
		NativeUtils utils = activity.mNativeUtils;
		Sensor accelerometer = addSensor(activity, Sensor.TYPE_ACCELEROMETER);

		utils.openARCamera(0, 7);
		utils.startARCamera();
		Camera camera = camera(utils);
		ShadowCamera shadow = shadowOf(camera);
		assertTrue(shadow.isPreviewing());
		assertNotNull(ReflectionHelpers.getField(ReflectionHelpers.getField(utils, "mCameraTexture"), "mSurfaceTexture"));
		Camera.Size size = camera.getParameters().getPreviewSize();
		assertTrue(camera.getParameters().getSupportedPreviewSizes().contains(size));
		assertTrue(shadowOf(sensorManager(activity)).hasListener(utils, accelerometer));

		// From the zero reference this reading passes the 1.5 m/s² threshold. Invoking the
		// callback ends that focus; after it, a move of 0.1 stays below the threshold while (5, 0,
		// 8) does not.
		sendEvent(activity, accelerometer, 0, 0, 9.8f);
		assertTrue(shadow.hasRequestedAutoFocus());
		shadow.invokeAutoFocusCallback(true, camera);
		sendEvent(activity, accelerometer, 0.1f, 0, 9.8f);
		assertFalse(shadow.hasRequestedAutoFocus());
		sendEvent(activity, accelerometer, 5, 0, 8);
		assertTrue(shadow.hasRequestedAutoFocus());

		utils.stopARCamera();
		assertFalse(shadow.isPreviewing());
		assertFalse(shadowOf(sensorManager(activity)).hasListener(utils));
		// Opening again while a camera is open releases the old camera and opens a new one.
		utils.openARCamera(0, 7);
		assertTrue(shadow.isReleased());
		assertNotSame(camera, camera(utils));
		camera = camera(utils);
		utils.closeARCamera();
		assertTrue(shadowOf(camera).isReleased());
	}


	static String[] recordings() throws Exception {
		File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).listFiles();
		Arrays.sort(files);
		String[] texts = new String[files.length];
		for(int i = 0; i < files.length; i++)
			texts[i] = new String(Files.readAllBytes(files[i].toPath()));
		return texts;
	}


	@Test
	public void recordingCountsFramesUntilStopped() throws Exception {
		NativeUtils utils = launch().mNativeUtils;

		assertTrue(utils.startRecording(5, 3, 0.7f, 0.7f, 720, 1280, true));
		utils.renderRecoding();
		utils.renderRecoding();
		utils.renderRecoding();
		utils.stopRecording();
		// A frame rendered after stop is not counted, so the file still says 3.
		utils.renderRecoding();
		assertArrayEquals(new String[] { "video 720x1280 texture 3 frames 3\naudio on\n" }, recordings());

		Thread.sleep(2);
		assertTrue(utils.startRecording(5, 4, 1, 1, 64, 64, false));
		utils.renderRecoding();
		Thread.sleep(2);
		// Starting again while a recording runs ends it: its file is already there with one frame,
		// and the new recording has not yet added a third file.
		assertTrue(utils.startRecording(5, 4, 1, 1, 64, 64, false));
		assertEquals("video 64x64 texture 4 frames 1\n", recordings()[1]);
		assertEquals(2, recordings().length);
	}
}
