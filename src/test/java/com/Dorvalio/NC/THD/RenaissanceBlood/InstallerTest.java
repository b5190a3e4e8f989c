/*
 * Binds the inherited InstallerRun to this package's UE3JavaApp, passing fixed constructor
 * arguments.
 */
package com.Dorvalio.NC.THD.RenaissanceBlood;

import com.Dorvalio.NC.InstallerRun;

public class InstallerTest extends InstallerRun
{
	public InstallerTest()
	{
		super(UE3JavaApp.class, 5, 380884299L);
	}
}
