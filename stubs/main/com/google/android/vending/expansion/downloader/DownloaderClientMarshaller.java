package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

/**
 * Stand-in for Google's expansion downloader library, which Maven Central does not serve: starts
 * the download service when the main expansion file is missing, and hands the service's messages
 * to the app's client.
 */
public class DownloaderClientMarshaller
{
	public static final int NO_DOWNLOAD_REQUIRED = 0;
	/**
	 * The library numbers this 2 and returns 1 when only a licence check is needed; this stub
	 * never does.
	 */
	public static final int DOWNLOAD_REQUIRED = 1;

	/** Messages from the service to the client: arg1 holds the state, obj the progress. */
	public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
	public static final int MSG_ONDOWNLOADPROGRESS = 11;

	/** The extra of the service's intent, and of its alarms, that holds the notification's PendingIntent. */
	public static final String EXTRA_PENDING_INTENT = "EPI";

	public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
			Class<?> serviceClass) throws PackageManager.NameNotFoundException
	{
		int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		// Checks only that the main file exists; the library also consults its download records
		// and the files' sizes.
		if (Helpers.doesFileExist(context, Helpers.getExpansionAPKFileName(context, true, "" + versionCode), false))
			return NO_DOWNLOAD_REQUIRED;

		Intent intent = new Intent(context, serviceClass);
		intent.putExtra(EXTRA_PENDING_INTENT, notificationClient);
		context.startService(intent);
		return DOWNLOAD_REQUIRED;
	}

	public static int startDownloadServiceIfRequired(Context context, Intent notificationClient,
			Class<?> serviceClass) throws PackageManager.NameNotFoundException
	{
		PendingIntent pendingIntent = notificationClient.getParcelableExtra(EXTRA_PENDING_INTENT);
		return startDownloadServiceIfRequired(context, pendingIntent, serviceClass);
	}

	public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass)
	{
		return new IStub()
		{
			private boolean mBound = false;

			private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper())
			{
				@Override
				public void handleMessage(Message msg)
				{
					switch (msg.what)
					{
						case MSG_ONDOWNLOADSTATE_CHANGED:
							// The library passes state and progress in the message's Bundle, not
							// in arg1 and obj.
							client.onDownloadStateChanged(msg.arg1);
							break;
						case MSG_ONDOWNLOADPROGRESS:
							client.onDownloadProgress((DownloadProgressInfo) msg.obj);
							break;
					}
				}
			});

			private final ServiceConnection mConnection = new ServiceConnection()
			{
				@Override
				public void onServiceConnected(ComponentName name, IBinder service)
				{
					client.onServiceConnected(new Messenger(service));
				}

				@Override
				public void onServiceDisconnected(ComponentName name)
				{
				}
			};

			@Override
			public void connect(Context c)
			{
				if (!mBound)
					mBound = c.bindService(new Intent(c, serviceClass), mConnection, Context.BIND_AUTO_CREATE);
			}

			@Override
			public void disconnect(Context c)
			{
				if (mBound)
				{
					c.unbindService(mConnection);
					mBound = false;
				}
			}

			@Override
			public Messenger getMessenger()
			{
				return mMessenger;
			}
		};
	}
}
