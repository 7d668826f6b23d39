/*
 * Tests the proximity sensor: the listener is registered only while resumed, each reading is
 * shown, and a reading of 0 dims the screen and turns the background red while any other reading
 * restores brightness and black. The pass button is enabled after the reading has changed more
 * than twice. When ro.show_33_psdata is set, a broadcast loop also shows a raw PS value: a request
 * broadcast, a reply caught by mPsReceiver, display by mHandler, then another request 300 ms
 * later, until onDestroy removes the receiver and pending messages.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ProximityManager extends LorreniaFactoryTestItemActivity implements SensorEventListener {

    private Sensor mSensor = null;
    private SensorManager mSensorManager = null;
    private TextView mValueX = null;
    private int mValueChangeCount = 0;
    /**
     * Starts at -1 so the first real reading counts as a change.
     */
    private float mValue = -1;
    private WindowManager.LayoutParams mWindowParams;
    private LinearLayout mBackground;
    private TextView psTextView = null;

    private static final int MSG_UPDATE_PS_DATA = 1;
    private static final String PS_REQUEST_ACTION = "notify_get_proximi_ps_acton";
    private static final String PS_REPLY_ACTION = "get_proximi_ps_acton";
    private static final String PS_VALUE_EXTRA = "get_proximi_ps_name";
    /**
     * Delay in milliseconds between showing a PS reply and sending the next request.
     */
    private static final int DURATION_UPDATE_PS_DATA = 300;

    private static final int MSG_UPDATE_PS_DATA_BY_ACTION = 2;

    /**
     * Read once when the class loads; onCreate and onDestroy both check it, so the receiver is
     * only unregistered when it was registered.
     */
    private static final boolean mSupportPs = SystemProperties.getBoolean("ro.show_33_psdata", false);
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Each reply schedules the next request, so polling continues only while replies
                // keep arriving.
                case MSG_UPDATE_PS_DATA:
                    psTextView.setText("PS: " + msg.obj);
                    mHandler.sendEmptyMessageDelayed(MSG_UPDATE_PS_DATA_BY_ACTION, DURATION_UPDATE_PS_DATA);
                    break;
                case MSG_UPDATE_PS_DATA_BY_ACTION:
                    sendBroadcast(new Intent(PS_REQUEST_ACTION));
                    break;
            }
        }
    };

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] values = event.values;
        String value = this.getResources().getString(R.string.value);
        float distance = values[0];
        mValueX.setText(value + distance);
        if (distance == 0.0) {
            mWindowParams.screenBrightness = 0.01f;
            getWindow().setAttributes(mWindowParams);
            mBackground.setBackgroundColor(Color.RED);
        } else {
            mBackground.setBackgroundColor(Color.BLACK);
            mWindowParams.screenBrightness = 0.9f;
            getWindow().setAttributes(mWindowParams);
        }
        // Example: readings 5, 0, 5 count as changes from -1, 5 and 0, reaching 3, which is more
        // than 2 and enables the button; so the first reading plus two toggles is needed.
        if (distance != mValue) {
            mValue = distance;
            mValueChangeCount++;
            if (mValueChangeCount > 2) {
                if (!mTestSuccess.isEnabled())
                    mTestSuccess.setEnabled(true);
            }
        }

    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setTitle(getString(R.string.distance_sensor));
        setContentView(R.layout.test_proximity);

        mWindowParams = getWindow().getAttributes();
        mBackground = (LinearLayout) this.findViewById(R.id.ll_id);

        mBackground.setBackgroundColor(Color.BLACK);
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        mValueX = (TextView) this.findViewById(R.id.mTextView_2);
        String valueText = this.getResources().getString(R.string.value);
        // Shows the label followed by 1 until the first sensor event replaces it.
        mValueX.setText(valueText + 1);
        mTestSuccess = (Button) this.findViewById(R.id.buttom_button_1);
        mTestSuccess.setEnabled(false);
        mTestFail = (Button) this.findViewById(R.id.buttom_button_2);
        psTextView = (TextView) this.findViewById(R.id.ps_data);
        if (mSupportPs) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(PS_REPLY_ACTION);
            registerReceiver(mPsReceiver, filter);
            psTextView.setVisibility(View.VISIBLE);
            // The first request starts the poll loop driven by mHandler.
            sendBroadcast(new Intent(PS_REQUEST_ACTION));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so readings only arrive while the activity is
        // in the foreground.
        mSensorManager.unregisterListener(this, mSensor);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mSupportPs) {
            unregisterReceiver(mPsReceiver);
            // Both message types are removed so no delayed request is broadcast after the activity
            // is gone.
            mHandler.removeMessages(MSG_UPDATE_PS_DATA);
            mHandler.removeMessages(MSG_UPDATE_PS_DATA_BY_ACTION);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    private BroadcastReceiver mPsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (PS_REPLY_ACTION.equals(intent.getAction())) {
                Message msg = new Message();
                msg.what = MSG_UPDATE_PS_DATA;
                // A reply without the extra shows -1; the int is turned into a String for the text
                // view.
                msg.obj = intent.getIntExtra(PS_VALUE_EXTRA, -1) + "";
                Log.i("get_ps", "ps:" + msg.obj);
                mHandler.sendMessage(msg);
            }
        }
    };

}
