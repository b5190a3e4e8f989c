/*
 * Holds a string that it sets on a TextView when run, so the change can be posted to the thread
 * that owns the view.
 */
package com.Dorvalio.NC.THD.RenaissanceBlood;

import android.widget.TextView;

class UpdateProgressText implements Runnable
{
	private static final String TAG = "UE3";
	
	private TextView OurText;
	private String NewText;
	
	public UpdateProgressText(TextView InTextView, String InNewText)
	{
		OurText = InTextView;
		NewText = InNewText;
	}
	
	@Override
	public void run()
	{
		OurText.setText(NewText);
	}
	
}
