/*
 * Keeps the phone test screen in step with the SIM slots and the cell signal. onResume reads the
 * current SignalStrength, registers a TelephonyCallback and redraws; onPause unregisters it. Each
 * signal change stores the new value in mSignalStrength and calls updateView, which rebuilds the
 * whole tip text from fresh slot states and that stored value, then decides whether Pass is
 * enabled.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.telephony.CellSignalStrength;
import android.telephony.SignalStrength;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

/**
 * Phone signal test: a SIM card must be ready in one of the slots and the network signal must be
 * above "none". Pass is enabled only then; with no card the screen shows the missing card and
 * only Fail remains.
 */
public class SignalTest extends LorreniaFactoryTestItemActivity {
    private static final String TAG = "SignalTest";
    private TelephonyManager mTelephonyManager;
    private TextView mTips;
    private TextView mButtonBottomHint;
    /**
     * The last known strength; while it is null with a ready card, updateView shows the searching
     * text.
     */
    private SignalStrength mSignalStrength;

    /**
     * A single instance, so onPause unregisters the same callback that onResume registered.
     */
    private final SignalCallback mSignalCallback = new SignalCallback();

    class SignalCallback extends TelephonyCallback implements TelephonyCallback.SignalStrengthsListener {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            mSignalStrength = signalStrength;
            updateView();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.phone);
        setContentView(R.layout.test_phone);

        mTestSuccess = (Button) findViewById(R.id.buttom_button_1);
        mTestSuccess.setEnabled(false);
        mTestFail = (Button) findViewById(R.id.buttom_button_2);

        mTips = (TextView) findViewById(R.id.tips);
        mButtonBottomHint = (TextView) findViewById(R.id.button_bottom_hint);
        mButtonBottomHint.setVisibility(View.VISIBLE);
        mButtonBottomHint.setText(R.string.hint_can_you_call);

        mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read first so the screen has a value before the first callback arrives.
        mSignalStrength = mTelephonyManager.getSignalStrength();
        // Callbacks run through the main executor, so updateView can touch views directly.
        mTelephonyManager.registerTelephonyCallback(getMainExecutor(), mSignalCallback);
        updateView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mTelephonyManager.unregisterTelephonyCallback(mSignalCallback);
    }

    /**
     * Shows the card state of each slot and the signal, and enables Pass when a ready card has
     * signal.
     */
    private void updateView() {
        StringBuilder text = new StringBuilder();
        boolean simReady = false;
        // Slot states are read again on every update. With zero slots no slot line is written and
        // simReady stays false.
        int slots = mTelephonyManager.getActiveModemCount();
        for (int i = 0; i < slots; i++) {
            int state = mTelephonyManager.getSimState(i);
            boolean ready = state == TelephonyManager.SIM_STATE_READY;
            // One ready slot is enough.
            simReady |= ready;
            text.append(getString(R.string.signal_sim_slot, i + 1))
                    .append(getString(ready ? R.string.sim_card_ok : R.string.sim_card_not_exist))
                    .append('\n');
        }

        int level = CellSignalStrength.SIGNAL_STRENGTH_NONE_OR_UNKNOWN;
        // The signal is read only when a card is ready; otherwise level stays NONE_OR_UNKNOWN and
        // Pass stays off.
        if (simReady && mSignalStrength != null) {
            level = mSignalStrength.getLevel();
            int dbm = getDbm(mSignalStrength);
            text.append(getString(R.string.signal_strength_value, dbm, level));
        } else if (simReady) {
            text.append(getString(R.string.signal_searching));
        }
        Log.d(TAG, "slots=" + slots + " simReady=" + simReady + " level=" + level);

        // Example: a ready card with getLevel() 2 gives ok true; level 0 keeps the text red and
        // Pass disabled.
        boolean ok = simReady && level > CellSignalStrength.SIGNAL_STRENGTH_NONE_OR_UNKNOWN;
        // trim removes the newline after the last slot line when no signal text follows it.
        mTips.setText(text.toString().trim());
        mTips.setTextColor(ok ? Color.GREEN : Color.RED);
        if (!simReady) {
            mButtonBottomHint.setText(R.string.hint_insert_sim);
        } else {
            mButtonBottomHint.setText(R.string.hint_can_you_call);
        }
        mTestSuccess.setEnabled(ok);
    }

    /**
     * The strength of the first valid cell measurement, or 0 when there is none.
     */
    private int getDbm(SignalStrength signalStrength) {
        List<CellSignalStrength> list = signalStrength.getCellSignalStrengths();
        // getDbm reports Integer.MAX_VALUE when unavailable, so those cells are skipped; list
        // order decides which cell is shown.
        for (CellSignalStrength cell : list) {
            int dbm = cell.getDbm();
            if (dbm != Integer.MAX_VALUE) {
                return dbm;
            }
        }
        return 0;
    }
}
