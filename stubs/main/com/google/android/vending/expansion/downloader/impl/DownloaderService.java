package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

/**
 * Stand-in for Google's expansion downloader library, which Maven Central does not serve: the
 * download service. When started it checks the app's licence with Google Play's licensing server
 * (here LicensingServer, which refuses), and reports its state to the bound client. It holds no
 * download code: the refusal comes before any download.
 */
public abstract class DownloaderService extends Service
{
	private int mState = IDownloaderClient.STATE_IDLE;
	private int mFlags = 0;
	private Messenger mClientMessenger;

	private final Messenger mServiceMessenger = new Messenger(new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
					mClientMessenger = msg.replyTo;
					sendState();
					break;
				case DownloaderServiceMarshaller.MSG_REQUEST_DOWNLOAD_FLAGS:
					mFlags = msg.arg1;
					break;
			}
		}
	});

	public abstract String getPublicKey();

	public abstract byte[] getSALT();

	/** The receiver of the service's retry alarms. */
	public abstract String getAlarmReceiverClassName();

	@Override
	public IBinder onBind(Intent intent)
	{
		return mServiceMessenger.getBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (!LicensingServer.allowsAccess(getPackageName(), getPublicKey(), getSALT()))
		{
			// Happens at once on the main thread; the library checks the licence asynchronously
			// through Google Play and downloads if allowed.
			mState = IDownloaderClient.STATE_FAILED_UNLICENSED;
			sendState();
		}
		return START_NOT_STICKY;
	}

	private void sendState()
	{
		if (mClientMessenger == null)
			return;
		try
		{
			mClientMessenger.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, mState, 0));
		}
		catch (RemoteException e)
		{
			mClientMessenger = null;
		}
	}
}
