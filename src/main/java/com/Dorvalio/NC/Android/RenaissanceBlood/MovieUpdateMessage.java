/*
 * Callback that MoviePreparationThread invokes when preparing or starting a video throws.
 */
package com.Dorvalio.NC.Android.RenaissanceBlood;

interface MovieUpdateMessage
{
	public void MovieError();
}
