/*
 * Simulates a clock rolling over to the next day. A Timer counts a shared field down from 5 once a
 * second and posts each value to a main-thread handler, which shows fixed date-time text with the
 * seconds rising toward the minute's end. At zero it shows the final time, starts a looping
 * ringtone, cancels the timer and enables the success and retest buttons; in auto-test mode with
 * smart support it also clicks success. Retest pauses the ring and counts down again. Pausing
 * cancels the timer and the ring, and resuming starts a fresh countdown whenever no timer exists.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class TestRTC extends LorreniaFactoryTestItemActivity implements View.OnClickListener {
    private TextView mTextView;
    private Timer mTimer;
    private Button mReTest;
    private MediaPlayer mPlayer;

    private String date = "2019/01/01 23:59:";
    /**
     * Ticks are shown as tm_sec minus the count, so counts 5 to 1 show seconds 55 to 59.
     */
    private int tm_sec = 60;
    private String finish = "2019/01/02 00:00:00";
    /**
     * Written by the timer thread and reset from the main thread before each new countdown.
     */
    private int time = 5;
    private TextView mButtonBottomHint;

    /**
     * Retest clicks go through mReTestClickListener, not this method.
     */
    @Override
    public void onClick(android.view.View v) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rtc_test);

        mTextView = (TextView) findViewById(R.id.rtc_text);

        mTestSuccess = (Button)findViewById(R.id.buttom_button_1);
        mTestSuccess.setEnabled(false);
        mTestFail = (Button)findViewById(R.id.buttom_button_2);

        // button bottom hint
        mButtonBottomHint = (TextView) findViewById(R.id.button_bottom_hint);
        mButtonBottomHint.setText(R.string.hint_rtc_change);
        mButtonBottomHint.setVisibility(View.VISIBLE);

        // re-test button
        mReTest = (Button) findViewById(R.id.buttom_button_3);
        mReTest.setVisibility(View.VISIBLE);
        mReTest.setEnabled(false);
        mReTest.setOnClickListener(mReTestClickListener);

        // Created once per activity; onPause only pauses it, so it can play again.
        mPlayer = MediaPlayer.create(getApplicationContext(), R.raw.fallbackring);
        mPlayer.setLooping(true);

        mTimer = new Timer();
        // The first tick comes after 500 ms and then every 1000 ms.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                // Post-decrement, so messages carry 5, 4, 3, 2, 1 and then 0.
                msg.what = time--;
                handler.sendMessage(msg);
            }
        }, 500, 1000);
    }

    private View.OnClickListener mReTestClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Acts only while the ring is playing, which happens only after a completed countdown.
            if (mPlayer.isPlaying()) {
                mReTest.setEnabled(false);
                mPlayer.pause();
                time = 5;
                mTimer = new Timer();
                mTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        Message msg = new Message();
                        msg.what = time--;
                        handler.sendMessage(msg);
                    }
                }, 500, 1000);
            }
        }
    };

    final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Positive counts update the seconds, for example 3 gives 60 minus 3, or 57; zero or
            // below ends the countdown.
            if (msg.what > 0) {
                int sec = tm_sec - msg.what;
                mTextView.setText(date + sec);
            } else {
                mTextView.setText(finish + "");
                mPlayer.start();
                // Nulling the timer tells onResume that a countdown must be started.
                mTimer.cancel();
                mTimer = null;
                // The button is enabled and auto-clicked only the first time; retests skip this
                // block.
                if (!mTestSuccess.isEnabled()) {
                    mTestSuccess.setEnabled(true);
                    if (isAutoTest() && LorreniaFactoryTest.smartSupported) {
                        mTestSuccess.performClick();
                    }
                }
                if (!mReTest.isEnabled()) {
                    mReTest.setEnabled(true);
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        // The timer is null after a pause or a finished countdown, so either case restarts from 5.
        if (null == mTimer) {
            time = 5;
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Message msg = new Message();
                    msg.what = time--;
                    handler.sendMessage(msg);
                }
            }, 500, 1000);
        }

        // Only sets looping; playback itself starts only when a countdown ends.
        if (mPlayer != null && !mPlayer.isPlaying()) {
            mPlayer.setLooping(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        // pause rather than stop so the player can be started again after resume
        if (mPlayer.isPlaying()) {
            mPlayer.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
