package com.lorrenia.LorreniaFactoryTest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws three horizontal bars from x = 0 at y 100, 150 and 200. Each bar's length is set by
 * update(), and the listener callback does nothing.
 */
public class DrawView extends View implements TestViewActivity.sensorchangeListener {

	public DrawView(Context context) {
		super(context);
	}
	Paint p=new Paint();
	public float startX = 0, endX,endYx,endZx;
	public float startxY = 0+100;
	public float startyY = 0+150;
	public float startzY = 0+200;
	public DrawView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		p.setStrokeWidth(10);
		p.setColor(Color.RED);
		canvas.drawLine(startX, startxY, endX, startxY, p);
		p.setColor(Color.BLUE);
		canvas.drawLine(startX, startyY, endYx, startyY, p);
		p.setColor(Color.YELLOW);
		canvas.drawLine(startX, startzY, endZx, startzY, p);
	}
	
	public void update(float X, float Y, float Z) {
		// The values are used as raw pixel end points. A negative value draws the bar to the left
		// of x = 0, off screen.
		endX=X;endYx=Y;endZx=Z;
		invalidate();
	}
	@Override
	public	void SensorchangeListener(float x, float y, float z) {
	}
}
