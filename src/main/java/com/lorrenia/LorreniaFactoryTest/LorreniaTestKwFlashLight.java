/*
 * Tests the torch: the activity turns on the torch of camera id "0" through CameraManager in
 * onCreate and turns it off in onPause while the operator judges whether it lit. setFlashlight
 * records the requested state in mFlashlightEnabled and calls setTorchMode only when that state
 * changes. A battery receiver, registered in onCreate and removed in onDestroy, disables pass
 * below 15 percent and shows a warning whose confirmation leaves the activity.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class LorreniaTestKwFlashLight extends LorreniaFactoryTestItemActivity {
    private CameraManager mCameraManager;
    private boolean mFlashlightEnabled;

    private TextView mButtonBottomHint;
    private TextView mFlashStateHint;
    private AlertDialog.Builder alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lorrenia_kw_flash_test);
        setTitle(getString(R.string.flashlight));

        mButtonBottomHint = (TextView)findViewById(R.id.button_bottom_hint);
        mButtonBottomHint.setText(R.string.hint_flashlight_light);
        mButtonBottomHint.setVisibility(View.VISIBLE);
        mTestSuccess = (Button)findViewById(R.id.buttom_button_1);
        mTestFail = (Button)findViewById(R.id.buttom_button_2);
        mCameraManager = (CameraManager)this.getSystemService(Context.CAMERA_SERVICE);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // The sticky battery intent is checked at once, before the torch is switched on below.
        Intent battery = registerReceiver(mIntentReceiver, intentFilter);
        if (battery != null) {
            mIntentReceiver.onReceive(this, battery);
        }
        setFlashlight(true);
    }

    /**
     * Reads FLASH_INFO_AVAILABLE for each camera id in turn, so the local hasFlash ends with the
     * last camera's value; any exception from the camera manager or from unboxing the result is
     * logged.
     */
    public void getCameraid() {
        boolean hasFlash = false;
        try {
            String[] cameramanagerids = mCameraManager.getCameraIdList();
            for (String id : cameramanagerids) {
                CameraCharacteristics character = mCameraManager.getCameraCharacteristics(id);
                hasFlash = character.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            }
        } catch (Exception e) {
            Log.e("LorreniaTestKwFlashLight", "getCameraid", e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the flag here means a later setFlashlight(true) calls setTorchMode again.
        setFlashlight(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mIntentReceiver);
    }

    public void setFlashlight(boolean enabled) {
        // Synchronizing on the activity keeps the comparison, the flag update and the torch call
        // together. The flag is updated before the call, so after a CameraAccessException it still
        // holds the requested state, and a repeated request with the same value is skipped.
        synchronized (this) {
            if (mFlashlightEnabled != enabled) {
                mFlashlightEnabled = enabled;

                try {
                    mCameraManager.setTorchMode("0", enabled);
                } catch (CameraAccessException e) {
                    Log.e("LorreniaTestKwFlashLight", "Couldn't set torch mode", e);
                }
            }
        }
    }

    private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                int rawlevel = intent.getIntExtra("level", 0);
                int scale = intent.getIntExtra("scale", 100);
                // Example: level 12 with scale 100 gives 12 and triggers the warning; a missing
                // level extra reads as 0 and also triggers it.
                int level = (int) (100.0F * rawlevel / scale);
                Log.i("LorreniaTestKwFlashLight", "level:" + level);
                if (level < 15) {
                    // A non-null alertDialog marks a warning already on screen, so repeated
                    // broadcasts do not stack dialogs.
                    if (alertDialog == null) {
                        if (mTestSuccess != null) {
                            mTestSuccess.setEnabled(false);
                        }
                        alertDialog = new AlertDialog.Builder(LorreniaTestKwFlashLight.this);
                        alertDialog.setMessage(R.string.kw_flash_dialog_battery_low_message);
                        alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming clears the field and leaves through onBackPressed;
                                // leaving the activity runs onPause, which turns the torch off.
                                alertDialog = null;
                                LorreniaTestKwFlashLight.this.onBackPressed();
                                
                            }
                        });
                        alertDialog.show();
                    }
                }
            }
        }
    };
}
