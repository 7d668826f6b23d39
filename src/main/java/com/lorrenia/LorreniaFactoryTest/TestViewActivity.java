/*
 * Runs the gyroscope factory check, in one of two modes chosen by the launching intent's action.
 * For `"new.test.from.pcba"`, it tracks per-axis min and max over all samples and passes when the
 * length of the (x, y, z) range vector exceeds `mNeed`, a threshold the user can change in an edit
 * box. Otherwise each axis must reach at least 1.9 rad/s in the positive direction at some point.
 * Every sample is also drawn in the `DrawView`, scaled by 100 using absolute values. A pass
 * vibrates, enables the inherited success button and calls `exitanimation`. The reach flags and
 * `inTest` are static, so all instances share them.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class TestViewActivity extends LorreniaFactoryTestItemActivity implements SensorEventListener, TextView.OnEditorActionListener {
    private String mTestItemAction;
    private SensorManager sensorManager;
    private Sensor sensor;
    /**
     * Static, so these outlive the activity instance. `onPause` and a successful pass clear the
     * three reach flags.
     */
    private static boolean reachX = false;
    private static boolean reachY = false;
    private static boolean reachZ = false;
    private static boolean inTest = false;
    private LinearLayout mlayout;
    /**
     * These public fields hide the inherited buttons of the same name. The code finds and enables
     * the buttons through `super.mTestSuccess`/`super.mTestFail`.
     */
    public Button mTestSuccess;
    public Button mTestFail;

    private DrawView mView;
    private ImageView mCalibrateImageView;
    private FrameLayout mCalibrateLayout;
    private Button manimationButton;
    private AnimationDrawable mAnimationDrawable;
    private TextView textViewhint;
    private TextView textViewX;
    private TextView textViewY;
    private TextView textViewZ;
    private TextView hint;
    private EditText mEt;
    private TextView mTv;

    /**
     * Pass threshold in PCBA mode for the range-vector length, in rad/s. It can be replaced from
     * the edit box.
     */
    private double mNeed = 0.3;
    private int mSampleCount = 0;
    /**
     * Running extremes per axis. They are seeded by the first sample (`mSampleCount == 0`) and are
     * not reset by `onPause`.
     */
    private float x_max, x_min, y_max, y_min, z_max, z_min;


    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Done action updates the threshold; an empty box or a value that is not a number
        // keeps the old value.
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            if (TextUtils.isEmpty(mEt.getText().toString())) {
                Toast.makeText(this, "can not empty", Toast.LENGTH_SHORT).show();
            } else {
                try {
                    mNeed = Double.parseDouble(mEt.getText().toString());
                } catch (NumberFormatException e) {
                    Toast.makeText(this, "not a number", Toast.LENGTH_SHORT).show();
                }
            }
        }
        // Returning `false` lets the framework also apply its default handling of the action.
        return false;
    }


    public static interface sensorchangeListener {
        public void SensorchangeListener(float x, float y, float z);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTestItemAction = getIntent().getAction();

        setContentView(R.layout.activity_gyro_scope);

        mlayout = (LinearLayout) findViewById(R.id.root);
        mCalibrateLayout = (FrameLayout) findViewById(R.id.calibrate_layout);
        mEt = (EditText) findViewById(R.id.g_et_id);
        mTv = (TextView) findViewById(R.id.gyro_tv_id);
        loadView();
        mCalibrateImageView = (ImageView) findViewById(R.id.calibrate_animation);
        mAnimationDrawable = (AnimationDrawable) mCalibrateImageView.getDrawable();

        mView = (DrawView) findViewById(R.id.root1);
        hint = (TextView) findViewById(R.id.textView1);
        textViewX = (TextView) findViewById(R.id.textViewX);
        textViewY = (TextView) findViewById(R.id.textViewY);
        textViewZ = (TextView) findViewById(R.id.textViewZ);
        if ("new.test.from.pcba".equals(mTestItemAction)) {
            mlayout.setVisibility(View.GONE);
            mCalibrateLayout.setVisibility(View.INVISIBLE);
            // A phone keypad lets characters through that `Double.parseDouble` rejects;
            // `onEditorAction` catches those and shows "not a number".
            mEt.setInputType(InputType.TYPE_CLASS_PHONE);
            mEt.setOnEditorActionListener(TestViewActivity.this);
            // The hint shows the current threshold, e.g. `"0.3"`.
            mEt.setHint(mNeed + "");
            mTv.setVisibility(View.VISIBLE);
            textViewX.setVisibility(View.GONE);
            textViewY.setVisibility(View.GONE);
            textViewZ.setVisibility(View.GONE);
        }
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        hint.setText(R.string.Check);
        // Starts the test at once: it sets `inTest` and disables the success button until the axes
        // are reached.
        enteranimation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        } else {
            // This local shadows the `hint` field and refers to a different view, the bottom hint.
            TextView hint = (TextView) findViewById(R.id.button_bottom_hint);
            hint.setVisibility(View.VISIBLE);
            hint.setText(R.string.device_error_hw_not_available);
        }
        Log.i("LiuYIGyro", "registerListener");
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (sensor != null) {
            sensorManager.unregisterListener(this);
        }
        Log.i("LiuYIGyro", "unregisterListener");
        reachX = false;
        reachY = false;
        reachZ = false;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        Log.i("liuyi", "endX" + mView.endX);
        // Absolute values ×100 feed the drawing, so 0.5 rad/s in either direction draws as 50.
        mView.update(Math.abs(sensorEvent.values[0]) * 100, Math.abs(sensorEvent.values[1]) * 100,
                Math.abs(sensorEvent.values[2]) * 100);


        float x = sensorEvent.values[0];
        float y = sensorEvent.values[1];
        float z = sensorEvent.values[2];
        textViewX.setTextColor(Color.RED);
        textViewY.setTextColor(Color.BLUE);
        textViewZ.setTextColor(Color.YELLOW);
        textViewX.setText("X axis reading:\n " + x);
        textViewY.setText("Y axis reading: \n" + y);
        textViewZ.setText("Z axis reading: \n" + z);
        if ("new.test.from.pcba".equals(mTestItemAction)) {
            if (mSampleCount == 0) {
                x_max = x_min = x;
                y_max = y_min = y;
                z_max = z_min = z;
            } else {
                x_max = x_max < x ? x : x_max;
                x_min = x_min > x ? x : x_min;
                y_max = y_max < y ? y : y_max;
                y_min = y_min > y ? y : y_min;
                z_max = z_max < z ? z : z_max;
                z_min = z_min > z ? z : z_min;
            }

            // Euclidean length of the per-axis ranges. For example, x over −0.1..0.2 (0.3), y over
            // 0..0.1 (0.1) and z constant give sqrt(0.09 + 0.01 + 0) ≈ 0.316, which exceeds the
            // default 0.3 and sets all three flags.
            double result = Math.sqrt(((x_max - x_min) * (x_max - x_min)) + ((y_max - y_min) * (y_max - y_min)) + ((z_max - z_min) * (z_max - z_min)));
            Log.i("taoqiong_y", "result:" + result);
            mTv.setText(getString(R.string.gravity_three_change_sum) + result + "\n" + getString(R.string.hint_gravity_change_pcba, mNeed + ""));
            if (result > mNeed) {
                reachX = true;
                reachY = true;
                reachZ = true;
            }
            mSampleCount++;
        } else {
            // Only positive rotation counts here; a reading of −2.5 never sets a flag.
            if (x >= 1.9) {
                reachX = true;
            }
            if (y >= 1.9) {
                reachY = true;
            }
            if (z >= 1.9) {
                reachZ = true;
            }
        }
        // `inTest` makes the pass fire once per `enteranimation`, since `exitanimation` clears it.
        // Further samples then cannot vibrate again.
        if (reachX && reachY && reachZ && inTest == true) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(1000);
            super.mTestSuccess.setEnabled(true);
            exitanimation();
            reachX = false;
            reachY = false;
            reachZ = false;
        }
    }

    private void loadView() {
        // Assigns the inherited button fields, not the same-named fields declared in this class.
        super.mTestSuccess = (Button) findViewById(R.id.buttom_button_1);
        super.mTestSuccess.setEnabled(false);
        super.mTestFail = (Button) findViewById(R.id.buttom_button_2);
    }

    private sensorchangeListener mListener;

    /**
     * Stores the callback in `mListener`; any earlier listener is replaced.
     */
    public void setListener(sensorchangeListener listener) {
        this.mListener = listener;
    }

    public void enteranimation() {
        // In PCBA mode the calibration layout stays invisible, as set in `onCreate`. The animation
        // still runs.
        if (!"new.test.from.pcba".equals(mTestItemAction)) {
            mCalibrateLayout.setVisibility(View.VISIBLE);
        }
        mAnimationDrawable.start();
        inTest = true;
        super.mTestSuccess.setEnabled(false);
    }

    public void exitanimation() {
        inTest = false;
        hint.setText(R.string.Gyrofinish);
    }
    @Override
    public void onBackPressed() {
        // Stops the frame animation before the activity finishes.
        mAnimationDrawable.stop();
        super.onBackPressed();
    }
}
