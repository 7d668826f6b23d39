/*
 * Shows five horizontal target lines on an offscreen bitmap, each red or green according to a
 * record kept in mLineResults. Callers draw touch strokes and mark lines as done. The bitmap is
 * the display size less 600 px of height. initCanvas rebuilds the bitmap, the exit rectangle and
 * the lines, which wipes any strokes. All drawing is driven by the public methods, and
 * updateRecord calls TouchCallBack.setTouchResult(true) once all five lines are marked. onDraw
 * only copies the bitmap.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class TouchPadLineView extends View {

    private final static String TAG = "TouchPadLineView";
    //for draw
    private Bitmap mBitmap;
    private Canvas mCanvas;
    private Paint mPaint;
    private Rect mExitRect;
    private Context mContext;
    private Resources mRes;
    private TouchCallBack mCallBack;
    private int[] mConfig;
    // should be equal to the Max point number supported by TouchScreen
    private final int MAX_POINT = 10;
    private int width;
    private int height;
    private ArrayList<Point> mPointList;
    private HashSet<Integer> mLivePointSet;
    // should init the sliding distance
    private float mTouchLength = 0;
    private float mSlide = 0;
    //for check
    private long mDownTime = 0;
    /**
     * Subtracted from the real display height to size the bitmap.
     */
    private int bottomHeight = 600; //px
    /**
     * Keys 1 to 5, one per target line; 0 means not done, and drawLines paints a line green only
     * when its value is exactly 1.
     */
    private HashMap<Integer, Integer> mLineResults = new HashMap<Integer, Integer>();


    /**
     * Sets the listener that updateRecord notifies when all five lines are recorded.
     */
    public void setCallBack(TouchCallBack back) {
        mCallBack = back;
    }


    public TouchPadLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mRes = mContext.getResources();
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        display.getRealMetrics(dm);
        width = dm.widthPixels;
        height = dm.heightPixels - bottomHeight;

        mPointList = new ArrayList<Point>();
        for (int i = 0; i < MAX_POINT; i++) {
            mPointList.add(i, null);
        }
        mLivePointSet = new HashSet<Integer>();
        // Must run before initCanvas, because drawLines reads keys 1..5 from mLineResults and unboxes
        // them.
        initRecord();
        initCanvas();
        initPaint();
    }

    /**
     * Also rebuilds mPaint; the line colours come from drawLines, and the final blue stroke style
     * comes from initPaint.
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
        // Redraws the target lines on every canvas rebuild, so their colours always reflect
        // mLineResults.
        drawLines();
        initPaint();
    }

    /**
     * Line coordinates are fixed pixel values, not scaled to width or height. Each lookup unboxes,
     * so a missing key throws NullPointerException. It ends by restoring the blue 5 px stroke for
     * freehand drawing.
     */
    private void drawLines() {
        //line1
        mPaint.setStrokeWidth(20);
        mPaint.setColor(Color.RED);
        if (mLineResults.get(1) == 1) {
            mPaint.setColor(Color.GREEN);
        } else {
            mPaint.setColor(Color.RED);
        }
        mCanvas.drawLine(0, 160, 466, 160, mPaint);

        //line2
        if (mLineResults.get(2) == 1) {
            mPaint.setColor(Color.GREEN);
        } else {
            mPaint.setColor(Color.RED);
        }
        mCanvas.drawLine(982, 160, 1440, 160, mPaint);

        //line3
        if (mLineResults.get(3) == 1) {
            mPaint.setColor(Color.GREEN);
        } else {
            mPaint.setColor(Color.RED);
        }
        mCanvas.drawLine(0, 320, 1440, 320, mPaint);

        //line4
        if (mLineResults.get(4) == 1) {
            mPaint.setColor(Color.GREEN);
        } else {
            mPaint.setColor(Color.RED);
        }
        mCanvas.drawLine(0, 500, 1440, 500, mPaint);

        //line5
        if (mLineResults.get(5) == 1) {
            mPaint.setColor(Color.GREEN);
        } else {
            mPaint.setColor(Color.RED);
        }
        mCanvas.drawLine(0, 660, 1440, 660, mPaint);
        mPaint.setColor(Color.BLUE);
        mPaint.setStrokeWidth(5);

    }

    private void initPaint() {
        // set mPaint to draw line
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.BLUE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(5);
    }

    /**
     * Wipes drawn strokes but keeps the records, so finished lines stay green.
     */
    public void updateDownUI() {
        initCanvas();
        invalidate();
    }

    /**
     * Resets all five records to 0 without redrawing; callers rebuild the canvas afterwards, as
     * clearCanvas does.
     */
    public void initRecord() {
        for (int i = 1; i <= 5; i++) {
            mLineResults.put(i, 0);
        }
    }

    /**
     * Unboxes the stored value, so a position outside 1 to 5 throws NullPointerException.
     */
    public int getCurrentResult(int position) {
        return mLineResults.get(position);
    }

    /**
     * Stores value at position, and reports success only when every other position is already
     * nonzero and value is nonzero. A value of 0 is never stored.
     */
    public void updateRecord(int value, int position) {
        // Example: with records {1, 1, 1, 1, 0}, updateRecord(1, 5) stores 1 at key 5, and since
        // every other key is nonzero the listener fires. updateRecord(0, 3) clears isOk and leaves
        // key 3 unchanged.
        boolean isOk = true;
        for (int i = 1; i <= 5; i++) {
            if (position != i) {
                if (mLineResults.get(i) == 0) {
                    isOk = false;
                }
            } else {
                if (value == 0) {
                    isOk = false;
                } else {
                    mLineResults.put(i, value);
                }
            }
        }
        // Rebuilding recolours the lines from the new records but also erases any strokes.
        initCanvas();
        invalidate();
        if (isOk) {
            // mCallBack must have been set through setCallBack before this point.
            mCallBack.setTouchResult(true);
        }
    }

    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(this.mBitmap, 0, 0, null);
    }

    /**
     * Draws a thick green segment, then restores the blue 5 px stroke so later freehand drawing is
     * unaffected.
     */
    public void updateDrawLines(float x_start, float y_start, float x_end, float y_end) {
        mPaint.setStrokeWidth(20);
        mPaint.setColor(Color.GREEN);
        mCanvas.drawLine(x_start, y_start, x_end, y_end, mPaint);
        invalidate();
        mPaint.setColor(Color.BLUE);
        mPaint.setStrokeWidth(5);


    }


    /**
     * Joins the previous position (o_x, o_y) to the new one using the current paint; the caller
     * keeps track of the previous position.
     */
    public void drawLines(float x, float y, float o_x, float o_y) {
        mCanvas.drawLine(o_x, o_y, x, y, mPaint);
        invalidate();
    }


    public void drawPoint(float x, float y) {
        mCanvas.drawPoint(x, y, mPaint);
        invalidate();
    }


    /**
     * Full reset: all records return to 0, so every line turns red again and all strokes are
     * erased.
     */
    public void clearCanvas() {
        initRecord();
        initCanvas();
        invalidate();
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
     * Called only with true, from updateRecord.
     */
    interface TouchCallBack {
        void setTouchResult(boolean success);
    }
}
