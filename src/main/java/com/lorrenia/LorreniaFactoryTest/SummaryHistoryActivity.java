/*
 * Shows a menu of test-history entries, colours each entry from one character of the record string
 * returned by NvramOperate.readRecordValue(), and opens a history screen for the entry that is
 * tapped. onCreate reads that record once and reads a global setting that decides whether every
 * entry stays visible. onResume enables the buttons and hides the entries that do not match
 * LorreniaFactoryTest.smartSupported. onPause disables the buttons again. A tap starts
 * ShowHistoryActivity with an action naming the entry, except the aging entry, which starts a
 * named activity in another package.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

public class SummaryHistoryActivity extends Activity implements View.OnClickListener {
    private Button mAging;
    private Button mMMI1;
    private Button mMMI2;
    private Button mMMI3;
    private Button mMMI4;
    private Button mPCBA;
    // When set, every history menu entry stays visible
    private boolean showAllMenu = false;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The setting is read only here, at creation, and only the value 1 turns showAllMenu on. A
        // missing key falls back to 0, so changing the setting takes effect only after the
        // activity is created again.
        if (Settings.Global.getInt(getContentResolver(), "show_factory_test_all_menu", 0) == 1) {
            showAllMenu = true;
        }
        // requestWindowFeature has to run before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addPrivateFlags(-2013265920);
        setContentView(R.layout.history_summary);
        mPCBA = (Button) findViewById(R.id.pcba_history);
        mPCBA.setOnClickListener(this);
        // The record must hold at least seven characters: substring(6, 7) throws
        // StringIndexOutOfBoundsException on a shorter string. Index 1 is never read. Index 5
        // feeds aging and index 6 feeds MMI4. For example, "1x01100" makes PCBA green, MMI1 red,
        // MMI2 and MMI3 green, and aging and MMI4 red.
        String result = NvramOperate.readRecordValue();
        Log.i("taoqiong_abcdeffff", "readRecordValue:" + result);
        initStatus(mPCBA, result.substring(0, 1));
        mMMI1 = (Button) findViewById(R.id.mmi1_history);
        mMMI1.setOnClickListener(this);
        initStatus(mMMI1, result.substring(2, 3));
        mMMI2 = (Button) findViewById(R.id.mmi2_history);
        mMMI2.setOnClickListener(this);
        initStatus(mMMI2, result.substring(3, 4));
        mMMI3 = (Button) findViewById(R.id.mmi3_history);
        mMMI3.setOnClickListener(this);
        initStatus(mMMI3, result.substring(4, 5));
        mMMI4 = (Button) findViewById(R.id.mmi4_history);
        mMMI4.setOnClickListener(this);
        initStatus(mMMI4, result.substring(6, 7));
        mAging = (Button) findViewById(R.id.aging_history);
        mAging.setOnClickListener(this);
        initStatus(mAging, result.substring(5, 6));
    }

    /**
     * mPCBA is left out, so pausing never changes its enabled state.
     */
    private void setButtonEnable(boolean flag) {
        try {
            mAging.setEnabled(flag);
            mMMI4.setEnabled(flag);
            mMMI3.setEnabled(flag);
            mMMI2.setEnabled(flag);
            mMMI1.setEnabled(flag);
        } catch (Exception e) {
        }
    }

    /**
     * Only "0" (red) and "1" (green) change the colour. Any other character keeps the layout's
     * default text colour.
     */
    private void initStatus(Button view, String text) {
        Log.i("taoqiong_abcdeffff", "flag:" + text);
        if ("0".equals(text)) {
            view.setTextColor(Color.RED);
        } else if ("1".equals(text)) {
            view.setTextColor(Color.GREEN);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This undoes the disabling done in onPause, so the entries can be tapped only while the
        // activity is in the foreground.
        setButtonEnable(true);
        // Hide the entries that do not apply to this device type
        if (!showAllMenu) {
            // GONE removes the entries from the layout, and nothing here sets them back to
            // VISIBLE. With smartSupported, only PCBA and aging stay; without it, PCBA is hidden.
            // Aging is never hidden.
            if (LorreniaFactoryTest.smartSupported) {
                this.mMMI1.setVisibility(View.GONE);
                this.mMMI2.setVisibility(View.GONE);
                this.mMMI3.setVisibility(View.GONE);
                this.mMMI4.setVisibility(View.GONE);
            } else {
                this.mPCBA.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        setButtonEnable(false);
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }

    @Override
    public void onClick(View v) {
        // The PCBA and MMI entries all open the same ShowHistoryActivity and differ only in the
        // action string, which that activity can read to pick its data.
        switch(v.getId()) {
        case R.id.pcba_history:
            Log.i("SummaryHistoryActivity", "pcba");
            Intent intent = new Intent("new.test.from.pcba");
            intent.setClass(this, ShowHistoryActivity.class);
            startActivity(intent);
            break;
        case R.id.mmi1_history:
            Log.i("SummaryHistoryActivity", "mmi1");
            Intent intent2 = new Intent("new.test.from.mmi1");
            intent2.setClass(this, ShowHistoryActivity.class);
            startActivity(intent2);
            break;
        case R.id.mmi2_history:
            Log.i("SummaryHistoryActivity", "mmi2");
            Intent intent3 = new Intent("new.test.from.mmi2");
            intent3.setClass(this, ShowHistoryActivity.class);
            startActivity(intent3);
            break;
        case R.id.mmi3_history:
            Log.i("SummaryHistoryActivity", "mmi3");
            Intent intent4 = new Intent("new.test.from.mmi3");
            intent4.setClass(this, ShowHistoryActivity.class);
            startActivity(intent4);
            break;
        case R.id.mmi4_history:
            Log.i("SummaryHistoryActivity", "mmi4");
            Intent intent5 = new Intent("new.test.from.mmi4");
            intent5.setClass(this, ShowHistoryActivity.class);
            startActivity(intent5);
            break;
        case R.id.aging_history:
            Log.i("SummaryHistoryActivity", "aging");
            // The aging entry uses an explicit component in another package. startActivity throws
            // ActivityNotFoundException if that package is not installed.
            Intent intent6 = new Intent();
            intent6.setClassName("com.bhpme.AgingTest", "com.bhpme.AgingTest.ShowHistoryActivity");
            startActivity(intent6);
            break;
        }
    }
}
