/*
 * Drives MainActivity's game surface and sensors with synthetic events under Robolectric and
 * compares the native calls recorded in ShadowZufflinNative.calls, in order. It covers touch
 * pointers by id, the keys consumed for the game, controllers added and removed, joystick axes,
 * Back, and accelerometer scaling and rotation remapping. Each test clears the recorded calls
 * after launching, unless the launch-time calls are part of what it checks. Accelerometer tests
 * register the sensor before the activity starts, because the activity looks for it when it
 * registers.
 */
package com.ralroren.zufflin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

import com.ralroren.legochima.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.Arrays;

/** Touch, keys, controllers, Back and the accelerometer. */
public class InputTest extends ZufflinTestCase
{
	/**
	 * Takes x, y pairs and gives pointer i the id i + 5, so the recorded ids show ids rather than
	 * indices. For example, touch(ACTION_DOWN, 10, 20) is one pointer, id 5 at (10, 20), and an
	 * odd trailing value is dropped.
	 */
	static MotionEvent touch(int action, float... xy)
	{
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < properties.length; i++)
		{
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i + 5;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(0, 0, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	@Test
	public void touchesReachTheEngineByPointerId() throws Exception
	{
		launch(Robolectric.buildActivity(MainActivity.class));
		ZufflinSurface surface = ZufflinActivity.getGameSurface();
		ShadowZufflinNative.calls.clear();

		surface.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
		// Pointer index 1 is encoded in the action bits, so only pointer id 6 at (30, 40) is
		// reported as begun, and pointer 5 is not reported again.
		surface.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 20, 30, 40));
		// A move reports every pointer in the event, one call each.
		surface.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 11, 21, 31, 41));
		// With no index bits, pointer index 0 (id 5) is the one that ends, at (11, 21).
		surface.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 11, 21, 31, 41));
		// The helper numbers pointers from 5, so this lone up event reports id 5 at (31, 41).
		surface.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 31, 41));
		surface.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 12, 22));
		// A cancel is reported to the engine as a touch end.
		surface.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 13, 23));
		assertEquals(Arrays.asList("touchBegan(5, 10, 20)", "touchBegan(6, 30, 40)", "touchMoved(5, 11, 21)", "touchMoved(6, 31, 41)",
				"touchEnded(5, 11, 21)", "touchEnded(5, 31, 41)", "touchBegan(5, 12, 22)", "touchEnded(5, 13, 23)"), ShadowZufflinNative.calls);
	}

	@Test
	public void gameKeysAreConsumedAndOthersAreNot() throws Exception
	{
		launch(Robolectric.buildActivity(MainActivity.class));
		ZufflinSurface surface = ZufflinActivity.getGameSurface();
		ShadowZufflinNative.calls.clear();

		// The argument 7 is the device id. The recorded second number is 0 without meta state and
		// 1 with META_SHIFT_ON, and consumed game keys return true.
		assertTrue(surface.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 7, 0)));
		assertTrue(surface.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT, 0, KeyEvent.META_SHIFT_ON, 7, 0)));
		// The volume key returns false and records nothing, so Android still handles it.
		assertFalse(surface.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 0, 0, 7, 0)));
		assertEquals(Arrays.asList("keyPressed(" + KeyEvent.KEYCODE_BUTTON_A + ", 0)", "keyReleased(" + KeyEvent.KEYCODE_DPAD_LEFT + ", 1)"),
				ShadowZufflinNative.calls);
	}

	@Test
	public void controllersAreReportedAndTheirAxesSent() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		InputManager inputManager = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
		// A device added before launch is reported when the activity starts, as
		// inputDeviceAdded(3).
		shadowOf(inputManager).addInputDevice(new InputDevice.Builder().setId(3).setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build());
		MainActivity activity = launch(Robolectric.buildActivity(MainActivity.class));
		shadowOf(inputManager).addInputDevice(new InputDevice.Builder().setId(4).setSources(InputDevice.SOURCE_JOYSTICK).build());
		// The keyboard-only device 8 is never reported; only joystick or gamepad sources are.
		shadowOf(inputManager).addInputDevice(new InputDevice.Builder().setId(8).setSources(InputDevice.SOURCE_KEYBOARD).build());
		activity.onInputDeviceAdded(4);
		activity.onInputDeviceAdded(8);
		activity.onInputDeviceRemoved(4);
		// Removal is forwarded even for id 9, which was never added.
		activity.onInputDeviceRemoved(9);

		ZufflinSurface surface = ZufflinActivity.getGameSurface();
		int[] axes = { MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ,
				MotionEvent.AXIS_BRAKE, MotionEvent.AXIS_GAS, MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y };
		MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
		for (int i = 0; i < axes.length; i++)
			coords.setAxisValue(axes[i], (i + 1) / 8f);
		MotionEvent.PointerProperties[] properties = { new MotionEvent.PointerProperties() };
		// The 3 before the edge flags is the device id, which setJoystickAxes reports first.
		MotionEvent stick = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, properties, new MotionEvent.PointerCoords[] { coords },
				0, 0, 1, 1, 3, 0, InputDevice.SOURCE_JOYSTICK, 0);
		assertTrue(surface.dispatchGenericMotionEvent(stick));
		// The same event from a mouse source is not consumed and records nothing.
		stick.setSource(InputDevice.SOURCE_MOUSE);
		assertFalse(surface.dispatchGenericMotionEvent(stick));

		assertEquals(Arrays.asList("inputDeviceAdded(3)", "setScreenOrientation(0)", "inputDeviceAdded(4)", "inputDeviceRemoved(4)",
				"inputDeviceRemoved(9)", "setJoystickAxes(3, 0.125, 0.25, 0.375, 0.5, 0.625, 0.75, 0.875, 1.0)"), ShadowZufflinNative.calls);
	}

	@Test
	public void backReachesTheEngineOnceTheSurfaceExists()
	{
		MainActivity activity = start(Robolectric.buildActivity(MainActivity.class));
		// Before a game surface exists, Back is neither forwarded to the engine nor allowed to
		// finish the activity.
		activity.onBackPressed();
		assertFalse(ShadowZufflinNative.calls.contains("backPressed()"));
		ZufflinActivity.gameSurface = new ZufflinSurface(activity);
		activity.onBackPressed();
		assertTrue(ShadowZufflinNative.calls.contains("backPressed()"));
		assertFalse(activity.isFinishing());
	}

	/**
	 * Delivers one reading to every listener currently registered for the accelerometer, so
	 * nothing arrives while the activity is paused.
	 */
	static void tilt(float x, float y, float z)
	{
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { x, y, z }).build());
	}

	/** A device with an accelerometer, before the activity registers for it. */
	static ActivityController<MainActivity> startWithAccelerometer()
	{
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// Adding the sensor before start matters, because getDefaultSensor must find it when the
		// activity registers its listener.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		start(controller);
		return controller;
	}

	@Test
	public void accelerometerIsScaledByTheLargestReadingSeen()
	{
		ActivityController<MainActivity> controller = startWithAccelerometer();
		ShadowZufflinNative.calls.clear();
		// Readings are dropped while no game surface exists.
		tilt(5, 2.5f, -10);
		assertEquals(0, ShadowZufflinNative.calls.size());
		ZufflinActivity.gameSurface = new ZufflinSurface(controller.get());
		// Each value is divided by the largest absolute component seen so far, and x is negated.
		// Here the largest is 10, so (5, 2.5, -10) becomes (-0.5, 0.25, -1.0). Then (20, 5, 0)
		// raises the largest to 20 and gives (-1.0, 0.25, 0.0). Every reading is preceded by
		// setScreenOrientation.
		tilt(5, 2.5f, -10);
		tilt(20, 5, 0);
		controller.pause();
		// Sent while paused, this reading is lost because the listener is unregistered.
		tilt(20, 5, 0);
		controller.resume();
		// The largest value of 20 survives the pause, so (5, 2.5, -10) now gives (-0.25, 0.125,
		// -0.5).
		tilt(5, 2.5f, -10);
		assertEquals(Arrays.asList("setScreenOrientation(0)", "setAccelerometer(-0.5, 0.25, -1.0)", "setScreenOrientation(0)",
				"setAccelerometer(-1.0, 0.25, 0.0)", "setScreenOrientation(0)", "setAccelerometer(-0.25, 0.125, -0.5)"),
				ShadowZufflinNative.calls);
	}

	@Test
	@Config(qualifiers = "land")
	public void accelerometerIsRemappedByRotationOnLandscapeDevices()
	{
		MainActivity activity = startWithAccelerometer().get();
		ZufflinActivity.gameSurface = new ZufflinSurface(activity);
		shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_270);
		ShadowZufflinNative.calls.clear();
		// On a landscape device with rotation 270 (orientation 3) and a largest value of 10, (5,
		// 2.5, -10) maps to (-y, x, z) / 10, which is (-0.25, 0.5, -1.0).
		tilt(5, 2.5f, -10);
		shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_0);
		// With rotation 0, the same reading maps to (-x, z, y) / 10, which is (-0.5, -1.0, 0.25).
		tilt(5, 2.5f, -10);
		assertEquals(Arrays.asList("setScreenOrientation(3)", "setAccelerometer(-0.25, 0.5, -1.0)", "setScreenOrientation(0)",
				"setAccelerometer(-0.5, -1.0, 0.25)"), ShadowZufflinNative.calls);
	}
}
