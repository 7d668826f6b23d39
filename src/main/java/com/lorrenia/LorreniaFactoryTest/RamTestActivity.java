/*
 * Runs the memtester program as a child process to stress-test RAM and decides pass or fail from
 * its output lines. Once a second a timer reads free memory, shows it, and while idle recomputes
 * how many megabytes to test. The start/stop button launches RamTestThread, which reads the
 * process output line by line and posts each line to mShowResultHandler on the UI thread. The
 * handler removes each expected item from mNeedTest as its line ends in "ok", and enables the pass
 * button once all are removed and no failure text was seen. In auto-test mode the start, pass and
 * fail buttons are clicked by code.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class RamTestActivity extends LorreniaFactoryTestItemActivity implements View.OnClickListener{
    /**
     * Megabytes handed to memtester, set in updateFreeRamSizeDisplay only while the test is idle,
     * so it stays fixed during a run.
     */
    private double mTestRamSize = 0;
    private static final int mInputRamSize = 64;
    /**
     * Megabytes of free memory left to the system; the resource value read in onCreate replaces
     * this default.
     */
    private int mPreserveRamSize = 700;

    private Button mStartStopButton;
    private Chronometer mTimeCounter;
    private Process mTestProcess;
    private TextView mCurrentSizeTextView;
    private TextView mInputSizeTextView;
    /**
     * True while idle (button shows Start, grey) and false while a test runs (Stop, red).
     */
    private boolean mStartStop = true;

    private TextView mResultTextView;

    private RamTestThread mRamTestThread = new RamTestThread();

	private String[] mTestItems = {""};

	/**
	 * Items from R.array.ram_test_items still waiting for a matching "ok" line; the run passes
	 * only when this is empty.
	 */
	private ArrayList<String> mNeedTest = new ArrayList<String>();
	private boolean isFinish= false;
	private boolean isFailDetected = false;

	/**
	 * Only these five actions count as a test launch; any other action makes onCreate finish at
	 * once.
	 */
	public boolean isFromNewTest(String action) {
		if("new.test.from.mmi1".equals(action) || "new.test.from.pcba".equals(action)
				|| "new.test.from.mmi2".equals(action)
				|| "new.test.from.mmi3".equals(action) || "new.test.from.mmi4".equals(action)) {
			return true;
		} else {
			return false;
		}
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("ramtest_show", "onCreate:"+getIntent().getAction());
		sendBroadcast(new Intent("com.dortebex.app.ramtest.action.CLEAR_RECENT_TASKS"));// Ask for the recently used list to be cleared
		if (!isFromNewTest(getIntent().getAction())) {
			finish();
			return;
		}
        setTitle(R.string.aging_test_ram);
        setContentView(R.layout.ram_test);

		mTestSuccess = (Button) findViewById(R.id.buttom_button_1);
		// Pass stays disabled until the handler sees every item succeed, or the start click finds
		// nothing to test.
		mTestSuccess.setEnabled(false);
		mTestFail = (Button) findViewById(R.id.buttom_button_2);

        mStartStopButton = (Button)findViewById(R.id.start_stop_btn);
        mStartStopButton.setOnClickListener(this);
        mStartStopButton.setBackgroundColor(mStartStop ? Color.GRAY : Color.RED);
        // Value to be updated
        mCurrentSizeTextView = (TextView)findViewById(R.id.current_size_text);
        mInputSizeTextView = (TextView)findViewById(R.id.free_ram_text);
        mTimeCounter = (Chronometer)findViewById(R.id.test_time_text);
        // Updated result
        mResultTextView = (TextView)findViewById(R.id.result_text_view);
		// memory kept free for the system during the test, read from resources
        mPreserveRamSize = getResources().getInteger(R.integer.default_preserve_ram_size);
        mResultTextView.setText(getString(R.string.test_tips, mPreserveRamSize));
    }

    public void initData() {
        try {
			mTestItems = getResources().getStringArray(R.array.ram_test_items);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
		// list of ram test items not yet passed
		initResultMap();
    }

	//as default, all items not test
	private void initResultMap(){
		mNeedTest.clear();
		for (String container : mTestItems) {
			mNeedTest.add(container);
		}
	}

    private ActivityManager.MemoryInfo getMemoryInfo() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) getSystemService(
                Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        return  mi;
    }

    private void updateFreeRamSizeDisplay() {
        final ActivityManager.MemoryInfo mi = getMemoryInfo();
		// availMem is a long, so the division drops the remainder before widening to double: 1.5
		// MiB becomes 1.0.
		double have_size = mi.availMem / 1048576L;
		double total_size = mi.totalMem / 1048576L;
		double percent_size = have_size / total_size * 100;
        if (mCurrentSizeTextView != null) {
			String arg = have_size + "/" + total_size + " (" + String.format("%.2f", percent_size) + "%)";
			mCurrentSizeTextView.setText(getString(R.string.free_ram_title_text, arg));
        }
        if (mInputSizeTextView != null && mStartStop) {
			// test 64M, or half of what is left above the reserve when memory is short
			mTestRamSize = mInputRamSize > (have_size - mPreserveRamSize) ? ((have_size - mPreserveRamSize) > 0 ? (have_size - mPreserveRamSize) / 2 : 2) : mInputRamSize;
			String sizeText = String.format("%.0f", mTestRamSize);
			mInputSizeTextView.setText(getString(R.string.input_title_text, sizeText));
			Log.i("ramtest_show", "mTestRamSize:" + mTestRamSize + ",availableMegs:" + have_size + ",totalMegs:" + total_size);
        }

    }

    /**
     * onClick calls this before flipping mStartStop, so an idle state starts the chronometer from
     * zero and a running state stops it.
     */
    private void updateTimer() {
        if (mTimeCounter != null) {
            if (mStartStop && !isFinish) {
                mTimeCounter.setBase(SystemClock.elapsedRealtime());
                mTimeCounter.start();
            } else {
                mTimeCounter.stop();
            }
        }
    }


    private Timer mUpdateFreeRamSizeTimer;
    /**
     * Cancels any earlier timer first, so repeated onResume calls keep only one timer running.
     */
    private void scheduleUpdateTaskTimer() {
        cancelUpdateTaskTimer();
        final Runnable updateFreeRamRunnable = new Runnable() {
            public void run() {
                updateFreeRamSizeDisplay();
            }
        };
        TimerTask updateFreeRamSizeTask = new TimerTask(){
            public void run() {
                // TimerTask runs on the Timer's own thread, so the view update is posted back to
                // the UI thread.
                runOnUiThread(updateFreeRamRunnable);
            }
        };
        mUpdateFreeRamSizeTimer = new Timer();
        mUpdateFreeRamSizeTimer.schedule(updateFreeRamSizeTask, 0, 1000);
    }

    private void cancelUpdateTaskTimer() {
        if (mUpdateFreeRamSizeTimer != null) {
            mUpdateFreeRamSizeTimer.cancel();
            mUpdateFreeRamSizeTimer = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("ramtest_show", "onResume");
        updateFreeRamSizeDisplay();
        scheduleUpdateTaskTimer();
        // Auto mode presses start 500 ms after resume, once the first free-memory reading has set
        // mTestRamSize.
        if(isAutoTest() && LorreniaFactoryTest.smartSupported){
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mStartStopButton.performClick();
                }
            }, 500);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i("ramtest_show", "onPause");
        cancelUpdateTaskTimer();
        if (mTestProcess != null) {
            mTestProcess.destroy();
        }

		// Leaving the screen ends the activity, so a run never continues in the background.
		this.finish();
    }
	@Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("ramtest_show", "onDestroy");
        try {
        	mShowResultHandler.removeMessages(100);
			mShowResultHandler.removeMessages(101);
        	mTestProcess.destroy();
        	if (mThread != null) {
        		mThread.join();
        		mThread = null;
        	}
        } catch (Exception e) {
			Log.i("ramtest_show","ondestory e:" + e.getMessage());
        }
    }

    private Handler mShowResultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
			Log.i("ramtest_show","msg.what:" + msg.what + ",msg.obj:" +msg.obj);
			// Message 100 carries one output line from memtester; 101 means the thread hit an
			// exception.
			if (msg.what == 100){
				StringBuilder show = new StringBuilder();
				String show2 = (String) msg.obj;
				String lowercase_line = show2.toLowerCase();
				show = show.append(show2 + "\n");
				mResultTextView.append(show.toString());
				// Each line is checked against every expected item; any line containing "fail"
				// marks the run failed for good until the next start resets isFailDetected.
				for (String container : mTestItems) {
					if("trying mlock ...locked".equals(container)){
						mNeedTest.remove(container);
					}else if (show2 != null && show2.contains(container) && show2.endsWith("ok")) {
						mNeedTest.remove(container);
					}else if (lowercase_line.contains("fail") || lowercase_line.contains("failure")){// failure detected
						isFailDetected = true;
					}
					// stop ram test
					if ("Done.".equals(show2)) {
						isFinish = true;
						mStartStop = true;
						updateTimer();
						mStartStopButton.setText(mStartStop ? R.string.btn_text_start : R.string.btn_text_stop);
						mStartStopButton.setBackgroundColor(mStartStop ? Color.GRAY : Color.RED);
						if (mThread != null) {
							try {
								mThread.join();
								mThread = null;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
				// only when mNeedTest is empty and no failure is detected, the test result is ok
				if (mNeedTest.size() == 0 && !isFailDetected) {
					mTestSuccess.setEnabled(true);
					if(isAutoTest()){
						mTestSuccess.performClick();
					}
				}
			}
			else if (msg.what == 101) {
				if(!mTestSuccess.isEnabled()){
					mResultTextView.setTextColor(Color.RED);
					mResultTextView.setText(R.string.fingerprint_test_fail);
					if(isAutoTest()){
						mTestFail.performClick();
						finish();
					}
				}
			}
        }
    };

    private Thread mThread;
    /**
     * Reads the output on a worker thread, so blocking readLine calls never stall the UI.
     */
    class RamTestThread implements Runnable {
        @Override
        public void run() {
            BufferedReader br = null;
            InputStreamReader isr = null;
            try {
 				Log.i("ramtest_show", "out:" + (int)mTestRamSize);
				// Runs memtester on the chosen size in megabytes for one loop; the double is
				// truncated, so 25.5 becomes "25M".
				ProcessBuilder process =  new ProcessBuilder("memtester", (int)mTestRamSize + "M", "1");
                // Merges stderr into stdout, so error text also reaches the handler and can
                // trigger failure detection.
                process.redirectErrorStream(true);
                mTestProcess = process.start();
				mShowResultHandler.removeMessages(100);
				mShowResultHandler.removeMessages(101);
                isr = new InputStreamReader(mTestProcess.getInputStream());
                br = new BufferedReader(isr);
                String tmp = null;
                // Loops until the process closes its output, sending one message per line in
                // order.
                while ((tmp = br.readLine()) != null) {
					Log.i("ramtest_show","tmp:" + tmp);
					Message msg = new Message();
                    msg.what = 100;
                    msg.obj = tmp;
					mShowResultHandler.sendMessage(msg);
                }
				// wait for memtester to exit, then destroy the subprocess
				try{
					mTestProcess.waitFor();
					Log.i("ramtest_show","exit :" + mTestProcess.exitValue());
				}catch (Exception e){
					Log.i("ramtest_show","exit e1:" + e.getMessage());
				}
				mTestProcess.destroy();
            } catch (Exception e) {
				// wait for memtester to exit, then destroy the subprocess
				try{
					mTestProcess.waitFor();
					Log.i("ramtest_show","exception exit :" + mTestProcess.exitValue());
				}catch (Exception e2){
					Log.i("ramtest_show","exit e2:" + e2.getMessage());
				}
				if (mTestProcess != null) {
					mTestProcess.destroy();
				}
                Log.i("ramtest_show", "e:" + e.getMessage());
                e.printStackTrace();
				// The UI thread receives message 101 and shows the failure text unless the pass
				// button is already enabled.
				Message msg = new Message();// report the failure to the UI thread
                msg.what = 101;
				mShowResultHandler.sendMessage(msg);
            } finally {
                try {
                    if (br != null) {
                        br.close();
                    }
                    if (isr != null) {
                        isr.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mStartStopButton) {
            if(isFinish){
                isFinish = false;
    		}
			Log.i("ramtest_show", "start/stop:" + mStartStop);
            updateTimer();
            // Flips after updateTimer and before updating the button, so the text and colour show
            // the new state.
            mStartStop = !mStartStop;
			mStartStopButton.setText(mStartStop ? R.string.btn_text_start : R.string.btn_text_stop);
			mStartStopButton.setBackgroundColor(mStartStop ? Color.GRAY : Color.RED);
            // Stopping kills memtester, which ends the reader loop, so the join below can return.
            if (mStartStop ){
                if (mThread != null) {
                    try {
						if (mTestProcess != null) {
							mTestProcess.destroy();
						}
						if (mTestSuccess.isEnabled()) {// test already passed, show the success colour
							mResultTextView.setTextColor(Color.GREEN);
						}else{
							mResultTextView.setTextColor(Color.RED);
						}
						mResultTextView.setText(R.string.btn_text_stop);
						mThread.join();
						mThread = null;
                    } catch (Exception e) {
                    }
                }
            } else {
				if (mThread == null) {
					// A size of zero or below passes the test at once without starting memtester.
					if (mTestRamSize > 0) {
						mResultTextView.setTextColor(Color.GREEN);
					} else {
						// no memory available to test, let the test pass
						mTestSuccess.setEnabled(true);
						if(isAutoTest()){
							mTestSuccess.performClick();
						}
						return;
					}
					// Resets failure state and reloads the expected items, so each run is judged
					// only on its own output.
					isFailDetected = false;
					initData();
					mResultTextView.setText("");
					mThread = new Thread(mRamTestThread);
					mThread.start();
				}
             }
        }
    }

}
