/*
 * Runs a fingerprint hardware check: onCreate confirms that one of the listed sensor device nodes
 * exists, and onResume requests a challenge and starts an enrollment whose token carries that
 * challenge. By default the first enrollment progress callback passes the test at once. When
 * ro.agui.whole.enroll is set, progress fills a bar, and at zero remaining the activity switches
 * to authentication. A successful authentication is posted to mHandler, which enables the pass
 * button, stops authentication, requests removal of fingerprints for the user and may chain to the
 * next test. onPause cancels both operations and finishes the activity.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.content.Intent;
import android.hardware.fingerprint.Fingerprint;
import android.hardware.fingerprint.FingerprintEnrollOptions;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

public class PCBAFingerprintByEnroll extends LorreniaFactoryTestItemActivity {

    private static final String TAG = "FingerprintTest";
    /**
     * deviceExists returns true as soon as any of these paths exists; if none exists, onCreate
     * returns before fetching the manager, so onResume takes its hardware-unavailable branch and
     * replaces the not-found text.
     */
    private static final String[] DEVICES = {
            "/dev/esfp0",
            "/dev/goodix_fp",
            "/dev/madev0",
            "/dev/sunwave_fp",
            "/dev/cs_spi",
    };
    private TextView mTextView;


    /**
     * Codes posted by mAuthCallback; only the success code does any work in mHandler, the others
     * just break.
     */
    private static final int MSG_FINGER_AUTH_SUCCESS = 1001;
    private static final int MSG_FINGER_AUTH_FAIL = 1002;
    private static final int MSG_FINGER_AUTH_ERROR = 1003;
    private static final int MSG_FINGER_AUTH_HELP = 1004;

    private CancellationSignal mFingerprintCancel;

    private FingerprintManager mFingerprintManager = null;
    private CancellationSignal mEnrollmentCancel = null;

    private String mTestItemAction;
    /**
     * Written in the generateChallenge callback immediately before getToken reads it, so the token
     * always embeds the latest challenge.
     */
    private long mChallenge;
    private int mUser = UserHandle.myUserId();

    private Fingerprint mFingerprintRemoving;

    /**
     * Handles the success path on the handler instead of in the authentication callback itself.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.i("FingerprintTest", "msg.what:" + msg.what);
            switch (msg.what) {
                case MSG_FINGER_AUTH_SUCCESS:
                    mTestSuccess.setEnabled(true);
                    mTextView.setText(R.string.fingerprint_test_success);

                    stopFingerprint();
                    mFingerprintCancel = null;

                    // A Fingerprint with biometric id 0 is passed to remove for this user; the
                    // result only reaches mRemoveCallback, which logs it.
                    final Fingerprint fp = new Fingerprint(null, mUser, 0, 0);
                    mFingerprintManager.remove(fp, mUser, mRemoveCallback);
                    // Only when launched with this action does the test chain straight to
                    // AguiTPKeyTest and finish; otherwise the user confirms with the enabled pass
                    // button.
                    if ("agui.g61.pad.action".equals(mTestItemAction)) {
                        Intent mIntent = new Intent("agui.g61.pad.action");
                        mIntent.setClass(PCBAFingerprintByEnroll.this, AguiTPKeyTest.class);
                        startActivity(mIntent);
                        PCBAFingerprintByEnroll.this.finish();
                    }
                    break;
                case MSG_FINGER_AUTH_FAIL:
                    break;
                case MSG_FINGER_AUTH_ERROR:
                    break;
                case MSG_FINGER_AUTH_HELP:
                    break;
                default:
                    Log.d(TAG, "Not available");
                    break;
            }
        }
    };

    /**
     * Both outcomes just clear mFingerprintRemoving and log; no other step waits for removal to
     * finish.
     */
    private FingerprintManager.RemovalCallback mRemoveCallback = new FingerprintManager.RemovalCallback() {
        @Override
        public void onRemovalSucceeded(Fingerprint fingerprint, int remaining) {
            mFingerprintRemoving = null;
            Log.i("factory_abcdef", "remove success:" + fingerprint.getBiometricId());
        }

        @Override
        public void onRemovalError(Fingerprint fp, int err, CharSequence errString) {
            mFingerprintRemoving = null;
            Log.i("factory_abcdef", "remove error :" + fp.getBiometricId());
        }
    };

    /**
     * Failure, error and help post codes that mHandler ignores, so their only visible effect is
     * the text set here.
     */
    private FingerprintManager.AuthenticationCallback mAuthCallback
            = new FingerprintManager.AuthenticationCallback() {

        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            mHandler.obtainMessage(MSG_FINGER_AUTH_SUCCESS).sendToTarget();
        }

        @Override
        public void onAuthenticationFailed() {
            mHandler.obtainMessage(MSG_FINGER_AUTH_FAIL).sendToTarget();
            mTextView.setText(R.string.fingerprint_test_fail);
        }

        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
            mHandler.obtainMessage(MSG_FINGER_AUTH_ERROR, errMsgId, 0, errString).sendToTarget();
            mTextView.setText(errString);
        }

        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            mHandler.obtainMessage(MSG_FINGER_AUTH_HELP, helpMsgId, 0, helpString).sendToTarget();
            mTextView.setText(helpString);
        }
    };

    private ProgressBar pb;
    /**
     * Initial bar maximum used before any progress arrives; in whole-enroll mode the first
     * callback replaces it with remaining + 1.
     */
    private int progressMax = 12;
    private boolean isFirstEnroll = true;
    public FingerprintManager.EnrollmentCallback mEnrollmentCallback = new FingerprintManager.EnrollmentCallback() {
        @Override
        public void onEnrollmentProgress(int remaining) {
            Log.d(TAG, "onEnrollmentProgress remaining == " + remaining);
            // Without the property, the first progress callback of any value passes the test and
            // cancels enrollment, so authentication is never started.
            if (!SystemProperties.getBoolean("ro.agui.whole.enroll", false)) {
                mTestSuccess.setEnabled(true);
                mTextView.setText(R.string.fingerprint_test_success);
                cancelEnrollment();
            } else {
                if (isFirstEnroll) {
                    // Example: first callback remaining = 11 gives max 12 and progress 1; each
                    // touch lowers remaining until remaining = 0 gives progress 12, a full bar.
                    progressMax = remaining + 1;
                    pb.setMax(progressMax);
                    isFirstEnroll = false;
                }
                pb.setProgress(progressMax - remaining);
                // Once enrollment completes, enrollment is cancelled and authentication starts, so
                // the user must touch again and match the new enrollment before the test passes.
                if (remaining == 0) {
                    mTextView.setText(getResources().getString(R.string.fingerprint_touch_calibartion));
                    cancelEnrollment();
                    startFingerprint();
                    pb.setVisibility(View.GONE);
                } else {
                    mTextView.setText(getResources().getString(R.string.fingerprint_touch_sensor));
                }
            }
        }

        @Override
        public void onEnrollmentHelp(int helpMsgId, CharSequence helpString) {
            Log.d(TAG, "onEnrollmentHelp  helpString: " + helpString);
            mTextView.setText(helpString);
        }

        // Errors are only logged; the text keeps the last help or prompt message.
        @Override
        public void onEnrollmentError(int errMsgId, CharSequence errString) {
            Log.d(TAG, "onEnrollmentError errString:" + errString);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved so the success handler can decide whether to chain to the next activity.
        mTestItemAction = getIntent().getAction();
        Log.i("factory_new", "PCBAFingerprintByEnroll action:" + getIntent().getAction());
        setContentView(R.layout.test_fingerprint);
        mTextView = (TextView) findViewById(R.id.textView1);
        mTextView.setText(getResources().getString(R.string.fingerprint_touch_sensor));

        mTestSuccess = (Button) findViewById(R.id.buttom_button_1);
        mTestSuccess.setEnabled(false);
        mTestFail = (Button) findViewById(R.id.buttom_button_2);
        pb = (ProgressBar) findViewById(R.id.pb_id);
        // The progress bar is made visible only in whole-enroll mode, starting at 0 of the default
        // maximum.
        if (SystemProperties.getBoolean("ro.agui.whole.enroll", false)) {
            pb.setVisibility(View.VISIBLE);
            pb.setMax(progressMax);
            pb.setProgress(0);
        }
        if (!deviceExists()) {
            showMessage(R.string.fingerprint_error_device_not_found);
            return;
        }
        mFingerprintManager = getSystemService(FingerprintManager.class);
    }

    /**
     * Empty override: the back key does nothing, so this test cannot be left with it.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mFingerprintManager != null && mFingerprintManager.isHardwareDetected()) {
            // In whole-enroll mode existing enrollments are removed first; removal and the
            // challenge request below are both asynchronous and are not ordered against each
            // other.
            if (SystemProperties.getBoolean("ro.agui.whole.enroll", false)
                    && mFingerprintManager.hasEnrolledFingerprints()) {
                Log.i("factory_abcdef", "has");
                final Fingerprint fp = new Fingerprint(null, mUser, 0, 0);
                mFingerprintManager.remove(fp, mUser, mRemoveCallback);
            } else {
                Log.i("factory_abcdef", "no");
            }
            // The challenge from generateChallenge is packed into the token given to enroll(), so
            // enrollment starts when the challenge arrives.
            mEnrollmentCancel = new CancellationSignal();
            // Enroll runs inside the challenge callback, using the same CancellationSignal that
            // cancelEnrollment cancels.
            mFingerprintManager.generateChallenge(mUser, (sensorId, userId, challenge) -> {
                mChallenge = challenge;
                final byte[] token = getToken();
                mFingerprintManager.enroll(token,
                        mEnrollmentCancel,
                        mUser, mEnrollmentCallback,
                        FingerprintManager.ENROLL_ENROLL, new FingerprintEnrollOptions.Builder().build());
            });
        } else {
            showMessage(R.string.fingerprint_error_hw_not_available);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both operations are cancelled and the activity finishes, so leaving the screen always
        // ends this test run rather than resuming it later.
        cancelEnrollment();

        stopFingerprint();
        finish();
    }

    private void startFingerprint() {
        mFingerprintCancel = new CancellationSignal();
        // Authenticates with no crypto object, flags 0 and no handler, reporting only to
        // mAuthCallback.
        mFingerprintManager.authenticate(null, mFingerprintCancel, 0,
                mAuthCallback, null);
    }

    /**
     * Cancels only a live, not yet cancelled signal and clears the field, so repeated calls do
     * nothing.
     */
    private void stopFingerprint() {
        if (mFingerprintCancel != null) {
            if (!mFingerprintCancel.isCanceled()) mFingerprintCancel.cancel();
        }
        mFingerprintCancel = null;
    }

    private void cancelEnrollment() {
        // The field is not cleared; calling cancel again on an already cancelled signal has no
        // effect.
        if (mEnrollmentCancel != null) mEnrollmentCancel.cancel();
    }

    private void showMessage(int id) {
        mTextView.setText(getResources().getString(id));
    }

    private boolean deviceExists() {
        for (String device : DEVICES) {
            File file = new File(device);
            if (file.exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The 69-byte token starts zero-filled; the 28 bytes from getBytes are copied to indices 1 to
     * 28, leaving index 0 and 29 to 68 zero. Example: challenge 0x0102 gives token[1] = 0x02 and
     * token[2] = 0x01.
     */
    private byte[] getToken() {
        byte[] token = new byte[69];
        byte[] tmp = getBytes(mChallenge);
        for (int i = 0; i < tmp.length; i++) {
            token[i + 1] = tmp[i];
        }
        return token;
    }

    private byte[] getBytes(long challenge) {
        // Bytes 0 to 7 hold the challenge least significant byte first, 8 to 14 are zero, 16 to 23
        // keep their default zero, and 15 and 27 get the fixed values below.
        byte[] array = new byte[28];
        array[0] = (byte) (0xFF & challenge);
        // Shift binds tighter than &, so this is 0xFF & (challenge >> 8), the second-lowest byte.
        array[1] = (byte) (0xFF & challenge >> 8);
        array[2] = (byte) (0xFF & challenge >> 16);
        array[3] = (byte) (0xFF & challenge >> 24);
        array[4] = (byte) (0xFF & challenge >> 32);
        array[5] = (byte) (0xFF & challenge >> 40);
        array[6] = (byte) (0xFF & challenge >> 48);
        array[7] = (byte) (0xFF & challenge >> 56);
        array[8] = 0;
        array[9] = 0;
        array[10] = 0;
        array[11] = 0;
        array[12] = 0;
        array[13] = 0;
        array[14] = 0;
        array[15] = 2;
        array[24] = 0;
        array[25] = 0;
        array[26] = 0;
        array[27] = 1;

        return array;
    }
}
