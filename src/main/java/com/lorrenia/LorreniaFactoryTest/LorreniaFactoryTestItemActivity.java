/*
 * Serves as a base screen for a single factory test item. It locks the display to portrait, keeps
 * the screen on, hides navigation and status bar controls, and builds a LorreniaFactoryTestItem
 * from the launching intent. The pass and fail buttons, wired in onResume if already assigned, and
 * the back key report the result through the item's testfinish. That result is returned to the
 * caller in unit mode or started as the next screen otherwise, and the activity finishes in both
 * cases.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.app.Activity;
import android.app.StatusBarManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.SystemProperties;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

public class LorreniaFactoryTestItemActivity extends Activity {
    public static final String ACTION_GOTO_FINISH = "action_goto_finish";
    /**
     * Public so a subclass can assign them; listeners are attached only in onResume, so they must
     * be set before it runs.
     */
    public Button mTestSuccess;
    public Button mTestFail;
    public LorreniaFactoryTestItem mItem;
    /**
     * One-shot guards so a repeated click or back press cannot report the same test twice.
     */
    private boolean mOnBackPressed;
    private boolean mTestSuccessPressed;
    private boolean mTestFailPressed;
    /**
     * Static, so reporting is serialized across all instances of this activity in the process.
     */
    private static final Object mLock = new Object();

    private StatusBarManager mStatusBar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        boolean screen_on = SystemProperties.getBoolean("ro.factroy_screen_on", true);
        if (screen_on) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        mStatusBar = (StatusBarManager) getSystemService(Context.STATUS_BAR_SERVICE);
        Bundle mBundle = this.getIntent().getExtras();
        if (mBundle != null) {
            Log.i("jdoe_abcdef", "111111111111  mBundle:" + mBundle.getString("currId"));
        }
        mItem  = new LorreniaFactoryTestItem(getApplicationContext(),mBundle,this.getIntent().getAction());

        mOnBackPressed = false;
        mTestSuccessPressed = false;
        mTestFailPressed = false;

        IntentFilter filter = new IntentFilter(LorreniaFactoryTestItemActivity.ACTION_GOTO_FINISH);
        // Lets another component close this screen by broadcasting ACTION_GOTO_FINISH;
        // unregistered in onDestroy.
        this.registerReceiver(mReceiver, filter);
        hideNavigationBar();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // disable all status bar features (0x03ff0000)
        mStatusBar.disable(67043328);
        if (mTestSuccess != null) {
            mTestSuccess.setOnClickListener(mParentClickListener);
        }
        if (mTestFail != null) {
            mTestFail.setOnClickListener(mParentClickListener);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mStatusBar.disable(StatusBarManager.DISABLE_NONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.unregisterReceiver(mReceiver);
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(LorreniaFactoryTestItemActivity.ACTION_GOTO_FINISH)) {
                LorreniaFactoryTestItemActivity.this.finish();
            }
        }
    };

    @Override
    public void onBackPressed() {
        if (mOnBackPressed) {
            return;
        }
        // Set before the mode checks, so in whole mode or with no mode this and every later back
        // press are ignored.
        mOnBackPressed = true;
        String testMode = mItem.getTestMode();
        if (null == testMode) {
            return;
        }
        if (testMode.equals("whole")) {
            return;
        }
        testFinishAndGotoNext(mItem.testfinish("normal"));
        super.onBackPressed();
    }

    private void testFinishAndGotoNext(Intent intent) {
        synchronized (mLock) {
            // In unit mode the intent goes back to the caller as RESULT_OK data; otherwise it is
            // started as the next activity. The intent must carry extras, since getExtras is
            // dereferenced.
            if ("unit".equals(intent.getExtras().getString("FactoryMode"))) {
                this.setResult(Activity.RESULT_OK, intent);
            } else {
                this.startActivity(intent);
            }
            finish();
        }
    }

    public View.OnClickListener mParentClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v == mTestSuccess) {
                if (mTestSuccessPressed) {
                    return;
                }
                mTestSuccessPressed = true;
                Log.i("jdoe_onclick", "pass");
                testFinishAndGotoNext(mItem.testfinish("ok"));
            } else if (v == mTestFail) {
                if (mTestFailPressed) {
                    return;
                }
                mTestFailPressed = true;
                Log.i("jdoe_onclick", "fail");
                testFinishAndGotoNext(mItem.testfinish("faile"));
            }
        }
    };

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Re-applied each time the window regains focus, not only once in onCreate.
            hideNavigationBar();
        }
    }

    private void hideNavigationBar() {
        // immersive sticky, hidden navigation and disabled home/back/recent (0x11601002)
        final int uiOptions = 291508226;
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    /**
     * True only when the item's test mode is "whole".
     */
    public boolean isAutoTest() {
        String mode = mItem.getTestMode();
        return mode.equals("whole");
    }
}
