/*
 * Runs a SmartPA calibration through AServiceManager and checks the returned values against limits
 * read from a system property. Message 1, sent 2 s after resume, calls startSmartpaCalibration,
 * which starts a looping tone and posts to a background HandlerThread. That handler spawns a
 * worker thread that calls the service, polls for the callback's values and builds the result text
 * in mHintContext. The worker then sends message 0, and the main handler colours the hint and
 * stops the tone; it enables the success button and calls AutoSmartpaNvramData.writeValue(1) only
 * when no line reports FAIL. mGetResult and mHintContext are shared by the callback, worker and UI
 * threads.
 */
package com.lorrenia.LorreniaFactoryTest;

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

import com.lorrenia.server.AServiceManager;
import com.lorrenia.server.IADaemonCallback;
import com.teltato.AutoSmartpaNvramData;

public class SmartpaCalibActivity extends LorreniaFactoryTestItemActivity {

    private String TAG = "SmartpaCalibActivity";
	private TextView mCMD = null;
	private TextView mHintText = null;
	private EditText mPassword = null;
	/**
	 * Text that the dialog's OK handler compares against.
	 */
	private final String PASSWORD = "34635280";

	private AServiceManager mAServiceManager;
    private volatile Looper mServiceLooper;
    private volatile ServiceHandler mServiceHandler;
	private String mCommand = "fstool -c";
	private Button mResultButton;
	private MediaPlayer mPlayer;
	private String mHintContext = null;

    /**
     * Holds the first and second values from the service callback; a 0 in the first slot means no
     * result yet, which the worker's poll loop waits on.
     */
    private volatile float[] mGetResult = new float[2];  
	/**
	 * Comma-separated limits: low and high bounds for the first value, then for the second; each
	 * value passes only when strictly between its pair.
	 */
	private String mCheckLimit;  
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
			// Message 0 ends a run. A green result needs text with no FAIL line, so a left SUCCESS
			// with a right FAIL still shows red.
			if (msg.what == 0) {
					
				if(mHintContext != null){
					if(mHintContext.contains("FAIL")){
						mHintText.setTextColor(Color.RED);
					}else{
						mHintText.setTextColor(Color.GREEN);
						mTestSuccess.setEnabled(true);
						AutoSmartpaNvramData.writeValue(1);
					}
					mHintText.setText(mHintContext);
				}
				calibrationResult();

			} else if (msg.what == 1) {
				// Message 1 is sent only from onResume, so each resume starts one calibration
				// unless onPause removes the message first.
				startSmartpaCalibration();
			}
        }
    };

    private IADaemonCallback mCallback = new MyCallback();
    private class MyCallback extends IADaemonCallback.Stub {
        /**
         * Called by the service with text such as "7.1,8.2"; both parts are parsed as floats.
         */
        public void onResult(String result) {
            Log.i(TAG, "<SmartpaCalibActivity>, result=" + result);
			
			if(result != null){
				String[] values = result.split(",");
				// Both values are published together in a new array, which the poll reads.
				mGetResult = new float[] {Float.valueOf(values[0]), Float.valueOf(values[1])};
			}
        }
    };
	
    @Override  
    public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        setTitle(R.string.smartpa_calib);  
        
        setContentView(R.layout.smartpa_calib);  
		mCMD = (TextView) findViewById(R.id.smartpa_calib_start);
        mHintText = (TextView) findViewById(R.id.smartpa_calib_hint);
        mResultButton = (Button) findViewById(R.id.result_button);

		mTestSuccess = (Button)findViewById(R.id.buttom_button_1);
		mTestSuccess.setEnabled(false);
        mTestFail = (Button)findViewById(R.id.buttom_button_2);
		
		//5.6,10.4,5.6,10.4
		mCheckLimit = SystemProperties.get("ro.agui.smartpa_limit", "5.6,10.4,5.6,10.4");
		// Default text for when no run replaces it, so an aborted run reports FAIL.
		mHintContext = "SmartPA calibration FAIL !";

        // start thread
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        // The background looper lets calibration be triggered off the main thread; onDestroy quits
        // it.
        thread.start();
		mAServiceManager = getSystemService(AServiceManager.class);
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);

		// Ringer mode and music stream volume are set to normal and maximum before the looping
		// tone is played.
		AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,  
		  audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), AudioManager.FLAG_PLAY_SOUND);
    }  

    @Override
    protected void onResume() {
        super.onResume();
		LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView = factory.inflate(R.layout.smartpa_psw_dialog,null);

		// Each resume shows the limits, builds the entry dialog and schedules message 1, so
		// calibration starts 2 s later.
		mCMD.setText("Calibration smartpa !\n" + mCheckLimit);
		mPassword = (EditText) textEntryView.findViewById(R.id.password_edit);
		new AlertDialog.Builder(SmartpaCalibActivity.this)
			.setView(textEntryView)
			.setPositiveButton(
				R.string.button_ok,
				new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int whichButton) {
				        // Only text equal to PASSWORD starts calibration; any other text, like
				        // Cancel, closes the activity.
				        if (mPassword.getEditableText().toString().equals(PASSWORD)) {
							startSmartpaCalibration();
				        } else {
							calibFinish();
				        }
				    }
				}
				)
			.setNegativeButton(
				R.string.button_cancel,
				new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int whichButton) {
						calibFinish();
				    }
				 })
			.create();
        mHandler.sendEmptyMessageDelayed(1,2000);
    }

	/**
	 * Stops the tone before finishing so that playback does not outlive the activity.
	 */
	private void calibFinish(){
		if(mPlayer!=null){
			mPlayer.stop();
			mPlayer = null;
		}
		finish();
	}

	/**
	 * Points the result button at calibFinish for when calibrationResult enables it, and starts a
	 * looping tone that runs until the result arrives.
	 */
	private void startSmartpaCalibration(){
		mResultButton.setEnabled(false);
		mResultButton.setText(R.string.str_calibrating);
		mResultButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				calibFinish();
            }
        });  
		
        mPlayer = MediaPlayer.create(this.getApplicationContext(), R.raw.tada);
        mPlayer.setLooping(true);
        mPlayer.setVolume(5);
        mPlayer.start();
		// ServiceHandler ignores the what value; any message starts a calibration, here 1 s after
		// the tone begins.
		mServiceHandler.sendEmptyMessageDelayed(100,1000);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cancels a pending start and stops the tone; a worker thread already running still sends
		// message 0.
		mHandler.removeMessages(1);
	   if(mPlayer!=null){
		   mPlayer.stop();
		   mPlayer = null;
	   }
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Quitting the looper ends the background HandlerThread, and messages still queued there
        // are dropped.
        if(mServiceLooper != null) {
                mServiceLooper.quit();	
                mServiceLooper = null;
        }
		if(mPlayer!=null){
			mPlayer.stop();
			mPlayer = null;
		}	
	}
	
    /**
     * Runs on the background looper and only spawns the worker thread, so that handler thread is
     * not blocked by the service call.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            startCalibration();
        }
    }

    /**
     * Stops the tone and turns the result button into an enabled OK button; the listener set in
     * startSmartpaCalibration makes it finish the activity.
     */
    private void calibrationResult(){
    	if(mPlayer!=null){
			mPlayer.stop();
			mPlayer = null;
		}

		mResultButton.setText(R.string.button_ok);
		mResultButton.setEnabled(true);
	}
	
	/**
	 * The service call and the polling block, so they run on a separate thread; all UI work is
	 * passed back through message 0.
	 */
	private void startCalibration() {
		Thread t = new Thread(new Runnable(){
			public void run(){
				try {
					if (mAServiceManager.smartpaCalibration()) {
						// Each run waits for its own result, not the previous run's.
						mGetResult = new float[2];
						mAServiceManager.SmartpaGetResult(mCallback);
						// With fewer than four limits the second pair becomes 0,0, so the right
						// check (x > 0 and x < 0) can never pass. Fewer than two limits throws and
						// ends in the catch branch.
						float[] limitValue = new float[4];
						String[] valueStr = mCheckLimit.split(",");
						if(valueStr.length >= 4) {
							limitValue[0] = Float.valueOf(valueStr[0]);
							limitValue[1] = Float.valueOf(valueStr[1]);
							limitValue[2] = Float.valueOf(valueStr[2]);
							limitValue[3] = Float.valueOf(valueStr[3]);
						} else {
							limitValue[0] = Float.valueOf(valueStr[0]);
							limitValue[1] = Float.valueOf(valueStr[1]);
							limitValue[2] = 0;
							limitValue[3] = 0;
						}

						// Polls every 500 ms until the callback stores a non-zero first value.
						// tries is checked after each sleep, so the loop breaks on the 51st pass,
						// about 25.5 s. On timeout mGetResult stays {0,0}, and 0 is below the
						// default low bound of 5.6, so the run reports FAIL.
						int tries = 0;
						do {
						    try {			
								Thread.sleep(500);
						    } catch (Exception e) {
						        Log.i(TAG, "Get result error !, E="+e.toString());
						    }

							if(tries++ >= 50){
								break;
							}
						} while(mGetResult[0] == 0);
						Log.i(TAG, "<startCalibration>, mGetResult[0]="+mGetResult[0]+"  mGetResult[1]="+mGetResult[1]+"");
						Log.i(TAG, "<startCalibration>, limitValue[0]="+limitValue[0]+"  limitValue[1]="+limitValue[1]
							+"  limitValue[2]="+limitValue[2]+"  limitValue[3]="+limitValue[3]+"");
						
						StringBuilder contents = new StringBuilder();
						// A second value of -1 selects the one-value report, where only the first
						// value is printed and checked against the first limit pair; "7.0,-1" with
						// the default limits yields a single SUCCESS line.
						if(mGetResult[1] != -1) {
							contents.append("Calibration Left : " + Float.toString(mGetResult[0]));
							contents.append('\n');
							// Bounds are exclusive: a value of exactly 5.6 fails with the default
							// limits.
							if(mGetResult[0] > limitValue[0] && mGetResult[0] < limitValue[1]) {
								contents.append("Calibration left SUCCESS !");
							} else {
								contents.append("Calibration left FAIL !");
							}
									
							contents.append('\n');
							contents.append("Calibration Right : " + Float.toString(mGetResult[1]));
							contents.append('\n');
							if(mGetResult[1] > limitValue[2] && mGetResult[1] < limitValue[3]) {
								contents.append("Calibration right SUCCESS !");
							} else {
								contents.append("Calibration right FAIL !");
							}	   
							contents.append('\n');
						} else {
							contents.append("Calibration result : " + Float.toString(mGetResult[0]));
							contents.append('\n');
							if(mGetResult[0] > limitValue[0] && mGetResult[0] < limitValue[1]) {
								contents.append("Calibration left SUCCESS !");
							} else {
								contents.append("Calibration left FAIL !");
							}	   
							contents.append('\n');
						}
						
						// Written before message 0 is sent, so the main handler reads this run's
						// text.
						mHintContext = contents.toString();
					} else {
					    // A false return from smartpaCalibration skips the callback and polling
					    // entirely.
					    mHintContext = "SmartPA calibration FAIL !";
					}

					// Message 0 is sent on the success and the failure path, and after an exception.
					mHandler.sendEmptyMessage(0);
				} catch (Exception e) {
				    // Any exception from the service call, parsing or limit split lands here and
				    // still ends the run with the FAIL text and message 0, so the tone stops and
				    // the result button is enabled.
				    try {
				        Log.e(TAG, "<startCalibration>, calibration error ! E="+e.toString());
				    } catch (Exception e1) {
				        Log.e(TAG, "<SmartpaCalibActivity>, E="+e1.toString());
				    }
				    mHintContext = "SmartPA calibration FAIL !";
				    mHandler.sendEmptyMessage(0);
				}
			}
		});
		t.start();
	}
}
