/*
 * Lists each SIM slot's state from TelephonyManager as "SIMn: ok" or "not exist" and decides pass
 * or fail. A system property selects one-card mode, where any inserted card passes; otherwise
 * every slot must hold a card. A failure disables the success button and shows an insert-SIM hint.
 * When smart testing is supported, onStart clicks the success or fail button 800 ms later if the
 * base class reports auto-test mode.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

public class LorreniaSimCardTest extends LorreniaFactoryTestItemActivity {

    private static final String TAG = "SimCardTest";
    /**
     * Read once when the class loads; the default false means every slot must hold a card.
     */
    private static boolean insertOneCard = SystemProperties.getBoolean("ro.sim.test.one.card", false);
    private ListView mListView;
    private TextView mButtonBottomHint;
    /**
     * Starts true, so in all-slots mode only a missing card clears it.
     */
    private boolean mSuccess = true;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // in one-card mode, fail until an inserted card is found
        if (insertOneCard) {
            mSuccess = false;
        }

        setTitle(getString(R.string.sim_card));
        setContentView(R.layout.simcard_layout);
        mListView = (ListView) findViewById(R.id.list_view);
        mTestSuccess = (Button) findViewById(R.id.buttom_button_1);
        mTestFail = (Button) findViewById(R.id.buttom_button_2);

        mButtonBottomHint = (TextView) findViewById(R.id.button_bottom_hint);
        mButtonBottomHint.setText(R.string.hint_insert_sim);
        // The hint stays hidden until a failing slot makes it visible.
        mButtonBottomHint.setVisibility(View.GONE);

        boolean isInsert = false;
        // With zero slots the loop never runs: all-slots mode then passes with an empty list,
        // while one-card mode fails.
        int simCount = telephonyManager.getSimCount();
        Log.d(TAG,"simCount = "+simCount);
        String[] strings = new String[simCount];
        for (int i = 0; i < simCount; i++) {
            int simState = telephonyManager.getSimState(i);
            Log.d(TAG, "simState["+i+"]" +simState);
            // Holds only the current slot's result and is overwritten on each pass.
            isInsert = isInsert(simState);
            // Slot index 0 is shown as "SIM1", index 1 as "SIM2".
            strings[i] = "SIM" + (i + 1) + ": " + getResources().getString(isInsert ? R.string.sim_card_ok : R.string.sim_card_not_exist);
            // in one-card mode any inserted card passes, otherwise every slot needs a card
            if (isInsert) {
                if (insertOneCard) {
                    mSuccess = true;
                }
            } else {
                if (!insertOneCard) {
                    mTestSuccess.setEnabled(false);
                    mButtonBottomHint.setVisibility(View.VISIBLE);
                    mSuccess = false;
                }
            }
        }
        // in one-card mode, fail when no card was found
        if (insertOneCard && !mSuccess) {
            mTestSuccess.setEnabled(false);
            mButtonBottomHint.setVisibility(View.VISIBLE);
            mSuccess = false;
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.list_item_1, strings);
        mListView.setAdapter(adapter);
    }

    /**
     * Any state other than ABSENT or UNKNOWN counts as inserted, so a PIN-locked card, for
     * example, is treated as present.
     */
    private static boolean isInsert(int simState) {
        if (simState == TelephonyManager.SIM_STATE_ABSENT
                || simState == TelephonyManager.SIM_STATE_UNKNOWN) {
            return false;
        } else {
            return true;
        }
    }

    protected void onStart() {
        super.onStart();
        // Without smart support no automatic click happens, and the tester picks the result by
        // hand.
        if (!LorreniaFactoryTest.smartSupported) {
            return ;
        }
        // The Handler is created on the UI thread, so the click runs there 800 ms later, and only
        // when isAutoTest is true.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (mSuccess) {
                    if (isAutoTest()) {
                        mTestSuccess.performClick();
                    }
                } else {
                    if (isAutoTest()) {
                        mTestFail.performClick();
                    }
                }
            }
        }, 800);
    }
}
