/*
 * Checks the ambient light sensor by requiring readings both below a lower and above an upper lux
 * limit before the success button is enabled. The limits come from a system property, with 30 and
 * 100 as defaults. Readings start counting only 500 ms after each resume, and the listener is
 * registered and unregistered with the activity's resume and pause.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemProperties;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

public class LightManager extends LorreniaFactoryTestItemActivity implements
        SensorEventListener {
    private Sensor mLightSensor = null;
    private SensorManager mSensorManager = null;
    private TextView mValueX = null;
    private TextView mTip = null;
    private float minValue = 30;
    private float maxValue = 100;
    /**
     * Set once the reading has gone below minValue or above maxValue; nothing resets them, so
     * progress survives a pause and resume.
     */
    private boolean minVerify=false,maxVerify=false;
    private boolean isStarted=false;
    private Handler mHandler=new Handler();
    /**
     * Flips isStarted after the delay posted in onResume, so readings arriving right after
     * registration are ignored.
     */
    private Runnable mRunnable=new Runnable() {
        @Override
        public void run() {
            isStarted = true;
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.light_sensor));
        
        setContentView(R.layout.test_light);
        
        try {
            // Expects "min,max", e.g. "20,200" gives minValue 20 and maxValue 200; a missing
            // second field or a non-numeric value throws, and the catch restores 30 and 100.
            String[] valueStr = SystemProperties.get("ro.lorrenia.light_limit","30,100").split(",");
            minValue = Float.valueOf(valueStr[0]);
            maxValue = Float.valueOf(valueStr[1]);
        } catch (Exception e) {
            minValue = 30;
            maxValue = 100;
        }
        
        Log.i("light_limit","minValue:"+minValue+",maxValue:"+maxValue);
        
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mLightSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        
        mValueX = (TextView) findViewById(R.id.mTextView_2);
        
        mTestSuccess = (Button) findViewById(R.id.buttom_button_1);
        mTestFail = (Button) findViewById(R.id.buttom_button_2);
        mTip = (TextView) findViewById(R.id.mTextView_tip);
        mTip.setText(getString(R.string.tips_light,""+minValue,""+maxValue));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Disabled on each resume; if both limits were already reached, the first accepted reading
        // re-enables it.
        mTestSuccess.setEnabled(false);
        mHandler.postDelayed(mRunnable, 500);
        mSensorManager.registerListener(this, mLightSensor,
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mHandler.removeCallbacks(mRunnable);
        // Reset so the 500 ms settle delay applies again on the next resume.
        isStarted = false;
        mSensorManager.unregisterListener(this, mLightSensor);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (!isStarted) return;
        float[] values = event.values;
        String value = getResources().getString(R.string.value);
        // For a light sensor the first value is the illuminance in lux.
        float lux = values[0];
        mValueX.setText(value + lux);
        
        if (lux < minValue) minVerify=true;
        if (lux > maxValue) maxVerify=true;
        // Both limits can be reached in either order, e.g. covering the sensor to go below 30 and
        // then shining a light to exceed 100.
        if (minVerify && maxVerify && !mTestSuccess.isEnabled()) mTestSuccess.setEnabled(true);
    }
}
