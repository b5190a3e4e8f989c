/*
 * Custom view that shows a splash image scaled to the view's width, a 40-pixel-tall progress bar
 * along the bottom, and a caption at the top left. The constructor decodes the image once.
 * onMeasure stores the view size and SetProgress logs and stores the fill fraction. onDraw then
 * renders the image, the bar and the caption from that shared state, in that order, so the bar and
 * text paint over the image.
 */
package com.Dorvalio.NC.Android.RenaissanceBlood;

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
	
	public int TotalWidth;
	public int TotalHeight;
	
	public float Progress;
	
	public GPProgressBar( Context context )
	{
		super( context );
		TotalWidth = 0;
		TotalHeight = 0;
		Progress = 0.0f;
		
		image = BitmapFactory.decodeResource( context.getResources(), R.drawable.tegrainstallsplash );
	}
	
	public void SetProgress( float InProgress )
	{
		Log.d( TAG, "InProgress: " + InProgress );
		Progress = InProgress;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		TotalWidth = MeasureSpec.getSize(widthMeasureSpec);
		TotalHeight = MeasureSpec.getSize(heightMeasureSpec);
	}
	
	protected void onDraw(Canvas canvas)
	{
		Log.d( TAG, "onDraw: " + (int) (TotalWidth * Progress) );
		
		super.onDraw( canvas );
		
		float w = image.getWidth();
		float h = image.getHeight();
		// The height-to-width ratio keeps the image's aspect when it is stretched to the full view
		// width; for example, a 400x200 image in an 800-wide view is drawn 800x400.
		float rate = h / w;
		
		canvas.drawBitmap(image, new Rect(0,0,(int)(w),(int)(h)),
										new Rect(0,0,TotalWidth,(int)(TotalWidth * rate)), null);
		
		Paint paint = new Paint();
		paint.setStyle( Paint.Style.FILL );
		paint.setARGB( 255, 70, 70, 70 );
		Rect rect = new Rect( 0, TotalHeight - 40, TotalWidth, TotalHeight );
		canvas.drawRect( rect, paint );
		
		paint.setARGB( 255, 213, 164, 43 );
		Rect progressRect = new Rect( 0, TotalHeight - 40, (int) (TotalWidth * Progress), TotalHeight );
		canvas.drawRect( progressRect, paint );
		
		paint.setTextSize( 24.0f );
		paint.setColor( Color.WHITE );
		// The caption switches once Progress reaches 0.98, so nearly complete progress shows the
		// waiting text instead.
		if(Progress<0.98f)
		canvas.drawText("Data install", 0 , 24.0f , paint);
		else
		canvas.drawText("The system is initialized. Please wait", 0 , 24.0f , paint);
	}
}
