/*
 * Checks the infrared transmitter. At creation, a background handler thread asks the consumer IR
 * service whether an emitter exists, then transmits a fixed test pattern every two seconds. The
 * main-thread handler turns each outcome into result text. A missing service or emitter reports
 * failure, while each transmit that returns reports success and enables the success button.
 * Transmitting repeats until the activity is destroyed, when pending transmits are removed and the
 * thread's looper quits.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.hardware.ConsumerIrManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.widget.Button;
import android.widget.TextView;

public class TestIRRemote  extends LorreniaFactoryTestItemActivity {
    private volatile Looper mServiceLooper;
    private volatile ServiceHandler mServiceHandler;

    /**
     * Codes 100 and 101 run on the background thread; 200 and 201 run on the main thread.
     */
    private final int MSG_IR_CHECK = 100;
    private final int MSG_IR_TRANSMIT = 101;
    private final int MSG_IR_TEST_FAIL = 200;
    private final int MSG_IR_TEST_SUCCESS = 201;

    private ConsumerIrManager mIRManager = null;
    /**
     * Stays false when the service is absent, which routes the check to failure.
     */
    private boolean mHasIrEmitter = false;
    private TextView mIRTestResult = null;

    private Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_IR_TEST_FAIL) {
                    irTestResult(false);
                }
                else if (msg.what == MSG_IR_TEST_SUCCESS) {
                    // irTestResult enables the button and sets the pass text, which is then
                    // replaced by the title plus the check-result string.
                    irTestResult(true);

                    String str = getResources().getString(R.string.ir_test_result);
                    String strResult = getResources().getString(R.string.ir_check_result);
                    mIRTestResult.setText(str + strResult);
                }
            }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.test_ir_remote);
        setContentView(R.layout.ir_remote_test);

        mTestSuccess = (Button)findViewById(R.id.buttom_button_1);
        mTestSuccess.setEnabled(false);
        mTestFail = (Button)findViewById(R.id.buttom_button_2);
        mIRTestResult = (TextView)findViewById(R.id.ir_test_result_id);
        // May be null; MSG_IR_CHECK tests it before any transmit is queued.
        mIRManager = this.getSystemService(ConsumerIrManager.class);

        HandlerThread thread = new HandlerThread("ir_remote_thread", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);

        // Queued once per creation, not per resume, so transmitting keeps going while the activity
        // is paused.
        mServiceHandler.sendEmptyMessage(MSG_IR_CHECK);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removing the self-repeating transmit stops the loop before the looper quits.
        mServiceHandler.removeMessages(MSG_IR_TRANSMIT);

        if (mServiceLooper != null) {
            mServiceLooper.quit();
            mServiceLooper = null;
        }
    }
    /**
     * The success button is enabled only on a pass; a failure just shows text.
     */
    private void irTestResult(boolean passed) {
        String str = getResources().getString(R.string.ir_test_result);
        String strOK = getResources().getString(R.string.success);
        String strFail = getResources().getString(R.string.fail);

        if (passed) {
            str += strOK;
            mTestSuccess.setEnabled(true);
        }
        else {
            str += strFail;
        }

        mIRTestResult.setText(str);
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }
        @Override
           public void handleMessage(Message msg) {

               if (msg.what == MSG_IR_CHECK) {
                   // Asked on the background thread; without a service the earlier false value
                   // stands.
                   if (mIRManager != null) {
                       mHasIrEmitter = mIRManager.hasIrEmitter();
                   }

                   if (mHasIrEmitter && mIRManager != null) {
                       // The first transmit waits two seconds after the check.
                       mServiceHandler.sendEmptyMessageDelayed(MSG_IR_TRANSMIT, 2000);
                   }
                   else {
                       // No transmit is ever queued in this case, so the failure text is final.
                       mHandler.sendEmptyMessage(MSG_IR_TEST_FAIL);
                   }

               }
               else if (msg.what == MSG_IR_TRANSMIT) {
                   // send a test key pattern
                   mIRManager.transmit(38000, new int[] {9024, 4464, 576, 1632, 576, 560, 576, 1616, 592, 560, 576, 1632, 560,
                           576, 592, 1616, 592, 560, 576, 576, 576, 1632,576, 560, 592, 1616, 576, 560, 576,
                           1632, 560, 592, 560, 1632, 576, 560, 592, 560, 576, 576, 592, 1616, 592, 560, 576,
                           576, 560, 576, 592, 1616, 576, 1616, 592, 1616, 592, 1616, 576, 560, 576, 1632, 560,
                           1632, 576, 1632, 576, 576, 592,40000});

                    //Send result message
                    mHandler.sendEmptyMessage(MSG_IR_TEST_SUCCESS);

                    // Re-queues itself, so the pattern repeats every two seconds plus the time the
                    // transmit takes, and success is posted again each round.
                    mServiceHandler.sendEmptyMessageDelayed(MSG_IR_TRANSMIT, 2000);
               }
    }
  }
}
