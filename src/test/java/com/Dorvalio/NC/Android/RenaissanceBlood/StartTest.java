/*
 * Runs the inherited StartRun tests against this package's UE3JavaApp.
 */
package com.Dorvalio.NC.Android.RenaissanceBlood;

import com.Dorvalio.NC.StartRun;

public class StartTest extends StartRun
{
	public StartTest()
	{
		super(UE3JavaApp.class, 1, 380884295L);
	}
}
