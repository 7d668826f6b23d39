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

/**
 * Microphone level needle (the headset mic test uses it as it is; VUMeter adds the value labels
 * and the pass level). The screen calls invalidate() every 100 ms while recording; each call
 * samples getMaxAmplitude() of the recorder, turns it into db (20*log10(amplitude), the same scale
 * MainMicToReceiver uses) and moves the needle.
 */
public class VUMeter_ extends View {
    private static final String TAG = "VUMeter";

    /** Needle sweep in degrees: 0 is the rest position on the left. */
    static final float MAX_ANGLE = 120f;
    /** 20*log10(32767), the loudest level getMaxAmplitude can report. */
    static final float MAX_DB = 90.3f;
    /** How far the needle may fall back per sample, so peaks stay readable. */
    static final float DROP_ANGLE = 8f;

    private MediaRecorder mRecorder;
    /**
     * Degrees from the rest position, kept within 0 to MAX_ANGLE.
     */
    private float mCurrentAngle = 0;

    protected Paint mScalePaint;
    private Paint mNeedlePaint;
    private RectF mArcRect = new RectF();

    public VUMeter_(Context context) {
        super(context);
        init();
    }

    public VUMeter_(Context context, AttributeSet attrs) {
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
     * The recorder of the current take; sampled from the next invalidate() on.
     */
    public void setRecorder(MediaRecorder recorder) {
        mRecorder = recorder;
        // The needle returns to rest for the new take.
        mCurrentAngle = 0;
        // No sample here: the screen calls this before prepare() and start().
        super.invalidate();
    }

    /**
     * Puts the needle at the given angle (0 is the rest position) and redraws.
     */
    public void setCurrentAngle(float angle) {
        // Clamped to 0 to MAX_ANGLE; redrawn with super.invalidate() so no sample is taken.
        mCurrentAngle = Math.max(0, Math.min(MAX_ANGLE, angle));
        super.invalidate();
    }

    /**
     * Called by the screen's refresh loop: takes one sample, then redraws.
     */
    @Override
    public void invalidate() {
        // Every invalidate() takes a sample; internal redraws call super.invalidate() to avoid
        // extra samples.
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
            // Dropped, so later refreshes stop querying it until setRecorder.
            mRecorder = null;
            return;
        }
        int db = amplitudeToDb(amplitude);
        // For example, amplitude 1000 gives 60 db, and 120*60/90.3 ≈ 79.7 degrees.
        float target = MAX_ANGLE * db / MAX_DB;
        // A louder sample moves the needle up at once; a quieter one lowers it by at most
        // DROP_ANGLE. Falling from 80 degrees to rest takes 10 samples.
        mCurrentAngle = Math.min(MAX_ANGLE, Math.max(target, mCurrentAngle - DROP_ANGLE));
        // Called after the needle has moved, with the same db value.
        onSample(db);
    }

    /** One sample of the current take, in db. */
    protected void onSample(int db) {
    }

    static int amplitudeToDb(int amplitude) {
        // 0 and 1 both map to 0 db; log10(0) would be negative infinity.
        if (amplitude <= 1) {
            return 0;
        }
        // Truncated toward zero; 32767 gives 90.
        return (int) (20 * Math.log10(amplitude));
    }

    /** The scale: the sweep from the rest position (up-left) to up-right. */
    protected void drawScale(Canvas canvas, RectF arc, float startAngle) {
        mScalePaint.setColor(Color.GRAY);
        canvas.drawArc(arc, startAngle, MAX_ANGLE, false, mScalePaint);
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
        // The pivot sits near the bottom so the upper arc fits.
        float cy = h * 0.9f;
        // The radius is limited by half the width and by 0.8 of the height, then shrunk by 10%.
        float radius = Math.min(w / 2, h * 0.8f) * 0.9f;
        mArcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // With a 120-degree sweep, rest is 30. In canvas angles (clockwise from 3 o'clock) the
        // scale runs from 210 to 330 degrees, up-left to up-right.
        float rest = (180f - MAX_ANGLE) / 2;
        drawScale(canvas, mArcRect, 180f + rest);

        // This is a counter-clockwise math angle: 150 at rest minus the needle angle, so 120 ends
        // at 30 (up-right). y is subtracted because canvas y grows downward.
        double direction = Math.toRadians(180f - rest - mCurrentAngle);
        float x = cx + (float) (radius * Math.cos(direction));
        float y = cy - (float) (radius * Math.sin(direction));
        canvas.drawLine(cx, cy, x, y, mNeedlePaint);
        canvas.drawCircle(cx, cy, 6, mNeedlePaint);
    }
}
