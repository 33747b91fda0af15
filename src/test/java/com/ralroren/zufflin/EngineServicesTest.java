/*
 * Calls ZufflinNative's static services directly, with MainActivity running under Robolectric, and
 * checks the Android side effects through Robolectric shadows. These effects are: the intents
 * started, the web view placed and loaded, the alert dialogs and their buttons, and the device,
 * network, manifest and screen values the engine reads. Most of the tests launch the activity
 * first, because the services go through the running ZufflinActivity and its statics.
 */
package com.ralroren.zufflin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.ralroren.legochima.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

/** The services the engine calls through ZufflinNative. */
public class EngineServicesTest extends ZufflinTestCase
{
	@Test
	public void urlsAndWebViews() throws Exception
	{
		// The activity is launched fully, because the web views are added to its surface and the
		// URL intent is started from it.
		MainActivity activity = launch(Robolectric.buildActivity(MainActivity.class));
		ZufflinNative.androidShowUrl("https://example.org/help");
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.org/help", view.getDataString());

		// The arguments read as x, y, width, height, then red, green, blue and alpha, as the
		// asserts show: y 20 becomes translationY, width 200 becomes the layout width, and 255, 0,
		// 0, 128 becomes argb(128, 255, 0, 0).
		ZufflinNative.showWebView(10, 20, 200, 100, 255, 0, 0, 128, "https://example.org/news");
		WebView page = ZufflinActivity.mWebView;
		assertEquals("https://example.org/news", shadowOf(page).getLastLoadedUrl());
		assertEquals(20f, page.getTranslationY(), 0f);
		assertEquals(200, page.getLayoutParams().width);
		assertEquals(Color.argb(128, 255, 0, 0), shadowOf(page).getBackgroundColor());

		// A second web view replaces the first in ZufflinActivity.mWebView, and this one loads the
		// HTML as data instead of a URL.
		ZufflinNative.showWebViewFromHTML(0, 0, 50, 50, 0, 0, 0, 255, "<p>news</p>");
		WebView html = ZufflinActivity.mWebView;
		assertEquals("<p>news</p>", shadowOf(html).getLastLoadData().data);
		ZufflinNative.hideWebView();
		// hideWebView removes only the view currently held in mWebView; the earlier page stays
		// attached.
		assertNull(html.getParent());
		assertNotNull(page.getParent());
	}

	/**
	 * Returns "-" for a hidden button, so one string can say both which buttons show and what they
	 * read.
	 */
	static String button(AlertDialog dialog, int which)
	{
		Button button = dialog.getButton(which);
		return button.getVisibility() == View.VISIBLE ? button.getText().toString() : "-";
	}

	@Test
	public void messageBoxesShowTheButtonsOfTheirType()
	{
		start(Robolectric.buildActivity(MainActivity.class));
		int[] types = { ZufflinNative.Z_MSGBOX_OK, ZufflinNative.Z_MSGBOX_OK_CANCEL, ZufflinNative.Z_MSGBOX_YES_NO_CANCEL,
				ZufflinNative.Z_MSGBOX_YES_NO, ZufflinNative.Z_MSGBOX_HELP };
		// Each entry reads as positive button, negative button, then whether the dialog can be
		// cancelled; for example, the help type shows neither button and can be cancelled.
		String[] shown = { "OK - false", "OK - true", "Yes No true", "Yes No false", "- - true" };
		for (int i = 0; i < types.length; i++)
		{
			// messageBos returns 0 straight away while the dialog is still showing, so it does not
			// wait for the user's choice.
			assertEquals(0, ZufflinNative.messageBos("Saved", "Game saved.", types[i]));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			assertEquals("Game saved.", shadowOf(dialog).getMessage().toString());
			assertEquals(shown[i], button(dialog, DialogInterface.BUTTON_POSITIVE) + " " + button(dialog, DialogInterface.BUTTON_NEGATIVE)
					+ " " + shadowOf(dialog).isCancelable());
		}
	}

	@Test
	public void deviceAndAppInformation() throws Exception
	{
		MainActivity activity = launch(Robolectric.buildActivity(MainActivity.class));
		// With a lower-case manufacturer of acme, the name comes back capitalised. A model that
		// already starts with the manufacturer is not prefixed again, and the model X1 gets Acme
		// prepended.
		ShadowBuild.setManufacturer("acme");
		ShadowBuild.setModel("acme X1");
		assertEquals("Acme X1", ZufflinNative.getDeviceName());
		ShadowBuild.setModel("X1");
		assertEquals("Acme X1", ZufflinNative.getDeviceName());
		assertFalse(activity.isKindleFire());
		// Manufacturer Amazon with the model KFTT is enough for isKindleFire to return true.
		ShadowBuild.setManufacturer("Amazon");
		ShadowBuild.setModel("KFTT");
		assertTrue(activity.isKindleFire());

		assertTrue(ZufflinNative.hasInternetConnection());
		// Clearing the active network is what makes hasInternetConnection return false.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(ZufflinNative.hasInternetConnection());

		// These values come from the test build's manifest and resources; only a prefix of the
		// publisher key is compared.
		assertEquals("Android_1.0", ZufflinNative.getVersionString());
		assertEquals("Game", ZufflinNative.getApplicationName());
		assertEquals("com.wb.lego.loctf", ZufflinNative.getPackage());
		assertTrue(ZufflinNative.getPublisherKey().startsWith("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAh3JUAfzs42Fhry"));
		assertFalse(ZufflinNative.isDebugSet());
		assertTrue(ZufflinNative.getSettings().orientationLandscape);
		assertEquals(activity.getExternalFilesDir(null).getAbsolutePath(), ZufflinActivity.getExternalFilesDir());
		assertTrue(ZufflinActivity.hasFocus());
		// 320 by 470 is Robolectric's default display size.
		assertEquals(320, ZufflinNative.getScreenWidth());
		assertEquals(470, ZufflinNative.getScreenHeight());
	}
}
