/*
 * Runs a factory microphone test screen: pressing the record button starts a MediaRecorder on the
 * microphone, writing a 3GPP/AMR-NB file, while a VUMeter redrawn on a Handler timer shows the
 * level against a required dB value. A second press calls stopAndSave, which either resets for
 * another attempt when mVUMeter.getIsOK() is false, or releases the recorder and plays the file
 * back, enabling pass and retest once playback completes. The button's tag "ing" decides whether a
 * press starts or stops, and the static mState tracks idle, recording or playing for state(). When
 * mDualMic is set, an AudioSystem parameter is set before each recording and set back to 0 in
 * onDestroy.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.graphics.Color;
import android.media.AudioSystem;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemProperties;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class MicRecorder extends LorreniaFactoryTestItemActivity implements
        View.OnClickListener, MediaRecorder.OnInfoListener {
    private static final String TAG = "MicRecorder";
    private MediaRecorder mRecorder;
    public static final int IDLE_STATE = 0;
    public static final int RECORDING_STATE = 1;
    public static final int PLAYING_STATE = 2;
    /**
     * Static, so state() can read it without an instance; one value is shared by every MicRecorder
     * instance.
     */
    static int mState = IDLE_STATE;
    private Button mRecord;
    protected static final int MEDIA_RECORDER_INFO_RECORDING_SIZE = 895;
    private static final String RECORDER_INFO_SUFFIX = "media-recorder-info=";
    private MediaPlayer mPlayer;
    private TextView mCurrent;
    private TextView mNeed;
    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs the
     * activity; mMeterRefresher and mRunnable both run there.
     */
    private Handler mTimerHandler = new Handler();
    VUMeter mVUMeter;
    private TextView mButtonBottomHint;
    private Button mReTest;
    boolean mMicClick = false;
    boolean mSpkClick = false;
    /**
     * Read once per instance, defaulting to true when the property is unset; it chooses the title
     * and whether start and onDestroy set the SET_MIC_CHOOSE parameter.
     */
    private boolean mDualMic = SystemProperties.getBoolean("ro.dual.mic.support", true);
    private String mTestItemAction;
    /**
     * Required level passed to the VUMeter and shown in mNeed; the 80 here is always replaced in
     * onCreate.
     */
    private int mDB = 80;

    /**
     * Redraws the meter every 100 ms and reposts itself until stopAndSave, or a failed start,
     * removes it.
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
        setTitle(getString(mDualMic ? R.string.microphone1 : R.string.microphone));
        setContentView(R.layout.test_micrecorder);
        Log.i(TAG, "ONCreate");
        mRecord = (Button) this.findViewById(R.id.mic_bt_start);
        mRecord.setOnClickListener(this);
        mTestSuccess = (Button) findViewById(R.id.buttom_button_1);
        mTestSuccess.setEnabled(false);
        mCurrent = (TextView) findViewById(R.id.mic_current_value_tv);
        mNeed = (TextView) findViewById(R.id.mic_need_value_tv);
        mDB = getResources().getInteger(R.integer.default_micrerord_db);
        // The resource default holds unless the launch action is "new.test.from.pcba", which
        // lowers the requirement to 70, so mNeed is formatted with "70".
        if ("new.test.from.pcba".equals(mTestItemAction)) {
            mDB = 70;
        }
        mNeed.setText(getString(R.string.mic_need_db, "" + mDB));
        // Both readouts start hidden and are hidden again when a recording fails the level check.
        mCurrent.setVisibility(ViewGroup.GONE);
        mNeed.setVisibility(ViewGroup.GONE);
        mNeed.setTextColor(Color.GREEN);
        mTestFail = (Button) findViewById(R.id.buttom_button_2);
        mButtonBottomHint = (TextView) findViewById(R.id.button_bottom_hint);
        mButtonBottomHint.setText(R.string.hint_begin_record);
        mButtonBottomHint.setVisibility(View.VISIBLE);
        mReTest = (Button) findViewById(R.id.buttom_button_3);
        mReTest.setVisibility(ViewGroup.VISIBLE);
        // Retest stays disabled until a playback completes.
        mReTest.setEnabled(false);
        mReTest.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Returns the buttons and hint to the state before a recording: record enabled,
                // pass disabled, start hint shown.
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
        // Runs after mDB is final, so the meter gets the same threshold the mNeed text shows.
        mVUMeter.setViewData(mCurrent, mNeed, mDB);
    }

    /**
     * Reached only from onClick, which has just disabled the record button; mRunnable, onInfo or
     * the catch block re-enable it.
     */
    private void start() {
        // The meter starts refreshing before the recorder exists; the catch block removes the
        // refresher if setup fails.
        mTimerHandler.post(mMeterRefresher);
        // A retry after playback releases that player first, which also stops any sound still
        // playing.
        if (mPlayer != null) {
              mPlayer.release();
              mPlayer = null;
              mState = IDLE_STATE;
        }

        // Only the button text changes here; recording is still attempted and any failure ends in
        // the catch block.
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            mRecord.setText(R.string.sdcard_tips_failed);
        }
        try {
            mRecorder = new MediaRecorder();
            // MediaRecorder needs the audio source before the output format and the format before
            // the encoder, so this order must be kept.
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mRecorder.setOnInfoListener(this);
            // Scheduled once per start; after 1000 ms it re-enables the button if recording is
            // still under way, so the user can stop it.
            mTimerHandler.postDelayed(mRunnable, 1000);
            mVUMeter.setRecorder(mRecorder);
            if(mDualMic){
                AudioSystem.setParameters("SET_MIC_CHOOSE=1");
            }
            File file = Environment.getExternalStorageDirectory();
            String testFile = file.getPath() + "/test.mp3";
            File phoneFile = new File(testFile);
            // createNewFile returns false rather than throwing when the file already exists, so a
            // file left from a previous run does not fail setup.
            phoneFile.createNewFile();
            mRecorder.setOutputFile(testFile);
            mRecorder.prepare();
            mRecorder.start();
            // Set only after start() returned; this tag is what makes the next click in onClick
            // call stopAndSave.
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
     * Ends a recording in one of two ways depending on mVUMeter.getIsOK(). When false, the tag,
     * text and hint return to the start state, the recording file is deleted and any recorder and
     * player are released. When true, the recorder is released and the file is played back. Also
     * runs from onStop, whatever the current state.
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
        // Stays disabled through playback; only the retest button enables it again.
        mRecord.setEnabled(false);
        mButtonBottomHint.setText(R.string.hint_hear_the_sound);
        // The needle returns to 0 once the recorder it measured is released.
        mVUMeter.setCurrentAngle(0);

        try {
            mPlayer = new MediaPlayer();
            // Runs only when playback reaches its end, and is the one place that enables the pass
            // and retest buttons.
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
            // Plays the file start() wrote under the external storage directory.
            mPlayer.setDataSource(Utils.getRecordingPath());
            mPlayer.prepare();
            mPlayer.start();
            // Reached only if prepare and start did not throw; otherwise mState keeps the value
            // set above.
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
     * Lets callers read the recording state without holding this activity.
     */
    public static int state() {
        return mState;
    }

     private Runnable mRunnable = new Runnable() {
         @Override
         public void run() {
             Log.d("mic_debug",
                     "mState = " + mState + "; " + mRecord.isEnabled());
             // Acts only while still recording; after a stop or a failed start the button is left
             // as it is.
             if (mState == RECORDING_STATE && mRecord.isEnabled() == false) {
                mRecord.setEnabled(true);
             }
         }
     };

    /**
     * Finishes the activity only when both flags are true.
     */
    public void isFinish() {
        if (mMicClick && mSpkClick) {
            Log.i(TAG, "isFinish");
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // A tag of "ing" means stop; anything else, including null before the first recording,
        // means start. Disabling first keeps a quick second tap from starting twice.
        if (mRecord == v) {
            if (mRecord.getTag() != null && mRecord.getTag().equals("ing")) {
                stopAndSave();
            } else {
                mRecord.setEnabled(false);
                start();
            }
        }
    }

    /**
     * Leaving the screen runs the same stop logic as a button press, so an active recorder is
     * released.
     */
    @Override
    public void onStop() {
        super.onStop();
        Log.i(TAG, "onStop");
        stopAndSave();
    }

    /**
     * Deletes the recording file, stops and releases any player and recorder, and on dual-mic
     * devices sets SET_MIC_CHOOSE back to 0 after start set it to 1.
     */
    @Override
    protected void onDestroy() {
        Log.i(TAG, "finish");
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
        if(mDualMic){
            AudioSystem.setParameters("SET_MIC_CHOOSE=0");
        }
    }


    /**
     * Ignores what and compares only extra with 3000: extra 3001 re-enables a disabled record
     * button, 3000 does not.
     */
    public void onInfo(MediaRecorder mr, int what, int extra) {
        Log.i("mic_info", "MicRecorder onInfo what = " + what + "extra = "+extra);
        if(extra > 3000 && !mRecord.isEnabled()){
            mRecord.setEnabled(true);
        }
    }
}
