/*
 * Stand-in for Google Play's APK expansion downloader library (not served by any registry here):
 * the members of its Helpers that the project calls.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Helpers
{
	/** main.<versionCode>.<package>.obb, or patch.<versionCode>.<package>.obb */
	public static String getExpansionAPKFileName( Context c, boolean mainFile, int versionCode )
	{
		return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
	}

	/** True when fileName is in <external storage>/Android/obb/<package>/ with exactly fileSize bytes. */
	public static boolean doesFileExist( Context c, String fileName, long fileSize, boolean deleteFileOnMismatch )
	{
		File file = new File( Environment.getExternalStorageDirectory(), "Android/obb/" + c.getPackageName() + "/" + fileName );
		if( file.exists() )
		{
			if( file.length() == fileSize )
				return true;
			if( deleteFileOnMismatch )
				file.delete();
		}
		return false;
	}
}
