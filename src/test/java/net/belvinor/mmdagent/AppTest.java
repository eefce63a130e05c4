package net.belvinor.mmdagent;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * Every test runs under Runner. The helpers below start the app and drive its sensors.
 */
@RunWith(AppTest.Runner.class)
public abstract class AppTest {

	/**
	 * Robolectric gives each class it instruments a no-argument constructor. EGLContext is left
	 * as the platform has it, with its one constructor, which startRecording calls reflectively.
	 */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
					.doNotInstrumentClass("android.opengl.EGLContext").build();
		}
	}


	// Starts MainActivity as the system would; a first start installs and restarts it once.
	static ActivityController<MainActivity> start(Intent intent) throws InterruptedException {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		// The install thread posts its work to the main looper, so it has to finish before the
		// looper is idled.
		controller.get().mInstallThread.join();
		// Runs the posted dialogs and the restart.
		shadowOf(Looper.getMainLooper()).idle();
		Intent restart = shadowOf(controller.get()).getNextStartedActivity();
		// The recursion ends with the first start that asks for no new activity.
		return restart == null ? controller : start(restart);
	}


	static MainActivity launch() throws InterruptedException {
		return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
	}


	// Gives the device a sensor of that type, as a phone would have.
	static Sensor addSensor(Context context, int type) {
		Sensor sensor = ShadowSensor.newInstance(type);
		shadowOf(sensorManager(context)).addSensor(sensor);
		return sensor;
	}


	static void sendEvent(Context context, Sensor sensor, float... values) {
		// Reaches every listener registered for this sensor. Values are given in axis order x, y,
		// z.
		shadowOf(sensorManager(context)).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).setTimestamp(1).build(), sensor);
	}


	static SensorManager sensorManager(Context context) {
		return (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}
}
