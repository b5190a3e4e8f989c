/*
 * Checks how UE3JavaApp gets and unpacks its expansion file. When the file is missing or has the
 * wrong size, the app asks a question and then hands the job to the downloader service, whose
 * licence check fails. When a file of the right size is present, the unzip runs on an AsyncTask
 * thread behind a progress bar, keeps files already in place, and writes success.txt before the
 * engine's Init. Dialogs are awaited by their count through NextDialog and Stopped, while RunUntil
 * keeps the main looper turning.
 */
package com.Dorvalio.NC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;

import unrealengine3.EngineShadow;

// The expansion file jobs: its download through the Play downloader (whose licence check refuses), and its unpacking.
@RunWith(RobolectricTestRunner.class)
public abstract class ExpansionRun
{
	protected final Launch Run;
	// THD stops the unzip at an entry that leaves the target folder; the Android variant skips that entry
	private final boolean EscapeStopsUnzip;

	protected ExpansionRun(Class<? extends Activity> AppClass, int ExpansionVersion, long ExpansionSize, boolean InEscapeStopsUnzip)
	{
		Run = new Launch(AppClass, ExpansionVersion, ExpansionSize);
		EscapeStopsUnzip = InEscapeStopsUnzip;
	}

	@After
	public void Clean() throws Exception
	{
		Run.Close();
		// Removes the spot that the ../x entry would reach if it got out of the data folder, so no
		// test leaves it behind for the next one.
		new File(Run.DataDir.getParentFile(), "x").delete();
	}

	private String Read(String Name) throws Exception
	{
		return new String(Files.readAllBytes(new File(Run.DataDir, Name).toPath()), "UTF-8");
	}

	/**
	 * Waits until more than Shown dialogs have appeared and returns the one at index Shown, so 0
	 * is the test's first dialog.
	 */
	private AlertDialog NextDialog(int Shown) throws InterruptedException
	{
		Run.RunUntil(() -> ShadowDialog.getShownDialogs().size() > Shown);
		return (AlertDialog) ShadowDialog.getShownDialogs().get(Shown);
	}

	// the launch, with Android's part for the downloader service: the service the app started runs, and binding to it
	// hands back its binder
	private void CreateWithDownloader() throws Exception
	{
		Application App = RuntimeEnvironment.getApplication();
		Run.Controller = Robolectric.buildActivity(Run.AppClass).create();
		Run.App = Run.Controller.get();
		// The launch must have started a service; its intent names the class to build.
		Intent Started = shadowOf(App).getNextStartedService();
		assertNotNull(Started);
		// Creates the service and delivers one start command, as Android does for startService.
		Service Downloader = Robolectric.buildService(Class.forName(Started.getComponent().getClassName()).asSubclass(Service.class), Started).create().startCommand(0, 1).get();
		// Registers the service's binder so that the app's bindService connects to it.
		shadowOf(App).setComponentNameAndServiceForBindService(Started.getComponent(), Downloader.onBind(Started));
		Run.Controller.start().resume().visible();
		Run.Idle();
	}

	@Test
	public void MissingFileIsAskedOfTheDownloaderWhoseLicenceCheckRefuses() throws Exception
	{
		Application App = RuntimeEnvironment.getApplication();
		CreateWithDownloader();
		Run.FireSurface(480, 800);

		// The first dialog asks to download; its positive button hands the job to the downloader.
		AlertDialog Question = NextDialog(0);
		assertEquals(App.getString(Run.App.getResources().getIdentifier("DownlooadWarning", "string", Run.Package)), shadowOf(Question).getMessage().toString());
		Question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		AlertDialog AfterRefusal = NextDialog(1);
		// The refusal shows in the Progress view. The app stays alive until the negative button of
		// the next dialog ends it, and Init is never called.
		assertEquals("STATE_FAILED_UNLICENSED", ((TextView) Run.Field("Progress")).getText().toString());
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
		AfterRefusal.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Run.RunUntil(() -> ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertTrue(EngineShadow.CallsTo("Init").isEmpty());

		Run.Controller.pause().stop();
		// Stopping the activity unbinds the single connection to the downloader.
		assertEquals(1, shadowOf(App).getUnboundServiceConnections().size());
	}

	@Test
	public void DeliveredFileIsUnpackedWithProgressBeforeInit() throws Exception
	{
		List<Runnable> Held = new ArrayList<Runnable>();
		// Captures AsyncTask work instead of running it, so the test can see that the unzip waits
		// for the progress bar.
		ShadowPausedAsyncTask.overrideExecutor(Held::add);
		Run.PlaceExpansion(Run.ExpansionSize, "DavinciGame/", "DavinciGame/Startup.txt", "startup data", "DavinciGame/Maps/", "DavinciGame/Maps/Town.umap", "town");
		Run.Create();
		Run.FireSurface(480, 800);
		Class<? extends View> BarClass = Class.forName(Run.Package + ".GPProgressBar").asSubclass(View.class);
		Run.RunUntil(() -> Launch.Find(Run.App.getWindow().getDecorView(), BarClass) != null);
		// the unzip runs on AsyncTask's background thread, once the progress bar is there
		assertEquals(1, Held.size());
		// Runs the unzip on its own thread so RunUntil can keep the main looper turning while it
		// works.
		new Thread(Held.get(0)).start();
		Run.RunUntil(() -> !EngineShadow.CallsTo("Init").isEmpty());

		assertEquals("startup data", Read("DavinciGame/Startup.txt"));
		assertEquals("town", Read("DavinciGame/Maps/Town.umap"));
		assertTrue(new File(Run.DataDir, "success.txt").exists());
		// The bar ends at 1.0 once every entry is written.
		assertEquals(1.0f, BarClass.getField("Progress").getFloat(Launch.Find(Run.App.getWindow().getDecorView(), BarClass)), 0.0f);
	}

	@Test
	public void FileOfTheWrongSizeIsNotDelivered() throws Exception
	{
		// One byte short of the expected size, the file counts as absent: the download question
		// appears and nothing is unpacked.
		Run.PlaceExpansion(Run.ExpansionSize - 1, "DavinciGame/", "DavinciGame/Startup.txt", "startup data");
		CreateWithDownloader();
		Run.FireSurface(480, 800);
		NextDialog(0);
		assertFalse(new File(Run.DataDir, "DavinciGame/Startup.txt").exists());
	}

	// the message of the dialog that stops a launch whose install failed, once it shows
	private String Stopped()
	{
		AlertDialog Shown = ShadowAlertDialog.getLatestAlertDialog();
		String Manual = Run.App.getString(Run.App.getResources().getIdentifier("DownloadManualURL", "string", Run.Package));
		// Only a latest dialog whose message starts with the DownloadManualURL string counts;
		// otherwise the result is null.
		return Shown != null && shadowOf(Shown).getMessage().toString().startsWith(Manual) ? shadowOf(Shown).getMessage().toString() : null;
	}

	// the launch until the engine's init, or until the install stops it
	private void CreateToInitOrStop() throws Exception
	{
		Run.Create();
		Run.FireSurface(480, 800);
		Run.RunUntil(() -> !EngineShadow.CallsTo("Init").isEmpty() || Stopped() != null);
	}

	@Test
	public void UnzipSkipsExistingFilesAndEscapingEntries() throws Exception
	{
		// A file already in place with different contents, which the unzip must keep.
		new File(Run.DataDir, "DavinciGame").mkdirs();
		Files.write(new File(Run.DataDir, "DavinciGame/Startup.txt").toPath(), "STARTUP DATA".getBytes("UTF-8"));
		Run.PlaceExpansion(Run.ExpansionSize, "DavinciGame/", "DavinciGame/Startup.txt", "startup data", "../x", "outside", "DavinciGame/After.txt", "after");
		CreateToInitOrStop();
		// Init runs only in the variant where the escaping entry is skipped rather than stopping
		// the unzip.
		assertEquals(EscapeStopsUnzip, EngineShadow.CallsTo("Init").isEmpty());

		assertEquals("STARTUP DATA", Read("DavinciGame/Startup.txt"));
		// Neither variant writes the entry outside the data folder.
		assertFalse(new File(Run.DataDir.getParentFile(), "x").exists());
		assertEquals(!EscapeStopsUnzip, new File(Run.DataDir, "DavinciGame/After.txt").exists());
		assertEquals(!EscapeStopsUnzip, new File(Run.DataDir, "success.txt").exists());
	}

	@Test
	public void UnzipThatFailsStopsTheLaunch() throws Exception
	{
		// a folder stands where the unzip writes a file
		new File(Run.DataDir, "DavinciGame/Startup.txt").mkdirs();
		Run.PlaceExpansion(Run.ExpansionSize, "DavinciGame/", "DavinciGame/Startup.txt", "startup data");
		CreateToInitOrStop();
		assertTrue(EngineShadow.CallsTo("Init").isEmpty());
		// The stop message names the file that could not be written, and success.txt is not
		// created.
		assertTrue(Stopped().contains("Startup.txt"));
		assertFalse(new File(Run.DataDir, "success.txt").exists());
	}

	@Test
	public void SecondLaunchDoesNotUnzipAgain() throws Exception
	{
		// success.txt marks an earlier unzip, so this launch unpacks nothing and the game folder
		// is never created.
		Files.write(new File(Run.DataDir, "success.txt").toPath(), new byte[] { 1 });
		Run.PlaceExpansion(Run.ExpansionSize, "DavinciGame/", "DavinciGame/Startup.txt", "startup data");
		Run.CreateToInit();
		assertFalse(new File(Run.DataDir, "DavinciGame").exists());
	}
}
