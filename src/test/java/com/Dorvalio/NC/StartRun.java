package com.Dorvalio.NC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import unrealengine3.EngineShadow;

// The start of a variant: its launch, with the expansion file in place, through to the engine's init.
@RunWith(RobolectricTestRunner.class)
public abstract class StartRun
{
	protected final Launch Run;

	protected StartRun(Class<? extends Activity> AppClass, int ExpansionVersion, long ExpansionSize)
	{
		Run = new Launch(AppClass, ExpansionVersion, ExpansionSize);
		// Sends android.util.Log output to standard out, so the app's logging shows in the test
		// output.
		ShadowLog.stream = System.out;
	}

	@After
	public void Clean() throws Exception
	{
		Run.Close();
	}

	@Test
	public void LaunchUnpacksTheExpansionAndInitsTheEngine() throws Exception
	{
		Run.Launched();

		assertTrue(new File(Run.DataDir, "success.txt").exists());
		// CheckAndInstallFiles ran (its progress bar is up) and returned, so the engine's init followed
		assertNotNull(Launch.Find(Run.App.getWindow().getDecorView(), Class.forName(Run.Package + ".GPProgressBar").asSubclass(android.view.View.class)));
		assertEquals("startup data", new String(java.nio.file.Files.readAllBytes(new File(Run.DataDir, "DavinciGame/Startup.txt").toPath()), "UTF-8"));
		List<Object[]> Init = EngineShadow.CallsTo("Init");
		// The surface was fired as 480 by 800, yet Init is expected to receive 800 first and 480
		// second.
		assertEquals(800, Init.get(0)[0]);
		assertEquals(480, Init.get(0)[1]);
		assertEquals(false, Init.get(0)[5]);
		// Each setup call must reach the engine exactly once during launch.
		assertEquals(1, EngineShadow.CallsTo("LanguageSet").size());
		assertEquals(1, EngineShadow.CallsTo("GetGraphicsPath").size());
		assertEquals(1, EngineShadow.CallsTo("SystemCheck").size());
	}
}
