/*
 * Stand-in for Google Play's APK expansion downloader library (not served by any registry here):
 * the download service that the app subclasses. A download needs a licence check against Google
 * Play's licence server, which cannot be had: its stand-in always refuses, so each start of the
 * service reports STATE_FAILED_UNLICENSED to the connected clients and downloads nothing.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.android.vending.expansion.downloader.IDownloaderClient;

import java.util.ArrayList;
import java.util.List;

public abstract class DownloaderService extends Service
{
	private static final List<IDownloaderClient> sClients = new ArrayList<IDownloaderClient>();

	/**
	 * Static add and remove on a plain list, where the library's clients connect through a
	 * messenger.
	 */
	public static void connect( IDownloaderClient client )
	{
		sClients.add( client );
	}

	public static void disconnect( IDownloaderClient client )
	{
		sClients.remove( client );
	}

	/** The key that the licence check is signed with. */
	public abstract String getPublicKey();

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// The licence server's stand-in refuses every check.
		for( IDownloaderClient client : new ArrayList<IDownloaderClient>( sClients ) )
			client.onDownloadStateChanged( IDownloaderClient.STATE_FAILED_UNLICENSED );
		stopSelf( startId );
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind( Intent intent )
	{
		// Null here, whereas the library's service returns its messenger's binder.
		return null;
	}
}
