/*
 * Runs a factory test of a back camera in a full-screen activity. Once the TextureView's surface
 * is available, initCamera opens the camera, picks 4:3 preview and picture sizes, resizes the
 * preview views to match and starts the preview. CameraFocusController reports focus results
 * through FocusCallbackImpl, which decides when the capture button is enabled. Each JPEG callback
 * shows the picture and moves a small state machine (mCaptureCounter, isRepeat, isNextCapture)
 * from a near-focus shot to a far-focus shot to a final pass. onPause releases the camera, and
 * onResume reopens it only once the texture has been seen, so the surface callback and onResume
 * never both open it.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.SystemProperties;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;

public class LorreniaTestMainCamera extends LorreniaFactoryTestItemActivity implements TextureView.SurfaceTextureListener {
    private static final String TAG = "LorreniaTestMainCamera";
    
    private int PreviewWidth;
    private int PreviewHeight;
    private Camera mCamera;
    private Camera.Size mPictureSize;
    private SurfaceHolder mSurHolder;
    private ImageView mCaptureImageView;
    private TextView mCameraLensText;
    private Button mPic;
    private boolean isReset;
    private int mViewWidth;
    private TextureView sView;
    private CameraFocusIndicatorLayout mFocusRoot;
    /**
     * Set by onSurfaceTextureAvailable and cleared on destroy; onResume reopens the camera only
     * while this is true, which leaves the first open to the surface callback.
     */
    private boolean mTextureReady = false;
    private CameraFocusController mCameraFocusController = new CameraFocusController();
    private TextView mFocusTip;
    private boolean isFocusSupported = false;
    /**
     * Counts JPEG callbacks in the current focus round; 1 means the near shot is done, more than 1
     * means the far shot is done. PCBA launches start at 1, so a single capture finishes the
     * round.
     */
    private int mCaptureCounter = 0;
    /**
     * True between the first and second focus-round captures; the success button then restarts the
     * preview instead of finishing the test.
     */
    private boolean isNextCapture = false;
    /**
     * Set just before takePicture and cleared in the JPEG callback, so a late focus success cannot
     * re-enable the capture button mid-capture.
     */
    private boolean isCapturing = false;
    /**
     * Read once when the activity is constructed; when true, the second focus shot shows the PDAF
     * tip instead of the plain far-focus tip.
     */
    private boolean isFocusTestForPdaf = SystemProperties.getBoolean("ro.kw.cam_test_pdaf", false);
    private String mTestItemAction;
    protected int mCameraIndex = 0; // back camera slot for CameraUtils; the second/third main cameras set 1/2

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.i(TAG, "onSurfaceTextureAvailable");
        // Opening the camera here and not in onCreate guarantees getSurfaceTexture() is non-null
        // when initCamera binds the preview.
        initCamera();
        mTextureReady = true;

    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Log.i(TAG, "onSurfaceTextureSizeChanged");
        // A size change with no camera means the open in initCamera failed, so the failure dialog
        // is shown again.
        if (mCamera == null) {
            showDialog();
        }
        
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.i(TAG, "onSurfaceTextureDestroyed");
        if (mCamera != null) {
            if (isPreview) {
                mCamera.stopPreview();
                isPreview = false;
            }
            mCamera.release();
            mCamera = null;
        }
        
        mTextureReady = false;
        // Returning false tells TextureView not to release the SurfaceTexture itself; the camera
        // has already been stopped and released above.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        Log.i(TAG, "onSurfaceTextureUpdated");
    }

    /**
     * Lines are joined with no separator, so onCreate later splits the lens text on double spaces
     * to get line breaks back.
     */
    private String readFile(File file) throws Exception{
        StringBuilder sb = new StringBuilder();
        String temp = null;
        BufferedReader br = new BufferedReader(new FileReader(file));
        while((temp = br.readLine()) != null) {
            sb.append(temp);
        }

        br.close();
        return sb.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title depends on the dual-camera plan; any other plan value keeps the back-camera
        // title.
        int strId = R.string.back_camera;
        if (LorreniaFactoryTestItem.isDualCameraSupported) {
            if ("BM".equalsIgnoreCase(LorreniaFactoryTestItem.mBackDualCamPlan)) {
                strId = R.string.dual_camera_main1;
            } else if ("BB".equalsIgnoreCase(LorreniaFactoryTestItem.mBackDualCamPlan)) {
                strId = R.string.dual_camera_main_bb1;
            } else if ("BT".equalsIgnoreCase(LorreniaFactoryTestItem.mBackDualCamPlan)) {
            }
        }
        setTitle(getString(strId));
        
        mTestItemAction = getIntent().getAction();
        // A PCBA launch starts the counter at 1, so the JPEG callback treats the first capture as
        // the final one (counter becomes 2).
        if ("new.test.from.pcba".equals(mTestItemAction)) {
            mCaptureCounter = 1;
        }

        // Android requires requestWindowFeature before setContentView, so this must stay ahead of
        // the layout inflation below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
    
        setContentView(R.layout.lorrenia_factory_test_camera);


        mTestSuccess = (Button)findViewById(R.id.camera_btok);
        // Success stays disabled until a picture has been taken; the JPEG callback enables it.
        mTestSuccess.setEnabled(false);
        mTestFail = (Button)findViewById(R.id.camera_btfailed);
        mPic = (Button)findViewById(R.id.camera_take);

        mCaptureImageView = (ImageView)findViewById(R.id.captureimage);

        mFocusRoot = (CameraFocusIndicatorLayout)findViewById(R.id.focus_layout);
  
        // When true, the preview and JPEG are rotated 90 degrees and requestPreviewViewLayout uses
        // its portrait formulas.
        isReset = SystemProperties.getBoolean("ro.kw.factorytest", true);

        // show the camera lens info from the driver, if present
        mCameraLensText = (TextView)findViewById(R.id.camera_lens);
        File lensFile = new File("proc/driver/camera_lens");
        if (lensFile.exists()) {
            try {
                String lensInfo = readFile(lensFile);
                // Double spaces in the joined driver text act as field separators and become CRLF
                // line breaks in the label.
                lensInfo = lensInfo.replace("  ", "\r\n");
                mCameraLensText.setText("Camera_lens: " + lensInfo);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            mCameraLensText.setText("unknown");
        }
        mFocusTip = (TextView)findViewById(R.id.camera_focus_tip);
        // Capture starts disabled; the focus callbacks or doRepeat enable it once the camera is
        // ready.
        mPic.setEnabled(false);
        mPic.setOnClickListener(
            new Button.OnClickListener() {
                public void onClick(View x){
                    // Disabling first blocks double taps while takePicture is pending; the JPEG
                    // callback decides when it comes back.
                    mPic.setEnabled(false);
                    if (!isRepeat) {
                        if (mCamera != null) {
                            isCapturing = true;
                            if (isFocusSupported) {
                                // Any pending autofocus is cancelled and the controller told the
                                // preview is stopping, so focus work does not run during capture.
                                mCameraFocusController.cancelFocus();
                            }
                            mCameraFocusController.updatePreviewStatus(false);
                            mCamera.takePicture(null, null, mJpegCallback);
                        }
                    } else {
                        // In repeat mode the same button restarts the preview instead of
                        // capturing.
                        doRepeat();
                    }
                }
            }
         );

        sView = (TextureView) findViewById(R.id.mSurfaceView);

        FocusCallbackImpl mFocusCallbackImpl = new FocusCallbackImpl();
        mCameraFocusController.setFocusCallback(mFocusCallbackImpl);

        // The focus controller tracks the TextureView's layout changes, which matter because
        // requestPreviewViewLayout resizes the view.
        sView.addOnLayoutChangeListener(mCameraFocusController.getLayoutChangeCallback());
        sView.setSurfaceTextureListener(this);
        
        

    }
    /**
     * Restarts the preview for a fresh test round after a final capture. With focus support, the
     * counter is reset (0, or 1 for PCBA) and capture stays disabled until a successful focus
     * enables it; without focus support, capture is enabled at once.
     */
    private void doRepeat() {
        try{
            if(isPreview){
                Log.i(TAG, "takePicture startPreview");
                mCamera.startPreview();
                mCameraFocusController.updatePreviewStatus(true);
                isRepeat = false;
                mPic.setText(R.string.Camera_takepic);
                if (isFocusSupported) {
                    mPic.setEnabled(false);
                    mCaptureCounter = 0;
                    if ("new.test.from.pcba".equals(mTestItemAction)) {
                        mCaptureCounter = 1;
                    } 
                } else {
                    mPic.setEnabled(true);
                }
                // Success is disabled again so the new round must capture before it can pass.
                mTestSuccess.setEnabled(false);
                updateFocusTip(false);
                if (mCaptureImageView.getVisibility() == View.VISIBLE) {
                    mCaptureImageView.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "takePicture startPreview e = " + e.toString());
        }
    }
    /**
     * Restarts the preview between the near-focus and far-focus captures without resetting the
     * counter, so the next JPEG callback sees 2 and ends the round.
     */
    private void doNext() {
        try {
            if (isPreview) {
                Log.i(TAG, "takePicture startPreview");
                mCamera.startPreview();
                mCameraFocusController.updatePreviewStatus(true);
                if (mCaptureImageView.getVisibility() == View.VISIBLE) {
                    mCaptureImageView.setVisibility(View.GONE);
                }
                mTestSuccess.setEnabled(false);
                if (mCaptureCounter == 1) {
                    // When the counter is 1 and the PDAF property is set, the PDAF tip replaces
                    // the far-focus tip that the JPEG callback set.
                    if (isFocusTestForPdaf) {
                        updatePdafTip();
                    }
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "takePicture startPreview e = " + e.toString());
        }
    }

    private void showDialog(){
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
        mBuilder.setMessage(getString(R.string.open_back_camera_error))
            .setPositiveButton(getString(R.string.button_item_failure), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The failure is reported through the fail button's own click handling, and
                    // only when a test item is attached.
                    if(mItem != null)
                        mTestFail.performClick();
                }
            });
        AlertDialog mDialog = mBuilder.create();
        mDialog.show();
    }

    private void showHint(){
      AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
      mBuilder.setMessage(getString(R.string.hint_keep_an_eye_on_flashlight))
            .setPositiveButton(getString(R.string.hint_ok), new DialogInterface.OnClickListener(){
               @Override
               public void onClick(DialogInterface dialog, int which) {
                   // do nothing
               }
            }).create().show();
    }
    private void initCamera() {
        // The open is skipped while a preview is running, so repeated calls from onResume and the
        // surface callback do not open a second camera.
        if (!isPreview) {
            try {
                int cameraId = CameraUtils.searchCameraId(mCameraIndex, true);
                // A return of -1 from searchCameraId means no matching camera, which is reported
                // as an open failure.
                if (cameraId == -1) {
                    showDialog();
                } else {
                    mCamera = Camera.open(cameraId);
                }
                
            } catch (RuntimeException e) {
                showDialog();
                e.printStackTrace();
            }
        }
        if (mCamera != null && !isPreview) {
            try {
                int[] loc = new int[2];
                sView.getLocationOnScreen(loc);
                Camera.Parameters mParameters = mCamera.getParameters();
                // Flash is turned on only when the device property asks for it and the camera
                // lists FLASH_MODE_ON.
                if (SystemProperties.getBoolean("ro.cam.test.flash.support", false)) {
                    if (mParameters.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_ON)) {
                        mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                    }
                }
                // This also sets the picture size and resizes the preview views, and it must run
                // before setParameters so the chosen sizes are applied.
                setCameraPreviewSize(mParameters);
                if(isReset){  
                    // Display orientation rotates only the preview, while setRotation tags the
                    // JPEG, so both are needed for a portrait capture.
                    mCamera.setDisplayOrientation(90);
                    mParameters.setRotation(90);
                }
                mCamera.setParameters(mParameters);
                // The controller gets the camera before the preview starts so it can report focus
                // support through FocusCallbackImpl.
                mCameraFocusController.setup(this, mCamera, sView, mFocusRoot);
                try {
                    mCamera.setPreviewTexture(sView.getSurfaceTexture());
                } catch (Exception ex) {
                }
                mCamera.startPreview();
                Log.i("jdoe","Preview");
                mCameraFocusController.updatePreviewStatus(true);
                updateFocusTip(false);
            }catch (Exception e) {
                showDialog();
            }
            // Set after the try block, so it becomes true even when setup threw; only onPause or
            // surface destruction clears it.
            isPreview = true;
        }
    }

    private void setCameraPreviewSize(Camera.Parameters para) {
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay(); 

        Point point = new Point();
        // real display size, including the navigation bar
        display.getRealSize(point);
        // The short side of the real display is compared with preview heights, because camera
        // sizes are landscape (width above height).
        int panelHeight = Math.min(point.x, point.y);
        int panelWidth = Math.max(point.x, point.y);

        double aspectRatio = 4.0f / 3.0f;
        double tolerance = 0.02;
        double minDiffHeight = Double.MAX_VALUE;
        double minDiffWidth = Double.MAX_VALUE;
        Camera.Size mOptimalSize = null;
        for (Camera.Size size : para.getSupportedPreviewSizes()) {
            double ratio = (double) size.width / (double) size.height;
            // Only sizes within 0.02 of 4:3 are kept, e.g. 1440x1080 (1.333) passes and 1920x1080
            // (1.778) is skipped.
            if (Math.abs(ratio - aspectRatio) > tolerance) continue;

            // On a 1080x2340 display the target height is 1080, so 1440x1080 (difference 0) wins.
            // A later 4:3 size with an equal height difference replaces it only if its width is
            // closer to 2340.
            if (Math.abs(size.height - panelHeight) < minDiffHeight) {
                mOptimalSize = size;
                minDiffHeight = Math.abs(size.height - panelHeight);
                minDiffWidth = Math.abs(size.width - panelWidth);
                continue;
            }

            if (Math.abs(size.height - panelHeight) == minDiffHeight 
                        && (Math.abs(size.width - panelWidth) < minDiffWidth)) {
                mOptimalSize = size;
                minDiffWidth = Math.abs(size.width - panelWidth);
            }
        }

        // With no 4:3 preview, the ratio is dropped and the height closest to the short side wins.
        if (mOptimalSize == null) {
            // If the list has no 4:3 size at all, minDiffHeight is still MAX_VALUE here, so the
            // first size always qualifies.
            for (Camera.Size size : para.getSupportedPreviewSizes()) {
                if (Math.abs(size.height - panelHeight) < minDiffHeight) {
                    mOptimalSize = size;
                    minDiffHeight = Math.abs(size.height - panelHeight);
                }
            }
        }
        
        Log.d(TAG, "optimalSize w=" + mOptimalSize.width + "  h=" + mOptimalSize.height);

        para.setPreviewSize(mOptimalSize.width, mOptimalSize.height);
        chooseBestPictureSize(mOptimalSize, para);
        requestPreviewViewLayout(mOptimalSize.width, mOptimalSize.height);

    }

    /**
     * Scales the TextureView to the preview's aspect ratio while keeping one dimension of its
     * current size. The new size is shared with the capture image and focus overlay, and
     * mViewWidth is recorded for decoding the JPEG.
     */
    private void requestPreviewViewLayout(final int previewX, final int previewY) {
        if (sView != null) {
            int originWidth = sView.getWidth();
            int originHeight = sView.getHeight();

            int longside = originWidth > originHeight ? originWidth : originHeight;
            int shortside = originWidth > originHeight ? originHeight : originWidth;
            float originRatio = (float)longside/shortside;
            float previewRatio = (float)(previewX)/previewY;
            Log.i(TAG, "requestPreviewViewLayout originRadio = " + originRatio + "---previewRadio = " + previewRatio);
            int zoomWidth;
            int zoomHeight;
            if (isReset) {
                // In portrait, with a 1080x1920 view (ratio 1.778) and a 1440x1080 preview (ratio
                // 1.333), the width stays 1080 and the height becomes (int)(1080*1.333)=1440.
                zoomWidth = originRatio > previewRatio ? originWidth : (int)(originHeight / previewRatio);
                zoomHeight = originRatio < previewRatio ? originHeight : (int)(originWidth * previewRatio);
            } else {
                zoomWidth = originRatio < previewRatio ? originWidth : (int)(originHeight * previewRatio);
                zoomHeight = originRatio > previewRatio ? originHeight : (int)(originWidth / previewRatio);
            }
            Log.i(TAG, "requestPreviewViewLayout zoomWidth = " + zoomWidth + "---zoomHeight = " + zoomHeight);
            // The views get new layout params only when the size actually changes, which avoids a
            // needless relayout.
            if (originWidth != zoomWidth || originHeight != zoomHeight) {
                ViewGroup.LayoutParams lp = sView.getLayoutParams();
                lp.width = zoomWidth;
                lp.height = zoomHeight;
                sView.setLayoutParams(lp);
                // One LayoutParams object is applied to all three views, so the captured image and
                // focus overlay cover exactly the preview area.
                mCaptureImageView.setLayoutParams(lp);
                mFocusRoot.setLayoutParams(lp);
            }
            mViewWidth = zoomWidth;
        }
    }

    
    private boolean isRepeat, isPreview = false;
    private SurfaceHolder.Callback mCallback=new SurfaceHolder.Callback() {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.i(TAG, "surfaceCreated");
            initCamera();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            if(mCamera == null) {
                showDialog();
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (mCamera != null) {
                if (isPreview) {
                    mCamera.stopPreview();
                    isPreview = false;
                }
                mCamera.release();
                mCamera=null;
            }
        }      
    };


    Camera.PictureCallback mJpegCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            long mStartTime = System.currentTimeMillis();
            if (mCaptureImageView != null) {
                // Decodes the JPEG scaled using the preview view's width and the chosen picture
                // height.
                Bitmap mBitmap = Utils.generateBitmapFromJpeg(data, mViewWidth, mPictureSize.height);
                if (mBitmap != null) {
                     if (mCaptureImageView.getVisibility() != View.VISIBLE) {
                         mCaptureImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                         mCaptureImageView.setVisibility(View.VISIBLE);
                     }
                     mCaptureImageView.setImageBitmap(mBitmap);
                }
            }
            Log.i(TAG, "[onPictureTaken] generate bitmap cost " + (System.currentTimeMillis() - mStartTime) + " ms ");

            isCapturing = false;
            // The preview stays stopped after takePicture until doNext or doRepeat restarts it, so
            // the focus controller is told it is off.
            mCameraFocusController.updatePreviewStatus(false);
            mCaptureCounter++;
            // Without focus support, a single capture completes the test and the button switches
            // to repeat mode.
            if (!isFocusSupported) {
                if (!isRepeat) {
                    isRepeat = true;
                    mPic.setText(R.string.Camera_takepic_repeat);
                    mPic.setEnabled(true);
                }
            } else {
                mPic.setEnabled(false);
                // Counter 1 is the near-focus shot: success becomes "next", and its click restarts
                // the preview through doNext for the far shot.
                if (mCaptureCounter == 1) {
                    mTestSuccess.setText(R.string.camera_test_next);
                    if ("new.test.from.pcba".equals(mTestItemAction)) {
                        // no "next" step for the PCBA test
                        mTestSuccess.setText(R.string.button_item_succeed);
                    }
                    mTestSuccess.setEnabled(true);
                    isNextCapture = true;
                    updateFocusTip(true);
                } else if (mCaptureCounter > 1) {
                    mTestSuccess.setText(R.string.button_item_succeed);
                    isNextCapture = false;
                    if (!isRepeat) {
                        isRepeat = true;
                        mPic.setText(R.string.Camera_takepic_repeat);
                        mPic.setEnabled(true);
                    }
                }

            }

            // Every branch ends with success enabled, including the path without focus support.
            if (!mTestSuccess.isEnabled()) {
                mTestSuccess.setEnabled(true);
            }

        }
    };

    private View.OnClickListener mTestSuccessClickImpl = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mTestSuccess) {
                // Between the two focus captures, success only restarts the preview; otherwise it
                // reports "ok" and closes the activity.
                if (isNextCapture) {
                    doNext();
                } else {
                    Intent data = mItem.testfinish("ok");
                    // The FactoryMode extra selects the route: "unit" returns the result to the
                    // caller, and any other value starts the returned intent.
                    if ("unit".equals(data.getExtras().getString("FactoryMode"))) {
                        setResult(RESULT_OK, data);
                    } else {
                        startActivity(data);
                    }
                    finish();
                }

            }
        }
    };

    protected void onPause() {
        super.onPause();
        // The camera is stopped and released on every pause, so another app can use it; onResume
        // opens it again.
        if (mCamera != null) {
            if (isPreview) {
                mCamera.stopPreview();
                isPreview = false;
            }
            mCamera.release();
            mCamera = null;
        }
    }

    protected void onResume() {
        super.onResume();

        // Reopening needs an existing texture. On first launch the texture is not ready yet, so
        // onSurfaceTextureAvailable does the open instead.
        if (mTextureReady && mCamera == null) {
            initCamera();
        } 
        // The success listener is attached here, after onCreate has found the button.
        mTestSuccess.setOnClickListener(mTestSuccessClickImpl);
    }
   
    /**
     * Picks the largest-area supported picture size within 0.03 of 4:3, e.g. 4000x3000 (12M
     * pixels) over 3264x2448, and falls back to the first listed size when none is near 4:3. The
     * choice is stored in mPictureSize for the JPEG callback.
     */
    private void chooseBestPictureSize(Camera.Size previewSize, Camera.Parameters parameters) {
        List<Camera.Size> supportedPictureSizes = parameters.getSupportedPictureSizes();

        float aspectRatio = 4.0f / 3.0f;
        double tolerance = 0.03;

        // largest 4:3 picture size, or the first supported one
        mPictureSize = null;
        for (Camera.Size size : supportedPictureSizes) {
            float ratio = (float) size.width / (float) size.height;
            if (Math.abs(ratio - aspectRatio) > tolerance) continue;

            if (null == mPictureSize) mPictureSize = size;

            if ((size.width * size.height) > (mPictureSize.width * mPictureSize.height)) {
                mPictureSize = size;
            }

        }
        
        if (null == mPictureSize) {
            mPictureSize = supportedPictureSizes.get(0);
        }

        Log.i(TAG, "[chooseBestPictureSize] picturesize  " + mPictureSize.width + " x " + mPictureSize.height);
   
        parameters.setPictureSize(mPictureSize.width, mPictureSize.height);
    }

    class FocusCallbackImpl implements CameraFocusController.OnFocusCallback {

        @Override
        public void onFocusSupported(boolean support) {
            // Focus support arrives from the controller after setup; with support, capture waits
            // for a successful focus.
            isFocusSupported = support;
            updateCaptureViewStatus();
        }

        @Override
        public void onFocusStateUpdate(boolean success) {
            // Capture is enabled only after a successful focus, and never while a picture is being
            // taken.
            if (!success) return;
            if (isCapturing) return;

            if(!mPic.isEnabled()) {
                mPic.setEnabled(true);
            }
        }
    }
    private void updateCaptureViewStatus() {
        // isAdvancedFocusTest always returns true, so this check never returns early.
        if (!isAdvancedFocusTest()) return;

        if (isFocusSupported) {
            mPic.setEnabled(false);
        } else {
            mPic.setEnabled(true);
        }
    }

    private void updatePdafTip() {
        if (!isFocusSupported) {
            mFocusTip.setVisibility(View.GONE);
        } else {
            mFocusTip.setVisibility(View.VISIBLE);
            mFocusTip.setText(R.string.camera_test_far_focus_pdaf);
        }
    }
    
    private void updateFocusTip(boolean far) {
        if (!isFocusSupported) {
            mFocusTip.setVisibility(View.GONE);
        } else {
            mFocusTip.setVisibility(View.VISIBLE);
            if (far) {
                mFocusTip.setText(R.string.camera_test_far_focus);
            } else {
                mFocusTip.setText(R.string.camera_test_near_focus);
            }
        }
    }
    
    private boolean isAdvancedFocusTest() {
        return true;
    }

}
