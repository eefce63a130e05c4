/*
 * Checks how MainActivity starts. A launcher start is full screen with the layout added last and
 * no model path, and a VIEW intent supplies the file path. The first start copies the assets,
 * records the version and restarts with the same intent. Pause and resume switch the state and the
 * sensors, and a file picked in another app reaches the engine.
 */
package net.belvinor.mmdagent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppTest {

	@Test
	public void launcherStartIsFullScreenWithTheLayoutAndNoFile() throws Exception {
		MainActivity activity = launch();

		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The layout is the last child added to the content view.
		assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof LinearLayout);
		assertEquals("", activity.mNativeUtils.getMDFFilePath());
	}


	@Test
	public void viewIntentGivesTheFilePath() throws Exception {
		// The path is taken from the file URI in the intent's data.
		MainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/a/b.mdf"))).get();

		assertEquals("/sdcard/a/b.mdf", activity.mNativeUtils.getMDFFilePath());
	}


	@Test
	public void firstStartExtractsTheAssetsAndRestarts() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// The activity is built by hand here, not through start, so the first, installing run can
		// be inspected before the restart.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		MainActivity activity = controller.get();
		activity.mInstallThread.join();
		shadowOf(Looper.getMainLooper()).idle();

		File file = new File(activity.getFilesDir(), "README.txt");
		// The copy must match the asset byte for byte.
		assertArrayEquals(activity.getAssets().open("README.txt").readAllBytes(), Files.readAllBytes(file.toPath()));
		// The recorded version is the app's version code, 1 here.
		assertEquals(1, new Installer(activity).installedVersionCode());
		assertTrue(activity.isFinishing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ProgressDialog);
		// The progress dialog shown during the install is dismissed once the install ends.
		assertTrue(shadowOf(dialog).hasBeenDismissed());
		Intent restart = shadowOf(activity).getNextStartedActivity();
		// The restart reuses the very intent the activity was started with.
		assertSame(intent, restart);

		// Deleting a copied file shows whether the next start installs again. With the version
		// recorded it does not, so the file stays gone.
		file.delete();
		activity = start(restart).get();
		assertFalse(activity.mNativeUtils.installCheck());
		assertFalse(file.exists());
	}


	@Test
	public void pauseAndResumeSetTheStateAndTheSensors() throws Exception {
		ActivityController<MainActivity> controller = start(new Intent(Intent.ACTION_MAIN));
		NativeUtils utils = controller.get().mNativeUtils;
		SensorManager manager = sensorManager(controller.get());
		addSensor(controller.get(), Sensor.TYPE_ACCELEROMETER);
		// The sensor turned on before the pause is registered again on resume.
		utils.sensorON(Sensor.TYPE_ACCELEROMETER, SensorManager.SENSOR_DELAY_UI);

		controller.pause();
		assertEquals(NativeUtils.STATE_PAUSE, utils.mState);
		assertFalse(shadowOf(manager).hasListener(utils));
		controller.resume();
		assertEquals(NativeUtils.STATE_RUN, utils.mState);
		assertTrue(shadowOf(manager).hasListener(utils));
	}


	@Test
	public void fileChosenInAnotherAppReachesTheEngine() throws Exception {
		MainActivity activity = launch();
		activity.mNativeUtils.choiceFileIntent("pick", "*/*");

		ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(NativeUtils.INTENT_CHOICEFILE, chooser.requestCode);
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

		// A cancelled pick sends nothing; an OK result sends the picked path after the alias given
		// to choiceFileIntent.
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
		assertTrue(activity.mEngine.mMessages.isEmpty());
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/x.mdf")));
		assertEquals("FILE_EVENT_SELECT pick|/sdcard/x.mdf", activity.mEngine.mMessages.get(0));
	}
}
