/*
 * A strict form of the barometer test. The pass button is enabled only while the latest reading
 * lies within a standard value ± bias and the spread between the highest and lowest readings lies
 * within a range value ± bias. All four limits are read from resources in onCreate and shown on
 * screen with their computed bounds. Each sensor event updates the running max and min, recolours
 * the value and spread, shows the derived height, and re-evaluates the pass button. Registration
 * is gated on the sensor and the device node, as in onResume and onPause.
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

public class TestAirPressureSensorStrict extends LorreniaFactoryTestItemActivity {

    private File mFile;
    private float mHeight;
    private TextView mHeightText;
    private float mPressure;
    private TextView mPressureText;
    private TextView mPressureRangeText;
    private TextView mPressureMaxText;
    private TextView mPressureMinText;
    private TextView mPressureRangeToleranceText;
    private TextView mPressureReferValueText;
    private float mRange;
    private SensorManager mSensorManager;
    private Sensor mAirPressureSensor = null;

    private float PRESSURE_STANDARD_VALUE = 0.0F;
    private int PRESSURE_STANDARD_VALUE_BIAS = 0;
    private float mPressureMax = 0;
    /**
     * The minimum starts high and the maximum starts at 0, so the first reading sets both. The
     * spread is then 0 until a second, different reading arrives.
     */
    private float mPressureMin = 9999.9F;
    private int PRESSURE_RANGE_VALUE = 0;
    private int PRESSURE_RANGE_VALUE_BIAS = 0;
    private float PRESSURE_ACCEPT_VALUE_MAX = 0.0F;
    private float PRESSURE_ACCEPT_VALUE_MIN = 0.0F;
    private float PRESSURE_RANGE_ACCEPT_MAX = 0.0F;
    private float PRESSURE_RANGE_ACCEPT_MIN = 0.0F;
    private boolean mIsValueAcceptable = false;
    private boolean mIsRangeAcceptable = false;

    private SensorEventListener mPressureListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            mPressure = event.values[0];
            mPressureText.setText(String.valueOf(mPressure));
            // Both bounds are inclusive. With a standard of 1013.0 and a bias of 5, readings from
            // 1008.0 to 1018.0 are accepted, so 1010.2 passes and 1020.0 turns red.
            mIsValueAcceptable = mPressure >= PRESSURE_ACCEPT_VALUE_MIN
                    && mPressure <= PRESSURE_ACCEPT_VALUE_MAX;
            mPressureText.setTextColor(mIsValueAcceptable ? getColor(R.color.info_text_color)
                    : getColor(R.color.warning_red));
            if (mPressure > mPressureMax) {
                mPressureMax = mPressure;
                mPressureMaxText.setText(String.valueOf(mPressureMax));
            }
            if (mPressure < mPressureMin) {
                mPressureMin = mPressure;
                mPressureMinText.setText(String.valueOf(mPressureMin));
            }
            // Max and min are never reset, not even in onPause. The spread therefore covers every
            // reading since creation, across pause and resume.
            mRange = mPressureMax - mPressureMin;
            // A spread of 0 leaves the text unchanged, but the colour below is still applied to
            // it.
            if (mRange > 0) {
                mPressureRangeText.setText(String.valueOf(mRange));
            }
            // If the lower bound is 0 or below (for example a range of 0 with a bias of 2, giving
            // -2 to 2), one steady reading is enough. With a range of 3 and a bias of 1, the
            // readings must spread by 2 to 4 in the sensor's units (hPa for TYPE_PRESSURE) before
            // the pass button can enable. A spread above the maximum cannot shrink again, because
            // max and min only widen.
            mIsRangeAcceptable = mRange >= PRESSURE_RANGE_ACCEPT_MIN
                    && mRange <= PRESSURE_RANGE_ACCEPT_MAX;
            mPressureRangeText.setTextColor(mIsRangeAcceptable ? getColor(R.color.info_text_color)
                    : getColor(R.color.warning_red));
            mHeight = (float) ((1013.25 - mPressure) * 9.0);
            mHeightText.setText(String.valueOf(mHeight));
            // This is re-evaluated on every event, so a later reading outside the limits disables
            // the pass button again.
            mTestSuccess.setEnabled(mIsValueAcceptable && mIsRangeAcceptable ? true : false);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.air_pressure_sensor);
        setContentView(R.layout.air_pressure_strict_test);
        mPressureText = (TextView) findViewById(R.id.pressure);
        mHeightText = (TextView) findViewById(R.id.height);
        PRESSURE_STANDARD_VALUE = getResources().getFloat(R.dimen.config_air_pressure_standard_value);
        PRESSURE_STANDARD_VALUE_BIAS = getResources().getInteger(R.integer.config_air_pressure_standard_value_bias);
        // The integer bias is widened to float, so the bounds keep the fractional part of the
        // standard value.
        PRESSURE_ACCEPT_VALUE_MAX = PRESSURE_STANDARD_VALUE + PRESSURE_STANDARD_VALUE_BIAS;
        PRESSURE_ACCEPT_VALUE_MIN = PRESSURE_STANDARD_VALUE - PRESSURE_STANDARD_VALUE_BIAS;
        mPressureReferValueText = (TextView) findViewById(R.id.pressure_tolerance);
        mPressureReferValueText.setText(PRESSURE_STANDARD_VALUE + "  ±  " + PRESSURE_STANDARD_VALUE_BIAS
                + "\n(" + PRESSURE_ACCEPT_VALUE_MIN + " ~ " + PRESSURE_ACCEPT_VALUE_MAX + ")");
        mPressureMaxText = (TextView) findViewById(R.id.pressure_max);
        mPressureMinText = (TextView) findViewById(R.id.pressure_min);
        mPressureRangeText = (TextView) findViewById(R.id.pressure_range);
        PRESSURE_RANGE_VALUE = getResources().getInteger(R.integer.config_air_pressure_range);
        PRESSURE_RANGE_VALUE_BIAS = getResources().getInteger(R.integer.config_air_pressure_range_bias);
        // The range bounds are computed in integer arithmetic and then stored as floats.
        PRESSURE_RANGE_ACCEPT_MAX = PRESSURE_RANGE_VALUE + PRESSURE_RANGE_VALUE_BIAS;
        PRESSURE_RANGE_ACCEPT_MIN = PRESSURE_RANGE_VALUE - PRESSURE_RANGE_VALUE_BIAS;
        mPressureRangeToleranceText = (TextView) findViewById(R.id.pressure_range_tolerance);
        mPressureRangeToleranceText.setText(PRESSURE_RANGE_VALUE + "  ±  "
                + PRESSURE_RANGE_VALUE_BIAS + "\n(" + PRESSURE_RANGE_ACCEPT_MIN + " ~ "
                + PRESSURE_RANGE_ACCEPT_MAX + ")");
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mAirPressureSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        mTestSuccess = (Button) findViewById(R.id.buttom_button_1);
        mTestSuccess.setEnabled(false);
        mTestFail = (Button) findViewById(R.id.buttom_button_2);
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
        // The device node is checked again on every resume. A node that is missing at creation
        // still shows the hint, and the pass button stays disabled.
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
