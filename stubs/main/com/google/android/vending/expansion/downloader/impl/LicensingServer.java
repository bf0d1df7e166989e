package com.google.android.vending.expansion.downloader.impl;

/**
 * Stand-in for Google Play's licensing server, which can't be had here: it refuses every app.
 */
final class LicensingServer
{
	static boolean allowsAccess(String packageName, String publicKey, byte[] salt)
	{
		return false;
	}
}
