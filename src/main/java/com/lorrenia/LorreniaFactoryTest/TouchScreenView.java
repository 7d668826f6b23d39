/*
 * A border-tracing touch test. initCanvas draws an outer frame inset 5 px and an inner frame inset
 * 10% of the width, and the finger must trace the strip between them. onTouchEvent draws each
 * segment from the previous event's position. On down, move and up it tracks the start point, how
 * far the stroke reached on each axis, and whether it entered the inner area. On up it shows
 * either a success or an error dialog. "Redraw" only dismisses the dialog, while "next" or "give
 * up" calls TouchScreenAct.gotoNextStep.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class TouchScreenView  extends View {

    private static final String TAG = "TouchScreenView";

    private int width;
    private int height;
    private Bitmap mBitmap;
    private Paint mPaint;
    private Canvas mCanvas;
    private Context mContext;
    private Resources mRes;
    private int borderline;
    private TouchScreenAct mActivity;
    /**
     * Position from the previous event, updated at the end of every call. It is the start of the
     * next drawn segment.
     */
    private float x;
    private float y;
    private float mRectWidth;
    private Point originPoint;
    private Point endPoint;
    /**
     * This is not the farthest point. Each axis holds the last coordinate that was more than 200
     * px (x) or 300 px (y) from the start, or the start itself if no such coordinate was reached.
     */
    private Point distancePoint;
    /**
     * Stays true until the stroke enters the inner area. When false, it stops a repeated error
     * dialog during that stroke and any dialog on up. It is reset on every up.
     */
    boolean timeOne = true;

    public TouchScreenView(Context context, Activity activity) {
        super(context);
        mContext = context;
        mRes = mContext.getResources();
        mActivity = (TouchScreenAct)activity;
        borderline = 60;
	   
        DisplayMetrics dm = new DisplayMetrics();  
        // getMetrics can leave out system bar areas, so width and height may be smaller than the
        // physical display.
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm); 
        
        width = dm.widthPixels;
        height = dm.heightPixels;
        distancePoint = new Point(0,0);

        initCanvas();
        initPaint();
    }

    private void initCanvas(){
        mBitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
        mCanvas = new Canvas();
        mCanvas.setBitmap(mBitmap);
        mPaint = new Paint(Paint.DITHER_FLAG);
        mPaint.setStrokeWidth(2.5f);
        mPaint.setColor(Color.BLUE);
        mCanvas.drawLine(5,5, width - 5, 5, mPaint);
        mCanvas.drawLine(width - 5, 5, width - 5, height - 5, mPaint);
        mCanvas.drawLine(5, height - 5, width - 5 , height - 5, mPaint);
        mCanvas.drawLine(5,5, 5, height - 5, mPaint);
        // Example: width 1080 gives an inset of 108 px for the inner frame.
        mRectWidth = (float) (width * 0.1);
        mPaint.setColor(Color.BLUE);
        mCanvas.drawLine(mRectWidth, mRectWidth, width - mRectWidth, mRectWidth, mPaint);
        mCanvas.drawLine(width - mRectWidth, mRectWidth, width - mRectWidth, height - mRectWidth, mPaint);
        mCanvas.drawLine(mRectWidth, height - mRectWidth, width - mRectWidth , height - mRectWidth, mPaint);
        mCanvas.drawLine(mRectWidth, mRectWidth, mRectWidth, height - mRectWidth, mPaint);
        mPaint.setColor(Color.BLUE);
        mPaint.setTextSize(35);
        mPaint.setStrokeWidth(0);
        float middle = (width - mPaint.measureText(mRes.getString(R.string.str_tips)))/2;
        mCanvas.drawText(mRes.getString(R.string.str_tips), middle, height / 2, mPaint);
        // Restores the red stroke after the text settings.
        initPaint();
    }

    private void initPaint(){
            mPaint.setAntiAlias(true);
            mPaint.setColor(Color.RED);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            mPaint.setStrokeWidth(5);
    }

    @ Override
     protected void onDraw(Canvas canvas) {

        canvas.drawBitmap(mBitmap, 0, 0, null);

	}

    @ Override
     public boolean onTouchEvent(MotionEvent event) {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(mRes.getString(R.string.str_tips_content_error))
               .setCancelable(false);
        // A null listener means "redraw" only dismisses the dialog, so the user can trace again on
        // the reset canvas.
        builder.setPositiveButton(mRes.getString(R.string.str_tips_redraw), null);
        builder.setNegativeButton(mRes.getString(R.string.str_tips_give_up), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                mActivity.gotoNextStep();
            }
            });

        AlertDialog.Builder builderFinish = new AlertDialog.Builder(mContext);
        builderFinish.setMessage(mRes.getString(R.string.str_tips_content_ok));
        builderFinish.setPositiveButton(mRes.getString(R.string.str_tips_redraw), null);
        builderFinish.setNegativeButton(mRes.getString(R.string.str_tips_next), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                mActivity.gotoNextStep();
            }
            });

         if (event.getAction() == MotionEvent.ACTION_MOVE){

            float x0 = event.getX();
            float y0 = event.getY();
             // Example: start x 100 and current x 350 gives |250| > 200, so 350 is recorded.
             if (Math.abs(x0 - originPoint.getX()) > 200) {

                distancePoint.setX(x0);

             }
             if (Math.abs(y0 - originPoint.getY()) > 300) {

                 distancePoint.setY(y0);
             }

             // entering the inner rectangle counts as leaving the border track
             if (y0 > mRectWidth && y0 < height - mRectWidth && x0 > mRectWidth && x0 < width - mRectWidth) {
                 // The error dialog appears once per stroke; later moves inside the area only
                 // reset the canvas again.
                 if (timeOne) {
                     AlertDialog alert = builder.create();
                     alert.show();
                 }
                timeOne = false;
                 // Wipes the trace, so later segments of this stroke land on a blank frame.
                 initCanvas();
            }
            mCanvas.drawLine(x, y, x0, y0, mPaint);

            invalidate();
        }

        if (event.getAction() == MotionEvent. ACTION_DOWN){

             x = event.getX();
             y = event.getY();

             // A new start point is set for each stroke. distancePoint is reset to it, so an axis
             // that never passes its threshold contributes 0.
             originPoint = new Point(x, y);
             distancePoint.setX(x);
             distancePoint.setY(y);
             mCanvas.drawPoint(x, y, mPaint);
            invalidate();
           }

        if (event.getAction() == MotionEvent. ACTION_UP){

            endPoint = new Point(event.getX(), event.getY());

            Log.w(TAG, "The origin point : " + "X " + originPoint.getX() + " Y: " + originPoint.getY());
            Log.w(TAG, "The distance's " + "x : " + distancePoint.getX() + "The distance point Y: " + distancePoint.getY());
            Log.w(TAG, "The end point x: " + endPoint.getX() + " Y: " + endPoint.getY());

            // Pass requires staying on the track, ending within 35 px of the start on both axes and
            // having travelled over 200 px in x or 300 px in y.
            if (timeOne && (Math.abs(originPoint.getX() - endPoint.getX()) < 35 && Math.abs(originPoint.getY() - endPoint.getY()) < 35) && (Math.abs(distancePoint.getX() - originPoint.getX()) > 200 || Math.abs(distancePoint.getY() - originPoint.getY()) > 300 )) {
                // Example: start (100, 100), end (120, 90), recorded x 500. The end differences
                // are 20 and 10, both under 35, and |500 - 100| = 400 > 200, so the success dialog
                // shows.
                AlertDialog alertSuccess = builderFinish.create();

                alertSuccess.show();

           } else if (timeOne) {

                 // Shown when the stroke stayed out of the inner area but either ended 35 px or
                 // more from the start or never passed a distance threshold.
                 AlertDialog failAlertDialog = builder.create();
                 failAlertDialog.show();
                }
             // Clears the trace and re-arms timeOne for the next attempt, whichever dialog was
             // shown.
             initCanvas();
             timeOne = true;
            invalidate();
        }

             // Updated after every action, so the next move draws from this point.
             x = event.getX();
             y = event.getY();
	    return true;
	}


    class Point{
        float x;
        float y;

        public Point(float x, float y){
            this.x = x;
            this.y = y;
        }

        public float getX() {
            return x;
        }

        public void setX(float x) {
            this.x = x;
        }

        public float getY() {
            return y;
        }

        public void setY(float y) {
            this.y = y;
        }

    }
}
