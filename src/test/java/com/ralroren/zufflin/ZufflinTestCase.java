/*
 * Gives every Robolectric test the same steps. It clears ZufflinActivity's statics and the
 * recorded native calls before each test, writes expansion files of a chosen size where the
 * delivery check looks, and starts the activity. It then runs the downloader activity the game
 * asked for and hands its result back, and fires the surface change that starts the game thread.
 * launch strings these steps together in the order start-up needs them.
 */
package com.ralroren.zufflin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Environment;
import android.view.SurfaceHolder;

import com.ralroren.zufflin.GooglePlay.OBB.ZufflinObbDownloaderActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.RandomAccessFile;

/** Starts the game as Android does, with the engine stand-in; ZufflinActivity's statics are cleared first. */
@RunWith(RobolectricTestRunner.class)
public abstract class ZufflinTestCase
{
	/**
	 * The size launch writes for the main file so that the delivery check passes; LaunchTest
	 * writes one byte less to make it fail.
	 */
	static final long MAIN_OBB_SIZE = 61298442L;

	@Before
	public void clearStatics()
	{
		// These statics would otherwise carry over from one test to the next.
		ShadowZufflinNative.reset();
		ZufflinActivity.gameSurface = null;
		ZufflinActivity.mWebView = null;
		ZufflinActivity.hasFocus = false;
	}

	/** An expansion file of that size in <external storage>/Android/obb/<package>/. */
	static void writeObb(String name, long size) throws Exception
	{
		File file = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.wb.lego.loctf/" + name);
		file.getParentFile().mkdirs();
		try (RandomAccessFile out = new RandomAccessFile(file, "rw"))
		{
			// Only the length is checked, so the file is sized without writing any content.
			out.setLength(size);
		}
	}

	/** Created, started, resumed and shown. */
	static <T extends Activity> T start(ActivityController<T> controller)
	{
		return controller.create().start().resume().visible().get();
	}

	/** Runs the OBB downloader that the activity started. */
	static ActivityController<ZufflinObbDownloaderActivity> runDownloader(Activity activity)
	{
		// peek leaves the intent queued, so returnResult can take it later with getNext.
		Intent started = shadowOf(activity).peekNextStartedActivityForResult().intent;
		ActivityController<ZufflinObbDownloaderActivity> downloader = Robolectric.buildActivity(ZufflinObbDownloaderActivity.class, started);
		start(downloader);
		return downloader;
	}

	/** Hands the finished downloader's result back to the activity that started it. */
	static void returnResult(Activity activity, Activity downloader)
	{
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(started, shadowOf(downloader).getResultCode(), null);
	}

	/** The activity with its main expansion file delivered, focused, so its surface is built. */
	static <T extends Activity> T launch(ActivityController<T> controller) throws Exception
	{
		// The file must exist before start, because the downloader checks it in onCreate. Focus
		// comes after the result, because it is what builds the surface.
		writeObb("main.1.com.wb.lego.loctf.obb", MAIN_OBB_SIZE);
		T activity = start(controller);
		returnResult(activity, runDownloader(activity).get());
		controller.windowFocusChanged(true);
		return activity;
	}

	static long gameThreads()
	{
		// Counts live threads named ZufflinThread, whichever test started them.
		return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().equals("ZufflinThread")).count();
	}

	/** The surface change that Android fires and Robolectric does not; waits until the game thread is in its main loop. */
	static void changeSurface(int width, int height) throws Exception
	{
		ZufflinSurface surface = ZufflinActivity.getGameSurface();
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceChanged(surface.getHolder(), PixelFormat.RGBA_8888, width, height);
		// Returns after about 5 seconds even if mainLoop() never appears; the callers' asserts
		// catch that case.
		for (int i = 0; i < 500 && !ShadowZufflinNative.calls.contains("mainLoop()"); i++)
			Thread.sleep(10);
	}
}
