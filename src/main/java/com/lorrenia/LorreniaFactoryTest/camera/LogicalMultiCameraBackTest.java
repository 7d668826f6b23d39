/*
 * Runs a factory test of the back logical multi-camera. It opens the camera id that
 * LogicalMultiCameraUtils reports, streams a 4:3 preview into an AutoFitTextureView and, on a
 * button press, takes one JPEG still whose decoded picture is shown in an ImageView. All camera
 * work goes through one HandlerThread: the UI posts open and capture messages to CameraHandler,
 * and the same looper receives the device, session and capture callbacks and the ImageReader
 * callbacks. mCurrentState tracks the open, preview and capture steps and gates the button,
 * createSession and doCapture. After each completed still the device is closed and the state
 * returns to UNKNOWN, so the next press reopens the camera.
 */
package com.lorrenia.LorreniaFactoryTest.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerExecutor;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.lorrenia.LorreniaFactoryTest.LorreniaFactoryTestItemActivity;
import com.lorrenia.LorreniaFactoryTest.CenterLayout;
import com.lorrenia.LorreniaFactoryTest.R;
import com.lorrenia.LorreniaFactoryTest.Utils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the TextureView listener, to learn when the preview surface exists, and as the
 * ImageReader listener, to receive the finished JPEG.
 */
public class LogicalMultiCameraBackTest extends LorreniaFactoryTestItemActivity
        implements android.view.TextureView.SurfaceTextureListener,ImageReader.OnImageAvailableListener {
    private final static String TAG = LogicalMultiCameraBackTest.class.getSimpleName();

    private CameraManager mCameraManager;
    private AutoFitTextureView mTextureView;
    private ImageView mCaptureImageView;
    private Size mPreviewSize;
    private Size mPictureSize;
    private CameraDevice mCameraDevice;
    private Button mCaptureBt;
    private HandlerThread mCameraHandlerThread;
    private CameraHandler mCameraHandler;
    private CameraCaptureSession mCaptureSession;
    private CaptureRequest.Builder mPreviewRequestBuilder;
    /**
     * JPEG reader at the picture size. Its surface is an output of every session and a target of
     * each still request.
     */
    private ImageReader mImageReader;
    /**
     * Last texture view size recorded by configureTransform. The width is later passed to the JPEG
     * decoder in onCaptureDone.
     */
    private int mViewWidth = 0;
    private int mViewHeight = 0;

    /**
     * Message codes dispatched by CameraHandler on the camera thread.
     */
    private static final int MSG_CAMERA_OPEN = 101;
    private static final int MSG_CAMERA_CAPTURE = 102;
    private static final int MSG_CAMERA_PREVIEW = 103;

    private String mLogicalId;
    private CameraCharacteristics mCameraCharacteristics;
    /**
     * Brightness saved before onCreate raised it. The value -1.0f means nothing was saved, and
     * onDestroy restores only positive values.
     */
    private float mOldBrightness = -1.0f;

    /**
     * Normal progression: UNKNOWN, then OPENED in onOpened, PREVIEW_PRE in createSession, PREVIEW
     * once the repeating request is set, CAPTURE_PRE and CAPTURE in doCapture, and back to UNKNOWN
     * when the still completes.
     */
    enum State {
        UNKNOWN,
        OPENED,
        IDLE,
        PREVIEW_PRE,
        PREVIEW,
        CAPTURE_PRE,
        CAPTURE,
    }
    private State mCurrentState = State.UNKNOWN;

    private void updateState(State state) {
        mCurrentState = state;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle(this.getString(R.string.logical_multi_camera_title));
        setContentView(R.layout.logical_multi_camera_layout);

        // A null or empty id means no logical multi-camera. The activity then keeps its bare
        // layout with no listener, thread or reader, and every release call in onDestroy finds a
        // null field.
        mLogicalId = LogicalMultiCameraUtils.findLogicalId(this);
        Log.i(TAG, "onCreate mLogicalId:" + mLogicalId);
        if (mLogicalId == null || "".equals(mLogicalId)) {
            Log.i(TAG," do not support logical multi camera, so return.");
            return;
        }

        mTextureView = (AutoFitTextureView) findViewById(R.id.preview_view);
        mTextureView.setSurfaceTextureListener(this) ;

        mCaptureImageView = (ImageView)findViewById(R.id.captureimage);
        mTestSuccess = (Button)findViewById(R.id.camera_btok);
        // The pass button stays disabled until MyCaptureCallback reports a completed still.
        mTestSuccess.setEnabled(false);

        mTestFail = (Button)findViewById(R.id.camera_btfailed);
        mCaptureBt = (Button)findViewById(R.id.camera_take);
        mCaptureBt.setOnClickListener(mCaptureOnClickImpl);

        mCameraManager = (CameraManager)this.getSystemService(Context.CAMERA_SERVICE);

        try {
            mCameraCharacteristics = mCameraManager.getCameraCharacteristics(mLogicalId);
            // Both sizes are chosen for a 4:3 ratio (4.0f / 3, about 1.333). The picture size
            // fixes the ImageReader dimensions, and the preview size sets the texture buffer in
            // createSession and doCapture.
            mPreviewSize = LogicalMultiCameraUtils.findBestPreviewSize(this,mCameraCharacteristics, 4.0f / 3);
            mPictureSize = LogicalMultiCameraUtils.findBestPictureSize(this, mCameraCharacteristics,4.0f / 3);
            Log.i(TAG,"onCreate mPreviewSize:"+mPreviewSize.getWidth()  +"x" + mPreviewSize.getHeight());
            Log.i(TAG,"onCreate mPictureSize:"+mPictureSize.getWidth()  +"x" + mPictureSize.getHeight());
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

        // The thread must exist before initImageReader, which registers mCameraHandler as the
        // reader's handler so onImageAvailable runs on the camera thread.
        initCameraThread();
        initImageReader();


        android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
        float brightness = lp.screenBrightness;
        //设置屏幕亮度
        if (brightness < 0.8f) {
            // Any value below 0.8 is saved and replaced with 0.8, including a negative "use
            // default" value. For example, 0.3 is saved and becomes 0.8, while 0.9 is left alone
            // and nothing is saved.
            mOldBrightness = brightness;
            lp.screenBrightness = 0.8f;
            getWindow().setAttributes(lp);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume state:"+mCurrentState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "onPause state:"+mCurrentState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        updateState(State.UNKNOWN);

        // The device is closed before the reader and before the thread is asked to quit.
        closeCamera();
        releaseImageReader();
        releaseCameraThread();

        android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
        float brightness = lp.screenBrightness;
        //还原屏幕亮度
        if (mOldBrightness > 0.0f && brightness != mOldBrightness) {
            // Restores only when a positive value was saved and the current one differs. For
            // example, saved 0.3 with current 0.8 writes 0.3 back; mOldBrightness then resets to
            // -1.0f.
            lp.screenBrightness = mOldBrightness;
            mOldBrightness = -1.0f;
            getWindow().setAttributes(lp);
        }
    }

    /**
     * Pending captures are aborted only in the PREVIEW state, dropping the session reference. A
     * non-null device is always closed and cleared.
     */
    private void closeCamera() {
        if (mCurrentState == State.PREVIEW) {
            try {
                mCaptureSession.abortCaptures();
                mCaptureSession = null;
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (mCameraHandler!= null) {
            // Starts the open, session and preview chain on the camera thread. The handler is null
            // once releaseCameraThread has run, so no open is posted then.
            mCameraHandler.obtainMessage(MSG_CAMERA_OPEN).sendToTarget();
        }
        configureTransform(width,height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        configureTransform(width,height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false tells TextureView not to release the SurfaceTexture itself.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    private final void initCameraThread() {
        if(mCameraHandlerThread == null) {
            // Created only once. The handler is bound to the started thread's looper, so camera
            // calls and their callbacks share this one thread.
            mCameraHandlerThread = new HandlerThread("logical-multi-camera-test-thread");
            mCameraHandlerThread.start();
            mCameraHandler = new CameraHandler(mCameraHandlerThread.getLooper());
        }
    }

    private final void  initImageReader() {

        if (mImageReader == null) {
            // The reader can hold at most two images until they are closed. onImageAvailable
            // closes each one after copying its bytes.
            mImageReader = ImageReader.newInstance(mPictureSize.getWidth(), mPictureSize.getHeight(),
                    ImageFormat.JPEG, /*maxImages*/2);
            mImageReader.setOnImageAvailableListener(this, mCameraHandler);
        }
    }

    private final void releaseImageReader() {
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }
    }

    private final void releaseCameraThread() {
        if (mCameraHandlerThread != null) {
            // quitSafely is posted behind the messages already queued, so an open still pending
            // runs on a live thread and its onOpened is delivered. Nulling the handler turns
            // runInCameraThread and the button's posts into no-ops afterwards.
            mCameraHandler.post(mCameraHandlerThread::quitSafely);
            mCameraHandlerThread = null;
            mCameraHandler = null;
        }
    }


    /**
     * Applies no matrix. It gives the capture image view the texture view's width and height and
     * stores that size for decoding. The cast requires the image view's layout params to be
     * CenterLayout.LayoutParams.
     */
    private void configureTransform(int viewWidth, int viewHeight) {

        if (mCaptureImageView != null) {
            CenterLayout.LayoutParams lp = (CenterLayout.LayoutParams)mCaptureImageView.getLayoutParams();
            lp.width = viewWidth;
            lp.height = viewHeight;

            mCaptureImageView.setLayoutParams(lp);
        }

        mViewWidth = viewWidth;
        mViewHeight = viewHeight;
        Log.i(TAG, "configureTransform viewWidth:"+viewWidth+" viewHeight:"+viewHeight);

    }

    private void runInCameraThread(Runnable runImpl) {
        if ( mCameraHandler != null) {
            mCameraHandler.post(runImpl);
        }
    }

    private void onCaptureDone(final byte[] imageData) {
        // Called from onImageAvailable on the camera thread, so the view work is posted to the UI
        // thread. The bytes go to Utils with mViewWidth and the picture height, and the result
        // goes to Utils.rotateBitmap with 90 before being shown.
        runOnUiThread(new Runnable() {
            public void run() {
                Log.i(TAG,"onCaptureDone : view ( "+mCaptureImageView.getWidth() +"x"+mCaptureImageView.getHeight() + " picture("+ " " +
                        " )");
                Bitmap bitmap = Utils.generateBitmapFromJpeg(imageData,mViewWidth,mPictureSize.getHeight());
                bitmap = Utils.rotateBitmap(bitmap,90);

                mCaptureImageView.setImageBitmap(bitmap);
                if (mCaptureImageView.getVisibility() != View.VISIBLE) {
                    mCaptureImageView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private View.OnClickListener mCaptureOnClickImpl = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The button acts by state. In PREVIEW it requests a still. In UNKNOWN, after a
            // finished still, it reopens the camera, hides the old picture, restores the
            // take-picture text and disables the pass button. Presses in any other state do
            // nothing.
            if (v == mCaptureBt) {
                if (mCurrentState == State.PREVIEW) {
                    if (mCameraHandler != null) {
                        mCameraHandler.obtainMessage(MSG_CAMERA_CAPTURE).sendToTarget();
                    }
                } else if (mCurrentState == State.UNKNOWN) {
                    if (mCameraHandler != null) {
                        mCameraHandler.obtainMessage(MSG_CAMERA_OPEN).sendToTarget();
                    }
                    if (mCaptureImageView.getVisibility() == View.VISIBLE) {
                        mCaptureImageView.setVisibility(View.GONE);
                    }
                    mCaptureBt.setText(R.string.Camera_takepic);
                    mTestSuccess.setEnabled(false);
                }
            }

        }
    };

    class MyStateCallback extends CameraDevice.StateCallback {
        @Override
        public void onOpened(CameraDevice camera) {
            mCameraDevice = camera;
            // A device that opens once onDestroy has run closeCamera is closed here instead.
            if (isDestroyed()) {
                camera.close();
                return;
            }
            // createSession runs directly here, on the camera thread, because doOpenCamera
            // registered this callback with mCameraHandler.
            updateState(State.OPENED);
            createSession();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {

        }

        @Override
        public void onError(CameraDevice camera, int error) {

        }
    }

    /**
     * Attached only to still requests made in doCapture. Its completion ends the current run.
     */
    class MyCaptureCallback extends CameraCaptureSession.CaptureCallback {

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);

            Log.i(TAG,"onCaptureCompleted");

            try {
                // Stops the session's requests, including the repeating preview, then closes the
                // device and returns to UNKNOWN so the next press takes the reopen branch. The UI
                // changes are posted because this runs on the camera thread.
                mCaptureSession.abortCaptures();
                mCaptureSession = null;
                mCameraDevice.close();
                mCameraDevice = null;
                updateState(State.UNKNOWN);

                runOnUiThread(new Runnable() {
                    public void run() {
                        mCaptureBt.setText(R.string.Camera_takepic_repeat);
                        mTestSuccess.setEnabled(true);
                    }
                });
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }

    private void doOpenCamera() {
        Log.i(TAG, "doOpenCamera");
        try {
            // A CameraAccessException is only logged and the state is left unchanged. When that
            // state is UNKNOWN, another button press posts a new open.
            mCameraManager.openCamera(mLogicalId,new MyStateCallback(),mCameraHandler);
        } catch (CameraAccessException e) {
            Log.w(TAG," camera access failed.");
        }
    }

    private void doCapture()  {

        // Drops captures that arrive outside PREVIEW. For example, a double press queues two
        // MSG_CAMERA_CAPTURE messages while the state still reads PREVIEW; the first moves it to
        // CAPTURE_PRE, so the second returns here.
        if (mCurrentState != State.PREVIEW) {
            return;
        }
        try {
            updateState(State.CAPTURE_PRE);

            CaptureRequest.Builder mCaptureBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            SurfaceTexture texture = mTextureView.getSurfaceTexture();
            // We configure the size of default buffer to be the size of camera preview we want
            texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
            Surface surface = new Surface(texture);

            // The still targets both the preview surface and the reader surface. Both were
            // declared as session outputs in createSession.
            mCaptureBuilder.addTarget(surface);
            mCaptureBuilder.addTarget(mImageReader.getSurface());

            // JPEG_ORIENTATION is given in degrees, here 90.
            mCaptureBuilder.set(CaptureRequest.JPEG_ORIENTATION, 90);
            // The vendor-tag helper used for the preview request is applied to the still as well,
            // again with the preview size.
            LogicalMultiCameraUtils.updateLogicalMultiCameraVendorTags(mCameraCharacteristics,mCaptureBuilder,mPreviewSize);



            mCaptureSession.capture(mCaptureBuilder.build(), new MyCaptureCallback(), mCameraHandler);
            updateState(State.CAPTURE);

        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private void createSession() {
        // Runs only from OPENED or IDLE. Switching to PREVIEW_PRE at once means a repeated call is
        // ignored.
        if (mCurrentState != State.IDLE && mCurrentState != State.OPENED) {
            return;
        }
        try {
            updateState(State.PREVIEW_PRE);

            SurfaceTexture texture = mTextureView.getSurfaceTexture();
            // We configure the size of default buffer to be the size of camera preview we want
            texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
            Surface surface = new Surface(texture);

            mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mPreviewRequestBuilder.addTarget(surface);

            LogicalMultiCameraUtils.updateLogicalMultiCameraVendorTags(mCameraCharacteristics,mPreviewRequestBuilder,mPreviewSize);
            // The reader surface is declared together with the preview surface when the session is
            // built, so doCapture can target it later without reconfiguring.
            List<OutputConfiguration> outputConfigurations = new ArrayList<OutputConfiguration>(2);

            outputConfigurations.add(new OutputConfiguration(surface));
            outputConfigurations.add(new OutputConfiguration(mImageReader.getSurface()));

            SessionConfiguration sessionConfiguration = new SessionConfiguration(SessionConfiguration.SESSION_REGULAR,
                    outputConfigurations,new HandlerExecutor(mCameraHandler), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    mCaptureSession = session;
                    try {
                        // Continuous-picture autofocus is added only to the preview builder, after
                        // the session parameters were taken from it. doCapture starts from a fresh
                        // still template.
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

                        CaptureRequest mPreviewRequest = mPreviewRequestBuilder.build();
                        Log.d(TAG,"setRepeatingRequest start.");
                        // No per-frame callback is attached. The state becomes PREVIEW only after
                        // the repeating request is accepted, which opens the capture path of the
                        // button.
                        mCaptureSession.setRepeatingRequest(mPreviewRequest,null,mCameraHandler);

                        updateState(State.PREVIEW);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                }
            });

            // Session parameters come from the preview request as built so far, including the
            // vendor tags but not the autofocus mode set later in onConfigured.
            sessionConfiguration.setSessionParameters(mPreviewRequestBuilder.build());

            mCameraDevice.createCaptureSession(sessionConfiguration);
        } catch (CameraAccessException e) {
            Log.w(TAG,"createSession failed.");
        }
    }

    /**
     * Runs the UI's open and capture requests on the camera thread, one message at a time, in
     * posting order.
     */
    class CameraHandler extends Handler {

        public CameraHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG,"handle msg :"+msg.what);
            switch (msg.what) {
                case MSG_CAMERA_OPEN:
                    doOpenCamera();
                    break;

                case MSG_CAMERA_CAPTURE:
                    doCapture();
                    break;

                case MSG_CAMERA_PREVIEW:
                    createSession();
                    break;

                default:

                    break;
            }
        }

    }

    private final CameraCaptureSession.CaptureCallback mPreviewCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureStarted(CameraCaptureSession session,
                                     CaptureRequest request,
                                     long timestamp,
                                     long frameNumber) {
            super.onCaptureStarted(session, request, timestamp, frameNumber);
            Log.w(TAG,"onCaptureStarted .");
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);
            Log.w(TAG,"onCaptureCompleted .");
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
            super.onCaptureFailed(session, request, failure);
            Log.w(TAG,"onCaptureFailed .");
        }
    };

    @Override
    public void onImageAvailable(ImageReader reader) {
        Log.i(TAG,"onImageAvailable");
        Image image = reader.acquireNextImage();
        if (null != image) {
            Log.i(TAG,"onImageAvailable  " + image.getWidth()+ " x " + image.getHeight());
            // The JPEG bytes are copied from the first plane into a fresh array. This lets the
            // Image be closed right after, freeing one of the reader's two slots while the UI
            // thread decodes the copy.
            Image.Plane mainPlane = image.getPlanes()[0];
            ByteBuffer buffer = mainPlane.getBuffer();
            byte imageData[] = new byte[buffer.remaining()];
            buffer.get(imageData);
            buffer.rewind();
            onCaptureDone(imageData);
            image.close();
        }
    }
}
