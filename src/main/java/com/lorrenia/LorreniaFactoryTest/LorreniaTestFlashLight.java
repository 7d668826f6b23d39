/*
 * Tests the rear flash by opening the back camera with flash mode on, previewing into a
 * SurfaceView and taking a picture 2 seconds after resume so that the flash fires. Surface
 * callbacks open the camera when the surface is created and release it when it is destroyed;
 * onPause and onResume detach and attach those callbacks. The JPEG callback enables retest, and it
 * enables success only while mBatteryIsok holds. A sticky battery broadcast clears that flag and
 * shows a dialog at 15% or below. A camera that fails to open leads to a fail dialog, which clicks
 * the fail button.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;

public class LorreniaTestFlashLight extends LorreniaFactoryTestItemActivity {

    private static final String TAG = "LorreniaTestMainCamera";
    private SurfaceHolder mSurHolder;
    private Camera mCamera;

    private TextView mButtonBottomHint;
    /**
     * Once cleared by a low battery reading it is never set back, so success stays disabled even
     * after a picture.
     */
    private boolean mBatteryIsok = true;
    /**
     * Non-null while a low-battery dialog is pending, so repeated battery broadcasts do not stack
     * dialogs.
     */
    private AlertDialog.Builder alertDialog;
    private int PreviewWidth;
    private int PreviewHeight;
    private Button mPic;
    private Button mReTest;
    private SurfaceView sView;
    /*
     * SurfaceHolder的Callback
     */
    private SurfaceHolder.Callback mCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                int height) {
            // The camera is still null here only if the initCamera run from surfaceCreated failed
            // to open or set it up; this can fire on each surface change.
            if(mCamera == null)
                showDialog();
        }
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.i("tester_one","surfaceCreated");
            initCamera();
        }
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // The preview is stopped before release, and isPreview is cleared so the next
            // surfaceCreated opens the camera again.
            if (null != mCamera) {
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
     * Set only after the preview starts without error; initCamera checks it to avoid opening the
     * camera twice, and retest checks it before restarting the preview.
     */
    private boolean isPreview = false;
    private boolean isRepeat = false;

    /**
     * Joins the lines with no separators between them and passes any I/O exception to the caller.
     */
    private String readFile(File file) throws Exception{
        StringBuilder sb = new StringBuilder();
        BufferedReader br = new BufferedReader(new FileReader(file));
        String temp = null;
        while((temp = br.readLine()) != null){
            sb.append(temp);
        }
        br.close();
        return sb.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.flashlight));
        setContentView(R.layout.test_flash);
        TextView tv  = (TextView) findViewById(R.id.flash_state_hint);
        tv.setText(getString(R.string.flash_notify)+"\n"+getString(R.string.flashlight_state));
        mTestSuccess = (Button) findViewById(R.id.buttom_button_1);
        // Enabled only by the picture callback.
        mTestSuccess.setEnabled(false);
        mTestFail = (Button) findViewById(R.id.buttom_button_2);

        mReTest = (Button) findViewById(R.id.buttom_button_3);
        mReTest.setVisibility(View.VISIBLE);
        // Stays disabled until the first picture completes.
        mReTest.setEnabled(false);

        mButtonBottomHint = (TextView) findViewById(R.id.button_bottom_hint);
        // A static flag on LorreniaFactoryTestItem selects which hint text is shown.
        if (LorreniaFactoryTestItem.mG61Config)
            mButtonBottomHint.setText(R.string.hint_flashlight_light_g61);
        else
            mButtonBottomHint.setText(R.string.hint_flashlight_light);
        mButtonBottomHint.setVisibility(View.VISIBLE);

        mReTest.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                Log.i("tester_four","onclik");
                // takePicture stops the preview, so retest restarts it and schedules another
                // picture 2 seconds later.
                if (isPreview) {
                    // Disabling the button blocks a second picture until the JPEG callback enables
                    // it again.
                    mReTest.setEnabled(false);
                    mCamera.startPreview();
                    mSurHolder.addCallback(mCallback);
                    mHandler.sendEmptyMessageDelayed(0, 2000);
                }
            }
        });

        sView = (SurfaceView) findViewById(R.id.mSurfaceView);
        mSurHolder = sView.getHolder();
        mSurHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        //注册电池监控广播接收者;
        Intent batteryChangedIntent = this.registerReceiver(mIntentReceiver,filter);
        if(batteryChangedIntent != null){
            //模拟第一次调用;
            mIntentReceiver.onReceive(this,batteryChangedIntent);
        }
    }

    private void showDialog(){
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
        mBuilder.setMessage(getString(R.string.open_back_flashlight_error)).
            setPositiveButton(getString(R.string.button_item_failure),
                    new DialogInterface.OnClickListener() {
                        // The fail click happens only when the inherited mItem is set.
                        public void onClick(DialogInterface dialog, int which) {
                            if (mItem != null) {
                                mTestFail.performClick();
                            }
                        }
                    });
        AlertDialog mDialog = mBuilder.create();
        mDialog.show();
    }

    /**
     * Opens the back camera and starts a preview once; if setup throws, the camera is released so
     * no picture is taken, and surfaceChanged offers the fail dialog.
     */
    private void initCamera() {
        if (!isPreview) {
            try{
                // open throws RuntimeException when the camera is busy or missing; catching it
                // leaves mCamera null, which makes surfaceChanged show the fail dialog.
                mCamera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
            }catch(RuntimeException e){
                e.printStackTrace();
            }
        }
        if(mCamera != null && !isPreview){
            try{
                int[] loc =new int[2];
                sView.getLocationOnScreen(loc);
                Camera.Parameters mParameters = mCamera.getParameters();
                // With FLASH_MODE_ON the flash fires when a picture is taken, not during the
                // preview.
                mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                setCameraPreviewSize(mParameters);
                List<String> fm = mParameters.getSupportedFocusModes();
                // Continuous-picture focus ends the loop, while infinity is set but can still be
                // replaced later in the loop: a list [infinity, continuous-picture] ends with
                // continuous-picture. With neither mode present, the default focus mode is kept.
                for (int i = 0; i < fm.size(); i++) {
                     Log.i("tester_three", "getSupportedFocusModes i = "+ fm.get(i));
                    if (fm.get(i).equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                        mParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                        break;
                    } else if (fm.get(i).equals(Camera.Parameters.FOCUS_MODE_INFINITY)) {
                        mParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
                    }
                }
                mCamera.setParameters(mParameters);
                // The preview display must be attached before startPreview.
                mCamera.setPreviewDisplay(mSurHolder);
                mCamera.startPreview();
                Log.i("tester_two", "Preview");
            }catch(Exception e){
                // Any setup failure releases the camera and returns early, so isPreview stays
                // false.
                mCamera.release();
                mCamera = null;
                return;
            }
            isPreview = true;
        }
    }

    private void setCameraPreviewSize(Camera.Parameters para) {
        double mAspectRatio;
        double mPanelAspectRatio;
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        display.getRealSize(point);
        // Supported sizes are given in landscape, so the short side is compared with heights: a
        // 1080x2340 panel gives a panelHeight of 1080 and a panelWidth of 2340.
        int panelHeight = Math.min(point.x, point.y);
        int panelWidth = Math.max(point.x, point.y);
        // preview sizes are matched against a 4:3 ratio
        mPanelAspectRatio = 4.0f / 3.0f;
        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        double minDiffWidth = Double.MAX_VALUE;
        for (Camera.Size size : para.getSupportedPreviewSizes()) {
            // A 0.02 tolerance accepts 1440x1080 (ratio 1.333) and rejects 1280x720 (ratio 1.778).
            mAspectRatio = (double) size.width / size.height;
            if (Math.abs(mAspectRatio - mPanelAspectRatio) > 0.02)
                continue;
            // The closest height wins, and a tie goes to the closest width: for a panelHeight of
            // 1080, 1440x1080 (difference 0) beats 1280x960 (difference 120).
            if (Math.abs(size.height - panelHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - panelHeight);
                    minDiffWidth = Math.abs(size.width - panelWidth);
            } else if (Math.abs(size.height - panelHeight) == minDiff) {
                    if (Math.abs(size.width - panelWidth) < minDiffWidth) {
                            optimalSize = size;
                            minDiffWidth = Math.abs(size.width - panelWidth);
                    }
            }
        }
        // With no 4:3 size, the second pass drops the ratio filter and takes the size whose
        // height is closest to the short side.
        if (optimalSize == null) {
            // minDiff is still Double.MAX_VALUE here, so the first size always becomes the
            // starting candidate.
            for (Camera.Size size : para.getSupportedPreviewSizes()) {
                if (Math.abs(size.height - panelHeight) < minDiff) {
                        optimalSize = size;
                        minDiff = Math.abs(size.height - panelHeight);
                }
            }
        }
        // An empty size list leaves optimalSize null, and the resulting exception reaches
        // initCamera's catch, which releases the camera.
        Log.d(TAG, "optimalSize w=" + optimalSize.width + "  h="
                + optimalSize.height);
        /*
         * 必须调用set，否则不生效
         */
        para.setPreviewSize(optimalSize.width, optimalSize.height);
        // Resizes the SurfaceView so the chosen preview is not stretched.
        requestPreviewViewLayout(optimalSize.width, optimalSize.height);
    }

/**
 * Keeps the side that fits and shrinks the other to the preview ratio: a 1080x1920 view (ratio
 * 0.5625) with a 1440x1080 preview (ratio 1.333) becomes 1080x810. A view with zero size gives a
 * NaN ratio and zoomed sizes of 0, which match the original, so no layout change is made.
 */
private void requestPreviewViewLayout(int previewX, int previewY){
        if (sView != null) {
            int originWidth = sView.getWidth();
            int originHeight = sView.getHeight();
            float originRatio = (float)originWidth / (float)originHeight;
            float previewRatio = (float)previewX / (float)previewY;
            Log.i(TAG,"requestPreviewViewLayout originRadio = "+ originRatio +"---previewRadio = " +previewRatio);
            int zoomWidth = originRatio < previewRatio ? originWidth : (int)(originHeight * previewRatio);
            int zoomHeight = originRatio > previewRatio ? originHeight : (int)(originWidth / previewRatio);
            Log.i(TAG,"requestPreviewViewLayout zoomWidth = "+ zoomWidth +"---zoomHeight = " +zoomHeight);
            if (originWidth != zoomWidth || originHeight != zoomHeight) {
                ViewGroup.LayoutParams lp = sView.getLayoutParams();
                lp.width = zoomWidth;
                lp.height = zoomHeight;
                sView.setLayoutParams(lp);
            }
        }
    }

    /*
     * 监视电池广播
     */
    private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                // Missing extras fall back to level 0 and scale 100, which reads as 0% and takes
                // the low-battery path; level 45 with scale 50 gives 90.
                int level = intent.getIntExtra("level", 0);
                int scale = intent.getIntExtra("scale", 100);
                int nowlevel = (int) (100.0F * level / scale);
                Log.i("LorreniaTestKwFlashLight","level:"+nowlevel);
                if(nowlevel <= 15 ){
                    if(alertDialog == null){
                        mBatteryIsok = false;
                        if(mTestSuccess !=null)
                            mTestSuccess.setEnabled(false);
                        alertDialog = new AlertDialog.Builder(LorreniaTestFlashLight.this);
                        alertDialog.setMessage(R.string.kw_flash_dialog_battery_low_message);
                        alertDialog
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                    // Clearing the builder lets a later broadcast show the dialog
                                    // again before the activity leaves through onBackPressed.
                                    alertDialog = null;
                                LorreniaTestFlashLight.this.onBackPressed();
                            }
                        });
                        alertDialog.show();
                    }
                }
            }
        }
    };

    /**
     * The field initializer creates this Handler on the UI thread; message 0 is sent 2 seconds
     * after resume or retest so the preview has time to run.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            Log.i("tester_two","msg.what = "+msg.what );
            switch (msg.what) {
            case 0:
                // Skipped when the camera failed to open or has been released.
                if(mCamera != null)
                mCamera.takePicture(null, null, mJpegCallback); //to enable flashlight
                break;

            default:
                break;
            }
        }
    };

    Camera.PictureCallback mJpegCallback = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] data, Camera camera) {
            if(!mTestSuccess.isEnabled() && mBatteryIsok)
                mTestSuccess.setEnabled(true);
            if(!mReTest.isEnabled())
                mReTest.setEnabled(true);

        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Removing the callback first means surfaceDestroyed does not run for this pause, so the
        // release is done here.
        mSurHolder.removeCallback(mCallback);
        if (null != mCamera) {
            if (isPreview) {
                mCamera.stopPreview();
                isPreview = false;
            }
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mSurHolder.addCallback(mCallback);
        // Scheduled on every resume; if the camera is still null when the message arrives, no
        // picture is taken and the buttons stay as they are.
        mHandler.sendEmptyMessageDelayed(0, 2000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver call in onCreate.
        unregisterReceiver(mIntentReceiver);
    }
}
