/*
 * Runs a full-screen touch-panel test. It builds a set of target cells, draws their outlines into
 * an offscreen bitmap, and turns each cell green and drops it once a touch point or stroke reaches
 * it. The constructor sizes the bitmap from the real display metrics and draws the tip text. It
 * then fills mRects through drawRect for the "Straight" style or drawCrossRect for "cross", and
 * last resets the paint for finger traces. onTouchEvent checks DOWN points and MOVE segments
 * against the remaining cells, and once none are left, ACTION_UP calls the activity's
 * gotoNextStep.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemProperties;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;

/**
 * Nothing is drawn straight to the screen: every stroke goes into mBitmap through mCanvas, and
 * onDraw only copies that bitmap, so the painted state lasts until the view is discarded.
 */
public class TouchStraightView extends View {

    /**
     * Last touch position seen by onTouchEvent, updated after every event, so each MOVE draws and
     * hit-tests the segment from here to the new point.
     */
    private float x, y;
    /**
     * Offscreen image sized mWidth by mHeight that holds the background, tip text, cell outlines,
     * green fills and white traces.
     */
    private Bitmap mBitmap;
    private Canvas mCanvas;
    private Paint mPaint;
    private Context mContext;
    /**
     * Reused for every non-straight fill, and reset before each cell is traced.
     */
    private Path mPath;
    private int mWidth, mHeight;
    /**
     * Style keys matched with case-sensitive equals in the constructor and onTouchEvent, so any
     * other string builds no cells.
     */
    public static final String STRAIGHT = "Straight";
    public static final String CROSS = "cross";
    private String mStyle;

    private Resources mRes;
    /**
     * Cells still waiting to be touched. It is filled once in the constructor and shrinks as cells
     * are hit, and empty means the test is passed.
     */
    private ArrayList<MyRect> mRects = new ArrayList<MyRect>();
    /**
     * Set once mRects becomes empty. After that, DOWN and MOVE draw nothing and each ACTION_UP
     * advances the activity.
     */
    private boolean mIsfinish = false;
    private TouchScreenAct mActivity;
    private static final String TAG = "TouchStraightView";
    /**
     * Picks the layout in drawCrossRect: true gives the single vertical strip, false gives the two
     * diagonal bands.
     */
    private boolean isFromPCBA = false;

    /**
     * Plain coordinate pair. equals compares both floats exactly, with no tolerance.
     */
    class MyPoint {
        public MyPoint(float x, float y) {
            this.x = x;
            this.y = y;
        }

        float x, y;

        public boolean equals(MyPoint point) {
            boolean result = false;
            if (x == point.x && y == point.y) {
                result = true;
            }
            return result;
        }

    }

    /**
     * Four-corner cell that may be an axis-aligned rectangle or a slanted parallelogram. Corners
     * must be set by the caller before equals or PtInRect runs, because they start null.
     */
    class MyRect {
        MyPoint leftUp;
        MyPoint rightUp;
        MyPoint rightDown;
        MyPoint leftDown;

        /**
         * True only when all four corners match exactly. The build loops use it to skip a cell
         * whose coordinates are already in mRects.
         */
        public boolean equals(MyRect rect) {
            boolean result = false;
            if (leftUp.equals(rect.leftUp) && rightUp.equals(rect.rightUp) && rightDown.equals(rect.rightDown)
                    && leftDown.equals(rect.leftDown)) {
                result = true;
            }
            return result;
        }

        /**
         * Cross product of (p1 - p0) and (p2 - p0). Its sign tells which side of the line through
         * p0 and p2 the point p1 lies on, and zero means collinear.
         */
        private double Multiply(MyPoint p1, MyPoint p2, MyPoint p0) {
            return ((p1.x - p0.x) * (p2.y - p0.y) - (p2.x - p0.x) * (p1.y - p0.y));
        }

        /**
         * A point is inside when it lies between the top and bottom edge lines and between the
         * left and right edge lines; each product <= 0 means opposite sides or on a line. This
         * works for parallelograms, and boundary points count as inside. Example for cell
         * (0,0)-(10,10): point (5,5) gives 50 and -50, so the product is negative and the point is
         * inside. Point (5,15) gives 150 and 50, so the product is positive and the point is
         * outside.
         */
        public boolean PtInRect(MyPoint mp) {
            MyPoint mp1 = leftUp;
            MyPoint mp2 = rightUp;
            MyPoint mp3 = rightDown;
            MyPoint mp4 = leftDown;
            if (Multiply(mp, mp1, mp2) * Multiply(mp, mp4, mp3) <= 0
                    && Multiply(mp, mp4, mp1) * Multiply(mp, mp3, mp2) <= 0) {
                return true;
            }
            return false;
        }
    }

    /**
     * The order matters: the bitmap must exist before anything is drawn, the cells are drawn with
     * red 5-pixel strokes, and initPaint switches to white trace strokes only after that.
     */
    public TouchStraightView(Context context, Activity activity, String style,
            boolean isfrompcba) {
        super(context);
        isFromPCBA = isfrompcba;
        mContext = context;
        mActivity = (TouchScreenAct) activity;
        mRes = mContext.getResources();
        mCanvas = new Canvas();
        mPaint = new Paint(Paint.DITHER_FLAG);
        mPaint.setAntiAlias(true);

        // getRealMetrics gives the full physical display size, including system decoration areas,
        // not just the app window.
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealMetrics(dm);
        mWidth = dm.widthPixels;
        mHeight = dm.heightPixels;
        // A dimension read from resources is subtracted once for each of the two conditions that
        // holds, and it shrinks both the bitmap and every cell layout.
        if (LorreniaFactoryTest.mConcaveScreen) {
            mHeight -= getResources().getDimension(17105309);
        }
        boolean isNotchProduct = getResources().getBoolean(17956972);
        if (isNotchProduct) {
            mHeight -= getResources().getDimension(17105309);
        }
        mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        mCanvas.setBitmap(mBitmap);

        mPaint.setColor(Color.BLACK);
        mCanvas.drawRect(0, 0, mWidth, mHeight, mPaint);

        mPaint.setColor(Color.BLUE);
        mPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.tips_free_text_size));
        // Centres the tip horizontally: for a 1080-pixel width and 400-pixel text, x = 340. y is
        // the text baseline.
        float x = (mWidth - mPaint.measureText(mRes.getString(R.string.str_tips))) / 2;
        float y = 0;
        // Straight puts the tip at mid-height (integer half, e.g. 1000 for 2000). Cross puts it
        // near the bottom (1900) when ro.left_enable_rect is set, otherwise near the top (100).
        if (style.equals(STRAIGHT)) {
            y = mHeight / 2;
        } else if (style.equals(CROSS)) {
            int turnRect = SystemProperties.getInt("ro.left_enable_rect", -1);
            if (turnRect != -1) {
                y = mHeight - mHeight / 20;
            } else {
                y = mHeight / 20;
            }
        }
        mCanvas.drawText(mRes.getString(R.string.str_tips), x, y, mPaint);

        // Fills mRects and outlines each cell. For an unknown style nothing is built, so the view
        // can never reach mIsfinish.
        if (style.equals(STRAIGHT)) {
            drawRect();
        } else if (style.equals(CROSS)) {
            drawCrossRect();
        }

        // Must run after drawing, because drawRect and drawCrossRect leave the paint red with
        // width 5.
        initPaint();

        // Stored only for onTouchEvent, which picks between drawRect fills and path fills with it.
        mStyle = style;
        mPath = new Path();

    }

    // 横竖线
    private void drawRect() {
        // With ro.touch.test equal to "yes" the layout is a full 8 by 10 grid. Any other value
        // gives a ring of border cells whose counts come from resources.
        String panelMode = SystemProperties.get("ro.touch.test");
        int rectXCount = 0, rectYcount = 0;
        if (panelMode.equals("yes")) {
            Log.i("touch", "TouchStraightView----yes----1");
            rectXCount = 8;
            rectYcount = 10;

            // Cell size is the screen divided evenly. For 1080x2000 it is 135 by 200.
            float xSideLength = (float) mWidth / rectXCount;
            float ySideLength = (float) mHeight / rectYcount;
            Log.i(TAG, "drawRect mWidth = " + mWidth + "---xSideLength = " + xSideLength
                    + "---mHeight = " + mHeight + "---ySideLength = " + ySideLength);

            for (int i = 0; i < rectXCount; i++) {
                float incX = i * xSideLength;
                for (int j = 0; j < rectYcount; j++) {
                    float incY = j * ySideLength;
                    MyRect rect = new MyRect();
                    rect.leftUp = new MyPoint(incX, incY);
                    rect.rightUp = new MyPoint(incX + xSideLength, rect.leftUp.y);
                    rect.rightDown = new MyPoint(rect.rightUp.x, incY + ySideLength);
                    rect.leftDown = new MyPoint(rect.leftUp.x, rect.rightDown.y);

                    // Linear scan over mRects, so building is quadratic in cell count. Only
                    // exactly equal corner coordinates count as duplicates.
                    boolean isExist = false;
                    for (MyRect re : mRects) {
                        if (re.equals(rect)) {
                            isExist = true;
                            break;
                        }
                    }
                    if (!isExist) {
                        mRects.add(rect);
                    }
                }
            }

            // Re-adds a bottom row based on mHeight - ySideLength. These coordinates come from
            // different arithmetic than the grid's last row, so they only merge with it when the
            // floats match exactly.
            for (int i = 0; i < rectXCount; i++) {
                float incX = i * xSideLength;

                MyRect rect = new MyRect();
                rect.leftUp = new MyPoint(incX, mHeight - ySideLength);
                rect.rightUp = new MyPoint(incX + xSideLength, rect.leftUp.y);
                rect.rightDown = new MyPoint(rect.rightUp.x, mHeight);
                rect.leftDown = new MyPoint(rect.leftUp.x, rect.rightDown.y);

                boolean isExist = false;
                for (MyRect re : mRects) {
                    if (re.equals(rect)) {
                        isExist = true;
                        break;
                    }
                }
                if (!isExist) {
                    mRects.add(rect);
                }

            }
        } else {
            Log.i("touch1", "SystemProperties.get ro.touch.test====" + panelMode);
            Log.i("touch", "TouchStraightView----no----1");

            // Border layout: top row, right column, bottom row, left column. Corner cells shared
            // by two passes are merged by the equality check when their coordinates match.
            rectXCount = getResources().getInteger(R.integer.rect_x_count);
            rectYcount = getResources().getInteger(R.integer.rect_y_count);

            float xSideLength = (float) mWidth / rectXCount;
            float ySideLength = (float) mHeight / rectYcount;
            Log.i(TAG, "drawRect mWidth = " + mWidth + "---xSideLength = " + xSideLength
                    + "---mHeight = " + mHeight + "---ySideLength = " + ySideLength);

            for (int i = 0; i < rectXCount; i++) {
                float incX = i * xSideLength;

                MyRect rect = new MyRect();
                float realUpY = 0;
                float realDownY = ySideLength;
                // When ro.left_enable_rect is k, top-row columns k through rectXCount-k-1 move
                // down one row. For 6 columns and k=2, columns 2 and 3 sit at y from ySideLength
                // to 2*ySideLength.
                int turnRect = SystemProperties.getInt("ro.left_enable_rect", -1);
                if (turnRect != -1 && i >= turnRect && i < rectXCount - turnRect) {
                    realUpY += ySideLength;
                    realDownY += ySideLength;
                }
                rect.leftUp = new MyPoint(incX, realUpY);
                rect.rightUp = new MyPoint(incX + xSideLength, rect.leftUp.y);
                rect.rightDown = new MyPoint(rect.rightUp.x, realDownY);
                rect.leftDown = new MyPoint(rect.leftUp.x, rect.rightDown.y);
                boolean isExist = false;
                for (MyRect re : mRects) {
                    if (re.equals(rect)) {
                        isExist = true;
                        break;
                    }
                }
                if (!isExist) {
                    mRects.add(rect);
                }
            }
            // Right column, anchored at mWidth - xSideLength so its right edge meets the screen
            // edge.
            for (int i = 0; i < rectYcount; i++) {
                float incY = i * ySideLength;

                MyRect rect = new MyRect();
                {
                    rect.leftUp = new MyPoint(mWidth - xSideLength, incY);
                    rect.rightUp = new MyPoint(mWidth, rect.leftUp.y);
                    rect.rightDown = new MyPoint(rect.rightUp.x, incY + ySideLength);
                    rect.leftDown = new MyPoint(rect.leftUp.x, rect.rightDown.y);
                }
                boolean isExist = false;
                for (MyRect re : mRects) {
                    if (re.equals(rect)) {
                        isExist = true;
                        break;
                    }
                }
                if (!isExist) {
                    mRects.add(rect);
                }
            }

            // Bottom row, anchored at mHeight so its lower edge meets the screen edge.
            for (int i = 0; i < rectXCount; i++) {
                float incX = i * xSideLength;

                MyRect rect = new MyRect();
                rect.leftUp = new MyPoint(incX, mHeight - ySideLength);
                rect.rightUp = new MyPoint(incX + xSideLength, rect.leftUp.y);
                rect.rightDown = new MyPoint(rect.rightUp.x, mHeight);
                rect.leftDown = new MyPoint(rect.leftUp.x, rect.rightDown.y);

                boolean isExist = false;
                for (MyRect re : mRects) {
                    if (re.equals(rect)) {
                        isExist = true;
                        break;
                    }
                }
                if (!isExist) {
                    mRects.add(rect);
                }
            }

            // Left column at x from 0 to xSideLength.
            for (int i = 0; i < rectYcount; i++) {
                float incY = i * ySideLength;

                MyRect rect = new MyRect();
                {
                    rect.leftUp = new MyPoint(0, incY);
                    rect.rightUp = new MyPoint(xSideLength, rect.leftUp.y);
                    rect.rightDown = new MyPoint(rect.rightUp.x, incY + ySideLength);
                    rect.leftDown = new MyPoint(rect.leftUp.x, rect.rightDown.y);
                }
                boolean isExist = false;
                for (MyRect re : mRects) {
                    if (re.equals(rect)) {
                        isExist = true;
                        break;
                    }
                }
                if (!isExist) {
                    mRects.add(rect);
                }
            }
        }

        // Red 5-pixel outlines for every cell built so far.
        mPaint.setColor(Color.RED);
        mPaint.setStrokeWidth(5);
        for (MyRect rect : mRects) {
            // Four segments in drawLines order: top, right, bottom, left edge.
            float[] pts = {
                    rect.leftUp.x, rect.leftUp.y, rect.rightUp.x, rect.rightUp.y,
                    rect.rightUp.x, rect.rightUp.y, rect.rightDown.x, rect.rightDown.y,
                    rect.leftDown.x, rect.leftDown.y, rect.rightDown.x, rect.rightDown.y,
                    rect.leftUp.x, rect.leftUp.y, rect.leftDown.x, rect.leftDown.y
            };
            mCanvas.drawLines(pts, mPaint);
        }
    }

    // 斜线
    private void drawCrossRect() {
        // PCBA layout: a 7 by 9 grid is computed but only column index 3, the middle one, is kept,
        // giving one vertical strip.
        if (isFromPCBA) {
            int rectXCount = 0, rectYcount = 0;
            rectXCount = 7;
            rectYcount = 9;

            float xSideLength = (float) mWidth / rectXCount;
            float ySideLength = (float) mHeight / rectYcount;
            Log.i(TAG, "drawRect mWidth = " + mWidth + "---xSideLength = " + xSideLength
                    + "---mHeight = " + mHeight + "---ySideLength = " + ySideLength);

            for (int i = 0; i < rectXCount; i++) {
                if (i == 3) {
                    float incX = i * xSideLength;
                    for (int j = 0; j < rectYcount; j++) {
                        float incY = j * ySideLength;
                        MyRect rect = new MyRect();
                        rect.leftUp = new MyPoint(incX, incY);
                        rect.rightUp = new MyPoint(incX + xSideLength, rect.leftUp.y);
                        rect.rightDown = new MyPoint(rect.rightUp.x, incY + ySideLength);
                        rect.leftDown = new MyPoint(rect.leftUp.x, rect.rightDown.y);

                        boolean isExist = false;
                        for (MyRect re : mRects) {
                            if (re.equals(rect)) {
                                isExist = true;
                                break;
                            }
                        }
                        if (!isExist) {
                            mRects.add(rect);
                        }
                    }
                }
            }

            // Adds a bottom cell for column 3 anchored at mHeight, and merges it only if it equals
            // the strip's last cell exactly.
            for (int i = 0; i < rectXCount; i++) {
                if (i == 3) {
                    float incX = i * xSideLength;

                    MyRect rect = new MyRect();
                    rect.leftUp = new MyPoint(incX, mHeight - ySideLength);
                    rect.rightUp = new MyPoint(incX + xSideLength, rect.leftUp.y);
                    rect.rightDown = new MyPoint(rect.rightUp.x, mHeight);
                    rect.leftDown = new MyPoint(rect.leftUp.x, rect.rightDown.y);

                    boolean isExist = false;
                    for (MyRect re : mRects) {
                        if (re.equals(rect)) {
                            isExist = true;
                            break;
                        }
                    }
                    if (!isExist) {
                        mRects.add(rect);
                    }
                }
            }
            mPaint.setColor(Color.RED);
            mPaint.setStrokeWidth(5);
            for (MyRect rect : mRects) {
                float[] pts = {
                        rect.leftUp.x, rect.leftUp.y, rect.rightUp.x, rect.rightUp.y,
                        rect.rightUp.x, rect.rightUp.y, rect.rightDown.x, rect.rightDown.y,
                        rect.leftDown.x, rect.leftDown.y, rect.rightDown.x, rect.rightDown.y,
                        rect.leftUp.x, rect.leftUp.y, rect.leftDown.x, rect.leftDown.y
                };
                mCanvas.drawLines(pts, mPaint);
            }
        } else {
            int rectXCount = 0, rectYcount = 0;
            // Diagonal layout: rectYcount rows, with each slanted cell one row high.
            rectYcount = getResources().getInteger(R.integer.rect_y_count);

            float ySideLength = (float) mHeight / rectYcount;
            // sin and tan are only used for the log line. The cell corners
            // depend only on tax, xSideLength and ySideLength.
            double sin = mHeight / (double) mWidth;
            sin = Math.atan(sin);
            sin = Math.sin(sin);

            double tan = mHeight / (double) (mWidth - 3 * ((float) mWidth / (rectYcount + 3)));

            // With rectYcount rows the width is split into rectYcount+3 steps of tax. Each cell is
            // 3 steps wide and moves one step sideways per row. For width 1080 and 9 rows, tax =
            // 90 and cells are 270 wide.
            float tax = (float) mWidth / (rectYcount + 3);

            float xSideLength = tax * 3;

            Log.i(TAG, "drawCrossRect sin = " + sin + "---tan = " + tan + "---tanX = " + tax
                    + "---xSideLength = " + xSideLength);
            // First band runs top-left to bottom-right. Each cell's top edge is shifted one tax to
            // the left of its bottom edge.
            for (int i = 0; i < rectYcount; i++) {
                MyRect rect = new MyRect();
                // Row i has its bottom at (i+1)*ySideLength. For tax 90, row 0 has bottom corners
                // at x 90 and 360 and top corners at x 0 and 270. Row 8 has bottom corners at 810
                // and 1080, so the band spans the full width.
                rect.leftDown = new MyPoint((i + 1) * tax, (i + 1) * ySideLength);
                rect.rightDown = new MyPoint(rect.leftDown.x + xSideLength, rect.leftDown.y);

                rect.rightUp = new MyPoint(rect.rightDown.x - tax, i * ySideLength);
                rect.leftUp = new MyPoint(rect.rightUp.x - xSideLength, rect.rightUp.y);

                boolean isExist = false;
                for (MyRect re : mRects) {
                    if (re.equals(rect)) {
                        isExist = true;
                        break;
                    }
                }
                if (!isExist) {
                    mRects.add(rect);
                }
            }

            // Second band mirrors the first, running top-right to bottom-left, with each top edge
            // shifted one tax to the right.
            for (int i = 0; i < rectYcount; i++) {
                MyRect rect = new MyRect();

                // For tax 90 and width 1080, row 0 has bottom corners at x 720 and 990 and top
                // corners at 810 and 1080.
                rect.rightDown = new MyPoint(mWidth - (i + 1) * tax, (i + 1) * ySideLength);
                rect.leftDown = new MyPoint(rect.rightDown.x - xSideLength, rect.rightDown.y);

                rect.leftUp = new MyPoint(rect.leftDown.x + tax, i * ySideLength);
                rect.rightUp = new MyPoint(rect.rightDown.x + tax, rect.leftUp.y);

                boolean isExist = false;
                for (MyRect re : mRects) {
                    if (re.equals(rect)) {
                        isExist = true;
                        break;
                    }
                }
                if (!isExist) {
                    mRects.add(rect);
                }

            }

            // The two bands cross near the middle but lean opposite ways, so their cells stay
            // separate entries and are outlined individually.
            mPaint.setColor(Color.RED);
            mPaint.setStrokeWidth(5);
            for (MyRect rect : mRects) {
                float[] pts = {
                        rect.leftUp.x, rect.leftUp.y, rect.rightUp.x, rect.rightUp.y,
                        rect.rightUp.x, rect.rightUp.y, rect.rightDown.x, rect.rightDown.y,
                        rect.leftDown.x, rect.leftDown.y, rect.rightDown.x, rect.rightDown.y,
                        rect.leftUp.x, rect.leftUp.y, rect.leftDown.x, rect.leftDown.y
                };
                mCanvas.drawLines(pts, mPaint);
            }
        }
    }

    // 求取小于较小数的最大公约数, n 非 0 时只查到 n 为止
    private int getMaxDivide(int a, int b, int n) {
        // Equal inputs return themselves. Otherwise only divisors below the smaller value are
        // tried, so the smaller value itself is never returned. For (12, 18) the common divisors
        // 2, 3 and 6 give 6. For (6, 12) the result is 3. With no common divisor the result is 1.
        if (a == b)
            return a;
        int max = 0, min = 0;
        if (a > b) {
            max = a;
            min = b;
        } else {
            max = b;
            min = a;
        }

        int result = 1;
        for (int i = 2; i < min; i++) {
            if (max % i == 0 && min % i == 0) {
                result = i;
            }
            // With n nonzero the search stops once i reaches n. For (12, 18, 3), only 2 and 3 are
            // tried, so the result is 3.
            if (n != 0 && i >= n)
                break;
        }

        return result;
    }

    // 要判断线段两端点在直线(两端点)的左右,可以用下面的方法(叉乘)
    float PointAtLineLeftRight(MyPoint ptStart, MyPoint ptEnd, MyPoint ptTest) {
        // Shifts both line points so ptTest is the origin. The cross product's sign then gives the
        // side: 1, -1, or 0 when the three points are collinear.
        float nStartx = ptStart.x, nStarty = ptStart.y, nEndx = ptEnd.x, nEndy = ptEnd.y, nTestx = ptTest.x, nTesty = ptTest.y;
        nStartx -= nTestx;
        nStarty -= nTesty;
        nEndx -= nTestx;
        nEndy -= nTesty;
        float nRet = nStartx * nEndy - nStarty * nEndx;
        if (nRet == 0)
            return 0;
        if (nRet > 0)
            return 1;
        if (nRet < 0)
            return -1;

        return 0;
    }

    // 判断直线相交
    boolean IsTwoLineIntersect(MyPoint ptLine1Start, MyPoint ptLine1End, MyPoint ptLine2Start,
            MyPoint ptLine2End) {
        float nLine1Start = PointAtLineLeftRight(ptLine2Start, ptLine2End, ptLine1Start),
                nLine1End = PointAtLineLeftRight(ptLine2Start, ptLine2End, ptLine1End);
        if (nLine1Start * nLine1End >= 0)
            return false;

        // The test is repeated the other way round. Both must pass for the segments to properly
        // cross, because one alone would accept a segment that crosses only the extended line.
        float nLine2Start = PointAtLineLeftRight(ptLine1Start, ptLine1End, ptLine2Start),
                nLine2End = PointAtLineLeftRight(ptLine1Start, ptLine1End, ptLine2End);
        if (nLine2Start * nLine2End >= 0)
            return false;

        return true;
    }

    // 判断直线和矩形相交
    boolean IsLineIntersectRect(MyPoint ptStart, MyPoint ptEnd, MyRect rect) {
        // An endpoint inside or on the cell counts as a hit, which catches short strokes that stay
        // inside a cell without crossing an edge.
        if (rect.PtInRect(ptStart) || rect.PtInRect(ptEnd))
            return true;

        // Otherwise the stroke must cross one of the four edges properly. A stroke that only
        // grazes a corner or runs along an edge with both ends outside is not a hit.
        if (IsTwoLineIntersect(ptStart, ptEnd, rect.leftUp, rect.leftDown))
            return true;
        if (IsTwoLineIntersect(ptStart, ptEnd, rect.leftDown, rect.rightDown))
            return true;
        if (IsTwoLineIntersect(ptStart, ptEnd, rect.rightDown, rect.rightUp))
            return true;
        if (IsTwoLineIntersect(ptStart, ptEnd, rect.leftUp, rect.rightUp))
            return true;

        return false;
    }

    /**
     * Finger-trace paint: white, width 2, round caps so single DOWN points show as dots.
     */
    private void initPaint() {
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(2);
    }

    /**
     * Returning true for every event keeps the view receiving the MOVE and UP events of each
     * gesture it sees. Only the plain action codes are handled, and any other action just updates
     * x and y.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                if (!mIsfinish) {
                    x = event.getX();
                    y = event.getY();
                    mPaint.setColor(Color.WHITE);
                    mCanvas.drawPoint(x, y, mPaint);
                    MyPoint point = new MyPoint(x, y);
                    // i advances only when nothing is removed, because remove(i) shifts the next
                    // cell into slot i. A point on a shared edge can clear several cells at once.
                    for (int i = 0; i < mRects.size();) {
                        MyRect rect = mRects.get(i);
                        if (rect.PtInRect(point)) {
                            mPaint.setColor(Color.GREEN);
                            // Straight cells are axis-aligned, so a plain drawRect from the
                            // top-left to the bottom-right corner fills them. Slanted cells need
                            // the closed path.
                            if (mStyle.equals(STRAIGHT)) {
                                mCanvas.drawRect(rect.leftUp.x, rect.leftUp.y,
                                        rect.rightDown.x, rect.rightDown.y, mPaint);
                            } else {
                                mPaint.setStyle(Paint.Style.FILL);
                                mPath.reset();
                                mPath.moveTo(rect.leftUp.x, rect.leftUp.y);
                                mPath.lineTo(rect.rightUp.x, rect.rightUp.y);
                                mPath.lineTo(rect.rightDown.x, rect.rightDown.y);
                                mPath.lineTo(rect.leftDown.x, rect.leftDown.y);
                                mPath.lineTo(rect.leftUp.x, rect.leftUp.y);
                                mCanvas.drawPath(mPath, mPaint);
                            }
                            // A cell is coloured once and then dropped, so touching it again has
                            // no further effect.
                            mRects.remove(i);

                            if (mRects.size() == 0) {
                                mIsfinish = true;
                            }
                        } else {
                            i++;
                        }
                    }

                    invalidate();
                }
            }
                break;
            case MotionEvent.ACTION_MOVE: {

                // Skips zero-length moves. Otherwise both PointAtLineLeftRight results are zero
                // and the segment test could only hit through PtInRect.
                if (!mIsfinish && (x != event.getX() || y != event.getY())) {
                    mPaint.setColor(Color.WHITE);
                    mCanvas.drawLine(x, y, event.getX(), event.getY(), mPaint);
                    for (int i = 0; i < mRects.size();) {
                        MyRect rect = mRects.get(i);

                        // Tests the whole segment since the last event, so a fast swipe that skips
                        // over a cell between samples still clears it.
                        if (IsLineIntersectRect(new MyPoint(x, y), new
                                MyPoint(event.getX(), event.getY()),
                                rect)) {
                            mPaint.setColor(Color.GREEN);
                            if (mStyle.equals(STRAIGHT)) {
                                mCanvas.drawRect(rect.leftUp.x, rect.leftUp.y,
                                        rect.rightDown.x, rect.rightDown.y, mPaint);
                            } else {
                                mPaint.setStyle(Paint.Style.FILL);
                                mPath.reset();
                                mPath.moveTo(rect.leftUp.x, rect.leftUp.y);
                                mPath.lineTo(rect.rightUp.x, rect.rightUp.y);
                                mPath.lineTo(rect.rightDown.x, rect.rightDown.y);
                                mPath.lineTo(rect.leftDown.x, rect.leftDown.y);
                                mPath.lineTo(rect.leftUp.x, rect.leftUp.y);
                                mCanvas.drawPath(mPath, mPaint);
                            }
                            mRects.remove(i);
                            if (mRects.size() == 0) {
                                mIsfinish = true;
                            }

                        } else {
                            i++;
                        }
                    }

                    invalidate();
                }
            }

                break;
            // The activity advances only on lifting the finger after the last cell is cleared, and
            // again on every later ACTION_UP.
            case MotionEvent.ACTION_UP:
                if (mIsfinish) {
                    mActivity.gotoNextStep();
                }
                break;
        }

        // Runs for every action, including ignored ones and those after finishing, so the next
        // MOVE segment starts from the latest sample.
        x = event.getX();
        y = event.getY();

        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Copies the whole offscreen bitmap at the origin. invalidate calls in onTouchEvent
        // schedule this.
        canvas.drawBitmap(mBitmap, 0, 0, mPaint);
    }

}
