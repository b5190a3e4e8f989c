/*
 * Callback interface through which an implementer receives a single string message.
 */
package com.Dorvalio.NC.Android.RenaissanceBlood;

interface BasicUpdateMessage
{
	public void MessageUpdate( String Message );
}
