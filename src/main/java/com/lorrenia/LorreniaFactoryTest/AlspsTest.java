/*
 * Runs a proximity/light-sensor calibration screen by embedding an external calibration activity
 * and hiding its own OK button. The success button stays disabled until that activity broadcasts a
 * calibrate-OK action. The broadcast is received only between onResume and onPause. On that
 * broadcast, a proximity listener is registered and counts sensor events; the fourth counted event
 * enables success. A retry broadcast disables success again, drops the listener, resets the count
 * and restores full brightness.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Hosts the calibration activity from com.dortebex.calibration inside this screen, then unlocks the
 * success button only after calibration reports OK and the proximity sensor has fired four more
 * times.
 */
public class AlspsTest extends LorreniaFactoryTestItemActivity implements SensorEventListener{
	private static final String TAG = "AlspsTest";

	/**
	 * Handles both the calibrate-OK and the retry broadcasts; it is registered in onResume and
	 * unregistered in onPause.
	 */
	private AlspsFinishReceiver mAlspsFinishReceiver = new AlspsFinishReceiver();
    private LinearLayout mAlspsParent;
    private View mAlspsView;
    private TextView mButtonBottomHint;

	/**
	 * Hosts the embedded calibration activity; each lifecycle callback here forwards to it so its
	 * state follows this screen.
	 */
	private LocalActivityManager mLocalActivityManager;
	/* sensor mgr */
	private SensorManager mSensorManager;
	private Sensor mProximitySensor = null;
	
    private AlertDialog mDialog;
    
    /**
     * Tracks whether this activity is registered for proximity events, so registration and
     * unregistration each happen at most once.
     */
    private boolean mRegisterSensorListener = false;
    /**
     * Counts proximity events from 0 to 3; the event that finds it at 3 resets it and enables
     * success.
     */
    private int mSensorChangeIndex = 0;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.calibration));
		setContentView(R.layout.alsps_layout);
		// The embedded activity cannot be started until dispatchCreate has run on this manager.
		mLocalActivityManager = new LocalActivityManager(this, false);
        mLocalActivityManager.dispatchCreate(savedInstanceState);
		mTestSuccess = (Button) findViewById(R.id.buttom_button_1);
		// Success stays locked until calibration has passed and the proximity sensor has been
		// exercised.
		mTestSuccess.setEnabled(false);
		mTestFail = (Button) findViewById(R.id.buttom_button_2);
		mButtonBottomHint = (TextView) findViewById(R.id.button_bottom_hint);
		mButtonBottomHint.setText(R.string.hint_alsps_calibration);
		mButtonBottomHint.setVisibility(View.VISIBLE);
		mAlspsParent = (LinearLayout) findViewById(R.id.als_ps);
		
		Intent intent = new Intent().setClassName("com.dortebex.calibration", "com.dortebex.calibration.AlspsActivity");
		// The embedded activity's whole window is placed inside the als_ps container under the id
		// "alsps".
		mAlspsView = mLocalActivityManager.startActivity("alsps", intent).getDecorView();
		mAlspsParent.addView(mAlspsView);
		
		/*hide the calibration icon/button begin*/
		Activity alspsActivity = mLocalActivityManager.getActivity("alsps");	
		// getIdentifier returns 0 when no such view id exists, so the hide step below runs only if
		// the id is found.
		int buttonOkId = alspsActivity.getResources().getIdentifier("calibrate_ok", "id", "com.dortebex.calibration");
		Log.i(TAG, "buttonOkId = " + buttonOkId);
		if (buttonOkId > 0) {
			View buttonOk = alspsActivity.findViewById(buttonOkId);
			buttonOk.setVisibility(View.GONE);
		}
		/*hide the calibration icon/button end*/
		mSensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
        mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
	}
	
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    	DisplayMetrics outMetrics = getResources().getDisplayMetrics();
    	// The embedded decor view does not follow the container's size by itself, so it is resized
    	// to the container height and the full screen width. It is resized only when the heights
    	// differ, which avoids resetting the layout on every focus change.
    	int alspsHeight = mAlspsParent.getHeight();
    	ViewGroup.LayoutParams lp = mAlspsView.getLayoutParams();
    	
    	Log.i(TAG, "alpsHeight = " + alspsHeight + "---lp.height = " + lp.height);
    	if (alspsHeight != lp.height) {
			lp.height = alspsHeight;
			lp.width = outMetrics.widthPixels;
			mAlspsView.setLayoutParams(lp);
    	}
    }
 
    @Override
    protected void onResume() {
    	super.onResume();
		mLocalActivityManager.dispatchResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction("lorrenia.intent.action.ALSPS_CALIBRATE_OK");
		filter.addAction("lorrenia.intent.action.ALSPS_RETRY_CALIBRATE");
		// Registered here and unregistered in onPause, so calibration results are only handled
		// while this screen is in front.
		registerReceiver(mAlspsFinishReceiver, filter);
    }

    @Override
    protected void onPause() {
    	super.onPause();
		mLocalActivityManager.dispatchPause(isFinishing());
		unregisterReceiver(mAlspsFinishReceiver);
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// The listener exists only after a calibrate-OK broadcast, so unregistering is skipped
    	// otherwise.
    	if (mRegisterSensorListener) {
    		mSensorManager.unregisterListener(this, mProximitySensor);
    	}    	
        // Passing true lets the embedded activity finish along with this one.
        mLocalActivityManager.dispatchDestroy(true);
    }
    
    private void showDialog() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.title_choice))
		.setPositiveButton(getString(R.string.button_item_succeed),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (mItem != null) {
							startActivity(mItem.testfinish("ok"));
						}
						finish();
					}
				})
		.setNegativeButton(getString(R.string.button_item_failure),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (mItem != null) {
							startActivity(mItem.testfinish("faile"));
						}
						finish();
					}
				});
		mDialog = builder.create();
		mDialog.show();
    }
    
    @Override
    public void onSensorChanged(SensorEvent event) {
        WindowManager.LayoutParams attributes = getWindow().getAttributes();

        // A zero proximity reading turns the window brightness to 0 and any other reading turns it
        // to 1, so covering the sensor visibly darkens the screen.
        if (event.values[0] ==0){
            attributes.screenBrightness = 0;
            getWindow().setAttributes(attributes);
        } else {
            attributes.screenBrightness = 1;
            getWindow().setAttributes(attributes);

        }
        
        // Events that arrive while the choice dialog is showing are not counted.
        if (mDialog != null && mDialog.isShowing()) {
        	return;
        }
        
		// Trace: events one to three raise the count to 1, 2 and 3. Event four finds 3, resets it
		// to 0 and enables success.
		if (mSensorChangeIndex < 3) {
			mSensorChangeIndex++;
		} else if (mSensorChangeIndex == 3) {
			mSensorChangeIndex = 0;
			if (!mTestSuccess.isEnabled()) {
				mTestSuccess.setEnabled(true);
			}
		}
    	Log.i(TAG, "onSensorChanged mSensorChangeIndex = " + mSensorChangeIndex);
    }
    
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        return;
    }
    
    private class AlspsFinishReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	Log.i(TAG, "AlspsFinishReceiver onReceive action = " + action);
        	if (action.equals("lorrenia.intent.action.ALSPS_CALIBRATE_OK")) {
        		// A repeated OK broadcast while already listening neither re-registers nor resets
        		// the count.
        		if (!mRegisterSensorListener) {
        			if (mSensorChangeIndex != 0) {
        				mSensorChangeIndex = 0;
        			}
	        		mSensorManager.registerListener(AlspsTest.this, mProximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
	        		mRegisterSensorListener = true;
        		}
        	} else if (action.equals("lorrenia.intent.action.ALSPS_RETRY_CALIBRATE")) {
        		// A retry sends the operator back to calibration, so the success button is locked
        		// again.
        		if (mTestSuccess.isEnabled()) {
        			mTestSuccess.setEnabled(false);
        		}
        		// The reset and brightness restore run only if listening had started, because
        		// brightness changes only come from sensor events.
        		if (mRegisterSensorListener) {
        			mSensorManager.unregisterListener(AlspsTest.this, mProximitySensor);
        			mRegisterSensorListener = false;
        			if (mSensorChangeIndex != 0) {
        				mSensorChangeIndex = 0;
        			}
        			WindowManager.LayoutParams attributes = getWindow().getAttributes();
                    if (attributes.screenBrightness != 1) {
                        attributes.screenBrightness = 1;
                        getWindow().setAttributes(attributes);
                    }
        		}
        	}       	
        }
    }
}
