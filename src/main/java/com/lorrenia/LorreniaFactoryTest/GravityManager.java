/*
 * A factory test screen for the accelerometer, with two modes chosen by the launching intent's
 * action. When the action is "new.test.from.pcba", it listens to raw accelerometer samples between
 * onResume and onPause and tracks each axis's minimum and maximum. It enables the pass button once
 * the combined length of those three ranges is above a threshold the tester can edit. In any other
 * mode, an orientation listener enables pass after the device has been held in each of four
 * directions. onPause clears the sample count so that each resume measures a fresh range, but
 * directions already seen stay counted across pause and resume.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class GravityManager extends LorreniaFactoryTestItemActivity implements
        TextView.OnEditorActionListener {
    private MyOrientationEventListener mOrientationEventListener = null;

    private ArrayList<String> mDirections = new ArrayList<String>();
    private ImageView mImage;
    private SensorManager mSensorManager = null;
    private Sensor mGravitySensor = null;
    private EditText mEt;
    private float x;
    private float y;
    private float z = 0.0f;
    /**
     * The pass threshold for the combined range, in the accelerometer's m/s² units. It also serves
     * as the edit field's hint and is replaced from onEditorAction.
     */
    private double mNeed = 2;
    /**
     * The number of samples since the last resume. Zero marks the next sample as the start of a
     * new min/max range.
     */
    private int mSampleCount = 0;
    private String mTestItemAction;
    private float x_max;
    private float x_min;
    private float y_max;
    private float y_min;
    private float z_max;
    private float z_min;

    private TextView mButtonBottomHint;

    private TextView mTv;
    private DecimalFormat df = new DecimalFormat("##.##");

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }

    /**
     * Registered only in the PCBA mode, from onResume, and removed in onPause.
     */
    SensorEventListener mAccelerometerListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent e) {
            // Ignores events from any sensor other than the default accelerometer looked up in
            // onCreate.
            if (e.sensor == mGravitySensor) {
                float x = e.values[SensorManager.DATA_X];
                float y = e.values[SensorManager.DATA_Y];
                float z = e.values[SensorManager.DATA_Z];

                // The first sample after resume starts a new min/max range
                if (mSampleCount == 0) {
                    x_max = x;
                    x_min = x;
                    y_max = y;
                    y_min = y;
                    z_max = z;
                    z_min = z;
                } else {
                    // The ranges only widen and never shrink until mSampleCount is reset to 0 in onPause.
                    if (x_max < x) {
                        x_max = x;
                    }
                    if (x_min > x) {
                        x_min = x;
                    }

                    if (y_max < y) {
                        y_max = y;
                    }
                    if (y_min > y) {
                        y_min = y;
                    }
                    if (z_max < z) {
                        z_max = z;
                    }
                    if (z_min > z) {
                        z_min = z;
                    }
                }
                Log.i("taoqiong_g", "getGravity x:" + x + ",y:" + y + ",z:" + z
                        + ",test:" + Math.sqrt(9) + ",edit:" + mEt.getText());

                // The Euclidean length of the per-axis ranges. For example, x from -1 to 1, y
                // fixed and z from 9 to 10 give sqrt(4 + 0 + 1) ≈ 2.24, shown as "2.24". That is
                // above the default threshold of 2.
                double spread = Math
                        .sqrt((x_max - x_min) * (x_max - x_min)
                                + (y_max - y_min) * (y_max - y_min)
                                + (z_max - z_min) * (z_max - z_min));
                String show = df.format(spread);
                mTv.setText(getString(R.string.gravity_three_change_sum) + show);
                // The hint is rebuilt on every sample, so a new threshold entered in the edit
                // field appears on the next sample.
                mButtonBottomHint.setText(getString(R.string.hint_gravity_change_pcba, "" + mNeed));
                // The comparison is strict, and nothing here disables the button again. Once a
                // spread passes the threshold, pass stays enabled even if the threshold is raised
                // later.
                if (spread > mNeed) {
                    mTestSuccess.setEnabled(true);
                }

                // Incremented after the range update, so only the very first sample after a reset
                // seeds the min/max values.
                mSampleCount++;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The action decides the mode for the whole life of the activity. onCreate, onResume and
        // onPause each compare against the same string.
        mTestItemAction = getIntent().getAction();
        Log.i("taoqiong_g", "mTestItemAction:" + mTestItemAction);
        setTitle(getString(R.string.gravity_sensor));
        setContentView(R.layout.test_gravity);
        mSensorManager = (SensorManager) this
                .getSystemService(Context.SENSOR_SERVICE);
        mGravitySensor = mSensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mTestSuccess = (Button) findViewById(R.id.buttom_button_1);
        mTestSuccess.setEnabled(false);
        mTestFail = (Button) findViewById(R.id.buttom_button_2);

        mButtonBottomHint = (TextView) findViewById(R.id.button_bottom_hint);
        mButtonBottomHint.setText(R.string.hint_gravity_change);
        mButtonBottomHint.setVisibility(View.VISIBLE);

        mTv = (TextView) findViewById(R.id.g_tv_id);
        mEt = (EditText) findViewById(R.id.g_et_id);
        mEt.setOnEditorActionListener(this);
        // Text that cannot be parsed as a double is rejected later, in onEditorAction.
        mEt.setInputType(InputType.TYPE_CLASS_PHONE);
        mEt.setHint(mNeed + "");
        mImage = (ImageView) findViewById(R.id.imageView1);
        mOrientationEventListener = new MyOrientationEventListener(GravityManager.this);
        mDirections.add("up");
        mDirections.add("down");
        mDirections.add("left");
        mDirections.add("right");
        // In PCBA mode the direction image is hidden and the numeric spread readout is shown
        // instead.
        if ("new.test.from.pcba".equals(mTestItemAction)) {
            mImage.setVisibility(View.GONE);
            mTv.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if ("new.test.from.pcba".equals(mTestItemAction)) {
            mSensorManager.registerListener(mAccelerometerListener, mGravitySensor,
                    SensorManager.SENSOR_DELAY_GAME);
        } else {
            // Only one of the two listeners is active at a time, matching the mode chosen in
            // onCreate.
            mOrientationEventListener.enable();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if ("new.test.from.pcba".equals(mTestItemAction)) {
            mSensorManager.unregisterListener(mAccelerometerListener);
        } else {
            mOrientationEventListener.disable();
        }
        // Setting this to zero makes the next sample after resume reseed all six min/max fields.
        mSampleCount = 0;
    }

    /**
     * Maps orientation angles to one of four directions, updates the image, and removes each
     * direction from mDirections the first time it is seen.
     */
    private class MyOrientationEventListener extends OrientationEventListener {

        public MyOrientationEventListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            Log.i("taoqiong_g", "orientation:" + orientation);
            String direction = "";
            // Angles within 10 degrees of 0 count as "up"; a device lying flat (unknown
            // orientation) records nothing.
            if (orientation <= 350 && orientation >= 10) {
                if (orientation > 80 && orientation < 100) {
                    mImage.setImageResource(R.drawable.gsensor_x_2);
                    direction = "right";
                } else if (orientation > 170 && orientation < 190) {
                    mImage.setImageResource(R.drawable.gsensor_y);
                    direction = "down";
                } else if (orientation > 260 && orientation < 280) {
                    mImage.setImageResource(R.drawable.gsensor_x);
                    direction = "left";
                }
            } else if (orientation != ORIENTATION_UNKNOWN) {
                mImage.setImageResource(R.drawable.gsensor_y_2);
                direction = "up";
            }

            Log.d("guotuo", "orientation = " + orientation
                    + ", direction = " + direction);

            // Each direction counts only once because it is removed on first sight. Pass is
            // enabled when all four have been removed.
            if (mDirections.contains(direction)) {
                mDirections.remove(direction);
                if (mDirections.size() == 0 && !mTestSuccess.isEnabled()) {
                    mTestSuccess.setEnabled(true);
                }
            }
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Done action counts. A value that is not a number keeps the old threshold.
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            Log.i("taoqiong_action", "action down");
            if (!TextUtils.isEmpty(mEt.getText().toString())) {
                try {
                    // The new threshold takes effect from the next accelerometer sample. The
                    // min/max range already collected is kept.
                    mNeed = (Double.parseDouble(mEt.getText().toString()));
                } catch (NumberFormatException e) {
                    Toast.makeText(this, "not a number", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, "can not empty", Toast.LENGTH_SHORT).show();
            }
        }
        // Returning false leaves the action unconsumed, so the editor's default handling of Done
        // still runs.
        return false;
    }


}
