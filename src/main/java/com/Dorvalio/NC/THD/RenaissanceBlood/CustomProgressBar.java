/*
 * Draws a progress bar across the bottom 40 pixels of the view: a dark gray track spans the full
 * width and a gold fill covers it from the left in proportion to Progress. onMeasure stores the
 * size that onDraw then uses.
 */
package com.Dorvalio.NC.THD.RenaissanceBlood;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

class CustomProgressBar extends View
{
	public int TotalWidth = 0, TotalHeight = 0;
	public float Progress = 0.0f;

	
	public CustomProgressBar(Context context)
	{
		super(context);
	}
	
	/**
	 * Progress is read as a fraction of the width, so 0 to 1 fills from empty to full. Setting it
	 * does not request a redraw, so the new value appears only at the next onDraw.
	 */
	public void SetProgress(float InProgress)
	{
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
		super.onDraw(canvas);
		
		Paint OurPaint = new Paint();
		OurPaint.setStyle(Paint.Style.FILL);
		
		//background box
		OurPaint.setARGB(255, 70, 70, 70);
		Rect TheRect = new Rect(0,TotalHeight - 40,TotalWidth,TotalHeight);
		canvas.drawRect(TheRect, OurPaint);
	
		//progres
		OurPaint.setARGB(255, 213, 164, 43);
		// The fill's right edge is width times Progress; a width of 800 with Progress 0.25 ends
		// the gold part at x = 200.
		Rect TheProgressRect = new Rect(0,TotalHeight - 40, (int)(TotalWidth * Progress),TotalHeight);
		canvas.drawRect(TheProgressRect, OurPaint);
	}
	
	
	
	
	
}
