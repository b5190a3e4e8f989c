/*
 * Runs the inherited InstallerRun tests against this package's UE3JavaApp.
 */
package com.Dorvalio.NC.Android.RenaissanceBlood;

import com.Dorvalio.NC.InstallerRun;

public class InstallerTest extends InstallerRun
{
	public InstallerTest()
	{
		super(UE3JavaApp.class, 1, 380884295L);
	}
}
