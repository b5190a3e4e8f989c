/*
 * Custom view that draws a horizontal progress bar along its bottom edge. onMeasure records the
 * measured size, SetProgress stores a fraction, and onDraw paints a full-width track and then a
 * fill whose width is proportional to that fraction.
 */
package com.Dorvalio.NC.Android.RenaissanceBlood;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

class CustomProgressBar extends View
{
	public int TotalWidth;
	public int TotalHeight;
	
	/**
	 * Fraction of the width to fill, with no clamping; for example, 0.5 on a 600-pixel view fills
	 * 300 pixels.
	 */
	public float Progress;
	
	public CustomProgressBar( Context context )
	{
		super( context );
		TotalWidth = 0;
		TotalHeight = 0;
		Progress = 0.0f;
	}
	
	public void SetProgress( float InProgress )
	{
		Progress = InProgress;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// Kept for onDraw, which reads 0 for both values until the first measure pass.
		TotalWidth = MeasureSpec.getSize(widthMeasureSpec);
		TotalHeight = MeasureSpec.getSize(heightMeasureSpec);
	}
	
	protected void onDraw(Canvas canvas)
	{
		super.onDraw( canvas );
		
		Paint paint = new Paint();
		paint.setStyle( Paint.Style.FILL );
		paint.setARGB( 255, 70, 70, 70 );
		Rect rect = new Rect( 0, TotalHeight - 40, TotalWidth, TotalHeight );
		canvas.drawRect( rect, paint );
		
		paint.setARGB( 255, 213, 164, 43 );
		Rect progressRect = new Rect( 0, TotalHeight - 40, (int) (TotalWidth * Progress), TotalHeight );
		canvas.drawRect( progressRect, paint );
	}
}
