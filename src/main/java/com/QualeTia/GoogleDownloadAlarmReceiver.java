/*
 * Handles the downloader's alarm broadcasts by asking the expansion downloader library to restart
 * GoogleDownloaderService if a download is still required. A NameNotFoundException is only
 * printed.
 */
package com.QualeTia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class GoogleDownloadAlarmReceiver extends BroadcastReceiver 
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		try {
			DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, GoogleDownloaderService.class);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
