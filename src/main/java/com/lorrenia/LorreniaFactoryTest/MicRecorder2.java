/*
 * Runs the factory test for a second microphone: the record button starts a MediaRecorder on the
 * microphone after setting the AudioSystem parameter SET_MIC_CHOOSE to 2, while a VUMeter is
 * redrawn every 100 ms against a required dB level. A second press calls stopAndSave, which either
 * resets for a new attempt when mVUMeter.getIsOK() is false, or releases the recorder and plays
 * the file back, enabling pass and retest when playback ends. The record button's tag "ing"
 * decides whether a press starts or stops, and the static mState tracks idle, recording or playing
 * for state(). onDestroy deletes the file and sets the parameter back to 0.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.graphics.Color;
import android.media.AudioSystem;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class MicRecorder2 extends LorreniaFactoryTestItemActivity implements
        View.OnClickListener, MediaRecorder.OnInfoListener {
    private static final String TAG = "MicRecorder2";
    private MediaRecorder mRecorder;
    public static final int IDLE_STATE = 0;
    public static final int RECORDING_STATE = 1;
    public static final int PLAYING_STATE = 2;
    /**
     * Static, so state() reads it without an instance; every MicRecorder2 instance shares one
     * value.
     */
    static int mState = IDLE_STATE;
    private Button mRecord;
    protected static final int MEDIA_RECORDER_INFO_RECORDING_SIZE = 895;
    private static final String RECORDER_INFO_SUFFIX = "media-recorder-info=";
    private MediaPlayer mPlayer;
    private TextView mCurrent;
    private TextView mNeed;
    /**
     * Bound to the looper of the thread that constructs the activity; both runnables are posted
     * here.
     */
    private Handler mTimerHandler = new Handler();
    VUMeter mVUMeter;
    private TextView mButtonBottomHint;
    private Button mReTest;
    boolean mMicClick = false;
    boolean mSpkClick = false;
    private String mTestItemAction;
    /**
     * Unlike MicRecorder, this default of 80 is not read from resources; only the launch action in
     * onCreate can change it.
     */
    private int mDB = 80;

    /**
     * Redraws the meter every 100 ms until stopAndSave, or a failed start, removes it.
     */
    Runnable mMeterRefresher = new Runnable() {
        public void run() {
            mVUMeter.invalidate();
            mTimerHandler.postDelayed(this, 100);
        }
    };

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        mTestItemAction = getIntent().getAction();
        setTitle(getString(R.string.microphone2));
        setContentView(R.layout.test_micrecorder);
        Log.i(TAG, "ONCreate");
        mRecord = (Button) this.findViewById(R.id.mic_bt_start);
        mRecord.setOnClickListener(this);
        mTestSuccess = (Button) findViewById(R.id.buttom_button_1);
        mTestSuccess.setEnabled(false);
        mCurrent = (TextView) findViewById(R.id.mic_current_value_tv);
        mNeed = (TextView) findViewById(R.id.mic_need_value_tv);
        // The "new.test.from.pcba" action lowers the threshold to 70; any other action, or none,
        // keeps 80.
        if ("new.test.from.pcba".equals(mTestItemAction)) {
            mDB = 70;
        }
        mNeed.setText(getString(R.string.mic_need_db, "" + mDB));
        // Hidden until a recording runs; stopAndSave hides them again when the level check fails.
        mCurrent.setVisibility(ViewGroup.GONE);
        mNeed.setVisibility(ViewGroup.GONE);
        mNeed.setTextColor(Color.GREEN);
        mTestFail = (Button) findViewById(R.id.buttom_button_2);
        mButtonBottomHint = (TextView) findViewById(R.id.button_bottom_hint);
        mButtonBottomHint.setText(R.string.hint_begin_record);
        mButtonBottomHint.setVisibility(View.VISIBLE);
        mReTest = (Button) findViewById(R.id.buttom_button_3);
        mReTest.setVisibility(ViewGroup.VISIBLE);
        // Enabled only by the playback completion listener.
        mReTest.setEnabled(false);
        mReTest.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Puts the screen back to its pre-recording state: record enabled, pass disabled,
                // start hint visible.
                if (mReTest.isEnabled()) {
                    mReTest.setEnabled(false);
                }
                if (!mRecord.isEnabled()) {
                    mRecord.setEnabled(true);
                }
                if (mTestSuccess.isEnabled()) {
                    mTestSuccess.setEnabled(false);
                }
                mButtonBottomHint.setText(R.string.hint_begin_record);
                if(mButtonBottomHint.getVisibility() != View.VISIBLE){
                    mButtonBottomHint.setVisibility(View.VISIBLE);
                }
            }
        });
        mVUMeter = (VUMeter) findViewById(R.id.uvMeter);
        // The meter gets the final mDB, matching the value formatted into mNeed above.
        mVUMeter.setViewData(mCurrent, mNeed, mDB);
    }

    private void start() {
        // Posted before setup; a recorder that fails removes it again in the catch below.
        mTimerHandler.post(mMeterRefresher);
        // A player from an earlier playback is released so its sound stops before the microphone
        // opens.
        if (mPlayer != null) {
              mPlayer.release();
              mPlayer = null;
              mState = IDLE_STATE;
        }

        // Only the label changes; setup goes ahead and any failure lands in the catch block.
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            mRecord.setText(R.string.sdcard_tips_failed);
        }
        try {
            mRecorder = new MediaRecorder();
            // The source, then format, then encoder order is required by MediaRecorder.
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mRecorder.setOnInfoListener(this);
            // One-shot check after 1000 ms that re-enables the record button if still recording.
            mTimerHandler.postDelayed(mRunnable, 1000);
            mVUMeter.setRecorder(mRecorder);
            // Set on every start with no device check; onDestroy sets it back to 0.
            AudioSystem.setParameters("SET_MIC_CHOOSE=2");
            File file = Environment.getExternalStorageDirectory();
            String testFile = file.getPath() + "/test.mp3";
            File phoneFile = new File(testFile);
            // An existing file makes createNewFile return false instead of throwing, so a repeat
            // run still proceeds.
            phoneFile.createNewFile();
            mRecorder.setOutputFile(testFile);
            mRecorder.prepare();
            mRecorder.start();
            // Set only after a successful start; onClick reads it to route the next press to
            // stopAndSave.
            mRecord.setTag("ing");
            mState = RECORDING_STATE;
            mRecord.setText(R.string.Mic_stop);
            mButtonBottomHint.setText(R.string.hint_finish_mic_record);
        } catch (Exception e) {
            Log.i(TAG, "error = " + e.getMessage());
            mTimerHandler.removeCallbacks(mMeterRefresher);
            if (mRecorder != null) {
                mRecorder.release();
                mRecorder = null;
            }
            mRecord.setEnabled(true);
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Branches on mVUMeter.getIsOK(): false deletes the recording and releases recorder and player
     * so another attempt can start; true releases the recorder and plays the file back. onStop
     * calls it as well as onClick.
     */
    private void stopAndSave() {
        Log.i(TAG, "stopAndSave");
        if(!mVUMeter.getIsOK()){
            mRecord.setTag("");
            mButtonBottomHint.setText(R.string.mic_record_voice_hint);
            mRecord.setText(R.string.Mic_start);
            mRecord.setEnabled(true);
            mTimerHandler.removeCallbacks(mMeterRefresher);
            File phoneFile = new File(Utils.getRecordingPath());
            phoneFile.delete();
            if (mPlayer != null) {
                mPlayer.release();
                mPlayer = null;
            }
            if (mRecorder != null) {
                mRecorder.release();
                mState = IDLE_STATE;
                mCurrent.setVisibility(ViewGroup.GONE);
                mNeed.setVisibility(ViewGroup.GONE);
                mRecorder = null;
            }
            return;
        }
        mTimerHandler.removeCallbacks(mMeterRefresher);
        if (mRecorder != null) {
            mRecorder.release();
            mState = IDLE_STATE;
            mRecorder = null;
        }

        mRecord.setTag("");
        mRecord.setText(R.string.Mic_start);
        // Kept disabled during playback until retest is pressed.
        mRecord.setEnabled(false);
        mButtonBottomHint.setText(R.string.hint_hear_the_sound);
        mVUMeter.setCurrentAngle(0);

        try {
            mPlayer = new MediaPlayer();
            // Completion is the only route to enabling pass and retest in this class.
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (mButtonBottomHint.getVisibility() == View.VISIBLE) {
                        mButtonBottomHint.setVisibility(ViewGroup.GONE);
                    }
                    if (!mTestSuccess.isEnabled()){
                        mTestSuccess.setEnabled(true);
                    }
                    if (!mReTest.isEnabled()){
                        mReTest.setEnabled(true);
                    }
                }
            });
            mPlayer.setDataSource(Utils.getRecordingPath());
            mPlayer.prepare();
            mPlayer.start();
            // Any of the three caught exceptions skips this, so mState keeps its previous value.
            mState = PLAYING_STATE;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Exposes the static state without needing the activity instance.
     */
    public static int state() {
        return mState;
    }

     private Runnable mRunnable = new Runnable() {
         @Override
         public void run() {
             Log.d("mic_debug",
                     "mState = " + mState + "; " + mRecord.isEnabled());
             // Re-enables the button only while still recording; a stopped or failed recording
             // leaves it alone.
             if (mState == RECORDING_STATE && mRecord.isEnabled() == false) {
                mRecord.setEnabled(true);
             }
         }
     };

    /**
     * Calls finish() only when both mMicClick and mSpkClick are true.
     */
    public void isFinish() {
        if (mMicClick && mSpkClick) {
            Log.i(TAG, "isFinish");
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (mRecord == v) {
            // The tag toggles behaviour: "ing" stops, anything else, null included, disables the
            // button and starts.
            if (mRecord.getTag() != null && mRecord.getTag().equals("ing")) {
                stopAndSave();
            } else {
                mRecord.setEnabled(false);
                start();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        stopAndSave();
    }

    @Override
    protected void onDestroy() {
        // Cleanup removes the recording file, releases player and recorder, and sets
        // SET_MIC_CHOOSE back to 0.
        super.onDestroy();
        File phoneFile = new File(Utils.getRecordingPath());
        phoneFile.delete();
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
        AudioSystem.setParameters("SET_MIC_CHOOSE=0");
    }


    /**
     * Only extra matters here: a value above 3000, e.g. 3001, enables a disabled record button;
     * 3000 does not.
     */
    public void onInfo(MediaRecorder mr, int what, int extra) {
        Log.i("mic_info", "MicRecorder onInfo what = " + what + "extra = "+extra);
        if(extra > 3000 && !mRecord.isEnabled()){
            mRecord.setEnabled(true);
        }
    }
}
