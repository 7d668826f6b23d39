package com.lorrenia.LorreniaFactoryTest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Transparent layer laid over the camera preview (same size and position as the TextureView).
 * It draws the touch-focus ring: white while focusing, green when focus succeeded, red when it
 * failed. It is not clickable, so taps pass through to the preview below.
 */
public class CameraFocusIndicatorLayout extends FrameLayout {
    private static final int STATE_IDLE = 0;
    private static final int STATE_FOCUSING = 1;
    private static final int STATE_SUCCESS = 2;
    private static final int STATE_FAIL = 3;

    private int mState = STATE_IDLE;
    private float mCenterX;
    private float mCenterY;
    private final float mRadius;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CameraFocusIndicatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // 32 dp radius, for example 96 px at density 3.
        mRadius = 32 * density;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2 * density);
        // A FrameLayout skips drawing unless told otherwise.
        setWillNotDraw(false);
    }

    /**
     * Shows the ring at (x, y), in the coordinates of this layout (which are those of the
     * preview, since both share one LayoutParams).
     */
    public void showFocusing(float x, float y) {
        mCenterX = x;
        mCenterY = y;
        mState = STATE_FOCUSING;
        invalidate();
    }

    public void showFocusResult(boolean success) {
        // Keeps the centre set by the last showFocusing, so the result shows where focusing
        // started.
        mState = success ? STATE_SUCCESS : STATE_FAIL;
        invalidate();
    }

    public void hideIndicator() {
        mState = STATE_IDLE;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The ring is drawn after the children, so it sits above them.
        super.dispatchDraw(canvas);
        if (mState == STATE_IDLE) return;

        if (mState == STATE_SUCCESS) {
            mPaint.setColor(Color.GREEN);
        } else if (mState == STATE_FAIL) {
            mPaint.setColor(Color.RED);
        } else {
            mPaint.setColor(Color.WHITE);
        }
        // The ring is kept fully inside the layer even for taps near an edge.
        float x = Math.max(mRadius, Math.min(mCenterX, getWidth() - mRadius));
        float y = Math.max(mRadius, Math.min(mCenterY, getHeight() - mRadius));
        canvas.drawCircle(x, y, mRadius, mPaint);
        // A small inner ring, one eighth of the radius, marks the exact spot.
        canvas.drawCircle(x, y, mRadius / 8, mPaint);
    }
}
