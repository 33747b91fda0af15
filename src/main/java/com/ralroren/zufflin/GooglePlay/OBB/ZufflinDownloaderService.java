/*
 * Gives the expansion-file download service the public key that the running ZufflinActivity holds,
 * which the service uses for its licence check, so ZufflinActivity.getActivity() must already
 * return that activity when the service asks.
 */
package com.ralroren.zufflin.GooglePlay.OBB;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.ralroren.zufflin.ZufflinActivity;

/**
 * Downloads the expansion files from Google Play, licensed with the publisher's key.
 */
public class ZufflinDownloaderService extends DownloaderService
{
	@Override
	public String getPublicKey()
	{
		return ZufflinActivity.getActivity().getPublicLicenseKey();
	}
}
