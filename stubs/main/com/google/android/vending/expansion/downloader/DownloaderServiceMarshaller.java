package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Stand-in for Google's expansion downloader library, which Maven Central does not serve: sends
 * the app's calls to the download service as messages.
 */
public class DownloaderServiceMarshaller
{
	/** Messages from the client to the service: replyTo holds the client, arg1 the flags. */
	public static final int MSG_REQUEST_CLIENT_UPDATE = 1;
	public static final int MSG_REQUEST_DOWNLOAD_FLAGS = 2;

	/**
	 * The library's proxy puts the client Messenger and the flags in the message's Bundle, not in
	 * replyTo and arg1.
	 */
	public static IDownloaderService CreateProxy(final Messenger service)
	{
		return new IDownloaderService()
		{
			@Override
			public void onClientUpdated(Messenger clientMessenger)
			{
				Message msg = Message.obtain(null, MSG_REQUEST_CLIENT_UPDATE);
				msg.replyTo = clientMessenger;
				send(msg);
			}

			@Override
			public void setDownloadFlags(int flags)
			{
				send(Message.obtain(null, MSG_REQUEST_DOWNLOAD_FLAGS, flags, 0));
			}

			private void send(Message msg)
			{
				try
				{
					service.send(msg);
				}
				catch (RemoteException e)
				{
					e.printStackTrace();
				}
			}
		};
	}
}
