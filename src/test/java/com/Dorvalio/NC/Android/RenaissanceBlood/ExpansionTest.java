/*
 * Runs the ExpansionRun tests on UE3JavaApp, where an escaping zip entry is skipped.
 */
package com.Dorvalio.NC.Android.RenaissanceBlood;

import com.Dorvalio.NC.ExpansionRun;

public class ExpansionTest extends ExpansionRun
{
	public ExpansionTest()
	{
		super(UE3JavaApp.class, 1, 380884295L, false);
	}
}
