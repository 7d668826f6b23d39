package com.lorrenia.LorreniaFactoryTest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * Microphone level meter for the mic record screens: the VUMeter_ needle plus the current and
 * needed levels. Once a sample reaches the threshold the take is marked OK until the next
 * setRecorder.
 */
public class VUMeter extends VUMeter_ {
    /**
     * The pass level in db when setViewData is never called.
     */
    private static final int DEFAULT_THRESHOLD_DB = 80;

    private TextView mCurrent;
    private TextView mNeed;
    private int mThresholdDb = DEFAULT_THRESHOLD_DB;
    private boolean mIsOK = false;
    private boolean mShowValues = false;

    public VUMeter(Context context) {
        super(context);
    }

    public VUMeter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Starts a new take: the meter samples this recorder from now on and the OK mark of the
     * previous take is cleared.
     */
    @Override
    public void setRecorder(MediaRecorder recorder) {
        // Reset before the super call, which redraws for the new take.
        mIsOK = false;
        // The value views are shown again on the first sample of this take.
        mShowValues = true;
        super.setRecorder(recorder);
    }

    /**
     * The value views and the pass level in db. Both views are shown once the first sample of a
     * take arrives; current shows the level, red below the threshold and green once reached.
     */
    public void setViewData(TextView current, TextView need, int thresholdDb) {
        mCurrent = current;
        mNeed = need;
        mThresholdDb = thresholdDb;
    }

    /**
     * True once the level of the current take has reached the threshold.
     */
    public boolean getIsOK() {
        return mIsOK;
    }

    @Override
    protected void onSample(int db) {
        // Latched: a quieter sample later does not clear it; only setRecorder does.
        if (db >= mThresholdDb) {
            mIsOK = true;
        }
        // The pass state is tracked even when no views were given.
        if (mCurrent == null) {
            return;
        }
        if (mShowValues) {
            // Shown once per take, so a screen that hides them again keeps them hidden.
            mShowValues = false;
            mCurrent.setVisibility(View.VISIBLE);
            if (mNeed != null) {
                mNeed.setVisibility(View.VISIBLE);
            }
        }
        mCurrent.setText(getContext().getString(R.string.mic_current_db) + db + "db");
        mCurrent.setTextColor(mIsOK ? Color.GREEN : Color.RED);
    }

    /** The scale, grey below the pass level and green above it. */
    @Override
    protected void drawScale(Canvas canvas, RectF arc, float startAngle) {
        // The threshold is capped at MAX_DB. For example, 80 db gives 120*80/90.3 ≈ 106.3 degrees
        // of grey and 13.7 of green.
        float passSweep = MAX_ANGLE * Math.min(mThresholdDb, MAX_DB) / MAX_DB;
        mScalePaint.setColor(Color.GRAY);
        canvas.drawArc(arc, startAngle, passSweep, false, mScalePaint);
        mScalePaint.setColor(Color.GREEN);
        canvas.drawArc(arc, startAngle + passSweep, MAX_ANGLE - passSweep, false, mScalePaint);
    }
}
