/*
 * Runs a one-time speaker amplifier calibration screen. If the flag read through
 * AutoSmartpaNvramData is already 1, the activity closes at once. Otherwise it plays a looping
 * sound at full volume while a worker thread asks the service manager to calibrate and waits for
 * the daemon callback to deliver one or two values. Control passes from main handler message 1 to
 * startSmartpaCalibration, then service handler message 100, then the thread started by
 * startCalibration, and back to main handler message 0. Message 0 shows the verdict and then
 * either writes the flag and finishes or schedules another attempt. The retry count, the report
 * text and the result array are shared between these threads.
 */
package com.teltato;

import android.app.Activity;
import android.content.Context;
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.lorrenia.LorreniaFactoryTest.R;
import com.lorrenia.server.AServiceManager;
import com.lorrenia.server.IADaemonCallback;

public class AutoSmartpaCalibration extends Activity {
    private final String TAG = "AutoSmartpaCalibration";
    private AServiceManager mAServiceManager;
    private volatile ServiceHandler mServiceHandler;
    private volatile Looper mServiceLooper;
    /**
     * Counts consecutive failed attempts. It is static, so it outlives a single activity instance,
     * and onResume resets it before each run.
     */
    private static int mRetry = 0;
    private TextView mHintText = null;
    private String mHintContext = null;
    private MediaPlayer mPlayer;
    /**
     * Filled only by MyCallback. Index 0 holds the left or single value, and index 1 holds the
     * right value or -1 when only one value is reported. A 0 in index 0 means no result has
     * arrived yet.
     */
    private volatile float mGetResult[] = new float[2];
    /**
     * Comma-separated limits in the order min left, max left, min right, max right, read in
     * onCreate from a system property.
     */
    private String mCheckLimit;


    /**
     * Runs on the main thread. Message 1 starts the sound and the first attempt; message 0
     * displays the report the worker thread left in mHintContext.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 0) {
                if (mHintContext != null) {
                    // A FAIL line for either channel counts the whole attempt as failed.
                    if (mHintContext.contains("FAIL")) {
                        mHintText.setTextColor(Color.RED);
                        mRetry ++;
                        mHintContext += ("\nRetry : "+ mRetry);
                    } else {
                        mHintText.setTextColor(Color.GREEN);
                        // Persisting 1 makes the next onCreate finish immediately, so a passing
                        // device goes through this screen only once.
                        AutoSmartpaNvramData.writeValue(1);
                        mRetry = 0;
                    }
                    mHintText.setText(mHintContext);
                }

                // Zero means success. Failures raise the count through 1..5, and each of those
                // schedules another attempt 500 ms later. The sixth failure makes it 6 and ends
                // the activity, so at most six attempts run.
                if(mRetry == 0 || mRetry > 5){
                    calibrationResult();
                }else {
                    mServiceHandler.sendEmptyMessageDelayed(100,500);
                }
            }else if(msg.what == 1){
                startSmartpaCalibration();
            }
        }
    };

    /**
     * Runs on the background HandlerThread; message 100 starts one calibration attempt.
     */
    private class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            if(msg.what == 100)
                startCalibration();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A stored 1 means an earlier run passed, so the screen is not shown again.
        if (AutoSmartpaNvramData.readValue() == 1){
            finish();
            return;
        }

        Window win = getWindow();
        // The system-error window type and these flags put the screen above the lock screen and
        // keep the display on while calibration runs.
        win.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
        win.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        |WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        |WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        |WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // Together with the empty onBackPressed, this keeps the user from closing the screen
        // before a verdict.
        setFinishOnTouchOutside(false);
        setTitle(R.string.auto_smartpa_calib);

        setContentView(R.layout.auto_smartpa_calib_layout);

        mHintText = (TextView) findViewById(R.id.smartpa_calib_hint);
        // The default limits give a left range of (4.2, 7.8) and a right range of (5.6, 10.4),
        // both exclusive.
        mCheckLimit = SystemProperties.get("ro.agui.smartpa_limit", "4.2,7.8,5.6,10.4");

        HandlerThread thread = new HandlerThread("AutoSmartpaCalibration",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        mAServiceManager = getSystemService(AServiceManager.class);
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);

        // Normal ringer mode and maximum music volume make the test sound play at full level
        // during calibration.
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                AudioManager.FLAG_PLAY_SOUND);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume starts a fresh sequence of up to six attempts.
        mRetry = 0;
        mHandler.sendEmptyMessageDelayed(1, 500);
    }

    public void onBackPressed() {}

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Ends the run after success or after the last failure: it stops the sound, quits the
     * background looper so its thread exits, and then closes the activity.
     */
    private void calibrationResult(){
        if(mPlayer != null){
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }

        if(mServiceLooper != null){
            mServiceLooper.quit();
            mServiceLooper = null;
        }

        finish();
    }

    private void startSmartpaCalibration(){
        // Drops any further start request still queued, for example from a second resume.
        mHandler.removeMessages(1);
        // Releases a player left from an earlier start before creating a new one.
        if(mPlayer != null){
            mPlayer.release();
        }
        mPlayer = MediaPlayer.create(getApplicationContext(),R.raw.tada);
        mPlayer.setLooping(true);
        mPlayer.setVolume(5.0f);
        mPlayer.start();
        // The first attempt begins one second after the sound starts.
        mServiceHandler.sendEmptyMessageDelayed(100, 1000);
    }

    private void startCalibration() {
        // Cancels a pending attempt so that only this one runs.
        mServiceHandler.removeMessages(100);
        // The blocking service calls and the polling run on a new thread rather than on the
        // HandlerThread, so each attempt gets its own thread.
        Thread calibrationThread = new Thread(new Runnable() {
            public void run() {
                try {
                    // A false return skips the result wait and reports a plain failure.
                    if(mAServiceManager.smartpaCalibration()) {
                        // Each run waits for its own result, not the previous run's.
                        mGetResult = new float[2];
                        mAServiceManager.SmartpaGetResult(mCallback);

                        float[] limitValue = new float[4];
                        String[] valueStr = mCheckLimit.split(",");
                        // With only two limits the right range becomes (0, 0), which no value
                        // satisfies strictly, so a two-value result then always fails on the
                        // right. Fewer than two limits, or a non-numeric limit, throws and is
                        // reported as a failure by the catch below.
                        if(valueStr.length >= 4){
                            limitValue[0] = Float.valueOf(valueStr[0]);
                            limitValue[1] = Float.valueOf(valueStr[1]);
                            limitValue[2] = Float.valueOf(valueStr[2]);
                            limitValue[3] = Float.valueOf(valueStr[3]);
                        }else {
                            limitValue[0] = Float.valueOf(valueStr[0]);
                            limitValue[1] = Float.valueOf(valueStr[1]);
                            limitValue[2] = 0.0f;
                            limitValue[3] = 0.0f;
                        }

                        // Poll until the daemon callback has delivered a result
                        for(int i = 0; i <= 50; i++){
                            try {
                                Thread.sleep(500);
                            } catch (Exception e) {
                                Log.i(TAG, "Get result error !, E=" + e.toString());
                            }
                            // The loop makes up to 51 half-second sleeps, about 25.5 s. If no
                            // callback arrives, index 0 stays 0 and is still judged against the
                            // limits; with the defaults, 0 is not above 4.2, so left fails. A
                            // reported left value of exactly 0 also keeps the loop running to its
                            // end.
                            if(mGetResult[0] != 0.0f)
                                break;
                        }

                        Log.i(TAG, "<startCalibration>, mGetResult[0]="+mGetResult[0] + "  mGetResult[1]="+mGetResult[1]);
                        Log.i(TAG, "<startCalibration>, limitValue[0]="+limitValue[0] + "  limitValue[1]=" + limitValue[1] +  "  limitValue[2]="+ limitValue[2] + "  limitValue[3]="+limitValue[3]);

                        StringBuilder contents = new StringBuilder();
                        // A -1 in index 1 selects the single-value report; otherwise both channels
                        // are checked. For example, 6.0,8.0 with the default limits gives left
                        // SUCCESS (4.2<6.0<7.8) and right SUCCESS (5.6<8.0<10.4).
                        if(mGetResult[1] != -1.0f) {
                            contents.append("Calibration Left : " + Float.toString(mGetResult[0]));
                            contents.append("\n");
                            if (mGetResult[0] > limitValue[0] && mGetResult[0] < limitValue[1]) {
                                contents.append("Calibration left SUCCESS !");
                            } else {
                                contents.append("Calibration left FAIL !");
                            }
                            contents.append("\n");

                            contents.append("Calibration Right : " + Float.toString(mGetResult[1]) );
                            contents.append("\n");
                            if (mGetResult[1] > limitValue[2] && mGetResult[1] < limitValue[3]) {
                                contents.append("Calibration right SUCCESS !");
                            } else {
                                contents.append("Calibration right FAIL !");
                            }
                            contents.append("\n");
                        }else{
                            contents.append("Calibration result : " + Float.toString(mGetResult[0]));
                            contents.append("\n");
                            if (mGetResult[0] > limitValue[0] && mGetResult[0] < limitValue[1]) {
                                contents.append("Calibration left SUCCESS !");
                            } else {
                                contents.append("Calibration left FAIL !");
                            }
                            contents.append("\n");
                        }
                        // Set before message 0 is sent, so the main handler reads this attempt's
                        // report.
                        mHintContext = contents.toString();
                    }else{
                        mHintContext = "SmartPA calibration FAIL !";
                    }
                    mHandler.sendEmptyMessage(0);
                } catch (Exception e) {
                    try {
                        Log.e(TAG,"<startCalibration>, calibration error ! E="+e.toString());
                    } catch (Exception e1) {
                        Log.e(TAG, "<SmartpaCalibActivity>, E="+e1.toString());
                    }
                    // Any exception in the attempt, including a limit parse error, becomes a
                    // failure and still sends message 0, so the retry count advances.
                    mHintContext = "SmartPA calibration FAIL !";
                    mHandler.sendEmptyMessage(0);
                }
            }
        });
        calibrationThread.start();
    }

    /**
     * Passed to the daemon in every attempt. Its onResult may run on a thread other than the
     * worker that polls mGetResult.
     */
    private IADaemonCallback mCallback = new MyCallback();

    private class MyCallback extends IADaemonCallback.Stub {
        @Override
        public void onResult(String result){
            Log.i(TAG, "<SmartpaCalibActivity>, result=" + result);
            if(result != null){
                String[] values= result.split(",");
                // The callback must deliver at least two comma-separated numbers; fewer throws an
                // exception inside the callback. Both values are published together in a new array.
                mGetResult = new float[] {Float.valueOf(values[0]), Float.valueOf(values[1])};
            }
        }
    }
}
