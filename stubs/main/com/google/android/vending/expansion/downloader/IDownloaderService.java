/*
 * Lacks the library's pause, abort and continue calls.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * Stand-in for Google's expansion downloader library, which Maven Central does not serve: what the
 * app asks of the download service.
 */
public interface IDownloaderService
{
	int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

	/** Gives the service the client's Messenger; the service answers with its current state. */
	void onClientUpdated(Messenger clientMessenger);

	void setDownloadFlags(int flags);
}
