/*
 * Checks the start-up path of MainActivity under Robolectric. The downloader hands its result
 * back, focus builds the game surface, and the first surface change starts the engine once on a
 * thread named ZufflinThread. The tests cover expansion files already delivered, one too short,
 * which triggers a download that is refused its licence, download disabled, and later surface
 * changes and destruction reaching the engine. The recorded native calls are compared in order, so
 * any change to the start-up sequence shows here.
 */
package com.ralroren.zufflin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.widget.TextView;

import com.ralroren.legochima.MainActivity;
import com.ralroren.zufflin.GooglePlay.OBB.ZufflinDownloaderService;
import com.ralroren.zufflin.GooglePlay.OBB.ZufflinObbDownloaderActivity;
import com.wb.lego.loctf.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/** Launch, the expansion files and the surface. */
public class LaunchTest extends ZufflinTestCase
{
	/**
	 * Builds the same path that writeObb writes to and that the delivery check reads.
	 */
	static String obbPath(String name)
	{
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/obb/com.wb.lego.loctf/" + name;
	}

	@Test
	public void launchStartsTheEngineOnTheGameThread() throws Exception
	{
		MainActivity activity = launch(Robolectric.buildActivity(MainActivity.class));
		changeSurface(470, 320);

		// The fourth call, initialisePlatform, is taken out because it contains the AssetManager's
		// identity string, which changes from run to run; only its start and end are checked. The
		// last argument is 0 here and 1 for the Amazon store.
		String platform = ShadowZufflinNative.calls.remove(3);
		assertTrue(platform, platform.startsWith("initialisePlatform(null, android.content.res.AssetManager@"));
		assertTrue(platform, platform.endsWith(", " + activity.getFilesDir().getPath() + ", false, 0)"));
		// With no patch entries, only the main file is added, and it is added after the first
		// surface change and before the engine initialises and enters its main loop.
		assertEquals(Arrays.asList("setScreenOrientation(0)", "nativeSurfaceResized(470, 320)", "nativeSurfaceChanged()",
				"addPakFile(" + obbPath("main.1.com.wb.lego.loctf.obb") + ")", "initialiseEngine()", "mainLoop()"),
				ShadowZufflinNative.calls);
		// This follows from the manifest's orientationLandscape flag.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
	}

	@Test
	public void deliveredExpansionFilesNeedNoDownload() throws Exception
	{
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		// A second entry before launch makes index 1 the patch file. Because the patch file is
		// written with its 1024 bytes, the downloader finds everything delivered and starts no
		// service.
		controller.get().addOBBFile(1024L, 0L);
		writeObb("patch.1.com.wb.lego.loctf.obb", 1024L);
		launch(controller);

		assertNull(shadowOf(controller.get().getApplication()).getNextStartedService());
		assertNotNull(ZufflinActivity.getGameSurface());
		changeSurface(470, 320);
		assertTrue(ShadowZufflinNative.calls.contains("addPakFile(" + obbPath("patch.1.com.wb.lego.loctf.obb") + ")"));
	}

	@Test
	public void missingExpansionFileDownloadIsRefusedItsLicence() throws Exception
	{
		// One byte short fails the size check, so the downloader takes the download path.
		writeObb("main.1.com.wb.lego.loctf.obb", MAIN_OBB_SIZE - 1);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		MainActivity activity = start(controller);
		ZufflinObbDownloaderActivity downloader = runDownloader(activity).get();

		Intent service = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals(ZufflinDownloaderService.class.getName(), service.getComponent().getClassName());
		// Running the service's start command is what brings the downloader the unlicensed state.
		Robolectric.buildService(ZufflinDownloaderService.class, service).create().startCommand(0, 1);
		TextView status = downloader.findViewById(R.id.obb_status);
		assertEquals(activity.getString(R.string.obb_download_unlicensed), status.getText().toString());
		assertFalse(downloader.isFinishing());

		// Leaving the downloader gives RESULT_CANCELED, and after that even window focus does not
		// build the surface.
		downloader.onBackPressed();
		returnResult(activity, downloader);
		controller.windowFocusChanged(true);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(downloader).getResultCode());
		assertNull(ZufflinActivity.getGameSurface());

		// The engine never started, so finishing records no exit().
		activity.finish();
		controller.pause().stop();
		assertFalse(ShadowZufflinNative.calls.contains("exit()"));
	}

	@Test
	public void disabledDownloadBuildsTheSurfaceOnFocus()
	{
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		// With the download disabled, no downloader is started, and focus alone builds the
		// surface.
		controller.get().disableOBBDownload();
		start(controller);
		assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
		controller.windowFocusChanged(true);
		assertNotNull(ZufflinActivity.getGameSurface());
	}

	@Test
	public void surfaceChangesReachTheEngineAndStartTheGameOnce() throws Exception
	{
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		controller.get().setStoreSystem(ZufflinActivity.STORE_SYSTEM_AMAZON);
		launch(controller);
		// Counted before any surface change, so the assert below proves exactly one game thread
		// was started across two changes.
		long threads = gameThreads();
		changeSurface(470, 320);
		changeSurface(800, 480);
		ZufflinSurface surface = ZufflinActivity.getGameSurface();
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceDestroyed(surface.getHolder());
		controller.pause();

		assertEquals(threads + 1, gameThreads());
		assertTrue(ShadowZufflinNative.calls.get(3).endsWith(", false, 1)"));
		// Calls 0 to 6 are the first start-up. A second change sends only the resize and change,
		// not the orientation. The pause after the surface is destroyed records no pauseMainLoop.
		assertEquals(Arrays.asList("nativeSurfaceResized(800, 480)", "nativeSurfaceChanged()", "nativeSurfaceDestroyed()"),
				ShadowZufflinNative.calls.subList(7, ShadowZufflinNative.calls.size()));
		assertFalse(surface.isGameSurfaceReady());
	}
}
