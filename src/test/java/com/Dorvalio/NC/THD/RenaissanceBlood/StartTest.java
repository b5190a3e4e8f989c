/*
 * Binds the inherited StartRun to this package's UE3JavaApp, passing fixed constructor arguments.
 */
package com.Dorvalio.NC.THD.RenaissanceBlood;

import com.Dorvalio.NC.StartRun;

public class StartTest extends StartRun
{
	public StartTest()
	{
		super(UE3JavaApp.class, 5, 380884299L);
	}
}
