/*
 * Stand-in for the light/proximity (ALS/PS) calibration screen of the calibration app
 * (com.dortebex.calibration), another program on the phone, which AlspsTest hosts through
 * LocalActivityManager. The real screen calibrates and then broadcasts
 * lorrenia.intent.action.ALSPS_CALIBRATE_OK, or ALSPS_RETRY_CALIBRATE when it starts over; here
 * the run sends those broadcasts. It has no calibrate_ok button id, so the host hides nothing.
 */
package com.dortebex.calibration;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class AlspsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("ALS/PS calibration (stand-in)");
        setContentView(text);
    }
}
