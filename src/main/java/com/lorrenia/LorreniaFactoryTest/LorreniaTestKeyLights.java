/*
 * Tests the key backlight: the activity asks AServiceManager to turn the key light on in onResume
 * and off in onStop. When the config_keyLightFlashMode resource is 0, mHandler alternates messages
 * 100 and 101 to blink the light, one second off and one second on. Under the G61 configuration
 * the pass button stays disabled for two seconds until mEnablePassHandler enables it.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorrenia.server.AServiceManager;

public class LorreniaTestKeyLights extends LorreniaFactoryTestItemActivity {
    private static final String TAG = "LorreniaTestKeyLights";
    private TextView mKeyLedTitle;
    private TextView mButtonBottomHint;
    private int mFlashMode=1;  
    /**
     * Any message enables pass; only the delayed message from onCreate is sent here.
     */
    private Handler mEnablePassHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            mTestSuccess.setEnabled(true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.kb_light_test);
        setContentView(R.layout.two_color_lights_test);
        mTestSuccess = (Button)findViewById(R.id.buttom_button_1);
        if (LorreniaFactoryTestItem.mG61Config) {
            mTestSuccess.setEnabled(false);
            mEnablePassHandler.sendEmptyMessageDelayed(100, 2000);
        }
        mTestFail = (Button)findViewById(R.id.buttom_button_2);
        mButtonBottomHint = (TextView)findViewById(R.id.button_bottom_hint);
        mButtonBottomHint.setText(LorreniaFactoryTestItem.mG61Config ?
        		R.string.key_light_bright_g61 : R.string.key_light_bright);
        mButtonBottomHint.setVisibility(View.VISIBLE);
        mKeyLedTitle = (TextView)findViewById(R.id.flash_state_hint);
        mKeyLedTitle.setText(R.string.key_light_state);
        mAServiceManager = getSystemService(AServiceManager.class);
        // The initial value of 1 is replaced by the resource value, so only the resource decides
        // whether the light blinks.
        mFlashMode = getResources().getInteger(
                R.integer.config_keyLightFlashMode);
    }
    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG,"onResume");
        ledBright();
        // Blinking starts one second after the light was switched on, with message 100 switching
        // it off first.
        if (mFlashMode == 0) {
            mHandler.sendEmptyMessageDelayed(100, 1000);
        }
    }
    private AServiceManager mAServiceManager;

    private void ledBright() {
        Log.i(TAG, "led bright");
        mAServiceManager.setKeyLight(1);
    }
    private void closeLed() {
         Log.i(TAG, "colse led");
         mAServiceManager.setKeyLight(0);
    }
    @Override
    protected void onStop() {
        super.onStop();
        closeLed();
        // Both blink messages are removed so that no pending message turns the light back on after
        // closeLed has switched it off.
        mHandler.removeMessages(100);
        mHandler.removeMessages(101);
        Log.i(TAG, "onstop");
    }

    private Handler mHandler = new Handler() {

        // Each message schedules the other, so the on/off cycle runs until onStop removes them.
        public void handleMessage(Message msg) {
            if (msg.what == 100) {
                closeLed();
                mHandler.sendEmptyMessageDelayed(101, 1000);
            } else if (msg.what == 101) {
                ledBright();
                mHandler.sendEmptyMessageDelayed(100, 1000);
            }
        }
    };

    public static String KEY_LED_PATH  = "/sys/class/leds/button-backlight/brightness";
}
