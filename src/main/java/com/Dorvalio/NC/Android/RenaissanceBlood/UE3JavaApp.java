/*
 * Hosts a native game engine inside one Android activity. It loads the engine library, fetches the
 * game's expansion data file through the Play expansion downloader and unpacks it onto external
 * storage. It then sets up an EGL surface and serves the engine's callbacks for rendering, input,
 * sound, video, keyboard and dialogs. Startup runs onCreate into systemStartupCheck and
 * systemInit, which builds the GL view. The first surfaceCreated posts CheckFileIntegrity, whose
 * worker thread blocks in CheckAndInstallFiles until the downloader callbacks and the unzip task
 * set mIsDownload and mIsUnZip, and only then posts initRunnable to start the engine. UI work is
 * posted to the shared handler on the main thread, while worker and engine threads wait by polling
 * plain boolean fields in sleep loops.
 */
package com.Dorvalio.NC.Android.RenaissanceBlood;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.StatFs;
import android.text.InputType;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL11;

public class UE3JavaApp extends Activity implements MediaPlayer.OnCompletionListener, MovieUpdateMessage, BasicUpdateMessage, IDownloaderClient
{

	private static final String LOG_TAG = "LVLDownloader";
	private static final String TAG = "UE3";

	/**
	 * Compile-time switch read in onCreate; when true, the expansion-file check and download path
	 * run at every start.
	 */
	private static final boolean USE_GOOGLE_PLAY = true;
	private static final float SMOOTHING_FACTOR = 0.005f;

	/**
	 * Loads the engine's native library when the class is first initialized, before any native
	 * method below can be called; if loading fails the error escapes the initializer and the class
	 * cannot be used.
	 */
	static
	{
		System.loadLibrary("UnrealEngine3");
	}

	/**
	 * 
	 * @return Returns true if every expansion file is present with the expected size.
	 */
	boolean expansionFilesDelivered() {
		
		boolean result = false;
		
		// Every entry of xAPKS must match: the first file whose expected name is absent or whose
		// length differs from mFileSize returns false at once. The final false argument tells the
		// helper to leave a mismatched file in place rather than delete it.
		for (XAPKFile xf : xAPKS) {
            String fileName = Helpers.getExpansionAPKFileName(this, xf.mIsMain, xf.mFileVersion);
            if (!Helpers.doesFileExist(this, fileName, xf.mFileSize, false)) {
            	return result;
            }
        }
		result = true;
		return result;
	}

	/**
	 * Unpacking counts as done only when the marker file written at the end of a complete unzip
	 * exists; its content is never read. The reinstall choice in JavaCallback_ShaderError deletes
	 * this same file, so the next start unpacks the data again.
	 */
	boolean expansionFilesDecompressed() {

		boolean result = false;

		File file = new File("/sdcard/Android/data/com.Dorvalio.NC.Android.RenaissanceBlood/success.txt");
		if (file.exists())
		{
			Log.d("UE3", "==================================================================================");
			Log.d("UE3", "Decompressed Success Check File exist and continue.");
			Log.d("UE3", "==================================================================================");
			result = true;
		}
		else
		{
			Log.d("UE3", "==================================================================================");
			Log.d("UE3", "Decompressed Success Check File is not found and Decompression Start.");
			Log.d("UE3", "==================================================================================");
		}

		return result;
	}

	void validateXAPKZipFiles()
	{
		// The unpack runs off the main thread in an AsyncTask; only doInBackground does work and
		// its Boolean result is not read by onPostExecute. Completion reaches the rest of the
		// class only through mIsUnZip, which the install thread in CheckAndInstallFiles polls.
		AsyncTask<Object, DownloadProgressInfo, Boolean> validationTask = new AsyncTask<Object, DownloadProgressInfo, Boolean>() {
			@Override
			protected void onPreExecute() {
				Log.d("UE3", "===================================================== onPreExecute");
				super.onPreExecute();
			}

			// Reads the archive twice: a ZipFile only to count entries for the progress fraction,
			// then a ZipInputStream to stream the entries in order. Any exception stops the
			// unpack, leaves the marker unwritten and stores its text in InstallErrorMessage for
			// the error dialogs.
			protected void unzip(String zipFile, String location) {
				int size;
				
				
				// One 4 KB copy buffer is reused for every entry.
				byte[] buffer = new byte[4096];

				try {
					ZipFile z = new ZipFile(zipFile);
					int totalCount = z.size();
					// Counting from 1 makes the fraction reach exactly 1.0 on the last entry; with
					// 200 entries each step adds 0.005.
					int currentCount = 1;

					// The ZipFile is closed at once; only its entry count is kept.
					z.close();

					Log.d("UE3", "===================================================== total count : " + totalCount);

					FileInputStream fin = new FileInputStream(zipFile);
	

					ZipInputStream zin = new ZipInputStream(fin);

					// Canonical target folder with a trailing separator, so the prefix test below
					// cannot match a sibling folder whose name merely begins with the same text.
					String baseDir = new File(location).getCanonicalPath() + File.separator;

					ZipEntry ze = null;
					while ((ze = zin.getNextEntry()) != null) {
						File file = new File(location + ze.getName());
						// An entry whose resolved path leaves the target folder, for example a
						// name containing ../, is skipped but still counted for progress.
						if (!file.getCanonicalPath().startsWith(baseDir))
						{
							Log.d("UE3", "(" + currentCount + ") -> entry outside target folder skipped : " + ze.getName());
						}
						else if(file.exists() && file.length() == ze.getSize())
						{
							// A file already on disk with the entry's declared size is kept, so an
							// interrupted unpack resumes without rewriting finished files; an
							// entry whose size the stream does not know reports -1 and never
							// matches.
							Log.d("UE3", "(" + currentCount + ") -> file exist and skipped : " + ze.getName());
						}
						else if (ze.isDirectory()) {
							// mkdirs also creates any missing parent folders.
							if (!file.isDirectory()) {
								file.mkdirs();
							}
							Log.d("UE3", "(" + currentCount + ") -> dir Decompressed : " + ze.getName());
						} else {
							// The path is location plus the entry name, so location must end with
							// a separator; if a file's folder has not been created by an earlier
							// entry, opening it throws and the whole unpack stops.
							FileOutputStream fout = new FileOutputStream(location + ze.getName());
							// read returns -1 at the end of the current entry, which ends the copy
							// for that entry only.
							while ((size = zin.read(buffer)) > 0) {
								fout.write(buffer, 0, size);
							}

							zin.closeEntry();
							fout.flush();
							fout.close();
							Log.d("UE3", "(" + currentCount + ") -> Decompressed : " + ze.getName());
						}

						UpdateProgress((float)currentCount/totalCount);

						currentCount++;
					}
					zin.close();

					// The marker is written only after every entry has been handled; its single
					// boolean byte is never read back, only its existence is tested.
					FileOutputStream fs = new FileOutputStream(location + "success.txt");
					DataOutputStream ds = new DataOutputStream(fs);
					ds.writeBoolean(true);
					ds.close();

					fs.flush();
					fs.close();
					Log.d("UE3", "==================================================================================");
					Log.d("UE3", "Decompressed Success.");
					Log.d("UE3", "==================================================================================");
					// An acknowledgement tone signals the end of unpacking.
					ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
					tg.startTone(ToneGenerator.TONE_PROP_ACK);
				} catch (Exception e) {
					Log.d("UE3", "Decompress Exception : " + e);
					InstallErrorMessage = e.toString();
				}
			}

            /**
             * Decompresses every expansion file that is present.
             * 
             * @return false if an expansion file is missing, true otherwise
             */
            @Override
            protected Boolean doInBackground(Object... params) {
                for (XAPKFile xf : xAPKS) {
                    String fileName = Helpers.getExpansionAPKFileName(UE3JavaApp.this, xf.mIsMain, xf.mFileVersion);

					if (!Helpers.doesFileExist(UE3JavaApp.this, fileName,
							xf.mFileSize, false)) {

						Log.d("UE3", "-----------------------------------------------------------------------------------File not found : " + fileName);
						// mIsUnZip is set even on failure so the waiting install thread stops
						// polling; that thread then sees the failure because no marker file
						// exists.
						mIsUnZip = true;
						return false;
					}
					// The helper turns the bare expansion file name into its full path on shared
					// storage before unzip opens it.
					fileName = Helpers.generateSaveFileName(UE3JavaApp.this,
							fileName);
					Log.d("UE3", "Decompress file start : " + fileName);
					
					unzip(fileName, "/sdcard/Android/data/com.Dorvalio.NC.Android.RenaissanceBlood/");

                	// Set after each file; with the single entry in xAPKS this marks the end of
                	// the whole unpack.
                	mIsUnZip = true;
				}
                return true;
            }

            @Override
            protected void onProgressUpdate(DownloadProgressInfo... values) {
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
            }
        };
        // The Object argument is ignored by doInBackground.
        validationTask.execute(new Object());
    }

	/**
	 * Read by both expansionFilesDelivered and doInBackground, so a change here alters both the
	 * presence check and what gets unpacked; the byte length must match the delivered file
	 * exactly.
	 */
	private static final XAPKFile[] xAPKS = { 
		new XAPKFile(
			true, // true signifies a main file
			1, // the version of the APK that the file was uploaded
			// against
			380884295L // the length of the file in bytes
		),
	};


	/**
	 * Proxy to the download service, set in onServiceConnected and null until then, so every use
	 * is guarded.
	 */
	private IDownloaderService mRemoteService;

	/**
	 * Created only when a download is started; onResume connects it and onStop disconnects it, and
	 * both skip it while null.
	 */
	private IStub mDownloaderClientStub;
	/**
	 * Default relative content folder under external storage; systemStartupCheck replaces it with
	 * the first line of the SDPath.txt asset when that asset exists.
	 */
	private static String ContentPath = "Android/data/com.Dorvalio.NC.Android.RenaissanceBlood/DavinciGame";
	/**
	 * Holds the "language" key: set to the current language on every pause, reset to the string
	 * null on destroy, and compared in onCreate and onRestart to detect a language change.
	 */
	private static SharedPreferences mPrefs;
	/**
	 * Result of loadFile; length and data stay 0 and null when the file cannot be read.
	 */
	public class RawData
	{
		public int length;
		public byte[] data;		
	}
	/**
	 * Empty unless unzip failed; its text is appended to the system-check and manual-download
	 * error dialogs.
	 */
	private String                       InstallErrorMessage = "";
	/**
	 * Created in onCreate on the main thread; every UI change made from worker or engine threads
	 * is posted through it.
	 */
	protected Handler                    handler = null;
	private boolean bReceivedFirstInstallMessage = false;
	/**
	 * Maps SoundPool load ids to sound names, for DumpSoundDebug.
	 */
	private HashMap SoundDebugLookup = new HashMap();
	/**
	 * True once the expansion data is known to be present, either at startup or when the service
	 * reports completion; CheckAndInstallFiles waits on it.
	 */
	private boolean mIsDownload = false;
	/**
	 * Shared by several blocking popups: cleared before a dialog is posted, set by its button, and
	 * polled once a second by the calling thread.
	 */
	private boolean mIsPopupClosed = false;

	private void initializeDownloadUI() {
		// The stub receives the download service's callbacks; it delivers them only after connect,
		// which happens in onResume.
		mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, SampleDownloaderService.class);
	}

	/**
	 * On connection the activity registers its messenger and pauses the download at once, so
	 * nothing is fetched until the user is asked in CheckAndInstallFiles.
	 */
	@Override 
	public void onServiceConnected(Messenger m) {
		Log.d("UE3", "onServiceConnected");
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
		mRemoteService.requestPauseDownload();
	}

	@Override
	public void onDownloadStateChanged(int newState) {
		Log.d("UE3", "onDownloadStateChanged");
		// state codes as delivered by the downloader service
		switch (newState) 
		{
		// Informational states change the text only when mIsDownload is already true.
		case 4:
			if(Progress != null && mIsDownload == true)
				Progress.setText("STATE_DOWNLOADING");
			break;

		case 2:
			if(Progress != null && mIsDownload == true)
				Progress.setText("STATE_FETCHING_URL");
			break;

		case 3:

			if(Progress != null && mIsDownload == true)
				Progress.setText("STATE_CONNECTING");
			break;

		// The mIsDownload guard makes the completion branch run once: the unpack task is started
		// first and only then is the install thread's download wait released.
		case 5:
			if(!mIsDownload) {

				Progress.setText("Data Install");
				Log.d("UE3", "STATE_COMPLETED");

				ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
				tg.startTone(ToneGenerator.TONE_PROP_ACK);

				GooglePlayDecompress();
				
				mIsDownload = true;
			}
			break;
		// Both cellular-permission pauses ask the user; a yes resumes the paused download, a no
		// leaves it paused.
		case 9:
		case 8:

			if(Progress != null) {
				if (8 == newState) {
				Progress.setText("STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION");
				} else {
					Progress.setText("STATE_PAUSED_NEED_CELLULAR_PERMISSION");
				}
			
				AskToContinueDownload(false);
			}
			break;
		// A pause by request is resumed at once when the service is connected and the status text
		// is shown.
		case 7:
			if(Progress != null) {
				if(mRemoteService != null)
					mRemoteService.requestContinueDownload();
				Progress.setText("STATE_PAUSED_BY_REQUEST");
			}
			break;
		case 10: 
			if(Progress != null) {
				Progress.setText("STATE_PAUSED_ROAMING");
				AskToContinueDownload(false);
			}
			break;
		case 12: 
			if(Progress != null)
				Progress.setText("STATE_PAUSED_SDCARD_UNAVAILABLE");
			break;
		case 1:
			if(Progress != null && mIsDownload == true)
				Progress.setText("STATE_IDLE");
			break;
		// Failure states ask with bFailed true: a no kills the process, a yes takes no further
		// action.
		case 16:
			if(Progress != null)
			{
				
				Progress.setText("STATE_FAILED_CANCELED");

				AskToContinueDownload(true);
			}
			break;

		case 17:
			if(Progress != null)
			{
				
				Progress.setText("STATE_FAILED");
				
				AskToContinueDownload(true);
			}
			break;

		case 14:
			if(Progress != null) 
			{
				Progress.setText("STATE_FAILED_FETCHING_URL");
				AskToContinueDownload(true);
			}
			break;

		case 13:
			if(Progress != null) 
			{
				Progress.setText("STATE_FAILED_UNLICENSED");
				AskToContinueDownload(true);
			}
			break;
		}
	}

	// The downloader reports on the main thread, where the question has to show: it is asked on a thread of its own.
	// Yes goes on with a paused download; No to a failed one ends the app.
	private void AskToContinueDownload(final boolean bFailed)
	{
		// Each call starts a new thread, so several states in a row can each raise their own
		// question.
		new Thread(new Runnable()
		{
			public void run()
			{
				if(WouldYouLikeToDownloadMessageBox())
				{
					if(!bFailed && mRemoteService != null)
						mRemoteService.requestContinueDownload();
				}
				else if(bFailed)
					android.os.Process.killProcess(android.os.Process.myPid());
			}
		}).start();
	}

	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) 
	{
		Log.d("UE3", "onDownloadProgress");
		// Percent is computed in long arithmetic before dividing, e.g. 190442147 of 380884295
		// bytes gives 19044214700 / 380884295 = 49; mOverallTotal must be non-zero.
		Log.d("UE3", Long.toString(progress.mOverallProgress*100/progress.mOverallTotal) + "%");
		if(Progress != null) {
			
			Progress.setText(Long.toString(progress.mOverallProgress*100/progress.mOverallTotal) + "%");
		}
		// The same ratio as a fraction from 0 to 1 drives the progress bar.
		UpdateProgress((float)progress.mOverallProgress / progress.mOverallTotal);
	}

	/**
	 * True once unpacking has finished, failed or is known to be done; CheckAndInstallFiles's
	 * second wait polls it.
	 */
	private boolean mIsUnZip = false;
	private GPProgressBar DownloadProgressBar;

	/**
	 * Adds a full-screen bar on top of the current content from the main thread; each call adds
	 * another bar and DownloadProgressBar keeps only the latest.
	 */
	public void ShowProgress() 
	{
		GetHandler().post( new Runnable() {
			public void run() 
			{
				DownloadProgressBar = new GPProgressBar(UE3JavaApp.this);
				UE3JavaApp.this.addContentView(DownloadProgressBar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			}
		});
	}

	/**
	 * Callable from worker threads: the update is posted to the main thread and is dropped if no
	 * bar exists yet.
	 */
	public void UpdateProgress(final float Percent)
	{
		GetHandler().post( new Runnable() {
			public void run() 
			{
				if(DownloadProgressBar != null) {
					DownloadProgressBar.SetProgress(Percent);
					DownloadProgressBar.invalidate();
				}
			}
		});
	}

	/**
	 * Only hides the bar; the view stays in the hierarchy.
	 */
	public void HideProgress()
	{

		GetHandler().post( new Runnable() {
			public void run() 
			{
				if(DownloadProgressBar != null)
					DownloadProgressBar.setVisibility(View.INVISIBLE);
			}
		});
	}

    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Preferences are read first so a language change since the last pause can end the process
		// before anything else is built.
		mPrefs = getPreferences(MODE_PRIVATE);

		String oldLocale = mPrefs.getString("language", "null");
		// A stored language differing from the current one means the system language changed while
		// the game was in the background; the key is reset and System.exit ends the process, since
		// finish here only logs. The string null marks that no language is stored.
		if (!oldLocale.equals("null") && !oldLocale.equals(getResources().getConfiguration().locale.getLanguage()))
		{
			SharedPreferences.Editor ed = mPrefs.edit();
			ed.putString("language", "null");
			ed.commit();
			finish();
			System.exit(0);
		}
		else
		{
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
	 	  	bHasNewMarket = IsNewMarketInstalled();
			
			
	 	  	// The handler must exist before systemStartupCheck, which posts dialogs and the
	 	  	// network task to it.
	 	  	handler = new Handler();

			systemStartupCheck();
			// Scale 0.74 shrinks the GL buffer: a 1280x720 view renders at 947x532, and touch
			// coordinates are scaled by the same value.
			JavaCallback_SetFixedSizeScale(0.74f);

			if(USE_GOOGLE_PLAY == true)
				GooglePlayDownload();
		}
	}

	private boolean GooglePlayDecompress()
	{
		// Starts the unpack task unless unpacking is already done or a previous task has finished;
		// always returns true.
		if(mIsUnZip == false)
		{
			Log.d("UE3", "GooglePlayDecompress");
			validateXAPKZipFiles();
		}
		return true;
	}

	private boolean GooglePlayDownload()
	{
		Log.d("UE3", "USE_GOOGLE_PLAY");
		Log.d("UE3", "expansionFilesDelivered");

		boolean isDelivered = expansionFilesDelivered();


		// Files missing or of the wrong size: the downloader service is asked to start, with a
		// pending intent that reopens this activity from its notification.
		if(isDelivered == false)
		{
			Log.d("UE3", "Start Google Play Download");
			try {
				Intent launchIntent = getIntent();  
				Intent intentToLaunchThisActivityFromNotification = new Intent(this, this.getClass());  
				intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);  
				intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());  

				if (launchIntent.getCategories() != null) {  
					for (String category : launchIntent.getCategories()) {  
						intentToLaunchThisActivityFromNotification.addCategory(category);  
					}  
				}

				// Build PendingIntent used to open this activity from  
				// Notification  
				PendingIntent pendingIntent = PendingIntent.getActivity(  
						this,  
						0, intentToLaunchThisActivityFromNotification,  
						PendingIntent.FLAG_UPDATE_CURRENT);  

				// Request to start the download  

				int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, SampleDownloaderService.class);
				// Any result other than no-download-required means the service will fetch, so the
				// stub is created and the method returns; completion later arrives through
				// onDownloadStateChanged.
				if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
					Log.d("UE3", "NO_DOWNLOAD_REQUIRED");
					initializeDownloadUI();
					return true;
				}  
			} catch (PackageManager.NameNotFoundException e) {  
				Log.d("UE3", "Cannot find own package! MAYDAY!");  
				e.printStackTrace();  
			}

		}
		// Reached when the files are present, when the service needs no download, or when the
		// package lookup fails: the data counts as downloaded and the unpack runs unless the
		// marker shows it was already done.
		mIsUnZip = expansionFilesDecompressed();
		mIsDownload = true;
		GooglePlayDecompress();
		return true;  
	}

	public void RelaunchApp()
	{
		// Starts the app's launch activity again with CLEAR_TOP; any failure, including a missing
		// launch intent, is only logged.
		try
		{
			Intent ourIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
			ourIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(ourIntent);
		}
		catch (Exception e)
		{
			Log.d("UE3", "RelaunchApp: " + e.getMessage());
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		JavaCallback_RestorePurchases();
		
		// Repeats the language check from onCreate when the activity returns from the stopped
		// state.
		mPrefs = getPreferences(MODE_PRIVATE);

		String oldLocale = mPrefs.getString("language", "null");
		if (!oldLocale.equals("null") && !oldLocale.equals(getResources().getConfiguration().locale.getLanguage()))
		{
			SharedPreferences.Editor ed = mPrefs.edit();
			ed.putString("language", "null");
			ed.commit();

			finish();
			System.exit(0);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		Log.d("UE3", "onConfigurationChanged: " + newConfig);
		super.onConfigurationChanged(newConfig);
	}

	public void HaltMedia()
	{
		// A playing movie is not paused but ended through MovieError, which tells the engine it
		// finished and posts its removal; music is only paused so RestoreMedia can resume it.
		try
		{
			if (mediaPlayer != null)
			{
				MovieError();
			}
		}
		catch (Exception e)
		{
			Log.d("UE3", "Failed Pause Movie " + e.getMessage());
		}

		try
		{
			if (songPlayer != null)
			{
				songPlayer.pause();
			}		
		}
		catch (Exception e)
		{
			Log.d("UE3", "Failed HaltMusic " + e.getMessage());
		}

	}

	public void RestoreMedia()
	{
		// Each player restarts in its own try, so a failure in the movie player does not keep the
		// music from resuming.
		try
		{
			if (mediaPlayer != null)
				mediaPlayer.start();
		}
		catch (Exception e)
		{
			Log.d("UE3", "Failed Restore Movie " + e.getMessage());
		}

		try
		{

			if (songPlayer != null)
				songPlayer.start();
		}
		catch (Exception e)
		{
			Log.d("UE3", "Failed RestoreMusic " + e.getMessage());
		}
	}

	/**
	 * Guards SetInterruption so that pause and resume each run once per transition.
	 */
	private boolean paused = false;
	/**
	 * Resume needs window focus as well as an active activity; onWindowFocusChanged keeps this
	 * current.
	 */
	public boolean bWindowHasFocus = true;
	public boolean bAppActive = true;

	public void SetInterruption(boolean PauseGame)
	{
		// Pauses on the first true; resumes on the first false after a pause, and only while the
		// window has focus. Repeated calls with the same value do nothing.
		if (PauseGame && !paused)
		{
			Log.d("UE3", "1 SetInterruption: " + PauseGame);

			paused = true;

			HaltMedia();
			
			Log.d("UE3", "2 SetInterruption: " + PauseGame);

			// If the engine does not accept the pause, the process is ended.
			if (!NativeCallback_InterruptionChanged(true))
			{
				finish();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
			
			Log.d("UE3", "3 SetInterruption: " + PauseGame);

			// Saving the current language on every pause lets onCreate and onRestart notice a
			// language change made while the game was away.
			SharedPreferences.Editor ed = mPrefs.edit();
			ed.putString("language", getResources().getConfiguration().locale.getLanguage());
			ed.commit();

			Log.d("UE3", "4 SetInterruption: " + PauseGame);

			// The screen wake lock is dropped while paused.
			if (CurrentLock != null)
			{
				CurrentLock.release();
				CurrentLock = null;
			}

			Log.d("UE3", "5 SetInterruption: " + PauseGame);
			
			bSurfaceCreatedThisPass = false;
		}

		if (!PauseGame && paused && bWindowHasFocus)
		{
			Log.d("UE3", "SetInterruption 1: " + PauseGame);

			paused = false;
			// Any leftover lock is released before a new one is made, so at most one lock is held.
			if (CurrentLock != null)
			{
				CurrentLock.release();
				CurrentLock = null;
			}

			Log.d("UE3", "SetInterruption 2: " + PauseGame);

			NativeCallback_InterruptionChanged(false);

			// FULL_WAKE_LOCK keeps the screen on at full brightness while the game runs.
			CurrentLock = ((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.FULL_WAKE_LOCK, "DoNotDimScreen");
			CurrentLock.acquire();

			Log.d("UE3", "SetInterruption 3: " + PauseGame);

			RestoreMedia();

			Log.d("UE3", "SetInterruption 4: " + PauseGame);
		}
	}

	@Override 
	protected void onUserLeaveHint()
	{
		Log.d("UE3", "onUserLeaveHint");
		super.onUserLeaveHint();

		// Leaving through Home pauses the game before onPause arrives.
		SetInterruption(true);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		Log.d("UE3", "onWindowFocusChanged: " + hasFocus);
		bWindowHasFocus = hasFocus;
		// Don't start things until we've focused on our stuff
		if (hasFocus)
		{
			SetInterruption(false);

		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		Log.d("UE3", "Registering purchase observer");
	}

	@Override
	protected void onStop()
	{
		// Disconnecting the stub stops download callbacks while the activity is hidden; onResume
		// reconnects it.
		if (mDownloaderClientStub != null) {
			mDownloaderClientStub.disconnect(this);
		}
		super.onStop();
		Log.d("UE3", "Unregistering purchase observer");
	}

	@Override
	public void finish()
	{
		// Only logs and does not call the superclass, so a call to finish anywhere in this class
		// leaves the activity open.
		Log.d("UE3", "+++++++++++++++++++++++++++++++++++ FINISH!!!");
	}

	/**
	 * Holds the engine's reply to NativeCallback_SystemStats.
	 */
	private boolean bFullOpenGLReset = true;

	@Override
	protected void onPause()
	{
		Log.d("UE3", "onPause");
		super.onPause();

		// bAppActive is cleared before the engine is paused.
		bAppActive = false;
		SetInterruption(true);
	}

	@Override
	protected void onResume()
	{
		// Downloader callbacks are reconnected, the network state is refreshed for the engine,
		// then a resume is tried; it only happens if the window also has focus.
		if (mDownloaderClientStub != null) {
			mDownloaderClientStub.connect(this);
		}
		Log.d("UE3", "onResume");
		super.onResume();
		UpdateNetworkStatus();
		    
		bAppActive = true;

		SetInterruption(false);
	}

	@Override
	public void onDestroy()
	{
		System.out.println("onDestroy");
		// Clearing the stored language means a normal exit never causes the language-change exit
		// on the next start; systemCleanup then ends the process.
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putString("language", "null");
		ed.commit();

		super.onDestroy();

		systemCleanup();
	}

	public void JavaCallback_KillProcess()
	{
		// Called by the engine to end the process at once, without further lifecycle callbacks.
		Log.d("UE3", "+++++++++++++++++++++++++++++++++++ KillProcess!!!");
		android.os.Process.killProcess(android.os.Process.myPid());
	} 
	
	public void JavaCallback_ShaderError()
	{
		// Called on an engine thread: any movie is stopped, the dialog is posted to the main
		// thread, and this thread then sleeps in one-second steps until a button is pressed. Both
		// buttons kill the process; yes also deletes the unpack marker so the next start unpacks
		// the data again.
		StopVideo();
		mIsPopupClosed = false;

		handler.post(new Runnable()
		{
			public void run()
			{
				new AlertDialog.Builder(UE3JavaApp.this).setMessage(
						"There is insufficient video memory available to run the game.\nPlease close all open applications or reboot your device.\n\nIf the problem persists, please delete the application and reinstall.\nWould you like to reinstall?")
						.setPositiveButton("Yes",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										File file = new File("/sdcard/Android/data/com.Dorvalio.NC.Android.RenaissanceBlood/success.txt");
										file.delete();

										Log.d("UE3", "+++++++++++++++++++++++++++++++++++ YES : JavaCallback_ShaderError!!!");
										dialog.dismiss();

										finish();
										mIsPopupClosed = true;
										android.os.Process.killProcess(android.os.Process.myPid());

									}
								})
						.setNegativeButton("No", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								
								Log.d("UE3", "+++++++++++++++++++++++++++++++++++ NO : JavaCallback_ShaderError!!!");
								dialog.dismiss();
								finish();

								mIsPopupClosed = true;
								android.os.Process.killProcess(android.os.Process.myPid());
								
							}
						})
						.setCancelable(false)
						.show();

			}
		});

		while(!mIsPopupClosed )
		{
			Log.d("UE3", "Wait ShderError");
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void JavaCallback_RankingPopup()
	{
		// Unlike the other popups this one does not block; yes opens the app's store page, and
		// both buttons call finish, which only logs.
		StopVideo();
		mIsPopupClosed = false;

		handler.post(new Runnable()
		{
			public void run()
			{
				ImageView v = new ImageView(UE3JavaApp.this);
		        v.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.rankingstar));
				new AlertDialog.Builder(UE3JavaApp.this).setMessage(
						"Please rate Renaissance Blood\nYour five stars will be made game more interesting.\n")
						.setPositiveButton("Yes",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										Uri uri = Uri.parse("market://details?id=com.Dorvalio.NC.THD.RenaissanceBlood");
										Intent it = new Intent(Intent.ACTION_VIEW, uri);
										startActivity(it);

										Log.d("UE3", "+++++++++++++++++++++++++++++++++++ YES : JavaCallback_RankingPopup!!!");
										dialog.dismiss();
										finish();

										mIsPopupClosed = true;
									}
								})
						.setNegativeButton("No", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Log.d("UE3", "+++++++++++++++++++++++++++++++++++ NO : JavaCallback_RankingPopup!!!");
								dialog.dismiss();
								finish();

								mIsPopupClosed = true;								
							}
						})
						.setCancelable(false)
						.setView(v)
						.show();

			}
		});
	}

	public void JavaCallback_AlteredPopup()
	{
		// Blocks the calling engine thread until Yes is pressed; the button only calls finish,
		// which logs, and sets the flag, so the caller then continues.
		StopVideo();
		mIsPopupClosed = false;

		handler.post(new Runnable()
		{
			public void run()
			{
				new AlertDialog.Builder(UE3JavaApp.this).setMessage("The program can't start due to corrupted files.")
						.setPositiveButton("Yes",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										finish();
										mIsPopupClosed = true;
									}
								})
						.setCancelable(false)
						.show();

			}
		});

		while(!mIsPopupClosed )
		{
			Log.d("UE3", "Wait altered");
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * EGL values not defined in EGL10, used in the config and context attribute lists of
	 * JavaCallback_InitEGL.
	 */
	private static final int EGL_OPENGL_ES2_BIT = 4;

	private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;


	private static final int EGL_RENDERABLE_TYPE = 0x3040;

	/**
	 * Last scale given to JavaCallback_SetFixedSizeScale; touch coordinates are multiplied by it
	 * so they match the smaller render buffer.
	 */
	private float GScreenScalePercent = 1.0f;

	/**
	 * Handshake for WouldYouLikeToDownloadMessageBox: the button and cancel listeners set
	 * bDialogCompleted and bDialogPositive while the asking thread polls.
	 */
	public boolean bDialogOpen;
	public boolean bDialogCompleted;
	public boolean bDialogPositive;
	/**
	 * Rewritten once a second by UpdateNetworkStatus; chooses between the two download question
	 * texts.
	 */
	public boolean bIsOnWifi = false;
	public boolean bIsFullyConnected = false;

	public boolean bIsOnline = false;

	/**
	 * Built in systemInit and posted only by the file-check thread after content is installed;
	 * running it starts the engine.
	 */
	private Runnable initRunnable = null;
	private Runnable painter = null;

	/**
	 * EGL state made by JavaCallback_InitEGL and createEGLSurface and cleared by cleanupEGL; a
	 * null eglContext is what makes surfaceCreated ask the engine to set EGL up again.
	 */
	private EGL10 egl = null;
	private GL11 gl = null;
	private EGLSurface eglSurface = null;
	private EGLDisplay eglDisplay = null;
	private EGLContext eglContext = null;
	private EGLConfig eglConfig = null;

	// non-linear depth encoding
	private static final int EGL_DEPTH_ENCODING_NV = 0x30e2;
	private static final int EGL_DEPTH_ENCODING_NONE_NV = 0;
	private static final int EGL_DEPTH_ENCODING_NONLINEAR_NV = 0x30e3;

	/**
	 * Created in systemInit; all sound callbacks use it, so they require systemInit to have run.
	 */
	private SoundPool GSoundPool = null;

	private float GlobalMusicVolume = 1.0f;

	/**
	 * Handle of the last movie preparation thread; StartVideo joins it before creating a new
	 * player.
	 */
	private Thread MoviePrepareThread = null;
	private MediaPlayer mediaPlayer = null;
	private MediaPlayer songPlayer = null;

	private SurfaceView videoView = null;

	private boolean bIsMoviePlaying = false;
	private int surfaceWidth = 0;
	private int surfaceHeight = 0;
	/**
	 * Failed swaps in a row; reset by any successful swap.
	 */
	private int SwapBufferFailureCount = 0;

	private int previousKey = -1;
	private boolean previousKeyDown = false;

	/**
	 * Overlay input box; non-null only while shown, and bKeyboardOpen routes touches and the Enter
	 * key to it.
	 */
	private LinearLayout KeyboardTextLayout = null;
	private EditText KeyboardText = null;
	private boolean bKeyboardOpen = false;

	private ImageView SplashScreen = null;
	private ImageView InstallSplashScreen = null;

	private Runnable UpdateNetworkTask = null;

	/**
	 * Screen wake lock, acquired in systemInit and on resume, released on pause.
	 */
	private PowerManager.WakeLock CurrentLock = null;

	private SurfaceView PrimaryGPUView = null;
	/**
	 * Status text over the game, created in CheckFileIntegrity and removed by StartSystem before
	 * the engine starts; the downloader callbacks check it for null.
	 */
	private TextView Progress=null;

	private TextView LicenseChecking = null;

	/**
	 * Set when initRunnable runs, so systemCleanup calls the engine's cleanup only if init was
	 * attempted.
	 */
	private boolean ranInit = false;

	public native boolean NativeCallback_InputEvent(int eventType, int x, int y, int FingerIndex, long Seconds);// Adjusted x/y
	public native boolean NativeCallback_KeyEvent(int DownIndex, int KeyCode, int UnicodeChar, KeyEvent event);
	public native boolean NativeCallback_KeyboardEvent(int DownIndex, int KeyCode, int UnicodeChar, long Seconds);
	public native void NativeCallback_KeyboardFinished(String TypedString);

	public native boolean NativeCallback_PadAxisEvent(int PadIndex, int AxisIndex, int sampleIndex, float Value, long Seconds);
	public native boolean NativeCallback_PadButtonEvent(int PadIndex, int DownIndex, int ButtonIndex, long Seconds);
	public native boolean NativeCallback_PadMouseEvent(int DeviceID, int PadIndex, float X, float Y, long Seconds);

	/**
	 * Takes the surface size, the screen diagonal in inches, a portrait flag, the AssetManager
	 * passed as binaryPath, and whether a crash marker was found.
	 */
	public native boolean NativeCallback_Init(int width, int height, float ScreenDiagonal, boolean Portrait, Object binaryPath, boolean CrashDetected);
	public native boolean NativeCallback_InitEGLCallback();
	public native void NativeCallback_PostInitUpdate(int width, int height);
	public native void NativeCallback_Render(int width, int height);
	public native void NativeCallback_LanguageSet(String LanguageText);
	public native String NativeCallback_GetGraphicsPath();

	// Means GamePaused (true = paused)
	public native boolean NativeCallback_InterruptionChanged(boolean InterruptionState);

	// Called just before our process is killed.
	public native void NativeCallback_Cleanup();
	public native boolean NativeCallback_SystemCheck();
	public native boolean NativeCallback_SystemStats(long MemAvailable, int NumCPUCores);

	public native void NativeCallback_StopMovie(String MovieName); // Means a movie has stopped
	public native void NativeCallback_MovieFinished(); // The movie finished or failed.

	public native void NativeCallback_NetworkUpdate(boolean OnWifi, boolean FullyConnected);
	public native void NativeCallback_ContentPurchased(String PurchaseID);

	public native boolean NativeCallback_SetDeviceHash(int DeviceHash);

	private boolean bUseAndroidDesignatedStorage = false;
	/**
	 * Root of external storage with a trailing slash; UE3ExternalStoragePath appends ContentPath
	 * and a slash, and every movie, song, sound and crash marker path is built on it.
	 */
	private String ExternalStoragePath = "";
	private String UE3ExternalStoragePath = "";

	private boolean mCancelValidation = false;
	/**
	 * A video name passes from TempVideoName to PlayVideoName when its view is set up, and to
	 * StopVideoName when stopping, which is the name reported to the engine.
	 */
	private String PlayVideoName = "Default";
	private String StopVideoName = "";
	private String TempVideoName = "";
	private boolean bHasNewMarket = false;

	private View.OnClickListener mKeyboardAccepted = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v){
			NativeCallback_KeyboardFinished(KeyboardText.getText().toString());
			JavaCallback_HideKeyBoard();
		}
	};

	private View.OnClickListener mKeyboardCancel = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v){
			JavaCallback_HideKeyBoard();
		}
	};

	public boolean systemStartupCheck()
	{
		// Reports memory and core count to the engine, settles the content path, and then runs
		// systemInit directly or, on small devices, only after the user acknowledges a warning.
		Log.d("UE3", "PackageName: " + getPackageName());

		ActivityManager activityManager = (ActivityManager)this.getSystemService(ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(mInfo);

		Log.d("UE3", " minfo.availMem " + mInfo.availMem);
		Log.d("UE3", " minfo.lowMemory " + mInfo.lowMemory);
		Log.d("UE3", " minfo.threshold " + mInfo.threshold);

		// The engine's reply is kept in bFullOpenGLReset.
		bFullOpenGLReset = NativeCallback_SystemStats(mInfo.availMem, Runtime.getRuntime().availableProcessors());

		try
		{
			// Only the first line of the SDPath.txt asset replaces ContentPath; a missing asset
			// keeps the default.
			InputStream PathStream = getAssets().open("SDPath.txt");
			ContentPath = ReadFileServingPath(PathStream, ContentPath);
			PathStream.close();
		}catch(IOException e)
		{
			Log.e("UE3", "Could not load '" + e.getMessage() + "'!");
		}

		Log.e("UE3", "Android build version: " + Integer.parseInt(Build.VERSION.SDK));

		// The content path must be settled above before this storage path is built.
		ExternalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";

		UE3ExternalStoragePath = ExternalStoragePath + ContentPath + "/";
		Log.d("UE3", "Storage Path: " + UE3ExternalStoragePath);

		// Read the total memory from meminfo
		File MemInfoFile = new File("proc/meminfo");

		// 512 MB is assumed when meminfo cannot be read.
		int TotalMemory = 512;
		if (MemInfoFile.exists())
		{
			String MemInfoString = ReadMemFileToString(MemInfoFile);
			Log.d("UE3", MemInfoString);
			String delims = "[ ]+";
			// The MemTotal line splits on runs of spaces into name, kilobytes and unit: "MemTotal:
			// 1048576 kB" gives 1048576 / 1024 = 1024 MB; any other token count keeps the default.
			String[] tokens = MemInfoString.split(delims);

			if(tokens.length == 3)
				TotalMemory = Integer.parseInt(tokens[1]) / 1024;
		}
		else
		{
			Log.d("UE3", "no Proc Meminfo");
		}

		Log.d("UE3", " TotalMemory " + TotalMemory);

		// Under 267 MB the warning is posted first and systemInit, with its scale, waits for Ok;
		// otherwise systemInit runs at once.
		if( TotalMemory < 267)
		{
			final Activity app = this;
			handler.post( new Runnable()
			{
				public void run()
				{
					new AlertDialog.Builder(app).setMessage(getString(R.string.MemNotEnough))
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							systemInit();
							JavaCallback_SetFixedSizeScale(GScreenScalePercent);
						}
					})
					.setCancelable(false)
					.show(); 
				}
			});
		}
		else
		{
			systemInit();
		}

		return true;
	}

	boolean CheckStartupCrash()
	{
		// A crash marker left by WriteCrash is consumed: it is deleted here and reported once to
		// NativeCallback_Init.
		String CrashPath = UE3ExternalStoragePath + CrashFile;
		File CrashFile = new File(CrashPath);

		if(CrashFile.exists())
		{
			Log.d("UE3", "Detected Crash File");
			CrashFile.delete();
			return true;
		}

		return false;
	}

	private String CrashFile = ".crash";

	void WriteCrash()
	{
		// Written just before the process is killed after EGL failures; only the file's existence
		// matters and any write error is ignored.
		Log.d("UE3", "Writting Crash File");

		try
		{
			String CrashPath = UE3ExternalStoragePath + CrashFile;
			File WritingFile = new File(CrashPath);
			OutputStream WritingFileOut = new FileOutputStream(WritingFile);
			WritingFileOut.write(1);
			WritingFileOut.close();
		}
		catch (Exception e)
		{

		}
	}

	public boolean systemInit()
	{
		// initialize the start up stuff
		GSoundPool = new SoundPool(6, AudioManager.STREAM_MUSIC, 0);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Screen size in inches from pixels and dpi: 1280 px at 320 xdpi is 4.0 in and 720 px at
		// 320 ydpi is 2.25 in, giving a diagonal of about 4.59 in.
		float ScreenWidthInches = (1.0f/metrics.xdpi)*metrics.widthPixels;
		float ScreenHeightInches = (1.0f/metrics.ydpi)*metrics.heightPixels;

		float ScreenDiagonal = (float)Math.sqrt((float)Math.pow(ScreenWidthInches, 2.0) + (float)Math.pow(ScreenHeightInches, 2.0));

		Log.d("UE3", "Screen Size(Inches) X: " + ScreenWidthInches + " Y: " + ScreenHeightInches + " Diag: " + ScreenDiagonal);

		// Raw display size until surfaceChanged replaces it with the surface's own, longer side
		// first.
		surfaceWidth = metrics.widthPixels;
		surfaceHeight = metrics.heightPixels;

		Log.d("UE3", "FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT true");

		boolean bCrashDetected = CheckStartupCrash();

		final Activity app = this;

		// Runs on the main thread when posted; a false return from the engine only shows an error
		// whose Ok does nothing.
		initRunnable = new Runnable()
		{
			public void run()
			{
				// int width, int height, float ScreenDiagonal, boolean Portrait, Object binaryPath, boolean CrashDetected
				ranInit = true;

				if (!NativeCallback_Init(surfaceWidth, surfaceHeight, ScreenDiagonal, true, getAssets(), bCrashDetected))
				{
					handler.post( new Runnable()
					{
						public void run()
						{
							new AlertDialog.Builder(app).setMessage(getString(R.string.Init_Failed)).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {

								}
							})
							.setCancelable(false)
							.show();
						}
					});
				}
			}
		};

		PrimaryGPUView = new SurfaceView(this);

		SurfaceHolder PrimaryGPUHolder = PrimaryGPUView.getHolder();
		PrimaryGPUHolder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
		PrimaryGPUHolder.addCallback(new SurfaceHolder.Callback() {

			public void surfaceCreated(SurfaceHolder holder) {
				Log.d("UE3", "in surfaceCreated");
				System.out.println("in surfaceCreated");
				bSurfaceCreatedThisPass = true;
				holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
                // appLocalValues is rebuilt on every surface creation, so values set through
                // JavaCallback_SetAppLocalValue are replaced after a surface loss.
                appLocalValues = new HashMap<String, String>();
                appLocalValues.put("STORAGE_ROOT", ExternalStoragePath);
                appLocalValues.put("BASE_DIR", ContentPath);
                String localIp = getLocalIpAddress();
                System.out.println("Local Ip: " + localIp);
                if (localIp == null)
                {
                    System.out.println("Setting ip to empty string");
                    appLocalValues.put("LOCAL_IP", "");
                }
                else {
                    appLocalValues.put("LOCAL_IP", localIp);
                }

				// The engine is asked to set up EGL only when no context exists: at first creation
				// and after surfaceDestroyed has run cleanupEGL.
				boolean eglInitialized = true;
				if(eglContext == null)
				{
				    System.out.println("calling initEGLCallback");
					eglInitialized = NativeCallback_InitEGLCallback();
					System.out.println("initEGLCallback returned " + eglInitialized);
				}

				if(eglInitialized) eglInitialized = createEGLSurface(holder);

				// On later creations the game is resumed.
				if(bFirstSurfaceCreated == true)
				{
					SetInterruption(false);
					NativeCallback_InterruptionChanged(false);
				}

				// The first creation posts CheckFileIntegrity, and only if EGL came up; the flag
				// is set either way, so later creations never post it.
				if (bFirstSurfaceCreated == false)
				{
					bFirstSurfaceCreated = true;

					if(eglInitialized)
					{
						handler.post( new Runnable()
						{
							public void run()
							{
								CheckFileIntegrity();
							}
						});
					}
				}
			}

			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
			{
				System.out.println("Surface changed: " + width + ", " + height);
				Log.d("UE3", "Surface changed: " + width + ", " + height);
				// Width always gets the longer side: a 720x1280 change is stored and reported as
				// 1280x720.
				UE3JavaApp.this.surfaceWidth = width > height ? width : height;
				UE3JavaApp.this.surfaceHeight = width > height ? height : width;
				NativeCallback_PostInitUpdate(UE3JavaApp.this.surfaceWidth, UE3JavaApp.this.surfaceHeight);
			}

			public void surfaceDestroyed(SurfaceHolder holder)
			{
				System.out.println("Surface surfaceDestroyed");
				Log.d("UE3", "Surface surfaceDestroyed");
				// Losing the surface pauses the game and tears down all of EGL, including the
				// context.
				SetInterruption(true);
				cleanupEGL();
			}
		});
		setContentView(PrimaryGPUView);

		UpdateNetworkTask = new Runnable() {

			public void run() {
				// We ask for our network status on a regular basis (once a second)
				UpdateNetworkStatus();
				// The task reposts itself, so it keeps running for the life of the process.
				handler.postDelayed(this, 1000);
			}
		};

		handler.post(UpdateNetworkTask);

		// The wake lock is taken only after the view and tasks are set up.
		CurrentLock = ((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.FULL_WAKE_LOCK, "ScreenUp");

		CurrentLock.acquire();

		return true;
	}

	public void StartVideo(String FullPath)
	{
		// Called on the engine thread. The previous movie's teardown is posted first, so on the
		// main thread it runs before the new view is added.
		StopVideo();
		bIsMoviePlaying = true;

		final String triggeredMoviePath = FullPath;
		final File VideoFile = new File(UE3ExternalStoragePath + triggeredMoviePath);

		// If the movie is neither under the content path nor in the assets, the engine is told it
		// finished and nothing is shown.
		if(VideoFile.exists() == false)
		{
			try 
			{
				AssetManager assetManager = getAssets();
				AssetFileDescriptor assetFD = assetManager.openFd(triggeredMoviePath);
				// Opening the asset only proves it exists; the descriptor is opened again when the
				// player gets its data.
				assetFD.close();
			}
			catch (Exception e1) 
			{
				Log.d("UE3", "EXCEPTION - Failed to find video!!! " + (UE3ExternalStoragePath + triggeredMoviePath));
				NativeCallback_MovieFinished();
				return;
			}
		}

		// Waits for any earlier preparation thread to finish before a new player can be made.
		if (MoviePrepareThread != null)
		{
			try 
			{
				MoviePrepareThread.join();
			}
			catch (Exception e1) 
			{
				Log.d("UE3", "EXCEPTION - Couldnt join movie thread!!!");
			}
			MoviePrepareThread = null;
		}

		final UE3JavaApp app = this;

		handler.post(new Runnable()
		{
			public void run()
			{
				videoView= new SurfaceView(app);
				// The video surface is placed above the GL view.
				videoView.setZOrderOnTop(true);
				SurfaceHolder videoHolder = videoView.getHolder();
				videoHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
				videoHolder.addCallback(new SurfaceHolder.Callback()
				{
					public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height)
					{
						Log.d("UE3", "StartVideo.surfaceChanged called");
					}

					public void surfaceDestroyed(SurfaceHolder surfaceHolder)
					{
						Log.d("UE3", "StartVideo.surfaceDestroyed called");
					}

					public void surfaceCreated(SurfaceHolder surfaceHolder)
					{
						Log.d("UE3", "StartVideo.surfaceCreated called");
						// Only the current view's own surface starts playback, and only while no
						// player exists; a callback from an older view is ignored.
						if ((videoView != null) && (mediaPlayer == null) && (surfaceHolder == videoView.getHolder()))
						{
							try
							{
								mediaPlayer = new MediaPlayer();
								mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
								mediaPlayer.reset();

								String SDCardPath = UE3ExternalStoragePath + triggeredMoviePath;
								File SDCardFile = new File(SDCardPath);

								// A file under the content path wins over the asset of the same
								// name.
								if(SDCardFile.exists())
								{
									mediaPlayer.setDataSource(SDCardPath);
									Log.d("UE3", "Starting video(from Storage): " + SDCardPath);
								}
								else
								{
									AssetManager assetManager = getAssets();
									String AssetPath = triggeredMoviePath;

									try 
									{
										AssetFileDescriptor assetFD = assetManager.openFd(AssetPath);
										mediaPlayer.setDataSource(assetFD.getFileDescriptor(), assetFD.getStartOffset(), assetFD.getLength());
										assetFD.close();

										Log.d("UE3", "Starting video(from Assets): " + AssetPath);
									}
									catch (Exception e) 
									{
										Log.d("UE3", "EXCEPTION - Failed Finding video in scard & assets: " + AssetPath);
									}
								}

								mediaPlayer.setDisplay(surfaceHolder);
								mediaPlayer.setOnCompletionListener(app);
								// The player is handed to MoviePreparationThread on a new thread,
								// whose handle StartVideo joins on the next call.
								MoviePrepareThread = new Thread(new MoviePreparationThread(mediaPlayer, app), "MoviePrepareThread");
								MoviePrepareThread.start();
							}
							catch (Exception e)
							{
								MovieError();
								Log.d("UE3", "EXCEPTION - Couldn't start video: " + triggeredMoviePath);
							}
						}
					}
				});
				app.addContentView(videoView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

				Log.d("UE3", "Video triggered: " + triggeredMoviePath);
				
				// The name given by JavaCallback_StartVideo becomes the playing name only once the
				// view is in place.
				PlayVideoName = TempVideoName;
			}
		});
	}

	public Handler GetHandler()
	{
		return handler;
	}

	@Override
	public void MovieError()
	{
		// Used for errors and skips: the engine hears that the movie finished before the teardown
		// is posted.
		NativeCallback_MovieFinished();
		StopVideo();
	}

	private void StopVideo()
	{
		// Callable from any thread: the names and bIsMoviePlaying change at once, while player
		// release and view removal are posted. NativeCallback_StopMovie is sent only when a player
		// existed.
		Log.d("UE3", "StopVideo!!!!!!!!!!!! " + StopVideoName + " " + PlayVideoName);
		StopVideoName = PlayVideoName;
		
		bIsMoviePlaying = false;
		
		handler.post(new Runnable()
		{
			public void run()
			{
				Log.d("UE3", "StopVideo called");

				if (mediaPlayer != null)
				{
					Log.d("UE3", "Stopping video");
					mediaPlayer.stop();
					mediaPlayer.release();
					mediaPlayer = null;

					Log.d("UE3", "handler.post(new Runnable() bIsMoviePlaying " + bIsMoviePlaying );
					NativeCallback_StopMovie(StopVideoName);						
					PlayVideoName = "";
				}

				if (videoView != null)
				{
					ViewGroup viewGroup = (ViewGroup)videoView.getParent();
					viewGroup.removeView(videoView);
					videoView = null;
				}
			}
		});
	}

	public void onCompletion(MediaPlayer mp)
	{
		Log.d("UE3", "onCompletion called");
		// Natural completion follows the same order as MovieError: engine first, then teardown.
		NativeCallback_MovieFinished();
		StopVideo();
	}

	/////////////////////////////////////////////
	// BEGIN CALLBACKS
	/////////////////////////////////////////////
	public void JavaCallback_StartVideo(String VideoName)
	{
		// Names map to Movies/<name>.m4v, looked up under the content path first and then in the
		// assets; "Default" plays Movies/Default.m4v.
		HideProgress();
		TempVideoName = VideoName;

		Log.d("UE3", "JavaCallback_StartVideo: " + VideoName + ".m4v");
		StartVideo("Movies/" + VideoName + ".m4v");
	}

	public void JavaCallback_StopVideo()
	{
		Log.d("UE3", "JavaCallback_StopLoadingScreen");
		StopVideo();
	}

	public void JavaCallback_ShowAds() {
		Log.d("UE3", "JavaCallback_ShowAds");
	}

	public  void JavaCallback_HideAds() {
		Log.d("UE3", "JavaCallback_HideAds");
	}

	/**
	 * Billing is reported as unsupported and the purchase and restore hooks do nothing.
	 */
	public boolean JavaCallback_IsInAppBillingSupported() {
		return false;
	}

	public void JavaCallback_RequestPurchase(String purchaseID) {
	}

	public void JavaCallback_RestorePurchases() {
	}

	private boolean IsNewMarketInstalled() 
	{
		// Parses the store app's versionName as major.minor: 3.1.5 gives true, 2.2 false, 2.3
		// true; a missing app or a non-numeric part gives false.
		boolean result = false;
		 
		PackageManager pm = getPackageManager();
		 
		try {
			PackageInfo pinfo = pm.getPackageInfo("com.android.vending", 0);
			final String versionStr = pinfo.versionName;
		 
			final String[] tokens = versionStr.split("\\.");
		 
			if (tokens.length >= 2) {
				final int major = Integer.parseInt(tokens[0]);
				final int minor = Integer.parseInt(tokens[1]);
		         
				if (major > 2 || (major == 2 && minor >= 3)) {
					result = true;
				}
			}
		} catch (Exception e) {
			Log.d("UE3", "Couldn't find market on the phone...");
		}
		 
		return result;
	}

	public boolean JavaCallback_IsMoviePlaying(){
		return bIsMoviePlaying;
	}

	public void JavaCallback_ShowWebPage(final String theURL) // Does not modify the content url (assumes you know what you are doing)
	{
		GetHandler().post( new Runnable() {
			public void run() 
			{
				Uri uri = Uri.parse(theURL);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
	}

	public void GoToOurApp()
	{
		// Opens the store page for this app's own package name.
		GetHandler().post( new Runnable() {
			public void run() 
			{
				Uri uri = Uri.parse("market://details?id=" + getPackageName());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
	}

	public void JavaCallback_ShowKeyBoard(String InputText, float posX, float posY, float sizeX, float sizeY)
	{
		// Positions an input box from engine coordinates: y moves up 5 px and sizeY grows by 10.
		// With posY 100 and sizeY 140 the box starts at 95 and is 55 px tall; on a 720 px surface
		// the bottom padding is 720 - 150 - 120 = 450.
		Log.d("UE3", "JavaCallback_ShowKeyBoard");
        
		final String FinalText = InputText;
		final int FinalPosX = (int)posX;
		final int FinalPosY = (int)posY - 5;
		final int FinalSizeX = (int)sizeX;
		final int FinalSizeY = (int)sizeY + 10;
		final UE3JavaApp app = this;

		handler.post( new Runnable() {
			public void run() 
			{
				// A call while the box is already open only marks it open again; the text is not
				// replaced.
				if (KeyboardTextLayout == null)
				{

					KeyboardTextLayout = new LinearLayout(app);
					KeyboardTextLayout.setOrientation(LinearLayout.VERTICAL);

					KeyboardText = new EditText(app);
					KeyboardText.setHeight(FinalSizeY - FinalPosY);
					KeyboardText.setText(FinalText);
					KeyboardText.setRawInputType(InputType.TYPE_CLASS_TEXT);
					KeyboardTextLayout.addView(KeyboardText, 0);

					int bottomPadding = surfaceHeight - FinalSizeY - 120;

					KeyboardTextLayout.setPadding(FinalPosX - 10, FinalPosY, 0, bottomPadding);

					app.addContentView(KeyboardTextLayout, new ViewGroup.LayoutParams(FinalSizeX, ViewGroup.LayoutParams.FILL_PARENT));
					KeyboardText.requestFocus();
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					// SHOW_FORCED raises the soft keyboard even without a user tap.
					imm.showSoftInput(KeyboardText, InputMethodManager.SHOW_FORCED);
				}

				bKeyboardOpen = true;
			}
		});
	}

	public void JavaCallback_HideKeyBoard()
	{
		// The IME is hidden before the layout is removed, since the window token comes from the
		// text box.
		Log.d("UE3", "JavaCallback_HideKeyBoard");

		handler.post( new Runnable() {
			public void run() 
			{
				if (KeyboardTextLayout != null)
				{
					InputMethodManager mgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(KeyboardText.getWindowToken(), 0);

					ViewGroup viewGroup = (ViewGroup)KeyboardTextLayout.getParent();
					viewGroup.removeView(KeyboardTextLayout);
					KeyboardTextLayout = null;
					KeyboardText = null;
				}
				bKeyboardOpen = false;
			}
		});
	}

	public void JavaCallback_ShowCloseDialog(final String dialogText, final String yesString, final String noString)
	{
		// Yes kills the process at once; No only closes the dialog.
		Log.d("UE3", "JavaCallback_ShowCloseDialog");

		final UE3JavaApp app = this;

		handler.post( new Runnable() {
			public void run() 
			{
				final AlertDialog.Builder builder = new AlertDialog.Builder(app);
				builder.setMessage(dialogText)
				.setCancelable(false)
				.setPositiveButton(yesString, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				})
				.setNegativeButton(noString, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				builder.show();
			}
		});
	}

	/////////////////////////////////////////////
	// END CALLBACKS
	/////////////////////////////////////////////

	public String getLocalIpAddress() {
		// Returns the first non-loopback address of the first interface that has one, IPv4 or
		// IPv6, or null when none exists or the listing fails.
		try {
			for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = (NetworkInterface)en.nextElement();
				for (Enumeration enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
						InetAddress inetAddress = (InetAddress)enumIpAddr.nextElement();
						if (!inetAddress.isLoopbackAddress()) {

							return inetAddress.getHostAddress();
						}
				}
			}
		} catch (SocketException ex) {
				System.out.println(ex.toString());
		}
		return null;
	}

	public boolean JavaCallback_SwapBuffers()
	{
		return swapBuffers();
	}

	public boolean swapBuffers()
	{
		// A failed swap or a missing surface counts toward a limit: with the check before the
		// increment, the twelfth failure in a row writes the crash marker and kills the process. A
		// lost context does so at once.
		boolean ret = false;

		if (eglSurface == null || !egl.eglSwapBuffers(eglDisplay, eglSurface))
		{
			if(SwapBufferFailureCount > 10)
			{
				WriteCrash();
				android.os.Process.killProcess(android.os.Process.myPid());
			}

			SwapBufferFailureCount++;

			if(eglSurface == null)
				System.out.println("swapBuffers: eglSurface is NULL");
			else
			{
				// reading the error clears it: it is read once
				int SwapError = egl.eglGetError();
				System.out.println("swapBuffers: eglSwapBuffers err: " + SwapError);

				if (SwapError == EGL11.EGL_CONTEXT_LOST)
				{
					System.out.println("swapBuffers: EGL11.EGL_CONTEXT_LOST err: " + SwapError);

					WriteCrash();

					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}
		}
		else
		{
			// only failures in a row count
			SwapBufferFailureCount = 0;
			ret = true;
		}

		return ret;
	}

	public boolean JavaCallback_MakeCurrent()
	{
		return makeCurrent();
	}

	public boolean makeCurrent()
	{
		// Needs both a context and a surface; a lost context writes the crash marker and ends the
		// process, other errors only return false.
		boolean ret = false;

		if (eglContext == null)
		{
			System.out.println("eglContext is NULL");
		}
		else if(eglSurface == null)
		{
			System.out.println("eglSurface is NULL");
		}
		else if (!egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext))
		{
			// reading the error clears it: it is read once
			int MakeCurrentError = egl.eglGetError();
			System.out.println("eglMakeCurrent err: " + MakeCurrentError);

			if (MakeCurrentError == EGL11.EGL_CONTEXT_LOST)
			{
				System.out.println("EGL11.EGL_CONTEXT_LOST err: " + MakeCurrentError);

				WriteCrash();

				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}
		else
		{
			System.out.println("eglMakeCurrent succeeded");
			ret = true;
		}

		return ret;
	}

	public boolean JavaCallback_UnmakeCurrent()
	{
		return unMakeCurrent();
	}

	public boolean unMakeCurrent()
	{
		// Detaches any context and surface from the calling thread so another thread can make them
		// current; egl must already be set by JavaCallback_InitEGL.
		boolean ret = true;

		if (!egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT))
		{
			System.out.println("egl(Un)MakeCurrent err: " + egl.eglGetError());
			ret = false;
		}
		else
		{
			System.out.println("eglMakeCurrent null succeeded");
			ret = true;
		}

		return ret;
	}

	public RawData loadFile(String filename)
	{
		// Tries /data/<filename> first and falls back to the assets; the length is taken from
		// available() before one read into an array of that size.
		RawData ret = new RawData();

		InputStream is = null;
		try
		{
			try
			{
				is = new FileInputStream("/data/" + filename);
			}
			catch (Exception e)
			{
				is = getAssets().open(filename);
			}

			int size = is.available();
			ret.length = size;
			ret.data = new byte[size];
			is.read(ret.data);
		}
		catch (IOException e)
		{
			// the file could not be read; an empty result is returned
		}
		finally
		{
			if (null != is)
			{
				try
				{
					is.close();
				}
				catch (Exception e)
				{
					// ignore
				}
			}
		}
		return ret;
	}

	/**
	 * Defaults describe an RGB565 buffer with 16-bit depth and no alpha, stencil or multisampling;
	 * validConfig is 1 only on a config that JavaCallback_InitEGL actually chose.
	 */
	public class EGLConfigParms
	{
		public EGLConfigParms()
		{       
		}

		public EGLConfigParms(EGLConfigParms Parms)
		{
			validConfig = Parms.validConfig;
			sampleBuffers = Parms.sampleBuffers;
			redSize = Parms.redSize;
			greenSize = Parms.greenSize;
			blueSize = Parms.blueSize;
			alphaSize = Parms.alphaSize;
			depthSize = Parms.depthSize;
			stencilSize = Parms.stencilSize;
		}
		public int validConfig = 0;
		public int sampleBuffers = 0;
		public int redSize = 5;
		public int greenSize = 6;
		public int blueSize = 5;
		public int alphaSize = 0;
		public int stencilSize = 0;
		public int depthSize = 16;

	}

	public EGLConfigParms JavaCallback_InitEGL(EGLConfigParms RequestedConfig)
	{
		// Initializes the default display, lists up to 20 configs meeting the minimum attributes,
		// scores each against RequestedConfig, keeps the lowest score and creates an ES2 context
		// for it. Every early return leaves validConfig at 0, marking that no context was made.
		EGLConfigParms SelectedConfig = new EGLConfigParms(RequestedConfig);
		SelectedConfig.validConfig = 0;
		int[] contextAttrs = new int[]
				{
				EGL_CONTEXT_CLIENT_VERSION, 2,
				EGL10.EGL_NONE
				};

		egl = (EGL10)EGLContext.getEGL();
		// Clears any pending error so the logged codes belong to the calls that follow.
		egl.eglGetError();

		eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

		Log.d("UE3", "eglDisplay: " + eglDisplay + ", err: " + egl.eglGetError());

		int[] version = new int[2];
		boolean ret = egl.eglInitialize(eglDisplay, version);
		Log.d("UE3", "EglInitialize returned: " + ret);
		if (!ret)
		{
			return SelectedConfig;
		}
		int eglErr = egl.eglGetError();
		if (eglErr != EGL10.EGL_SUCCESS)
		{
			return SelectedConfig;
		}

		Log.d("UE3", "eglInitialize err: " + eglErr);

		String extensions = " " + egl.eglQueryString(eglDisplay, EGL10.EGL_EXTENSIONS) + " ";
		Log.d("UE3", "egl extensions: " + extensions);

		// Minimum attributes for eglChooseConfig; the EGL_NONE after TRANSPARENT_TYPE is that
		// attribute's value, and only the final EGL_NONE ends the list.
		int[] configAttrs = new int[]
		{EGL10.EGL_SAMPLE_BUFFERS,
				0,
				EGL10.EGL_RED_SIZE,
				5,
				EGL10.EGL_GREEN_SIZE,
				6,
				EGL10.EGL_BLUE_SIZE,
				5,
				EGL10.EGL_ALPHA_SIZE,
				0,
				EGL10.EGL_STENCIL_SIZE,
				0,
				EGL10.EGL_DEPTH_SIZE,
				16,
				EGL10.EGL_BUFFER_SIZE,
				0,
				EGL10.EGL_TRANSPARENT_TYPE,
				EGL10.EGL_NONE,
				EGL_RENDERABLE_TYPE,
				EGL_OPENGL_ES2_BIT,
				EGL10.EGL_NONE
				};

		EGLConfig[] config = new EGLConfig[20];
		int[] num_configs = new int[1];
		ret = egl.eglChooseConfig(eglDisplay, configAttrs, config,
				config.length, num_configs);
		Log.d("UE3", "eglChooseConfig ret: " + ret);
		Log.d("UE3", "eglChooseConfig err: " + egl.eglGetError());
		Log.d("UE3", "eglChooseConfig count: " + num_configs[0]);
		if (num_configs[0] == 0)
		{
			return SelectedConfig;
		}

		boolean haveConfig = false;
		int score = Integer.MAX_VALUE;
		int[] val = new int[1];
		EGLConfigParms CurrConfig = new EGLConfigParms();

		for (int i = 0; i < num_configs[0]; ++i)
		{
			egl.eglGetConfigAttrib(eglDisplay, config[i],
					EGL10.EGL_SAMPLE_BUFFERS, val);
			CurrConfig.sampleBuffers = val[0];
			egl.eglGetConfigAttrib(eglDisplay, config[i], EGL10.EGL_RED_SIZE,
					val);
			CurrConfig.redSize = val[0];
			egl.eglGetConfigAttrib(eglDisplay, config[i], EGL10.EGL_GREEN_SIZE,
					val);
			CurrConfig.greenSize = val[0];
			egl.eglGetConfigAttrib(eglDisplay, config[i], EGL10.EGL_BLUE_SIZE,
					val);
			CurrConfig.blueSize = val[0];
			egl.eglGetConfigAttrib(eglDisplay, config[i], EGL10.EGL_ALPHA_SIZE,
					val);
			CurrConfig.alphaSize = val[0];
			egl.eglGetConfigAttrib(eglDisplay, config[i], EGL10.EGL_DEPTH_SIZE,
					val);
			CurrConfig.depthSize = val[0];
			egl.eglGetConfigAttrib(eglDisplay, config[i], EGL10.EGL_STENCIL_SIZE,
					val);
			CurrConfig.stencilSize = val[0];

			boolean nonLinearDepth = false;
			if (egl.eglGetConfigAttrib(eglDisplay, config[i], EGL_DEPTH_ENCODING_NV, val))
			{
				nonLinearDepth = val[0] == EGL_DEPTH_ENCODING_NONLINEAR_NV;
			}


			// Weighted so fields compare in order: linear depth encoding (bit 28) outweighs sample
			// buffers (bit 24), then the summed color gap (bit 16), depth (bit 8) and stencil.
			// Asking 565/16 and getting 888 with alpha 8, depth 24, stencil 8 and linear depth
			// scores 268435456 + (16 << 16) + (8 << 8) + 8 = 269486088.
			int currScore = (Math.abs(CurrConfig.sampleBuffers - RequestedConfig.sampleBuffers) << 24) +
					((Math.abs(CurrConfig.redSize - RequestedConfig.redSize)
							+ Math.abs(CurrConfig.greenSize - RequestedConfig.greenSize)
							+ Math.abs(CurrConfig.blueSize - RequestedConfig.blueSize)
							+ Math.abs(CurrConfig.alphaSize - RequestedConfig.alphaSize)) << 16) +
							(Math.abs(CurrConfig.depthSize - RequestedConfig.depthSize) << 8) +
							Math.abs(CurrConfig.stencilSize - RequestedConfig.stencilSize) +
							((1-(nonLinearDepth?1:0)) << 28);

			Log.d("UE3", "--------------------------");
			Log.d("UE3", "New config score: " + currScore + " (nonLinearDepth=" + (nonLinearDepth?1:0) +")");

			// Logs, for each of the 10 attribute pairs in configAttrs, whether this config meets
			// the minimum; (21 - 1) >> 1 gives the pair count.
			for (int j = 0; j < (configAttrs.length - 1) >> 1; ++j)
			{
				egl.eglGetConfigAttrib(eglDisplay, config[i], configAttrs[j << 1], val);
				if (val[0] >= configAttrs[(j << 1) + 1])
					Log.d("UE3", "setting " + j + ", matches: " + val[0]);
			}
			// Strict less-than keeps the earliest config when scores tie.
			if (currScore < score)
			{
				Log.d("UE3", "--> New config chosen: " + i + " <--");
				SelectedConfig = new EGLConfigParms(CurrConfig);
				SelectedConfig.validConfig = 1; // an EGL Configuration has been found
				eglConfig = config[i];
				score = currScore;
				haveConfig = true;
			}
		}

		if (!haveConfig)
		{
			Log.d("UE3", "No valid config found!");

			return SelectedConfig;
		}

		// contextAttrs ask for client version 2, matching the ES2 renderable type required above.
		eglContext = egl.eglCreateContext(eglDisplay, eglConfig,
				EGL10.EGL_NO_CONTEXT, contextAttrs);
		Log.d("UE3", "eglCreateContext: " + egl.eglGetError());

		gl = (GL11)eglContext.getGL();

		return SelectedConfig;
	}

	public boolean createEGLSurface(SurfaceHolder surface)
	{
		// Binds a window surface to the chosen config, so JavaCallback_InitEGL must have run;
		// returns false if creation throws.
		try
		{
			eglSurface = egl.eglCreateWindowSurface(eglDisplay,
			eglConfig,
			surface,
			null);
		}
		catch (Exception e)
		{
			eglSurface = null;
			e.printStackTrace();
		}

		return eglSurface != null;
	}

	public void destroyEGLSurface()
	{
		// The surface is unbound while the context stays current, so the context survives for a
		// later surface.
		Log.d("UE3", "Begin destroyEGLSurface");

		if (egl != null)
		{
			if (eglDisplay != null && eglSurface != null)
				egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, eglContext);
			if (eglSurface != null)
				egl.eglDestroySurface(eglDisplay, eglSurface);
		}

		eglSurface = null;
		Log.d("UE3", "End destroyEGLSurface");
	}

	public void cleanupEGL()
	{
		// Full teardown in order: surface, unbind everything, destroy the context, terminate the
		// display; every EGL handle is then null.
		Log.d("UE3", "Full OpenGL ShutDown!!!");

		destroyEGLSurface();

		if (eglDisplay != null)
			egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE,
					EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
		if (eglContext != null)
			egl.eglDestroyContext(eglDisplay, eglContext);
		if (eglDisplay != null)
			egl.eglTerminate(eglDisplay);

		eglDisplay = null;
		eglContext = null;
		eglSurface = null;
	}

	private boolean bSurfaceCreatedThisPass = false;

	/**
	 * Key/value pairs the engine reads and writes; filled with STORAGE_ROOT, BASE_DIR and LOCAL_IP
	 * in surfaceCreated and null before the first surface.
	 */
	private HashMap<String, String> appLocalValues;
	private boolean bFirstSurfaceCreated = false;

	public boolean hasAppLocalValue(String key)
	{
		return appLocalValues.containsKey(key);
	}

	public String getAppLocalValue(String key)
	{
		return appLocalValues.get(key);
	}

	public void setAppLocalValue(String key, String value)
	{
		appLocalValues.put(key, value);
	}

	public boolean JavaCallback_HasAppLocalValue(String key) {
		return hasAppLocalValue(key);
	}

	public String JavaCallback_GetAppLocalValue(String key) {
		return getAppLocalValue(key);
	}

	public void JavaCallback_SetAppLocalValue(String key, String value)
	{
		setAppLocalValue(key, value);
	}

	public void JavaCallback_HideSplash()
	{
		handler.post( new Runnable() {
			public void run() 
			{
				if(SplashScreen != null)
				{
					ViewGroup viewGroup = (ViewGroup)SplashScreen.getParent();
					
					if(viewGroup != null)
						viewGroup.removeView(SplashScreen);

					SplashScreen = null;
				}
			}
		});
	}

	public void JavaCallback_SetFixedSizeScale(final float InScale)
	{
		// The scale is stored at once, even when the view does not exist yet; the posted task sets
		// the scaled buffer size, then detaches the view and sets it as content again, which also
		// drops views added with addContentView.
		GScreenScalePercent = InScale;

		handler.post( new Runnable() {
			public void run() 
			{
				// on low memory the view waits for the warning's Ok, which scales it then
				if(PrimaryGPUView == null)
					return;
				SurfaceHolder PrimaryGPUHolder = PrimaryGPUView.getHolder();
				Log.d("UE3", "JavaCallback_SetFixedSizeScale " + (int)(surfaceWidth * InScale) + "x" + (int)(surfaceHeight * InScale));
				PrimaryGPUHolder.setFixedSize((int)(surfaceWidth * InScale), (int)(surfaceHeight * InScale));

				ViewGroup viewGroup = (ViewGroup)PrimaryGPUView.getParent();
				viewGroup.removeView(PrimaryGPUView);

				setContentView(PrimaryGPUView);
			}
		});
	}

	public void JavaCallback_UpdateMusicVolume(final float InVolume)
	{
		// The volume applies to both channels; a value of exactly 0 also makes PlaySong skip
		// starting songs.
		handler.post( new Runnable() {
			public void run() 
			{
				GlobalMusicVolume = InVolume;// in case music restarts with new volume

				try
				{
					if(songPlayer != null)
						songPlayer.setVolume(GlobalMusicVolume, GlobalMusicVolume);
				}
				catch (Exception e)
				{
					Log.d("UE3", "Failed JavaCallback_UpdateMusicVolume " + e.getMessage());
				}
			}
		});
	}

	public void UpdateNetworkStatus()
	{
		

		// Only the wifi network is checked: connecting counts as on wifi, connected as fully
		// connected, and the engine hears the result on every call. Without a ConnectivityManager
		// the flags keep their last values.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		if (cm != null)
		{
			NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if ((netInfo != null) && (netInfo.isConnectedOrConnecting()))
			{
				bIsOnWifi = true;
				if(netInfo.isConnected())
					bIsFullyConnected = true;
				else
					bIsFullyConnected = false;

				NativeCallback_NetworkUpdate(true, bIsFullyConnected);

			}
			else
			{
				bIsOnWifi = false;
				bIsFullyConnected = false;

				NativeCallback_NetworkUpdate(false, false);
			}
		}
	}

	public String readFileAsString(String filePath)
	{
		// Returns whatever was read before an error, or an empty string.
		StringBuffer fileData = new StringBuffer(8096);

		try
		{

			BufferedReader reader = new BufferedReader(new FileReader(filePath), 8096);
			char[] buf = new char[1024];
			int numRead = 0;

			while ((numRead = reader.read(buf)) != -1)
			{
				String readData = String.valueOf(buf, 0, numRead);
				fileData.append(readData);
				buf = new char[1024];
			}

			reader.close();

		} catch (Exception e)
		{
				Log.d("UE3", "Failed readFileAsString " + filePath);
		}

		return fileData.toString();
	}

	@Override
	public void MessageUpdate(String NewMessage) 
	{
		// Posts the new message to the Progress text through UpdateProgressText; the first-message
		// branch posts an empty task.
		handler.post(new UpdateProgressText(Progress, NewMessage));

		if(bReceivedFirstInstallMessage == false)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
				}
			});
		}

		bReceivedFirstInstallMessage = true;
	}

	public void ShowDefaultAlertDialogBoxOnMainThread(
			final String Message,
			final String PositiveString,
			final DialogInterface.OnClickListener PositiveAction,
			final String NegativeString,
			final DialogInterface.OnClickListener NegativeAction,
			final DialogInterface.OnCancelListener CancelAction
	) 
	{
		// Posts the dialog so this can be called from any thread; ActiveDialog holds the last one
		// shown.
		GetHandler().post( new Runnable() 
		{
			public void run() 
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(UE3JavaApp.this)
				.setMessage(Message)
				.setPositiveButton(PositiveString,PositiveAction)   //OK button
				.setNegativeButton(NegativeString,NegativeAction)    //Cancel button
				.setOnCancelListener(CancelAction);                

				// Search is consumed by the key listener; other keys, including Back, get the
				// dialog's default handling, where Back cancels it and fires CancelAction.
				builder.setOnKeyListener(new DialogInterface.OnKeyListener() 
				{
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
					{
						Log.d("UE3", "Dialog Key Pressed" + keyCode + event);

						boolean result = false;

						if(keyCode == KeyEvent.KEYCODE_SEARCH)
						{
							Log.d("UE3", "Search Pressed!!!");
							result = true;
						}

						return result;
					}
				});

				ActiveDialog = builder.show();    
			}
		});
	}

	public boolean WouldYouLikeToDownloadMessageBox()
	{
		// Blocks the calling thread in 10 ms sleeps until any answer, with cancel counting as no;
		// it must not run on the main thread, which has to show the posted dialog.
		bDialogCompleted = false;  bDialogPositive=false;  bDialogOpen = true;
		
		String UpdateMessageBox;

		// On wifi the plain content message is shown, otherwise the data-usage warning.
		if(bIsOnWifi == true)
			UpdateMessageBox = getString(R.string.DownloadGameContent);
		else
			UpdateMessageBox = getString(R.string.DownlooadWarning);

		ShowDefaultAlertDialogBoxOnMainThread(
				UpdateMessageBox,
				getString(R.string.Yes),
				new DialogInterface.OnClickListener()
				{
					public void onClick( DialogInterface i, int itemId )
					{
						bDialogCompleted = true;bDialogPositive=true;
					}
				},getString(R.string.No),
				new DialogInterface.OnClickListener()
				{
					public void onClick( DialogInterface i, int itemId )
					{
						bDialogCompleted = true; bDialogPositive=false;
					}
				},new DialogInterface.OnCancelListener()
				{
					public void onCancel( DialogInterface i )
					{
						bDialogCompleted = true; bDialogPositive=false;
					}
				});

		while(!bDialogCompleted)
		{
			try
			{
				Thread.sleep(10);
			}
			catch(Exception e)
			{

			}
		}

		bDialogOpen = false;

		return bDialogPositive;
	}

	public AlertDialog ActiveDialog = null;

	// CHECK Game content
	public boolean CheckAndInstallFiles(Activity act, String GraphicsType,AssetManager assetManager, int megsAvailable)
	{
		// Runs on the file-check thread and blocks it through up to three steps: a one-time device
		// notice, the download question when data is not yet present, and the waits for download
		// and unpack. Here the two network flags are only ever set true.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		if (cm != null)
		{
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if ((netInfo != null) && (netInfo.isConnectedOrConnecting()))
				bIsOnline = true;

			netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if ((netInfo != null) && (netInfo.isConnectedOrConnecting()))
				bIsOnWifi = true;
		}

		Log.d("UE3", " bIsOnline = " + bIsOnline + " bIsOnWifi " + bIsOnWifi);

		Log.e("UE3", "*** DEVICE *** " + Build.MODEL);

		// On one device model a notice is shown once: the thread waits for Ok, then a marker file
		// keeps it from showing again; a failure to write the marker is ignored.
		if (Build.MODEL.equals("HTC One X"))
		{
			File file = new File("/sdcard/Android/data/com.Dorvalio.NC.Android.RenaissanceBlood/checkonex.txt");
			if(file.exists() == false)
			{
				mIsPopupClosed = false;

				handler.post(new Runnable()
				 {
					public void run()
					{
						new AlertDialog.Builder(UE3JavaApp.this).setMessage(Build.MODEL + " Check Upgrade Your Device")
								.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface i, int itemId) {
										mIsPopupClosed = true;
									}
								})
								.setCancelable(false)
								.show();
					}
				});

				while(!mIsPopupClosed )
				{
					Log.d("UE3", "Wait Popup");
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				try
				{
					FileOutputStream fs = new FileOutputStream("/sdcard/Android/data/com.Dorvalio.NC.Android.RenaissanceBlood/checkonex.txt");
					DataOutputStream ds = new DataOutputStream(fs);
					ds.writeBoolean(true);
					ds.close();

					fs.flush();
					fs.close();
				}
				catch (Exception e)
				{

				}
			}
		}

			ShowProgress();

			Log.d("UE3", "*** Wait Download " + mIsDownload);
			// A no returns false, which shows the manual-download error and kills the process; a
			// yes resumes the download paused in onServiceConnected.
			if(mIsDownload == false)
			{
				Log.d("UE3", "WouldYouLikeToDownloadMessageBox");
				if(WouldYouLikeToDownloadMessageBox() == false)
				{
					return false;
				}
				Log.d("UE3", "WouldYouLikeToDownloadMessageBox End");
				if(mRemoteService != null)
				{
					mRemoteService.requestContinueDownload();
				}
			}

			// Download and unpack are awaited in that order, polling once a second; mIsDownload
			// comes from startup or the completion state, mIsUnZip from the unpack task.
			while(mIsDownload == false)
			{
				Log.d("UE3", "Wait Download");
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			Log.d("UE3", "*** Wait Download End " + mIsDownload);
			Log.d("UE3", "*** Wait UnZip " + mIsUnZip);
			while(mIsUnZip == false)
			{
				Log.d("UE3", "Wait Zip");
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			Log.d("UE3", "*** Wait UnZip End " + mIsUnZip);
			// an unzip that failed wrote no success file
			return expansionFilesDecompressed();
	}

	public void VerifyInstallSplash()
	{

		Progress.invalidate();
	}

	public void CheckFileIntegrity()
	{
		// Runs on the main thread, posted by the first surfaceCreated. It reports language and
		// graphics path to the engine, checks storage and the engine's system check, starts the
		// default movie, adds the status text, and hands installation to a new thread that posts
		// StartSystem and initRunnable when done.
		int megsAvailable;

		final StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
		stat.restat(Environment.getExternalStorageDirectory().getAbsolutePath());

		// Free megabytes, multiplied in long before narrowing: 4096-byte blocks times 262144 free
		// blocks is 1073741824 bytes, or 1024 MB.
		megsAvailable = (int)(((long) stat.getBlockSize() * (long) stat.getFreeBlocks())/(1024*1024));
		Log.d("UE3", "Avaliable Space(MBs):" + megsAvailable);

		String locale = getResources().getConfiguration().locale.getLanguage();

		NativeCallback_LanguageSet(locale);

		final String GraphicsType = NativeCallback_GetGraphicsPath();

		final Activity app = this;

		if( Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED ) )
		{
			// A failed system check posts a dialog whose Ok kills the process, but setup below
			// goes on until then.
			if( !NativeCallback_SystemCheck() )
			{
				handler.post(new Runnable()
				{
					public void run()
					{
						SpannableString MessageString = new SpannableString(getString(R.string.SystemCehckTegra) + "\r\n\r\n" + getString(R.string.Error) + ": " + InstallErrorMessage);
						Linkify.addLinks(MessageString, Linkify.ALL);

						new AlertDialog.Builder(app).setMessage(MessageString).setPositiveButton("Ok", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface i, int itemId)
							{
								android.os.Process.killProcess(android.os.Process.myPid());
							}
						}).setCancelable(false).show();
					}
				});
			}

			JavaCallback_StartVideo("Default");
			Log.d("UE3", "LanguageText:" + locale);
			Log.d("UE3", "GraphicsType:" + GraphicsType);

			Progress = new TextView(UE3JavaApp.this);
			Progress.setText("");
			Progress.setTextSize(15);
			addContentView(Progress, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));

			final Runnable StartSystem = new Runnable()
			{
				public void run()
				{
					ViewGroup viewGroup = (ViewGroup)Progress.getParent();
					viewGroup.removeView(Progress);
					Progress = null;
				}
			};

			Runnable fileCheck = new Runnable()
			{
				public void run()
				{
					Log.e("UE3", "== INSTALLING FILES === ");

					AssetManager assetManager = getAssets();
					boolean RunStart = true;

					try
					{
							// Installation runs only when the DownloadInfo.xml asset exists;
							// without it, open throws, the error is logged and the engine starts
							// directly.
							InputStream DownloadStream = assetManager.open("DownloadInfo.xml");
							if(DownloadStream != null)
							{
								DownloadStream.close();

								if(!CheckAndInstallFiles(app, GraphicsType, assetManager, megsAvailable))
								{
									handler.post(new Runnable()
									{
										public void run()
										{
											SpannableString MessageString = new SpannableString(getString(R.string.DownloadManualURL) + "\r\n\r\n" + getString(R.string.Error) + ": " + InstallErrorMessage);
											Linkify.addLinks(MessageString, Linkify.ALL);
				
											new AlertDialog.Builder(app).setMessage(MessageString).setPositiveButton("Ok", new DialogInterface.OnClickListener()
											{
												public void onClick(DialogInterface i, int itemId)
												{
													android.os.Process.killProcess(android.os.Process.myPid());
												}
											}).setCancelable(false).show();
										}
									});
									RunStart = false;
								}
							}
					}
					catch (IOException e)
					{
							Log.e("UE3", "Could not load '" + e.getMessage() + "'!");
					}

					Log.e("UE3", "== DONE INSTALLING FILES === ");
					if(RunStart)
					{
						// Posting both keeps their order on the main thread: the status text is
						// removed, then the engine starts.
						handler.post(StartSystem);
						handler.post(initRunnable);
					}
				}
			};

			Thread FileCheckingThread = new Thread(fileCheck);
			FileCheckingThread.start();
		}
		else
		{
			// Without mounted storage the Ok button does nothing and the engine is never started.
			handler.post(new Runnable()
			{
				public void run()
				{
					new AlertDialog.Builder(app).setMessage(getString(R.string.NoSDCard)).setPositiveButton("Ok", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface i, int itemId)
						{
						}
					}).setCancelable(false).show();
				}
			});
		}	
	}

	static String ReadFileServingPath(InputStream FileStream, String DefaultPath)
	{
		// Only the first line is used, as it stands and even if empty; an empty stream or a read
		// error yields DefaultPath.
		StringBuilder contents = new StringBuilder();
		boolean bHasPath = false;
		try
		{
			BufferedReader input =  new BufferedReader(new InputStreamReader(FileStream));

			String line = input.readLine(); 
			if (line != null) 
			{
				bHasPath = true;
				contents.append(line);
			} 

			input.close();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}

		return bHasPath ? contents.toString() : DefaultPath;
	}


	public static String ReadMemFileToString(File aFile)
	{
		// Returns the first line containing MemTotal, or an empty string when none is found.
		StringBuilder contents = new StringBuilder();

		try
		{
			//use buffering, reading one line at a time
			BufferedReader input =  new BufferedReader(new FileReader(aFile));
			String line = null;
			while (( line = input.readLine()) != null)
			{
				if( line.indexOf("MemTotal") != -1)
				{
					contents.append(line);
					break;
				}
			} 
			input.close();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}

		return contents.toString();
	}

	protected void DumpSoundDebug()
	{
		// Logs every recorded sound name with its position in the key set.
		Set set = SoundDebugLookup.keySet();
		Object[] keys = set.toArray();
		for (int i = 0; i < keys.length; i++)
		{
			Log.d("UE3", "DumpSoundDebug " + i + ", " + SoundDebugLookup.get(keys[i]));
		}
	}

	public void StopSong()
	{
		// The player is released even if stop throws, and the field is cleared so PlaySong makes a
		// fresh one.
		handler.post( new Runnable() {

			public void run() 
			{
				if (songPlayer != null)
				{
					try
					{
						if(songPlayer.isPlaying())
							songPlayer.stop();
					}
					catch(Exception e)
					{
						Log.d("UE3", "EXCEPTION - song acting up: " + e.getMessage());
					}
					songPlayer.release();
					songPlayer = null;
				}
			}
		});
	}

	public void PlaySong(String FullPath)
	{
		// The play task is posted after StopSong's task, so the old player is released first.
		StopSong();

		final String triggeredSongPath = FullPath;

		handler.post( new Runnable() {

			public void run() 
			{
				// A volume of exactly 0 skips the song entirely; a later volume change does not
				// start it.
				if (GlobalMusicVolume == 0.0f)
				{
					Log.d("UE3", "No Volume skipping song");
				}
				else
				{
					try
					{
						songPlayer = new MediaPlayer();

						String SDCardPath = UE3ExternalStoragePath + triggeredSongPath;
						File SDCardFile = new File(SDCardPath);

						if(SDCardFile.exists())
						{
							songPlayer.setDataSource(SDCardPath);
							Log.d("UE3", "Starting song(from Storage): " + SDCardPath);
						}
						else
						{
							AssetManager assetManager = getAssets();
							String AssetPath = triggeredSongPath;

							try 
							{
								AssetFileDescriptor assetFD = assetManager.openFd(AssetPath);
								songPlayer.setDataSource(assetFD.getFileDescriptor(), assetFD.getStartOffset(), assetFD.getLength());
								assetFD.close();
								Log.d("UE3", "Starting song(from Assets): " + AssetPath);
							}
							catch (Exception e) 
							{
								Log.d("UE3", "EXCEPTION - Failed Finding song in scard & assets: " + AssetPath);
							}
						}

						// prepare runs synchronously on the main thread, and the song loops until
						// stopped.
						songPlayer.prepare();
						songPlayer.setLooping(true);
						songPlayer.setVolume(GlobalMusicVolume, GlobalMusicVolume);
						songPlayer.start();
					}
					catch (Exception e)
					{
						Log.d("UE3", "EXCEPTION - Couldn't start song: " + triggeredSongPath);
					}
				}
			}
		});
	}

	public void JavaCallback_PlaySong(String SongName)
	{
		Log.d("UE3", "JavaCallback_PlaySong: " + SongName + ".mp3");
		// Names map to Music/<name>.mp3, under the content path first and then in the assets.
		PlaySong("Music/" + SongName + ".mp3");
	}

	public void JavaCallback_StopSong()
	{
		Log.d("UE3", "JavaCallback_StopSong");
		StopSong();
	}

	public int JavaCallback_LoadSoundFile(String SoundPath)
	{
		// The storage copy is tried first; a non-positive id triggers the asset fallback. The id,
		// valid or not, is recorded in SoundDebugLookup and returned.
		String SDCardSoundPath = UE3ExternalStoragePath + "Audio/" + SoundPath + ".wav";

		int LoadID = GSoundPool.load(SDCardSoundPath, 0);
		if (LoadID <= 0)
		{
			AssetManager assetManager = getAssets();
			String AssetSoundPath = "Audio/" + SoundPath + ".wav";

			try 
			{
				AssetFileDescriptor assetFD = assetManager.openFd(AssetSoundPath);
				LoadID = GSoundPool.load(assetFD, 0);
				assetFD.close();

				Log.d("UE3", "loadSoundFile(from asset): " + AssetSoundPath);

			}
			catch (Exception e) 
			{
				Log.d("UE3", "loadSoundFile(failed): " + AssetSoundPath);
			}
		}
		else
		{
			Log.d("UE3", "loadSoundFile(from storage): " + SDCardSoundPath);
		}

		SoundDebugLookup.put(LoadID, SoundPath);

		return LoadID;
	}

	public void JavaCallback_UnloadSoundID(int SoundID)
	{
		// The debug entry is removed only when the pool reports the unload succeeded.
		if(true == GSoundPool.unload(SoundID))
		{
			SoundDebugLookup.remove(SoundID);
		}
	}

	public int JavaCallback_PlaySound(int SoundID, boolean Looping )
	{
		// A loop count of -1 repeats until stopped and 0 plays once; the sound starts at zero
		// volume on both channels and the returned stream id is what JavaCallback_SetVolume and
		// JavaCallback_StopSound take.
		int RealLoops = Looping ? -1 : 0;

		return GSoundPool.play(SoundID, 0, 0, 0, RealLoops, 1.0f);
	}

	public void JavaCallback_StopSound(int StreamID)
	{
		GSoundPool.stop(StreamID);
	}

	public void JavaCallback_SetVolume(int StreamID, float Volume)
	{
		GSoundPool.setVolume(StreamID, Volume, Volume);

	}

	protected void systemCleanup()
	{
		// Calls the engine's cleanup only if init ran, removes the painter task, tears down EGL
		// and kills the process.
		Log.d("UE3", "*=*=*=*= systemCleanup =*=*=*=*");

		if (ranInit)
			NativeCallback_Cleanup();

		handler.removeCallbacks(painter);
		cleanupEGL();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event){
		// While the keyboard is open every touch is swallowed. Otherwise MOVE sends each pointer,
		// and other actions send only the pointer that changed, with POINTER_DOWN and POINTER_UP
		// mapped to DOWN and UP.
		boolean ret = super.onTouchEvent(event);
		if (bKeyboardOpen)
		{
			ret = true;
		}
		else
		if (!ret)
		{
			int action = event.getAction();
			int actionCode = action & MotionEvent.ACTION_MASK;

			if (actionCode == MotionEvent.ACTION_MOVE)
			{
				// iterate over all pointers in the event
				for (int pointerIter = 0; pointerIter < event.getPointerCount(); ++pointerIter)
				{
					int x = (int)event.getX(pointerIter);
					int y = (int)event.getY(pointerIter);

					// Compound assignment truncates back to int: 1001 * 0.74 = 740.74 becomes 740.
					x *= GScreenScalePercent;
					y *= GScreenScalePercent;
					ret |= NativeCallback_InputEvent(MotionEvent.ACTION_MOVE, x, y, event.getPointerId(pointerIter), event.getEventTime());

				}
			}
			else
			{
				// The pointer index sits in the action's upper bits; a second finger going down
				// gives index 1.
				int OwningIndex = action >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				int OwningPointer = event.getPointerId(OwningIndex);
				if (actionCode == MotionEvent.ACTION_POINTER_DOWN)
				{
					actionCode = MotionEvent.ACTION_DOWN;
				}
				else if (actionCode == MotionEvent.ACTION_POINTER_UP)
				{
					actionCode = MotionEvent.ACTION_UP;
				}

				int x = (int)event.getX(OwningIndex);
				int y = (int)event.getY(OwningIndex);

				x *= GScreenScalePercent;
				y *= GScreenScalePercent;
				ret |= NativeCallback_InputEvent(actionCode, x, y, OwningPointer, event.getEventTime());
			}
		}

		return ret;
	}

	private void dumpEvent(MotionEvent event)
	{
		String[] names = {
				"DOWN", "UP", "MOVE", "CANCEL", "OUTSIDE",
				"POINTER_DOWN", "POINTER_UP", "7?", "8?", "9?" };
		StringBuilder sb = new StringBuilder();
		int action = event.getAction();
		int actionCode = action & MotionEvent.ACTION_MASK;
		if (actionCode == MotionEvent.ACTION_POINTER_DOWN)
		{
			actionCode = MotionEvent.ACTION_DOWN;
		}
		else if (actionCode == MotionEvent.ACTION_POINTER_UP)
		{
			actionCode = MotionEvent.ACTION_UP;
		}

		sb.append("event ACTION_").append(names[actionCode]);
		if (actionCode == MotionEvent.ACTION_DOWN ||
				actionCode == MotionEvent.ACTION_UP)
		{
			sb.append("(pid ").append(event.getPointerId(action >> MotionEvent.ACTION_POINTER_INDEX_SHIFT));
			sb.append(")");
			Log.d("UE3", sb.toString());

		}
	}

	@Override
	protected void onActivityResult(final int RequestCode, final int ResultCode, final Intent data)
	{
		super.onActivityResult(RequestCode, ResultCode, data);
		Log.d("UE3", "onActivityResult");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		Log.d("UE3", "onKeyDown " + keyCode + event);

		// Menu, Search, Back and D-pad center are reported as handled without default processing,
		// so Back does not close the activity.
		boolean bIsMenuEvent = true;

		if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
		{

		}
		else
		{
			bIsMenuEvent	= super.onKeyDown(keyCode,event);
		}

		return bIsMenuEvent;											   
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		Log.d("UE3", "onKeyUp " + keyCode + event);

		// The same four keys return true at once; for other keys, Enter while the keyboard is open
		// sends the trimmed text to the engine and closes the box.
		boolean bIsMenuEvent = true;

		if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
		{
		}
		else
		{
			if (bKeyboardOpen && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_BACK))
			{
				// Keyboard Enter or Keyboard Escape
				if (KeyboardText != null)
					NativeCallback_KeyboardFinished(KeyboardText.getText().toString().trim());

				JavaCallback_HideKeyBoard();
				return true;
			}

			if (bIsMoviePlaying && (keyCode == KeyEvent.KEYCODE_BACK))
			{
				MovieError();
				return true;
			}

			bIsMenuEvent	= super.onKeyUp(keyCode,event);
		}

		return bIsMenuEvent;
	}

	/**
	 * Fixed description of one expansion file in the form the downloader helpers need: main or
	 * patch, app version and exact byte length.
	 */
	private static class XAPKFile
	{
		public final boolean mIsMain;
		public final int mFileVersion;
		public final long mFileSize;

		XAPKFile(boolean isMain, int fileVersion, long fileSize)
		{
			mIsMain = isMain;
			mFileVersion = fileVersion;
			mFileSize = fileSize;
		}
	}
}
