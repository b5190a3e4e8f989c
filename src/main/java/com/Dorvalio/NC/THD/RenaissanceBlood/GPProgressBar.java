/*
 * Shows an install splash screen. The bitmap resource is decoded once in the constructor. Each
 * draw scales it to the view's width at the top, paints the same 40-pixel bottom bar as the plain
 * progress bar, and writes a one-line status at the top left whose wording depends on Progress.
 * onMeasure records the size that onDraw relies on.
 */
package com.Dorvalio.NC.THD.RenaissanceBlood;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

class GPProgressBar extends View
{
	private static final String TAG = "UE3";
	
	private Bitmap image = null;
	
	public int TotalWidth = 0, TotalHeight = 0;
	public float Progress = 0.0f;

	
	public GPProgressBar(Context context)
	{
		super(context);
		
		// The decoded bitmap is kept and reused by every onDraw rather than decoded again.
		image = BitmapFactory.decodeResource(context.getResources(), R.drawable.tegrainstallsplash);
	}
	
	public void SetProgress(float InProgress)
	{
		Log.d(TAG, "InProgress: " + InProgress);
		Progress = InProgress;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		TotalWidth = MeasureSpec.getSize(widthMeasureSpec);
		TotalHeight = MeasureSpec.getSize(heightMeasureSpec);
	}
	@Override
	protected void onDraw(Canvas canvas)
	{
		Log.d(TAG, "onDraw: " + (int)(TotalWidth * Progress));
		super.onDraw(canvas);

		// Scale the image as wide as it will take up
		float w = image.getWidth();
		float h = image.getHeight();
		// The height-to-width ratio keeps the image's proportions. A 512x256 image on a view 1080
		// wide gives a rate of 0.5 and is drawn 1080x540 from the top-left corner.
		float rate = h / w;
		Rect src = new Rect(0, 0, (int)w, (int)h );
		Rect dst = new Rect(0, 0, TotalWidth, (int)(TotalWidth * rate) );
		
		// draw the bitmap
		canvas.drawBitmap(image, src, dst, null);

		Paint OurPaint = new Paint();
		OurPaint.setStyle(Paint.Style.FILL);
		
		//background box
		OurPaint.setARGB(255, 70, 70, 70);
		Rect TheRect = new Rect(0,TotalHeight - 40,TotalWidth,TotalHeight);
		canvas.drawRect(TheRect, OurPaint);
	
		//progres
		OurPaint.setARGB(255, 213, 164, 43);
		Rect TheProgressRect = new Rect(0,TotalHeight - 40, (int)(TotalWidth * Progress),TotalHeight);
		canvas.drawRect(TheProgressRect, OurPaint);
		
		OurPaint.setTextSize(24.0f);
		OurPaint.setColor(Color.WHITE);
		// Below 0.98 the bar reads as still installing; from 0.98 up the wait message replaces it.
		if(Progress < 0.98f)
		{
			// The y value is the text baseline; matching it to the 24-pixel text size puts the
			// line just inside the top edge.
			canvas.drawText("Data install", 0, 24.0f, OurPaint);
		}
		else
		{
			canvas.drawText("The system is initialized. Please wait", 0, 24.0f, OurPaint);
		}
	}
	
	
	
	
	
}
