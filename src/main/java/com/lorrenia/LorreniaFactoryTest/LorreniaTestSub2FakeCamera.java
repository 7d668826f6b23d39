/*
 * Power-on test for a camera. Each resume starts a thread that looks up a camera id through
 * CameraUtils and opens that camera, then reports success or failure to a main-looper handler. The
 * handler updates the message and enables pass only on success. Pause waits for the thread,
 * releases any opened camera and drops pending reports.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Button;
import android.widget.TextView;

public class LorreniaTestSub2FakeCamera extends LorreniaFactoryTestItemActivity {
    /**
     * Written by CameraThread and released in onPause after the join.
     */
    private Camera mCamera;
    private CameraThread mCameraThread;
    private TextView mMsgTextView;
    private MainHandler mMainHandler;

    private static final String TAG = "AgoldTestSub2FakeCamera";
    private static final int MSG_OPEN_FAKE_CAMERA_SUCCESS = 1;
    private static final int MSG_OPEN_FAKE_CAMERA_FAILED = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.dual_camera_sub2_fake_power_on_title);
        setContentView(R.layout.lorrenia_factory_test_fake_camera);

        mMsgTextView = (TextView) findViewById(R.id.msg);
        mTestSuccess = (Button)findViewById(R.id.camera_btok);
        mTestSuccess.setEnabled(false);
        mTestFail = (Button)findViewById(R.id.camera_btfailed);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Created before the thread starts, since the thread posts through it; the main looper
        // keeps the view updates on the UI thread.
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
        if (mCamera != null) {
            mCamera.release();
        }
        mCamera = null;
        mCameraThread = null;

        mMainHandler.removeMessages(MSG_OPEN_FAKE_CAMERA_FAILED);
        mMainHandler.removeMessages(MSG_OPEN_FAKE_CAMERA_SUCCESS);
        mMainHandler = null;
    }

    class CameraThread extends Thread {
        @Override
        public void run() {
            try {
            int cameraId = CameraUtils.searchCameraId(1, false);
            // -1 means no matching camera was found, which is reported as failure without opening
            // anything.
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
            switch (msg.what) {
                case MSG_OPEN_FAKE_CAMERA_SUCCESS:
                    mMsgTextView.setText(R.string.dual_camera_main2_fake_power_on_success);
                    // Pass stays disabled from onCreate unless this message arrives.
                    mTestSuccess.setEnabled(true);
                    break;
                case MSG_OPEN_FAKE_CAMERA_FAILED:
                    mMsgTextView.setText(R.string.dual_camera_main2_fake_power_on_fail);
                    break;
            }
        }
    }
}
