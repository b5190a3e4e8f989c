/*
 * Binds the inherited EngineRun to this package's UE3JavaApp, passing fixed constructor arguments.
 */
package com.Dorvalio.NC.THD.RenaissanceBlood;

import com.Dorvalio.NC.EngineRun;

public class EngineTest extends EngineRun
{
	public EngineTest()
	{
		super(UE3JavaApp.class, 5, 380884299L, false);
	}
}
