/*
 * Gives the DownloaderService base class the licensing public key, the salt and the alarm receiver
 * class name it asks for. The receiver name routes the service's wake-up alarms to
 * GoogleDownloadAlarmReceiver.
 */
package com.QualeTia;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class GoogleDownloaderService extends DownloaderService 
{
	private static final String BASE64_PUBLIC_KEY =          "YOUR_BASE64_PUBLIC_KEY";
	private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	
	@Override
	public String getPublicKey() 
	{
		return BASE64_PUBLIC_KEY;
	}

	@Override
	public byte[] getSALT() 
	{
		return SALT;
	}

	@Override
	public String getAlarmReceiverClassName() 
	{
		return GoogleDownloadAlarmReceiver.class.getName();
	}

}
