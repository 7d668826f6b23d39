/*
 * Shows live readings from the default pressure sensor and a height derived from each reading, and
 * enables the pass button once the first reading arrives. onCreate looks up the sensor and checks
 * for a barometer device node. onResume and onPause register and unregister the listener only when
 * both exist. mTestSuccess and mTestFail are fields inherited from
 * LorreniaFactoryTestItemActivity.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;

public class TestAirPressureSensor extends LorreniaFactoryTestItemActivity {
    private File mFile;
    private float mHeight;
    private TextView mHeightText;
    private float mPressure;
    private TextView mPressureText;
    private SensorManager mSensorManager;
    private Sensor mAirPressureSensor = null;

    private SensorEventListener mPressureListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            mPressure = event.values[0];
            mPressureText.setText(getResources().getString(R.string.str_air_pressure) + mPressure);
            // The height is (1013.25 - pressure) * 9.0. For example, a reading of 1003.25 gives
            // 90.0. Readings above 1013.25 give a negative height.
            mHeight = (float) ((1013.25 - mPressure) * 9.0);
            mHeightText.setText(getResources().getString(R.string.str_height) + mHeight);
            // The pass button is enabled by the first event and never disabled again, so any
            // single reading is enough to pass.
            if (!mTestSuccess.isEnabled()) {
                mTestSuccess.setEnabled(true);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.air_pressure_sensor);
        setContentView(R.layout.air_pressure_test);
        mPressureText = (TextView) findViewById(R.id.pressure);
        mHeightText = (TextView) findViewById(R.id.height);
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mAirPressureSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        mTestSuccess = (Button) findViewById(R.id.buttom_button_1);
        mTestSuccess.setEnabled(false);
        mTestFail = (Button) findViewById(R.id.buttom_button_2);
        // If this node is missing, no listener is ever registered. The pass button then stays
        // disabled, and only the hint is shown.
        mFile = new File("dev/barometer");
        if (!mFile.exists()) {
            TextView hint = (TextView) findViewById(R.id.button_bottom_hint);
            hint.setVisibility(View.VISIBLE);
            hint.setText(R.string.device_error_hw_not_available);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause uses the same two checks, so every unregister matches a register done here.
        if (mFile.exists()) {
            if (mAirPressureSensor != null) {
                mSensorManager.registerListener(mPressureListener, mAirPressureSensor,
                        SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mFile.exists()) {
            if (mAirPressureSensor != null) {
                mSensorManager.unregisterListener(mPressureListener);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
