/*
 * Checks that the alarm receiver starts the downloader service while the main expansion file is
 * missing, and that it hands on the alarm's notification PendingIntent unchanged. Once the file
 * has been delivered, the same alarm must start nothing.
 */
package com.QualeTia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GoogleDownloadAlarmReceiverTest
{
	@Test
	public void alarmRestartsTheServiceOnlyWhileTheMainFileIsMissing() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		PendingIntent notification = PendingIntent.getActivity(app, 0, new Intent(app, UnityAndroidActivity.class), 0);
		Intent alarm = new Intent().putExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT, notification);
		GoogleDownloadAlarmReceiver receiver = new GoogleDownloadAlarmReceiver();

		receiver.onReceive(app, alarm);
		// getNextStartedService removes the intent it returns, so the null check further down sees
		// only starts made after this point.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GoogleDownloaderService.class.getName(), started.getComponent().getClassName());
		assertEquals(notification, started.getParcelableExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT));

		// The same alarm again, now with the main file in the obb folder: the receiver must leave
		// the service alone.
		Host.deliver("main.1.com.QualeTia.obb");
		receiver.onReceive(app, alarm);
		assertNull(shadowOf(app).getNextStartedService());
	}
}
