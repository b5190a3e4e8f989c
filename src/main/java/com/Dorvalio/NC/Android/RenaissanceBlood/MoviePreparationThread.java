/*
 * Runnable that prepares the given MediaPlayer synchronously, starts playback from the prepared
 * callback, and reports any failure through MovieUpdateMessage.
 */
package com.Dorvalio.NC.Android.RenaissanceBlood;

import android.media.MediaPlayer;
import android.util.Log;

class MoviePreparationThread implements Runnable
{
	private MediaPlayer OurMediaPlayer;
	private MovieUpdateMessage MessageSystem;
	
	private static final String TAG = "UE3";
	
	public MoviePreparationThread( MediaPlayer InMediaPlayer, MovieUpdateMessage InMessageSystem )
	{
		OurMediaPlayer = InMediaPlayer;
		MessageSystem = InMessageSystem;
	}
	
	public void run()
	{
		try
		{
			// The listener is registered before prepare, so the start call is already in place
			// when preparation finishes.
			OurMediaPlayer.setOnPreparedListener( new MediaPlayer.OnPreparedListener()
			{
				public void onPrepared(MediaPlayer mp)
				{
					mp.start();
				}
			});
			OurMediaPlayer.prepare();
		}
		catch(Exception e)
		{
			Log.d( TAG, "EXCEPTION - Couldn't start video!!!" );
			MessageSystem.MovieError();
		}
	}
}
