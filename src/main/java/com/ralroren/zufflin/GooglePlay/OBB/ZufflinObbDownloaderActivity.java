/*
 * Checks on creation whether each expansion file that ZufflinActivity lists is present with its
 * expected size. If every file is, it ends at once with RESULT_OK. If not, it shows a status
 * layout, starts ZufflinDownloaderService and creates a client stub. The stub is connected only
 * between onStart and onStop, so download states reach onDownloadStateChanged only while the
 * activity is visible. Completion ends the activity with RESULT_OK, while an unlicensed failure
 * only changes the status text and leaves the activity open.
 */
package com.ralroren.zufflin.GooglePlay.OBB;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IStub;
import com.ralroren.zufflin.OBBFileInfo;
import com.ralroren.zufflin.ZufflinActivity;
import com.wb.lego.loctf.R;

import java.util.Vector;

/**
 * Makes sure every expansion file of ZufflinActivity is delivered. Returns RESULT_OK at once when
 * they are, else downloads them and returns RESULT_OK once the download completes. Leaving it
 * before then returns RESULT_CANCELED.
 */
public class ZufflinObbDownloaderActivity extends Activity implements IDownloaderClient
{
	/**
	 * Stays null when the files were already delivered, which is why onStart and onStop test it
	 * before connecting or disconnecting.
	 */
	private IStub mDownloaderClientStub = null;
	private TextView mStatus;

	@Override
	protected void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);

		if( expansionFilesDelivered() )
		{
			setResult( RESULT_OK );
			finish();
			return;
		}

		setContentView( R.layout.obb_downloader );
		mStatus = findViewById( R.id.obb_status );

		// Pointing the notification intent at this same class means tapping it reopens the
		// downloader.
		Intent notifierIntent = new Intent( this, getClass() );
		PendingIntent pendingIntent = PendingIntent.getActivity( this, 0, notifierIntent, PendingIntent.FLAG_IMMUTABLE );
		DownloaderClientMarshaller.startDownloadServiceIfRequired( this, pendingIntent, ZufflinDownloaderService.class );
		mDownloaderClientStub = DownloaderClientMarshaller.CreateStub( this, ZufflinDownloaderService.class );
	}

	/**
	 * The first entry is the main file and every later one a patch file.
	 */
	boolean expansionFilesDelivered()
	{
		ZufflinActivity activity = ZufflinActivity.getActivity();
		Vector<OBBFileInfo> obbFiles = activity.getObbFiles();
		for( int i=0; i<obbFiles.size(); i++ )
		{
			// Index 0 asks for the main file name and every later index asks for the patch name,
			// both built with the activity's version code; for version 1 that gives
			// main.1.<package>.obb and patch.1.<package>.obb.
			String fileName = Helpers.getExpansionAPKFileName( this, i==0, activity.getVersionCode() );
			// A file that is missing or whose length differs from fileSize makes the check fail at
			// the first such entry. Passing false leaves a wrong-sized file on disk. An empty list
			// returns true.
			if( !Helpers.doesFileExist( this, fileName, obbFiles.get(i).fileSize, false ) )
				return false;
		}
		return true;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		if( mDownloaderClientStub != null )
			mDownloaderClientStub.connect( this );
	}

	@Override
	protected void onStop()
	{
		if( mDownloaderClientStub != null )
			mDownloaderClientStub.disconnect( this );
		super.onStop();
	}

	public void onDownloadStateChanged( int newState )
	{
		// Every other state, including progress, is ignored, so the activity stays open until
		// completion or until the user leaves it.
		if( newState == STATE_COMPLETED )
		{
			setResult( RESULT_OK );
			finish();
		}
		else if( newState == STATE_FAILED_UNLICENSED )
		{
			// mStatus is set only on the download path of onCreate; the stub that delivers this
			// state exists only on that path too.
			mStatus.setText( R.string.obb_download_unlicensed );
		}
	}
}
