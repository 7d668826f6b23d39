package com.lorrenia.LorreniaFactoryTest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

/**
 * Microphone level meter for the mic record screens. The screen hands it the recorder of the
 * current take and calls invalidate() every 100 ms; each call samples getMaxAmplitude(), turns it
 * into db (20*log10(amplitude), the same scale MainMicToReceiver uses) and moves the needle.
 * Once a sample reaches the threshold the take is marked OK until the next setRecorder.
 */
public class VUMeter extends View {
    private static final String TAG = "VUMeter";

    /** Needle sweep in degrees: 0 is the rest position on the left. */
    static final float MAX_ANGLE = 120f;
    /** 20*log10(32767), the loudest level getMaxAmplitude can report. */
    static final float MAX_DB = 90.3f;
    /** How far the needle may fall back per sample, so peaks stay readable. */
    static final float DROP_ANGLE = 8f;
    private static final int DEFAULT_THRESHOLD_DB = 80;

    private MediaRecorder mRecorder;
    private TextView mCurrent;
    private TextView mNeed;
    private int mThresholdDb = DEFAULT_THRESHOLD_DB;
    private boolean mIsOK = false;
    private boolean mShowValues = false;
    private float mCurrentAngle = 0;
    private int mCurrentDb = 0;

    private Paint mScalePaint;
    private Paint mNeedlePaint;
    private RectF mArcRect = new RectF();

    public VUMeter(Context context) {
        super(context);
        init();
    }

    public VUMeter(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mScalePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mScalePaint.setStyle(Paint.Style.STROKE);
        mScalePaint.setStrokeWidth(4);
        mNeedlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mNeedlePaint.setStrokeWidth(4);
        mNeedlePaint.setColor(Color.RED);
    }

    /**
     * Starts a new take: the meter samples this recorder from now on and the OK mark of the
     * previous take is cleared.
     */
    public void setRecorder(MediaRecorder recorder) {
        mRecorder = recorder;
        mIsOK = false;
        mShowValues = true;
        mCurrentDb = 0;
        mCurrentAngle = 0;
        // No sample here: the screen calls this before prepare() and start().
        super.invalidate();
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

    /**
     * Puts the needle at the given angle (0 is the rest position) and redraws.
     */
    public void setCurrentAngle(float angle) {
        mCurrentAngle = Math.max(0, Math.min(MAX_ANGLE, angle));
        super.invalidate();
    }

    /**
     * Called by the screen's refresh loop: takes one sample, then redraws.
     */
    @Override
    public void invalidate() {
        sample();
        super.invalidate();
    }

    private void sample() {
        if (mRecorder == null) {
            return;
        }
        int amplitude;
        try {
            amplitude = mRecorder.getMaxAmplitude();
        } catch (RuntimeException e) {
            // Not started yet, or already released by the screen: stop sampling this recorder.
            Log.i(TAG, "getMaxAmplitude failed: " + e);
            mRecorder = null;
            return;
        }
        int db = amplitudeToDb(amplitude);
        mCurrentDb = db;
        float target = MAX_ANGLE * db / MAX_DB;
        mCurrentAngle = Math.max(target, mCurrentAngle - DROP_ANGLE);
        if (mCurrentAngle > MAX_ANGLE) {
            mCurrentAngle = MAX_ANGLE;
        }
        if (db >= mThresholdDb) {
            mIsOK = true;
        }
        updateValueViews();
    }

    static int amplitudeToDb(int amplitude) {
        if (amplitude <= 1) {
            return 0;
        }
        return (int) (20 * Math.log10(amplitude));
    }

    private void updateValueViews() {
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
        mCurrent.setText(getContext().getString(R.string.mic_current_db) + mCurrentDb + "db");
        mCurrent.setTextColor(mIsOK ? Color.GREEN : Color.RED);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        float cx = w / 2;
        float cy = h * 0.9f;
        float radius = Math.min(w / 2, h * 0.8f) * 0.9f;
        mArcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);

        // Scale: the sweep from the rest position (150 degrees up-left) to 30 degrees up-right.
        float startAngle = 180f + (180f - MAX_ANGLE) / 2;
        float passSweep = MAX_ANGLE * Math.min(mThresholdDb, MAX_DB) / MAX_DB;
        mScalePaint.setColor(Color.GRAY);
        canvas.drawArc(mArcRect, startAngle, passSweep, false, mScalePaint);
        mScalePaint.setColor(Color.GREEN);
        canvas.drawArc(mArcRect, startAngle + passSweep, MAX_ANGLE - passSweep, false, mScalePaint);

        double direction = Math.toRadians(180f - (180f - MAX_ANGLE) / 2 - mCurrentAngle);
        float x = cx + (float) (radius * Math.cos(direction));
        float y = cy - (float) (radius * Math.sin(direction));
        canvas.drawLine(cx, cy, x, y, mNeedlePaint);
        canvas.drawCircle(cx, cy, 6, mNeedlePaint);
    }
}
