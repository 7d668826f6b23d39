package com.lorrenia.LorreniaFactoryTest;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Tap-to-focus for the camera test screens (android.hardware.Camera on a TextureView).
 *
 * setup() tells the screen whether the camera can focus (FOCUS_MODE_AUTO). While focus is
 * supported and the preview runs, every preview (re)start focuses once on the centre, and each
 * tap on the preview focuses on the tapped spot. The result of each autofocus run goes to
 * OnFocusCallback.onFocusStateUpdate, and the ring of the CameraFocusIndicatorLayout shows it.
 */
public class CameraFocusController {
    private static final String TAG = "CameraFocusController";
    /**
     * Camera.Area weights run from 1 to 1000. With a single tap area, the weight only has to lie
     * in that range.
     */
    private static final int FOCUS_AREA_WEIGHT = 1000;
    /**
     * Delay in milliseconds before the result ring is hidden.
     */
    private static final long HIDE_INDICATOR_DELAY = 1000;

    public interface OnFocusCallback {
        void onFocusSupported(boolean support);

        void onFocusStateUpdate(boolean success);
    }

    private OnFocusCallback mFocusCallback;
    private Camera mCamera;
    private CameraFocusIndicatorLayout mIndicator;
    private boolean mFocusSupported = false;
    private boolean mFocusAreaSupported = false;
    private boolean mPreviewing = false;
    private boolean mFocusing = false;
    private int mPreviewWidth;
    private int mPreviewHeight;
    private int mViewWidth;
    private int mViewHeight;
    // maps preview view coordinates to the driver's (-1000,-1000)..(1000,1000) space
    private final Matrix mViewToDriver = new Matrix();

    public void setFocusCallback(OnFocusCallback callback) {
        mFocusCallback = callback;
    }

    /**
     * The preview view is resized once the preview size is known; the tap mapping follows it.
     */
    public View.OnLayoutChangeListener getLayoutChangeCallback() {
        return mLayoutChangeListener;
    }

    /**
     * Called with the camera's parameters already set and before startPreview, again after every
     * reopen. Always reports to onFocusSupported.
     */
    public void setup(Context context, Camera camera, View preview, CameraFocusIndicatorLayout indicator) {
        mCamera = camera;
        mIndicator = indicator;
        mPreviewing = false;
        mFocusing = false;
        Camera.Parameters parameters = camera.getParameters();
        // focusAt always switches to FOCUS_MODE_AUTO, so a camera that offers only other modes,
        // such as fixed or continuous, counts as not supporting focus.
        mFocusSupported = parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO);
        // Without focus areas a tap still starts autofocus and still shows the ring at the tap,
        // but the driver picks the spot to focus on.
        mFocusAreaSupported = parameters.getMaxNumFocusAreas() > 0;
        Camera.Size size = parameters.getPreviewSize();
        mPreviewWidth = size.width;
        mPreviewHeight = size.height;
        Log.i(TAG, "setup focus supported = " + mFocusSupported);
        preview.setOnTouchListener(mTouchListener);
        // The size may still be 0 if the view has not been laid out yet. The layout listener
        // updates it and the matrix once the real size is known.
        mViewWidth = preview.getWidth();
        mViewHeight = preview.getHeight();
        updateMatrix();
        // Clears any ring left over from the previous camera session.
        hideIndicator();
        mFocusCallback.onFocusSupported(mFocusSupported);
    }

    /**
     * true right after startPreview: focuses once on the centre. false when the preview stops
     * (capture): no focus is started until the next true.
     */
    public void updatePreviewStatus(boolean previewing) {
        mPreviewing = previewing;
        if (!previewing) {
            mFocusing = false;
            hideIndicator();
            return;
        }
        if (mFocusSupported) {
            focusAt(mViewWidth / 2f, mViewHeight / 2f, false);
        }
    }

    public void cancelFocus() {
        mFocusing = false;
        // mFocusing is cleared first, so a callback that arrives late is dropped by the guard in
        // onAutoFocus.
        mCamera.cancelAutoFocus();
        hideIndicator();
    }

    private final View.OnLayoutChangeListener mLayoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                int oldLeft, int oldTop, int oldRight, int oldBottom) {
            int width = right - left;
            int height = bottom - top;
            // Only a change of size alters the mapping, since tap coordinates are relative to the
            // view. A pure move needs no new matrix.
            if (width != mViewWidth || height != mViewHeight) {
                mViewWidth = width;
                mViewHeight = height;
                updateMatrix();
            }
        }
    };

    private final View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (!mFocusSupported || !mPreviewing) {
                // Returning false leaves the event for others while no focus run can start.
                return false;
            }
            // Returning true for ACTION_DOWN is what makes ACTION_UP arrive. Focus runs where the
            // finger lifts.
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                focusAt(event.getX(), event.getY(), true);
            }
            return true;
        }
    };

    private final Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            // A run that was cancelled, or whose preview has stopped, reports nothing.
            if (!mFocusing || !mPreviewing) {
                return;
            }
            mFocusing = false;
            Log.i(TAG, "onAutoFocus success = " + success);
            mIndicator.showFocusResult(success);
            // Restarts the hide timer, so a timer still pending from an earlier result cannot hide
            // this ring early.
            mIndicator.removeCallbacks(mHideIndicator);
            mIndicator.postDelayed(mHideIndicator, HIDE_INDICATOR_DELAY);
            mFocusCallback.onFocusStateUpdate(success);
        }
    };

    private final Runnable mHideIndicator = new Runnable() {
        @Override
        public void run() {
            mIndicator.hideIndicator();
        }
    };

    /**
     * Starts one autofocus run. A tap sets a focus area around the tapped spot; the centre run
     * clears it so the driver uses its default (centre) area.
     */
    private void focusAt(float x, float y, boolean touch) {
        if (!mPreviewing) {
            return;
        }
        try {
            if (mFocusing) {
                // A new tap replaces a run still in progress instead of waiting for it to finish.
                mCamera.cancelAutoFocus();
            }
            Camera.Parameters parameters = mCamera.getParameters();
            List<Camera.Area> areas = null;
            if (touch) {
                areas = new ArrayList<Camera.Area>();
                areas.add(new Camera.Area(calculateTapArea(x, y), FOCUS_AREA_WEIGHT));
            }
            // Areas are set only when the driver accepts at least one. A null list resets a
            // previous tap area to the driver's default.
            if (mFocusAreaSupported) {
                parameters.setFocusAreas(areas);
            }
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            mCamera.setParameters(parameters);

            // Set before autoFocus, so a callback that comes back right away still passes the
            // guard in onAutoFocus.
            mFocusing = true;
            // Stops a pending hide from the previous result, so the new ring is not hidden during
            // the run.
            mIndicator.removeCallbacks(mHideIndicator);
            mIndicator.showFocusing(x, y);
            mCamera.autoFocus(mAutoFocusCallback);
        } catch (RuntimeException e) {
            // released camera or a driver refusing the areas
            mFocusing = false;
            Log.w(TAG, "focusAt: " + e);
        }
    }

    private void hideIndicator() {
        mIndicator.removeCallbacks(mHideIndicator);
        mIndicator.hideIndicator();
    }

    /**
     * Preview frames are landscape. When the view's orientation differs from the frame's, the
     * screen has set display orientation 90, as both camera screens do in portrait.
     */
    private void updateMatrix() {
        // Example: view 1080x1440 (portrait) with preview 1440x1080 (landscape) gives rotated =
        // true.
        boolean rotated = (mViewWidth > mViewHeight) != (mPreviewWidth > mPreviewHeight);
        Matrix matrix = new Matrix();
        // These steps build the mapping from driver space to the view: rotate, scale 2000 units to
        // the view size, then move (0,0) to the view centre. Inverting it gives the mapping from
        // view to driver.
        matrix.postRotate(rotated ? 90 : 0);
        matrix.postScale(mViewWidth / 2000f, mViewHeight / 2000f);
        // Example, unrotated 1440x1080 view: a tap at (720,540) maps to driver (0,0), and (0,0)
        // maps to (-1000,-1000).
        matrix.postTranslate(mViewWidth / 2f, mViewHeight / 2f);
        matrix.invert(mViewToDriver);
    }

    /**
     * A square a fifth of the view's short side, centred on the tap and kept inside the view,
     * mapped to driver coordinates.
     */
    private Rect calculateTapArea(float x, float y) {
        // Example: a 1080x1440 view gives a 216 px square. The max with 1 keeps the area from
        // being empty on a tiny view.
        int areaSize = Math.max(1, Math.min(mViewWidth, mViewHeight) / 5);
        float left = clamp(x - areaSize / 2f, 0, mViewWidth - areaSize);
        float top = clamp(y - areaSize / 2f, 0, mViewHeight - areaSize);
        RectF rectF = new RectF(left, top, left + areaSize, top + areaSize);
        mViewToDriver.mapRect(rectF);
        Rect rect = new Rect();
        rectF.round(rect);
        // Rounding can push an edge just past the driver range. These clamps keep every edge
        // within -1000..1000 and keep right > left and bottom > top, so the rectangle is never
        // empty.
        rect.left = (int) clamp(rect.left, -1000, 999);
        rect.top = (int) clamp(rect.top, -1000, 999);
        rect.right = (int) clamp(rect.right, rect.left + 1, 1000);
        rect.bottom = (int) clamp(rect.bottom, rect.top + 1, 1000);
        return rect;
    }

    /**
     * When min > max, min is returned.
     */
    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(value, max));
    }
}
