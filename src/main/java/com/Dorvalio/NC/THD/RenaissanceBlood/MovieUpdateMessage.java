package com.Dorvalio.NC.THD.RenaissanceBlood;

/**
 * some functions for our startup movie
 *
 */
interface MovieUpdateMessage
{
	/**
	 * Called from whatever thread runs MoviePreparationThread when preparing the movie fails.
	 */
	public void MovieError();
}
