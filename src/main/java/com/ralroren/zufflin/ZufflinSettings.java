/*
 * Reads three boolean flags from the application's manifest meta-data into public fields. The
 * fields start as false and mean nothing until load has run.
 */
package com.ralroren.zufflin;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The game's settings, read from the application's meta-data in the manifest. An absent entry
 * means false.
 */
public class ZufflinSettings
{
	public boolean orientationLandscape = false;
	public boolean orientationPortrait = false;
	public boolean debug = false;

	public void load( Context context )
	{
		try
		{
			// If the package is not found, the exception is swallowed and the flags keep whatever
			// values they had before.
			Bundle metaData = context.getPackageManager().getApplicationInfo( context.getPackageName(), PackageManager.GET_META_DATA ).metaData;
			if( metaData != null )
			{
				// Bundle.getBoolean gives false for a missing key or for a value of another type,
				// so a wrongly typed manifest entry reads as false.
				orientationLandscape = metaData.getBoolean( "orientationLandscape" );
				orientationPortrait = metaData.getBoolean( "orientationPortrait" );
				debug = metaData.getBoolean( "debug" );
			}
		}
		catch( PackageManager.NameNotFoundException e )
		{
		}
	}
}
