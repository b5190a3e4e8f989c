package com.Dorvalio.NC.THD.RenaissanceBlood;

/**
 *	Small interface to handle basic messages
 *
 */
interface BasicUpdateMessage
{
	/**
	 * Single callback that hands one status message string to the implementer.
	 */
	public void MessageUpdate(String InMessage);
}
