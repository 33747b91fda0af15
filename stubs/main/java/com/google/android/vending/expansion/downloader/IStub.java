/*
 * Stand-in for Google Play's APK expansion downloader library (not served by any registry here):
 * a client's connection to the download service.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;

/**
 * Lacks the library's getMessenger method.
 */
public interface IStub
{
	void connect( Context c );
	void disconnect( Context c );
}
