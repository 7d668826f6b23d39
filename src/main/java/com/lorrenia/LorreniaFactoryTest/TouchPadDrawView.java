/*
 * Records touchpad hover movement as red strokes on an offscreen, screen-sized bitmap and measures
 * how far the pointer has travelled. The constructor builds the bitmap and the exit rectangle
 * through initCanvas. onGenericMotionEvent then draws into that bitmap, keeps the last position of
 * each pointer id in mPointList, and adds each hover step to mTouchLength. Through the
 * TouchCallBack set by initData it reports the running distance and signals once the distance
 * reaches the threshold.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.HashSet;

public class TouchPadDrawView extends View {

    private static final String TAG = "TouchScreenFeedDrawView";

    private Paint mPaint;
    private Resources mRes;
    //for draw
    private Bitmap mBitmap;
    private Canvas mCanvas;
    // should be equal to the Max point number supported by TouchScreen
    private final int MAX_POINT = 10;
    private Context mContext;
    private TouchCallBack mCallBack;
    private int width;
    private int height;
    /**
     * Indexed by pointer id; holds the last drawn position for that id, or null when no stroke is
     * in progress for it.
     */
    private ArrayList<Point> mPointList;
    /**
     * Rebuilt on each event from that event's pointer ids, so it reflects only the current event.
     */
    private HashSet<Integer> mLivePointSet;
    /**
     * Distance in pixels since the last ACTION_DOWN, summed over every pointer id rather than kept
     * per pointer.
     */
    private float mTouchLength = 0;
    //for exit, rect clear screen and redraw
    private Rect mExitRect;
    /**
     * Threshold from initData; at its default of 0, the first hover step or release already
     * reaches it.
     */
    private float mSlide = 0;
    //for check
    private long mDownTime = 0;
    boolean timeOne = true;



    /**
     * Passing null stops both distance updates and result signals, because every callback use
     * checks for null.
     */
    public void initData(TouchCallBack back, float slide) {
        mCallBack = back;
        mSlide = slide;
    }

    /**
     * Real display metrics include the system bars, so the bitmap covers the whole screen;
     * mPointList is pre-filled with nulls so that set(id, ...) works for every id from the start.
     */
    public TouchPadDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mRes = mContext.getResources();
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        display.getRealMetrics(dm);
        width = dm.widthPixels;
        height = dm.heightPixels;

        mPointList = new ArrayList<Point>();
        for (int i = 0; i < MAX_POINT; i++) {
            mPointList.add(i, null);
        }
        mLivePointSet = new HashSet<Integer>();
        initCanvas();
        initPaint();
    }

    /**
     * Replaces the bitmap with a fresh black one, which erases all strokes. Example for the exit
     * rectangle: with height 2000, tip text 40 px high and exit text 30 px high, top = (2000 - 70)
     * / 2 + 40 + 50 = 1055, so with the 10 px padding the rectangle spans y 1015 to 1065.
     */
    private void initCanvas() {
        mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas();
        mCanvas.setBitmap(mBitmap);

        mPaint = new Paint(Paint.DITHER_FLAG);
        mPaint.setColor(Color.BLACK);
        mCanvas.drawRect(0, 0, width, height, mPaint);
        mPaint.setColor(Color.BLUE);
        mPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.tips_free_text_size));
        String strTips = mRes.getString(R.string.str_tips_free_draw);
        Rect rectTips = new Rect();
        mPaint.getTextBounds(strTips, 0, strTips.length(), rectTips);
        String strExit = mRes.getString(R.string.str_tips_quit);
        Rect rectExit = new Rect();
        mPaint.getTextBounds(strExit, 0, strExit.length(), rectExit);
        int top = (height - rectTips.height() - rectExit.height()) / 2;
        top += rectTips.height() + 50;
        int left = (width - rectExit.width()) / 2;
        int extraPX = 10;
        mExitRect = new Rect(left - extraPX, top - rectExit.height() - extraPX,
                left + rectExit.width() + extraPX, top + extraPX);

        // A new Paint was created above, so the stroke settings must be applied again.
        initPaint();
    }

    private void initPaint() {
        // set mPaint to draw line
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.RED);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(5);
    }

    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(this.mBitmap, 0, 0, null);
    }
    @Override
    public boolean onGenericMotionEvent(MotionEvent event){
        int pointerIndex = 0;
        int action = 0;
        float x = 0;
        float y = 0;
        float oldX = 0;
        float oldY = 0;
        Point originPoint;
        int id = 0;
        final int pointerCount = Math.min(event.getPointerCount(), MAX_POINT);


        AlertDialog.Builder builder= new AlertDialog.Builder(mContext);
        builder.setMessage(mRes.getString(R.string.str_tips_content_finish));
        builder.setPositiveButton(mRes.getString(R.string.success), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setNegativeButton(mRes.getString(R.string.fail), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });


        Log.e(TAG, "tracer=====pointCount=" + pointerCount);
        // Cleared first so that ids from the previous event do not count as live.
        mLivePointSet.clear();
        //fill up with valid ids
        for (id = 0; id < pointerCount; id++) {
            mLivePointSet.add(event.getPointerId(id));
        }
        id = 0;
        // In the loop below, pointerIndex advances only for live ids, in ascending id order, so
        // the n-th live id is read from event index n.
        pointerIndex = 0;
        //start to do traverse, draw points or lines
        while (id < mPointList.size()) {
            // An absent id loses its stored point, so its next stroke starts fresh instead of
            // joining the old position.
            if (!mLivePointSet.contains(id)) {
                //no points for this id, sometimes point has gone away
                if (mPointList.get(id) != null) {
                    mPointList.set(id, null);
                }
            } else {
                Log.e(TAG, "tracer=====id=" + id + "\tevent.getAction()=" + event.getAction());
                originPoint = mPointList.get(id);
                action = event.getAction();
                // Compares the unmasked action, so pointer-indexed actions and hover enter or exit
                // fall to default, which forgets the id's point.
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // The exit test comes before drawPoint, so after a wipe the dot lands on
                        // the new bitmap.
                        mTouchLength = 0;
                        if (originPoint == null) {
                            originPoint = new Point(event.getX(pointerIndex), event.getY(pointerIndex));
                            mPointList.set(id, originPoint);
                        }
                        x = event.getX(pointerIndex);
                        originPoint.x = x;
                        y = event.getY(pointerIndex);
                        originPoint.y = y;
                        if (mExitRect.contains((int)x, (int)y)) {
                            initCanvas();
                        }
                        mCanvas.drawPoint(x, y, mPaint);
                        break;
                    case MotionEvent.ACTION_UP:
                        Log.i("tester_abcd", "mActivity:" + mCallBack + ",mTouchLength:" + mTouchLength);
                        // A release also signals the result once the threshold is met, even
                        // without a further move.
                        if (mTouchLength >= mSlide && mCallBack != null) {
                            mCallBack.setTouchResult();
                        }
                        mPointList.set(id, null);
                        break;
                    case MotionEvent.ACTION_HOVER_MOVE:
                        if (originPoint == null) {
                            originPoint = new Point(event.getX(pointerIndex), event.getY(pointerIndex));
                            mPointList.set(id, originPoint);
                        }
                        x = event.getX(pointerIndex);
                        y = event.getY(pointerIndex);
                        // skip negative coordinates
                        if (x < 0 || y < 0) break;
                        //check for pnt's release & restore
                        if (mDownTime == 0) {
                            mDownTime = event.getDownTime();
                        } else {
                            // A different down time means a new gesture, so the origin moves to
                            // the current position; the first step then adds zero distance instead
                            // of a line from the previous gesture's end.
                            if (mDownTime != event.getDownTime()) {
                                mDownTime = event.getDownTime();
                                originPoint.x = event.getX(pointerIndex);
                                originPoint.y = event.getY(pointerIndex);
                            }
                        }
                        // A zero x is treated as missing and replaced by the last x, so only the
                        // change in y counts.
                        if (x == 0) {
                            x = originPoint.x;
                        }
                        oldX = originPoint.x;
                        oldY = originPoint.y;
                        // Adds the straight-line step; for example, from (100, 100) to (103, 104)
                        // it adds sqrt(9 + 16) = 5.
                        mTouchLength += Math.sqrt((x - oldX) * (x - oldX) + (y - oldY) * (y - oldY));
                        if (mCallBack != null) {
                            mCallBack.updateDistance(mTouchLength);
                        }
                        originPoint.x = x;
                        originPoint.y = y;

                        mCanvas.drawLine(oldX, oldY, x, y, mPaint);
                        // Fires on every move once the threshold is reached, not only the first
                        // time.
                        if (mTouchLength >= mSlide && mCallBack != null) {
                            mCallBack.setTouchResult();
                        }
                        break;
                    default:
                        mPointList.set(id, null);
                        break;
                }
                pointerIndex ++;
            }
            id ++;
        }

        invalidate();

        return true;
    }

    class Point {
        float x, y;

        public Point(float _x, float _y) {
            x = _x;
            y = _y;
        }

        public float getX() {
            return x;
        }

        public void setX(float _x) {
            x = _x;
        }

        public float getY() {
            return y;
        }

        public void setY(float _y) {
            y = _y;
        }
    }

    /**
     * updateDistance receives the running total after each hover step; setTouchResult marks that
     * the threshold has been reached.
     */
    interface TouchCallBack {
        void setTouchResult();
        void updateDistance(float distance);
    }
}
