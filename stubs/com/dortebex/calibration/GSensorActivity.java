/*
 * Stand-in for the G-sensor calibration screen of the calibration app (com.dortebex.calibration),
 * another program on the phone, which GravityCalibration hosts through LocalActivityManager. The
 * real screen calibrates and then broadcasts lorrenia.intent.action.gsensor_calibrate_ok; here the
 * run sends that broadcast. It only shows what it stands in for and whether it came as a factory
 * run (extra is_factory).
 */
package com.dortebex.calibration;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class GSensorActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("G-sensor calibration (stand-in), is_factory="
                + getIntent().getBooleanExtra("is_factory", false));
        setContentView(text);
    }
}
