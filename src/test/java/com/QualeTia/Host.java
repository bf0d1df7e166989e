package com.QualeTia;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Android's part, and Unity's calling thread, for the tests and the start example under
 * Robolectric: the downloader service made bindable, the activity launched as the launcher does,
 * the service started when the app asks for it.
 */
class Host
{
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * create() runs onCreate at once, so the binder given to bindService in the constructor comes
	 * from a created service.
	 */
	final ServiceController<GoogleDownloaderService> service = Robolectric.buildService(GoogleDownloaderService.class).create();
	final ActivityController<UnityAndroidActivity> activity = Robolectric.buildActivity(UnityAndroidActivity.class,
			new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, UnityAndroidActivity.class));

	Host()
	{
		// Every bindService for this component gets this binder, so the activity's connection
		// reaches the same instance whose fields the tests read.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GoogleDownloaderService.class),
				service.get().onBind(null));
		// A new process: Robolectric's sandbox would keep an earlier test's mount points.
		UnityAndroidActivity.mOBBPath = "";
		UnityAndroidActivity.mPatchOBBPath = "";
	}

	UnityAndroidActivity launch()
	{
		// setup runs create, start, postCreate, resume and visible in turn; idle then runs what
		// those steps posted to the main thread.
		activity.setup();
		idle();
		return activity.get();
	}

	/**
	 * Runs the service that the app started, if it started one; returns its intent. Robolectric
	 * lists bindService's intents with startService's: only startService's carry the PendingIntent.
	 */
	Intent startRequestedService()
	{
		// getAllStartedServices does not consume its list, so calling this twice finds the same
		// start again.
		for (Intent intent : shadowOf(app).getAllStartedServices())
		{
			if (intent.hasExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT))
			{
				// Called directly with flags 0 and start id 1; idle then delivers whatever the
				// service sends to the bound client.
				service.get().onStartCommand(intent, 0, 1);
				idle();
				return intent;
			}
		}
		// null when the app asked for no download, for example when the main file was already
		// delivered.
		return null;
	}

	/**
	 * Calls StartXAPKVelidate on a thread of its own, as Unity does, and waits for it, running the
	 * main thread's tasks one at a time; fails if it still waits after five seconds.
	 */
	void validate() throws InterruptedException
	{
		Thread unity = new Thread(activity.get()::StartXAPKVelidate);
		// As a daemon, a thread that is still waiting cannot keep the JVM alive after the
		// assertion below fails.
		unity.setDaemon(true);
		unity.start();
		// 500 rounds of one task plus a 10 ms join come to about five seconds, and the loop stops
		// as soon as the thread ends.
		for (int i = 0; i < 500 && unity.isAlive(); i++)
		{
			// Only one task per round, so results posted to the main thread, such as mount
			// callbacks, are handled while the other thread is still running.
			shadowOf(Looper.getMainLooper()).runOneTask();
			unity.join(10);
		}
		assertFalse("StartXAPKVelidate never returned", unity.isAlive());
	}

	/** Puts an expansion file where the downloader delivers it. */
	static File deliver(String fileName) throws IOException
	{
		// The same folder Helpers.getSaveFilePath gives, so the downloader's existence check finds
		// the file.
		File file = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.QualeTia/" + fileName);
		file.getParentFile().mkdirs();
		// Makes an empty file; an existing one is left as it is, so the same name can be delivered
		// twice.
		file.createNewFile();
		return file;
	}

	static List<String> unityMessages()
	{
		List<String> messages = new ArrayList<>();
		// Messages come back in log order, oldest first.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG))
			messages.add(item.msg);
		return messages;
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}
}
