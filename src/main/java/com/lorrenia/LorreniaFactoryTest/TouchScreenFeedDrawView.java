/*
 * A free-draw touch view with a screen-sized bitmap that onDraw copies to the screen. initCanvas
 * paints the bitmap black, centres a tip line and a quit label, and stores a padded hit box around
 * the quit label. onTouchEvent follows up to ten pointers by id: a down draws a dot, and a move
 * draws a line from that pointer's last stored position. A down inside the quit box opens a
 * pass/fail dialog, which reports to TouchScreenAct.gotoActivity, and wipes the drawing.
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
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.HashSet;

public class TouchScreenFeedDrawView  extends View {

     private static final String TAG = "TouchScreenFeedDrawView";

     private Bitmap mBitmap;
     private Paint mPaint;
     private Canvas mCanvas;
     private Context mContext;
     private Resources mRes;
     private TouchScreenAct mActivity;
     private Rect mExitRect;
     private int width;
     private int height;
     /**
      * Indexed by pointer id, not pointer index. A null slot means that id has no stored position.
      */
     private ArrayList<Point> mPointList;
     /**
      * Rebuilt on every event from the ids that are currently down.
      */
     private HashSet<Integer> mLivePointSet;
     private final int MAX_POINT = 10;
     boolean timeOne = true;
     
     public TouchScreenFeedDrawView(Context context, Activity activity) {
         super(context);
         mContext = context;
         mRes = mContext.getResources();
         mActivity = (TouchScreenAct)activity;
         DisplayMetrics dm = new DisplayMetrics();
         final WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
         // getRealMetrics includes the system bar areas, so the bitmap covers the whole
         // full-screen window.
         wm.getDefaultDisplay().getRealMetrics(dm);
         width = dm.widthPixels;
         height = dm.heightPixels;

         mPointList = new ArrayList<Point>();
         // Filling the list with nulls makes set(id, …) valid for ids 0 to 9; set on an empty
         // ArrayList would throw IndexOutOfBoundsException.
         for (int i = 0; i < MAX_POINT; i++)mPointList.add(i, null);
         mLivePointSet = new HashSet<Integer>();

         initCanvas();
         initPaint();
     }

     private void initCanvas(){

         // Each call makes a new bitmap and paint, which throws away anything drawn so far.
         mBitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
         mCanvas = new Canvas();
         mCanvas.setBitmap(mBitmap);
         mPaint = new Paint(Paint.DITHER_FLAG);
         mPaint.setColor(Color.BLACK);
         mCanvas.drawRect(0, 0, width, height, mPaint);

         mPaint.setColor(Color.BLUE);
         mPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.tips_free_text_size));
         String msg = mRes.getString(R.string.str_tips_free_draw);
         Rect msgRect = new Rect();
         mPaint.getTextBounds(msg, 0, msg.length(), msgRect);

         String quitStr = mRes.getString(R.string.str_tips_quit);
         Rect quitRect = new Rect();
         mPaint.getTextBounds(quitStr, 0, quitStr.length(), quitRect);

         // Example with height 1920, tip height 40 and quit height 30: centerY = (1920 - 40 - 30)
         // / 2 = 925, so the tip baseline is at 895 and the quit baseline moves to 925 + 40 + 50 =
         // 1015.
         int centerY = (height - msgRect.height() - quitRect.height()) / 2;
         mCanvas.drawText(msg, (width - msgRect.width()) / 2, centerY - quitRect.height(), mPaint);

         centerY += msgRect.height() + 50;
         int centerX = (width - quitRect.width()) / 2;

         int more = 10;
         mCanvas.drawText(quitStr, centerX, centerY, mPaint);
         // touch area around the quit text that opens the result dialog
         mExitRect = new Rect(centerX - more, centerY - quitRect.height() - more,
                              centerX + quitRect.width() + more, centerY + more);
         // Restores the red round-cap stroke after the blue text settings.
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
        // Pointers past the tenth are ignored, which matches the size of mPointList.
        int pointCount = Math.min(event.getPointerCount(), MAX_POINT);

        // The builder is made on every event but is shown only for a down inside mExitRect.
        AlertDialog.Builder builderFinish = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_DARK);
        builderFinish.setMessage(mRes.getString(R.string.str_tips_content_finish));
        builderFinish.setPositiveButton(mRes.getString(R.string.success), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                mActivity.gotoActivity(true);
        }
        });
        builderFinish.setNegativeButton(mRes.getString(R.string.fail), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                mActivity.gotoActivity(false);
        }
        });

        Log.e(TAG, "devthree=====pointCount=" + pointCount);
        mLivePointSet.clear();
        for (int i = 0; i < pointCount; i++)mLivePointSet.add(event.getPointerId(i));

        // The k-th live id in ascending order is read from pointer index k.
        int CurrentIndex = 0;
        for (int id = 0; id < mPointList.size(); id++){
            if (!mLivePointSet.contains(id)){
                if (mPointList.get(id) != null)mPointList.set(id, null);
            } else {
                Log.e(TAG, "devthree=====id=" + id + "\tevent.getAction()=" + event.getAction());
                Point originPoint = mPointList.get(id);
                // This compares getAction(), not the masked action. Secondary pointer down and up
                // events carry index bits, so they reach default and clear the slot, and the next
                // move then recreates it.
                switch (event.getAction()){
                case MotionEvent.ACTION_DOWN:

                    if (originPoint == null){
                        originPoint = new Point(event.getX(CurrentIndex), event.getY(CurrentIndex));
                        mPointList.set(id, originPoint);
                    }

                    float x = event.getX(CurrentIndex);
                    originPoint.setX(x);
                    float y = event.getY(CurrentIndex);
                    originPoint.setY(y);

                    if (mExitRect.contains((int) x, (int) y)) {
                        AlertDialog alertFinish = builderFinish.show();
                        alertFinish.getButton(AlertDialog.BUTTON_POSITIVE).setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Large);
                        alertFinish.getButton(AlertDialog.BUTTON_NEGATIVE).setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Large);
                        // Resets the canvas behind the dialog; the dot below is drawn on the fresh
                        // bitmap.
                        initCanvas();
                    }

                    mCanvas.drawPoint(x, y, mPaint);

                    break;
                case MotionEvent.ACTION_MOVE:

                    if (originPoint == null){
                        originPoint = new Point(event.getX(CurrentIndex), event.getY(CurrentIndex));
                        mPointList.set(id, originPoint);
                    }

                    float x2 = event.getX(CurrentIndex);
                    float y2 = event.getY(CurrentIndex);

                    // Move samples with a negative coordinate are skipped and the stored position
                    // is kept.
                    if (x2 < 0 || y2 < 0) break;

                    float x1 = originPoint.getX();
                    float y1 = originPoint.getY();

                    originPoint.setX(x2);
                    originPoint.setY(y2);

                    mCanvas.drawLine(x1, y1, x2, y2, mPaint);

                    break;
                default:
                    mPointList.set(id, null);
                    break;
                }

                CurrentIndex++;
            }
        }

        // Requests onDraw so the updated bitmap is shown.
        invalidate();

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
