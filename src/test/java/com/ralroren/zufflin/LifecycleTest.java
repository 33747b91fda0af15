/*
 * Checks how MainActivity's lifecycle reaches the engine and its listeners. Pause and resume reach
 * the main loop once each, and resume waits for window focus. Finishing sends exit(), ends the
 * game thread and then reaches doNativeExit. Listeners are added and removed, and a launcher entry
 * that is not the task root is closed. Each test starts from the statics cleared by
 * ZufflinTestCase and reads the recorded native calls in order.
 */
package com.ralroren.zufflin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.ralroren.legochima.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Pause and resume, quitting, activity listeners and duplicate launcher entries. */
public class LifecycleTest extends ZufflinTestCase
{
	@Test
	public void pauseOnceAndResumeOnlyWithFocus() throws Exception
	{
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		launch(controller);
		changeSurface(470, 320);
		ShadowZufflinNative.calls.clear();

		controller.pause();
		// A second pause request while already paused records nothing.
		controller.get().doMainLoopPause();
		controller.resume();
		assertEquals(Arrays.asList("pauseMainLoop()", "resumeMainLoop()"), ShadowZufflinNative.calls);

		// Resuming without window focus records nothing, leaving three calls: pause, resume,
		// pause.
		controller.pause().windowFocusChanged(false).resume();
		assertEquals(3, ShadowZufflinNative.calls.size());
		controller.windowFocusChanged(true);
		// Regaining focus is what resumes the main loop.
		assertEquals("resumeMainLoop()", ShadowZufflinNative.calls.get(3));
	}

	/** MainActivity with the process exit that follows the main loop recorded instead of done. */
	public static class ExitRecordingActivity extends MainActivity
	{
		@Override
		public void doNativeExit()
		{
			ShadowZufflinNative.calls.add("doNativeExit()");
		}
	}

	@Test
	public void finishingExitsTheEngineAndWaitsForTheGameThread() throws Exception
	{
		ActivityController<ExitRecordingActivity> controller = Robolectric.buildActivity(ExitRecordingActivity.class);
		// Counted before launch, so equality after stop shows the game thread ended.
		long threads = gameThreads();
		launch(controller);
		changeSurface(470, 320);
		controller.get().finish();
		controller.pause().stop();
		assertTrue(ShadowZufflinNative.calls.contains("exit()"));
		assertEquals(threads, gameThreads());
		// doNativeExit can be recorded after stop returns, so the test polls for up to about 5
		// seconds.
		for (int i = 0; i < 500 && !ShadowZufflinNative.calls.contains("doNativeExit()"); i++)
			Thread.sleep(10);
		assertTrue(ShadowZufflinNative.calls.contains("doNativeExit()"));
	}

	@Test
	public void listenersHearEveryLifecycleEventUntilRemoved()
	{
		List<String> heard = new ArrayList<String>();
		ZufflinActivityListener listener = listener(heard, "");
		ZufflinActivityListener removed = listener(heard, "removed ");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		controller.get().addActivityListener(listener);
		controller.get().addActivityListener(removed);
		// The removed listener hears nothing, because no "removed " entries appear in the expected
		// list.
		controller.get().removeActivityListener(removed);

		start(controller);
		// Returning the downloader's result is what produces onActivityResult.
		returnResult(controller.get(), runDownloader(controller.get()).get());
		controller.pause().saveInstanceState(new Bundle()).stop().destroy();
		assertEquals(Arrays.asList("onStart", "onResume", "onActivityResult", "onPause", "onSaveInstanceState", "onStop", "onDestroy"), heard);
	}

	static ZufflinActivityListener listener(List<String> heard, String name)
	{
		// Every call records its method name with the prefix. equals is answered by identity, so
		// two listeners built here are never equal to each other.
		return (ZufflinActivityListener) Proxy.newProxyInstance(ZufflinActivityListener.class.getClassLoader(),
				new Class<?>[] { ZufflinActivityListener.class },
				(proxy, method, args) -> method.getName().equals("equals") ? proxy == args[0] : heard.add(name + method.getName()));
	}

	@Test
	public void duplicateLauncherEntryFinishes()
	{
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher);
		shadowOf(controller.get()).setIsTaskRoot(false);
		// A launcher intent on an activity that is not the task root finishes the activity during
		// create. It starts no downloader and makes no native call.
		assertTrue(controller.create().get().isFinishing());
		assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
		assertTrue(ShadowZufflinNative.calls.isEmpty());
		controller.destroy();

		ActivityController<MainActivity> root = Robolectric.buildActivity(MainActivity.class, launcher);
		// As the task root, which is Robolectric's default, the same intent keeps the activity
		// open.
		assertFalse(root.create().get().isFinishing());
	}
}
