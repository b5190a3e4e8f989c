/*
 * Runs the inherited MediaRun tests against this package's UE3JavaApp.
 */
package com.Dorvalio.NC.Android.RenaissanceBlood;

import com.Dorvalio.NC.MediaRun;

public class MediaTest extends MediaRun
{
	public MediaTest()
	{
		super(UE3JavaApp.class, 1, 380884295L);
	}
}
