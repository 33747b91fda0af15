/*
 * Stand-in for the native engine (the library that MainActivity loads, which is not part of this
 * project and cannot be had): a Robolectric shadow of ZufflinNative's native methods. It records
 * and prints each call it receives; mainLoop blocks until exit is called, then ends its frame.
 */
package com.ralroren.zufflin;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

@Implements(ZufflinNative.class)
public class ShadowZufflinNative
{
	/** Each call received, in order, as name(arg, arg, ...). */
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	private static final Set<Integer> joysticks = Collections.synchronizedSet(new HashSet<Integer>());
	private static CountDownLatch exitLatch = new CountDownLatch(1);

	/** A main loop already running keeps waiting for the exit of its own run. */
	@Resetter
	public static void reset()
	{
		calls.clear();
		joysticks.clear();
		exitLatch = new CountDownLatch(1);
	}

	private static void record(String name, Object... args)
	{
		StringBuilder call = new StringBuilder(name).append('(');
		for (int i = 0; i < args.length; i++)
			call.append(i == 0 ? "" : ", ").append(args[i]);
		String line = call.append(')').toString();
		calls.add(line);
		System.out.println(line);
	}

	@Implementation protected static void keyPressed(int key, int shift) { record("keyPressed", key, shift); }
	@Implementation protected static void keyReleased(int keyCode, int shift) { record("keyReleased", keyCode, shift); }

	@Implementation
	protected static void initialisePlatform(FileDescriptor assetFd, AssetManager assetManager, String dataFolder, boolean debug, int storeSystem)
	{
		record("initialisePlatform", assetFd, assetManager, dataFolder, debug, storeSystem);
	}

	@Implementation protected static void addPakFile(String pakFile) { record("addPakFile", pakFile); }
	@Implementation protected static void initialiseEngine() { record("initialiseEngine"); }

	@Implementation
	protected static void mainLoop() throws InterruptedException
	{
		CountDownLatch latch = exitLatch;
		record("mainLoop");
		latch.await();
		Thread.sleep(50); // the frame in progress when exit came is finished first
	}

	@Implementation protected static void resume() { record("resume"); }
	@Implementation protected static void suspend() { record("suspend"); }

	@Implementation
	protected static void exit()
	{
		record("exit");
		exitLatch.countDown();
	}

	@Implementation protected static void pauseMainLoop() { record("pauseMainLoop"); }
	@Implementation protected static void resumeMainLoop() { record("resumeMainLoop"); }
	@Implementation protected static void setAccelerometer(float x, float y, float z) { record("setAccelerometer", x, y, z); }
	@Implementation protected static void setScreenOrientation(int screenOrientation) { record("setScreenOrientation", screenOrientation); }
	@Implementation protected static void nativeSurfaceChanged() { record("nativeSurfaceChanged"); }
	@Implementation protected static void nativeSurfaceDestroyed() { record("nativeSurfaceDestroyed"); }
	@Implementation protected static void nativeSurfaceResized(int width, int height) { record("nativeSurfaceResized", width, height); }
	@Implementation protected static void touchBegan(int pointerId, int x, int y) { record("touchBegan", pointerId, x, y); }
	@Implementation protected static void touchMoved(int pointerId, int x, int y) { record("touchMoved", pointerId, x, y); }
	@Implementation protected static void touchEnded(int pointerId, int x, int y) { record("touchEnded", pointerId, x, y); }
	@Implementation protected static void backPressed() { record("backPressed"); }

	@Implementation
	protected static void inputDeviceAdded(int id)
	{
		record("inputDeviceAdded", id);
		joysticks.add(id);
	}

	@Implementation
	protected static void inputDeviceRemoved(int id)
	{
		record("inputDeviceRemoved", id);
		joysticks.remove(id);
	}

	/** Answers true only for a device reported as added and not removed since. */
	@Implementation
	protected static boolean setJoystickAxes(int id, float x, float y, float z, float r, float u, float v, float slider, float hat)
	{
		record("setJoystickAxes", id, x, y, z, r, u, v, slider, hat);
		return joysticks.contains(id);
	}
}
