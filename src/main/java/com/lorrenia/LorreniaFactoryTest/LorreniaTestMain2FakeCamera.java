/*
 * Runs a factory test that opens the camera found by CameraUtils.searchCameraId(1, true) and
 * reports the result. onResume calls Utils.setCameraNumCtl with "true" and starts a background
 * thread that opens the camera. The thread posts a success or failure message to a handler on the
 * main looper, which updates the text and enables the pass button only on success. onPause joins
 * the thread, releases the camera and clears the handler, so each resume gets a fresh thread and
 * handler.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Button;
import android.widget.TextView;

public class LorreniaTestMain2FakeCamera extends LorreniaFactoryTestItemActivity {
    private static final String TAG = "AgoldTestMain2FakeCamera";
    private final static int MSG_OPEN_FAKE_CAMERA_SUCCESS = 1;
    private final static int MSG_OPEN_FAKE_CAMERA_FAILED = 2;

    private TextView mMsgTextView;
    private Camera mCamera;
    private CameraThread mCameraThread;
    private MainHandler mMainHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.dual_camera_main2_fake_power_on_title);
        setContentView(R.layout.lorrenia_factory_test_fake_camera);

        mMsgTextView = (TextView)findViewById(R.id.msg);
        mTestSuccess = (Button)findViewById(R.id.camera_btok);
        // Stays disabled until a success message arrives, so the test can only be passed once the
        // camera has opened.
        mTestSuccess.setEnabled(false);
        mTestFail = (Button)findViewById(R.id.camera_btfailed);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.setCameraNumCtl(this, "true");
        // Built again on each resume because onPause sets it to null, and bound to the main looper
        // so handleMessage can touch views.
        mMainHandler = new MainHandler(Looper.getMainLooper());
        mCameraThread = new CameraThread();
        mCameraThread.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Waits for an open still under way, so the camera it gives is released below and the
        // thread never reports through the handler cleared here.
        try {
            mCameraThread.join();
        } catch (InterruptedException e) {
        }
        Utils.setCameraNumCtl(this, "false");

        // mCamera stays null when no id was found or open threw, so only a camera that actually
        // opened is released.
        if (mCamera != null) {
            mCamera.release();
        }
        mCamera = null;
        mCameraThread = null;

        // Drops results posted but not yet handled, so they cannot update the screen after pause.
        mMainHandler.removeMessages(MSG_OPEN_FAKE_CAMERA_FAILED);
        mMainHandler.removeMessages(MSG_OPEN_FAKE_CAMERA_SUCCESS);
        mMainHandler = null;
    }

    class CameraThread extends Thread {
        @Override
        public void run() {
            try {
                int cameraId = CameraUtils.searchCameraId(1, true);
                // A result of -1 means no match, and it is reported as a failure without calling
                // open.
                if (cameraId == -1) {
                    mMainHandler.sendEmptyMessage(MSG_OPEN_FAKE_CAMERA_FAILED);
                } else {
                    mCamera = Camera.open(cameraId);
                    mMainHandler.sendEmptyMessage(MSG_OPEN_FAKE_CAMERA_SUCCESS);
                }
            } catch (RuntimeException e) {
                mMainHandler.sendEmptyMessage(MSG_OPEN_FAKE_CAMERA_FAILED);
            }
        }
    }

    class MainHandler extends Handler {
        public MainHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what) {
                case MSG_OPEN_FAKE_CAMERA_SUCCESS:
                    mMsgTextView.setText(R.string.dual_camera_main2_fake_power_on_success);
                    mTestSuccess.setEnabled(true);
                    break;
                case MSG_OPEN_FAKE_CAMERA_FAILED:
                    mMsgTextView.setText(R.string.dual_camera_main2_fake_power_on_fail);
                    break;
            }
        }
    }

}
