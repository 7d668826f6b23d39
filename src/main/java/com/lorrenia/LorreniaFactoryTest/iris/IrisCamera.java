/*
 * Finds the iris camera through camera2 characteristics, then opens it with the legacy Camera API
 * by passing the camera2 id parsed as an integer index, picks the supported preview size nearest
 * the view's pixel area and streams it into the TextureView. The camera is opened from
 * onSurfaceTextureAvailable on first show or from onResume when the texture already exists, and
 * closed from onPause and onSurfaceTextureDestroyed. mCamera is the shared state between these
 * paths and is null whenever no camera is held. The Pass button is enabled only by a successful
 * start of the preview.
 */
package com.lorrenia.LorreniaFactoryTest.iris;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.os.Bundle;
import android.os.SystemProperties;
import android.util.Log;
import android.view.TextureView;
import android.widget.Button;

import com.lorrenia.LorreniaFactoryTest.LorreniaFactoryTestItemActivity;
import com.lorrenia.LorreniaFactoryTest.R;

import java.io.IOException;

/**
 * Iris camera test: previews the infrared (iris) camera so the operator can see it works. The
 * iris camera is the camera whose sensor has a near-infrared colour filter (camera2
 * SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_NIR). Pass is enabled once its preview runs; when it is
 * missing or cannot be opened, a dialog offers to fail the item.
 */
public class IrisCamera extends LorreniaFactoryTestItemActivity implements TextureView.SurfaceTextureListener {
    private static final String TAG = "IrisCamera";

    private TextureView mPreview;
    /**
     * Open legacy camera, or null when closed; closeCamera checks it, so the onPause and
     * onSurfaceTextureDestroyed paths can both call it without a double release.
     */
    private Camera mCamera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.iris_item_str);
        setContentView(R.layout.iris_layout);

        mTestSuccess = (Button) findViewById(R.id.buttom_button_1);
        // Stays disabled until openCamera has started the preview, so a screen that never showed a
        // picture cannot be passed.
        mTestSuccess.setEnabled(false);
        mTestFail = (Button) findViewById(R.id.buttom_button_2);

        mPreview = (TextureView) findViewById(R.id.iris_preview);
        // The listener drives the first open: the camera needs the SurfaceTexture, which does not
        // exist until the view is attached and laid out.
        mPreview.setSurfaceTextureListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After a pause the texture is still there and no availability callback follows.
        if (mPreview.isAvailable()) {
            openCamera(mPreview.getSurfaceTexture(), mPreview.getWidth(), mPreview.getHeight());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is released on every pause; onResume opens it again from the still-available
        // texture.
        closeCamera();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.i(TAG, "onSurfaceTextureAvailable " + width + "x" + height);
        openCamera(surface, width, height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        closeCamera();
        // The camera is closed before returning true, which lets the TextureView release the
        // SurfaceTexture itself, so the preview is stopped before its target goes away.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    private void openCamera(SurfaceTexture surface, int width, int height) {
        // The lookup runs on each open, so a missing iris camera shows the fail dialog again on
        // every resume.
        int cameraId = findIrisCameraId();
        Log.i(TAG, "iris camera id = " + cameraId);
        if (cameraId < 0) {
            showFailDialog();
            return;
        }
        try {
            // The legacy API takes an int index; the camera2 string id is turned into that number
            // by findIrisCameraId.
            mCamera = Camera.open(cameraId);
            Camera.Parameters parameters = mCamera.getParameters();
            // width and height are the view's size in pixels, from the availability callback or
            // from getWidth/getHeight in onResume.
            Camera.Size size = choosePreviewSize(parameters, width, height);
            parameters.setPreviewSize(size.width, size.height);
            mCamera.setParameters(parameters);
            // portrait screen, as the other camera screens
            if (SystemProperties.getBoolean("ro.kw.factorytest", true)) {
                mCamera.setDisplayOrientation(90);
            }
            mCamera.setPreviewTexture(surface);
            mCamera.startPreview();
            // Reached only when open, setParameters, setPreviewTexture and startPreview all
            // returned without throwing.
            mTestSuccess.setEnabled(true);
        } catch (IOException | RuntimeException e) {
            // Camera.open and setParameters report failures as RuntimeException; closeCamera
            // releases a camera opened before the failing step.
            Log.w(TAG, "open iris camera failed: " + e);
            closeCamera();
            showFailDialog();
        }
    }

    private void closeCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            // Cleared so that a second close, or a later open check, sees no camera.
            mCamera = null;
        }
    }

    /**
     * The first camera with a near-infrared sensor, or -1.
     */
    private int findIrisCameraId() {
        CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics cc = manager.getCameraCharacteristics(id);
                Integer filter = cc.get(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT);
                // The characteristic is a boxed Integer that is null when the sensor does not
                // report it, so it is checked before the unboxing comparison.
                if (filter != null && filter == CameraMetadata.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_NIR) {
                    return Integer.parseInt(id);
                }
            }
        } catch (CameraAccessException e) {
            Log.w(TAG, "findIrisCameraId: " + e);
        }
        // Also returned when the camera list cannot be read, which openCamera treats the same as a
        // missing iris camera.
        return -1;
    }

    /**
     * The preview size whose area is nearest the view's.
     */
    private Camera.Size choosePreviewSize(Camera.Parameters parameters, int width, int height) {
        Camera.Size best = null;
        long target = (long) width * height;
        // Example: a 1080x1440 view gives a target of 1555200; 1280x960 (1228800, off by 326400)
        // beats 1920x1080 (2073600, off by 518400). The strict less-than keeps the earlier size on
        // a tie.
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (best == null || Math.abs((long) size.width * size.height - target)
                    < Math.abs((long) best.width * best.height - target)) {
                best = size;
            }
        }
        return best;
    }

    private void showFailDialog() {
        // Disabled again here, because this dialog can follow a failure after the camera was
        // opened.
        mTestSuccess.setEnabled(false);
        new AlertDialog.Builder(this)
                .setMessage(R.string.iris_fail)
                .setPositiveButton(R.string.button_item_failure, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Clicks the Fail button, so the failure goes through that button's own
                        // handler, the same as a manual press.
                        mTestFail.performClick();
                    }
                })
                .create().show();
    }
}
