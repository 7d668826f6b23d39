package com.lorrenia.LorreniaFactoryTest.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * Preview view of the logical multi-camera test. The test always streams a 4:3 preview and the
 * screen is portrait, so the view measures itself to the largest 3:4 (width:height) box that fits
 * the space it is given; the frames are then shown undistorted. Its parent centres it.
 */
public class AutoFitTextureView extends TextureView {
    /**
     * The view is given width:height 3:4, the portrait form of the 4:3 preview stream.
     */
    private static final int RATIO_WIDTH = 3;
    private static final int RATIO_HEIGHT = 4;

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // With either side zero, super's measurement is kept and no ratio is forced.
        if (width == 0 || height == 0) {
            return;
        }
        // The box is narrower than 3:4, so the width limits. Example: 1080x2000 gives 4320 < 6000
        // and measures 1080x1440.
        if (width * RATIO_HEIGHT < height * RATIO_WIDTH) {
            setMeasuredDimension(width, width * RATIO_HEIGHT / RATIO_WIDTH);
        } else {
            setMeasuredDimension(height * RATIO_WIDTH / RATIO_HEIGHT, height);
        }
    }
}
