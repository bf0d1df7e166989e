package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

/**
 * Stand-in for Google's expansion downloader library, which Maven Central does not serve: where
 * expansion files lie and how progress reads.
 */
public class Helpers
{
	/**
	 * Takes the version code as a String, where the library takes an int; both build names such as
	 * main.1.com.QualeTia.obb.
	 */
	public static String getExpansionAPKFileName(Context c, boolean mainFile, String versionCode)
	{
		return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
	}

	/** The folder of the app's expansion files: external storage's Android/obb/<package>. */
	public static String getSaveFilePath(Context c)
	{
		return Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator
				+ "obb" + File.separator + c.getPackageName();
	}

	/** Whether fileName is in the save folder; with no expected size, nothing can mismatch. */
	public static boolean doesFileExist(Context c, String fileName, boolean deleteFileOnMismatch)
	{
		return new File(getSaveFilePath(c), fileName).exists();
	}

	public static String getSpeedString(float kilobytesPerSecond)
	{
		return String.format(Locale.US, "%.2f KB/s", kilobytesPerSecond);
	}

	public static String getTimeRemaining(long milliseconds)
	{
		long seconds = milliseconds / 1000;
		return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	public static String getDownloadProgressStringNotification(long overallProgress, long overallTotal)
	{
		return String.format(Locale.US, "%.2fMB / %.2fMB", overallProgress / 1048576f, overallTotal / 1048576f);
	}
}
