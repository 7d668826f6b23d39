/*
 * Embeds a G-sensor calibration activity from another package into this test screen, and enables
 * the pass button once a calibration-finished broadcast arrives. A LocalActivityManager hosts the
 * embedded activity, and its decor view is added to the setting_gravity_calibration container.
 * This activity's create, resume, pause and destroy callbacks are each forwarded to the hosted
 * one. The receiver is registered in onResume and removed in onDestroy.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class GravityCalibration extends LorreniaFactoryTestItemActivity {

    private static final String TAG = "GravityCalibration";
    
    private GravityFinishReceiver mGravityFinishReceiver = new GravityFinishReceiver();
    private LocalActivityManager mLocalActivityManager;
    
    private TextView mButtonBottomHint;
    private LinearLayout mGravityParent;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.gravity_calibration);
        setContentView(R.layout.gravity_calibration);
        
        // dispatchCreate must follow construction so that the manager can restore its hosted
        // activity's state from savedInstanceState.
        mLocalActivityManager = new LocalActivityManager(this, false);
        mLocalActivityManager.dispatchCreate(savedInstanceState);

        mTestSuccess = (Button) findViewById(R.id.buttom_button_1);
        // Kept disabled until GravityFinishReceiver sees the calibrate-ok action; the fail button
        // stays usable throughout.
        mTestSuccess.setEnabled(false);
        mTestFail = (Button) findViewById(R.id.buttom_button_2);
        
        mButtonBottomHint = (TextView) findViewById(R.id.button_bottom_hint);
        mButtonBottomHint.setText(R.string.gsensor_content);
        mButtonBottomHint.setVisibility(View.VISIBLE);
        
        mGravityParent = (LinearLayout) findViewById(R.id.setting_gravity_calibration);
        
        
        Intent intent = new Intent()
        .setClassName("com.dortebex.calibration", "com.dortebex.calibration.GSensorActivity");
        intent.putExtra("is_factory", true);
        // The id "gravity" is the key for getActivity below; the returned Window's decor view is
        // what appears inside this screen.
        Window intentWindow = mLocalActivityManager.startActivity(
                "gravity", intent);
        View gravityView = intentWindow.getDecorView();
        mGravityParent.addView(gravityView);
        
        Activity gravity = mLocalActivityManager.getActivity("gravity");
        
        // Looks up a view id by name in the embedded package; getIdentifier returns 0 when no such
        // resource exists, so the lookup runs only for a found id.
        int caliButId = gravity.getResources().getIdentifier("cali_but","id","com.dortebex.calibration");
        Log.i(TAG, "caliButId = "+caliButId);
        if (caliButId>0) {
            gravity.findViewById(caliButId);
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Resume and pause are forwarded so that the embedded activity follows this one's
        // lifecycle.
        mLocalActivityManager.dispatchResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("lorrenia.intent.action.gsensor_calibrate_ok");
        registerReceiver(mGravityFinishReceiver, filter);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        mLocalActivityManager.dispatchPause(true);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mLocalActivityManager.dispatchDestroy(true);
        unregisterReceiver(mGravityFinishReceiver);
    }

    private class GravityFinishReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver's filter has only this action, and this check repeats that before
            // enabling pass.
            if (intent.getAction().equals("lorrenia.intent.action.gsensor_calibrate_ok")) {
                mTestSuccess.setEnabled(true);
            }
        }
    }

}
