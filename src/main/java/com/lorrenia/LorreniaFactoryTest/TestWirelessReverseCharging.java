/*
 * Runs the wireless reverse-charging check by watching battery current. On resume it records the
 * current as a baseline and sends message 0, which issues `SendMessageToIoctl(1, 1)`. It then
 * starts message 2, which re-reads and displays the current every 500 ms. The success button is
 * enabled once the magnitude of the current differs from the baseline by more than 500. On pause
 * it sends message 1, which issues `SendMessageToIoctl(1, 0)`, and stops the polling.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Button;
import android.widget.TextView;

import com.lorrenia.server.AServiceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class TestWirelessReverseCharging extends LorreniaFactoryTestItemActivity {

    private TextView mChargingCurrent;
    private AServiceManager mAServiceManager;
    private int mRecordValue;
    /**
     * Created on the main thread, so every message, including the repeating read of message 2,
     * runs on the UI thread and can touch views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                mAServiceManager.SendMessageToIoctl(1, 1);
            } else if (msg.what == 1) {
                mAServiceManager.SendMessageToIoctl(1, 0);
            } else if (msg.what == 2) {
                displayChargingCurrent();
                // Reschedules itself; `removeMessages(2)` in `onPause` is what ends the loop.
                mHandler.sendEmptyMessageDelayed(2, 500);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.test_reverse_charging);
        setContentView(R.layout.wireless_reverse_charging);
        mTestSuccess = (Button)findViewById(R.id.buttom_button_1);
        mTestFail = (Button)findViewById(R.id.buttom_button_2);
        mChargingCurrent = (TextView)findViewById(R.id.reverse_charging_current_id);
        mAServiceManager = getSystemService(AServiceManager.class);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // During this call the "Before" line still shows the previous `mRecordValue`, which is 0
        // on the first resume. The return value then becomes the baseline.
        mRecordValue = displayChargingCurrent();
        // Disabled after taking the baseline, so any enable during that read is undone and each
        // resume starts a fresh check.
        mTestSuccess.setEnabled(false);
        mHandler.sendEmptyMessage(0);
        mHandler.sendEmptyMessage(2);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mHandler.sendEmptyMessage(1);
        mHandler.removeMessages(2);
    }
    private int displayChargingCurrent(){
        String currText = getString(R.string.battery_info_charge_current);
        int data = 0;
        try {
            String value = "";
            File file = new File("/sys/devices/platform/battery/power_supply/battery/BatteryAverageCurrent");
            if (file.exists()){
                value = readFile(file);
            }else{
                value = "0";
            }
            // A value that does not parse as an integer throws. The text is then not updated and
            // `data` stays 0, so the comparison below uses 0 as the reading.
            data = Integer.valueOf(value);
            mChargingCurrent.setText("" + currText +
                    (file.exists()?readFile(file)+"mA":"") + "\r\nBefore : " + mRecordValue + "\r\nAfter : " + data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Compares magnitudes, so the sign of the current does not matter: baseline −100, reading
        // 700 gives |700 − 100| = 600 > 500, which enables success.
        if((Math.abs(Math.abs(data) - Math.abs(mRecordValue)) > 500) && mTestSuccess.isEnabled() == false){
            mTestSuccess.setEnabled(true);
        }
        return data;
    }

    /**
     * Joins every line with no separator; `readLine` drops line endings, so a one-line sysfs value
     * comes back without its newline.
     */
    private String readFile (File file) throws Exception {
        String temp;
        StringBuilder sb = new StringBuilder();
        BufferedReader br;
        br = new BufferedReader(new FileReader(file));
        while((temp = br.readLine()) != null){
            sb.append(temp);
        }
        br.close();
        return sb.toString();
    }
}
