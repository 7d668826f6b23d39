/*
 * Runs the touchpad slide test. It turns on the touchpad global setting if it is off, hosts a
 * TouchPadDrawView, and enables the success button once the accumulated slide distance reaches the
 * threshold. The threshold is 700 px, or 3000 px under the pad config, where reaching it also
 * finishes the activity. If the setting was off at the start, it is switched back off on destroy
 * or on device shutdown.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class TouchPadSmtTest extends LorreniaFactoryTestItemActivity implements TouchPadDrawView.TouchCallBack {
    private TouchPadDrawView mDrawView;
    private TextView mButtonBottomHint;
    public  float mSlideDistance = 700;
    /**
     * Value of the setting at start; it is -1 until onCreate reads it, and 0 means this activity
     * turned the setting on and must turn it off again.
     */
    public  int originStatus = -1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        originStatus = Settings.Global.getInt(getContentResolver(), "touchpad_switch_value", 0);
        if(originStatus == 0){
            Settings.Global.putInt(getContentResolver(), "touchpad_switch_value",
                    1);
        }

        registerReceiver(mShutdownReceiver,new IntentFilter(Intent.ACTION_SHUTDOWN));
        setContentView(R.layout.g61_touch_pad_smt_test);

        mDrawView = (TouchPadDrawView) findViewById(R.id.touch_pad_layout);
        setTitle(getString(R.string.agui_tp_key_test) + "(0)");

        if (LorreniaFactoryTest.mG61PadConfig) {
            mSlideDistance = 3000;
        }
        mDrawView.initData(this, mSlideDistance);

        mTestSuccess = (Button) findViewById(R.id.buttom_button_1);
        // Stays disabled until setTouchResult, so a pass cannot be recorded before the distance is
        // reached.
        mTestSuccess.setEnabled(false);

        mTestFail = (Button) findViewById(R.id.buttom_button_2);

        /* used to set the test bottom hint */
        mButtonBottomHint = (TextView) findViewById(R.id.button_bottom_hint);
        mButtonBottomHint.setVisibility(View.VISIBLE);
        mButtonBottomHint.setText(getString(R.string.agui_touchpad_slide_distance, String.valueOf(mSlideDistance)));
    }

    public void setTouchResult() {
        mTestSuccess.setEnabled(true);
        if (LorreniaFactoryTest.mG61PadConfig) {
            // Removing the listener stops further distance updates and repeated results while the
            // activity finishes.
            mDrawView.initData(null, mSlideDistance);
            Toast.makeText(TouchPadSmtTest.this, R.string.fingerprint_test_success, Toast.LENGTH_SHORT).show();
            finish();
        }
    }
    public void updateDistance(float distance) {
        setTitle(getString(R.string.agui_tp_key_test) + "(" + distance + ")");
    }
    /**
     * Restores the setting when a shutdown broadcast arrives while the activity is registered.
     */
    private BroadcastReceiver mShutdownReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent){
            if(originStatus == 0){
                Settings.Global.putInt(context.getContentResolver(), "touchpad_switch_value",
                        0);
            }
        }
    };
    protected void onDestroy(){
        super.onDestroy();
        unregisterReceiver(mShutdownReceiver);
        if(originStatus == 0){
            Settings.Global.putInt(getContentResolver(), "touchpad_switch_value",
                    0);
        }
    }
}
