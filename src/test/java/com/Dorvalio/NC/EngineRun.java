/*
 * Drives UE3JavaApp under Robolectric and checks how the app and the engine talk, through the
 * calls EngineShadow records and the dialogs that are shown. The areas are EGL config choice and
 * buffer swaps, startup checks, pause and resume, Wi-Fi state, app-local values, file loading and
 * teardown. Each test works through the Launch helper in Run, which is closed after every test.
 * The app's EGLConfigParms type is reached by reflection. Subclasses supply the activity class,
 * the expansion version and size, and whether a failed system check ends the app.
 */
package com.Dorvalio.NC;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.util.DataSource;

import unrealengine3.EngineShadow;

// The calls between UE3JavaApp and the engine: graphics, startup checks, pause and resume, network, app values,
// files and cleanup.
@RunWith(RobolectricTestRunner.class)
public abstract class EngineRun
{
	/**
	 * A new Launch for each test, since JUnit makes a new instance of the class for every test
	 * method.
	 */
	protected final Launch Run;
	// the Android variant ends the app when the engine's system check fails; THD ignores the check
	private final boolean SystemCheckEndsApp;

	protected EngineRun(Class<? extends Activity> AppClass, int ExpansionVersion, long ExpansionSize, boolean InSystemCheckEndsApp)
	{
		Run = new Launch(AppClass, ExpansionVersion, ExpansionSize);
		SystemCheckEndsApp = InSystemCheckEndsApp;
	}

	/**
	 * Runs after every test, whether it passed or failed, so one test's launch cannot carry over
	 * into the next.
	 */
	@After
	public void Clean() throws Exception
	{
		Run.Close();
	}

	/**
	 * Robolectric records a killProcess on this process id instead of ending the JVM, so the tests
	 * read that record here.
	 */
	private boolean Killed()
	{
		return ShadowProcess.wasKilled(android.os.Process.myPid());
	}

	/**
	 * Builds the app's inner EGLConfigParms, whose constructor takes the enclosing activity, and
	 * sets its first sizes in the order red, green, blue, alpha, depth, stencil. Sizes that are
	 * not given keep the constructor's values, and more than six throws.
	 */
	private Object ConfigParms(int... RGBADepthStencil) throws Exception
	{
		Class<?> Parms = Class.forName(Run.Package + ".UE3JavaApp$EGLConfigParms");
		Object Requested = Parms.getConstructor(Run.AppClass).newInstance(Run.App);
		String[] Names = { "redSize", "greenSize", "blueSize", "alphaSize", "depthSize", "stencilSize" };
		for (int i = 0; i < RGBADepthStencil.length; i++)
			Parms.getField(Names[i]).setInt(Requested, RGBADepthStencil[i]);
		return Requested;
	}

	/**
	 * Reads validConfig and then the six sizes into one array in a fixed order, so a result can be
	 * compared whole, for example {1, 5, 6, 5, 0, 16, 0}.
	 */
	private int[] Chosen(Object Selected) throws Exception
	{
		String[] Names = { "validConfig", "redSize", "greenSize", "blueSize", "alphaSize", "depthSize", "stencilSize" };
		int[] Values = new int[Names.length];
		for (int i = 0; i < Names.length; i++)
			Values[i] = Selected.getClass().getField(Names[i]).getInt(Selected);
		return Values;
	}

	/**
	 * Looks up a string resource by name in the app's package; a missing name gives id 0, and
	 * getString then throws.
	 */
	private String Text(String Name)
	{
		return Run.App.getString(Run.App.getResources().getIdentifier(Name, "string", Run.Package));
	}

	private String LatestDialogText()
	{
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	// the shown dialog whose message starts with the named string
	private AlertDialog Dialog(String Name)
	{
		// Matches by prefix, so a message with detail after the string still counts. Every shown
		// dialog is cast to AlertDialog, and null means that none matched.
		for (android.app.Dialog Shown : ShadowDialog.getShownDialogs())
			if (shadowOf((AlertDialog) Shown).getMessage().toString().startsWith(Text(Name)))
				return (AlertDialog) Shown;
		return null;
	}

	@Test
	public void LaunchReachesTheEngineWithGraphicsReady() throws Exception
	{
		Run.Launched();
		// The first PostInitUpdate call carries 800 and 480, and SystemStats gets the processor
		// count as its second argument.
		assertArrayEquals(new Object[] { 800, 480 }, EngineShadow.CallsTo("PostInitUpdate").get(0));
		assertEquals(Runtime.getRuntime().availableProcessors(), EngineShadow.CallsTo("SystemStats").get(0)[1]);
		// the engine's default request is met exactly by the third config; a deeper request by the first
		assertArrayEquals(new int[] { 1, 5, 6, 5, 0, 16, 0 }, Chosen(Run.Call("JavaCallback_InitEGL", ConfigParms())));
		assertArrayEquals(new int[] { 1, 8, 8, 8, 8, 24, 8 }, Chosen(Run.Call("JavaCallback_InitEGL", ConfigParms(8, 8, 8, 8, 24, 8))));
		// Once a config is chosen, make-current, swap and unmake-current all report success.
		assertEquals(true, Run.Call("JavaCallback_MakeCurrent"));
		assertEquals(true, Run.Call("JavaCallback_SwapBuffers"));
		assertEquals(true, Run.Call("JavaCallback_UnmakeCurrent"));
	}

	@Test
	public void WithoutUsableEglTheLaunchStops() throws Exception
	{
		Run.PlaceExpansion(Run.ExpansionSize, "DavinciGame/");
		Run.Create();
		// With no configs on offer, and again with the first EGL argument false, the chosen result
		// has validConfig 0.
		Launch.SetEGL(true, new int[0][]);
		assertEquals(0, Chosen(Run.Call("JavaCallback_InitEGL", ConfigParms()))[0]);
		Launch.SetEGL(false, null);
		assertEquals(0, Chosen(Run.Call("JavaCallback_InitEGL", ConfigParms()))[0]);

		// A surface that arrives after that failure calls InitEGLCallback once but never
		// LanguageSet, and swaps keep failing.
		Run.FireSurface(480, 800);
		Run.Idle();
		assertEquals(1, EngineShadow.CallsTo("InitEGLCallback").size());
		assertTrue(EngineShadow.CallsTo("LanguageSet").isEmpty());
		assertEquals(false, Run.Call("JavaCallback_SwapBuffers"));
	}

	@Test
	public void SwapFailuresWriteTheCrashFileThatTheNextLaunchReports() throws Exception
	{
		Run.Launched();
		// Destroying the surface through every registered callback reports an interruption to the
		// engine and makes MakeCurrent fail.
		for (SurfaceHolder.Callback Callback : Run.Holder().getCallbacks())
			Callback.surfaceDestroyed(Run.Holder());
		assertEquals(true, EngineShadow.CallsTo("InterruptionChanged").get(0)[0]);
		assertEquals(false, Run.Call("JavaCallback_MakeCurrent"));

		File Crash = new File(Run.DataDir, "DavinciGame/.crash");
		// Eleven failing swaps, with i running from 0 to 10, leave no crash file and no kill.
		for (int i = 0; i <= 10; i++)
			assertEquals(false, Run.Call("JavaCallback_SwapBuffers"));
		assertFalse(Crash.exists() || Killed());
		// a swap that goes through again starts the count anew
		for (SurfaceHolder.Callback Callback : Run.Holder().getCallbacks())
			Callback.surfaceCreated(Run.Holder());
		assertEquals(true, Run.Call("JavaCallback_SwapBuffers"));
		for (SurfaceHolder.Callback Callback : Run.Holder().getCallbacks())
			Callback.surfaceDestroyed(Run.Holder());
		for (int i = 0; i <= 10; i++)
			assertEquals(false, Run.Call("JavaCallback_SwapBuffers"));
		assertFalse(Crash.exists() || Killed());
		// After the good swap the count starts again: eleven more failures still pass, and the
		// twelfth in a row writes .crash and kills the process.
		Run.Call("JavaCallback_SwapBuffers");
		assertTrue(Crash.exists() && Killed());

		EngineShadow.Reset();
		// The next launch passes the crash to Init as its sixth argument, true, and removes the
		// file.
		Run.CreateToInit();
		assertEquals(true, EngineShadow.CallsTo("Init").get(0)[5]);
		assertFalse(Crash.exists());
	}

	@Test
	public void StartupChecksFollowStorageAndEngine() throws Exception
	{
		// BASE_DIR comes from the SDPath.txt asset, with its line end dropped.
		Run.AddAsset("SDPath.txt", "Android/data/" + Run.Package + "/Elsewhere\n");
		Run.Launched();
		assertEquals("Android/data/" + Run.Package + "/Elsewhere", Run.Call("JavaCallback_GetAppLocalValue", "BASE_DIR"));
		assertEquals("/sdcard/", Run.Call("JavaCallback_GetAppLocalValue", "STORAGE_ROOT"));
		assertEquals(true, Run.Call("JavaCallback_HasAppLocalValue", "LOCAL_IP"));
		// A value that the engine sets is read back unchanged.
		Run.Call("JavaCallback_SetAppLocalValue", "LEVEL", "Town");
		assertEquals("Town", Run.Call("JavaCallback_GetAppLocalValue", "LEVEL"));

		EngineShadow.Reset();
		// With storage removed, the launch shows NoSDCard and stops before the engine's system
		// check.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Run.Create();
		Run.FireSurface(480, 800);
		Run.Idle();
		assertEquals(Text("NoSDCard"), LatestDialogText());
		assertTrue(EngineShadow.CallsTo("SystemCheck").isEmpty());

		EngineShadow.Reset();
		// Both the system check and Init fail. Init is still called and Init_Failed shows. The
		// SystemCehckTegra dialog shows only in the variant where the check ends the app, and its
		// positive button kills the process.
		EngineShadow.SystemCheckResult = false;
		EngineShadow.InitResult = false;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Run.Create();
		Run.FireSurface(480, 800);
		Run.Idle();
		Run.RunUntil(() -> !EngineShadow.CallsTo("Init").isEmpty());
		Run.RunUntil(() -> Dialog("Init_Failed") != null);
		AlertDialog SystemCheck = Dialog("SystemCehckTegra");
		assertEquals(SystemCheckEndsApp, SystemCheck != null);
		if (SystemCheck != null)
		{
			SystemCheck.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Run.Idle();
			assertTrue(Killed());
		}
	}

	@Test
	public void LowMemoryWarnsBeforeTheGameViewIsMadeAndScaled() throws Exception
	{
		// the app reads the total memory from proc/meminfo in its working folder, the root on a device
		File MemInfo = new File("proc/meminfo");
		MemInfo.getParentFile().mkdirs();
		// The file reports 204800 kB, about 200 MB. The launch answers this with the MemNotEnough
		// dialog before any surface exists, and a missing dialog fails the test with a null
		// pointer.
		Files.write(MemInfo.toPath(), "MemTotal:         204800 kB\n".getBytes());
		try
		{
			Run.PlaceExpansion(Run.ExpansionSize, "DavinciGame/");
			Run.Create();
			Dialog("MemNotEnough").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Run.Idle();
			// Accepting the warning leads to a SetFixedSizeScale call, seen only in the UE3 log,
			// and the launch then reaches Init.
			assertTrue(ShadowLog.getLogsForTag("UE3").stream().anyMatch(Item -> Item.msg.startsWith("JavaCallback_SetFixedSizeScale ")));
			Run.FireSurface(480, 800);
			Run.RunUntil(() -> !EngineShadow.CallsTo("Init").isEmpty());
		}
		finally
		{
			// Deletes the relative proc folder so that later tests read no fake meminfo.
			Launch.Delete(MemInfo.getParentFile());
		}
	}

	@Test
	public void PauseAndResumeHappenOnce() throws Exception
	{
		Run.Launched();
		File Song = new File(Run.DataDir, "DavinciGame/Music/Theme.mp3");
		Song.getParentFile().mkdirs();
		Files.write(Song.toPath(), new byte[] { 1 });
		// Registers a 60000 ms duration with no preparation delay for the song's path, so
		// ShadowMediaPlayer can prepare and play the one-byte file.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Song.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		Run.Call("JavaCallback_PlaySong", "Theme");
		Run.Idle();
		MediaPlayer Music = (MediaPlayer) Run.Field("songPlayer");
		// Leaving the app stops the music, reports exactly one interruption, saves the UI language
		// to preferences and releases the wake lock.
		Run.Controller.pause().userLeaving();
		assertFalse(Music.isPlaying());
		assertEquals(1, EngineShadow.CallsTo("InterruptionChanged").size());
		assertEquals(true, EngineShadow.CallsTo("InterruptionChanged").get(0)[0]);
		assertEquals(Run.App.getResources().getConfiguration().locale.getLanguage(), Run.App.getPreferences(0).getString("language", "null"));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		// Resuming with focus reports the end of the interruption, takes the wake lock again and
		// restarts the song.
		Run.Controller.resume().windowFocusChanged(true);
		assertEquals(2, EngineShadow.CallsTo("InterruptionChanged").size());
		assertEquals(false, EngineShadow.CallsTo("InterruptionChanged").get(1)[0]);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(Music.isPlaying());

		// When the engine refuses the interruption, the next pause kills the process.
		EngineShadow.InterruptionResult = false;
		Run.Controller.pause();
		assertTrue(Killed());
	}

	@Test
	public void NetworkStateFollowsWifi() throws Exception
	{
		Run.Launched();
		ConnectivityManager Connectivity = (ConnectivityManager) Run.App.getSystemService(Activity.CONNECTIVITY_SERVICE);
		shadowOf(Connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Idling one second of main-looper time lets the app's connectivity handling run. Only the
		// last NetworkUpdate is checked, since earlier ones may come from the launch.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		List<Object[]> Updates = EngineShadow.CallsTo("NetworkUpdate");
		assertArrayEquals(new Object[] { true, true }, Updates.get(Updates.size() - 1));

		shadowOf(Connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		// A pause and resume makes the app read connectivity again and report the disconnect.
		Run.Controller.pause().resume();
		Updates = EngineShadow.CallsTo("NetworkUpdate");
		assertArrayEquals(new Object[] { false, false }, Updates.get(Updates.size() - 1));
	}

	@Test
	public void LoadFileReadsDataThenAssets() throws Exception
	{
		Run.PlaceExpansion(Run.ExpansionSize, "DavinciGame/");
		Run.Create();
		// The working folder is the module root, so this reads the asset's source file.
		byte[] Asset = Files.readAllBytes(new File("src/main/assets/DownloadInfo.xml").toPath());
		Object Raw = Run.Call("loadFile", "DownloadInfo.xml");
		assertArrayEquals(Asset, (byte[]) Raw.getClass().getField("data").get(Raw));

		// A name that exists only under /data is read from there.
		File Data = new File("/data/UE3LoadFileTest.bin");
		// MadeData records whether this test created /data, so the cleanup removes only what the
		// test made.
		boolean MadeData = Data.getParentFile().mkdirs();
		Files.write(Data.toPath(), new byte[] { 7, 8, 9 });
		try
		{
			Raw = Run.Call("loadFile", Data.getName());
			assertArrayEquals(new byte[] { 7, 8, 9 }, (byte[]) Raw.getClass().getField("data").get(Raw));
		}
		finally
		{
			Data.delete();
			if (MadeData)
				Data.getParentFile().delete();
		}

		// A missing file gives length 0 and null data rather than an exception.
		Raw = Run.Call("loadFile", "NoSuchFile.bin");
		assertEquals(0, Raw.getClass().getField("length").getInt(Raw));
		assertNull(Raw.getClass().getField("data").get(Raw));
	}

	@Test
	public void DestroyCleansUpOnlyWhatRan() throws Exception
	{
		Run.PlaceExpansion(Run.ExpansionSize, "DavinciGame/");
		Run.Create();
		// Tearing down an activity that never reached the engine kills the process without calling
		// Cleanup.
		Run.Controller.pause().stop().destroy();
		assertTrue(EngineShadow.CallsTo("Cleanup").isEmpty());
		assertTrue(Killed());

		Run.Launched();
		// After a full launch, teardown calls Cleanup once and stores the string null as the
		// language, and swaps fail from then on.
		Run.Controller.pause().stop().destroy();
		assertEquals(1, EngineShadow.CallsTo("Cleanup").size());
		// The default ? tells a stored string null apart from a missing key.
		assertEquals("null", Run.App.getPreferences(0).getString("language", "?"));
		assertEquals(false, Run.Call("JavaCallback_SwapBuffers"));
	}
}
