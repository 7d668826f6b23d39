/*
 * Draws three 10-pixel horizontal bars: red at y 100, blue at 150 and yellow at 200. Each bar runs
 * from startX to the end point for its axis. update stores the three end points and invalidates
 * the view so onDraw repaints them, and the shared Paint gets its colour set before each bar.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class DrawView extends View implements TestViewActivity.sensorchangeListener {

	public DrawView(Context context) {
		super(context);
	}
	Paint p=new Paint();
	public float startX = 0, endX,endY,endZ;
	public float xBarY = 0+100;
	public float yBarY = 0+150;
	public float zBarY = 0+200;
	public DrawView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		p.setStrokeWidth(10);
		p.setColor(Color.RED);
		canvas.drawLine(startX, xBarY, endX, xBarY, p);
		p.setColor(Color.BLUE);
		canvas.drawLine(startX, yBarY, endY, yBarY, p);
		p.setColor(Color.YELLOW);
		canvas.drawLine(startX, zBarY, endZ, zBarY, p);
	}
	
	public void update(float x, float y, float z) {
		endX=x;endY=y;endZ=z;
		invalidate();
	}
	@Override
	public	void SensorchangeListener(float x, float y, float z) {
	}
}
