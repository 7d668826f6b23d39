/*
 * Checks a heart-rate sensor by listening to it while the screen is visible, and enables the
 * success button once a reading lies strictly between 40 and 120. onCreate snapshots the shared
 * sensor-values record and looks up the default heart-rate sensor. onResume registers this
 * activity as the listener, and onPause unregisters it and restores the snapshot. mHeartRateFlag
 * keeps registration and unregistration paired across repeated resumes and pauses.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

public class TestHeartSensor  extends LorreniaFactoryTestItemActivity implements SensorEventListener {
    private Context mContext = null;
    private TextView mCurrentValue = null;
    private SensorValuesRecord mSensorValuesRecord = null;

    private SensorManager mSensorManager = null;
    private Sensor mHeartRate = null;
    private SensorEventListener mHeartRateEventListener;

    /**
     * True exactly while the listener is registered.
     */
    private boolean mHeartRateFlag = false;
    private boolean mHaveHeartRateSensor = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.test_heartsensor_title);
        setContentView(R.layout.heart_sensor_test);

        mSensorValuesRecord = SensorValuesRecord.getInstance();
        // The snapshot taken here is put back in onPause.
        mSensorValuesRecord.saveSensorValues();

        mTestSuccess = (Button)findViewById(R.id.buttom_button_1);
        mTestSuccess.setEnabled(false);
        mTestFail = (Button)findViewById(R.id.buttom_button_2);
        mCurrentValue = (TextView)findViewById(R.id.heartsensor_current_id);

        mHeartRateEventListener = this;
        HeartRateSensorInit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        StartHeartRateTest();
    }

    @Override
    protected void onPause() {
        super.onPause();
        StopHeartRateTest();

        if (mSensorValuesRecord != null) {
            mSensorValuesRecord.restoreSensorValues();
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void HeartRateSensorInit() {
        mContext = this;
        try {
            // Any exception during lookup leaves the sensor absent. Start and Stop then do
            // nothing, and the success button stays disabled.
            mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
            mHeartRate = mSensorManager.getDefaultSensor(Sensor.TYPE_HEART_RATE);

            if (mHeartRate != null) {
                mHaveHeartRateSensor = true;
            }
        }
        catch (Exception e) {
            mHaveHeartRateSensor = false;
            Log.e("factory0111", "<HeartRateSensorInit>, Get heart sensor error ! E=" + e.toString());
        }
    }

    private void StartHeartRateTest() {
        // The flag check stops a second resume from registering twice.
        if (mSensorManager != null && mHeartRate != null && mHeartRateFlag == false) {
            mHeartRateFlag = true;
            // Readings arrive at the UI-rate delay, on the main thread.
            mSensorManager.registerListener(mHeartRateEventListener, mHeartRate, SensorManager.SENSOR_DELAY_UI);
        }
    }

    private void StopHeartRateTest() {
        if (mSensorManager != null && mHeartRate != null && mHeartRateFlag == true) {
            mHeartRateFlag = false;
            mSensorManager.unregisterListener(mHeartRateEventListener);
        }
    }

    private void RecordHeartRate(int value) {
        String str = getResources().getString(R.string.str_heart_current_value);
        String strSuccess = getResources().getString(R.string.success);

        mCurrentValue.setText(str + String.valueOf(value));

        // The bounds are exclusive, so 41 through 119 pass while 40 and 120 do not. Once enabled,
        // the button stays enabled even if later readings leave the range.
        if (value > 40 && value < 120) {
            // (char)10 is a newline, so the pass word appears on its own line.
            mCurrentValue.setText(str + String.valueOf(value) + (char)10 + strSuccess);
            mTestSuccess.setEnabled(true);
        }

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // values[0] is beats per minute; the cast truncates, so 72.9 becomes 72.
        int value = (int)event.values[0];

        RecordHeartRate(value);

    }

    /**
     * Accuracy changes are ignored; only values matter.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
