/*
 * Runs a factory microphone test: the user records through the main microphone while a background
 * thread turns the recorder's peak amplitude into a decibel reading, and a recording counts as
 * passing once that reading reaches a threshold. A passing recording can be played back only with
 * a headset plugged in, and completed playback enables the pass button. The record button, the
 * headset receiver and the retest button all drive one shared testStatus value (0 idle, 1
 * recording, 2 recorded, 3 playing). The static mState separately tracks recorder and player state
 * for other code through state().
 */
package com.lorrenia.LorreniaFactoryTest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioSystem;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaRecorder;
import android.media.MediaRecorder.OnInfoListener;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

public class MainMicToReceiver extends LorreniaFactoryTestItemActivity implements OnClickListener,OnInfoListener {
	private static final String TAG = "MainMicToReceiver";
	private static final String RECORDER_INFO_SUFFIX = "media-recorder-info=";
		
	static final int frequency = 44100;  
	static final int channelConfiguration = AudioFormat.CHANNEL_IN_MONO;  
	static final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;    

    private Handler mTimerHandler = new Handler();
	private TextView mCurrent;
	private TextView mNeed;
	private Button  mRecord;
	private MediaPlayer mPlayer;
	private TextView mButtonBottomHint;
	private MediaRecorder mRecorder = null;
	/**
	 * Highest decibel value seen since the last reset; RecordThread writes it and updateView reads
	 * it on the UI thread.
	 */
	private int mShowDB;
	private Button mReTest;

	private String mTestItemAction;

	
	boolean mMicClick = false;
	boolean mSpkClick = false;
	
	boolean mLooping = true;
	private RecordThread mRecordThread=null;
	/**
	 * Set only by HeadsetReceiver and onDestroy; recording may start only while it is false, and
	 * playback only while it is true.
	 */
	private boolean isEarPhoneMode = false;// here you must insert the earphone first
	
	private int testStatus = 0 ; //0: idle; 1: recording; 2: recorded, ready for earphone playback; 3: playing
	private void startWork(){
    	mRecordThread = new RecordThread();
    	mRecordThread.start();
    }
    VUMeter mVUMeter;
    
    /**
     * Divisor applied to the amplitude before the log; with 1 the reading is simply
     * 20*log10(amplitude).
     */
    private int  BASE=1;	
	  
    public int mCurrentDb = 0;
	
    /**
     * Latches to true once the threshold is reached; only startPlay and onDestroy set it back to
     * false.
     */
    private boolean mOK = false;
    /**
     * Pass threshold in dB: 85 by default, lowered to 50 in onCreate for the PCBA intent action.
     */
    private int mDB = 85;
    
    private BroadcastReceiver mReceiver =new HeadsetReceiver();
    /**
     * RecordThread posts here so that updateView touches views only on the main thread.
     */
    private Handler mHandler = new Handler(){
    	@Override
		public void handleMessage(Message msg) {
			updateView();
		}	
    }; 
    
    private void updateView(){
		// Once mOK is set, the else branch is always taken, so the reading stays green even if
		// later values would be lower.
		if (mShowDB < mDB && !mOK) {
			mCurrent.setText(getString(R.string.mic_current_db) + mShowDB + "db");				
			mCurrent.setTextColor(Color.RED);
		} else {
			mOK = true;
			mCurrent.setText(getString(R.string.mic_current_db) + mShowDB + "db");				
			mCurrent.setTextColor(Color.GREEN);
		}	
    }
    
   
    
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		mTestItemAction = getIntent().getAction();
		
		setTitle(getString(R.string.microphone));
		setContentView(R.layout.test_micrecorder);
		Log.i(TAG, "ONCreate");
		mRecord = (Button) findViewById(R.id.mic_bt_start);
		mRecord.setOnClickListener(this);
		
		mTestSuccess = (Button) findViewById(R.id.buttom_button_1);
		mTestSuccess.setEnabled(false);
		mCurrent = (TextView) findViewById(R.id.mic_current_value_tv);		
		mNeed = (TextView) findViewById(R.id.mic_need_value_tv);
                
		if ("new.test.from.pcba".equals(mTestItemAction))
		{
			mDB = 50;		
		}
		mNeed.setText(getString(R.string.mic_need_db, "" + mDB));
		mCurrent.setVisibility(View.GONE);
		mNeed.setVisibility(View.GONE);
		mNeed.setTextColor(Color.GREEN);
		mTestFail = (Button) findViewById(R.id.buttom_button_2);
		mButtonBottomHint = (TextView)findViewById(R.id.button_bottom_hint);
		mButtonBottomHint.setVisibility(View.VISIBLE);
		mButtonBottomHint.setText(R.string.mic_recorder);
		mReTest = (Button)findViewById(R.id.buttom_button_3);
		mReTest.setVisibility(View.GONE);
		mReTest.setEnabled(false);
		// Retest returns the flow to status 0; the record button is enabled only when no headset
		// is plugged in, matching HeadsetReceiver.
		mReTest.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mReTest.isEnabled()){
					mReTest.setEnabled(false);
				}
				
				if(!mRecord.isEnabled()){
					mRecord.setEnabled(true);
				}
				
				if(mTestSuccess.isEnabled()){
					mTestSuccess.setEnabled(false);
				}
				
				mButtonBottomHint.setText(R.string.hint_begin_record);
				if(mButtonBottomHint.getVisibility() !=View.VISIBLE){
					mButtonBottomHint.setVisibility(View.VISIBLE);
				}
				
				testStatus = 0;
				mButtonBottomHint.setText(R.string.mic_recorder);
				mRecord.setText(R.string.Mic_start);
				
				if(!isEarPhoneMode){
					mRecord.setEnabled(true);
				}else{
					mRecord.setEnabled(false);
				}
			}
		});
		mVUMeter = (VUMeter) findViewById(R.id.uvMeter);
		
       IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
       // The high priority lets this activity receive the headset broadcast ahead of
       // lower-priority receivers.
       filter.setPriority(999);
       registerReceiver(mReceiver, filter);
		
		
	}



	
	/**
	 * Re-enables the record button 1 s after recording starts so that the user can stop it, but
	 * only if the recorder is still recording.
	 */
	private Runnable mRunnable = new Runnable() {
		
		@Override
		public void run() {
			Log.d("beta", "mState = " + mState +"; " +mRecord.isEnabled());
			if (mState == RECORDING_STATE && !mRecord.isEnabled()) {
				mRecord.setEnabled(true);
			}		
		}
		
	};

	
	  
	
	/**
	 * Sets up a MediaRecorder that writes AAC in a 3GPP container to test.mp3 on external storage.
	 * Any exception releases the recorder and returns to status 0, so RecordThread finds mRecorder
	 * null and exits at once.
	 */
	private void start() {
		// Starts the 100 ms redraw loop of the VU meter; stopAndSave, or a failed start below,
		// removes it.
		mTimerHandler.post(mMeterRefresher);			

		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
			mState = IDLE_STATE;
			mCurrent.setVisibility(View.GONE);
			mNeed.setVisibility(View.GONE);
		}
		
		// An unmounted card only changes the button text; the recording attempt still goes ahead
		// and fails in the catch below.
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			mRecord.setText(R.string.sdcard_tips_failed);
		}
		try {	
      	mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		mRecorder.setOnInfoListener(this);
		mTimerHandler.postDelayed(mRunnable, 1000);
		
		mVUMeter.setRecorder(mRecorder);
		// The microphone-choice parameter is sent unless the property is explicitly false; here
		// the default is true.
		boolean isDualMicSupport = SystemProperties.getBoolean("ro.dual.mic.support",true);
		if(isDualMicSupport){
		    AudioSystem.setParameters("SET_MIC_CHOOSE=1");
		}
		File sampleDir = Environment.getExternalStorageDirectory();
		String sampleName = sampleDir.getPath() + "/test.mp3";
		File sampleFile = new File(sampleName);
		sampleFile.createNewFile();
		mRecorder.setOutputFile(sampleName);
		mRecorder.prepare();
      	mRecorder.start();      	
     	mRecord.setTag("ing");
     	mState = RECORDING_STATE;
     	mCurrent.setVisibility(View.VISIBLE);
		mNeed.setVisibility(View.VISIBLE);
		mRecord.setText(R.string.Mic_record_stop);
		mButtonBottomHint.setText(R.string.mic_record_hint);
		} catch (Exception e) {
			Log.i(TAG, "error = " + e.getMessage());
			mTimerHandler.removeCallbacks(mMeterRefresher);
			if (mRecorder != null) {
				mRecorder.release();
				mRecorder = null;
			}
			testStatus = 0;
			mRecord.setEnabled(true);
		}
	}

	/**
	 * Stops the polling thread first, then takes one of two paths depending on whether the peak
	 * reached mDB.
	 */
	private void stopAndSave() {
		Log.i(TAG, "stopAndSave:");
		if(mRecordThread!=null){
			mRecordThread.stopRecord();
		}
		// Failing path: back to status 0, the file at Utils.getRecordingPath() is deleted, and the
		// player and recorder are released.
		if (!mOK){
			testStatus = 0;mButtonBottomHint.setText(R.string.mic_record_voice_hint);
			mRecord.setText(R.string.Mic_start);
				if(!isEarPhoneMode){
					mRecord.setEnabled(true);
				}else{
					mRecord.setEnabled(false);
				}
			mOK = false;
			mShowDB = 0;
			mTimerHandler.removeCallbacks(mMeterRefresher);
			File sampleFile = new File(Utils.getRecordingPath());
			sampleFile.delete();
			if (mPlayer != null) {
				mPlayer.release();
				mPlayer = null;
			}
			
        	if(mRecorder != null) {
				mRecorder.release();
				mState = IDLE_STATE;
				mCurrent.setVisibility(View.GONE);
				mNeed.setVisibility(View.GONE);
		        mRecorder = null;
			}
        	return;
		}

		// Only a passing recording moves to state 2, where playback needs a headset.
		mTimerHandler.removeCallbacks(mMeterRefresher);
		if(mRecorder != null) {
			mRecorder.release();
			mState = IDLE_STATE;
			mCurrent.setVisibility(View.GONE);
			mNeed.setVisibility(View.GONE);
	        mRecorder = null;
		}

		mRecord.setTag("");
		testStatus = 2;
		// Playback needs a headset, so the button stays disabled until HeadsetReceiver reports
		// one.
		if(isEarPhoneMode){
			mRecord.setEnabled(true);
		}else{
			mRecord.setEnabled(false);
		}
		
		mRecord.setText(R.string.Mic_record_play);
		mButtonBottomHint.setText(R.string.mic_earphone);
		
		mVUMeter.setCurrentAngle(0);
	}

    public static final int IDLE_STATE = 0;


	public static final int RECORDING_STATE = 1;


	public static final int PLAYING_STATE = 2;

	/**
	 * Static, so it is shared by every instance of the activity; its PLAYING_STATE of 2
	 * corresponds to testStatus 3, not 2.
	 */
	static int mState = IDLE_STATE;

	public static int state() {
		return mState;
	}
	
    
	
	public void isFinish(){
		if(mMicClick && mSpkClick){
			Log.i(TAG, "isFinish");
			finish();
		}
	}
	
	/**
	 * Dispatches on testStatus: 1 with the "ing" tag stops recording, 0 starts it, and 2 plays
	 * only with a headset. Status 3 ignores clicks.
	 */
	public void onClick(View v) {
		if (mRecord == v) {
			
			if (mRecord.getTag() != null && mRecord.getTag().equals("ing") && testStatus ==1) {
				Log.i("alpha_mic", "111111");
				stopAndSave();
			} else if(testStatus == 0){
				Log.i("alpha_mic", "2222");
				mRecord.setEnabled(false);
				
				testStatus =1;
				start();
				// Must be reset before the thread starts, because an earlier stopRecord left it
				// false, which would end the loop immediately.
				mLooping = true;
				startWork();
			}else if(testStatus == 2 && isEarPhoneMode){
				testStatus = 3;
				mRecord.setEnabled(false);
				startPlay();
			}
		}
	}
	
	/**
	 * Clears the reading and plays the file at Utils.getRecordingPath(). Errors are only logged,
	 * which leaves status 3 with the record button disabled until retest.
	 */
	private void startPlay(){
		try {
			mOK = false;
			mShowDB = 0;
			
			mPlayer = new MediaPlayer();
			mPlayer.setOnCompletionListener(new OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					if(mButtonBottomHint.getVisibility() ==View.VISIBLE){
						mButtonBottomHint.setVisibility(View.GONE);
					}
					if(!mTestSuccess.isEnabled()){
						mTestSuccess.setEnabled(true);
					}
				}
			});
			mPlayer.setDataSource(Utils.getRecordingPath());
			mPlayer.prepare();
			mPlayer.start();
			mState = PLAYING_STATE;
			mCurrent.setVisibility(View.GONE);
			mNeed.setVisibility(View.GONE);
			
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException es) {
			es.printStackTrace();
		} catch (IOException eo) {
			eo.printStackTrace();
		}
	}
	
	/**
	 * Reposts itself every 100 ms, so it runs until removeCallbacks removes it.
	 */
	Runnable mMeterRefresher = new Runnable() {
		@Override
		public void run() {					
			mVUMeter.invalidate();			
			mTimerHandler.postDelayed(mMeterRefresher, 100);
		}		
	};
	
	/**
	 * Leaving the screen ends the test: any recording is stopped and judged, and the activity
	 * finishes.
	 */
	public void onStop() {
		super.onStop();
		Log.i(TAG, "onStop");
		stopAndSave();
		finish();
		
	}
	
    
	
	
	
	protected void onDestroy() {
		super.onDestroy();
		
		mOK = false;
		mShowDB = 0;
		if(mRecordThread!=null){
			mRecordThread.stopRecord();
		}
		
		testStatus=0;
		isEarPhoneMode = false;
		File sampleFile = new File(Utils.getRecordingPath());
		sampleFile.delete();
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		if(mRecorder != null) {
			mRecorder.release();
	        mRecorder = null;	
		}
		unregisterReceiver(mReceiver);
		
		boolean isDualMicSupport = SystemProperties.getBoolean("ro.dual.mic.support",false);
		if(isDualMicSupport){
		 	 AudioSystem.setParameters("SET_MIC_CHOOSE=1");
		}
	}
	
	
	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
		Log.i("gamma7", "MicRecorder onInfo what = " + what + "extra = " + extra);
		if(extra > 3000){
			if(!mRecord.isEnabled())
				mRecord.setEnabled(true);
		}
		
	}
	
	
	protected static final int MEDIA_RECORDER_INFO_RECORDING_SIZE = 895;
	
	/**
	 * Polls the recorder in a loop until stopRecord clears mLooping.
	 */
	class RecordThread extends Thread{
        @Override
        public void run() {
            super.run();
            if(mRecorder==null){
                return;
            }
            while (mLooping) {
                try {
                    // getMaxAmplitude returns the peak since its previous call.
                    mCurrentDb=mRecorder.getMaxAmplitude();
                    int db=0;
                    // Amplitudes of 0 or 1 give 0 and avoid log10(0). For example, 32767 gives
                    // 20*4.515, which truncates to 90, and 1000 gives 60.
                    if(mCurrentDb/BASE>1){
                        db = (int) (20 * Math.log10(mCurrentDb / BASE));
                    }
                    Log.d(TAG,"分贝值："+db+",mShowDB:"+mShowDB);
                    // Keeps only the peak, so the reading never falls during a recording.
                    if(db>mShowDB){
                        mShowDB = db;
                    }
                    
                    Message msg = Message.obtain();
                    mHandler.sendMessage(msg);
                }catch (Exception e){
                    Log.i(TAG, "get db:"+e.getMessage());
                }
 
            }
        }
         
        public void stopRecord(){
            mLooping=false;
        }
    }
	
	  class HeadsetReceiver extends BroadcastReceiver {

          @Override
          public void onReceive(Context c, Intent intent) {
              String action = intent.getAction();

              if (Intent.ACTION_HEADSET_PLUG.equals(action)) {

                  int state = intent.getIntExtra("state", 0);
         
                  // Plugging in blocks a new recording, ends a running one through stopAndSave,
                  // and allows playback after a recorded pass.
                  if (state == 1) {
                       Log.i("alpha_abcdef", "111111111111111");
                       isEarPhoneMode = true;
                       if(testStatus == 0){
                    	   mRecord.setEnabled(false);
                    	  
                    	   mButtonBottomHint.setText(R.string.mic_recorder);
                    	   
                       }else if(testStatus ==1){
                    	   mRecord.setEnabled(true);
                    	   stopAndSave();
                       }else if (testStatus == 2){
                    	   mRecord.setEnabled(true);
                       }
                
                  } else if (state == 0) {
                 	 Log.i("alpha_abcdef", "000000000000000");
                      isEarPhoneMode = false;
                      if(testStatus == 0){
                    	  mRecord.setEnabled(true);
                    	  mButtonBottomHint.setText(R.string.mic_recorder);
                      }else if(testStatus == 1){
		
                      }else if(testStatus == 2){
                    	  mRecord.setEnabled(false);
                      }
                     
                  }

              }

          }
      };
}
