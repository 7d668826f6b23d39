/*
 * Runs a factory charging test. A background thread reads the sysfs charger voltage and current
 * every 500 ms and posts a refresh to PowerHandler. A battery-changed receiver tracks plug state,
 * level, health, voltage and temperature. The test goes insert, then unplug: once charging is
 * seen, the handler shows the unplug hint and then polls every 500 ms until mHaveCharge drops,
 * when the pass, fail and retest buttons are offered. When ro.is.agui.project is set,
 * getStatusValue checks readings against mConfig limits chosen from the launching intent's action.
 * Pass is then enabled only if the charger voltage held in range and the temperature is above its
 * limit.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class LorreniaTestPower extends LorreniaFactoryTestItemActivity {
    /**
     * Read once when the class loads; when true, the intent action selects the mConfig limits and
     * the readings are coloured and checked by getStatusValue.
     */
    private static final boolean isLorrenia = SystemProperties.getBoolean("ro.is.agui.project", false);
    /**
     * Shared styles; getStatusValue applies them through CharacterStyle.wrap, so each builder gets
     * its own span object.
     */
    private static ForegroundColorSpan mTestredSpan = new ForegroundColorSpan(Color.RED);
    private static ForegroundColorSpan mTestgreenSpan = new ForegroundColorSpan(Color.GREEN);
    private TextView BatteryStatus;
    private TextView BatteryLevel;
    private TextView BatteryHealth;
    private TextView BatteryVoltage;
    private TextView BatteryTemperature;
    private TextView ChargerCurrent;
    private TextView ChargerVoltage;
    private TextView mHint;
    /**
     * True once a charging broadcast has been seen. Cleared by an unplug broadcast, retest,
     * initView or an out-of-range charger voltage; its drop is what completes the test.
     */
    private boolean mHaveCharge;
    private IntentFilter filter;
    private Handler mHandler;
    private boolean isFirstOk = false;
    /**
     * Set by MSG_VCHARGE_TIME when the charger voltage is still in range a second after an
     * in-range reading; required for pass in the checked mode.
     */
    private boolean mVchargeOk = false;
    /**
     * Set when the charger current exceeds mConfig[2]; only logged, not part of the pass
     * condition.
     */
    private boolean mIcharge = false;
    /**
     * Set once the temperature exceeds mConfig[3] and never cleared here, not even by retest.
     */
    private boolean mBatteryTemp = false;
    private TextView mPEPlusInfo;
    private Button mReTest;
    private View mBottomButton;
    private TextView mChargeDesribe;
    private TextView mBatteryLevelDesribe;
    /**
     * Limits used by getStatusValue: [0] to [1] is the accepted charger voltage range in mV, [2]
     * the current threshold in mA and [3] the temperature threshold in whole degrees. Only
     * assigned when isLorrenia.
     */
    private int [] mConfig;
    private boolean isFromMMI1 = false;
    private String mTestItemAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.power_supply));
        setContentView(R.layout.test_power);
        // In the unchecked mode, a later wireless plug broadcast turns this off.
        mSupportPEPlus = SystemProperties.getBoolean("ro.agui.support_pe_plus", false);
        mPEPlusInfo = (TextView) findViewById(R.id.pe_plus_hint);
        if(mSupportPEPlus) {
            mPEPlusInfo.setVisibility(View.VISIBLE);
        }
        initView();
        // initConfig writes to mBatteryLevelDesribe, so it must run after initView.
        if(isLorrenia) {
           mTestItemAction = getIntent().getAction();
           initConfig();
        }

        filter = new IntentFilter(POWER_CHANGED);
        mHandler = new PowerHandler();
    }

    private void initConfig(){
        // The new.test.from.mmi1 action selects the 4500-5500 mV window. Any other action,
        // including null, selects 7200-10800 mV and a current threshold of 300 instead of 100.
        if("new.test.from.mmi1".equals(mTestItemAction)){
            mConfig = new int[]{4500,5500,100,0};
            isFromMMI1 = true;
        }else{
            mConfig = new int[]{7200,10800,300,0};
            isFromMMI1 = false;
        }
        if(!isFromMMI1) {
            mBatteryLevelDesribe.setVisibility(View.VISIBLE);
            mBatteryLevelDesribe.setText(R.string.charge_mode_ac_low_80_percent);
        }
    }
    /**
     * Called from onCreate and again from every onResume, so each resume disables pass and retest
     * and clears mHaveCharge, restarting the test at the insert step.
     */
    private void initView() {
        BatteryStatus = (TextView) findViewById(R.id.mTextView_1);
        BatteryLevel = (TextView) findViewById(R.id.mTextView_2);
        BatteryHealth = (TextView) findViewById(R.id.mTextView_4);
        BatteryVoltage = (TextView) findViewById(R.id.mTextView_5);
        BatteryTemperature = (TextView) findViewById(R.id.mTextView_6);
        ChargerCurrent = (TextView) findViewById(R.id.mTextView_9);
        ChargerVoltage = (TextView) findViewById(R.id.mTextView_10);
        mTestSuccess = (Button)findViewById(R.id.buttom_button_1);
        mTestSuccess.setEnabled(false);
        mTestFail = (Button)findViewById(R.id.buttom_button_2);
        mHint = (TextView)findViewById(R.id.hint);
        mHaveCharge = false;
        mReTest = (Button)findViewById(R.id.buttom_button_3);
        mReTest.setVisibility(View.VISIBLE);
        mReTest.setEnabled(false);
        // Retest rearms the insert-then-unplug cycle; mBatteryTemp and mIcharge keep their earlier
        // values.
        mReTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTestSuccess.setEnabled(false);
                mReTest.setEnabled(false);
                mHaveCharge = false;
                mCheckFinish = false;
                mVchargeOk = false;
                mHint.setText(R.string.need_insert_charger);
                mHint.setVisibility(View.VISIBLE);
            }
        });
        mBottomButton = findViewById(R.id.two_button_bottom);
        mChargeDesribe = (TextView)findViewById(R.id.mTextView_10_describe);
        mBatteryLevelDesribe = (TextView)findViewById(R.id.mTextView_2_describe);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ends the ReadFileThread loop after its current sleep, so no refreshes are posted while
        // paused.
        mThreadRun = false;
        // Queued refresh, hint and result messages are dropped; onResume starts the refresh again.
        mHandler.removeCallbacksAndMessages(null);
        unregisterReceiver(mReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // First refresh; after this ReadFileThread posts MSG_VIEW_REFRESH every UPDATE_INTERVAL
        // ms.
        mHandler.sendEmptyMessageDelayed(MSG_VIEW_REFRESH, UPDATE_INTERVAL);
        initView();
        // ACTION_BATTERY_CHANGED is sticky, so the current battery state is delivered right after
        // registration and the labels fill in at once.
        registerReceiver(mReceiver, filter);
        mThreadRun = true;
        mCheckFinish = false;
        new ReadFileThread().start();
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(POWER_CHANGED)) {
                String currText = getString(R.string.battery_info_status_label);
                // A value of 0 means running on battery, which falls through to the not-charging
                // branch.
                int mId = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);

                if (mId == BatteryManager.BATTERY_PLUGGED_AC) {
                    BatteryStatus.setText(currText + getString(R.string.battery_info_status_charging_ac));
                    // The charger current row appears only when ro.factest.charge.cur_enable is
                    // "1", the same switch that makes updateChargerValues read the current.
                    if (SystemProperties.get("ro.factest.charge.cur_enable").equals("1")) {
                        ChargerCurrent.setVisibility(View.VISIBLE);
                    }
                    ChargerVoltage.setVisibility(View.VISIBLE);
                    mHaveCharge = true;
                } else if (mId == BatteryManager.BATTERY_PLUGGED_USB) {
                    // In the checked mode, a USB plug under any action but MMI1 only shows the
                    // fast-charge note and returns. mHaveCharge stays false, and this broadcast
                    // does not refresh level, health, voltage or temperature.
                    if (isLorrenia && !isFromMMI1) {
                        mChargeDesribe.setVisibility(View.VISIBLE);
                        mChargeDesribe.setText(R.string.charge_mode_fast);
                        return;
                    }
                    BatteryStatus.setText(currText + getString(R.string.battery_info_status_charging_usb));
                    if (SystemProperties.get("ro.factest.charge.cur_enable").equals("1")) {
                        ChargerCurrent.setVisibility(View.VISIBLE);
                    }
                    ChargerVoltage.setVisibility(View.VISIBLE);
                    mHaveCharge = true;
                } else if (mId == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
                    // In the checked mode a wireless plug never counts as charging; only the note
                    // text depends on the action.
                    if(isLorrenia){
                        if(!isFromMMI1){
                            mChargeDesribe.setVisibility(View.VISIBLE);
                            mChargeDesribe.setText(R.string.charge_mode_fast);
                        }else{
                            mChargeDesribe.setVisibility(View.VISIBLE);
                            mChargeDesribe.setText(R.string.charge_mode_slow);
                        }
                        return;
                    }
                    Log.i("tester_c","onReceive BATTERY_PLUGGED_WIRELESS");
                    BatteryStatus.setText(currText + getString(R.string.battery_info_status_charging_wireless));
                    if (SystemProperties.get("ro.factest.charge.cur_enable").equals("1")) {
                        ChargerCurrent.setVisibility(View.VISIBLE);
                    }
                    ChargerVoltage.setVisibility(View.VISIBLE);
                    mHaveCharge = true;
                    // Turning PE+ off means the refresh posts the unplug hint without waiting for
                    // 7000 mV.
                    mSupportPEPlus = false;
                } else {
                    BatteryStatus.setText(currText + getString(R.string.battery_info_status_not_charging));
                    if (SystemProperties.get("ro.factest.charge.cur_enable").equals("1")) {
                        ChargerCurrent.setVisibility(View.GONE);
                    }
                    ChargerVoltage.setVisibility(View.GONE);
                    mChargeDesribe.setVisibility(View.GONE);
                    // An unplug before any charge asks for a charger. An unplug after charging
                    // clears mHaveCharge, which lets a pending MSG_CHARGING_TEST_RESULT finish.
                    if (!mHaveCharge) {
                        mHint.setText(R.string.need_insert_charger);
                    } else {
                        mHaveCharge = false;
                    }
                }

                // Kept for the 500 ms refresh and the PE+ 85 percent check rather than shown here.
                mCurrentLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                currText = getString(R.string.battery_info_health_label);
                mId = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
                if (mId == BatteryManager.BATTERY_HEALTH_UNKNOWN) {
                    BatteryHealth.setText(currText + getString(R.string.battery_info_health_unknown));

                } else if (mId == BatteryManager.BATTERY_HEALTH_GOOD) {
                    BatteryHealth.setText(currText + getString(R.string.battery_info_health_good));
                } else if (mId == BatteryManager.BATTERY_HEALTH_OVERHEAT) {
                    BatteryHealth.setText(currText + getString(R.string.battery_info_health_overheat));
                } else if (mId == BatteryManager.BATTERY_HEALTH_DEAD) {
                    BatteryHealth.setText(currText + getString(R.string.battery_info_health_dead));
                } else if (mId == BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE) {
                    BatteryHealth.setText(currText + getString(R.string.battery_info_health_over_voltage));
                } else if (mId == BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE) {
                    BatteryHealth.setText(currText + getString(R.string.battery_info_health_unspecified_failure));
                }

                currText = getString(R.string.battery_info_voltage_label);
                BatteryVoltage.setText(currText + String.valueOf(intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0)) + getString(R.string.battery_info_voltage_units));
                currText = getString(R.string.battery_info_temperature_label);
                // EXTRA_TEMPERATURE is in tenths of a degree Celsius, and integer division
                // truncates it: 253 becomes 25, which flag 2 of getStatusValue compares with
                // mConfig[3].
                if (isLorrenia) {
                    String temp = currText + String.valueOf(intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10)
                            + getString(R.string.battery_info_temperature_units);
                    BatteryTemperature.setText(getStatusValue(temp, 2));
                } else {
                    BatteryTemperature.setText(currText + String.valueOf(intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10)
                            + getString(R.string.battery_info_temperature_units));
                }
            }
        }
    };
    /**
     * Poll period in ms for ReadFileThread, also used as the first refresh delay.
     */
    private final int UPDATE_INTERVAL = 500;
    private final int MSG_VIEW_REFRESH = 100;
    private final int MSG_CHARGER_PLUG_HINT = 101;
    private final int MSG_CHARGING_TEST_RESULT = 102;
    private final int MSG_VCHARGE_TIME = 103;
    private int mChargerVal = 0;
    private int mChargerCurrent = 0;
    private int mCurrentLevel = 0;
    public static final String POWER_CHANGED = Intent.ACTION_BATTERY_CHANGED;
    private boolean mSupportPEPlus = false;
    private boolean mCheckFinish = false;
    private boolean mThreadRun = false;

    /**
     * Created in onCreate, so it runs on the UI thread. It drives the test: refresh, unplug hint,
     * result polling and the delayed voltage confirmation.
     */
    public class PowerHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_VIEW_REFRESH:
                    refreshChargerView();
                    if(mSupportPEPlus) {
                        Log.i("tester_b0731", "mChargerVal="+mChargerVal+"  mCurrentLevel="+mCurrentLevel);
                        // With PE+ the unplug step waits for the charger to reach 7000 mV.
                        // Refreshes arrive every 500 ms, so several delayed hints can queue, but
                        // mCheckFinish lets only the first act.
                        if(mHaveCharge && mChargerVal >= 7000) {
                            mHandler.sendEmptyMessageDelayed(MSG_CHARGER_PLUG_HINT, 1000);
                        } else {
                            if(mHaveCharge) {
                                mHint.setVisibility(View.INVISIBLE);
                            }
                        }
                    } else {
                        if(mHaveCharge){
                            mHandler.sendEmptyMessage(MSG_CHARGER_PLUG_HINT);
                        }
                    }
                    break;
                case MSG_CHARGER_PLUG_HINT:
                    // Makes the hint and result scheduling run once per cycle; retest, initView,
                    // onResume and an out-of-range voltage clear the flag.
                    if(mCheckFinish){
                        break;
                    }
                    mCheckFinish = true;
                    mHint.setText(R.string.need_unplug_charger);
                    mHint.setVisibility(View.VISIBLE);
                    if(mSupportPEPlus) {
                        // With PE+ the result is queued only at 7000 mV or more and a level of 85
                        // percent or less. Otherwise mCheckFinish stays set and nothing is
                        // scheduled until it is cleared.
                        if(mChargerVal >= 7000 && mCurrentLevel <= 85) {
                            mHandler.sendEmptyMessageDelayed(MSG_CHARGING_TEST_RESULT, 2000);
                        }
                        break;
                    }
                    mHandler.sendEmptyMessage(MSG_CHARGING_TEST_RESULT);
                    break;
                case MSG_CHARGING_TEST_RESULT:
                    // Re-posts itself every 500 ms until mHaveCharge goes false, normally through
                    // the unplug broadcast, then shows the buttons.
                    if(!mHaveCharge){
                        mHint.setVisibility(View.GONE);
                        mBottomButton.setVisibility(View.VISIBLE);
                        if(isLorrenia) {
                            Log.i("tester_a_cccccc","mVchargeOk:"+mVchargeOk+",mBatteryTemp:"+mBatteryTemp+",mIcharge:"+mIcharge);
                            // Checked mode: pass needs the confirmed charger voltage and a
                            // temperature above mConfig[3]; fail and retest are offered either
                            // way.
                            if(mVchargeOk && mBatteryTemp) {
                                mTestSuccess.setEnabled(true);

                            }
                        } else {
                            mTestSuccess.setEnabled(true);
                        }
                        mReTest.setEnabled(true);
                    }else{
                        mHandler.sendEmptyMessageDelayed(MSG_CHARGING_TEST_RESULT, 500);
                    }
                    break;
                case MSG_VCHARGE_TIME:
                        // Confirms the voltage with the value current a second after an in-range
                        // reading. For example, with the MMI1 window, a reading of 5000 queues
                        // this, and 5200 one second later sets mVchargeOk; 6000 then would not.
                        if(mVchargeOk) return;
                        if(mChargerVal >= mConfig[0] && mChargerVal <= mConfig[1]){
                            mVchargeOk = true;
                        }
                    break;
            }
        }
    }

    /**
     * Reads sysfs off the UI thread and hands the values to PowerHandler through the fields
     * mChargerVal and mChargerCurrent. Any exception is printed and the loop continues.
     */
    private class ReadFileThread extends Thread {
        @Override
        public void run() {
            while (mThreadRun) {
                try {
                    updateChargerValues();
                    mHandler.sendEmptyMessage(MSG_VIEW_REFRESH);
                    Thread.sleep(UPDATE_INTERVAL);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Joins the lines without separators, so a one-line sysfs value can go straight to
     * Integer.valueOf.
     */
    private String readFile(File file) throws Exception {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = new BufferedReader(new FileReader(file));
        String temp = null;
        while ((temp = br.readLine()) != null) {
            sb.append(temp);
        }
        br.close();
        return sb.toString();
    }

    /**
     * Prefers BatteryAverageCurrent, then ADC_Charger_Current. A reading of 0 switches to
     * ISenseVoltage minus batt_vol, scaled by 10/2: 4010 and 4000 give 10*10/2 = 50.
     */
    private void updateChargerCurrent() {
        File file = new File("/sys/devices/platform/battery/power_supply/battery/BatteryAverageCurrent");

        if (!file.exists()) {
            file = new File("/sys/devices/platform/charger/ADC_Charger_Current");
        }

        try {
            // A non-numeric first file throws here, and the outer catch leaves mChargerCurrent
            // unchanged.
            if (file.exists() && Integer.valueOf(readFile(file)) == 0) {
                file = new File("/sys/devices/platform/battery/power_supply/battery/ISenseVoltage");
                File file2 = new File("/sys/devices/platform/battery/power_supply/battery/batt_vol");
                try {
                    if (file.exists() && file2.exists()) {
                        // A parse error here leaves the previous mChargerCurrent unchanged.
                        mChargerCurrent = (Integer.valueOf(readFile(file)) - Integer.valueOf(readFile(file2))) * 10 / 2;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    if (file.exists()) {
                        mChargerCurrent = Integer.valueOf(readFile(file));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prefers ADC_Charger_Voltage, then ChargerVoltage; a missing file or a bad number keeps the
     * last mChargerVal.
     */
    private void updateChargerVoltage() {
        /* update charger voltage */
        File file = new File("/sys/devices/platform/charger/ADC_Charger_Voltage");
        if (!file.exists()) {
            file = new File("/sys/devices/platform/battery/power_supply/battery/ChargerVoltage");
        }

        try {
            if (file.exists()) {
                mChargerVal = Integer.valueOf(readFile(file));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void updateChargerValues() {
        if (SystemProperties.get("ro.factest.charge.cur_enable").equals("1")) {
            updateChargerCurrent();
        }
        updateChargerVoltage();
    }

    private void refreshChargerView() {
        String currText = getString(R.string.battery_info_charge_voltage);
        try {
            // In the checked mode the voltage text goes through getStatusValue flag 1, so each 500
            // ms refresh while charging repeats the range check. That check may queue
            // MSG_VCHARGE_TIME or reset the cycle.
            if (isLorrenia) {
                if (mHaveCharge) {
                    ChargerVoltage.setText(getStatusValue(currText + mChargerVal + "mV", 1));
                }
            } else {
                if (mHaveCharge) {
                    ChargerVoltage.setText(currText + mChargerVal + "mV");
                }
            }

            currText = getString(R.string.battery_info_charge_current);
            if (isLorrenia) {
                // The current is checked on every refresh, whether a charger is plugged in or not.
                ChargerCurrent.setText(getStatusValue(currText + mChargerCurrent + "mA", 3));
                currText = getString(R.string.battery_info_level_label);
                BatteryLevel.setText(currText + String.valueOf(mCurrentLevel) + "%");
            } else {
                ChargerCurrent.setText(currText + mChargerCurrent + "mA");
                currText = getString(R.string.battery_info_level_label);
                BatteryLevel.setText(currText + String.valueOf(mCurrentLevel) + "%");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the text in green and turns the number red when its check fails. The number is read
     * between the first ':' and the unit suffix: "X:5000mV" drops 2 characters to give 5000. A
     * parse failure is logged and returns the all-green text with no state change.
     */
    private SpannableStringBuilder getStatusValue(String result, int flag) {
        SpannableStringBuilder builder = new SpannableStringBuilder(result);
        builder.setSpan(CharacterStyle.wrap(mTestgreenSpan), 0, result.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        int value = 0;
        try {
            if (flag == 1) {
                value = Integer.parseInt(result.subSequence(result.indexOf(":") + 1, result.length() - 2).toString());
                Log.i("tester_a_abcccc", "value:" + value + ",isFirstOk:" + isFirstOk + ",mVchargeOk:" + mVchargeOk);
                if (value >= mConfig[0] && value <= mConfig[1]) {
                    if(!mVchargeOk){
                        mHandler.sendEmptyMessageDelayed(MSG_VCHARGE_TIME, 1000);
                    }
                    mChargeDesribe.setVisibility(View.GONE);
                } else {
                    // Out of range, for example 6000 mV against 4500-5500, restarts the cycle and
                    // withdraws pass. Clearing mHaveCharge lets a pending result poll end as if
                    // unplugged, until the next charging broadcast sets the flag again.
                    mHaveCharge = false;
                    mCheckFinish = false;
                    builder.setSpan(CharacterStyle.wrap(mTestredSpan), result.indexOf(":") + 1, result.length() - 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    if(isFromMMI1){
                        mVchargeOk = false;
                        Log.i("tester_a_charge", "1111111111111111mVchargeOk:" + mVchargeOk + ",mCheckFinish:" + mCheckFinish);
                        if(mTestSuccess.isEnabled()){
                            mTestSuccess.setEnabled(false);
                        }
                        mChargeDesribe.setVisibility(View.VISIBLE);
                        mChargeDesribe.setText(R.string.charge_mode_slow);
                    }else{
                        mVchargeOk = false;
                        if(mTestSuccess.isEnabled()){
                            mTestSuccess.setEnabled(false);
                        }
                        mChargeDesribe.setVisibility(View.VISIBLE);
                        mChargeDesribe.setText(R.string.charge_mode_fast);
                    }
                }
            } else if (flag == 2) {
                // The temperature unit suffix is taken as three characters; the red span runs to
                // the end of the text.
                value = Integer.parseInt(result.subSequence(result.indexOf(":") + 1, result.length() - 3).toString());
                if (value > mConfig[3]) {
                    mBatteryTemp = true;
                } else {
                    builder.setSpan(CharacterStyle.wrap(mTestredSpan), result.indexOf(":") + 1, result.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                }
            } else if (flag == 3) {
                value = Integer.parseInt(result.subSequence(result.indexOf(":") + 1, result.length() - 2).toString());
                // Flag 3 is the charger current in mA, compared with mConfig[2].
                if (value > mConfig[2]) {
                    mIcharge = true;
                } else {
                    builder.setSpan(CharacterStyle.wrap(mTestredSpan), result.indexOf(":") + 1, result.length() - 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                }
            }
        } catch (Exception e) {
            Log.i("tester_a_abcccc", "e:" + e.getMessage());
        }
        return builder;
    }

}
