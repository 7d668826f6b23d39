/*
 * Runs a wired-headset factory test made of a microphone record-and-playback check and a headset
 * key check. Success and Retest are enabled only once both mMicTestOk and mMdKeyTestOk are true. A
 * broadcast receiver turns plug, unplug and a custom hook-down action into messages on myHandler,
 * which arms the record button on plug and resets the key list on unplug. Key presses remove
 * entries from mList, and an empty list marks the key check passed. The record button alternates
 * between start() and stopAndSave(true), whose playback completion sets the mic flag; mState is
 * static and read through state().
 */
package com.lorrenia.LorreniaFactoryTest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class HeadSet extends LorreniaFactoryTestItemActivity implements MediaRecorder.OnInfoListener,
		MediaRecorder.OnErrorListener {

	/**
	 * Values for mState: start() sets RECORDING, a successful playback start sets PLAYING, and
	 * releasing the recorder sets IDLE.
	 */
	public static final int IDLE_STATE = 0;
	public static final int RECORDING_STATE = 1;
	public static final int PLAYING_STATE = 2;
	static int mState = IDLE_STATE;
	protected static final int MEDIA_RECORDER_INFO_RECORDING_SIZE = 895;

	private static final String RECORDER_INFO_SUFFIX = "media-recorder-info=";

	/**
	 * Read once when the class loads; when false (the default) only the hook key must be pressed,
	 * when true the volume up and down keys are also required.
	 */
	private static final boolean mThreeKeysTest = SystemProperties.getBoolean("ro.test.headset.three.keys", false);
	Handler mTimerHandler = new Handler();
	boolean mMicClick = false;

	private TextView mButtonBottomHint;

	private Button mRecord;
	private MediaPlayer mPlayer = null;

	private TextView mLast;

	private TextView mNext;

	private TextView mMiddle;

	private LinearLayout mTestKey;

	BroadcastReceiver mReceiver = new HeadsetEventReceiver();

	/**
	 * A plug intent whose "state" extra is missing reads as 0 and is treated as unplug. The
	 * hook-down action calls onKeyDown with a null event, which onKeyDown passes on to super only
	 * for KEYCODE_BACK.
	 */
	class HeadsetEventReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
				if (intent.getIntExtra("state", 0) == STATE_HEADSET_PLUG) {
					// Posting to myHandler makes the UI updates run on the looper the handler was
					// created on with the activity.
					myHandler.sendEmptyMessage(STATE_HEADSET_PLUG);
				} else {
					myHandler.sendEmptyMessage(STATE_HEADSET_UNPLUG);
				}
			} else if ("com.lorrenia.headsethook.down".equals(action)) {
				Log.i("charlie7", "com.lorrenia.headsethook.down");
				onKeyDown(KeyEvent.KEYCODE_HEADSETHOOK, null);
			}
		}
	}

	private MediaRecorder mRecorder = null;

	private static final int STATE_HEADSET_UNPLUG = 0;
	private static final int STATE_HEADSET_PLUG = 1;
	private static final int STATE_HEADSETHOOK_DOWN = 2;
	boolean mSpkClick = false;
	Handler myHandler = new HeadsetEventHandler();
	VUMeter_ mVUMeter;

	Runnable mMeterRefresher = new VUMeterRefresher();
	/**
	 * Reposts itself every 100 ms until mMeterRefresher is removed in stopAndSave, in the start()
	 * failure path or in onDestroy.
	 */
	class VUMeterRefresher implements Runnable {
		public void run() {
			mVUMeter.invalidate();
			mTimerHandler.postDelayed(this, 100);
		}
	}

	private CircleImageView mHeadsetKeyState;
	/**
	 * Holds the keys still to be pressed; a key is removed only if present, so repeated presses of
	 * one key count once, and an empty list means the key check passed.
	 */
	private ArrayList mList = new ArrayList(); // 用于检测耳机三键是否点击

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if ("new.test.from.pcba".equals(getIntent().getAction())) {
			isFromPcba = true;
		}

		setTitle(getString(R.string.earphone));
		setContentView(R.layout.test_headset);

		mRecord = (Button) findViewById(R.id.mic_bt_start);
		mRecord.setOnClickListener(mClickListener);
		// Stays disabled until a plug message arrives.
		mRecord.setEnabled(false);

		mTestSuccess = (Button) findViewById(R.id.buttom_button_1);
		mTestSuccess.setEnabled(false);

		mTestFail = (Button) findViewById(R.id.buttom_button_2);
		Log.d("alpha","1 mTestFail = " + mTestFail);

		mButtonBottomHint = (TextView) findViewById(R.id.button_bottom_hint);
		mButtonBottomHint.setVisibility(View.VISIBLE);

		mLast = (TextView) findViewById(R.id.last_tv);
		mNext = (TextView) findViewById(R.id.next_tv);
		mMiddle = (TextView) findViewById(R.id.middle_tv);

		mLast.setTextColor(Color.WHITE);
		mNext.setTextColor(Color.WHITE);
		mMiddle.setTextColor(Color.WHITE);

		if (!mThreeKeysTest) { // 三键屏蔽起来看的
			mLast.setVisibility(View.GONE);
			mNext.setVisibility(View.GONE);
		}

		mTestKey = (LinearLayout) findViewById(R.id.test_key);
		mThreeTestKey = (LinearLayout) findViewById(R.id.test_three_key);
		mTestKey.setVisibility(View.GONE);
		mThreeTestKey.setVisibility(View.GONE);

		mHeadsetKeyState = (CircleImageView) findViewById(R.id.headset_key_state);
		// Starts the indicator red and clears the key flag.
		unDownHeadsetKey(STATE_HEADSET_PLUG, mHeadsetKeyState);

		mReTest = (Button) findViewById(R.id.buttom_button_3);
		mReTest.setVisibility(View.VISIBLE);
		mReTest.setEnabled(false);
		mReTest.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Retest restores the key list, the labels and the buttons, and clears both flags:
				// the mic flag directly and the key flag inside unDownHeadsetKey.
				mList.clear();
				if (!mThreeKeysTest) { // 三键屏蔽起来看的
					mList.add("middle");
				} else {
					mList.add("last");
					mList.add("next");
					mList.add("middle");
				}
				mLast.setTextColor(Color.WHITE);
				mNext.setTextColor(Color.WHITE);
				mMiddle.setTextColor(Color.WHITE);
				if (mReTest.isEnabled()) {
					mReTest.setEnabled(false);
				}
				if (!mRecord.isEnabled()) {
					mRecord.setEnabled(true);
				}
				if (mTestSuccess.isEnabled()) {
					mTestSuccess.setEnabled(false);
				}
				mMicTestOk = false; // 麦克风测试未完成
				mButtonBottomHint.setText(R.string.hint_begin_record);
				if (mButtonBottomHint.getVisibility() != View.VISIBLE) {
					mButtonBottomHint.setVisibility(View.VISIBLE);
				}
				unDownHeadsetKey(STATE_HEADSET_PLUG, mHeadsetKeyState);
			}
		});
		mList.clear();
		if (!mThreeKeysTest) { // 三键屏蔽起来看的
			mList.add("middle");
		} else {
			mList.add("last");
			mList.add("next");
			mList.add("middle");
		}

		mVUMeter = (VUMeter_) findViewById(R.id.uvMeter);
		IntentFilter iFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		iFilter.addAction("com.lorrenia.headsethook.down");
		iFilter.setPriority(999);
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(mReceiver, iFilter);
	}

	/**
	 * Only the PLUG case acts; UNPLUG is a no-op.
	 */
	private void unDownHeadsetKey(int keyState, ImageView imageView) {
		switch (keyState) {
		case STATE_HEADSET_UNPLUG:
			break;
		case STATE_HEADSET_PLUG:
			mMdKeyTestOk = false;
			imageView.setImageDrawable(new ColorDrawable(Color.RED));
			break;
		}

	}

	/**
	 * Mirrors the playback completion listener: each side sets its own flag and enables Success
	 * and Retest only if the other flag is already set.
	 */
	private void downHeadsetKey(int keyState, ImageView imageView) {
		switch (keyState) {
		case STATE_HEADSET_UNPLUG:
			break;
		case STATE_HEADSET_PLUG:
			imageView.setImageDrawable(new ColorDrawable(Color.GREEN));
			mMdKeyTestOk = true;
			Log.i("bravo_complete", "mMicTestOk:" + mMicTestOk);
			if (!mTestSuccess.isEnabled() && mMicTestOk) {
				mTestSuccess.setEnabled(true);
			}
			if (!mReTest.isEnabled() && mMicTestOk) {
				mReTest.setEnabled(true);
			}
			break;
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen mid-recording stops and deletes the recording without playing it.
		if (state() == RECORDING_STATE) {
			stopAndSave(false);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key except BACK is consumed by returning true, so volume keys only count toward
		// the test. In three-key mode, hook, volume up and volume down shrink the list 3, 2, 1, 0.
		if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK) { // 把点击的对应按键去掉
			if (mList.contains("middle")) {
				mList.remove("middle");
				mMiddle.setTextColor(Color.GREEN);
			}
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			if (mList.contains("last")) {
				mList.remove("last");
				mLast.setTextColor(Color.GREEN);
			}
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if (mList.contains("next")) {
				mList.remove("next");
				mNext.setTextColor(Color.GREEN);
			}
		}
		Log.i("bravo_abcdefggggg", "keyCode：" + keyCode + ",mList.size():" + mList.size());
		// While Success is still disabled, each further key press on an empty list resends the
		// message, which just repaints the indicator green.
		if (mList.size() == 0 && !mTestSuccess.isEnabled()) {// 判断LIST中三键是否点击过
			myHandler.sendEmptyMessage(STATE_HEADSETHOOK_DOWN);
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	class HeadsetEventHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case STATE_HEADSET_UNPLUG:
				mRecord.setEnabled(false);
				mRecord.setText(R.string.HeadSet_tips);
				mButtonBottomHint.setText(R.string.HeadSet_tips);
				mLast.setTextColor(Color.WHITE);
				mNext.setTextColor(Color.WHITE);
				mMiddle.setTextColor(Color.WHITE);
				// After an unplug the keys must be pressed again before the list empties.
				mList.clear();
				if (!mThreeKeysTest) { // 三键屏蔽起来看的
					mList.add("middle");
				} else {
					mList.add("last");
					mList.add("next");
					mList.add("middle");
				}
				// Recording is abandoned without playback when the headset is removed.
				if (state() == RECORDING_STATE) {
					stopAndSave(false);
				}
				mTestKey.setVisibility(View.GONE);
				mThreeTestKey.setVisibility(View.GONE);
				break;
			case STATE_HEADSET_PLUG:
				mRecord.setEnabled(true);
				mRecord.setText(R.string.Mic_start);
				mButtonBottomHint.setText(R.string.hint_begin_record);
				if (mButtonBottomHint.getVisibility() != View.VISIBLE) {
					mButtonBottomHint.setVisibility(View.VISIBLE);
				}
				mTestKey.setVisibility(View.GONE);
				// On plug the three-key panel is shown and the single-key panel hidden.
				mThreeTestKey.setVisibility(View.VISIBLE);
				break;
			case STATE_HEADSETHOOK_DOWN:
				Log.i("charlie7", "STATE_HEADSETHOOK_DOWN");
				downHeadsetKey(STATE_HEADSET_PLUG, mHeadsetKeyState);
				break;
			}
		}
	}

	/**
	 * Any previous player is stopped first. If external storage is not mounted, only the button
	 * text changes and recording is still attempted.
	 */
	private void start() {
		mTimerHandler.post(mMeterRefresher);
		// stop play
		if (mPlayer != null) {
			mPlayer.stop();
		}
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			mRecord.setText(getResources().getString(R.string.sdcard_tips_failed));
		}

		try {
			mRecorder = new MediaRecorder();
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mRecorder.setOnInfoListener(this);
			// mRunnable re-enables the button after one second if still recording, because the
			// click listener disabled it before calling start().
			mTimerHandler.postDelayed(mRunnable, 1000);
			mRecorder.setOnErrorListener(this);
			mVUMeter.setRecorder(mRecorder);

			File sdCardPath = Environment.getExternalStorageDirectory();

			String recorderPath = sdCardPath.getPath() + "/test.mp3";

			if (!new File(recorderPath).exists()) {
				new File(recorderPath).createNewFile();
			}
			mRecorder.setOutputFile(recorderPath);
			mRecorder.prepare();
			mRecorder.start();
			// The "ing" tag is what the click listener and onError check to choose stop over
			// start.
			mRecord.setTag("ing");
			mState = RECORDING_STATE;
			mRecord.setText(R.string.Mic_stop);
			mButtonBottomHint.setText(R.string.hint_finish_record);

		} catch (Exception es) {
			mTimerHandler.removeCallbacks(mMeterRefresher);
			if (mRecorder != null) {
				mRecorder.release();
				mRecorder = null;
			}
			mRecord.setEnabled(true);
			Toast.makeText(this, R.string.tip_media_recorder_occupied, Toast.LENGTH_SHORT).show();
		}

	}

	private Runnable mRunnable = new Runnable() {
		public void run() {
			if (state() == RECORDING_STATE) {
				if (!mRecord.isEnabled()) {
					mRecord.setEnabled(true);
				}
			}
		}
	};

	/**
	 * Needs a live mRecorder, which callers ensure by checking RECORDING_STATE or the "ing" tag.
	 * playFlag true plays the recording back; false deletes it. An exception from stop() is
	 * logged, and finally still resets, releases and nulls the recorder.
	 */
	private void stopAndSave(boolean playFlag) {
		mTimerHandler.removeCallbacks(mMeterRefresher);
		if (playFlag) {
			mRecord.setText(R.string.Mic_start);
			// The button stays disabled during and after playback until Retest or a new plug
			// message enables it.
			mRecord.setEnabled(false);
			mButtonBottomHint.setText(R.string.hint_hear_the_sound);
		}
		mRecord.setTag("");

		mVUMeter.setCurrentAngle(0);

		try {
			mRecorder.stop();
		} catch (Exception es) {
			es.printStackTrace();
		} finally {
			mRecorder.reset();
			mRecorder.release();
			mRecorder = null;
			mState = IDLE_STATE;
		}
		if (playFlag) {

			try {
				mPlayer = new MediaPlayer();
				mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						if (mButtonBottomHint.getVisibility() == View.VISIBLE) {
							mButtonBottomHint.setVisibility(View.GONE);
						}
						mMicTestOk = true;
						Log.i("bravo_complete", "mMdKeyTestOk:" + mMdKeyTestOk);
						if (!mTestSuccess.isEnabled() && mMdKeyTestOk) {
							mTestSuccess.setEnabled(true);
						}
						if (!mReTest.isEnabled() && mMdKeyTestOk) {
							mReTest.setEnabled(true);
						}
					}
				});
				// Reads the file start() wrote under getExternalStorageDirectory().
				mPlayer.setDataSource(Utils.getRecordingPath());
				mPlayer.prepare();
				mPlayer.start();
				// If setup throws, the exception is logged, mState stays IDLE and the mic flag is
				// never set.
				mState = PLAYING_STATE;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException es) {
				es.printStackTrace();
			} catch (IOException eo) {
				eo.printStackTrace();
			}
		} else {
			new File(Utils.getRecordingPath()).delete();
			mState = IDLE_STATE;
		}
	}

	private Button mReTest;

	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mRecord == v) {
				if (mRecord.getTag() != null && mRecord.getTag().equals("ing")) {
					stopAndSave(true);
				} else {
					// Disabled first so a second tap cannot start twice; re-enabled by mRunnable,
					// by onInfo or by the failure path in start().
					mRecord.setEnabled(false);
					start();
				}
			}
		}
	};

	public static int state() {
		return mState;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mList.clear();
		if (!mThreeKeysTest) { // 三键屏蔽起来看的
			mList.add("middle");
		} else {
			mList.add("last");
			mList.add("next");
			mList.add("middle");
		}
		// All steps share one try, so an exception in an early step skips the ones after it,
		// including unregisterReceiver and removeCallbacks.
		try {
			new File(Utils.getRecordingPath()).delete();
			if (mPlayer != null) {
				mPlayer.stop();
			}
			if (mRecorder != null) {
				mRecorder.stop();
			}
			unregisterReceiver(mReceiver);
			mTimerHandler.removeCallbacks(mMeterRefresher);
		} catch (Exception e) {
			Log.d("delta20180509", "onDestroy: ");
			e.printStackTrace();
		}
	}

	private boolean mMdKeyTestOk = false;
	private boolean mMicTestOk = false;
	private LinearLayout mThreeTestKey;
	private boolean isFromPcba = false;

	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
		Log.i("charlie7", "what = " + what + "extra = " + extra);
		// Any info event whose extra exceeds 3000 re-enables the button; the what code is not
		// checked.
		if (extra > 3000) {// 3秒时彩色麦克风对应的
			if (!mRecord.isEnabled()) {
				mRecord.setEnabled(true);
			}
		}
	}

	@Override
	public void onError(MediaRecorder mr, int errorType, int extraCode) {
		Log.i("charlie7", "errorType = " + errorType + "extraCode = " + extraCode);
		// Acts only while recording, stopping and then attempting playback of what was captured.
		if (mRecord != null && mRecord.getTag() != null && mRecord.getTag().equals("ing")) {
			stopAndSave(true);
		}
	}
}
