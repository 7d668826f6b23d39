/*
 * Runs a front-camera flash test: the activity opens the front camera with flash mode on, takes
 * one picture, and then lets the operator pass, fail or retest. onResume attaches the surface
 * callback and posts message 0 after 300 ms. surfaceCreated opens the camera and starts the
 * preview, message 0 takes the picture, and the JPEG callback enables the pass and retest buttons.
 * mCamera and isPreview are shared by the surface callback, the lifecycle methods and the retest
 * button, and are reset together whenever the camera is released. A battery receiver blocks the
 * test with a dialog below 15 percent, and its alertDialog field also stops the picture callback
 * from enabling buttons.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Iterator;
import java.util.List;

public class LorreniaTestFlashSubLight extends LorreniaFactoryTestItemActivity {
	private static final String TAG = "LorreniaTestSubCamera";
	private Camera mCamera;
	private SurfaceHolder mSurHolder;
	private int PreviewHeight;
    private int PreviewWidth;
    private Button mPic;
    private TextView mCameraLensText;
    
    private SurfaceView sView;
    private TextView mButtonBottomHint;
    private TextView mFlashStateHint;
    private Button mReTest;
    private AlertDialog.Builder alertDialog;
    /**
     * The surface lifecycle drives the camera: it is opened on creation, checked on change and
     * released on destruction.
     */
    private SurfaceHolder.Callback mCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, 
                int width, int height) {
        	// surfaceChanged follows surfaceCreated, so a null camera here means initCamera could
        	// not open or configure the front camera, and the operator is offered the failure
        	// dialog.
        	if(mCamera == null) {
        		showDialog();
        	}
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
        	Log.i("rowan", "surfaceCreated");
			initCamera();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        	// Stops the preview before releasing and clears isPreview so that a later
        	// surfaceCreated opens a fresh camera; onPause does the same, and whichever runs first
        	// nulls mCamera so the other skips it.
        	if (mCamera != null) {
				if (isPreview) {
					mCamera.stopPreview();
					isPreview = false;
				}
				mCamera.release();
				mCamera = null;
			}
        }
    };
    
    /**
     * Joins the file's lines with no separator between them; an exception from opening or reading
     * reaches the caller.
     */
    private String readFile(File file) throws Exception {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = new BufferedReader(new FileReader(file));
        String temp;
        while ((temp = br.readLine()) != null) {
            sb.append(temp);
        }
        br.close();
        return sb.toString();
    }
    
    /**
     * Message 0 takes the picture with only a JPEG callback; if the camera has not been opened
     * when the 300 ms delay ends, mCamera is null and nothing is taken.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            Log.i("ellis", "msg.what = " + msg.what);
            switch (msg.what) {
            case 0:
                if (mCamera != null) {
                    mCamera.takePicture(null, null, mJpegCallback);
                }
                break;
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.flashsublight);
        setContentView(R.layout.test_flash);
        // Pass and retest both start disabled and are enabled only by mJpegCallback once a picture
        // arrives.
        mTestSuccess = (Button)findViewById(R.id.buttom_button_1);
        mTestSuccess.setEnabled(false);
        mTestFail = (Button)findViewById(R.id.buttom_button_2);
        mReTest = (Button)findViewById(R.id.buttom_button_3);
        mReTest.setVisibility(View.VISIBLE);
        mReTest.setEnabled(false);
        mButtonBottomHint = (TextView)findViewById(R.id.button_bottom_hint);
        mButtonBottomHint.setText(R.string.hint_flashsublight_light);
        mButtonBottomHint.setVisibility(View.VISIBLE);
        mFlashStateHint = (TextView)findViewById(R.id.flash_state_hint);
        mFlashStateHint.setText(R.string.flashsublight_state);
        
        mReTest.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Log.i("morgan11", "onclik");
                // Retest acts only while a preview is set up. It restarts the preview, which stops
                // after a picture is taken, and schedules another picture 300 ms later, keeping
                // retest disabled until that picture arrives.
                if (isPreview) {
                    mReTest.setEnabled(false);
                    mCamera.startPreview();
                    mSurHolder.addCallback(mCallback);
                    mHandler.sendEmptyMessageDelayed(0, 300);
                }
                
                
            }
        });
        
        sView = (SurfaceView) findViewById(R.id.mSurfaceView);
        mSurHolder = sView.getHolder();
        mSurHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is sticky, so registerReceiver returns the current battery
        // intent; passing it to onReceive applies the low-battery check at once instead of waiting
        // for the next change.
        Intent battery = registerReceiver(mIntentReceiver, intentFilter);
        if (battery != null) {
            mIntentReceiver.onReceive(this, battery);
        }
        
    }

    /**
     * The failure button clicks the inherited fail button only when mItem is set; otherwise the
     * dialog just closes.
     */
    private void showDialog() {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(LorreniaTestFlashSubLight.this);
        mBuilder.setMessage(getString(R.string.open_frontal_flashlight_error))
                .setPositiveButton(getString(R.string.button_item_failure), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if(null != mItem){
                            mTestFail.performClick();
                        }
                    }
                });
        AlertDialog mDialog = mBuilder.create();
        mDialog.show();
    }
	
    private boolean isPreview = false;
    private boolean isRepeat = false;
    private void initCamera() {
        // While a preview is running the camera is left as it is, so a repeated surfaceCreated
        // does not reopen it.
        if (!isPreview) {
            try {
                // Camera.open throws RuntimeException when the front camera cannot be opened;
                // catching it leaves mCamera null, which surfaceChanged turns into the failure
                // dialog.
                mCamera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
            }catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        if (mCamera != null && !isPreview) {
            try {
                int[] location = new int[2];  
                sView.getLocationOnScreen(location);  
                Camera.Parameters mParameters = mCamera.getParameters();
                // Flash mode and preview size are applied before the preview display is attached
                // and started.
                mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                setCameraPreviewSize(mParameters);
                mCamera.setParameters(mParameters);
                mCamera.setPreviewDisplay(mSurHolder);
                mCamera.startPreview();
            } catch (Exception e) {
                // Any setup failure releases the camera so it is not held open, and the early
                // return keeps isPreview false.
                mCamera.release();
                mCamera = null;
                return;
            }
            // isPreview is set only once the preview started. A failed setup releases the camera,
            // so no picture is taken and surfaceChanged offers the fail dialog.
            isPreview = true;
        }
    }

    /**
     * Chooses the supported preview size closest to the view and resizes the view to that size's
     * aspect ratio; when the view is not laid out yet (width or height 0), it returns without
     * touching the parameters, leaving the camera's default size.
     */
    private void setCameraPreviewSize(Camera.Parameters para) {
        int resX = sView.getWidth();
        int resY = sView.getHeight();
        Log.i(TAG, "setCameraPreviewSize origin resX = " + resX + "---resY = " + resY);
        if (resX > 0 && resY > 0) {
            // Both minima start at Integer.MAX_VALUE, so the first supported size is always
            // accepted; an empty list keeps the view's own size.
            int minDist = Integer.MAX_VALUE, minDisty = minDist;
            int newResX = resX, newResY = resY;
            String supportedSizesStr = "Supported resolutions: ";
            List<Camera.Size> supportedSizes = para.getSupportedPreviewSizes();
            Iterator<Camera.Size> it = supportedSizes.iterator();
            // pick the supported size closest to the view in both dimensions
            while (it.hasNext()) {
                Camera.Size size = it.next();
                supportedSizesStr += size.width + "x" + size.height + (it.hasNext()?", ":"");
                int dist = Math.abs(resX - size.width), disty = Math.abs(resY - size.height);
                // A size replaces the current choice only if it is at least as close in both width
                // and height, and later ties win. Example: a view of 1080x1920 with sizes
                // 1920x1080, 1280x720 and 640x480 gives distances 840/840, 200/1200 and 440/1440;
                // only the first passes both tests, so 1920x1080 is chosen.
                if (dist <= minDist && disty <= minDisty) {
                    minDist = dist;
                    minDisty = disty;
                    newResX = size.width;
                    newResY = size.height;
                }
            }
            Log.i(TAG, supportedSizesStr);
            resX = newResX;
            resY = newResY;
            Log.i(TAG, "setCameraPreviewSize result resX = " + resX + "---resY = " + resY);
        } else {
            return;
        }
        para.setPreviewSize(resX, resY);
        requestPreviewViewLayout(resX, resY);
    }

    /**
     * Shrinks the view along one axis so its aspect ratio matches the preview's, keeping the other
     * axis. Example: a view of 1080x1920 (ratio 0.5625) with a 1920x1080 preview (ratio about
     * 1.778) keeps width 1080 and gets height (int)(1080 / 1.778) = 607.
     */
    private void requestPreviewViewLayout(int previewX, int previewY) {
        if (sView != null) {
            int originWidth = sView.getWidth();
            int originHeight = sView.getHeight();
            float originRadio = (float) originWidth / originHeight;
            float previewRadio = (float) previewX / previewY;
            Log.i(TAG, "requestPreviewViewLayout originRadio = " + originRadio + "---previewRadio = " + previewRadio);
            int zoomWidth = originRadio < previewRadio ? originWidth : (int) (originHeight * previewRadio);
            int zoomHeight = originRadio > previewRadio ? originHeight : (int) (originWidth / previewRadio);
            Log.i(TAG, "requestPreviewViewLayout zoomWidth = " + zoomWidth + "---zoomHeight = " + zoomHeight);
            // Layout params are replaced only when a dimension changes, so matching ratios cause
            // no new layout request.
            if (originWidth != zoomWidth || originHeight != zoomHeight) {
               ViewGroup.LayoutParams lp = sView.getLayoutParams();
               lp.width = zoomWidth;
               lp.height = zoomHeight;
               sView.setLayoutParams(lp);
            }
        }
    }
    Camera.PictureCallback mJpegCallback = new Camera.PictureCallback() {

        public void onPictureTaken(byte[] data, Camera camera) {
            // The picture data is not stored; the picture arriving is what lets the operator pass.
            // While a low-battery dialog builder is held, neither button is enabled.
            if ((!mTestSuccess.isEnabled()) && (alertDialog == null)) {
                mTestSuccess.setEnabled(true);
            }
            if ((!mReTest.isEnabled()) && (alertDialog == null)) {
                mReTest.setEnabled(true);
            }

        }
    };
    
    @Override
    protected void onPause() {
        super.onPause();
        // Removing the callback first keeps surface events away while the camera is released here;
        // onResume adds it back and schedules a new picture.
        mSurHolder.removeCallback(mCallback);
        if (mCamera != null) {
            if (isPreview) {
                mCamera.stopPreview();
                isPreview = false;
            }
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(mIntentReceiver);
    }
    @Override
    protected void onResume() {
        super.onResume();
        mSurHolder.addCallback(mCallback);
        mHandler.sendEmptyMessageDelayed(0, 300);
    }
    private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                int rawlevel = intent.getIntExtra("level", 0);
                int scale = intent.getIntExtra("scale", 100);
                // The level is a percentage of the reported scale: level 12 with scale 100 gives
                // 12, and level 7 with scale 50 gives 14, both below 15. A missing level extra
                // counts as 0.
                int level = (int) (100.0F * rawlevel / scale);
                Log.i("LorreniaTestKwFlashLight", "level:" + level);
                if (level < 15) {
                    // A non-null alertDialog means a warning is already showing, so later battery
                    // broadcasts do not stack dialogs.
                    if (alertDialog == null) {
                        if (mTestSuccess != null) {
                            mTestSuccess.setEnabled(false);
                        }
                        alertDialog = new AlertDialog.Builder(LorreniaTestFlashSubLight.this);
                        alertDialog.setMessage(R.string.kw_flash_dialog_battery_low_message);
                        alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming the warning clears the field and leaves the activity
                                // through onBackPressed.
                                alertDialog = null;
                                LorreniaTestFlashSubLight.this.onBackPressed();
                                
                            }
                        });
                        alertDialog.show();
                    }
                }
            }
        }
    };
}
