/*
 * Binds the inherited ExpansionRun to this package's UE3JavaApp, passing fixed constructor
 * arguments.
 */
package com.Dorvalio.NC.THD.RenaissanceBlood;

import com.Dorvalio.NC.ExpansionRun;

public class ExpansionTest extends ExpansionRun
{
	public ExpansionTest()
	{
		super(UE3JavaApp.class, 5, 380884299L, true);
	}
}
