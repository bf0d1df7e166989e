package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * Stand-in for Google's expansion downloader library, which Maven Central does not serve: what the
 * download service reports to the app.
 */
public interface IDownloaderClient
{
	/**
	 * The library has more states, numbered differently.
	 */
	int STATE_IDLE = 1;
	int STATE_COMPLETED = 2;
	int STATE_PAUSED_WIFI_DISABLED = 3;
	int STATE_FAILED_UNLICENSED = 4;

	void onServiceConnected(Messenger m);

	void onDownloadStateChanged(int newState);

	void onDownloadProgress(DownloadProgressInfo progress);
}
