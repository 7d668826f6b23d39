/*
 * Runs a factory check of an intercom radio module. Three seconds after creation it starts an
 * external intercom service, then updates pass labels from that service's broadcasts: start
 * complete marks init, call state marks send, and play state marks receive. The PTT button sends
 * start and stop broadcasts back to the service. When the hal system property is set, a handler
 * also polls a sysfs hall file each second for antenna install and removal steps. Every step sets
 * a shared pass flag, and checkTestRest enables the success button once all required flags are
 * true.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * The success and fail buttons assigned in onCreate are inherited fields. The success button stays
 * disabled until checkTestRest sees every required step pass.
 */
public class IComTestActivity extends LorreniaFactoryTestItemActivity {
    private static final String TAG = "IComTestActivity";

    private TextView mTips;
    private TextView mChannelInfo;
    private TextView mMCUVersion;
    private TextView mDMRVersion;
    private TextView mInitTest;
    private TextView mSendTest;
    private TextView mRecvTest;

    private String mPassStr;
    private String mNotPassStr;
    private String mInitTestStr;
    private String mSendTestStr;
    private String mRecvTestStr;

    private Button   mPttSend;
    private Resources mResources;
  
    private static final int LONG_PRESS_TIME = 200;
    /**
     * Upper limit, in milliseconds, on one held PTT press; the timeout message stops the call
     * after 30 s even if the finger stays down.
     */
    private static final int MAX_AUDIO_TIME = 30000;
    private static final int MSG_CALL_START = 1;
    private static final int MSG_CALL_TIMEOUT = 2;
    private static final int MSG_OPEN_DEVICE = 3;

    /**
     * True between a START_PTT broadcast and its STOP_PTT, so each start is paired with exactly
     * one stop however many touch or timeout events arrive.
     */
    private boolean mIsCallStart = false;
    private boolean mIsSendPassed = false;
    private boolean mIsRecvPassed = false;
    private boolean mIsInitPassed = false;
    /**
     * Set at the end of the first start-complete broadcast, after OPEN_TEST is sent; it gates
     * enabling the PTT button.
     */
    private boolean mIsTestMode = false;

    /**
     * Actions broadcast to the intercom service; the START_COMPLETE group below are the actions
     * received back from it.
     */
    private static final String TEST_START_PTT = "agui.intercom.intent.action.START_PTT";
    private static final String TEST_STOP_PTT = "agui.intercom.intent.action.STOP_PTT";
    private static final String TEST_OPEN = "agui.intercom.intent.action.OPEN_TEST";
    private static final String TEST_STOP_DEVICE = "agui.intercom.intent.action.STOP_DEVICE";
    
    private static final String START_COMPLETE_ACTION = "agui.intercom.intent.action.START_COMPLETE";
    private static final String START_TIMEOUT_ACTION = "agui.intercom.intent.action.START_TIMEOUT";
    private static final String PLAY_STATE_CHANGED_ACTION = "agui.intercom.intent.action.PLAY_STATE_CHANGED";
    private static final String CALL_STATE_CHANGED_ACTION = "agui.intercom.intent.action.CALL_STATE_CHANGED";
    
    private IntentFilter mIntentFilter;
    /**
     * Created while the activity is constructed on the main thread, so these messages run there
     * and may touch views directly.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CALL_START:
                    startPtt();
                    break;
                case MSG_CALL_TIMEOUT:
                    stopPtt();
                    break;
                case MSG_OPEN_DEVICE:
                    openDevice();
                default:
                    break;
            }
        }
    };

    /**
     * Routes each of the four registered actions to its handler; an intent with a null action is
     * only logged.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "onReceive action:" + action);
            if (action != null) {
                if (START_COMPLETE_ACTION.equals(action)) {
                    handleIntercomStartComplete(intent);
                } else if (START_TIMEOUT_ACTION.equals(action)) {
                    handleIntercomStartTimeout(intent);
                } else if (PLAY_STATE_CHANGED_ACTION.equals(action)) {
                    handlePlayStateChanged(intent);
                } else if (CALL_STATE_CHANGED_ACTION.equals(action)) {
                    handleCallStateChanged(intent);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.intercom_test));
        setContentView(R.layout.test_intercom);

        mResources = getResources();

        mTips = (TextView) findViewById(R.id.intercom_tips);
        mMCUVersion = (TextView) findViewById(R.id.mcu_version);
        mDMRVersion = (TextView) findViewById(R.id.dmr_version);
        mChannelInfo = (TextView) findViewById(R.id.channel_info);

        mInitTest = (TextView) findViewById(R.id.init_test);
        mSendTest = (TextView) findViewById(R.id.send_test);
        mRecvTest = (TextView) findViewById(R.id.recv_test);
        mChannelInfo.setVisibility(View.GONE);

        mPassStr = getString(R.string.str_pass);
        mNotPassStr = getString(R.string.str_notpass);
        mInitTestStr = getString(R.string.intercom_init_test);
        mSendTestStr = getString(R.string.intercom_send_test);
        mRecvTestStr = getString(R.string.intercom_recv_test);
        // With hall support, the labels are numbered in test order: 1 antenna install, 2 init, 3
        // send, 4 receive, 5 antenna removal. Every row starts red and not passed.
        if (mIsHallSupport) {
            mInitTest.setText("2." + mInitTestStr + mNotPassStr);
            mInitTest.setTextColor(Color.RED);
            mSendTest.setText("3." + mSendTestStr + mNotPassStr);
            mSendTest.setTextColor(Color.RED);
            mRecvTest.setText("4." + mRecvTestStr + mNotPassStr);
            mRecvTest.setTextColor(Color.RED);
        } else {
            mInitTest.setText(mInitTestStr + mNotPassStr);
            mInitTest.setTextColor(Color.RED);
            mSendTest.setText(mSendTestStr + mNotPassStr);
            mSendTest.setTextColor(Color.RED);
            mRecvTest.setText(mRecvTestStr + mNotPassStr);
            mRecvTest.setTextColor(Color.RED);
        }

        mHallInstall = (TextView) findViewById(R.id.hall_install);
        mHallUninstall = (TextView) findViewById(R.id.hall_uninstall);
        mHallInstallProcess = (TextView) findViewById(R.id.hall_install_process);
        mHallUninstallProcess = (TextView) findViewById(R.id.hall_uninstall_process);

        mTestSuccess = (Button) findViewById(R.id.buttom_button_1);
        mTestSuccess.setEnabled(false);
        mTestFail = (Button) findViewById(R.id.buttom_button_2);

        mPttSend = (Button) findViewById(R.id.ptt_btn);
        // Stays disabled until a start-complete broadcast arrives while test mode is already set.
        mPttSend.setEnabled(false);
        mPttSend.setOnTouchListener(new View.OnTouchListener() {
           @Override
           public boolean onTouch(View v, MotionEvent event) {
               final int action = event.getAction();
               switch (action & MotionEvent.ACTION_MASK) {
                   case MotionEvent.ACTION_DOWN:
                       {
                           Log.i(TAG, "mPttSend onTouch mDownTime:" + System.currentTimeMillis());
                           mHandler.removeMessages(MSG_CALL_START);
                           // The 300 ms delay makes a short tap harmless: releasing sooner removes
                           // MSG_CALL_START, so no START_PTT is sent. The 30 s timeout is rearmed
                           // on each press.
                           mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_CALL_START), 300);
                           mHandler.removeMessages(MSG_CALL_TIMEOUT);
                           mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_CALL_TIMEOUT), MAX_AUDIO_TIME);
                       }
                       break;
                   case MotionEvent.ACTION_UP:
                   case MotionEvent.ACTION_CANCEL:
                   {
                       Log.i(TAG, "mPttSend onTouch up time:" + System.currentTimeMillis());
                       mHandler.removeMessages(MSG_CALL_START);
                       mHandler.removeMessages(MSG_CALL_TIMEOUT);
                       // If the delayed start never fired, mIsCallStart is still false and this
                       // returns without broadcasting.
                       stopPtt();
                   }
                   break;
                   default:
                       break;
               }
               // Returning false leaves the event to the button's own touch handling as well.
               return false;
           }
       });

        mHandler.removeMessages(MSG_OPEN_DEVICE);
        // The service is started 3 s after creation; onDestroy removes this message if the screen
        // closes first.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_OPEN_DEVICE), 3*1000);

        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(START_COMPLETE_ACTION);
        mIntentFilter.addAction(START_TIMEOUT_ACTION);
        mIntentFilter.addAction(PLAY_STATE_CHANGED_ACTION);
        mIntentFilter.addAction(CALL_STATE_CHANGED_ACTION);
        // Registered for the whole activity lifetime, not just while resumed, and unregistered in
        // onDestroy.
        registerReceiver(mReceiver, mIntentFilter);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mIsHallSupport) {
            hallTestInit();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
        // Broadcasts STOP_DEVICE so the service releases the module when the test screen goes
        // away.
        stopDevice();
        mHandler.removeMessages(MSG_OPEN_DEVICE);
        mHallHandler.removeMessages(MSG_HALL_STATUS_CHECK);
    }

    private void openTest() {
        Intent intent = new Intent(TEST_OPEN);
        sendBroadcast(intent);
    }

    private void openDevice() {
        Intent intent = new Intent();
        // Targets the service by explicit package and class name; it is started, not bound, so its
        // lifetime is not tied to this activity.
        intent.setClassName("com.lorrenia.intercom", "com.lorrenia.intercom.service.IComService");
        startService(intent);
    }

    private void stopDevice() {
        Intent intent = new Intent(TEST_STOP_DEVICE);
        sendBroadcast(intent);
    }

    private void startPtt() {
        if (mIsCallStart) {
            return;
        }
        Intent intent = new Intent(TEST_START_PTT);
        sendBroadcast(intent);
        mIsCallStart = true;
    }

    private void stopPtt() {
        if (!mIsCallStart) {
            return;
        }
        Intent intent = new Intent(TEST_STOP_PTT);
        sendBroadcast(intent);
        mIsCallStart = false;
    }

    private void handleIntercomStartComplete(Intent intent) {
        String mcuVersion = intent.getStringExtra("mcuversion");
        String dmrVersion = intent.getStringExtra("dmrversion");
        String channelInfo = intent.getStringExtra("channelinfo");
        String productDmrVersion = SystemProperties.get("ro.lorrenia.extmodule.dmr", "");
        Log.i(TAG, "handleIntercomStartComplete mcuVersion:" + mcuVersion + ", dmrVersion:" + dmrVersion + ", channelInfo:" + channelInfo +", productDmrVerson:" + productDmrVersion + ", mIsTestMode:"+ mIsTestMode);
        // Init passes when the product property is empty, which means any module DMR version is
        // accepted. Otherwise the reported version must match it exactly. Example: property "V2"
        // with extra "V2" passes, extra "V3" or a missing extra does not.
        if (productDmrVersion == null || productDmrVersion.length() == 0 || 
                (productDmrVersion != null && dmrVersion != null && dmrVersion.equals(productDmrVersion))) {
            if (mIsTestMode) {
                mPttSend.setEnabled(true);
            }
            if (mIsHallSupport) {
                 mInitTest.setText("2." + mInitTestStr + mPassStr);
            } else {
                 mInitTest.setText(mInitTestStr + mPassStr);
            }
            mInitTest.setTextColor(Color.GREEN);
            mIsInitPassed = true;
            checkTestRest();
        }
        mTips.setText(R.string.intercom_opened); 
        // If an extra is absent, string concatenation shows the word null after the label.
        mcuVersion = mResources.getString(R.string.test_mcu_version) + ": " + mcuVersion;
        mMCUVersion.setText(mcuVersion);
        dmrVersion = mResources.getString(R.string.test_dmr_version) + ": " + dmrVersion;
        mDMRVersion.setText(dmrVersion);
        if (channelInfo != null && channelInfo.length() > 0) {
            // Expects "type:number:frequency". For example, "0:3:400.125" gives digital channel 3
            // with Freq:400.125, and type 1 gives analog. Any other field count leaves the channel
            // row hidden.
            String[] infoArray = channelInfo.split(":"); 
            if (infoArray.length == 3) {
                int type = Integer.valueOf(infoArray[0]);
                int num = Integer.valueOf(infoArray[1]);
                String freq = infoArray[2];
                if (type == 0) {
                    channelInfo = mResources.getString(R.string.digital_channel) + num + "  Freq:" + freq;
                } else {
                    channelInfo = mResources.getString(R.string.analog_channel) + num + "  Freq:" + freq;
                }
                mChannelInfo.setVisibility(View.VISIBLE);
                mChannelInfo.setText(channelInfo);
            }
        }
        // The PTT check above runs before this flag is set, so the first start-complete only sends
        // OPEN_TEST, and the button is enabled by a later one.
        if (!mIsTestMode) {
            openTest();
            mIsTestMode = true;
        }
    }

    private void handleIntercomStartTimeout(Intent intent) {
        // The service could not start the module, so the test screen closes as if back were
        // pressed.
        onBackPressed();
    }

    private void handlePlayStateChanged(Intent intent) {
        Log.i(TAG, "handlePlayStateChanged mIsInitPassed:" + mIsInitPassed);
        // Receive events that arrive before init has passed are ignored, so a receive pass always
        // follows a passed init.
        if (!mIsInitPassed) {
            return;
        }
        int state = intent.getIntExtra("playstate", 0);
        // Playstate 1 marks receive passed; a missing extra reads as 0 and only resets the tip
        // text.
        if (state == 1) {
            mTips.setText(R.string.intercom_recving);
            if (mIsHallSupport) {
                 mRecvTest.setText("4." + mRecvTestStr + mPassStr);
            } else {
                 mRecvTest.setText(mRecvTestStr + mPassStr);
            }
            mRecvTest.setTextColor(Color.GREEN);
            mIsRecvPassed = true;
            checkTestRest();
        } else {
            mTips.setText(R.string.intercom_opened);
        }
    }

    private void handleCallStateChanged(Intent intent) {
        int state = intent.getIntExtra("callstate", 0);
        // Callstate 1 marks send passed. Unlike the play-state handler, this check does not wait
        // for init to pass.
        if (state == 1) {
            mTips.setText(R.string.intercom_sending);
            if (mIsHallSupport) {
                 mSendTest.setText("3." + mSendTestStr + mPassStr);
            } else {
                 mSendTest.setText(mSendTestStr + mPassStr);
            }
            mSendTest.setTextColor(Color.GREEN);
            mIsSendPassed = true;
            checkTestRest();
        } else {
            mTips.setText(R.string.intercom_opened);
        }
    }

    /**
     * Only enables the success button and never disables it, so once all steps pass it stays
     * enabled even if later states change. Without hall support the antenna flags are not
     * required.
     */
    private void checkTestRest() {
        boolean ret = false;
        if (mIsInitPassed && mIsSendPassed && mIsRecvPassed) {
            if (mIsHallSupport) {
                if (mInstallTestPassed && mUninstallTestPassed) {
                    ret = true;
                }
            } else {
                 ret = true;
            }
        }

        if (ret) {
            mTestSuccess.setEnabled(true);
        }
    }

    /**
     * Polls the hall file on mHallHandler and turns its contents into the antenna install and
     * removal results.
     */
    private class PowerHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, "handleMessage msg.what:" + msg.what);
            if (msg.what == MSG_HALL_STATUS_CHECK) {
                updateOtgStatus();
                // Reschedules itself every 1000 ms. updateOtgStatus catches its own exceptions, so
                // a failed read does not stop the loop.
                sendEmptyMessageDelayed(MSG_HALL_STATUS_CHECK, 1000);
            }
        }

        /**
         * Lines are joined with no separator, so a file holding "1" followed by "0" reads as "10".
         */
        private String readFile(File file) throws Exception{
            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(new FileReader(file));
            String temp;
            while((temp = br.readLine()) != null) { 
                sb.append(temp);
            }
            br.close();
            return sb.toString();
        }

        private void updateOtgStatus() {
            try {
                String s = readFile(mHallFile);
                try{
                    // Any "0" in the content counts as the removal step, but it passes only after
                    // install has passed. Any other content counts as install. Example: "1" then
                    // "0" passes both steps; "0" alone passes neither.
                    if (s.contains("0")) {
                        if (mInstallTestPassed ) {
                            mUninstallTestPassed = true;
                            mHallUninstall.setText("5." + mHallUninstallStr + mPassStr);
                            mHallUninstall.setTextColor(Color.GREEN);
                            mHallUninstallProcess.setTextColor(Color.GREEN);
                        }
                    }else {
                        mInstallTestPassed = true;
                        mHallInstall.setText("1." + mHallInstallStr + mPassStr);
                        mHallInstall.setTextColor(Color.GREEN);
                        mHallInstallProcess.setTextColor(Color.GREEN);
                    }
                    // Called on every poll, so the success button can enable as soon as the last
                    // antenna step passes.
                    checkTestRest();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }catch (Exception e) {
                e.printStackTrace();
            } 
        }
    }


    private TextView mHallInstall;
    private TextView mHallUninstall;
    private String mHallInstallStr;
    private String mHallUninstallStr;
    private TextView mHallInstallProcess;
    private TextView mHallUninstallProcess;
    private File mHallFile;
    private boolean mInstallTestPassed = false;
    private boolean mUninstallTestPassed = false;

    private final int MSG_HALL_STATUS_CHECK = 100;
    /**
     * Read when the activity is constructed, before onCreate, so the labels built there already
     * know whether hall rows exist.
     */
    private boolean mIsHallSupport = SystemProperties.getBoolean("ro.lorrenia.extmodule.hal", false);
    private void hallTestInit() {
        mHallFile = new File("/sys/hall_status/hall_status");
        // If the file is missing, the hall rows keep their layout state and both antenna flags
        // stay false, so with hall support checkTestRest never enables success.
        if (! mHallFile.exists()) {
            Log.i(TAG, "hallTestInit hall file is not exist!");
            return;
        }

        mHallInstall.setVisibility(View.VISIBLE);
        mHallUninstall.setVisibility(View.VISIBLE);
        mHallInstallProcess.setVisibility(View.VISIBLE);
        mHallUninstallProcess.setVisibility(View.VISIBLE);
        mHallInstallStr = getString(R.string.antenna_install_test);
        mHallUninstallStr = getString(R.string.antenna_uninstall_test);
        mHallInstall.setText("1." + mHallInstallStr + mNotPassStr);
        mHallInstall.setTextColor(Color.RED);
        mHallUninstall.setText("5." + mHallUninstallStr + mNotPassStr);
        mHallUninstall.setTextColor(Color.RED);
        mHallInstallProcess.setTextColor(Color.RED);
        mHallUninstallProcess.setTextColor(Color.RED);

        // Only one polling loop may run, even after repeated resumes
        mHallHandler.removeMessages(MSG_HALL_STATUS_CHECK);
        mHallHandler.sendEmptyMessageDelayed(MSG_HALL_STATUS_CHECK, 1000);
    }

    /**
     * Declared after hallTestInit but assigned during construction, so it exists before onResume
     * first calls hallTestInit.
     */
    private Handler mHallHandler = new PowerHandler();
}
