/*
 * Binds the inherited MediaRun to this package's UE3JavaApp, passing fixed constructor arguments.
 */
package com.Dorvalio.NC.THD.RenaissanceBlood;

import com.Dorvalio.NC.MediaRun;

public class MediaTest extends MediaRun
{
	public MediaTest()
	{
		super(UE3JavaApp.class, 5, 380884299L);
	}
}
