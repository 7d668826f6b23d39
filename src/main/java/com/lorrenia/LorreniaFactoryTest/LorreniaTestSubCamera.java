/*
 * Runs a camera factory test: it opens the camera that CameraUtils.searchCameraId(0,false)
 * returns, shows its preview on a TextureView, and lets the operator take pictures and then pass
 * or fail the item. Control reaches initCamera from onSurfaceTextureAvailable or onResume.
 * initCamera picks the preview and picture sizes, resizes the views to match, starts the preview
 * and hands the camera to the focus controller. The focus controller's callbacks enable the
 * capture button, and mJpegCallback shows each shot and moves the test along. The flags isPreview,
 * isRepeat, isCapturing, isNextCapture and mCaptureCounter are shared by all these callbacks and
 * together decide what the capture and pass buttons do next.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

public class LorreniaTestSubCamera extends LorreniaFactoryTestItemActivity implements TextureView.SurfaceTextureListener {

	 private static final String TAG ="LorreniaTestSubCamera";
	private TextureView sView;
	private Button mPic;
	/**
	 * Read from the ro.kw.factorytest property. When true, initCamera sets display orientation 90
	 * and JPEG rotation 270, and requestPreviewViewLayout takes its first branch.
	 */
	private boolean isReset;
	private ImageView mCaptureImageView;
	private int PreviewWidth;
	private int PreviewHeight;
	private Camera.Size mPictureSize;
	/**
	 * Lets onResume reopen the camera only when the texture already exists; otherwise
	 * onSurfaceTextureAvailable opens it.
	 */
	private boolean mTextureReady = false;
	private Camera mCamera;
	private SurfaceHolder mSurHolder;
	/**
	 * Set by requestPreviewViewLayout and used as the target width when mJpegCallback decodes a
	 * captured JPEG.
	 */
	private int mViewWidth;
	private TextView mCameraLensText;

	private SurfaceHolder.Callback mCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			if(mCamera == null)
				showDialog();
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			Log.i(TAG, "surfaceCreated");
			initCamera();
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			if(mCamera !=null){
				if(isPreview){
					mCamera.stopPreview();
					isPreview=false;
				}
				mCamera.release();
				mCamera=null;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.frontal_camera);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				              WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.lorrenia_factory_test_camera);
		mTestSuccess = (Button)this.findViewById(R.id.camera_btok);
		mTestSuccess.setEnabled(false);
		mTestFail = (Button)this.findViewById(R.id.camera_btfailed);
		mPic = (Button)findViewById(R.id.camera_take);
        mCaptureImageView = (ImageView) findViewById(R.id.captureimage);
        mFocusRoot = (CameraFocusIndicatorLayout) findViewById(R.id.focus_layout);
        // Defaults to true when the property is absent.
        isReset = SystemProperties.getBoolean("ro.kw.factorytest", true);
        Log.i(TAG,"onCreate");
	    //camera lens cali result
        mCameraLensText = (TextView) findViewById(R.id.camera_lens);
        File file = new File("proc/driver/camera_lens");
        // If the file exists, its text is shown, with each double space turned into a line break.
        // For example, "a  b" is shown as "a" and "b" on two lines. If reading throws, the text
        // view keeps its layout value.
        if(file.exists()){
        	try{
        		String str = readFile(file);
        		str = str.replace("  ", "\r\n");
        		mCameraLensText.setText("Camera_lens: " + str);
        	}catch(Exception e){  
        		e.printStackTrace();
        	}
        }else{
        	   mCameraLensText.setText("unknown");
        	}
        mFocusTip = (TextView) findViewById(R.id.camera_focus_tip);
  
        // The capture button stays disabled until focusing succeeds, or until
        // updateCaptureViewStatus learns that focus is unsupported.
        mPic.setEnabled(false);
		mPic.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				mPic.setEnabled(false);
				// In normal mode, a picture is taken only once the camera is open, previewing, and
				// past the 200 ms delay set by mHandler. If any of these fails, the button stays
				// disabled until a focus callback enables it again. In repeat mode the click
				// restarts the preview instead.
				if(!isRepeat){
				    if(mCamera != null && isPreview && mAlreadyOpenCamera) {
						mCamera.takePicture(null,null,mJpegCallback);
						isCapturing = true;
					  }
					}else{
						doRepeat();
					}
			}
		});
        sView = (TextureView) findViewById(R.id.mSurfaceView);
       
        // The focus controller follows layout changes of the preview view and reports focus
        // support and focus results back through FocusCallbackImpl.
        FocusCallbackImpl mFocusCallbackImpl = new FocusCallbackImpl();
        mCameraFocusController.setFocusCallback(mFocusCallbackImpl);
        sView.addOnLayoutChangeListener(mCameraFocusController.getLayoutChangeCallback());
        sView.setSurfaceTextureListener(this);
	}
	
	/**
    * Callback method to be invoked when the SurfaceTexture is
    * ready for use.
    */
	@Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		Log.i(TAG, "onSurfaceTextureAvailable");
		initCamera();
		mTextureReady = true;
    }

	/**
    * Callback method to be invoked when the buffer size of the
    * SurfaceTexture changes.
    */
	@Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		Log.i(TAG,"onSurfaceTextureSizeChanged");
		// A size change with no camera open means opening failed, so the failure dialog is shown.
		if(mCamera == null)
			showDialog();
    }

	/**
    * Callback method to be invoked when the SurfaceTexture is
    * about to be destroyed.
    */
	@Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		Log.i(TAG,"onSurfaceTextureDestroyed");
		// The camera is stopped and released so that it is free once the texture is gone.
		// Returning false means the TextureView does not release the SurfaceTexture itself.
		if(mCamera !=null){
			if(isPreview){
				mCamera.stopPreview();//必须停止
				isPreview=false;
			}
			mCamera.release();//必须的
			mCamera=null;
		}
		mTextureReady = false;
        return false;
    }

	   /**
          * Callback method to be invoked when the texture is updated
          */
	@Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	    Log.i(TAG, "onSurfaceTextureUpdated");
    }

	/**
	 * camera lens cali result
	 */
	private String readFile(File file) throws Exception
	{
		// Lines are joined with no separator, so the lines "a" and "b" become "ab".
		StringBuilder sb = new StringBuilder();
		BufferedReader br = new BufferedReader(new FileReader(file));
		String temp;
		while((temp = br.readLine()) != null){
			sb.append(temp);
		}
		br.close();
		return sb.toString();  
	} 
	
	class FocusCallbackImpl implements CameraFocusController.OnFocusCallback {
		@Override
		public void onFocusSupported(boolean support) {
			isFocusSupported = support;
			updateCaptureViewStatus();
		}

		@Override
		public void onFocusStateUpdate(boolean success) {
			if (!success) {
				return;
			}
			// While a capture is in flight, a focus success must not re-enable the button, so a
			// second takePicture cannot start before onPictureTaken runs.
			if (isCapturing) {
				return;
			}
			// Allow taking a picture once focusing has succeeded.
			if (!mPic.isEnabled()) {
				mPic.setEnabled(true);
			}
		}
	}
		
	/**
	 * Restarts the preview after a capture and returns to the first-capture state. With focus
	 * support, the counter is zeroed so the near-then-far sequence starts over, and the button
	 * waits for a focus success.
	 */
	private void doRepeat(){
		try{
			if(isPreview){
				Log.i(TAG,"takePicture startPreview");
				mCamera.startPreview();
				mCameraFocusController.updatePreviewStatus(true);
				isRepeat = false;
				mPic.setText(R.string.Camera_takepic);
				if(isFocusSupported){
					mPic.setEnabled(false);
					mCaptureCounter = 0;
				}else{
					mPic.setEnabled(true);
				}
				mTestSuccess.setEnabled(false);
				updateFocusTip(false);
				if(mCaptureImageView.getVisibility() == View.VISIBLE){
				mCaptureImageView.setVisibility(View.GONE);
			}
			}
		}catch(Exception e){
			Log.i(TAG,"takePicture startPreview e = " + e.toString());
		}
	}
	
	/**
	 * Restarts the preview for the second capture without resetting mCaptureCounter, so the next
	 * onPictureTaken sees a count of 2.
	 */
	private void doNext(){
		try{
			if(isPreview){
				Log.i(TAG,"takePicture startPreview");
				mCamera.startPreview();
				mCameraFocusController.updatePreviewStatus(true);
				if(mCaptureImageView.getVisibility() == View.VISIBLE){
					mCaptureImageView.setVisibility(View.GONE);
				}
				mTestSuccess.setEnabled(false);
			}
		}catch(Exception e){
			Log.i(TAG,"takePicture startPreview e = " + e.toString());
		}
	}
	
	private boolean isPreview = false;
	private boolean isRepeat = false;
	private boolean mAlreadyOpenCamera = false;
	/**
	 * Handles the message sent 200 ms after initCamera starts the preview. Capture is allowed only
	 * after that.
	 */
	private Handler mHandler = new Handler(){
	public void handleMessage(Message msg) {
	    mAlreadyOpenCamera = true;
	   };
	};
	/**
	 * Decodes the JPEG into a bitmap bounded by mViewWidth and the picture height, shows it, and
	 * then advances the capture state.
	 */
	Camera.PictureCallback mJpegCallback = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
			long mStartTime = System.currentTimeMillis();
            if(mCaptureImageView != null)
            {
                Bitmap mBitmap = Utils.generateBitmapFromJpeg(data, mViewWidth, mPictureSize.height);
                if(mBitmap != null){
                    if (mCaptureImageView.getVisibility() != View.VISIBLE) {
	                    mCaptureImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
	                    mCaptureImageView.setVisibility(View.VISIBLE);
                    }
                    mCaptureImageView.setImageBitmap(mBitmap);
                }
            }
            Log.i(TAG, "[onPictureTaken] generate bitmap cost " + (System.currentTimeMillis() - mStartTime) + " ms ");
    		isCapturing = false;
    		mCameraFocusController.updatePreviewStatus(false);
    		mCaptureCounter++;
        	// Without focus support, every capture switches the button to repeat mode. With focus
        	// support, the first capture turns the pass button into "next" and shows the far-focus
        	// tip. Pressing it runs doNext, and once focus succeeds again the second capture sets
        	// the final pass label and the repeat mode.
        	if(!isFocusSupported){
				if(!isRepeat){
					isRepeat = true;
					mPic.setText(R.string.Camera_takepic_repeat);
					mPic.setEnabled(true);
				}
        	}else{
    			mPic.setEnabled(false);
    			if(mCaptureCounter == 1){
    				mTestSuccess.setText(R.string.camera_test_next);
    				mTestSuccess.setEnabled(true);
    				isNextCapture = true;
    				updateFocusTip(true);
    			}else if(mCaptureCounter > 1){
    				mTestSuccess.setText(R.string.button_item_succeed);
    				isNextCapture = false;
    				if(!isRepeat){
    					isRepeat = true;
    					mPic.setText(R.string.Camera_takepic_repeat);
    					mPic.setEnabled(true);
    				}
    			}
        	}
        	// The pass button is enabled after every capture, including the second-step "next"
        	// case.
        	if(!mTestSuccess.isEnabled()){
				mTestSuccess.setEnabled(true);
        	}
		}
	};
	/**
	 * Shown when the camera can't be opened or configured. Its only button fails the test by
	 * clicking the fail button, but only when mItem is set.
	 */
	private void showDialog() {
		AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
		AlertDialog mDialog;
		mBuilder
				.setMessage(getString(R.string.open_frontal_camera_error))
				.setPositiveButton(getString(R.string.button_item_failure),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								if (mItem != null) {
									mTestFail.performClick();
								}
							}
						});
		mDialog = mBuilder.create();
		mDialog.show();

	}

	/**
	 * Works in two phases. It opens a camera when none is previewing, then configures and starts
	 * the preview if one is open. Any open or configuration error shows the failure dialog.
	 */
	private void initCamera() {
		if (!isPreview) {
    		try{
    			int cameraId = CameraUtils.searchCameraId(0,false);
                 // -1 means no matching camera was found.
                 if (cameraId == -1) {
             		showDialog();
                 } else {
                     mCamera = Camera.open(cameraId);
                 }
    		}catch(RuntimeException e){
    			showDialog();
    			e.printStackTrace();
    		}
		}
		if(mCamera != null){
			if (!isPreview) {
			    try{
					int[] loc = new int[2];
					sView.getLocationOnScreen(loc);
					
					Camera.Parameters mParameters = mCamera.getParameters();
					if (isReset) {
						mCamera.setDisplayOrientation(90);
				        mParameters.setRotation(270);
					}				
					setCameraPreviewSize(mParameters);
			        mCamera.setParameters(mParameters);
			        
			        // The focus controller is set up after the parameters are applied and before
			        // the preview starts.
			        mCameraFocusController.setup(this, mCamera, sView, mFocusRoot);
			        
					try{
						mCamera.setPreviewTexture(sView.getSurfaceTexture()); // show
					}catch(Exception e){}
					mCamera.startPreview();
					mCameraFocusController.updatePreviewStatus(true);
					updateFocusTip(false);
			    }catch(Exception e){
					showDialog();
				}
				isPreview = true;
				// Capture stays blocked until this delayed message sets mAlreadyOpenCamera.
				mHandler.sendEmptyMessageDelayed(0, 200);
			}
		}
	}
	
	/**
	 * Picks a preview size within 0.02 of 4:3 whose height is nearest the screen's short side,
	 * breaking ties by the width nearest the long side. For example, on a 1080x2340 screen,
	 * 1440x1080 (height difference 0) wins over 1280x960 (difference 120).
	 */
	private void setCameraPreviewSize(Camera.Parameters para) {
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE); 
        Display d = wm.getDefaultDisplay();
        Point p = new Point();
        d.getRealSize(p);
        int panel_short = Math.min(p.x, p.y);
	    int panel_long = Math.max(p.x, p.y);
        double minDiff = Double.MAX_VALUE;
        double minDiffWidth = Double.MAX_VALUE;
        Camera.Size optimalSize = null;
        
        for( Camera.Size size : para.getSupportedPreviewSizes() ){
            double ratio = (double)size.width / size.height;
            // For example, 1920x1080 has ratio 1.778 and is skipped.
            if( Math.abs(ratio - 4f/3) > 0.02 ){
                continue;
            }
            // Calculate the minDiff
            if( Math.abs(size.height - panel_short) < minDiff ){
                  optimalSize = size;
                  minDiff = Math.abs(size.height - panel_short);
                  minDiffWidth = Math.abs(size.width - panel_long);
            } else if(Math.abs(size.height - panel_short) == minDiff && Math.abs(size.width - panel_long) < minDiffWidth){
                optimalSize = size;
                minDiffWidth = Math.abs(size.width - panel_long);
            }
        }
		// If no 4:3 preview size exists, this second pass drops the ratio and takes the height
		// nearest the short side.
		if( optimalSize == null ){
			// minDiff is still Double.MAX_VALUE here, because no size passed the first pass.
			for( Camera.Size size : para.getSupportedPreviewSizes() ){
				if( Math.abs(size.height - panel_short) < minDiff){
					optimalSize = size;
					minDiff = Math.abs(size.height - panel_short);
				}
			}
		}
        Log.d(TAG,"optimalSize w="+optimalSize.width+"  h="+optimalSize.height);
        para.setPreviewSize(optimalSize.width, optimalSize.height);
        chooseBestPictureSize(optimalSize, para);
        requestPreviewViewLayout(optimalSize.width,optimalSize.height);
    }
	/**
	 * Resizes the preview view so that its aspect matches the preview ratio. With isReset, a
	 * 1080x2000 view (ratio 1.852) and a 1440x1080 preview (ratio 1.333) give zoomWidth 1080 and
	 * zoomHeight (int)(1080*1.333) = 1440.
	 */
	private void requestPreviewViewLayout(int previewWidth, int previewHeight){
		if (sView != null) {
            final int originWidth = sView.getWidth();
            final int originHeight = sView.getHeight();
            
            final int longside = (originWidth > originHeight ? originWidth : originHeight);
            final int shortside = (originWidth > originHeight ? originHeight : originWidth);
            
            float originRatio = (float)longside / shortside;
            float previewRatio = (float)previewWidth / previewHeight;
            Log.i(TAG, "requestPreviewViewLayout originRadio = " + originRatio + "---previewRadio = " + previewRatio);

            int zoomWidth;
            int zoomHeight;
            if (isReset) {
                zoomWidth = originRatio > previewRatio ? originWidth : (int)(originHeight / previewRatio);
                zoomHeight = originRatio < previewRatio ? originHeight : (int)(originWidth * previewRatio);
            } else {
                zoomWidth = originRatio < previewRatio ? originWidth : (int)(originHeight * previewRatio);
                zoomHeight = originRatio > previewRatio ? originHeight : (int)(originWidth / previewRatio);
            }
            
            Log.i(TAG, "requestPreviewViewLayout zoomWidth = " + zoomWidth + "---zoomHeight = " + zoomHeight);
            // The same layout params go to the capture image and the focus layout, so both cover
            // the preview's rectangle.
            if(originWidth != zoomWidth || originHeight != zoomHeight) {
                ViewGroup.LayoutParams lp = sView.getLayoutParams();
                lp.width = zoomWidth;
                lp.height = zoomHeight;
                sView.setLayoutParams(lp);
                mCaptureImageView.setLayoutParams(lp);
                mFocusRoot.setLayoutParams(lp);
            }
            // Recorded even when no resize was needed.
            mViewWidth = zoomWidth;
        }
	}

	@Override
	protected void onPause(){
		super.onPause();
		// Releases the camera on pause. onResume reopens it if the texture is still ready.
		if(mCamera !=null){
			if(isPreview){
				mCamera.stopPreview();//必须停止
				isPreview=false;
			}
			mCamera.release();//必须的
			mCamera=null;
		}
		
	}
	@Override
	protected void onResume(){
		super.onResume();
		if(mTextureReady && mCamera == null)
			initCamera();
		// The pass button's listener is set on every resume.
		mTestSuccess.setOnClickListener(mTestSuccessClickImpl);
	}
	
	private boolean isCapturing = false; 
	private CameraFocusIndicatorLayout mFocusRoot;
	private TextView mFocusTip;
	private CameraFocusController mCameraFocusController = new CameraFocusController();
	private boolean isFocusSupported = false;
	/**
	 * Counts captures since doRepeat last reset it. A count of 1 is the near-focus shot, and 2 or
	 * more means the far shot is done.
	 */
	private int mCaptureCounter = 0;
	/**
	 * When true, the pass button starts the second capture instead of finishing the test.
	 */
	private boolean isNextCapture = false;
		
	/**
	 * Chooses the largest-area picture size within 0.03 of 4:3. If none qualifies, the first
	 * supported size is used. The preview size argument does not affect the choice.
	 */
	private void chooseBestPictureSize(Camera.Size previewSize, Camera.Parameters parameters) {
		// Picks the largest-area size within 0.03 of 4:3. For example, 4000x3000 beats 2592x1944.
		List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
		mPictureSize = null;
		for (Camera.Size size : sizes) {
			if (Math.abs((float)size.width / size.height - 4f / 3) > 0.03) {
				continue;
			}
			if (mPictureSize == null) {
				mPictureSize = size;
			}
			if (size.width * size.height > mPictureSize.width * mPictureSize.height) {
				mPictureSize = size;
			}
		}
		if (mPictureSize == null) {
			mPictureSize = sizes.get(0);
		}
		Log.i(TAG, "[chooseBestPictureSize] picturesize  " + mPictureSize.width + " x " + mPictureSize.height);
		parameters.setPictureSize(mPictureSize.width, mPictureSize.height);
	}
	
	/**
	 * Because isAdvancedFocusTest returns true, the capture button starts enabled only when focus
	 * is unsupported. Otherwise it waits for a focus success.
	 */
	private void updateCaptureViewStatus() {
		if (!isAdvancedFocusTest()) {
			return;
		}

		if (!isFocusSupported) {
			mPic.setEnabled(true);
		} else {
			mPic.setEnabled(false);
		}
	}
	
	/**
	 * far selects the far-focus tip (after the first capture), and false selects the near-focus
	 * tip. The tip is hidden when focus is unsupported.
	 */
	private void updateFocusTip(boolean far){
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
		return true;	// always support near focus
	}
	
	private View.OnClickListener mTestSuccessClickImpl = new View.OnClickListener(){
		public void onClick(View v) {
			if (v == mTestSuccess) {
				// A pass press either triggers the second capture or finishes the test. If the
				// testfinish intent's FactoryMode extra is "unit", it is returned as the activity
				// result; otherwise it is started as the next activity.
				if (isNextCapture) {
				    doNext();
				} else {
					Intent data = mItem.testfinish("ok");
					if("unit".equals(data.getExtras().getString("FactoryMode"))) {
						setResult(RESULT_OK, data);
					}else {
						startActivity(data);
					}
					finish();
				}
			}
		}
	};
	
}
