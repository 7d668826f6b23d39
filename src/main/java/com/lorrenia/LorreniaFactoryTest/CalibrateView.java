/*
 * Draws a ring of tick marks, one every 5 degrees, with a red ball whose position follows two tilt
 * values, and marks each tick where the ball has pushed past the circle. updateCalibrateView
 * scales the inputs to a position and invalidates. onDraw sets the radius to a quarter of the
 * width. drawBall then places the ball, records a tick index for any position outside the circle,
 * and draws recorded ticks red and longer and the rest dark gray. checkCalibration returns true
 * and resets once 72 distinct indices are recorded; calibrationPause resets unconditionally.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;

public class CalibrateView extends View {
	/**
	 * Set from the view width in onDraw and zero before the first draw, so early
	 * updateCalibrateView calls scale inputs by 2*(0+10)=20.
	 */
	private int mCircleRadii = 0;
	private float mPosX = 0;
	private float mPosY = 0;
	private Paint mPaint = new Paint();
	/**
	 * Distinct tick indices (angle divided by 5) the ball has reached outside the circle. Drawing
	 * shifts them by 18 steps, that is 90 degrees.
	 */
	private ArrayList<Integer> mRecordedTicks = null;
	/**
	 * Degrees between ticks, giving 360/5 = 72 ticks around the ring.
	 */
	private final int mLineSpace = 5;
	private boolean mViewInit = false;
	public CalibrateView(Context context) {
		this(context,null);
	}
	
	public CalibrateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRecordedTicks = new ArrayList<Integer>();
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.DKGRAY);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(2);
		mViewInit = false;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Recomputed every frame, e.g. a 480-px wide view gives 120.
		mCircleRadii = getWidth()/4;
		drawBall(canvas);
	}
	
	private void drawCircleLine(Canvas canvas) {
		float horizontalCenter = getWidth()/2;//横向偏移值
		float verticalCenter = getHeight()/2;//纵向偏移值
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.GRAY);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(4);
		for (int i = 0; i*mLineSpace < 360; i++) {

			float delsin   = (float) (mCircleRadii * Math.sin(i*mLineSpace*Math.PI/180));
			float delcon = (float) (mCircleRadii * Math.cos(i*mLineSpace*Math.PI/180));
			float moresin   = (float) (30 * Math.sin(i*mLineSpace*Math.PI/180));
			float morecon = (float) (30 * Math.cos(i*mLineSpace*Math.PI/180));
			
			boolean hitBit = false;
			int m = 0;
			for (int j = 0; j < mRecordedTicks.size(); j++) {
				m = mRecordedTicks.get(j);
				m += 18;
				Log.i("fengjun0425", "m="+(m-18)+"  i="+i);
				if (((m-18) == i)) {
					hitBit = true;
					break;
				}
			}
			if (hitBit) {
				mPaint.setColor(Color.RED);
				delsin = (float) ((mCircleRadii+15)*Math.sin(i*mLineSpace*Math.PI/180))  +  mCircleRadii;
				delcon = (float) ((mCircleRadii+15)*Math.cos(i*mLineSpace*Math.PI/180))  +  mCircleRadii;
				moresin = (float) (40 * Math.sin(m*mLineSpace*Math.PI/180));
				morecon = (float) (40 * Math.cos(m*mLineSpace*Math.PI/180));
			}
			else
			{
				mPaint.setColor(Color.GRAY);
			}
			canvas.save();
			canvas.drawLine(horizontalCenter + delsin,			  verticalCenter + delcon,			
					horizontalCenter + delsin + moresin, verticalCenter + delcon + morecon,
					mPaint);
			canvas.restore();
		}		
	}
	
	private void drawBall(Canvas canvas) {
		float horizontalCenter = getWidth()/2;
		float verticalCenter = getHeight()/2;
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.RED);		
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setStrokeWidth(10);
		canvas.save();
		// Projects the position onto the circle while keeping its direction, e.g. position (30,40)
		// with radius 100 gives (60,80).
		double  delsin = mCircleRadii * mPosX/Math.sqrt(mPosX * mPosX + mPosY * mPosY);
		float  delsinF = (float) delsin;
		float  delcon = (float) (mPosY * delsin / mPosX);
		// Only a position beyond the radius records a tick; inside it, the ball is drawn on the
		// circle and nothing is recorded.
		if ((mPosX*mPosX + mPosY*mPosY) > mCircleRadii * mCircleRadii) {
			// angle of the ball position on the circle, from the law of cosines
			double theta = Math.acos((mCircleRadii * mCircleRadii + mCircleRadii * mCircleRadii
					- ((mCircleRadii - delsinF) * (mCircleRadii - delsinF) + delcon * delcon))
					/ (2 * mCircleRadii * mCircleRadii));
			double thetaDegrees;
			// acos yields 0 to 180 degrees, so a positive delcon (below centre on screen) is
			// mirrored to cover the full turn, e.g. theta 30 gives 330 and tick floor(330/5)=66.
			if (delcon > 0) {
				thetaDegrees = 360 - Math.toDegrees(theta);
			}
			else
			{
				thetaDegrees = Math.toDegrees(theta);
			}
			int tickIndex = (int) Math.floor(thetaDegrees/mLineSpace);
			// Keeps each index once, so the list size counts distinct ticks.
			if (!mRecordedTicks.contains(tickIndex)) {
				mRecordedTicks.add(tickIndex);
			}
			// Repeats the projection at radius+15 so the ball sits just outside the ring of ticks.
			delsin = (mCircleRadii+15)*mPosX / Math.sqrt(mPosX*mPosX+mPosY*mPosY);
			delsinF = (float) delsin;
			delcon = (float) (mPosY * delsin / mPosX);			
			canvas.drawCircle(horizontalCenter + delsinF, 
					verticalCenter + delcon, 10, mPaint);			
		}
		else
		{
			canvas.drawCircle(horizontalCenter + delsinF, 
					verticalCenter + delcon, 10, mPaint);
		}
		canvas.restore();
		//画记录线
		drawCompleteLine(canvas);
	}
	
	void drawCompleteLine(Canvas canvas){
		float horizontalCenter = getWidth()/2;//横向偏移值
		float verticalCenter = getHeight()/2;//纵向偏移值
		for (int i = 0; i < mRecordedTicks.size(); i++) {
			int m = 0;
			m = mRecordedTicks.get(i);
			// Adding 18 steps converts the index, measured from the positive x axis, to the
			// sin-for-x, cos-for-y angle used below, so the mark lands where the ball crossed.
			m = m + 18;

			Log.i("20170424_angle","show this nn in colection--->" + m);		
			// Recorded ticks start 15 px outside the ring and are 40 px long.
			float delsin   = (float) ((mCircleRadii+15)*Math.sin(m*mLineSpace*Math.PI/180));
			float delcon = (float) ((mCircleRadii+15)*Math.cos(m*mLineSpace*Math.PI/180));
			float moresin   = (float) (40 * Math.sin(m*mLineSpace*Math.PI/180));
			float morecon = (float) (40 * Math.cos(m*mLineSpace*Math.PI/180));
			mPaint.setAntiAlias(true);
			mPaint.setColor(Color.RED);
			mPaint.setStrokeWidth(2);
			canvas.save();
			canvas.drawLine(horizontalCenter + delsin,			  verticalCenter + delcon,			
					horizontalCenter + delsin + moresin, verticalCenter + delcon + morecon,
					mPaint);
			canvas.restore();
			
		}
		// Each index 0..71 not yet recorded gets a short 20 px dark-gray tick on the ring itself.
		for (int j = 0; j < 72; j++) {
			if (!mRecordedTicks.contains(j)) {
				int s = j + 18;
				float delsin   = (float) (mCircleRadii * Math.sin(s*mLineSpace*Math.PI/180));
				float delcon = (float) (mCircleRadii * Math.cos(s*mLineSpace*Math.PI/180));
				float moresin   = (float) (20 * Math.sin(s*mLineSpace*Math.PI/180));
				float morecon = (float) (20 * Math.cos(s*mLineSpace*Math.PI/180));				
				mPaint.setAntiAlias(true);
				mPaint.setColor(Color.DKGRAY);
				mPaint.setStrokeWidth(2);
				canvas.save();
				canvas.drawLine(horizontalCenter + delsin,			  verticalCenter + delcon,			
						horizontalCenter + delsin + moresin, verticalCenter + delcon + morecon,
						mPaint);
				canvas.restore();			
			}				
		}
	}
	
	public void updateCalibrateView(float valuesX,
								   float valuesY) {
		// Swaps the axes and negates y, scaled by 2*(radius+10); e.g. radius 100 and valuesY 0.5
		// give mPosX 110, just past the circle.
		mPosX = 2*(mCircleRadii+10)*valuesY;
		mPosY = -2*(mCircleRadii+10)*valuesX;
		// A zero reading would give 0/0 in drawBall, so the ball is placed exactly on the radius
		// at angle zero, which records no tick.
		if (mPosX == 0 && mPosY == 0) {
			mPosX = mCircleRadii;
		}
		invalidate();
	}
		
	public boolean checkCalibration() {
		boolean ret = false;
		// Needs 72 distinct indices. Success also resets the position and ticks so the next run
		// starts empty.
		if (mRecordedTicks.size() >= 360/mLineSpace) {
			ret   = true;
			mPosY = 0;
			mPosX = 0;
			mRecordedTicks.clear();
		}		
		return ret;
	}
	
	/**
	 * Same reset as a successful check, applied whatever the progress.
	 */
	public void calibrationPause() {
		mPosY = 0;
		mPosX = 0;
		mRecordedTicks.clear();
	}
}
