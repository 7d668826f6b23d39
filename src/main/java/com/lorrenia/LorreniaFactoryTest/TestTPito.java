/*
 * Hosts an external touch-panel test activity inside this screen through a LocalActivityManager
 * and waits for its result broadcast. The embedded activity is started with a command and a
 * config-directory extra at creation and on every resume, and it is paused and destroyed on every
 * pause. A receiver registered on resume passes the result integer to the main-thread handler.
 * That handler shows green pass text and enables success for 0, or red fail text and enables fail
 * for any other value.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.app.LocalActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TestTPito extends LorreniaFactoryTestItemActivity {
    private LinearLayout mTPitoParent;

    private TPitoFinishReceiver mTPitoFinishReceiver = new TPitoFinishReceiver();
    private TextView mTestResult;

    private LocalActivityManager mLocalActivityManager;

    private final int MSG_TPITO_TEST_RESULT = 100;
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The status comes in arg1, set by TPitoFinishReceiver from the broadcast's result
            // extra.
            int status = msg.arg1;

            if (msg.what == MSG_TPITO_TEST_RESULT) {
                Resources res = getResources();
                if (status == 0) {
                    mTestSuccess.setEnabled(true);

                    mTestResult.setText(res.getText(R.string.tpito_test_success));
                    // Opaque green in ARGB, against the opaque red used for failure.
                    mTestResult.setTextColor(0xff00ff00);
                    mTestResult.setTextSize(48.0f);
                } else {
                    mTestResult.setText(res.getText(R.string.tpito_test_fail));
                    mTestResult.setTextColor(0xffff0000);
                    mTestResult.setTextSize(48.0f);
                    // The fail button starts disabled, so in this class it becomes usable only
                    // after a non-zero result.
                    mTestFail.setEnabled(true);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.test_tpito_title);
        setContentView(R.layout.tpito_test_layout);

        mTestSuccess = (Button) findViewById(R.id.buttom_button_1);
        mTestSuccess.setEnabled(false);
        mTestFail = (Button) findViewById(R.id.buttom_button_2);
        mTestFail.setEnabled(false);
        mTPitoParent = (LinearLayout) findViewById(R.id.setting_tpito_test);
        // Test result layout
        mTestResult = (TextView) findViewById(R.id.tpito_result_info);

        Log.i("factory0806", "<TestTPito>,  Go this way !!!");
        // Passing false means the manager is not limited to one embedded activity at a time.
        mLocalActivityManager = new LocalActivityManager(this, false);
        // Gives the embedded activities the saved state, so they can restore.
        mLocalActivityManager.dispatchCreate(savedInstanceState);
        Log.i("factory0806", "<TestTPito>, mLocalActivityManager=" + mLocalActivityManager);

        startRawDataTest();
    }

    @Override
    protected void onResume() {
        super.onResume();

        mLocalActivityManager.dispatchResume();
        // Starts the embedded test again after a pause destroyed it; a running one is kept.
        startRawDataTest();

        // register receiver for TPitoTest exit.
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("android.intent.action.goodix");
        // Filters on the same action the start intent carries, which the embedded test reuses for
        // its result broadcast.
        registerReceiver(mTPitoFinishReceiver, mIntentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();

        mLocalActivityManager.dispatchPause(true);
        // The embedded test is destroyed on every pause and started again in onResume.
        mLocalActivityManager.dispatchDestroy(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregistered only here, on destroy, not on pause.
        unregisterReceiver(mTPitoFinishReceiver);
    }

    private void startRawDataTest() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.goodix.rawdata", "com.goodix.rawdata.RawDataTest"));
        intent.setAction("android.intent.action.goodix");
        // The command and config directory are read by the embedded test; their meaning is defined
        // there.
        intent.putExtra("command", 1);
        intent.putExtra("inidir", "system/etc/");
        // "tp-ito" is the id the manager tracks the embedded activity under, so a restart with the
        // same id and intent keeps it.
        Window window = mLocalActivityManager.startActivity("tp-ito", intent);
        window.getDecorView();
    }

    private class TPitoFinishReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
           String action = intent.getAction();
           // A broadcast without the extra yields -1, which the handler treats as failure.
           int value = intent.getIntExtra("testResult", -1);

           Log.i("factory0807", "<GOODIX>:action=" + action);
           Log.i("factory0807", "<GOODIX>:value=" + value);

           // Only the result action is forwarded; it is delivered to the handler as
           // MSG_TPITO_TEST_RESULT with the value in arg1.
           if (action.equals("android.intent.action.goodix")) {
               // obtainMessage takes a pooled Message already bound to mHandler.
               Message msg = mHandler.obtainMessage();
               msg.arg1 = value;
               msg.what = MSG_TPITO_TEST_RESULT;
               mHandler.sendMessage(msg);
           }
        }
    }
}
