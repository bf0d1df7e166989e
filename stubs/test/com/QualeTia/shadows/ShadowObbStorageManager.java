package com.QualeTia.shadows;

import android.os.Handler;
import android.os.Looper;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the device's OBB mounting, which Robolectric lacks: mountObb gives each file a
 * folder of its own and reports to the listener on the main thread, as Android does.
 */
@Implements(StorageManager.class)
public class ShadowObbStorageManager extends ShadowStorageManager
{
	private final Map<String, String> mMountedPaths = new HashMap<>();

	@Implementation
	protected boolean mountObb(final String rawPath, String key, final OnObbStateChangeListener listener)
	{
		final int state;
		if (mMountedPaths.containsKey(rawPath))
			state = OnObbStateChangeListener.ERROR_ALREADY_MOUNTED;
		else
		{
			// Never reads the file or uses key, where Android rejects a file that is not a valid
			// OBB.
			File mountFolder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "obb/" + new File(rawPath).getName());
			mountFolder.mkdirs();
			mMountedPaths.put(rawPath, mountFolder.getPath());
			state = OnObbStateChangeListener.MOUNTED;
		}
		new Handler(Looper.getMainLooper()).post(() -> listener.onObbStateChange(rawPath, state));
		return true;
	}

	@Implementation
	protected String getMountedObbPath(String rawPath)
	{
		return mMountedPaths.get(rawPath);
	}
}
