/*
 * Shows an engineering menu of five buttons, each opening a separate tool screen. onCreate binds
 * each button to this activity as its click listener and keeps the screen on. onClick works out
 * which button was pressed by comparing references, then starts that tool's activity by its
 * explicit component name in a new task.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

public class EngineerMenuActivity extends Activity implements View.OnClickListener {

    private Button mMtklog;

    private Button mYgps;
    
    private Button mGSensor;
    private Button mAlsps;
    private Button mSmartPA;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mtklog_main);
        // Keep the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mMtklog = (Button) findViewById(R.id.mtklog_id);
        mMtklog.setOnClickListener(this);

        mYgps = (Button) findViewById(R.id.ygps_id);
        mYgps.setOnClickListener(this);
        mGSensor = (Button) findViewById(R.id.gsensor_id);
        mGSensor.setOnClickListener(this);
        mAlsps = (Button) findViewById(R.id.alsps_id);
	mAlsps.setOnClickListener(this);
	mSmartPA = (Button) findViewById(R.id.smartpa_id);
	mSmartPA.setOnClickListener(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void onClick(View v) {

        // One ACTION_MAIN intent is built per click, and only its component differs between
        // branches. A view that matches no button starts nothing.
        Intent intent = new Intent(Intent.ACTION_MAIN);

        // Identity comparison works because each field holds the exact Button instance registered
        // in onCreate.
        if (v == mMtklog) {
            intent.setComponent(new ComponentName("com.mediatek.mtklogger",
                    "com.mediatek.mtklogger.MainActivity"));
            // Each launch sets FLAG_ACTIVITY_NEW_TASK, so the tool opens in its own task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if (v == mYgps) {
            intent.setComponent(new ComponentName("com.mediatek.ygps",
                    "com.mediatek.ygps.YgpsActivity"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if (v == mGSensor){
		intent.setComponent(new ComponentName("com.dortebex.calibration",
                    "com.dortebex.calibration.GSensorActivity"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
	}else if (v == mAlsps){
		intent.setComponent(new ComponentName("com.dortebex.calibration",
                    "com.dortebex.calibration.AlspsActivity"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
	}else if (v == mSmartPA) {
		// The package is this app's own, while the activity class sits in a different Java
		// package; a component's class name does not have to share the package prefix.
		intent.setComponent(new ComponentName("com.lorrenia.LorreniaFactoryTest","com.teltato.SmartpaCalibActivity"));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

    }
}
