/*
 * Runnable that holds a TextView and a string and applies the string when run, so the change can
 * be handed off as a task.
 */
package com.Dorvalio.NC.Android.RenaissanceBlood;

import android.widget.TextView;

class UpdateProgressText implements Runnable
{
	private TextView OurText;
	private String NewText;
	
	private static final String TAG = "UE3";
	
	public UpdateProgressText(TextView InTextView, String InNewText)
	{
		OurText = InTextView;
		NewText = InNewText;
	}
	
	public void run()
	{
		OurText.setText( NewText );
	}
}
