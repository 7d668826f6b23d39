/*
 * Runs a headphone audio check: a looping voice clip is played on the voice-call stream at maximum
 * volume, and the tester confirms what they heard. onCreate posts a play message to MyHandler with
 * a 500 ms delay. onDestroy posts a stop message, and the volume keys post volume messages, so all
 * audio work runs in one place, in arrival order. In double mode the clip is a girl or boy voice
 * picked at random, and the pass button unlocks only when the tester taps the matching list entry.
 * Otherwise the list is hidden and pass is enabled at once.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Random;

public class Earphone extends LorreniaFactoryTestItemActivity {

    private static String TAG = "Earphone";
	/**
	 * Read once from a system property when the class loads; when true, the Chinese girl clip
	 * replaces the default unless mDouble overrides it.
	 */
	public static final boolean mG35 = SystemProperties.getBoolean("ro.agui.33.g35", false);


	/**
	 * When true, the three-entry listening quiz is used; when false, onCreate hides the quiz and
	 * enables pass straight away.
	 */
	public static final boolean mDouble = SystemProperties.getBoolean("ro.agui.earphone.double", false);
    private TextView mButtonBottomHint;

    /**
     * Created with the activity on the main thread, so messages run one at a time in post order.
     * mAudioManager stays null until MSG_PLAY runs, so stop and volume messages handled before it
     * do nothing.
     */
    private class MyHandler extends Handler {
        public static final int MSG_PLAY = 1000;

        public static final int MSG_STOP = 1001;

        public static final int MSG_VOLUME_DOWN = 1002;

        public static final int MSG_VOLUME_UP = 1003;

        private MediaPlayer mPlayer;

        private AudioManager mAudioManager;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_PLAY:
                    // Speakerphone off and MODE_IN_CALL are set before the player exists. The
                    // voice-call stream is raised to its maximum with flags 0, so no volume panel
                    // appears.
                    mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    mAudioManager.setSpeakerphoneOn(false);
                    mAudioManager.setMode(AudioManager.MODE_IN_CALL);
                    setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                    int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
                    mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, maxVolume, 0);
                    initMediaPlayer();
                    break;
                case MSG_STOP:
                    if (mAudioManager == null) {
                        return;
                    }
                    // The mode goes back to MODE_NORMAL only together with stopping a player that
                    // was created.
                    if (mPlayer != null) {
                        mPlayer.stop();
                        mAudioManager.setMode(AudioManager.MODE_NORMAL);
                        mPlayer = null;
                    }
                    break;
                case MSG_VOLUME_DOWN:
                    if (mAudioManager == null) {
                        return;
                    }
                    // The logged level is read before adjustStreamVolume runs.
                    Log.i(TAG, "handleMessage MSG_VOLUME_DOWN to = "
                            + mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
                    // Moves one step; FLAG_SHOW_UI shows the system volume panel.
                    mAudioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
                            AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                    break;
                case MSG_VOLUME_UP:
                    if (mAudioManager == null) {
                        return;
                    }
                    Log.i(TAG, "handleMessage MSG_VOLUME_UP to = "
                            + mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
                    mAudioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
                            AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                    break;
                default:
                    break;
            }
        }

        /**
         * Later checks override earlier ones: default English girl, then tada for the PCBA action,
         * then the Chinese girl for mG35, then the double-mode choice. For example, with mG35 and
         * mDouble both true and randomPosition 1, the boy clip plays. Any exception ends setup
         * without a report.
         */
        private void initMediaPlayer() {
            try {
                AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.voice_girl_english);

                // mTestItemAction is the intent action that onCreate captured; the inner handler
                // reads it from the activity.
                if("new.test.from.pcba".equals(mTestItemAction))
					afd = getResources().openRawResourceFd(R.raw.tada);
				if(mG35)
					   afd = getResources().openRawResourceFd(R.raw.voice_girl_chinese);
				// In double mode the played voice matches the randomly chosen list entry
				if(mDouble)
					   afd = getResources().openRawResourceFd((randomPosition == 0) ?R.raw.voice_girl_english:R.raw.voice_boy_english);
                MediaPlayer player = new MediaPlayer();

                // The stream type is set before prepare, so playback uses the voice-call stream
                // that MSG_PLAY configured.
                player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                player.setDataSource(afd.getFileDescriptor(),
                        afd.getStartOffset(),
                        afd.getLength());
                mPlayer = player;
                // Looping keeps the clip playing until MSG_STOP stops the player.
                mPlayer.setLooping(true);
                mPlayer.prepare();
                mPlayer.start();
            } catch (Exception e) {
            }
        }
    }

    private MyHandler mMyHandler = new MyHandler();

    private Button mReTest;
    private TextView mTv;
    /**
     * Either 0 (girl entry) or 1 (boy entry). The "no voice" entry at index 2 can never match, so
     * picking it always fails.
     */
    private int randomPosition;
    private ListView mVoiceList;
    private ArrayAdapter adapter = null;
    private ArrayList<String> mStringArray = new ArrayList<String>();
	private String mTestItemAction;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mTestItemAction = intent.getAction();
        setTitle(getString(R.string.headphone));
        setContentView(R.layout.test_earphone);
        // mTestSuccess and mTestFail are inherited. Pass starts disabled and is enabled only by a
        // correct pick, or at the end of onCreate when not in double mode.
        mTestSuccess = (Button) findViewById(R.id.buttom_button_1);
        mTestSuccess.setEnabled(false);
        mTestFail = (Button) findViewById(R.id.buttom_button_2);
        mTv = (TextView) findViewById(R.id.tv_id);

        mButtonBottomHint = (TextView)findViewById(R.id.button_bottom_hint);
        mButtonBottomHint.setText(R.string.select_voice_mode);
        mButtonBottomHint.setVisibility(View.INVISIBLE);

        mReTest = (Button) findViewById(R.id.buttom_button_3);
        mReTest.setVisibility(View.VISIBLE);
        // Retest only unlocks the list and disables pass again. randomPosition and the clip stay
        // the same, so the same voice keeps playing.
        mReTest.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mButtonBottomHint.setVisibility(View.INVISIBLE);
                if (mTestSuccess.isEnabled()) {
                    mTestSuccess.setEnabled(false);
                }
                mVoiceList.setClickable(true);
                mVoiceList.setEnabled(true);
            }
        });

        // Drawn before the play message is posted, so initMediaPlayer sees the same value the list
        // check uses.
        randomPosition  = new Random().nextInt(2);
        mVoiceList = (ListView) findViewById(R.id.earphone_lv);
	    mStringArray.clear();
		// Entries are added in the order girl, boy, none, so list positions 0 and 1 line up with
		// randomPosition.
		if(LorreniaFactoryTestItem.mG61Config){
			mStringArray.add(getString(R.string.girl_voice_g61));
			mStringArray.add(getString(R.string.boy_voice_g61));
			mStringArray.add(getString(R.string.no_voice_g61));
	    } else {
		    mStringArray.add(getString(R.string.girl_voice));
			mStringArray.add(getString(R.string.boy_voice));
			mStringArray.add(getString(R.string.no_voice));
	    }

        adapter = new ArrayAdapter<String>(this, R.layout.array_adapter, mStringArray);
        mVoiceList.setAdapter(adapter);
        mVoiceList.setClickable(true);
        mVoiceList.setEnabled(true);
        mVoiceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                 Log.i("dev_abcdef", "position:"+position + ",randomPosition:"+randomPosition);
                 mButtonBottomHint.setVisibility(View.VISIBLE);
                 // For example, with randomPosition 1 (boy clip), tapping index 1 enables pass
                 // with a green message, while index 0 or 2 shows the failure text in red. The
                 // list then locks until Retest is pressed.
                 if (position == randomPosition) {
                     mTestSuccess.setEnabled(true);
                     mButtonBottomHint.setText(getString(R.string.headphone)+getString(R.string.button_item_succeed));
                     mButtonBottomHint.setTextColor(Color.GREEN);
                 } else {
                     mButtonBottomHint.setText(getString(R.string.headphone)+getString(R.string.button_item_failure));
                     mButtonBottomHint.setTextColor(Color.RED);
                 }
                 mVoiceList.setClickable(false);
                 mVoiceList.setEnabled(false);
            }
        });
        // Play is delayed 500 ms, and onDestroy removes it if it has not run yet.
        Message msg = mMyHandler.obtainMessage(MyHandler.MSG_PLAY);
        mMyHandler.sendMessageDelayed(msg, 500);
		// Single mode: the sound plays the same way, but pass is enabled immediately and the list,
		// text view and Retest are hidden.
		if(!mDouble){
			mButtonBottomHint.setText(R.string.hint_receiver_hear_the_sound);
			mButtonBottomHint.setVisibility(View.VISIBLE);
			mTestSuccess.setEnabled(true);
			mVoiceList.setVisibility(View.GONE);
			mTv.setVisibility(View.GONE);
			mReTest.setVisibility(View.INVISIBLE);
		}
			
    }

    protected void onDestroy() {
        // A play message still pending is dropped, so no playback starts after destroy; stop goes
        // through the handler after any play that has already run.
        mMyHandler.removeMessages(MyHandler.MSG_PLAY);
        Message msg = mMyHandler.obtainMessage(MyHandler.MSG_STOP);
        mMyHandler.sendMessage(msg);
        super.onDestroy();
    }

    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Message msg = null;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP: {
                msg = mMyHandler.obtainMessage(MyHandler.MSG_VOLUME_UP);
                mMyHandler.sendMessage(msg);
                return true;
            }
            case KeyEvent.KEYCODE_VOLUME_DOWN: {
                msg = mMyHandler.obtainMessage(MyHandler.MSG_VOLUME_DOWN);
                mMyHandler.sendMessage(msg);
                return true;
            }
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }
}
