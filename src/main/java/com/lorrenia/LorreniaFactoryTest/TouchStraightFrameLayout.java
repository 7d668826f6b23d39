/*
 * Hosts a straight-line touch test screen on a black background: one plain view sits under two
 * surface views built with the same style, one of them in line-drawing mode. The layout intercepts
 * every touch and passes each event to both surface views, which share one handler. A message with
 * what 0 marks both views finished and moves the activity to its next step. finish() stops each
 * surface view's draw thread and waits for it to end.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class TouchStraightFrameLayout extends FrameLayout{
	public static final String STRAIGHT = "Straight";
	public static final String CROSS = "cross";
	private static final String TAG="TouchStraightFrameLayout";
	private Context mContext;
	private TouchScreenAct mActivity;
	private TouchStraightSurfaceView mTouchStraightSurfaceView;
	private TouchStraightSurfaceView mTouchStraightSurfaceViewDrawLine;
	private TouchStraightView mTouchStraightView;
	private String mStyle;

	public TouchStraightFrameLayout(Context context, Activity activity, String style,boolean isfrompcba) {
		super(context);		
		mContext = context;
		// The activity passed in must be a TouchScreenAct, or this cast throws ClassCastException.
		mActivity = (TouchScreenAct)activity;
		mStyle = style;

		setBackgroundColor(Color.BLACK);

		mTouchStraightView = new TouchStraightView(context, activity, style,isfrompcba);
		this.addView(mTouchStraightView);

		mTouchStraightSurfaceView = new TouchStraightSurfaceView(context, activity, style, false,isfrompcba);
		// mHandler is a field initializer, so it is already set before this constructor body runs.
		mTouchStraightSurfaceView.setHandler(mHandler);
		this.addView(mTouchStraightSurfaceView);

		mTouchStraightSurfaceViewDrawLine = new TouchStraightSurfaceView(context, activity, style, true,isfrompcba);
		mTouchStraightSurfaceViewDrawLine.setHandler(mHandler);
		this.addView(mTouchStraightSurfaceViewDrawLine);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		mTouchStraightSurfaceView.onTouchEvent(event);
		mTouchStraightSurfaceViewDrawLine.onTouchEvent(event);
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning true routes every touch to onTouchEvent here instead of to the child views.
		return true;
	}

	public void finish() {
		if (null != mTouchStraightSurfaceView) {
			TouchStraightSurfaceView.MyDrawThread thread = mTouchStraightSurfaceView.getMyDrawThread();
			if(thread != null){
				// The run flag is cleared before the join, so the caller blocks until the draw
				// loop exits; a failed join is only logged.
				thread.mIsRun = false;
				try {
					thread.join();
				} catch (Exception e) {
					Log.i(TAG, "finish mTouchStraightSurfaceView e = "+e.toString());
				}
			}
		}

		if (null != mTouchStraightSurfaceViewDrawLine) {
			TouchStraightSurfaceView.MyDrawThread thread = mTouchStraightSurfaceViewDrawLine.getMyDrawThread();
			if(thread != null){
				thread.mIsRun = false;
				try {
					thread.join();
				} catch (Exception e) {
					Log.i(TAG, "finish mTouchStraightSurfaceViewDrawLine e = "+e.toString());
				}
			}
		}
	}

	private Handler mHandler = new Handler () {
		@Override
		public void handleMessage(Message msg) {
			// Any other message code is ignored.
			if (msg.what == 0) {
				mTouchStraightSurfaceView.setFinish(true);
				mTouchStraightSurfaceViewDrawLine.setFinish(true);
				mActivity.gotoNextStep();
			}
		}
	};

	public String getStyle() {
		return mStyle;
	}

}
