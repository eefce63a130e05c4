package net.belvinor.mmdagent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.util.DisplayMetrics;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Exercises the device services that NativeUtils wraps: sensor registration and readings, the
 * rotation worked out from gravity and magnetic field, vibration, sound through SoundPool for a
 * short WAV and MediaPlayer for an MP3, sharing a file, and text, density and locale facts. Each
 * test launches the app through AppTest and reads what reached the engine from mEngine.mMessages,
 * where each entry joins a message name and its parameter with a space.
 */
public class DeviceTest extends AppTest {

	@Test
	public void sensorsAreCountedAndGiveTheirValues() throws Exception {
		MainActivity activity = launch();
		NativeUtils utils = activity.mNativeUtils;
		Sensor accelerometer = addSensor(activity, Sensor.TYPE_ACCELEROMETER);

		// Registrations are counted per type: two ONs and one OFF leave the listener in place, and
		// the second OFF below removes it and zeroes the stored values.
		utils.sensorON(Sensor.TYPE_ACCELEROMETER, SensorManager.SENSOR_DELAY_GAME);
		utils.sensorON(Sensor.TYPE_ACCELEROMETER, SensorManager.SENSOR_DELAY_UI);
		utils.sensorOFF(Sensor.TYPE_ACCELEROMETER);
		assertTrue(shadowOf(sensorManager(activity)).hasListener(utils, accelerometer));
		sendEvent(activity, accelerometer, 1, 2, 3);
		assertArrayEquals(new float[] { 1, 2, 3 }, utils.getSensorValues(Sensor.TYPE_ACCELEROMETER), 0);
		// A type that was never turned on reads as three zeros.
		assertArrayEquals(new float[3], utils.getSensorValues(Sensor.TYPE_GYROSCOPE), 0);

		utils.sensorOFF(Sensor.TYPE_ACCELEROMETER);
		assertFalse(shadowOf(sensorManager(activity)).hasListener(utils));
		assertArrayEquals(new float[3], utils.getSensorValues(Sensor.TYPE_ACCELEROMETER), 0);
	}


	@Test
	public void rotationFollowsGravityAndField() throws Exception {
		MainActivity activity = launch();
		NativeUtils utils = activity.mNativeUtils;
		Sensor accelerometer = addSensor(activity, Sensor.TYPE_ACCELEROMETER);
		Sensor magnetic = addSensor(activity, Sensor.TYPE_MAGNETIC_FIELD);
		utils.sensorON(Sensor.TYPE_ACCELEROMETER, SensorManager.SENSOR_DELAY_UI);
		utils.sensorON(Sensor.TYPE_MAGNETIC_FIELD, SensorManager.SENSOR_DELAY_UI);

		// Lying flat, face up, its top pointing east: north is on the device's left.
		sendEvent(activity, accelerometer, 0, 0, 9.81f);
		// getRotationMatrix takes east as the field crossed with gravity: (-22, 0, -40) × (0, 0,
		// 9.81) = (0, 215.82, 0), so east is +y and the vertical -40 drops out. North, gravity
		// crossed with east, is -x, giving the rows (0, 1, 0), (-1, 0, 0), (0, 0, 1).
		sendEvent(activity, magnetic, -22, 0, -40);

		assertArrayEquals(new float[] { 0, 1, 0, -1, 0, 0, 0, 0, 1 }, utils.getSensorWorldMatrix(), 1e-5f);
		// Azimuth is atan2(R[1], R[4]) = atan2(1, 0) = π/2, pitch is asin(-R[7]) = 0 and roll is
		// atan2(-R[6], R[8]) = 0.
		assertArrayEquals(new float[] { (float) Math.PI / 2, 0, 0 }, utils.getSensorWorldOrientation(), 1e-5f);
	}


	@Test
	public void vibrateRunsTheVibrator() throws Exception {
		MainActivity activity = launch();
		activity.mNativeUtils.vibrate(300);

		assertEquals(300, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}


	// A device's SoundPool gives each play its own stream id, which pause, resume and stop take.
	@Implements(SoundPool.class)
	public static class StreamSoundPool extends ShadowSoundPool {
		/**
		 * Records the stream ids passed, in order, instead of acting on them.
		 */
		final List<String> mCalls = new ArrayList<String>();

		@Implementation
		protected int _play(int soundID, float leftVolume, float rightVolume, int priority, int loop, float rate) {
			// Offsets the id by 100 so it differs from the sound id; the 101 expected below is
			// that stream id.
			return super._play(soundID, leftVolume, rightVolume, priority, loop, rate) + 100;
		}

		@Implementation
		protected void pause(int streamID) {
			mCalls.add("pause " + streamID);
		}

		@Implementation
		protected void resume(int streamID) {
			mCalls.add("resume " + streamID);
		}

		@Implementation
		protected void stop(int streamID) {
			mCalls.add("stop " + streamID);
		}
	}


	@Test
	@Config(shadows = StreamSoundPool.class)
	public void smallWavPlaysThroughTheSoundPool() throws Exception {
		MainActivity activity = launch();
		NativeUtils utils = activity.mNativeUtils;
		File wav = new File(activity.getFilesDir(), "a.wav");
		File other = new File(activity.getFilesDir(), "b.wav");
		Files.write(wav.toPath(), new byte[64]);
		Files.write(other.toPath(), new byte[64]);
		SoundPool pool = ReflectionHelpers.getField(ReflectionHelpers.getField(utils, "mMediaManager"), "soundPool");
		StreamSoundPool shadow = (StreamSoundPool) shadowOf(pool);

		// The older of two aliases is started again before its sound has loaded.
		utils.musicStart("se", wav.getPath());
		utils.musicStart("other", other.getPath());
		utils.musicStart("se", wav.getPath());
		// Only one start message arrives, after the load completes, though start was called twice
		// for the alias.
		shadow.notifyPathLoaded(wav.getPath(), true);
		assertEquals(Arrays.asList("SOUND_EVENT_START se"), activity.mEngine.mMessages);
		assertTrue(shadow.wasPathPlayed(wav.getPath()));

		shadow.mCalls.clear();
		utils.musicPause("se");
		utils.musicResume("se");
		utils.musicStop("se");
		// All three calls carry the stream id that play returned, not the sound id.
		assertEquals(Arrays.asList("pause 101", "resume 101", "stop 101"), shadow.mCalls);
	}


	@Test
	public void otherSoundsPlayThroughAMediaPlayer() throws Exception {
		MainActivity activity = launch();
		List<String> messages = activity.mEngine.mMessages;
		final MediaPlayer[] players = new MediaPlayer[1];
		// players[0] holds whichever player was created last.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players[0] = player);
		// Gives the path a length of 1000 ms and no preparation delay, so idling the looper
		// prepares and starts it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/a.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));

		activity.mNativeUtils.musicStart("bgm", "/sdcard/a.mp3");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("SOUND_EVENT_START bgm"), messages);
		assertTrue(players[0].isPlaying());

		activity.mNativeUtils.musicPause("bgm");
		assertFalse(players[0].isPlaying());
		activity.mNativeUtils.musicResume("bgm");
		assertTrue(players[0].isPlaying());
		// Running the clock for the full length completes playback, which sends the stop message.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(Arrays.asList("SOUND_EVENT_START bgm", "SOUND_EVENT_STOP bgm"), messages);

		activity.mNativeUtils.musicStart("bgm", "/sdcard/a.mp3");
		shadowOf(Looper.getMainLooper()).idle();
		// Stopping resets the player to IDLE and sends no message, which is why the count below is
		// 3: start, stop, start.
		activity.mNativeUtils.musicStop("bgm");
		assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(players[0]).getState());

		// An alias that never started is ignored.
		activity.mNativeUtils.musicPause("none");
		activity.mNativeUtils.musicResume("none");
		activity.mNativeUtils.musicStop("none");
		assertEquals(3, messages.size());
	}


	@Test
	public void sendFileSharesItThroughAChooser() throws Exception {
		MainActivity activity = launch();
		// The file goes out as a file URI in EXTRA_STREAM of a SEND intent wrapped in a chooser.
		activity.mNativeUtils.sendFile("image/png", "/sdcard/shot.png");

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		assertEquals(Uri.fromFile(new File("/sdcard/shot.png")), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}


	@Test
	public void deviceFacts() throws Exception {
		MainActivity activity = launch();
		NativeUtils utils = activity.mNativeUtils;
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();

		// Shift_JIS bytes must decode back to the same text.
		assertEquals("日本語テキスト", utils.sjis2utf16("日本語テキスト".getBytes("Shift_JIS")));
		// With equal dots per inch across and down, the diagonal has the same density.
		assertEquals(dm.xdpi, dm.ydpi, 0);
		assertEquals(dm.xdpi, utils.getPixelsPerInch(), 0.01);
		Locale.setDefault(Locale.JAPAN);
		// The locale comes back as language and country joined by an underscore.
		assertEquals("ja_JP", utils.getLocale());
	}
}
