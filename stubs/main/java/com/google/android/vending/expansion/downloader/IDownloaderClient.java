/*
 * Stand-in for Google Play's APK expansion downloader library (not served by any registry here):
 * the download states and the callback that the project uses.
 */
package com.google.android.vending.expansion.downloader;

/**
 * Only these two states and one callback appear here; the library's interface also declares
 * onServiceConnected and onDownloadProgress.
 */
public interface IDownloaderClient
{
	int STATE_COMPLETED = 5;
	int STATE_FAILED_UNLICENSED = 15;

	void onDownloadStateChanged( int newState );
}
