package com.QualeTia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStorageManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityAndroidActivityTest
{
	/**
	 * JUnit makes a new instance for each test, so every test gets its own service, activity and
	 * reset OBB paths.
	 */
	private final Host host = new Host();

	@Test
	public void launchWithMainFileMissingKeepsScreenOnAndStartsDownload()
	{
		UnityAndroidActivity activity = host.launch();

		// A non-zero AND with the window flags means FLAG_KEEP_SCREEN_ON is set.
		assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// With no start request this would be null and the next line would throw.
		Intent started = host.startRequestedService();
		assertEquals(GoogleDownloaderService.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void launchWithMainFilePresentStartsNoDownload() throws Exception
	{
		Host.deliver("main.1.com.QualeTia.obb");
		host.launch();

		// The main file exists, so the activity's download check started nothing.
		assertNull(host.startRequestedService());
	}

	@Test
	public void downloadStateReachesUnityWhileClientIsConnected()
	{
		host.launch();
		host.startRequestedService();

		// The stub's licence check always refuses, so the first state the client hears after
		// onStartCommand is STATE_FAILED_UNLICENSED, passed to the scene as a number.
		assertEquals("CheckDataResPack.onDownloadStateChange(" + IDownloaderClient.STATE_FAILED_UNLICENSED + ")",
				lastUnityMessage());
		// InitDownload, onStart and onResume all connect: one binding.
		assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());
		// Stopping the activity must release that single binding.
		host.activity.stop();
		assertEquals(1, shadowOf(host.app).getUnboundServiceConnections().size());
	}

	@Test
	public void downloadProgressReachesUnityAsSplitText() throws Exception
	{
		UnityAndroidActivity activity = host.launch();
		DownloadProgressInfo progress = new DownloadProgressInfo();
		progress.mCurrentSpeed = 12.5f;
		// 3723000 ms is 3723 s, which is 1 hour, 2 minutes and 3 seconds, shown as 1:02:03.
		progress.mTimeRemaining = 3723000;
		// 1572864 is 1.5 × 1048576 and 3145728 is 3 × 1048576, so the size reads 1.50MB / 3.00MB.
		progress.mOverallProgress = 1572864;
		progress.mOverallTotal = 3145728;

		// The client stub is private, so the test takes it by reflection and posts to its
		// Messenger as the service would.
		IStub stub = ReflectionHelpers.getField(activity, "mDownloaderClientStub");
		stub.getMessenger().send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADPROGRESS, progress));
		// The message's handler runs on the main looper, so nothing reaches Unity until idle runs.
		Host.idle();

		// Speed, time and size are joined with ~~~~~--~~~~~ between them.
		assertEquals("CheckDataResPack.onDownloadProgress(12.50 KB/s~~~~~--~~~~~1:02:03~~~~~--~~~~~1.50MB / 3.00MB)",
				lastUnityMessage());
	}

	@Test
	public void enableCellarReachesOnlyAConnectedService()
	{
		// Before launch there is no service connection, so the flag must not reach the service and
		// mFlags stays 0.
		host.activity.get().EnableCellar();
		assertEquals(0, (int) ReflectionHelpers.getField(host.service.get(), "mFlags"));

		host.launch().EnableCellar();
		// The flag message is handled on the main looper, so it has to be drained before mFlags is
		// read.
		Host.idle();
		assertEquals(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR, (int) ReflectionHelpers.getField(host.service.get(), "mFlags"));
	}

	@Test
	public void validateMountsTheDeliveredMainFile() throws Exception
	{
		File main = Host.deliver("main.1.com.QualeTia.obb");
		UnityAndroidActivity activity = host.launch();

		host.validate();
		// The expected path is asked of the same StorageManager the activity used, so the test
		// does not depend on where mounts land.
		String mounted = "CheckDataResPack.onOBBPath("
				+ activity.getSystemService(StorageManager.class).getMountedObbPath(main.getPath()) + ")";
		assertEquals(mounted, lastUnityMessage());
	}

	@Test
	public void validateMountsMainAndPatchAndReportsBothPaths() throws Exception
	{
		File main = Host.deliver("main.1.com.QualeTia.obb");
		File patch = Host.deliver("patch.1.com.QualeTia.obb");
		UnityAndroidActivity activity = host.launch();
		// Set after launch and before validation, so 2 makes validation mount the patch file as
		// well.
		UnityAndroidActivity.setXAPKFileNum(2);

		host.validate();
		StorageManager storage = activity.getSystemService(StorageManager.class);
		List<String> messages = Host.unityMessages();
		// Only the last two messages are compared, in order: the main file's path first, then the
		// patch file's.
		assertEquals(Arrays.asList("CheckDataResPack.onOBBPath(" + storage.getMountedObbPath(main.getPath()) + ")",
				"CheckDataResPack.onPatchOBBPath(" + storage.getMountedObbPath(patch.getPath()) + ")"),
				messages.subList(messages.size() - 2, messages.size()));
	}

	@Test
	@Config(shadows = ShadowRefusingStorageManager.class)
	public void validateReportsMountFailedWhenTheMountIsRefused() throws Exception
	{
		Host.deliver("main.1.com.QualeTia.obb");
		host.launch();

		host.validate();

		// A refused mount request must end in the same message as a failed mount.
		assertEquals("CheckDataResPack.onMountFailed(started)", lastUnityMessage());
	}

	@Test
	@Config(shadows = ShadowUnmountableStorageManager.class)
	public void validateReportsMountFailedWhenTheFileCannotBeMounted() throws Exception
	{
		Host.deliver("main.1.com.QualeTia.obb");
		host.launch();

		host.validate();

		// Here the failure arrives later through the listener, on the main looper that validate
		// keeps running.
		assertEquals("CheckDataResPack.onMountFailed(started)", lastUnityMessage());
	}

	@Test
	public void validateWithoutTheMainFileReportsMountFailed() throws Exception
	{
		host.launch();

		host.validate();

		// With nothing delivered, validation still returns and sends the same failure message.
		assertEquals("CheckDataResPack.onMountFailed(started)", lastUnityMessage());
	}

	@Test
	public void backKeyGoesToUnityAndOtherKeysAreNotConsumed() throws Exception
	{
		Host.deliver("main.1.com.QualeTia.obb");
		UnityAndroidActivity activity = host.launch();
		// Clears the log so the checks below see only what the key presses send.
		ShadowLog.reset();

		// false leaves the volume key unconsumed, so Android's default handling still runs.
		assertFalse(activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)));
		assertTrue(Host.unityMessages().isEmpty());
		assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		// Back reaches two scene objects, CheckDataResPack first.
		assertEquals(Arrays.asList("CheckDataResPack.onExitApp(back)", "GameInfoManagement.onExitApp(back)"),
				Host.unityMessages());
	}

	@Test
	public void openStoreStartsThePlayStoreUrlHandler()
	{
		UnityAndroidActivity activity = host.launch();

		activity.OpenStore("market://details?id=com.QualeTia");

		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The intent names the Play Store app's URL handler activity explicitly, with the given
		// market URI as its data.
		assertEquals("com.android.vending", intent.getComponent().getPackageName());
		assertEquals("com.google.android.finsky.activities.LaunchUrlHandlerActivity", intent.getComponent().getClassName());
		assertEquals("market://details?id=com.QualeTia", intent.getDataString());
	}

	@Test
	public void quitGameFinishesTheActivity()
	{
		UnityAndroidActivity activity = host.launch();

		activity.quitGame();

		assertTrue(activity.isFinishing());
	}

	@Test
	public void unitySettingsChangeTheDeliveredCheckAndLogging() throws Exception
	{
		Host.deliver("main.1.com.QualeTia.obb");
		UnityAndroidActivity activity = host.launch();
		assertTrue(activity.expansionFilesDelivered());

		// With version "2" the delivered version-1 main file no longer counts.
		UnityAndroidActivity.setXAPKFileVersion("2");
		assertFalse(activity.expansionFilesDelivered());
		UnityAndroidActivity.setXAPKFileVersion("1");
		// Two files are now expected, and the patch file is still missing.
		UnityAndroidActivity.setXAPKFileNum(2);
		assertFalse(activity.expansionFilesDelivered());
		Host.deliver("patch.1.com.QualeTia.obb");
		assertTrue(activity.expansionFilesDelivered());
		// A file count of 0 makes the check fail even with both files present.
		UnityAndroidActivity.setXAPKFileNum(0);
		assertFalse(activity.expansionFilesDelivered());

		activity.LogInfo("hidden");
		// LogEnabled is a static switch: LogInfo writes under the tag Unity only while it is true,
		// so only "shown" is logged.
		UnityAndroidActivity.LogEnabled = true;
		activity.LogInfo("shown");
		UnityAndroidActivity.LogEnabled = false;
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
		assertEquals(1, logs.size());
		assertEquals("shown", logs.get(0).msg);
	}

	/** A device whose mount service refuses every request. */
	@Implements(StorageManager.class)
	public static class ShadowRefusingStorageManager extends ShadowStorageManager
	{
		@Implementation
		protected boolean mountObb(String rawPath, String key, OnObbStateChangeListener listener)
		{
			// false means the request was not taken, so no listener call ever follows.
			return false;
		}
	}

	/** A device that takes each request, then reports that the file could not be mounted. */
	@Implements(StorageManager.class)
	public static class ShadowUnmountableStorageManager extends ShadowStorageManager
	{
		@Implementation
		protected boolean mountObb(String rawPath, String key, OnObbStateChangeListener listener)
		{
			// Posted rather than called, so the failure reaches the listener on the main thread
			// after mountObb has already returned true.
			new Handler(Looper.getMainLooper()).post(
					() -> listener.onObbStateChange(rawPath, OnObbStateChangeListener.ERROR_COULD_NOT_MOUNT));
			return true;
		}
	}

	private static String lastUnityMessage()
	{
		List<String> messages = Host.unityMessages();
		// Throws if nothing was logged, which fails the test instead of comparing with null.
		return messages.get(messages.size() - 1);
	}
}
