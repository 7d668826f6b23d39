/*
 * Stand-in for com.goodix.rawdata/.RawDataTest, the touch panel vendor's raw data (ITO) test, an
 * activity of another app on the phone. Started with action android.intent.action.goodix and the
 * extras command (1 = ITO test) and inidir (folder of the test limits), it measures the panel for
 * a while and then broadcasts android.intent.action.goodix with the int extra testResult (0 =
 * pass). What the panel gives is set by the run through nextResult.
 */
package com.goodix.rawdata;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class RawDataTest extends Activity {
    public static final String ACTION = "android.intent.action.goodix";
    /** How long one ITO test run takes. */
    public static final int TEST_MS = 1000;
    /** The result the next run reports: 0 for a good panel, anything else for a failed one. */
    public static int nextResult = 0;

    private final Handler mHandler = new Handler();
    private final Runnable mReport = new Runnable() {
        @Override
        public void run() {
            sendBroadcast(new Intent(ACTION).putExtra("testResult", nextResult));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getIntExtra("command", 0) == 1) {
            mHandler.postDelayed(mReport, TEST_MS);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacks(mReport);
    }
}
