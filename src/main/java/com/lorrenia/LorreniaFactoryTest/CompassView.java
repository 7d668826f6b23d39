/*
 * Draws a compass dial image rotated by the angle CompassTest passes to updateDirection, and on
 * top red arcs showing how far the device has been turned. updateDirection turns each angle into a
 * drawArc start angle and grows a sweep: a right sweep before any wrap past 0/360, and a rising or
 * falling sweep after the first wrap. onDraw sums the sweeps. Once the total passes
 * mNeedRotationdegrees, it posts to the handler from setHandler on each draw, and above 359 it
 * draws a full circle and stops tracking.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

public class CompassView extends ImageView{
	private Drawable compass = null;
	private float mDirection = 0.0f;
	
	private Paint mPaintArc;
	private Handler mHandler;
	
	
	private int mReadingCount = 0;
    
	private float mFirstDirection;
	private float mSecondDirection;
	private float mSweepRight;
	private float mSweepAngle;
	private float mSweepLeft;
	
	private float mSweepRightCurrent;
	private float mSweepAngleCurrent;
	private float mSweepLeftCurrent;
	private String mTestItemAction;
	
	/* Arcs are only drawn after 1200ms. */
	private boolean mArcsEnabled = false;

	/**
	 * -1 means no wrap across 0/360 has been seen yet.
	 */
	private int mZeroCrossing =-1;
	private boolean mFromRight =true;
	/**
	 * Previous shifted angle. It stays -1 until the first tracked reading, so sweep comparisons
	 * start with the second reading.
	 */
	private float mCurrentSecondDirection=-1;
	
	private boolean isComplete = false;
	
	/**
	 * Set to 359 by default; setHandler lowers it to 5 for the pcba action.
	 */
	private float mNeedRotationdegrees = 359.0f;
	private boolean isOK = false;
	
	public CompassView(Context context) {
		super(context);
	}

	
	
	/**
	 * Only this constructor creates mPaintArc and starts the 1200 ms timer that enables the arcs.
	 */
	public CompassView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaintArc = new Paint();
		mPaintArc.setAntiAlias(true);
		mPaintArc.setColor(Color.RED);//painter color
		mPaintArc.setStyle(Paint.Style.STROKE);
		mPaintArc.setStrokeWidth(2);
		
	    new Handler().postDelayed(new Runnable() {
	        @Override
	        public void run() {
	            mArcsEnabled = true;
	        }
	    }, 1200);

	}



	public CompassView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The drawable is cached and sized to the view on the first draw only.
		if (compass == null) {
			compass = this.getDrawable();
			compass.setBounds(0, 0, getWidth(), getHeight());
		}
		canvas.save();
		// Rotates about the view centre so the dial turns in place.
		canvas.rotate(mDirection, getWidth() / 2, getHeight() / 2);
		compass.draw(canvas);
		canvas.restore();
		// In the mmi1 flow, only the dial is drawn until CompassTest calls setOK(true).
		if ("new.test.from.mmi1".equals(mTestItemAction) && LorreniaFactoryTest.mDflConfig && !isOK ) {
		    return;
		}
		
		if(!mArcsEnabled){
			return;
		}
		
		// A 2 px inset keeps the 2 px stroke inside the view bounds.
		RectF rectfdst =  new RectF(2,2,this.getWidth()-2,this.getHeight()-2);
		
		if(isComplete){
			canvas.drawArc(rectfdst, 0, 360, false, mPaintArc);
			return;
		}
		
		canvas.drawArc(rectfdst, mFirstDirection, mSweepRightCurrent, false, mPaintArc);
		canvas.drawArc(rectfdst, 0, mSweepAngleCurrent, false, mPaintArc);
		canvas.drawArc(rectfdst, 0, mSweepLeftCurrent, false, mPaintArc);
		
		// Draws short 5° ticks at angle 0 once the rising or falling sweeps are non-zero.
		if(mSweepAngleCurrent != 0)
	    	canvas.drawArc(rectfdst, 0, -5, false, mPaintArc);
		if(mSweepLeftCurrent  != 0)
			canvas.drawArc(rectfdst, 0, 5,  false, mPaintArc);    
	
	    Log.i("compassview_get","mFirstDirection:" + mFirstDirection + ",mSweepRightCurrent:" + mSweepRightCurrent + ",mSweepAngleCurrent:" + mSweepAngleCurrent + ",mSweepLeftCurrent:" + mSweepLeftCurrent);
		if(mHandler == null)
			return;
		else
		{
			// mSweepLeftCurrent is zero or negative, so subtracting it adds the falling sweep. For
			// example, right 300 plus rising 70 gives 370, which is above 359, so tracking
			// completes and a message is sent.
			if(mSweepAngleCurrent == 0 || mSweepLeftCurrent ==0){
				if(mSweepRightCurrent + mSweepAngleCurrent - mSweepLeftCurrent  > mNeedRotationdegrees){
				    if(mSweepRightCurrent + mSweepAngleCurrent - mSweepLeftCurrent  > 359)
	            		isComplete = true;
					mHandler.sendMessage(new Message());
				}
			}else{
				if(mSweepAngleCurrent - mSweepLeftCurrent > mNeedRotationdegrees){
				    if(mSweepAngleCurrent - mSweepLeftCurrent > 359)
	            		isComplete = true;
					mHandler.sendMessage(new Message());
				}
			}
		}
	}

	public void setHandler(Handler h,String action){
		mHandler = h;
		mTestItemAction = action;
		if("new.test.from.pcba".equals(mTestItemAction)){
			mNeedRotationdegrees = 5;
		}
	}

	public void setOK(boolean ok){
	    isOK = ok;
	}
	
	public void updateDirection(float direction) {
			mSecondDirection = direction;

        mDirection = direction;
        invalidate();
	    
	    // Same mmi1 gating as onDraw: the dial still rotates but sweeps do not grow.
	    if ("new.test.from.mmi1".equals(mTestItemAction) && LorreniaFactoryTest.mDflConfig && !isOK ) {
	        return;
	    }
	    
		if(!mArcsEnabled){
			return ;
		}

		if(isComplete)
			return;
 	    // The first tracked reading fixes the start angle of the right sweep.
 	    mReadingCount++;
 	   if(mReadingCount == 1 ){
 	    	// Shifts by -90 modulo 360: 30 becomes 300 and 120 becomes 30.
 	    	if(direction>=0 && direction<90){
			mFirstDirection = direction+270; 
 	    	}
			if(direction>=90 && direction<=360){
				mFirstDirection = direction-90;
			}
 	    }
 	    
		if(direction>=0 && direction<90){
			mSecondDirection = direction+270;
		}
		if(direction>=90 && direction<=360){
			mSecondDirection = direction-90;
		}
		
		if(mCurrentSecondDirection != -1){
			// mZeroCrossing 1 is a rise across 0 and 2 is a fall across 360. Once set, it is never reset,
			// so all later readings feed only that sweep.
			if(mSecondDirection>0&&mSecondDirection<5&&mCurrentSecondDirection>355&&mCurrentSecondDirection<360)
			{mZeroCrossing = 1;}
			if(mCurrentSecondDirection>0&&mCurrentSecondDirection<5&&mSecondDirection>355&&mSecondDirection<360)
			{mZeroCrossing = 2;}
			// The falling sweep keeps the smallest value of the angle minus 360, so it is
			// negative; a reading of 350 gives -10.
			if(mZeroCrossing == 2)
			{mSweepLeft = mSecondDirection-360;
			if(mSweepLeft < mSweepLeftCurrent)
			{mSweepLeftCurrent = mSecondDirection-360;}
				mCurrentSecondDirection = mSecondDirection;
				return;}
			if(mZeroCrossing == 1)
			{mSweepAngle = mSecondDirection;
			if( mSweepAngle > mSweepAngleCurrent)
			{mSweepAngleCurrent = mSweepAngle;}
				mCurrentSecondDirection = mSecondDirection;
				return;}
			
			if(mZeroCrossing == -1){
	    		// Turning back below the start adds the gap and moves the start. With start 100
	    		// and a reading of 90, the sweep grows by 10 and the start becomes 90.
	    		if(mSecondDirection >= mFirstDirection){
	    			mSweepRight = mSecondDirection - mFirstDirection;
	    			if(mSweepRight > mSweepRightCurrent){
	    				mSweepRightCurrent = mSweepRight;
	    			}
	    		}else{
	    			mSweepRightCurrent = mSweepRightCurrent + mFirstDirection - mSecondDirection;
	    			mFirstDirection = mSecondDirection;
	    		}
	    		}	
		}	        

		mCurrentSecondDirection = mSecondDirection;
	}
}
