/*
 * Unity game activity that checks whether the app's expansion files are present, starts the
 * expansion downloader when they are not, and mounts them as OBB images so their paths can be
 * handed to Unity. onCreate reads a version string from an asset, marks only the main file as
 * expected, and calls InitDownload if that file is missing; onStart and onResume connect the
 * client stub and onStop disconnects it. Download state and progress callbacks are forwarded to
 * the Unity object CheckDataResPack. StartXAPKVelidate runs validateXAPKZipFiles and blocks on its
 * own looper until every mount request is answered, then reports the mounted paths or a failure to
 * Unity. The static xAPKS table and the static OBB path strings carry state between these steps.
 */
package com.QualeTia;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StreamCorruptedException;

public class UnityAndroidActivity extends UnityPlayerActivity implements IDownloaderClient
{
	/**
	 * Client stub bound to GoogleDownloaderService; created in onCreate, replaced in InitDownload
	 * when a download starts, connected in onStart and onResume, and disconnected in onStop.
	 */
	private IStub mDownloaderClientStub;
	/**
	 * Proxy to the downloader service, set only in onServiceConnected and null before that, which
	 * EnableCellar checks.
	 */
	private IDownloaderService mRemoteService;
	private StorageManager storageManager = null;	

	/**
	 * Last activity that ran onCreate, returned by getInstance; it is not cleared in onDestroy.
	 */
	private static UnityAndroidActivity instance = null;
	
	/**
	 * Set true when InitDownload finds a download required or when any download state change
	 * arrives; nothing here resets it.
	 */
	public static boolean DownloadStarted = false;
	
	/**
	 * Only written to the log in validateXAPKZipFiles; mountObb is called with a null key.
	 */
	public static String UNITY_XAPK_KEY = "QualeTia";
	
	/**
	 * Asset whose whole contents become the expansion file version in onCreate.
	 */
	private static final String VER_INFO = "version.Info.txt";
	
	/**
	 * Mounted OBB paths filled by the mount callbacks; an empty string means not mounted, and an
	 * empty main path makes StartXAPKVelidate report failure.
	 */
	static String mOBBPath = "";
	static String mPatchOBBPath = "";
	
	public static UnityAndroidActivity getInstance()
	{
		return instance;
	}
	   
	Handler mHandler;
	
	/**
	 * One expected expansion file; mFileName starts empty and is replaced with the full save path
	 * by expansionFilesDelivered before mounting.
	 */
	private static class XAPKFile {
		/**
		 * Main file or patch file
		 */
		public final boolean    mIsMain;
		/**
		 * Version of file
		 */
		public String  mFileVersion;
		/**
		 * Full path of the saved file
		 */
		public String   mFileName;
		
		/**
		 * OBB Path
		 */
		public String mOBBPath;
				
		/**
		 * Whether the file has been uploaded
		 */
		public boolean mIsUploaded;

	    XAPKFile(boolean isObbMain, String fileVersion, String fileName, boolean isUploaded) {
           mIsMain = isObbMain;
           mFileVersion = fileVersion;
           mFileName = fileName;
           mOBBPath = "";
           mIsUploaded = isUploaded;
       }
	   
	    
	}

   private static final String LOG_TAG = "LVLDownloader";
   
   /**
    * Joins the speed, time remaining and progress text into the single string sent by
    * onDownloadProgress.
    */
   private static final String kSplitter = "~~~~~--~~~~~";

   /**
    * The expansion files: the main file and the patch file.
    */
   private static XAPKFile[] xAPKS = {
           new XAPKFile(
			    true, // true signifies a main file
                "", // the version of the APK that the file was uploaded against
                "",// the filename to save the file as
                false // uploaded
        ),
           new XAPKFile(
        		   false, // false signifies a patch file
                   "", // the version of the APK that the file was uploaded against
                   "", // the filename to save the file as
                   false // uploaded
        		   )
   };

   /**
    * Applies one version string to both the main and the patch entry.
    */
   static public void setXAPKFileVersion(String ver)
	{
		int iMax = xAPKS.length ;
		for(int i= 0; i < iMax;i++)
			xAPKS[i].mFileVersion = ver;
	}

	/**
	 * Marks the first num entries as uploaded and the rest as not: num 1 expects only the main
	 * file, num 0 expects none. num must not exceed 2, the table length, or the first loop indexes
	 * past the array.
	 */
	static public void setXAPKFileNum(int num)
	{
		int iMax = xAPKS.length ;
		int i = 0;
		for(; i < num;i++)
			xAPKS[i].mIsUploaded = true;
		
		for(; i < iMax;i++)
			xAPKS[i].mIsUploaded = false;

	}

	public void quitGame()
	{
		finish();
	}
	
   /**
    * Returns true only if at least one entry is marked uploaded and every uploaded entry exists in
    * the save directory. It returns false at the first missing file, and also when nothing is
    * marked uploaded. As a side effect it stores each found file's full path in mFileName, which
    * validateXAPKZipFiles then mounts.
    */
   boolean expansionFilesDelivered() {
       LogInfo("expansionFilesDelivered 1 " + this);
	   
	   boolean ret = false;
	   
       for (XAPKFile xf : xAPKS) {
    	   
    	   if(xf.mIsUploaded == false)
    		   continue;
           
           String fileName = Helpers.getExpansionAPKFileName(this, xf.mIsMain, xf.mFileVersion);
       LogInfo("expansionFilesDelivered 2 " + this + "  " + fileName);
           if (!Helpers.doesFileExist(this, fileName, false))
        	   return false;
           xf.mFileName = Helpers.getSaveFilePath(this) + File.separator + fileName;
       LogInfo("expansionFilesDelivered 3 " + this);

           ret = true;
       }
       
	   return ret;
   }

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
		// Keeps the screen on while this activity is visible.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        instance = this;

       LogInfo("onCreate 1 " + this);
        
        // Created before the delivery check so that onStart can connect it even when no download
        // is started.
        mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, GoogleDownloaderService.class);
	    storageManager = (StorageManager)getSystemService(Activity.STORAGE_SERVICE);
        
		// Without the version asset no file is marked uploaded, so expansionFilesDelivered returns
		// false and InitDownload is always tried.
		byte[] ver = loadVersionInfo();
		if(ver != null)
		{
			setXAPKFileVersion(new String(ver));
			// Only index 0, the main file, is expected; the patch entry stays not uploaded.
			setXAPKFileNum(1);
		}
		else
			setXAPKFileNum(0);
		
        if(expansionFilesDelivered() == false)
        {
        		InitDownload();
        		
        }
    }
    
    @Override
    protected void onStart() 
    {
    	LogInfo("onStart 1 " + this);
        // connect runs here and again in onResume, with a single disconnect in onStop.
        if (null != mDownloaderClientStub) 
        {
        	
        	LogInfo("onStart 2 " + this);
        	
            mDownloaderClientStub.connect(this);
        }
        
        super.onStart();
    }
    
    @Override
    protected void onResume() 
    {
    	LogInfo("onResume 1 " + this);
    	
        if (null != mDownloaderClientStub) 
        {
        	LogInfo("onResume 2 " + this);
            mDownloaderClientStub.connect(this);
        }
        
        super.onResume();
    } 
    
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) 
	{
		LogInfo("onKey 1 " + keyCode);
		// Only Back is reported as handled; every other key returns false.
		boolean ret = true;
		
		switch(keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				{
					// Let the Unity side decide how to handle leaving the app
					UnityPlayer.UnitySendMessage(UNITY_OBJ_PRELOAD, "onExitApp", "back");
					UnityPlayer.UnitySendMessage(UNITY_OBJ_LOADED, "onExitApp", "back");
					ret = true;
				}
				break;
			default:
				ret = false;
		}
		
		return ret;		
	}

    @Override
    protected void onStop() 
    {
       LogInfo("onStop 1 " + this);

        if (null != mDownloaderClientStub) 
        {
               LogInfo("onStop 2 " + this);
               mDownloaderClientStub.disconnect(this);
        }

        super.onStop();
    }
    
    @Override
    protected void onDestroy() 
    {
    	super.onDestroy();
    }
    
    /**
     * The calling thread must not already have a looper, because Looper.prepare throws in that
     * case. mHandler must exist before validateXAPKZipFiles runs, since its completion code quits
     * mHandler's looper.
     */
    public void StartXAPKVelidate()
    {    	
    	LogInfo("StartXAPKVelidate 1 " + this);
		Looper.prepare();
		mHandler = new Handler();		
		
	    LogInfo("StartXAPKVelidate 2 " + this);    	
	    validateXAPKZipFiles();
	    
	    // Blocks until the last mount callback (or a failed validation, or refused mounts) quits the looper
	    Looper.loop();
	    
	    // Rechecked after the wait; a main file that did not mount is reported as a failure.
	    if(expansionFilesDelivered() && !mOBBPath.equals("")) 
	    {
        	LogInfo("StartXAPKVelidate 1 " + this + " " + mOBBPath);    	
        	LogInfo("StartXAPKVelidate 1 " + this + " " + mPatchOBBPath);    	
	    	
	    	if(!mOBBPath.equals(""))
	    		UnityPlayer.UnitySendMessage(UNITY_OBJ_PRELOAD, "onOBBPath", mOBBPath);
	    	// A patch path is sent only if a patch file was mounted.
	    	if(!mPatchOBBPath.equals(""))
	    		UnityPlayer.UnitySendMessage(UNITY_OBJ_PRELOAD, "onPatchOBBPath", mPatchOBBPath);
	    }
	    else
	    {
        	LogInfo("StartXAPKVelidate 1 " + this + " " + mOBBPath);    	
			// Sent both when nothing was delivered and when the main file failed to mount.
			UnityPlayer.UnitySendMessage(UNITY_OBJ_PRELOAD, "onMountFailed", "started");
	    }
    }

	/**
	 * Starts the downloader service only when the library reports that a download is needed, then
	 * creates a fresh client stub and connects it at once. A NameNotFoundException is only
	 * printed, leaving no download running.
	 */
	public void InitDownload() 
	{
        try
        {
            // Build the intent that relaunches this activity from the download notification.
            final Intent notifierIntent = new Intent(this, getClass());
            // NEW_TASK lets the notification start the activity, and CLEAR_TOP brings an existing
            // instance to the top instead of stacking a copy.
            notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes its
            // extras.
            final PendingIntent pendingIntent = PendingIntent.getActivity(
                    this, 0, notifierIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Start the downloader service if the expansion files still have to be downloaded.
            int result =  DownloaderClientMarshaller.startDownloadServiceIfRequired(this,
                    pendingIntent,
                    GoogleDownloaderService.class);
            
	        if (result != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) 
	        {
			        DownloadStarted = true;
			        
			        mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, GoogleDownloaderService.class);
			        if (null != mDownloaderClientStub) 
			        {
			            mDownloaderClientStub.connect(this);
			        }
	        }
    	
	    } catch (PackageManager.NameNotFoundException e) {
	        e.printStackTrace();
	    }
    }
	
	/**
	 * Rechecks delivery on a background thread, then, in onPostExecute, asks StorageManager to
	 * mount each uploaded file. Each accepted request is counted, and each callback lowers the
	 * count. The looper waiting in StartXAPKVelidate is quit when the count reaches zero, or at
	 * once when delivery failed or no request was accepted.
	 */
	void validateXAPKZipFiles() {
	    AsyncTask<Object, int[], Boolean> validationTask = new AsyncTask<Object, int[], Boolean>() {

	        // Mount requests taken and not yet answered.
	        int mPendingMounts = 0;

	        @Override
	        protected void onPreExecute() {
	            LogInfo("validateXAPKZipFiles 1 " + this);
	            super.onPreExecute();
	        }

	        @Override
	        protected Boolean doInBackground(Object... params) {
	            // Runs off the calling thread because it touches storage; it also refreshes the
	            // mFileName values that are mounted below.
	            boolean ret = expansionFilesDelivered();
	            LogInfo("validateXAPKZipFiles 2 " + this);
	            return ret;
	        }

	        @Override
	        protected void onProgressUpdate(int[]... values) {
	            super.onProgressUpdate(values);
	        }

	        @Override
	        protected void onPostExecute(Boolean result) 
	        {
	            super.onPostExecute(result);
	            LogInfo("validateXAPKZipFiles 3 " + this);
	            
	            if (result) 
	            {	            	
	                LogInfo("validateXAPKZipFiles 4 " + this);
	                
					int iMax = xAPKS.length ;
					for(int i= 0; i < iMax;i++)
					{
			    	   if(xAPKS[i].mIsUploaded == false)
			    		   continue;

			                LogInfo("validateXAPKZipFiles 5 " + this  + " file: " + xAPKS[i].mFileName + " key: " + UNITY_XAPK_KEY);		                
			                	
			                // Copied into a local so the listener knows which static path to fill.
			                boolean isMain = xAPKS[i].mIsMain;
			                // ret only says whether the request was accepted; the outcome arrives
			                // later through the listener.
			                boolean ret = storageManager.mountObb(xAPKS[i].mFileName, null, new OnObbStateChangeListener()
			                {
								@Override
								public void onObbStateChange(String path, int state) 
								{
					                LogInfo("validateXAPKZipFiles 6 " + this  + " path: "  + path + " state: " + state);
		
					                switch (state)
		        					{
		        			           // An image that is already mounted is treated like a fresh
		        			           // mount, so a relaunch still gets its path.
		        			           case OnObbStateChangeListener.MOUNTED:
		        				       case OnObbStateChangeListener.ERROR_ALREADY_MOUNTED:
		        					           LogInfo("validateXAPKZipFiles 7 " + this);
		        					           
							               if(isMain)
							            	   mOBBPath = storageManager.getMountedObbPath(path);
							               else
							            	   mPatchOBBPath = storageManager.getMountedObbPath(path);
		        			               break;
		        		            }
		        					// Any state, errors included, counts as an answer; the last
		        					// one releases the waiting StartXAPKVelidate. Other states
		        					// leave the stored path unchanged.
		        					if(--mPendingMounts == 0)
		        						mHandler.getLooper().quit();				
								}
			                });
			                // A refused request gets no callback.
			                if(ret)
			                	mPendingMounts++;
			                
				            LogInfo("validateXAPKZipFiles 8 " + this  + " result: " + ret);
	                }
	                
	                // Example: the main file's mount is refused, so the count stays 0, the looper
	                // quits here, mOBBPath stays empty and Unity receives onMountFailed.
	                if(mPendingMounts == 0)
	                	mHandler.getLooper().quit();
	            }
	            else
	            {
                   mHandler.getLooper().quit();
	            }
	            	
	        }
	    };
	    validationTask.execute(new Object());
	}
    
   /**
    * Builds the service proxy from the messenger and hands back this client's messenger, so the
    * service can deliver state and progress callbacks to this activity.
    */
   @Override
   public void onServiceConnected(Messenger m) 
   {
           LogInfo("onServiceConnected 1 " + this);
           mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
           LogInfo("onServiceConnected 2 " + this);
           mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
   }

   @Override
   public void onDownloadStateChanged(int newState) 
   {
	   LogInfo("onDownloadStateChanged 1 " + this);
	   
	   // The state code is sent to Unity as decimal text for every change.
	   UnityPlayer.UnitySendMessage(UNITY_OBJ_PRELOAD, "onDownloadStateChange", "" + newState);
	   
		DownloadStarted = true;
		
		switch (newState) 
		{
        case STATE_PAUSED_WIFI_DISABLED:
        	break;
        case STATE_COMPLETED:
        	break;
		}
   }
   
   /**
    * Lets the download continue over mobile data; does nothing until the service has connected.
    */
   public void EnableCellar()
   {
	   	if(mRemoteService != null)
           mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
   }
   
   @Override
   public void onDownloadProgress(DownloadProgressInfo progress) 
   {
	   LogInfo("onDownloadProgress 1 " + this);

	// Example of the format: speed, then kSplitter, then time remaining, then kSplitter, then the
	// overall progress text.
	UnityPlayer.UnitySendMessage(UNITY_OBJ_PRELOAD, "onDownloadProgress",
						Helpers.getSpeedString(progress.mCurrentSpeed) + kSplitter +
						Helpers.getTimeRemaining(progress.mTimeRemaining) + kSplitter +
						Helpers.getDownloadProgressStringNotification(progress.mOverallProgress, progress.mOverallTotal)
					);
   }
   
    public void LogInfo(String info)
    {
  	  // Logging is off by default; the public static LogEnabled flag can switch it on.
  	  if(LogEnabled)
	      Log.i("Unity", info);
    }
    
    public static boolean LogEnabled = false;

    /**
     * Names of the Unity GameObjects that receive UnitySendMessage calls; Back is sent to both.
     */
    private final static String UNITY_OBJ_PRELOAD = "CheckDataResPack";
    private final static String UNITY_OBJ_LOADED = "GameInfoManagement";

    /**
     * Reads the whole version asset into a buffer sized by available(). It returns null on any
     * IOException, which onCreate treats as no expansion file. onCreate decodes the bytes with the
     * default charset, so the asset must contain only the version text, without a trailing
     * newline. The stream is closed in finally even when reading fails.
     */
    byte[] loadVersionInfo()
	{
		byte[] buffer = null;
		
		AssetManager mgr = getResources().getAssets();

		
		InputStream input = null;
		try 
		{
			input = mgr.open(VER_INFO);
			
			int len = input.available();
	        LogInfo("File Len: " + len);
	        
	        buffer = new byte[len];
	        input.read(buffer);
		}
		catch (StreamCorruptedException e) 
		{
			e.printStackTrace();
			buffer = null;
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			buffer = null;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			buffer = null;
		}
		finally
		{
			try 
			{
				if(input != null)
					input.close();
			} 
			catch (IOException e)
			{
				e.printStackTrace();
			}						
		}

        
		return buffer;
	}
	
	/**
	 * Opens storeURI in the store activity named explicitly below; startActivity throws
	 * ActivityNotFoundException if that activity is not installed.
	 */
	public void OpenStore(String storeURI)
	{
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_MAIN);
					
		Uri content_url = Uri.parse(storeURI);
		intent.setData(content_url);
		intent.setClassName("com.android.vending", "com.google.android.finsky.activities.LaunchUrlHandlerActivity");
		
		startActivity(intent);
	}	

}
