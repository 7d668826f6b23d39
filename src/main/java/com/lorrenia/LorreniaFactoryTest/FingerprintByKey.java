/*
 * Keeps the pass button disabled until the sensor reports a touch, which can arrive on either of
 * two paths. onKeyDown catches a KEYCODE_F11 press sent to this window; the receiver, registered
 * only while the screen is resumed, takes an "action.key.test.mmi" broadcast whose key value is
 * F11 and whose device name is in FINGER_DEVICES. Both paths call onFingerKey, which enables pass
 * and shows the success text; no shown code disables it again.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

/**
 * Fingerprint test for sensors whose driver reports a touch as a key (KEYCODE_F11, 141), used
 * when ro.fingerprint.test is not "enroll". The key reaches the screen either directly or as the
 * vendor input layer's "action.key.test.mmi" broadcast, which names the fingerprint input device
 * (the same broadcast the command service checks). A touch on the sensor enables pass.
 */
public class FingerprintByKey extends LorreniaFactoryTestItemActivity {
    private static final String TAG = "FingerprintByKey";
    private static final String ACTION_KEY_TEST = "action.key.test.mmi";
    private static final String EXTRA_KEY_VALUE = "key.test.value.mmi";
    private static final String EXTRA_FINGER_DEVICE = "key.test.finger.mmi";
    /**
     * Matched by exact, case-sensitive equality.
     */
    private static final String[] FINGER_DEVICES = {
            "sunwave_btn",
            "sf-keys",
            "gf-keys",
            "madev",
    };

    private TextView mTextView;

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_KEY_TEST.equals(intent.getAction())) {
                // A missing key extra reads as 0, which is not F11, so the broadcast is ignored.
                int keyCode = intent.getIntExtra(EXTRA_KEY_VALUE, 0);
                // A missing device name is null and matches no entry, because name.equals(null) is
                // false.
                String deviceName = intent.getStringExtra(EXTRA_FINGER_DEVICE);
                Log.i(TAG, "key test broadcast keyCode = " + keyCode + ", device = " + deviceName);
                if (keyCode == KeyEvent.KEYCODE_F11 && isFingerDevice(deviceName)) {
                    onFingerKey();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_fingerprint);
        setContentView(R.layout.test_fingerprint);

        mTextView = (TextView) findViewById(R.id.textView1);
        mTextView.setText(R.string.fingerprint_touch_sensor);

        mTestSuccess = (Button) findViewById(R.id.buttom_button_1);
        mTestSuccess.setEnabled(false);
        mTestFail = (Button) findViewById(R.id.buttom_button_2);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_KEY_TEST);
        // Registered here and unregistered in onPause so broadcasts count only in the foreground;
        // the two calls must stay paired, since unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_F11) {
            Log.i(TAG, "onKeyDown F11");
            onFingerKey();
            // Returning true consumes F11 so default key handling never sees it; every other key
            // goes to super.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void onFingerKey() {
        // Calling this again for a repeated touch leaves the same state.
        mTestSuccess.setEnabled(true);
        mTextView.setText(R.string.fingerprint_test_success);
    }

    private static boolean isFingerDevice(String deviceName) {
        for (String name : FINGER_DEVICES) {
            if (name.equals(deviceName)) {
                return true;
            }
        }
        return false;
    }
}
