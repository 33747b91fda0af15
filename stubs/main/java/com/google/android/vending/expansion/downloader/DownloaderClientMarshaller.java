/*
 * Stand-in for Google Play's APK expansion downloader library (not served by any registry here):
 * starts the download service and connects clients to it, in this process.
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class DownloaderClientMarshaller
{
	public static final int LVL_CHECK_REQUIRED = 1;

	/**
	 * Nothing is recorded of an earlier download, so the service always starts, to check the
	 * licence first. The notification intent is not used: the stand-in shows no notification.
	 */
	public static int startDownloadServiceIfRequired( Context context, PendingIntent notificationClient, Class<?> serviceClass )
	{
		context.startService( new Intent( context, serviceClass ) );
		return LVL_CHECK_REQUIRED;
	}

	/** The client hears the states of every DownloaderService while it is connected. */
	public static IStub CreateStub( final IDownloaderClient client, Class<?> downloaderService )
	{
		return new IStub()
		{
			public void connect( Context c )
			{
				// The Context is ignored here, whereas the library's stub binds to the download
				// service through it.
				DownloaderService.connect( client );
			}

			public void disconnect( Context c )
			{
				DownloaderService.disconnect( client );
			}
		};
	}
}
