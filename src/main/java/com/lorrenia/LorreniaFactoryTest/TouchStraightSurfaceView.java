/*
 * Runs an on-screen touch test on a transparent SurfaceView. It draws red-outlined cells: a border
 * ring or full grid in the straight style, and a plus or two crossing diagonal bands in the cross
 * style. A cell turns green and is dropped once a touch point or stroke segment hits it.
 * onTouchEvent runs on the UI thread and posts each event as a Message to TouchHandler, which runs
 * on a HandlerThread, queues it as a point or a line in two Vectors and calls drawCanvas to
 * consume them. surfaceCreated must run first, because it builds and draws the cells and creates
 * the handler; until then sendTouchEvent drops events. When mRects empties, mIsfinish is set and
 * mHandler gets message 0; with mIsDrawLine set, strokes are painted white instead and no cells
 * are cleared.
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
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Vector;

public class TouchStraightSurfaceView  extends SurfaceView {
	private static final String TAG = "TouchStraightSurfaceView";
	private SurfaceCallback mSurfaceCallback = new SurfaceCallback();
	/**
	 * Started in surfaceCreated only when non-null; stopped, joined and cleared in
	 * surfaceDestroyed.
	 */
	private MyDrawThread mMyDrawThread;
	/**
	 * Cells still to be touched. drawRect and drawCrossRect fill it, and drawCanvas shrinks it on
	 * the handler thread; an empty list means every cell was hit.
	 */
	private ArrayList<MyRect> mRects = new ArrayList<MyRect>();
	/**
	 * Copy of the cell list taken at the end of each build; later removals from mRects do not
	 * change it, though the cell objects are shared.
	 */
	private ArrayList<MyRect> mRectsBack;
	/**
	 * Once true, onTouchEvent ignores input and drawCanvas no longer reports completion; set
	 * through setFinish or when the last cell is cleared.
	 */
	private boolean mIsfinish = false;
	/**
	 * Selects the 7x9 plus layout in the cross style and suppresses the white stroke drawing.
	 */
	private boolean isFromPCBA = false;
	/**
	 * Touch-down positions, appended by TouchHandler and drained from the front by drawCanvas,
	 * both on the handler thread.
	 */
	private Vector<MyPoint> mVectorPoints = new Vector<MyPoint>();
	/**
	 * Segments between consecutive move samples, queued and drained the same way as the points.
	 */
	private Vector<MyLine> mVectorLines = new Vector<MyLine>();
	/**
	 * When true, touches are drawn as white marks and cells are never cleared, so completion is
	 * never reported.
	 */
	private boolean mIsDrawLine = false;
	/**
	 * Position of the last accepted event, -1 before any; onTouchEvent uses it to drop samples
	 * that repeat an x or a y.
	 */
	private float mPreX = -1;
	private float mPreY = -1;
	/**
	 * Owner's handler that receives empty message 0 once every cell is cleared; drawCanvas calls
	 * it without a null check, so it must be set before then.
	 */
	private Handler mHandler = null;
	/**
	 * Compared with mStyle; any other value draws no cells and puts the tip text at y = 0.
	 */
	public static final String CROSS = "cross";
	public static final String STRAIGHT = "Straight";
	private String mStyle;
	
	private Bitmap mBitmap;
	private Paint mPaint;
	private Path mPath;
	/**
	 * Previous accepted touch position, written at the end of each accepted event; it is the start
	 * point of every move segment and, in draw-line mode, where drawCanvas paints points.
	 */
	private float x;
	private float y;
	private Resources mRes;
	private Context mContext;
	private TouchScreenAct mActivity;
	/**
	 * Full display size, with the height reduced in the constructor; all cell geometry is derived
	 * from these two values.
	 */
	private int mWidth;
	private int mHeight;
	
	private TouchHandler mTouchHandler;
	/**
	 * surfaceDestroyed replaces it with a fresh, unstarted thread, because a Java thread can be
	 * started only once.
	 */
	private HandlerThread mHandlerThread;
	
	/**
	 * activity must be a TouchScreenAct, or the cast throws ClassCastException.
	 */
	public TouchStraightSurfaceView(Context context, Activity activity, String style, boolean isDrawLine, boolean isfromPCBA) {
		super(context);		
		isFromPCBA = isfromPCBA;
		mContext = context;
		mActivity = (TouchScreenAct)activity;
    	mRes = mContext.getResources();
		mStyle = style;
		mIsDrawLine = isDrawLine;
		// getRealMetrics reports the whole display, including areas covered by system bars.
		DisplayMetrics dm = new DisplayMetrics(); 
		WindowManager wm =(WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE); 
		Display display = wm.getDefaultDisplay(); 
		display.getRealMetrics(dm);
		mWidth = dm.widthPixels;    
		mHeight = dm.heightPixels;
		// framework resources, referenced by id
		if(LorreniaFactoryTest.mConcaveScreen)
		{
			// The cutout check below subtracts the same framework dimension, so the two reductions
			// add up when both apply.
			mHeight = (int) (mHeight - getResources().getDimension(17105309));
		}
		boolean isCutoutSupport = getResources().getBoolean(17956972);
		if(isCutoutSupport)
		{
			mHeight = (int) (mHeight - getResources().getDimension(17105309));
		}
		
		Log.i(TAG, "TouchStraightSurfaceView mWidth = " + mWidth+"---mHeight = "+mHeight+
				"---noncompatWidthPixels = " + dm.noncompatWidthPixels + "---noncompatHeightPixels = " + dm.noncompatHeightPixels);
		
		mPaint = new Paint(Paint.DITHER_FLAG);
		mPaint.setAntiAlias(true);
		mPath = new Path();
		// Together with the TRANSPARENT format, this puts the surface above the window so that
		// undrawn pixels show the activity beneath.
		setZOrderOnTop(true);
		SurfaceHolder sh = getHolder();
		sh.setFormat(PixelFormat.TRANSPARENT);
		sh.addCallback(mSurfaceCallback);
		
		// Created but not started here; surfaceCreated starts it and builds TouchHandler on its
		// looper.
		mHandlerThread = new HandlerThread(TAG);
	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}
	
	/**
	 * Lets the owner stop the test: later touches are refused and drawCanvas stops reporting
	 * completion.
	 */
	public void setFinish(boolean isFinishState) {
		mIsfinish = isFinishState;
	}
	
	/**
	 * Called after the background is drawn, so the red outline settings used there do not override
	 * the round cap and width 2 used for white strokes.
	 */
	private void initPaint() {
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.WHITE);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(2);
	}
	
	/**
	 * Builds the straight-style cells into mRects and then outlines every cell in the list.
	 */
	private void drawRect(Canvas canvas) {
		
		// When the property reads "yes", a full 8x10 grid is used instead of the resource-sized
		// border ring.
		if(SystemProperties.get("ro.touch.test").equals("yes")){
			Log.i("touch", TAG+"----yes----1");
			int rectXCount = 8;
			int rectYcount = 10;
			// Example: a 1080x2160 area gives cells of 135 by 216 pixels.
			float xSideLength = (float)mWidth / rectXCount;
			float ySideLength = (float)mHeight / rectYcount;
			float x, y;
			for (int i = 0; i < rectXCount; i++) {
				x = i * xSideLength;
				for (int j = 0; j < rectYcount; j++) {
					y = j * ySideLength;
					MyRect rect = new MyRect();
					// The top edge mHeight - (10 - j) * ySideLength equals j * ySideLength up to
					// rounding; for j = 9 the cell spans mHeight - ySideLength to mHeight.
					rect.leftUp = new MyPoint(x, mHeight - (rectYcount - j) * ySideLength);
					rect.rightUp = new MyPoint(x + xSideLength, rect.leftUp.y);
					rect.rightDown = new MyPoint(rect.rightUp.x, mHeight - (rectYcount - j - 1) * ySideLength);
					rect.leftDown = new MyPoint(rect.leftUp.x, rect.rightDown.y);
					// MyRect.equals compares all four corners exactly. The check stops duplicates
					// when the cells are rebuilt on each background draw.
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
			
			// The bottom row repeats the coordinates of the j = 9 row above exactly, so the
			// existence check skips every one of these cells.
			for (int i = 0; i < rectXCount; i++) {
				x = i * xSideLength;
				MyRect rect = new MyRect();
				rect.leftUp = new MyPoint(x, mHeight - ySideLength);
				rect.rightUp = new MyPoint(x + xSideLength, rect.leftUp.y);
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
		
		}else{
			Log.i("touch", TAG+"----no----1");
        // Border ring: top row, right column, bottom row and left column, with counts taken from
        // integer resources.
        int rectXCount = getResources().getInteger(R.integer.rect_x_count);
        int rectYcount = getResources().getInteger(R.integer.rect_y_count);
		Log.i("guotuo","rectXCount = "+rectXCount+", rectYcount = "+rectYcount);
		float xSideLength = (float)mWidth / rectXCount;
		float ySideLength = (float)mHeight / rectYcount;
		Log.i(TAG,"drawRect mWidth = " + mWidth + "---xSideLength = " + xSideLength + "---mHeight = " + mHeight + "---ySideLength = " + ySideLength);
		float x, y;
		int leftEnableRect;
		for (int i = 0; i < rectXCount; i++) {
			x = i * xSideLength;
			MyRect rect = new MyRect();
			float realUpY = 0;
			float realDownY = ySideLength;
				// Columns from index leftEnableRect up to rectXCount - leftEnableRect - 1 move
				// down one row. Example: 6 columns and a value of 2 move columns 2 and 3 to the
				// band from ySideLength to 2 * ySideLength; with the value -1 (unset) nothing
				// moves.
				leftEnableRect = SystemProperties.getInt("ro.left_enable_rect", -1);
				if (leftEnableRect != -1) {
					if (i >= leftEnableRect
							&& i < (rectXCount - leftEnableRect)) {
						realUpY += ySideLength;
						realDownY += ySideLength;
					}
				}	
			rect.leftUp = new MyPoint(x, realUpY);
			rect.rightUp = new MyPoint(x + xSideLength, rect.leftUp.y);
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
	
		// Right column, top to bottom; corner cells shared with the rows are skipped only when
		// their coordinates compare exactly equal.
		for (int j = 0; j < rectYcount; j++) {
			y = j * ySideLength;
			MyRect rect = new MyRect();
			rect.leftUp = new MyPoint(mWidth - xSideLength, y);
			rect.rightUp = new MyPoint(mWidth, rect.leftUp.y);
			rect.rightDown = new MyPoint(rect.rightUp.x, y + ySideLength);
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
	
		// Bottom row, spanning mHeight - ySideLength to mHeight.
		for (int i = 0; i < rectXCount; i++) {
			x = i * xSideLength;
			MyRect rect = new MyRect();
			rect.leftUp = new MyPoint(x, mHeight - ySideLength);
			rect.rightUp = new MyPoint(x + xSideLength, rect.leftUp.y);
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
		
		// Left column. Its j = 0 cell at (0,0)-(xSideLength,ySideLength) equals column 0 of the
		// top row exactly, unless that column was shifted down.
		for (int j = 0; j < rectYcount; j++) {
			y = j * ySideLength;
			MyRect rect = new MyRect();
			rect.leftUp = new MyPoint(0, y);
			rect.rightUp = new MyPoint(0 + xSideLength, rect.leftUp.y);
			rect.rightDown = new MyPoint(rect.rightUp.x, y + ySideLength);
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

		// Cells cleared by earlier touches were re-added by the loops above, because the check
		// only looks at mRects, so each rebuild restores the full set before outlining.
		mPaint.setColor(Color.RED);
		mPaint.setStrokeWidth(5);
		float[] pts;
		for (MyRect rect : mRects) {
			// drawLines reads 4 floats per segment: top edge, right edge, bottom edge (leftDown to
			// rightDown) and left edge.
			pts = new float[] { rect.leftUp.x, rect.leftUp.y, rect.rightUp.x,
					rect.rightUp.y, rect.rightUp.x, rect.rightUp.y,
					rect.rightDown.x, rect.rightDown.y, rect.leftDown.x,
					rect.leftDown.y, rect.rightDown.x, rect.rightDown.y,
					rect.leftUp.x, rect.leftUp.y, rect.leftDown.x, rect.leftDown.y };
			canvas.drawLines(pts, mPaint);
		}
		mRectsBack = new ArrayList<MyRect>(mRects);
	}

	private void drawCrossRect(Canvas canvas) {
		int rectXCount, rectYcount;
		float xSideLength, ySideLength;

		// PCBA plus shape on a 7x9 grid: all of column 3 and all of row 4.
		if(isFromPCBA){
			rectXCount = 7;
			rectYcount = 9;
			xSideLength = (float)mWidth / rectXCount;
			ySideLength = (float)mHeight / rectYcount;
			float x, y;
			for (int i = 0; i < rectXCount; i++) {
				if(i==3)
				{
					x = i * xSideLength;
					for (int j = 0; j < rectYcount; j++) {
						y = j * ySideLength;
						MyRect rect = new MyRect();
						rect.leftUp = new MyPoint(x, mHeight - (rectYcount - j) * ySideLength);
						rect.rightUp = new MyPoint(x + xSideLength, rect.leftUp.y);
						rect.rightDown = new MyPoint(rect.rightUp.x, mHeight - (rectYcount - j - 1) * ySideLength);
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
			// This cell matches the j = 8 cell of column 3 built above, so it is skipped.
			for (int i = 0; i < rectXCount; i++) {
				if(i==3)
				{
				x = i * xSideLength;
				MyRect rect = new MyRect();
				rect.leftUp = new MyPoint(x, mHeight - ySideLength);
				rect.rightUp = new MyPoint(x + xSideLength, rect.leftUp.y);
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

			// Row 4 across every column; the cell at column 3 already exists, giving 9 + 7 - 1 =
			// 15 cells in all.
			for (int i = 0; i < rectXCount; i++) {
				x = i * xSideLength;
				for (int j = 0; j < rectYcount; j++) {
					if(j==4)
					{
						y = j * ySideLength;
						MyRect rect = new MyRect();
						rect.leftUp = new MyPoint(x, mHeight - (rectYcount - j) * ySideLength);
						rect.rightUp = new MyPoint(x + xSideLength, rect.leftUp.y);
						rect.rightDown = new MyPoint(rect.rightUp.x, mHeight - (rectYcount - j - 1) * ySideLength);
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

			mPaint.setColor(Color.RED);
			mPaint.setStrokeWidth(5);
			float[] pts;
			for (MyRect rect : mRects) {
				pts = new float[] { rect.leftUp.x, rect.leftUp.y, rect.rightUp.x,
						rect.rightUp.y, rect.rightUp.x, rect.rightUp.y,
						rect.rightDown.x, rect.rightDown.y, rect.leftDown.x,
						rect.leftDown.y, rect.rightDown.x, rect.rightDown.y,
						rect.leftUp.x, rect.leftUp.y, rect.leftDown.x, rect.leftDown.y };
				canvas.drawLines(pts, mPaint);
			}
			mRectsBack = new ArrayList<MyRect>(mRects);
						
		}
		else{
			rectYcount = getResources().getInteger(R.integer.rect_y_count);
			// Each band is 3 columns wide and steps one column per row, so rectYcount rows end
			// exactly at the right edge: the last band's bottom-right x is (rectYcount + 3) * tanx
			// = mWidth.
			rectXCount = rectYcount+3;
			xSideLength = (float)mWidth / rectXCount;
			ySideLength = (float)mHeight / rectYcount;
			// These angle values feed only the log line; the geometry uses tanx and tanNum.
			double sin = (double)mHeight / mWidth;
			double flag = Math.atan(sin);
			double sintemp = Math.sin(flag);
			float tanx = (float)mWidth/rectXCount;
			float tanNum = tanx*3;
			sin = (double)mHeight/(mWidth-tanNum);
			Log.i(TAG,"drawCrossRect sin = "+sintemp+"---tan = "+sin+"---tanX = "+tanx+"---xSideLength = "+tanNum);
			float x, y;
			
			// slanted bands from the top-left downwards to the right
			for (int i = 0; i < rectYcount; i++) {
				x = i * xSideLength;
				MyRect rect = new MyRect();
				// Example: mWidth 1000 and rectYcount 7 give tanx 100 and tanNum 300. Band 0 is
				// leftUp (0,0), rightUp (300,0), rightDown (400,ySideLength), leftDown
				// (100,ySideLength).
				rect.leftDown = new MyPoint((1+i)*tanx, (1+i)*ySideLength);
				rect.rightDown = new MyPoint(rect.leftDown.x+tanNum, rect.leftDown.y);
				rect.rightUp = new MyPoint((rect.rightDown.x-tanx), 1*i * ySideLength);
				rect.leftUp = new MyPoint(rect.rightUp.x-tanNum, rect.rightUp.y);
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

			// slanted bands from the top-right downwards to the left
			for (int i = 0; i < rectYcount; i++) {
				x = i * xSideLength;
				MyRect rect = new MyRect();
				// Mirror of the first set. Band 0 is leftUp (700,0), rightUp (1000,0), rightDown
				// (900,ySideLength), leftDown (600,ySideLength) for the same sizes.
				rect.rightDown = new MyPoint(mWidth-(i+1)*tanx, (i+1)*ySideLength);
				rect.leftDown = new MyPoint(rect.rightDown.x-tanNum, rect.rightDown.y);
				rect.leftUp = new MyPoint(rect.leftDown.x+tanx, 1*i * ySideLength);
				rect.rightUp = new MyPoint(rect.rightDown.x+tanx, rect.leftUp.y);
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
			
			mPaint.setColor(Color.RED);
			mPaint.setStrokeWidth(5);
			float[] pts;
			for (MyRect rect : mRects) {
				pts = new float[] { rect.leftUp.x, rect.leftUp.y, rect.rightUp.x,
						rect.rightUp.y, rect.rightUp.x, rect.rightUp.y,
						rect.rightDown.x, rect.rightDown.y, rect.leftDown.x,
						rect.leftDown.y, rect.rightDown.x, rect.rightDown.y,
						rect.leftUp.x, rect.leftUp.y, rect.leftDown.x, rect.leftDown.y };
				canvas.drawLines(pts, mPaint);
			}
			mRectsBack = new ArrayList<MyRect>(mRects);
		}
	}

	/**
	 * Moves ptTest to the origin and returns the sign of the cross product of the two shifted
	 * endpoints. Example: start (0,2), end (2,0) and test (0,0) give 0*0 - 2*2 = -4, so -1; test
	 * (2,2) gives 4, so 1.
	 */
	float PointAtLineLeftRight(MyPoint ptStart, MyPoint ptEnd, MyPoint ptTest)
	{
	    float nRet;
	    float X1 = ptStart.x;
	    float Y1 = ptStart.y;
	    float X2 = ptEnd.x;
	    float Y2 = ptEnd.y;
	    float X = ptTest.x;
	    float Y = ptTest.y;

	    X1 -= X;
	    Y1 -= Y;
	    X2 -= X;
	    Y2 -= Y;

	    nRet = (X1 * Y2 - Y1 * X2);
	    if(nRet==0){
	    	return 0;
	    }else if(nRet > 0){
	    	return 1;
	    }else if(nRet < 0){
	    	return -1;
	    }
	    return 0;
	}
	
	//判断两条线段是否相交
	boolean IsTwoLineIntersect(MyPoint ptLine1Start, MyPoint ptLine1End, MyPoint ptLine2Start, MyPoint ptLine2End)
	{
	    // Segments count as crossing only if each one's endpoints lie strictly on opposite sides
	    // of the other's line; touching or collinear segments return false.
	    float nTemp1, nTemp2;

	    nTemp1 = PointAtLineLeftRight(ptLine2Start, ptLine2End, ptLine1Start);
	    nTemp2 = PointAtLineLeftRight(ptLine2Start, ptLine2End, ptLine1End);
	    // A product of zero or more means both endpoints are on the same side, or one lies on the
	    // line.
	    if(nTemp1 * nTemp2  >= 0){
	        return false;
	    }

	    nTemp1 = PointAtLineLeftRight(ptLine1Start, ptLine1End, ptLine2Start);
	    nTemp2 = PointAtLineLeftRight(ptLine1Start, ptLine1End, ptLine2End);
	    if(nTemp1 * nTemp2  >= 0){
	        return false;
	    }
	    return true;
	}
	
	//判断线段与矩形是否相交
	boolean IsLineIntersectRect(MyPoint ptStart, MyPoint ptEnd, MyRect rect)
	{
		// Endpoints are checked first, because a segment lying wholly inside the cell crosses no
		// edge.
		if(rect.PtInRect(ptStart) || rect.PtInRect(ptEnd)){
			return true;
		}

	    // The strict edge test reports false for a segment that passes exactly through a corner or
	    // runs along an edge.
	    if (IsTwoLineIntersect(ptStart, ptEnd, rect.leftUp, rect.leftDown)){
	    	return true;
	    }
	    
	    if(IsTwoLineIntersect(ptStart, ptEnd, rect.leftDown, rect.rightDown)){
	    	return true;
	    }
	    
	    if(IsTwoLineIntersect(ptStart, ptEnd, rect.rightDown, rect.rightUp)){
	    	return true;
	    }
	    if(IsTwoLineIntersect(ptStart, ptEnd, rect.leftUp, rect.rightUp)){
	    	return true;
	    }

	    return false;
	}
	
	/**
	 * Clears with CLEAR mode so the surface becomes fully transparent, draws the blue tip centred
	 * horizontally, then the cells for the current style.
	 */
	private void drawBackground(Canvas canvas) {
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		mPaint.setColor(Color.BLUE);
		mPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.tips_free_text_size));
		// Example: a 1080-pixel width and a 400-pixel text width start the text at x = 340.
		float beginX = (mWidth - mPaint.measureText(mRes.getString(R.string.str_tips))) / 2;
		float beginY = 0;
		if(mStyle.equals(STRAIGHT)){
			beginY = mHeight / 2;
		}else if(mStyle.equals(CROSS)){
			int left_x_enable = 0;
			left_x_enable = SystemProperties.getInt("ro.left_enable_rect", -1);
			if(left_x_enable!=-1){
				// With the left-enable property set, the tip sits 1/20 of the height above the
				// bottom; otherwise it sits 1/20 below the top.
				beginY = mHeight-(mHeight / 20);
			}else{
				beginY = mHeight / 20;
			}
		}
		canvas.drawText(mRes.getString(R.string.str_tips), beginX, beginY, mPaint);
		if (mStyle.equals(STRAIGHT)) {
			drawRect(canvas);
		} else if (mStyle.equals(CROSS)) {
			drawCrossRect(canvas);
		}
	}
	
	/**
	 * A -1 coordinate is left out of the bundle; TouchHandler then reads it back as
	 * Bundle.getFloat's default of 0.
	 */
	private void sendTouchEvent(String action, float preX, float preY, float currentX, float currentY) {
		if (mTouchHandler != null) {
			Message message = new Message();
			message.what = 0;
			Bundle bundle = new Bundle();
			bundle.putString("action", action);
			if (preX != -1) {
				bundle.putFloat("preX", preX);
			}
			if (preY != -1) {
				bundle.putFloat("preY", preY);
			}
			bundle.putFloat("x", currentX);
			bundle.putFloat("y", currentY);
			message.setData(bundle);
			// Queues the message for the handler thread; all drawing happens there rather than on
			// the UI thread.
			mTouchHandler.sendMessage(message);			
		}
	}
	
	/**
	 * Turns raw events into "down" and "move" messages; a move carries the previous accepted
	 * position as its start.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false after finishing means the view stops receiving the rest of the gesture.
		if (mIsfinish) {
			return false;
		}
		// getAction keeps pointer-index bits, so secondary-pointer actions match no case but still
		// update x and y.
		int action = event.getAction();

		// A sample that repeats the last x or the last y is dropped before any action is handled.
		// This includes UP events but not DOWN, which starts a new stroke, and it happens before
		// mPreX and mPreY are updated.
		if(action != MotionEvent.ACTION_DOWN && (event.getX() == mPreX || event.getY() == mPreY)){
			return false;
		}

		mPreX = event.getX();
		mPreY = event.getY();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// A down becomes a single point, with no previous position.
			sendTouchEvent("down", -1, -1, event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			if (x != event.getX() || y != event.getY()) {
				sendTouchEvent("move", x, y, event.getX(), event.getY());
			}
			break;
		case MotionEvent.ACTION_UP:
			// Nothing is sent on up; the next down starts a new stroke.
			break;
		}
		x = event.getX();
		y = event.getY();
		
		// Returning true keeps the rest of the gesture coming to this view.
		return true;
	}
	
	public MyDrawThread getMyDrawThread() {
		return mMyDrawThread;
	}
	
	/**
	 * Runs on the handler thread and drains the queued points first, then the queued lines,
	 * clearing every cell each item hits.
	 */
	private void drawCanvas() {
		SurfaceHolder sh = getHolder();
    	Canvas canvas = null;
		if(mVectorPoints != null && mVectorPoints.size() > 0)
		{
			while(mVectorPoints.size() > 0) {
				MyPoint mp = mVectorPoints.get(0);
				// Draw-line mode paints one pixel at the fields x and y, the latest position
				// recorded by onTouchEvent, and locks only a 1x1 dirty region.
				if (mIsDrawLine) {
					Log.i(TAG, "MyDrawThread run DrawPoint");	
					Rect rect = new Rect((int)x, (int)y, (int)x+1, (int)y+1);
					canvas = sh.lockCanvas(rect);
		    		// No canvas, for example when the surface is gone: the point is dropped and
		    		// the loop moves on.
		    		if (canvas == null) {
		    			 mVectorPoints.remove(mp);
		    			 continue;
		    		}
					mPaint.setColor(Color.WHITE);
					// In PCBA mode the region is still locked and posted, but nothing is drawn.
					if (!isFromPCBA) {
						canvas.drawPoint(x, y, mPaint);
					} 
					sh.unlockCanvasAndPost(canvas);
				} else {
					// i is not advanced after a removal, because remove shifts the next cell into
					// slot i.
					int i = 0;
					while (i < mRects.size()) {
						MyRect rect = mRects.get(i);
						// PtInRect includes the edges, so a point on a shared edge clears both
						// neighbouring cells.
						if (rect.PtInRect(mp)) {
							mPaint.setColor(Color.GREEN);
							if(mStyle.equals(STRAIGHT)){
								// Rect's right and bottom are exclusive, hence the +1 to cover the
								// cell's far edge.
								Rect rectTouch = new Rect((int)rect.leftUp.x, (int)rect.leftUp.y, (int)rect.rightDown.x+1, (int)rect.rightDown.y+1);
								canvas = sh.lockCanvas(rectTouch);
								// Leaving the scan keeps the remaining cells for this point; the
								// point itself is still removed below.
								if (canvas == null) {
					    			 break;
					    		}
								canvas.drawRect(rect.leftUp.x, rect.leftUp.y, 
										rect.rightDown.x, rect.rightDown.y, mPaint);
							}else{
								// Dirty region is the bounding box of the slanted band, from its
								// leftmost to its rightmost x.
								float mIntersectStartX = rect.leftUp.x > rect.leftDown.x ? rect.leftDown.x : rect.leftUp.x;
								float mIntersectEndX = rect.rightUp.x > rect.rightDown.x ? (rect.rightUp.x+1) : (rect.rightDown.x+1);
									
								Rect rectTouch = new Rect((int)mIntersectStartX, (int)rect.leftUp.y, (int)mIntersectEndX, (int)rect.rightDown.y+1);
								canvas = sh.lockCanvas(rectTouch);
								if (canvas == null) {
					    			 break;
					    		}
								mPaint.setStyle(Paint.Style.FILL);
				                mPath.reset();
				                mPath.moveTo(rect.leftUp.x, rect.leftUp.y);
				                mPath.lineTo(rect.rightUp.x, rect.rightUp.y);
				                mPath.lineTo(rect.rightDown.x, rect.rightDown.y);
				                mPath.lineTo(rect.leftDown.x, rect.leftDown.y);
				                mPath.lineTo(rect.leftUp.x, rect.leftUp.y);
				                canvas.drawPath(mPath, mPaint);
							}
							sh.unlockCanvasAndPost(canvas);
							mRects.remove(i); 
							continue;
						}
						i++;
					}
				}
				
				// MyPoint only overloads equals, so Vector.remove matches by identity and removes
				// exactly the object taken from index 0.
				mVectorPoints.remove(mp);
				if (mIsDrawLine) {
					if (mIsfinish) {
						break;
					}
				} else if (mRects.size() == 0 && !mIsfinish) {
					mIsfinish = true;
					mHandler.sendEmptyMessage(0);
					break;
				}
			}
		}
		
		if(mVectorLines != null && mVectorLines.size() > 0)
		{
			while(mVectorLines.size() > 0) {
					MyLine mLine = mVectorLines.get(0);
					if(mLine == null)
					{
						continue;
					}
					if (mIsDrawLine) {
						Log.i(TAG, "MyDrawThread run DrawLine");
						// Bounding box of the segment, with +1 so that both endpoints fall inside
						// the dirty region.
						float mIntersectStartX = mLine.start.x > mLine.end.x ? mLine.end.x : mLine.start.x;
						float mIntersectEndX = mLine.start.x > mLine.end.x ? mLine.start.x : mLine.end.x;

						float mIntersectStartY = mLine.start.y > mLine.end.y ? mLine.end.y : mLine.start.y;
						float mIntersectEndY = mLine.start.y > mLine.end.y ? mLine.start.y : mLine.end.y;

						Rect rect = new Rect((int)mIntersectStartX, (int)mIntersectStartY, (int)mIntersectEndX+1, (int)mIntersectEndY+1); 
						canvas = sh.lockCanvas(rect);
						// No canvas: the line is dropped and draining continues.
						if (canvas == null) {
							 mVectorLines.remove(mLine);
							 continue;
						}
						mPaint.setColor(Color.WHITE);
						if (!isFromPCBA) {
							canvas.drawLine(mLine.start.x, mLine.start.y, mLine.end.x, mLine.end.y, mPaint);
						} 
						sh.unlockCanvasAndPost(canvas);
					} else {
						int i = 0;
						// Using segment intersection means a fast swipe whose samples skip over a
						// cell still clears it.
						while (i < mRects.size()) {
							MyRect rect = mRects.get(i);
							if(IsLineIntersectRect(mLine.start, mLine.end, rect))
							{
								mPaint.setColor(Color.GREEN);
								if(mStyle.equals(STRAIGHT)){
									Rect rectTouch = new Rect((int)rect.leftUp.x, (int)rect.leftUp.y, (int)rect.rightDown.x+1, (int)rect.rightDown.y+1);
									canvas = sh.lockCanvas(rectTouch);
									if (canvas == null) {
						    			 break;
						    		}
									canvas.drawRect(rect.leftUp.x, rect.leftUp.y, 
											rect.rightDown.x, rect.rightDown.y, mPaint);
								}else{	
									float mIntersectStartX = rect.leftUp.x > rect.leftDown.x ? rect.leftDown.x : rect.leftUp.x;
									float mIntersectEndX = rect.rightUp.x > rect.rightDown.x ? (rect.rightUp.x+1) : (rect.rightDown.x+1);	
								
									Rect rectTouch = new Rect((int)mIntersectStartX, (int)rect.leftUp.y, (int)mIntersectEndX, (int)rect.rightDown.y+1);
									canvas = sh.lockCanvas(rectTouch);
									if (canvas == null) {
						    			 break;
						    		}
									mPaint.setStyle(Paint.Style.FILL);
				                	mPath.reset();
				                	mPath.moveTo(rect.leftUp.x, rect.leftUp.y);
				                	mPath.lineTo(rect.rightUp.x, rect.rightUp.y);
				                	mPath.lineTo(rect.rightDown.x, rect.rightDown.y);
				                	mPath.lineTo(rect.leftDown.x, rect.leftDown.y);
				                	mPath.lineTo(rect.leftUp.x, rect.leftUp.y);
				                	canvas.drawPath(mPath, mPaint);
								}
								sh.unlockCanvasAndPost(canvas);
								mRects.remove(i); 
								continue;
							}
							i++;
						}
					}
					
					// Removed by identity, since MyLine does not override equals.
					mVectorLines.remove(mLine);
					if (mIsDrawLine) {
						if (mIsfinish) {
							break;
						}
					} else if (mRects.size() == 0 && !mIsfinish) {
						mIsfinish = true;
						mHandler.sendEmptyMessage(0);
						break;
					}
				}
		}
	}
	
	/**
	 * Runs on mHandlerThread's looper, so messages are handled one at a time; mSync belongs to
	 * each handler instance.
	 */
	class TouchHandler extends Handler {
		private Object mSync = new Object();
		public TouchHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			Log.i(TAG, "TouchHandler handleMessage enter");
			synchronized(mSync) {
				switch(msg.what) {
					case 0: {
						Bundle bundle = msg.getData();
						String action = bundle.getString("action");
						float x = bundle.getFloat("x");
						float y = bundle.getFloat("y");
						float preX = bundle.getFloat("preX");
						float preY = bundle.getFloat("preY");
						Log.i(TAG, "TouchHandler handleMessage action = " + action + "---x = " + x + "---y = " + y +
								"---preX = " + preX + "---preY = " + preY);
						// "down" queues a point, "move" queues a line; any other action only
						// triggers a drain.
						if ("down".equals(action)) {
							mVectorPoints.add(new MyPoint(x, y));
						} else if ("move".equals(action)) {
							mVectorLines.add(new MyLine(new MyPoint(preX, preY), new MyPoint(x, y)));
						}
						break;
					}
				}
				// Each message drains everything queued so far, not just the item it added.
				drawCanvas();
			}
		}
	}
	
	/**
	 * run loops with an empty body until surfaceDestroyed clears mIsRun and joins the thread.
	 */
	class MyDrawThread extends Thread 
	{
		public boolean mIsRun;
    	private SurfaceHolder mHolder;
    
    	public MyDrawThread(SurfaceHolder holder) 
    	{
    		mHolder = holder; 
    	}
    
    	@Override
    	public void run() {
    		while(mIsRun) 
        	{
    		}
    	}
        
	}

	private class SurfaceCallback implements SurfaceHolder.Callback 
	{
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) 
		{
			Log.i(TAG, "TouchStraightSurfaceView SurfaceCallback surfaceChanged");
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) 
		{
			Log.i(TAG, "TouchStraightSurfaceView SurfaceCallback surfaceCreated");
	    	// A full-surface lock; if it fails the method returns before the handler exists, so
	    	// touches are not posted.
	    	Canvas canvas = getHolder().lockCanvas();
	    	if (canvas == null) {
	    		Log.i(TAG, "TouchStraightSurfaceView SurfaceCallback surfaceCreated canvas is null");
	    		return;
	    	}
	    	// Each call clears and redraws the whole frame; mRects does not grow, because each
	    	// cell is checked against the list.
	    	drawBackground(canvas);
	    	drawBackground(canvas);
	    	getHolder().unlockCanvasAndPost(canvas);
 			initPaint();
	    	if (mMyDrawThread != null) {
	    		mMyDrawThread.mIsRun = true;
	    		mMyDrawThread.start();
	    		Log.i(TAG, "TouchStraightSurfaceView SurfaceCallback surfaceCreated mMyDrawThread start");
	    	}
			if (mHandlerThread != null) {
				// HandlerThread.getLooper waits until the looper is ready, so the handler can be
				// built right after start.
				mHandlerThread.start();
				mTouchHandler = new TouchHandler(mHandlerThread.getLooper());
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) 
		{
			Log.i(TAG, "TouchStraightSurfaceView SurfaceCallback surfaceDestroyed");
			// Drops queued touch messages before the looper quits.
			if (mTouchHandler != null && mTouchHandler.hasMessages(0)) {
				mTouchHandler.removeMessages(0);
			}
			if (mHandlerThread != null) {
				mHandlerThread.quit();
				mHandlerThread = new HandlerThread(TAG);
			}
			if (mMyDrawThread != null) {
				mMyDrawThread.mIsRun = false;
				try 
	    		{
					// Waits for run to see mIsRun false; any exception from join is ignored.
					mMyDrawThread.join();
				} catch (Exception e) {
				}
				mMyDrawThread = null;
				Log.i(TAG, "TouchStraightSurfaceView SurfaceCallback surfaceDestroyed mMyDrawThread finish");
			}
		}
		
	}

	/**
	 * A stroke segment between two consecutive accepted move samples.
	 */
	class MyLine {
		MyPoint start;
		MyPoint end;
		
		public MyLine(MyPoint start, MyPoint end) {
			this.start = start;
			this.end = end;
		}
	}
	
	class MyPoint {
		float x;
		float y;
		
		public MyPoint(float x, float y) {
			this.x = x;
			this.y = y;
		}
		
		/**
		 * Overloads rather than overrides equals, so collections compare points by identity; this
		 * check uses exact float equality.
		 */
		public boolean equals(MyPoint mp) {
			boolean isEqual = false;
			if (this.x == mp.x && this.y == mp.y) {
				isEqual = true;
			}
			
			return isEqual;
		}
	}
	
	/**
	 * Four corners of a quadrilateral, an axis-aligned cell or a slanted band, named by position.
	 */
	class MyRect {
		MyPoint leftUp;
		MyPoint rightUp;
		MyPoint rightDown;
		MyPoint leftDown;
		
		/**
		 * Equal only when each named corner matches the same-named corner exactly.
		 */
		public boolean equals(MyRect rect) {
			boolean isEqual = false;
			if (leftUp.equals(rect.leftUp) && 
					rightUp.equals(rect.rightUp) && 
					rightDown.equals(rect.rightDown) && 
					leftDown.equals(rect.leftDown)) {
				isEqual = true;
			}
			
			return isEqual;
		}

		/**
		 * A point is inside when it lies between the top and bottom edge lines and between the
		 * left and right edge lines, boundaries included. This works for parallelograms. Example:
		 * cell (0,0)-(10,10) and point (5,5) give products 50 * -50 and -50 * 50, both below 0, so
		 * true; point (5,15) gives 150 * 50 > 0, so false.
		 */
		public boolean PtInRect(MyPoint mp) {
			MyPoint p1, p2, p3, p4;
			p1 = leftUp;
			p2 = rightUp;
			p3 = rightDown;
			p4 = leftDown;
			if (Multiply(mp, p1, p2) * Multiply(mp, p4, p3) <= 0 && Multiply(
					mp, p4, p1)* Multiply(mp, p3, p2) <= 0) {
				return true;
			}
			return false;
		}

		/**
		 * Cross product of p1 - p0 and p2 - p0; its sign tells which side of the line through p0
		 * and p2 the point p1 lies on.
		 */
		private double Multiply(MyPoint p1, MyPoint p2, MyPoint p0) {
			return ((p1.x - p0.x) * (p2.y - p0.y) - (p2.x - p0.x) * (p1.y - p0.y));
		}
	}
}
