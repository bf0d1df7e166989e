package com.google.android.vending.expansion.downloader;

/**
 * Stand-in for Google's expansion downloader library, which Maven Central does not serve: the
 * progress of a download as the service reports it to its client.
 */
public class DownloadProgressInfo
{
	/** Bytes in all the files to download. */
	public long mOverallTotal;
	/** Bytes downloaded so far. */
	public long mOverallProgress;
	/** Milliseconds left. */
	public long mTimeRemaining;
	/** Kilobytes a second. */
	public float mCurrentSpeed;
}
