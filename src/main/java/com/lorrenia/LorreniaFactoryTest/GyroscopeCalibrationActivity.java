/*
 * Embeds an external app's gyroscope calibration screen inside this test screen, and enables the
 * pass button when that app broadcasts that calibration finished. A LocalActivityManager hosts the
 * embedded activity, and this activity forwards its create, resume, pause and destroy calls to it.
 * The broadcast receiver is registered in onCreate and unregistered in onDestroy, so it stays
 * active while this activity is paused.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.app.LocalActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class GyroscopeCalibrationActivity extends LorreniaFactoryTestItemActivity  implements View.OnClickListener {
    private LocalActivityManager mLocalActivityManager;
    private LinearLayout mGyroscopeParent;
    private GyroscopeFinishReceiver mGyroscopeFinishReceiver = new GyroscopeFinishReceiver();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lorrenia_sensor_calibration);
        mTestSuccess = (Button)findViewById(R.id.buttom_button_1);
        mTestSuccess.setEnabled(false);
        mTestFail = (Button)findViewById(R.id.buttom_button_2);

        // Embed the calibration app's gyroscope screen inside this activity
        mLocalActivityManager = new LocalActivityManager(this, false);
        // The manager must receive dispatchCreate before startActivity, so the embedded activity
        // starts in a created state.
        mLocalActivityManager.dispatchCreate(savedInstanceState);
        mGyroscopeParent = (LinearLayout) findViewById(R.id.setting_gyroscope_calibration);    

        // An explicit component in another package, with an extra flag passed to it.
        Intent intent = new Intent().setClassName("com.dortebex.calibration", "com.dortebex.calibration.GyroscopeActivity");
        intent.putExtra("is_factory", true);
        // The embedded activity is started under the id "gyroscope", and its window's decor view
        // becomes a child of the layout container.
        View gyroscopeView = mLocalActivityManager.startActivity(
                "gyroscope",intent).getDecorView();
        mGyroscopeParent.addView(gyroscopeView);    
        mLocalActivityManager.getActivity("gyroscope");

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("lorrenia.intent.action.gyroscope_calibrate_ok");
        // Registered here and not in onResume, so a completion broadcast that arrives while paused
        // still enables pass.
        registerReceiver(mGyroscopeFinishReceiver, intentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mLocalActivityManager.dispatchResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mLocalActivityManager.dispatchPause(true);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mLocalActivityManager.dispatchDestroy(true);
        unregisterReceiver(mGyroscopeFinishReceiver);
    }

    private class GyroscopeFinishReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Once pass is enabled it is never disabled again in this class.
            if (intent.getAction().equals(
                    "lorrenia.intent.action.gyroscope_calibrate_ok")) {
                mTestSuccess.setEnabled(true);
            }
        }
    }
}
