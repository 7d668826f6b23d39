/*
 * Runs a smart-amplifier calibration from a screen and reports whether each channel's value falls
 * inside a range read from a system property. onResume queues message 1 on the main handler, and
 * startSmartpaCalibration then plays a looping sound. One second later it asks the background
 * ServiceHandler to run startCalibration, which spawns a worker thread. The worker calls the
 * service, registers a binder callback that replaces mGetResult, polls that array, writes
 * mHintContext and sends message 0. The main handler then shows the text, stops the sound and
 * enables the button that finishes the activity.
 */
package com.teltato;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemProperties;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorrenia.LorreniaFactoryTest.R;
import com.lorrenia.server.AServiceManager;
import com.lorrenia.server.IADaemonCallback;

public class SmartpaCalibActivity extends Activity {
    private String TAG ="SmartpaCalibActivity";
    private TextView mHintText = null;
    private EditText mPassword = null;
    private final String  PASSWORD = "123";
    private AServiceManager mAServiceManager;
    private String mCommand = "fstool -c";
    private MediaPlayer mPlayer;
    /**
     * Holds two comma-separated bounds as "low,high"; the worker uses only the first two fields.
     */
    private String  mCheckLimit;
    private String mHintContext = null;
    private Button mResultButton;
    private TextView mCMD;

    private volatile Looper mServiceLooper;
    private volatile ServiceHandler mServiceHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.smartpa_calib);
        setContentView(R.layout.smartpa_calib_no_button);
        mCMD = (TextView)findViewById(R.id.smartpa_calib_start);
        mHintText = (TextView)findViewById(R.id.smartpa_calib_hint);
        mResultButton = (Button)findViewById(R.id.result_button);
        mResultButton.setVisibility(View.INVISIBLE);
        // With the default "5.0,10.4", a channel passes only when its value lies strictly between
        // 5.0 and 10.4.
        mCheckLimit = SystemProperties.get("ro.agui.smartpa_limit", "5.0,10.4");

        // This looper only dispatches the start message; the long polling runs on a separate
        // thread, so the looper is never blocked by it.
        HandlerThread thread = new HandlerThread("ServiceStartArguments",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        mAServiceManager = getSystemService(AServiceManager.class);
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);

        // Sets the music stream to its maximum so the looping sound plays at full volume during
        // calibration.
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
        audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
        AudioManager.FLAG_PLAY_SOUND);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LayoutInflater factory = LayoutInflater.from(SmartpaCalibActivity.this);
        final View textEntryView = factory.inflate(R.layout.smartpa_psw_dialog, null);
        mCMD.setText("Calibration smartpa !");
        mPassword = (EditText) textEntryView.findViewById(R.id.password_edit);
        // The OK listener starts calibration only when the entry equals PASSWORD; Cancel or any
        // other entry finishes the activity.
        new AlertDialog.Builder(SmartpaCalibActivity.this)
            .setView(textEntryView).setPositiveButton(R.string.button_ok,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if(mPassword.getEditableText().toString().equals(PASSWORD)) {
                        startSmartpaCalibration();
                    }
                    else {
                        calibFinish();
                    }
                }
            }).setNegativeButton(R.string.button_cancel,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                       calibFinish();
                }
            }).create();
        // Message 1 starts calibration on the main thread after 2000 ms, whatever happens with the
        // dialog.
        mHandler.sendEmptyMessageDelayed(1, 2000);
    }

    /**
     * Releases the player before finishing so the sound stops; the dialog buttons and the result
     * button both end here.
     */
    private void calibFinish()
    {
        if (mPlayer != null)
        {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
        finish();
    }

    /**
     * Created during construction on the main thread, so it handles messages there. Message 0
     * carries the worker's result and message 1 starts calibration.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                if (mHintContext != null) {
                    // The text turns green if it contains "SUCCESS" anywhere, so a passing left
                    // channel with a failing right channel still shows green.
                    if (mHintContext.contains("SUCCESS")) {
                        mHintText.setTextColor(Color.GREEN);
                    } else {
                        mHintText.setTextColor(Color.RED);
                    }
                    mHintText.setText(mHintContext);
                }
                // Runs even when mHintContext is null, so the button is re-enabled in every case.
                calibrationResult();
            } else if (msg.what == 1) {
                startSmartpaCalibration();
            }
        }
    };

    /**
     * Shows the button disabled with a "calibrating" label until calibrationResult re-enables it;
     * its listener is already set to finish.
     */
    private void startSmartpaCalibration() {
        mResultButton.setEnabled(false);
        mResultButton.setText(R.string.str_calibrating);
        mResultButton.setVisibility(View.VISIBLE);
        mResultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calibFinish();
            }
        });
        mPlayer = MediaPlayer.create(getApplicationContext(), R.raw.tada);
        mPlayer.setLooping(true);
        mPlayer.setVolume(5);
        mPlayer.start();
        // ServiceHandler ignores what, so message 100 simply triggers startCalibration one second
        // after the sound starts.
        mServiceHandler.sendEmptyMessageDelayed(100, 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops only pending start and result messages; message 100 stays queued until onDestroy
        // removes it.
        mHandler.removeMessages(0);
        mHandler.removeMessages(1);
        if (mPlayer != null)
        {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeMessages(0);
        mHandler.removeMessages(1);
        mServiceHandler.removeMessages(100);
        if (mServiceLooper != null)
        {
            // Stops the background looper, so later messages to mServiceHandler are no longer
            // processed.
            mServiceLooper.quit();
            mServiceLooper = null;
        }
        if (mPlayer != null)
        {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * Stops the sound and relabels the button OK; its click listener from startSmartpaCalibration
     * then calls calibFinish.
     */
    private void calibrationResult() {
        if (mPlayer != null)
        {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
        mResultButton.setText(R.string.button_ok);
        mResultButton.setEnabled(true);
    }

    /**
     * Index 0 at zero means no result yet. A whole new array is assigned, rather than elements
     * written, so the volatile write publishes both values to the polling thread together.
     */
    private volatile float [] mGetResult = new float[2];
    private void startCalibration() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int i = 0;
                    // mHintContext is set on every path, an exception included, before message 0
                    // is sent.
                    if (mAServiceManager.smartpaCalibration()) {
                        // Each run waits for its own result, not the previous run's.
                        mGetResult = new float[2];
                        mAServiceManager.SmartpaGetResult(mCallback);
                        float limitValue[] = new float[2];
                        // A property without a comma, such as "5.0", makes value[1] throw; the
                        // outer catch turns that into the fail text.
                        String[] value = mCheckLimit.split(",");
                        limitValue[0] = Float.valueOf(value[0]);
                        limitValue[1] = Float.valueOf(value[1]);

                        // Polls every 500 ms and stops when i reaches 51, so the wait is at most
                        // 51 sleeps, about 25.5 s. A genuine left value of 0 looks the same as no
                        // result.
                        do {
                            try {
                                Thread.sleep(500);
                            } catch (Exception e) {
                                Log.i(TAG, "Get result error !, E="+e.toString());
                            }
                            i++;
                        } while ((mGetResult[0] == 0) && (i <= 50));
                        Log.i(TAG, "<startCalibration>, mGetResult[0]="+mGetResult[0]
                                +"  mGetResult[1]="+mGetResult[1]);
                        Log.i(TAG, "<startCalibration>, limitValue[0]="+limitValue[0]
                                +"  limitValue[1]="+limitValue[1]);
                        StringBuilder contents = new StringBuilder();
                        // A right value of -1 marks a single-channel result. If no callback
                        // arrived, both values stay 0, so the two-channel branch runs and both
                        // fail under the default lower bound 5.0.
                        if (mGetResult[1] != -1) {
                            contents.append("Calibration Left : " + Float.toString(mGetResult[0]));
                            contents.append("\n");
                            // The bounds are exclusive: with the defaults, 7.2 passes and 10.4
                            // fails.
                            if ((mGetResult[0] > limitValue[0]) && (mGetResult[0] < limitValue[1])) {
                                contents.append("Calibration left SUCCESS !");
                            } else {
                                contents.append("Calibration left FAIL !");
                            }
                            contents.append("\n");

                            contents.append("Calibration Right : " + Float.toString(mGetResult[1]));
                            contents.append("\n");
                            if ((mGetResult[1] > limitValue[0]) && (mGetResult[1] < limitValue[1])) {
                                contents.append("Calibration right SUCCESS !");
                            } else {
                                contents.append("Calibration right FAIL !");
                            }
                            contents.append("\n");
                        } else {
                            contents.append("Calibration result : " + Float.toString(mGetResult[0]));
                            contents.append("\n");
                            if ((mGetResult[0] > limitValue[0]) && (mGetResult[0] < limitValue[1])) {
                                contents.append("Calibration left SUCCESS !");
                            } else {
                                contents.append("Calibration left FAIL !");
                            }
                            contents.append("\n");
                        }
                        mHintContext = contents.toString();
                    } else {
                        mHintContext = "SmartPA calibration fail !";
                    }
                    // Hands the text to the main thread, since views can't be touched from this
                    // worker.
                    mHandler.sendEmptyMessage(0);
                } catch (Exception e) {
                    // Logging is wrapped in its own try so the fail text and message 0 still
                    // follow.
                    try {
                        Log.e(TAG, "<startCalibration>, calibration error ! E=" + e.toString());
                    } catch (Exception e1) {
                        Log.e(TAG, "<SmartpaCalibActivity>, E=" + e1.toString());
                    }
                    mHintContext = "SmartPA calibration fail !";
                    mHandler.sendEmptyMessage(0);
                }
            }
        });
        t.start();
    }

    private IADaemonCallback mCallback = new MyCallback();

    /**
     * Receives the calibration result from the service for the request made in startCalibration.
     */
    private class MyCallback extends IADaemonCallback.Stub {
        @Override
        public void onResult(String result) {
            Log.i(TAG, "<SmartpaCalibActivity>, result=" + result);
            if (result != null) {
                // Expects "left,right". For example, "7.1,-1" leads the worker into the
                // single-result branch showing 7.1.
                String[] values = result.split(",");
                // This runs on a binder thread while the worker polls; both values are published
                // together in a new array.
                mGetResult = new float[] {Float.valueOf(values[0]), Float.valueOf(values[1])};
            }
        }
    }

    private class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
             // Each message, whatever its code, starts a new worker thread.
             startCalibration();
        }
    }
}
