/*
 * Runs a repeated sleep/wake cycle on the device. The start button puts the screen to sleep, an
 * RTC_WAKEUP alarm fires after the sleep delay, the broadcast receiver wakes the screen, and after
 * the wake delay the handler starts the next cycle. Sleep and wake delays (seconds) and the cycle
 * count come from the three text fields, falling back to integer resources when a field is empty.
 * mCount is shared by the cycle logic and the hint text: finite mode stops once it reaches the
 * cycle count, while infinite mode runs until onDestroy removes the pending messages and alarm.
 * The first wakeup enables the success button.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Calendar;

public class SleepWakeupTestActivity extends LorreniaFactoryTestItemActivity implements View.OnClickListener ,TextWatcher
{
	private String TAG = "SleepWakeupTestActivity";
	/**
	 * Number of sleeps started in the current run; it is incremented right after each systemSleep
	 * and reset to 0 when a finite run completes or the activity is destroyed.
	 */
	private int mCount = 0;
	private EditText mSleep;
	private EditText mWakeup;
	private EditText mCycle;
	private Button mStart;
	private RadioButton mInfiniteCycle;
	private RadioButton mFiniteCycle;
	private int mDefaultSleep;
	private int mDefaultWakeup;
	private int mDefaultCycle;
	private Calendar mCalendar;
	private AlarmManager alarmManager;
	/**
	 * Kept so that setWakeupAlarm can cancel the previous alarm and onDestroy can cancel the last
	 * one; it is null until the first sleep.
	 */
	private PendingIntent pi;
	private PowerManager.WakeLock wakeLock;
	private PowerManager pm;
	/*PowerManager.WakeLock 成员函数
	 * acquire() 请求WakeLock
	 * release();释放WakeLock
	 * isHeld; 返回WakeLock的状态
	 * setReferenceCounted(boolean value);用于设定WakeLock是否为引用计数型，这一般用于进行资源共享的应用中。
	 * 
	 * 重点关注 acquire(long timeout) 参数timeout单位是毫秒。设置请求WakeLock的超时时间，如果在timeout毫秒以内没有release(), 
	 * 则WakeLock会进行呼叫一次release()操作进行释放
	 * */
	private KeyguardManager mkeyguardManager;
	private KeyguardManager.KeyguardLock mkeyguardLock;
	private TextView mHint;

	
	
	
	/**
	 * Registered in onCreate; only the wakeup action continues the cycle, by calling systemWakeup
	 * on the main thread.
	 */
	private BroadcastReceiver wakeUpReceiver = new BroadcastReceiver(){

			@Override
			public void onReceive(Context context, Intent intent) {
				if("com.action.wakeupalarm".equals(intent.getAction())) {//判断接收到的意图是不是我们自己定义的那个
					Log.i("taoqiong_sleep","wakeup aciton");
					systemWakeup();
				}
			}
	};
	
	
	private final int SYSTEM_SLEEP = 100;
	private final int SYSTEM_WAKEUP = 101;
	/**
	 * Main-thread driver of the loop: SYSTEM_WAKEUP, posted by systemWakeup after the wake delay,
	 * runs startTest to begin the next sleep.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {	
			if(msg.what == SYSTEM_SLEEP) {
				systemWakeup();
			} else if(msg.what == SYSTEM_WAKEUP) {
				startTest();
			}
			
		}
		
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.test_sleep_wakeup);
		setContentView(R.layout.sleep_wakeup_test); 
		
		mTestSuccess = (Button)findViewById(R.id.buttom_button_1);
		mTestSuccess.setEnabled(false);
		
		mTestFail = (Button)findViewById(R.id.buttom_button_2);
	
		mHint = (TextView)findViewById(R.id.button_bottom_hint);
		mHint.setVisibility(View.VISIBLE);
		mHint.setText(R.string.test_no_touch);
		
		mDefaultSleep = getResources().getInteger(
				R.integer.default_sleep_time);
		mDefaultWakeup = getResources().getInteger(R.integer.default_wakeup_time);
		
		mDefaultCycle = getResources().getInteger(R.integer.default_cycle_time);
		
		Log.i("taoqiong_sleep","mDefaultSleep:"+mDefaultSleep+",mDefaultWakeup:"+mDefaultWakeup
				+",mDefaultCycle:"+mDefaultCycle);
		
		mStart = (Button)findViewById(R.id.start_stop_btn);		
		mStart.setOnClickListener(this);
		
		mSleep = (EditText)findViewById(R.id.sleep_et);
		mWakeup = (EditText)findViewById(R.id.wakeup_et);
		mCycle = (EditText) findViewById(R.id.cycle_et);
		
		mSleep.addTextChangedListener(this);
		mWakeup.addTextChangedListener(this);
		mCycle.addTextChangedListener(this);

	
		
		mSleep.setHint(getString(R.string.test_sleep_defalut_hint,""+mDefaultSleep));
		mWakeup.setHint(getString(R.string.test_wakeup_defalut_hint,""+mDefaultWakeup));
		mCycle.setHint(getString(R.string.test_cycle_defalut_hint,""+mDefaultCycle));

		mInfiniteCycle = (RadioButton) findViewById(R.id.infinite_cycle_rb);
		mFiniteCycle = (RadioButton) findViewById(R.id.finite_cycle_rb);
		
		mInfiniteCycle.setChecked(false);
		mFiniteCycle.setChecked(true);
		mInfiniteCycle.setOnClickListener(this);
		mFiniteCycle.setOnClickListener(this);
		
		mInfiniteCycle.setChecked(false);
		mFiniteCycle.setChecked(true);

		// The keyguard is disabled so the test screen shows on each wake without the lock screen;
		// onDestroy re-enables it, so the two calls must stay paired.
		mkeyguardManager = (KeyguardManager) getSystemService(
				   KEYGUARD_SERVICE);
		mkeyguardLock = mkeyguardManager.newKeyguardLock(getLocalClassName());
		mkeyguardLock.disableKeyguard();	
		
		pm = (PowerManager) getSystemService(  
 	            Context.POWER_SERVICE);  
		
		// ACQUIRE_CAUSES_WAKEUP makes each acquire in systemWakeup turn the screen on, which is
		// how the device comes back after the alarm.
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP,TAG);//新建一个WakeLock对象，需要android.permission.WAKE_LOCK权限
		
		alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);

		// The receiver must be registered before the first sleep, or the alarm broadcast would end
		// no cycle; onDestroy unregisters it.
		IntentFilter localIntentFilter = new IntentFilter();
		localIntentFilter.addAction("com.action.wakeupalarm");
		registerReceiver(wakeUpReceiver,localIntentFilter);
		
		// In auto test with smart support, the start button is clicked 800 ms after creation, so
		// the run starts with default or typed values and no user input.
		if(isAutoTest() && LorreniaFactoryTest.smartSupported) {
			new Handler().postDelayed(new Runnable(){

				@Override
				public void run() {
					mStart.performClick();
				}
				
			}, 800);
			
		}
		
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
	}
	
	
	/**
	 * Turns the screen off at once, then arms the alarm that ends this sleep; that alarm is what
	 * leads to systemWakeup, so the two steps belong together.
	 */
	private void systemSleep(){
		if(pm!=null) {
			pm.goToSleep(SystemClock.uptimeMillis());
		}
		
		setWakeupAlarm();
	}
	
	private void systemWakeup() {
		// Any pending SYSTEM_WAKEUP is dropped first, so a repeated broadcast cannot queue two
		// startTest calls for one cycle.
		mHandler.removeMessages(SYSTEM_WAKEUP);
		Message msg = new Message();
		msg.what = SYSTEM_WAKEUP;
		int wakeupTime;
		if(TextUtils.isEmpty(mWakeup.getText().toString())) {
			wakeupTime = mDefaultWakeup;
		} else {
			wakeupTime = Integer.parseInt(mWakeup.getText().toString());
		}
		Log.i("taoqiong_sleep","wakeupTime:"+mWakeup.getText().toString()+",wakeupTime:"+wakeupTime);
		// The delay is in milliseconds: a wake value of 10 schedules the next startTest 10000 ms
		// after this wakeup.
		mHandler.sendMessageDelayed(msg, wakeupTime * 1000);
		if(wakeLock != null) {
			Log.i("taoqiong_sleep","wakeup");
			wakeLock.acquire(100);
			// Only the first completed wakeup changes the success button; in auto test it is
			// clicked at once, reporting a pass after one sleep/wake cycle.
			if(!mTestSuccess.isEnabled()) {
				mTestSuccess.setEnabled(true);
				if(isAutoTest()) {
					mTestSuccess.performClick();
				}
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i("taoqiong_sleep","ondestroy");
		if(wakeLock != null) {
			wakeLock.acquire();
			wakeLock.release();
			wakeLock = null;
		}
		// Pending messages and the alarm are removed so that no startTest or systemWakeup runs
		// after the activity is gone.
		mHandler.removeMessages(SYSTEM_SLEEP);
		mHandler.removeMessages(SYSTEM_WAKEUP);
		if(pi != null) {
			alarmManager.cancel(pi);
		}
		unregisterReceiver(wakeUpReceiver);
		mCount = 0;
		mkeyguardLock.reenableKeyguard();
	}
	
	/**
	 * Locks or unlocks all inputs together so that values cannot change while a run is in
	 * progress.
	 */
	private void setViewEnable(boolean t){
		mStart.setEnabled(t);
		mSleep.setEnabled(t);
		mWakeup.setEnabled(t);
		mCycle.setEnabled(t);
		mInfiniteCycle.setEnabled(t);
		mFiniteCycle.setEnabled(t);
	}
	
	@Override
	public void onClick(View v) {
		if(v == mStart) {
			startTest();
		} else if(v == mFiniteCycle) {
			Log.i("taoqiong_sleep","mFiniteCycle");
			// Both radio states are set by hand so that exactly one is checked; the cycle field is
			// shown only in finite mode, because infinite mode ignores it.
			mInfiniteCycle.setChecked(false);
			mFiniteCycle.setChecked(true);
			mCycle.setVisibility(View.VISIBLE);
		} else if(v == mInfiniteCycle) {
			Log.i("taoqiong_sleep","mInfiniteCycle");
			mInfiniteCycle.setChecked(true);
			mFiniteCycle.setChecked(false);
			mCycle.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Called for the first cycle by the start button and for each later cycle by the SYSTEM_WAKEUP
	 * message. Finite mode with a count of 3: sleeps start at mCount 0, 1 and 2, leaving mCount at
	 * 3, so the fourth call sees 3 >= 3, resets the count and hint, and unlocks the inputs instead
	 * of sleeping.
	 */
	private void startTest(){
		if(mInfiniteCycle.isChecked()) {
			// mStart is enabled only before the first sleep, so the inputs are locked once per
			// run.
			if(mStart.isEnabled()) {
				setViewEnable(false);
			}
			systemSleep();
			mCount++;
			mHint.setText(getString(R.string.testing_cycle_times, "" + mCount));
		} else if(mFiniteCycle.isChecked()) {
			int times;
			// The cycle count is re-read on every call; because the inputs are locked while
			// running, it stays the same for the whole run.
			if(TextUtils.isEmpty(mCycle.getText().toString())) {
				times = mDefaultCycle;
			} else {
				times = Integer.parseInt(mCycle.getText().toString());
			}
			if(mCount >= times) {
				mCount = 0;
				mHint.setText(R.string.test_no_touch);
				mHandler.removeMessages(SYSTEM_SLEEP);
				mHandler.removeMessages(SYSTEM_WAKEUP);
				if(!mStart.isEnabled()) {
					setViewEnable(true);
				}
			} else {
				if(mStart.isEnabled()) {
					setViewEnable(false);
				}
				systemSleep();
				mCount++;
				mHint.setText(getString(R.string.testing_cycle_times, "" + mCount));
			}
			Log.i("taoqiong_sleep","mCount:"+mCount+",times:"+times);
		}
	}
	
	/**
	 * FLAG_UPDATE_CURRENT with request code 0 returns the same PendingIntent each time, and the
	 * cancel before set replaces any earlier alarm, so at most one wakeup alarm is pending.
	 */
	private void setWakeupAlarm() {
		Intent intent = new Intent();
		intent.setAction("com.action.wakeupalarm");
		pi = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);//由意图转换为广播，然后由系统发布
		Log.i("taoqiong_sleep","getBroadcast");
		mCalendar = Calendar.getInstance();
		mCalendar.setTimeInMillis(System.currentTimeMillis());
		int sleepTime;
		if(TextUtils.isEmpty(mSleep.getText().toString())) {
			sleepTime = mDefaultSleep;
		}else {		
			sleepTime = Integer.parseInt(mSleep.getText().toString());
		}
		// The alarm time is wall-clock now plus the sleep value in seconds (a value of 5 gives now
		// + 5 s); RTC_WAKEUP lets it fire while the device sleeps.
		mCalendar.add(Calendar.SECOND, sleepTime);

		alarmManager.cancel(pi);
		alarmManager.set(AlarmManager.RTC_WAKEUP, mCalendar.getTimeInMillis(), pi);
	}


	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}


	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// String.matches needs the whole text to match, so only a field holding exactly "0" is
		// cleared, while "05" or "10" stay. Setting the text fires this listener again, this time
		// with the field already empty.
		if(mWakeup.getText().toString().matches("^0"))
		{
			mWakeup.setText("");
		}
		if(mSleep.getText().toString().matches("^0"))
		{
			mSleep.setText("");
		}
		if(mCycle.getText().toString().matches("^0"))
		{
			mCycle.setText("");
		}
	}


	@Override
	public void afterTextChanged(Editable s) {
		
	}
}
