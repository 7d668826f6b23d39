/*
 * Checks the hall sensor by polling a sysfs state file once a second and showing whether it reads
 * 0 (shown as connected) or any other value. PowerHandler reposts message 1 to itself after each
 * update; onResume starts this loop and onPause removes pending messages to stop it. The pass
 * button is enabled only after both states have been seen, which the mConnect and mDisconnect
 * flags track across pauses.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class LorreniaTestHall extends LorreniaFactoryTestItemActivity {
    private TextView hallStatus;
    
    private TextView hallMsg;
    
    private Handler mHandler;
    
    private IntentFilter filter;
    
    private boolean mConnect = false;
    
    private boolean mDisconnect = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.hall_supply));
        setContentView(R.layout.lorrenia_factory_test_hall);
        initView();
        mHandler = new PowerHandler();
    }
    
    private void initView() {
        hallMsg = (TextView)findViewById(R.id.mTextView_1);
        hallStatus = (TextView)findViewById(R.id.mTextView_2);
        mTestSuccess = (Button)findViewById(R.id.buttom_button_1);
        mTestFail = (Button)findViewById(R.id.buttom_button_2);
        mTestSuccess.setEnabled(false);
    }
    
    /**
     * Each message, whatever its what value, updates the status and schedules the next message 1
     * one second later, so a single message keeps the poll running.
     */
    public class PowerHandler extends Handler {
        
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            updateHallStatus();
            sendEmptyMessageDelayed(1, 1000);
        }
        private String readFile(File file) throws Exception {
            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(new FileReader(file));
            String temp;
            while ((temp = br.readLine()) != null) {
                sb.append(temp);
            }
            br.close();
            return sb.toString();
        }
        
        /**
         * readLine drops the newline, so a file holding "0\n" parses as 0. Non-numeric content or
         * a missing file throws, is caught, and leaves the text and flags unchanged for that tick.
         */
        private void updateHallStatus() {
            File file = new File("/sys/devices/virtual/switch/agoldhall/state");
            String contText = getString(R.string.hall_device_connect);
            String unContText = getString(R.string.hall_device_noconnect);
            try {
                if (Integer.valueOf(readFile(file)) == 0) {
                    hallStatus.setText(contText);
                } else {
                    hallStatus.setText(unContText);
                }
                if (Integer.valueOf(readFile(file)) == 0) {
                    mConnect = true;
                } else {
                    mDisconnect = true;
                }
                // Example: a read of 0 sets mConnect and a later read of 1 sets mDisconnect; only
                // then is pass enabled, whatever order the reads came in.
                if (mConnect && mDisconnect) {
                    mTestSuccess.setEnabled(true);
                }
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mHandler.removeMessages(1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mHandler.sendEmptyMessageDelayed(1, 1000);
        // initView runs again and disables pass, but because the flags are kept, the next tick
        // re-enables it once both states have been seen.
        initView();
    }
    
}
