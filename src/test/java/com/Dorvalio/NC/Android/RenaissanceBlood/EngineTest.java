/*
 * Runs the EngineRun tests on UE3JavaApp, where a failed system check ends the app.
 */
package com.Dorvalio.NC.Android.RenaissanceBlood;

import com.Dorvalio.NC.EngineRun;

public class EngineTest extends EngineRun
{
	public EngineTest()
	{
		super(UE3JavaApp.class, 1, 380884295L, true);
	}
}
