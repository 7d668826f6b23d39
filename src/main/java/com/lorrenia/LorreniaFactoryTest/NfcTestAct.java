/*
 * Runs an NFC tag check across the activity lifecycle. onCreate finds the adapter, registers for
 * adapter state broadcasts and tries to switch NFC on. onResume starts reader mode and onPause
 * stops it, with mReaderMode keeping the two calls balanced; when the adapter turns on while the
 * screen is in the foreground, the state receiver starts reader mode as well. A discovered tag
 * goes from the reader callback to the UI thread, where showTag records it, shows its id and
 * enables Pass.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * NFC test: the reader waits for a tag; when one is seen its id is shown and Pass is enabled.
 * Without an NFC adapter the screen says so and only Fail remains. NFC is switched on if it is
 * off.
 */
public class NfcTestAct extends LorreniaFactoryTestItemActivity {
    private static final String TAG = "NfcTestAct";
    /**
     * Reader mode polls only these four tag technologies; no extras bundle is passed to
     * enableReaderMode.
     */
    private static final int READER_FLAGS = NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B
            | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V;
    private NfcAdapter mNfcAdapter;
    private TextView mTips;
    private TextView mButtonBottomHint;
    /**
     * True between onResume and onPause; the state receiver checks it so that reader mode is
     * started only in the foreground.
     */
    private boolean mResumed = false;
    /**
     * Set only after enableReaderMode succeeds, so startReader does not enable it twice and
     * onPause disables it only when it is on.
     */
    private boolean mReaderMode = false;
    private boolean mTagFound = false;

    private NfcAdapter.ReaderCallback mReaderCallback = new NfcAdapter.ReaderCallback() {
        @Override
        public void onTagDiscovered(final Tag tag) {
            // Called on a binder thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showTag(tag);
                }
            });
        }
    };

    private BroadcastReceiver mStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as STATE_OFF, so such a broadcast, like the turning-on and
            // turning-off states, changes nothing.
            int state = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF);
            Log.d(TAG, "adapter state " + state);
            if (state == NfcAdapter.STATE_ON) {
                // Keeps the tag id on screen when a tag has already been read.
                if (!mTagFound) {
                    mTips.setText(R.string.nfc_tips);
                }
                // In the background nothing starts here; onResume starts the reader later.
                if (mResumed) {
                    startReader();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.nfc);
        setContentView(R.layout.test_nfc);

        mTestSuccess = (Button) findViewById(R.id.buttom_button_1);
        mTestSuccess.setEnabled(false);
        mTestFail = (Button) findViewById(R.id.buttom_button_2);

        mTips = (TextView) findViewById(R.id.tips);
        mButtonBottomHint = (TextView) findViewById(R.id.button_bottom_hint);
        mButtonBottomHint.setVisibility(View.VISIBLE);
        mButtonBottomHint.setText(R.string.hint_nfc_read);

        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // Returning here skips registering the receiver, so later lifecycle methods check
        // mNfcAdapter before touching the adapter or unregistering.
        if (mNfcAdapter == null) {
            mTips.setText(R.string.nfc_not_found);
            mTips.setTextColor(Color.RED);
            return;
        }
        registerReceiver(mStateReceiver, new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED));
        if (mNfcAdapter.isEnabled()) {
            mTips.setText(R.string.nfc_tips);
        } else {
            mTips.setText(R.string.nfc_opening);
            try {
                // System API; the state broadcast reports when it is on.
                mNfcAdapter.enable();
            } catch (RuntimeException e) {
                Log.e(TAG, "enable failed: " + e);
            }
            // If the adapter is not on yet, the tip stays on the opening text until the STATE_ON
            // broadcast replaces it.
            if (mNfcAdapter.isEnabled()) {
                mTips.setText(R.string.nfc_tips);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mResumed = true;
        if (mNfcAdapter != null) {
            // If this fails, mReaderMode stays false, so the STATE_ON broadcast can try again.
            startReader();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mResumed = false;
        if (mNfcAdapter != null && mReaderMode) {
            try {
                mNfcAdapter.disableReaderMode(this);
            } catch (RuntimeException e) {
                Log.e(TAG, "disableReaderMode failed: " + e);
            }
            // Cleared even when disabling threw, so the next onResume tries to enable reader mode
            // again.
            mReaderMode = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mNfcAdapter != null) {
            unregisterReceiver(mStateReceiver);
        }
    }

    private void startReader() {
        if (mReaderMode) {
            return;
        }
        try {
            mNfcAdapter.enableReaderMode(this, mReaderCallback, READER_FLAGS, null);
            mReaderMode = true;
        } catch (RuntimeException e) {
            Log.e(TAG, "enableReaderMode failed: " + e);
        }
    }

    private void showTag(Tag tag) {
        // The posted runnable can run after the activity has begun finishing; in that case the
        // views are left alone.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        mTagFound = true;
        String id = toHex(tag.getId());
        Log.d(TAG, "tag " + id);
        mTips.setText(getString(R.string.nfc_tagid) + id);
        mTips.setTextColor(Color.GREEN);
        mTestSuccess.setEnabled(true);
    }

    /**
     * Example: the id bytes {0x04, -95} give "04A1"; masking with 0xff turns -95 into 161 (A1)
     * instead of a sign-extended value. A null id gives an empty string.
     */
    private static String toHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }
}
