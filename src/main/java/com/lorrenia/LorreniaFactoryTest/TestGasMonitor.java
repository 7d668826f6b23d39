/*
 * Runs a gas sensor check. On resume, a background handler thread switches the sensor on through
 * the service manager and, if that call returns true, asks for data every two seconds through a
 * callback. Each callback result is split on commas and handed to the main-thread handler, which
 * shows it, schedules the next request and decides the outcome. A first field above zero enables
 * the success button and stops polling, and too many undecided readings show failure. Pausing
 * drops pending requests and display messages, then switches the sensor off.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import com.lorrenia.server.AServiceManager;
import com.lorrenia.server.IADaemonCallback;

public class TestGasMonitor  extends LorreniaFactoryTestItemActivity {
    private final String TAG ="TestGasMonitor";
    /**
     * Codes 100 to 102 are handled by ServiceHandler on the background thread; 103 is handled by
     * mHandler on the main thread.
     */
    private final int MSG_OPEN_GAS_SENSOR = 100;
    private final int MSG_CLOSE_GAS_SENSOR = 101;
    private final int MSG_GET_SENSOR_DATA = 102;
    private final int MSG_DISPLAY_AIR_DATA = 103;
    private TextView mGasInfoValue = null;
    private AServiceManager mAServiceManager;
    private boolean   mGasTestFlag = false;
    /**
     * Counts undecided readings (missing or not above zero); it is kept across pauses and resumes.
     */
    private int mCount = 0;
    private volatile Looper mServiceLooper;
    private volatile ServiceHandler mServiceHandler;
    /**
     * Built with the no-argument constructor while the activity is constructed, so it runs on the
     * main looper, where view updates belong.
     */
    private Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Log.i(TAG, "<GasMonitor>, handleMessage, msg.what=" + msg.what);
                if (msg.what == MSG_DISPLAY_AIR_DATA) {
                    Log.i(TAG, "<handleMessage>, mGetResult.length=" + mGetResult.length + 
                       "  mGetResult[0]=" + mGetResult[0]);
                    // The next request is queued before the reading is judged, and the success and
                    // fail branches remove it again, so polling continues only while the result is
                    // undecided.
                    mServiceHandler.sendEmptyMessageDelayed(MSG_GET_SENSOR_DATA, 2000);
                    String str = getResources().getString(R.string.test_gas_title);
                    str += " : ";
                    String resultText = mGetResult[0];
                    // Only the first comma-separated field counts. For example, a result "0.8,12"
                    // gives "0.8", which parses above zero and passes. A null first field falls
                    // through to the counting branches.
                    if (mGetResult[0] != null && Float.valueOf(mGetResult[0]) > 0f) {
                        resultText = getResources().getString(R.string.success);
                        mTestSuccess.setEnabled(true);
                        mServiceHandler.removeMessages(MSG_GET_SENSOR_DATA);
                    } else if (mCount > 10){
                        resultText = getResources().getString(R.string.fail);
                        mServiceHandler.removeMessages(MSG_GET_SENSOR_DATA);
                    }
                    else {
                        ++mCount;
                    }
                    mGasInfoValue.setText(str + resultText);
                }
            }
    };

    private IADaemonCallback mCallback = new MyCallback();

    /**
     * A binder stub, so onResult may run on a binder thread; it only stores the fields and posts
     * to the main handler.
     */
    private class MyCallback extends IADaemonCallback.Stub {
        public void onResult(String result) {
            Log.i(TAG, "<GasMonitor>, result=" + result);
            if (result != null) {
                // A null result is dropped without a display message, and since only that message
                // schedules the next request, polling stops.
                mGetResult = result.split(",");
                mHandler.sendEmptyMessage(MSG_DISPLAY_AIR_DATA);
            }
        }
    }

    /**
     * Holds only nulls until the first callback replaces the whole array.
     */
    private String[] mGetResult = new String[5];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.test_gas_title);
        setContentView(R.layout.gas_monitor_test);
        mAServiceManager = this.getSystemService(AServiceManager.class);
        mGasInfoValue = (TextView)findViewById(R.id.gas_current_id);
        mTestSuccess = (Button)findViewById(R.id.buttom_button_1);
        mTestSuccess.setEnabled(false);
        mTestFail = (Button)findViewById(R.id.buttom_button_2);

        // Service calls run on this thread, off the main thread.
        HandlerThread thread = new HandlerThread("gas_monitor_thread", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reopened on every resume because onPause switches the sensor off.
        mServiceHandler.sendEmptyMessage(MSG_OPEN_GAS_SENSOR);
    }
    @Override
    protected void onPause() {
        super.onPause();
        mServiceHandler.removeMessages(MSG_GET_SENSOR_DATA);
        mServiceHandler.removeMessages(MSG_OPEN_GAS_SENSOR);
        mHandler.removeMessages(MSG_DISPLAY_AIR_DATA);
        // Switched off directly on the main thread after the queued messages are removed.
        mAServiceManager.StartGasSensor(0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Quitting ends the handler thread; anything still queued is discarded.
        if (mServiceLooper != null) {
            mServiceLooper.quit();
            mServiceLooper = null;
        }
    }
    /**
     * Shows the CO2 text and enables success when it parses to an integer from 1 to 5; a
     * non-numeric string makes Integer.valueOf throw.
     */
    private void setAirDetectionValue(String CO2, String vol, String part){
        String str = getResources().getString(R.string.str_current_value);
        int id;

        if (CO2 != null) {
            str += CO2;
            mGasInfoValue.setText(str);
            id = Integer.valueOf(CO2);

            if (id > 0 && id < 6) {
                mTestSuccess.setEnabled(true);
            }
        }
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }
        @Override
           public void handleMessage(Message msg) {
               if (msg.what == MSG_OPEN_GAS_SENSOR) {
                   boolean ret;
                   // The boolean returned here gates the first request, so a failed start leaves
                   // the screen with no result and no polling.
                   ret = mAServiceManager.StartGasSensor(1);
                   mGasTestFlag = ret;
                   Log.i(TAG, "<GasMonitor>, return StartGasSensor, ret=" + ret);
                   if (ret) {
                       mServiceHandler.sendEmptyMessageDelayed(MSG_GET_SENSOR_DATA, 2000);
                   }
               }
               else if (msg.what == MSG_GET_SENSOR_DATA) {
                   // Asynchronous: the reading arrives later through mCallback, not as a return
                   // value.
                   mAServiceManager.GetGasData(mCallback);
               }
               else if (MSG_CLOSE_GAS_SENSOR == msg.what) {
                  mAServiceManager.StartGasSensor(0);
               }
           }
    }
}
