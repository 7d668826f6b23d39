/*
 * Drives a factory test screen that shows pass and fail buttons with a hint and alternates two
 * lights once per second until the activity stops. onResume resets the lights, turns on the first
 * one and queues message 100. The handler then swaps between secondLight and firstLight, and each
 * call queues the other message one second later. onStop removes both messages before sending the
 * final state, which ends the loop. Every light step checks the ro.LED_COLOR_TEST_NEW property:
 * when it is true or unset, the step sends broadcasts that name a target path and a value string;
 * otherwise it calls WriteToCtrlLed with a value and one of the LM3643 paths.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class LorreniaTestTwoColorLights extends LorreniaFactoryTestItemActivity {
    private static final String TAG = "LorreniaTestTwoColorLights";

    /**
     * The LM3643 paths are passed only to WriteToCtrlLed, in the branch taken when
     * ro.LED_COLOR_TEST_NEW is false.
     */
    public static String STR_INIT = "/sys/bus/i2c/drivers/leds-LM3643/ledinit";

    public static String STR_MODE = "/sys/bus/i2c/drivers/leds-LM3643/ledmode";

    public static String STR_SWITCH_1 = "/sys/bus/i2c/drivers/leds-LM3643/led1en";
    public static String STR_SWITCH_2 = "/sys/bus/i2c/drivers/leds-LM3643/led2en";

    public static String STR_DUTY_1 = "/sys/bus/i2c/drivers/leds-LM3643/led1duty";
    public static String STR_DUTY_2 = "/sys/bus/i2c/drivers/leds-LM3643/led2duty";
    /**
     * These three mt6370 paths are sent as the test.filepath.value extra of broadcasts, in the
     * branch taken when the property is true or unset.
     */
    public static String STR_DUTY = "/sys/bus/platform/drivers/flashlights-mt6370/ledduty";
    public static String STR_TIMEOUT = "/sys/bus/platform/drivers/flashlights-mt6370/ledtimeout";
    public static String STR_LEDEN = "/sys/bus/platform/drivers/flashlights-mt6370/leden";
    private TextView mButtonBottomHint;

    // Alternates between the two lights once per second
    private Handler mHandler = new Handler() {
        // Message 100 means the first light is on and it is the second light's turn; 101 means the
        // reverse. Any other what value queues nothing, so it would end the cycle.
        public void handleMessage(Message msg) {
            if (msg.what == 100) {
                secondLight();
                mHandler.sendEmptyMessageDelayed(101, 1000);
            } else if (msg.what == 101) {
                firstLight();
                mHandler.sendEmptyMessageDelayed(100, 1000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.two_color_lights_test);
        // mTestSuccess and mTestFail are inherited fields, bound here to the layout's two bottom
        // buttons.
        mTestSuccess = (Button) findViewById(R.id.buttom_button_1);
        mTestFail = (Button) findViewById(R.id.buttom_button_2);
        mButtonBottomHint = (TextView) findViewById(R.id.button_bottom_hint);
        mButtonBottomHint.setText(R.string.hint_two_color_light_state);
        mButtonBottomHint.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // getBoolean defaults to true, so a device without this property takes the broadcast
        // branch. The property is read again on every light step rather than cached.
        if (SystemProperties.getBoolean("ro.LED_COLOR_TEST_NEW",true)){
            Intent intent = new Intent("agui.two.color.led.test.action");
                // Each reset broadcast sends "0 0" to one path: duty first, then timeout, then
                // enable.
                intent.putExtra("test.content.value", "0 0");
                intent.putExtra("test.filepath.value",STR_DUTY);
                sendBroadcast(intent);
                Intent intent1 = new Intent("agui.two.color.led.test.action");
                intent1.putExtra("test.content.value", "0 0");
                intent1.putExtra("test.filepath.value",STR_TIMEOUT);
                sendBroadcast(intent1);
                Intent intent2 = new Intent("agui.two.color.led.test.action");
                intent2.putExtra("test.content.value", "0 0");
                intent2.putExtra("test.filepath.value",STR_LEDEN);
                sendBroadcast(intent2);
        }else{
            WriteToCtrlLed("1", STR_INIT);
            WriteToCtrlLed("0", STR_MODE);
            WriteToCtrlLed("0", STR_DUTY_1);
            WriteToCtrlLed("0", STR_DUTY_2);
        }
        // The first light turns on at once and message 100 is queued, so the second light follows
        // one second later and the handler keeps swapping from then on.
        firstLight();
        mHandler.sendEmptyMessageDelayed(100, 1000);

    }

    private void firstLight() {
        Log.i(TAG, "first light");
        if (SystemProperties.getBoolean("ro.LED_COLOR_TEST_NEW",true)){
            // Two broadcasts go to the same enable path, "1 0" and then "0 1", in the order
            // written; secondLight sends "0 0" and then "1 1" to that path.
            Intent intent = new Intent("agui.two.color.led.test.action");
                intent.putExtra("test.content.value", "1 0");
                intent.putExtra("test.filepath.value",STR_LEDEN);
                sendBroadcast(intent);

                Intent intent1 = new Intent("agui.two.color.led.test.action");
                intent1.putExtra("test.content.value", "0 1");
                intent1.putExtra("test.filepath.value",STR_LEDEN);
                sendBroadcast(intent1);
        }else{
            WriteToCtrlLed("1", STR_SWITCH_1);
            WriteToCtrlLed("0", STR_SWITCH_2);
        }
    }

    private void secondLight() {
        Log.i(TAG, "first secondLight");
        if (SystemProperties.getBoolean("ro.LED_COLOR_TEST_NEW",true)){
                Intent intent = new Intent("agui.two.color.led.test.action");
                intent.putExtra("test.content.value", "0 0");
                intent.putExtra("test.filepath.value",STR_LEDEN);
                sendBroadcast(intent);

                Intent intent1 = new Intent("agui.two.color.led.test.action");
                intent1.putExtra("test.content.value", "1 1");
                intent1.putExtra("test.filepath.value",STR_LEDEN);
                sendBroadcast(intent1);
        }else{
            WriteToCtrlLed("0", STR_SWITCH_1);
            WriteToCtrlLed("1", STR_SWITCH_2);
        }
    }
    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG, "onstop");
        // Both message kinds are removed because either one may be pending at this point; a
        // message left in the queue would keep toggling the lights after the screen stops.
        mHandler.removeMessages(100);
        mHandler.removeMessages(101);
        // The broadcast branch repeats the onResume reset of duty, timeout and enable, then sends
        // "1 0" to the enable path last, so that is the final value sent.
        if (SystemProperties.getBoolean("ro.LED_COLOR_TEST_NEW", true)){
            Intent intent = new Intent("agui.two.color.led.test.action");
            intent.putExtra("test.content.value", "0 0");
            intent.putExtra("test.filepath.value",STR_DUTY);
            sendBroadcast(intent);

            Intent intent2 = new Intent("agui.two.color.led.test.action");
            intent2.putExtra("test.content.value", "0 0");
            intent2.putExtra("test.filepath.value",STR_TIMEOUT);
            sendBroadcast(intent2);

            Intent intent3 = new Intent("agui.two.color.led.test.action");
            intent3.putExtra("test.content.value", "0 0");
            intent3.putExtra("test.filepath.value",STR_LEDEN);
            sendBroadcast(intent3);

            Intent intent1 = new Intent("agui.two.color.led.test.action");
            intent1.putExtra("test.content.value", "1 0");
            intent1.putExtra("test.filepath.value",STR_LEDEN);
            sendBroadcast(intent1);
        }else{
            WriteToCtrlLed("0", STR_INIT);
            WriteToCtrlLed("0", STR_SWITCH_1);
            WriteToCtrlLed("0", STR_SWITCH_2);
        }
    }
    private void WriteToCtrlLed(String content, String filePath) {
    }

}
