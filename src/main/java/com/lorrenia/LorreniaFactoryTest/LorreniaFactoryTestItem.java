/*
 * Builds the ordered list of factory-test items for this device from system properties,
 * package-manager features and device nodes, keeps each item's result in a Bundle keyed by the
 * item number, and picks the activity to launch next. The constructor fills mItem through initItem
 * and initCameraInfo, then initBundle seeds each item's result from a stored "number:code" string
 * read through NvramOperate. testfinish writes the result for the current item and calls
 * gotoActivity, which in whole mode uses getmId to step to the next listed item and returns an
 * Intent carrying the bundle. getResultFromBundle, getHistoryResult, isPassResult and
 * getAutoTestResult convert results to and from the comma-separated code string. In one
 * configuration gotoActivity also starts polling threads whose messages reach mHandler, which
 * shows or dismisses a charger-mode dialog based on flags set by a battery broadcast receiver.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import com.lorrenia.LorreniaFactoryTest.camera.LogicalMultiCameraBackTest;
import com.lorrenia.LorreniaFactoryTest.camera.LogicalMultiCameraUtils;
import com.lorrenia.LorreniaFactoryTest.iris.IrisCamera;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Each instance owns its item list and result bundle, but the camera flags, the excluded-item
 * array, the polling flags and the receiver-registration flag are static, so they are shared
 * across instances; the constructor resets OutOfWholeTest and needLoadData each time it runs.
 */
public class LorreniaFactoryTestItem {
    /**
     * detectFlipSensor only checks whether this path exists; the file's contents are never read
     * here.
     */
    public static final String HALL_STATE_FILE_PATH = "/sys/devices/virtual/switch/agoldhall/state";

    /**
     * The no-argument Handler binds to the looper of the thread that constructs this object, so
     * dialog work from updateChargerVoltage runs there even though PowerThread and WirelessThread
     * post from their own threads. The message's what value, 1 or 2, selects which charger mode is
     * expected.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            int flag = msg.what;
            updateChargerVoltage(flag);
        }
    };
    private int mChargetVal = 0;
    /**
     * Bundle key whose value is the current item number as a string, written by gotoActivity and
     * read back by testfinish to know which result key to update.
     */
    public static final String currId = "currId";
    /**
     * Bundle key for the test mode; gotoActivity and testfinish compare its value against modeUnit
     * and modeWhole, and gotoActivity also accepts the literal "auto_result_mode".
     */
    public static final String modeKey = "FactoryMode";
    public static final String modeUnit = "unit";
    public static final String modeWhole = "whole";
    public static final String modeJiaju = "jiaju";

    /**
     * Per-item result values stored under each item's number; getResultFromBundle maps ok to 1,
     * faile to 0, normal to 2, autoOk to 4 and autoFaile to 3, and initBundle maps the stored
     * codes back.
     */
    public static final String outOk = "ok";
    public static final String outFaile = "faile";
    public static final String outNormal = "normal";
    public static final String outAutoOk = "autoOk";
    public static final String outAutoFaile = "autoFaile";
    /**
     * Both camera flags are set once by the static initializer below and read by getItemStrId and
     * initCameraInfo.
     */
    public static boolean isDualCameraSupported = false;
    public static boolean isMain3Support = false;
    /**
     * Back dual-camera plan; stays "BM" unless the static initializer finds "BB" or "BT" in the
     * property.
     */
    public static String mBackDualCamPlan = "BM";

    private int[] mConfig = new int[] {7200,10800};

    /**
     * Action the screen was started with. It is copied into every Intent gotoActivity builds, used
     * as the key for reading stored results in initBundle, and compared against the pcba and mmi1
     * to mmi4 action strings to choose items and exclusions.
     */
    private String mTestItemAction = null;

    static {
        // Passing null as the default lets an unset property be treated the same as an empty one
        // in the check below.
        String defaultDualCameraSupport = SystemProperties.get("ro.agui.cam_dual_supported", null);
        // Any value other than null, empty, "no", "0" or "n" (case-insensitive where
        // equalsIgnoreCase is used) turns dual-camera support on. For example "Y" becomes plan BM,
        // "bt" becomes plan bt, and an unrecognised value such as "xyz" enables support but keeps
        // plan BM.
        if (!"".equals(defaultDualCameraSupport)
                && defaultDualCameraSupport != null
                && !"no".equalsIgnoreCase(defaultDualCameraSupport)
                && !"0".equals(defaultDualCameraSupport)
                && !"n".equalsIgnoreCase(defaultDualCameraSupport)) {
            isDualCameraSupported = true;
            // Generic yes values carry no plan name, so they are normalised to "BM" before the
            // plan check.
            if ("yes".equalsIgnoreCase(defaultDualCameraSupport)
                    || "y".equalsIgnoreCase(defaultDualCameraSupport)
                    || "1".equalsIgnoreCase(defaultDualCameraSupport)) {
                defaultDualCameraSupport = "BM";
            }
            // Only the three known plan names replace the default; since the match is
            // case-insensitive and the raw value is stored, later comparisons must also ignore
            // case, which getItemStrId and initCameraInfo do.
            if ("BM".equalsIgnoreCase(defaultDualCameraSupport)
                    || "BB".equalsIgnoreCase(defaultDualCameraSupport)
                    || "BT".equalsIgnoreCase(defaultDualCameraSupport) ) {
                mBackDualCamPlan = defaultDualCameraSupport;
            }
        }
        isMain3Support = SystemProperties.getBoolean("ro.agui.cam_main3_test", false);
    }

    /**
     * Registered for ACTION_BATTERY_CHANGED by gotoActivity. It reads the plugged extra (0 when
     * absent) and sets the two mode flags that updateChargerVoltage checks: wireless sets only
     * mIsWirelessMode, AC sets only mIsACMode, and USB or unplugged clears both.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            int plugged = intent.getIntExtra("plugged", 0);

            Log.i("taoqiong_ddddd", "onReceive plugged:" + plugged);

            if (plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
                mIsWirelessMode = true;
                mIsACMode = false;
            } else {
                mIsWirelessMode = false;
                if (plugged == BatteryManager.BATTERY_PLUGGED_AC) {
                    mIsACMode = true;
                } else {
                    mIsACMode = false;
                }
            }

        }
    };
    /**
     * Defaults to true; while set, isPassResult ignores a non-passing code for item 157.
     */
    public static final boolean mFilterRomTest = SystemProperties.getBoolean("ro.filter.rom.test", true);
    /**
     * Enables the touch-panel firmware items 171 and 172, the touch item 169, the alternate
     * key-test activity for 104, and the charger polling sequence in gotoActivity.
     */
    public static final boolean mG61Config = SystemProperties.getBoolean("ro.agui.g61.factory.test", false);
    /**
     * Item numbers dropped from the list and skipped in whole mode. The constructor sets it to
     * {125, 133, 144, 154} only when the action is mmi2, mmi3 or mmi4 and
     * LorreniaFactoryTest.mDflConfig is set, and to an empty array otherwise.
     */
    private static int[] OutOfWholeTest = new int[0];
    /**
     * Static flag reset to false by every constructor and set by testfinish when a result of an
     * excluded item changes in unit mode on the mmi2 to mmi4 actions.
     */
    public static boolean needLoadData = false;

    /**
     * Posts message 1 to mHandler every 500 ms for as long as mPowerThreadRun stays true; only
     * gotoActivity clears that flag, on ids 130 and 103. An exception during the sleep is printed
     * and the loop continues.
     */
    private class PowerThread extends Thread {
        public void run() {
            while (mPowerThreadRun) {
                try {
                    mHandler.sendEmptyMessage(1);
                    Thread.sleep(500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The polling and registration flags are static, so a thread started by one instance is
     * stopped by clearing the flag from any instance.
     */
    private static boolean mPowerThreadRun = false;
    private static boolean mWirelessThreadRun = false;
    private static boolean mIsWirelessMode = false;
    private static boolean mIsACMode = false;
    /**
     * Tracks whether mReceiver is registered so gotoActivity neither registers it twice nor
     * unregisters it when it was never registered.
     */
    private static boolean mRegister = false;

    /**
     * Same loop as PowerThread but posts message 2, which makes updateChargerVoltage expect
     * wireless charging; it runs until gotoActivity reaches id 169.
     */
    private class WirelessThread extends Thread {
        public void run() {
            while (mWirelessThreadRun) {
                try {
                    mHandler.sendEmptyMessage(2);
                    Thread.sleep(500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Pairs an item number with the string resource that labels it; the number is also the bundle
     * key and the key in stored result strings.
     */
    private class TestItem {

        private int number;
        private int str;

        TestItem(int n, int s) {
            number = n;
            str = s;
        }

        public int GetNumber() {
            return number;
        }

        public int GetStr() {
            return str;
        }
    }

    private Context mContext;
    private Bundle mBundle;
    /**
     * Order matters: the list is shown in this order and whole mode walks it from first to last
     * through getmId.
     */
    private ArrayList<TestItem> mItem;
    /**
     * Non-null only while the charger prompt is on screen; showDialog and disMissDialog use it to
     * keep at most one prompt.
     */
    private AlertDialog mDialog;
    /**
     * Filled only in smart mode with the leading items of mItem; its last entry tells gotoActivity
     * when to switch to the auto result screen.
     */
    private ArrayList<TestItem> mAutoItem;

    /**
     * Maps an item number to its label string resource, returning -1 for numbers with no case such
     * as 116, 150 or 152. Items 120 and 147 depend on the dual-camera plan, while 156 reuses the
     * microphone label of 107 and 174 reuses the air-pressure label of 135.
     */
    public static int getItemStrId(int itemId) {
        int str = -1;
        switch (itemId) {
        case 100:
            str = R.string.touch_panel;
            break;
        case 101:
            str = R.string.lcd;
            break;
        case 102:
            str = R.string.gps;
            break;
        case 103:
            str = R.string.power_supply;
            break;
        case 104:
            str = R.string.key;
            break;
        case 105:
            str = R.string.loudspeaker;
            break;
        case 106:
            str = R.string.earphone;
            break;
        case 107:
            str = R.string.microphone;
            break;
        case 108:
            str = R.string.headphone;
            break;
        case 109:
            str = R.string.wifi;
            break;
        case 110:
            str = R.string.turquoise;
            break;
        case 111:
            str = R.string.shake;
            break;
        case 112:
            str = R.string.phone;
            break;
        case 113:
            str = R.string.background_light;
            break;
        case 114:
            str = R.string.memory;
            break;
        case 115:
            str = R.string.gravity_sensor;
            break;
        case 133:
            str = R.string.gravity_calibration;
            break;
        case 117:
            str = R.string.light_sensor;
            break;
        case 118:
            str = R.string.distance_sensor;
            break;
        case 119:
            str = R.string.t_flash;
            break;
        case 120:
            str = R.string.back_camera;
            // With support on, plan BM gives the main1 label and BB the bb1 label; plan BT falls
            // through the empty branch and keeps back_camera, as does a device without dual-camera
            // support.
            if (isDualCameraSupported && "BM".equalsIgnoreCase(mBackDualCamPlan)) {
                str = R.string.dual_camera_main1;
            } else if (isDualCameraSupported && "BB".equalsIgnoreCase(mBackDualCamPlan)) {
                str = R.string.dual_camera_main_bb1;
            } else if (isDualCameraSupported && "BT".equalsIgnoreCase(mBackDualCamPlan)) {
            }
            break;
        case 121:
            str = R.string.frontal_camera;
            break;
        case 122:
            str = R.string.sim_card;
            break;
        case 123:
            str = R.string.radio;
            break;
        case 124:
            str = R.string.mtv;
            break;
        case 125:
            str = R.string.calibration;
            break;
        case 126:
            str = R.string.nfc;
            break;
        case 127:
            str = R.string.otg_supply;
            break;
        case 128:
            str = R.string.str_compass;
            break;
        case 129:
            str = R.string.str_led_test;
            break;
        case 130:
            str = R.string.title_fingerprint;
            break;
        case 131:
            str = R.string.hall_supply;
            break;
        case 132:
            str = R.string.str_rtc;
            break;
        case 134:
            str = R.string.bar_code;
            break;
        case 135:
            str = R.string.air_pressure_sensor;
            break;
        case 136:    //flash light
            str = R.string.flashlight;
            break;
        case 137:
            str = R.string.flashsublight;
            break;
        case 138:
            str = R.string.temperature_humidity_sensor;
            break;
        case 139:    //3dtouch
            str = R.string.touch_3d;
            break;
        case 140:
            str = R.string.laser_focus;
            break;
        case 141:
            str = R.string.View;
            break;
        case 142:
            str = R.string.microphone1;
            break;
        case 143:
            str = R.string.microphone2;
            break;
        case 144:
            str = R.string.GyroCalibration;
            break;
        case 145:
            str = R.string.two_clolor_led;
            break;
        case 146:
            str = R.string.iris_item_str;
            break;
        case 147:
            str = R.string.dual_camera_main2;
            // As for 120, plan BT keeps the default dual_camera_main2 label, which is also used
            // when dual-camera support is off.
            if (isDualCameraSupported && "BM".equalsIgnoreCase(mBackDualCamPlan)) {
                str = R.string.dual_camera_main2;
            } else if (isDualCameraSupported && "BB".equalsIgnoreCase(mBackDualCamPlan)) {
                str = R.string.dual_camera_main_bb2;
            } else if (isDualCameraSupported && "BT".equalsIgnoreCase(mBackDualCamPlan)) {
            }
            break;
        case 148:
            str = R.string.dual_camera_main2_fake_power_on_title;
            break;
        case 149:
        str = R.string.secure_ic_test_sr;
        break;
        case 151:
            str = R.string.wireless_charge;
            break;
        case 153:
            str = R.string.dual_camera_sub2_fake_power_on_title;
            break;
        case 154:
            str = R.string.smartpa_calib;
            break;
        case 155:
            str = R.string.nfc_simulation;
            break;
        case 156:
            str = R.string.microphone;
        break;
        case 157:
            str = R.string.aging_test_ram;
        break;
        case 158:
            str = R.string.test_sleep_wakeup;
        break;
        case 159:
            str = R.string.tee_test;
        break;
        case 160:
            str = R.string.logical_multi_camera_title;
        break;
        case 161:
            str = R.string.test_gas_title;
        break;
        case 162:
            str = R.string.test_heartsensor_title;
        break;
        case 163:
            str = R.string.intercom_test;
        break;
        case 164:
            str = R.string.test_ir_remote;
        break;
        case 165:
            str = R.string.test_reverse_charging;
        break;
        case 166:
            str = R.string.dual_camera_main_bayer3;
        break;
        case 167:
            str = R.string.lepton_test;
        break;
        case 168:
            str = R.string.fm_short_antenna;
        break;
        case 169:
            str = R.string.agui_tp_key_test;
            break;
            case 170:
                str = R.string.kb_light_test;
                break;
            case 171:
                str = R.string.agui_update_tp_fireware_title;
                break;
            case 172:
                str = R.string.agui_update_tp_lcd_fireware_title;
                break;
            case 173:
                str = R.string.test_tpito_title;
                break;
            case 174:
                str = R.string.air_pressure_sensor;
                break;
        }
        return str;
    }

    /**
     * Fills mItem in the order tests are shown and run. All the feature flags are read first, then
     * items are appended one after another, then exclusions and duplicates are removed, and
     * finally three board configurations may replace the whole list. It reads mTestItemAction and
     * OutOfWholeTest, so the constructor sets both before calling it.
     */
    private void initItem() {
        PackageManager mPM = mContext.getPackageManager();
        // The default "acc,alps" enables both the accelerometer and the light/proximity groups
        // further down.
        String calibration = SystemProperties.get("ro.acc.alps.calibration",
                "acc,alps");
        boolean gpsSupport = SystemProperties.getBoolean("ro.mtk_gps_support", true);
        boolean sdcardTest = SystemProperties.getBoolean("ro.sdcard_support", true);
        boolean removeHall = SystemProperties.getBoolean("ro.REMOVE_HALL_TEST", false);

        boolean mainFlashLight = true;
        // The main flashlight item is dropped when its property is false or when the LED colour
        // test is on, since that property disables it here and enables item 145 below.
        if (!SystemProperties.getBoolean("ro.MAIN_FLASHLIGHT", true) || SystemProperties
                .getBoolean("ro.LED_COLOR_TEST", false))
            mainFlashLight = false;
        boolean subFlashLight = SystemProperties
                .getBoolean("ro.SUB_FLASHLIGHT", false);
        boolean removeCompass = SystemProperties.getBoolean("ro.REMOVE_COMPASS", false);
        boolean gyroCali = SystemProperties.getBoolean("ro.GYRO_CALIBRATION", true);
        boolean remove_update_fireware = mContext.getResources().getBoolean(
                R.bool.config_remove_update_fireware);
        boolean ledColorTest = SystemProperties.getBoolean("ro.LED_COLOR_TEST", false);
        boolean micSupport = SystemProperties.getBoolean("ro.dual.mic.support", true);
        boolean removeLedTest = SystemProperties.getBoolean(
                "ro.remove_led_menu", false);

        boolean removefingerprinttest = SystemProperties.getBoolean("ro.remove.fingerprinttest", false);


        boolean GyroScopeSupport = SystemProperties.getBoolean("ro.GYRO_CALIBRATION", true);
        boolean romTestSupported = SystemProperties.getBoolean("ro.agui.rom.test", false);
        boolean sleepWakeupTestSupported = SystemProperties.getBoolean("ro.sleep_wakeup.test", false);
        boolean keyLightTest=SystemProperties.getBoolean("ro.LED_KEYLIGHT_TEST", false);

        boolean removeFm = SystemProperties.getBoolean("ro.agui_remove.fm", false);
        boolean removeTeeTest = mContext.getResources().getBoolean(
                R.bool.config_removeTeeTest);

        boolean airPressureStrictTest = mContext.getResources().getBoolean(R.bool.config_air_pressure_strict_test);

        Log.i("fengjun1211", "**iniItem**, calibration=" + calibration);

        mItem = new ArrayList<TestItem>();

        mAutoItem = new ArrayList<TestItem>();

        File aw2013Gyro = new File("dev/aw2013");

        // In smart mode a short list of items is built first and copied into mAutoItem, so these
        // run before anything else. The same numbers are appended again below; the duplicate
        // removal at the end keeps these earlier copies.
        if(LorreniaFactoryTest.smartSupported){
            mAutoItem.clear();
            mItem.clear();
            mItem.add(new TestItem(134, getItemStrId(134)));
            if(!SystemProperties.getBoolean("ro.agui.g63.test", false)){
                mItem.add(new TestItem(122, getItemStrId(122)));
            }
            if (sdcardTest) {
                mItem.add(new TestItem(119, getItemStrId(119)));
            }
            mItem.add(new TestItem(110, getItemStrId(110)));
            if (gpsSupport)
                mItem.add(new TestItem(102, getItemStrId(102)));
            mItem.add(new TestItem(109, getItemStrId(109)));

            if (romTestSupported) {
                mItem.add(new TestItem(157, getItemStrId(157)));
            }
            if (sleepWakeupTestSupported) {
                mItem.add(new TestItem(158, getItemStrId(158)));
            }

            mAutoItem.addAll(mItem);
        }
        // The two firmware update items are added only for the G61 configuration on the pcba or
        // mmi1 actions, and only when the resource flag does not remove them.
        if(mG61Config && (("new.test.from.pcba").equals(mTestItemAction) || ("new.test.from.mmi1").equals(mTestItemAction)) && !remove_update_fireware){
            mItem.add(new TestItem(172, getItemStrId(172)));
            mItem.add(new TestItem(171, getItemStrId(171)));
        }
        // Bar code is the first item in the normal path; in smart mode this is a second copy that
        // the duplicate removal later drops.
        mItem.add(new TestItem(134, getItemStrId(134)));
        boolean smartpa_calib = SystemProperties.getBoolean("ro.smartpa.calib", false);
        // Several calibration-style items are skipped on the pcba action: smart PA calibration
        // here, and logical camera, gravity, alps and gyro calibration below.
        if(smartpa_calib && !("new.test.from.pcba").equals(mTestItemAction))
            mItem.add(new TestItem(154, getItemStrId(154)));
        // The TEE test is listed whenever its property is non-empty, unless the resource flag
        // removes it.
        if (!TextUtils.isEmpty(SystemProperties.get("ro.agui_tee")) && !removeTeeTest)
            mItem.add(new TestItem(159, getItemStrId(159)));

        if (mPM.hasSystemFeature("android.hardware.fingerprint"))
            mItem.add(new TestItem(130, getItemStrId(130)));
        mItem.add(new TestItem(103, getItemStrId(103)));
        mItem.add(new TestItem(100, getItemStrId(100)));
        if(mG61Config) {
            mItem.add(new TestItem(169, getItemStrId(169)));
        }
        boolean WirelessSupport = SystemProperties.getBoolean("ro.test_wirelesscharge", true);
        if(WirelessSupport)
            mItem.add(new TestItem(151, getItemStrId(151)));
        mItem.add(new TestItem(104, getItemStrId(104)));
        if(keyLightTest) mItem.add(new TestItem(170, getItemStrId(170)));
        mItem.add(new TestItem(101, getItemStrId(101)));
        mItem.add(new TestItem(113, getItemStrId(113)));
        if(!SystemProperties.getBoolean("ro.agui.g63.test", false)){
            mItem.add(new TestItem(111, getItemStrId(111)));
        }
        if(!SystemProperties.getBoolean("ro.agui.removeotg.infactory", false)) {
            mItem.add(new TestItem(127, getItemStrId(127)));
        }
        mItem.add(new TestItem(105, getItemStrId(105)));
        mItem.add(new TestItem(108, getItemStrId(108)));
        Log.i("songwq", "micSupport ="+micSupport);
        // A single-mic device gets item 107 only; otherwise the two microphone items 142 and 143
        // are listed when dual-mic support is on, and no microphone item when it is off.
        if(!SystemProperties.getBoolean("ro.agui.single.mic", false)){
               if(micSupport){
                   mItem.add(new TestItem(142, getItemStrId(142)));
                   mItem.add(new TestItem(143, getItemStrId(143)));
            }
        }else{
            mItem.add(new TestItem(107, getItemStrId(107)));
        }
        mItem.add(new TestItem(106, getItemStrId(106)));
        if (!removeFm)
            mItem.add(new TestItem(123, getItemStrId(123)));
        // Camera items are appended here, so they follow the audio and FM items in the sequence.
        initCameraInfo();
        // The logical multi-camera test is added outside pcba whenever LogicalMultiCameraUtils
        // finds a logical camera id.
        if (!("new.test.from.pcba").equals(mTestItemAction) && LogicalMultiCameraUtils.findLogicalId(mContext) != null) {
            mItem.add(new TestItem(160, getItemStrId(160)));
        }
        // Uses substring checks, so "acc_no_cali,alps" still passes this test because it contains
        // "acc": it adds item 115 without the gravity calibration 133, while the alps part adds
        // 125, 117 and 118, since "alps" alone does not contain "alps_no_cali".
        if (calibration.contains("acc")) {
            if (!calibration.contains("acc_no_cali")) {
                if (!SystemProperties.getBoolean("ro.remove_test_gCalib", false) && !("new.test.from.pcba").equals(mTestItemAction)) {
                    mItem.add(new TestItem(133,
                            getItemStrId(133)));
                }
            }
            mItem.add(new TestItem(115, getItemStrId(115)));
        }
        if (calibration.contains("alps")) {
            if (!calibration.contains("alps_no_cali")) {
                if (!SystemProperties.getBoolean("ro.remove_test_aCalib", false) && !("new.test.from.pcba").equals(mTestItemAction)){
                    mItem.add(new TestItem(125,
                       getItemStrId(125)));
                    }
            }
            mItem.add(new TestItem(117, getItemStrId(117)));
            mItem.add(new TestItem(118, getItemStrId(118)));
        }
        if (gyroCali && !("new.test.from.pcba").equals(mTestItemAction))
            mItem.add(new TestItem(144, getItemStrId(144)));
        // The gyroscope view item needs both the property and the platform's gyroscope feature.
        if (GyroScopeSupport) {
            boolean hasGyroScope = mPM
                .hasSystemFeature("android.hardware.sensor.gyroscope");
            if (hasGyroScope)
                mItem.add(new TestItem(141,
                            getItemStrId(141)));
        }
        boolean hasCompass = mPM
                .hasSystemFeature("android.hardware.sensor.compass");
        if (hasCompass && !removeCompass)
            mItem.add(new TestItem(128, getItemStrId(128)));
        boolean hasBarometerSensor = mPM
            .hasSystemFeature("android.hardware.sensor.barometer");
        // A barometer feature yields exactly one pressure item: 174 when the strict-test resource
        // is true, else 135.
        if (hasBarometerSensor) {
            if (!airPressureStrictTest) {
                mItem.add(new TestItem(135,
                        getItemStrId(135)));
            }else{
                mItem.add(new TestItem(174,
                        getItemStrId(174)));
            }
        }
        // SIM and SD card are appended here in the normal order; in smart mode they duplicate the
        // earlier prefix entries and are removed below.
        if(!SystemProperties.getBoolean("ro.agui.g63.test", false)){
            mItem.add(new TestItem(122, getItemStrId(122)));
        }
        if (sdcardTest) {
            mItem.add(new TestItem(119, getItemStrId(119)));
        }
        mItem.add(new TestItem(112, getItemStrId(112)));
        boolean hasNFC = mPM
                .hasSystemFeature("android.hardware.nfc");
        if (hasNFC)
            mItem.add(new TestItem(126, getItemStrId(126)));
        if (!removeLedTest)
            mItem.add(new TestItem(129, getItemStrId(129)));
        if (mainFlashLight)
            mItem.add(new TestItem(136, getItemStrId(136)));
        if (subFlashLight)
            mItem.add(new TestItem(137, getItemStrId(137)));
        mItem.add(new TestItem(110, getItemStrId(110)));
        if (gpsSupport)
            mItem.add(new TestItem(102, getItemStrId(102)));
        mItem.add(new TestItem(109, getItemStrId(109)));
        // The RTC item is left out in smart mode.
        if(!LorreniaFactoryTest.smartSupported) {
            mItem.add(new TestItem(132, getItemStrId(132)));
        }
        SensorManager sm = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        Sensor sa = sm.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        Log.i("dx", "sensor = " + sa);
        if (sa != null && SystemProperties.get("ro.factest.compass").equals("1")) {
        }
        // The hall item needs the device node and both removal properties to be false.
        File file = new File("dev/halldev");
        if(file.exists() && !removeHall && !SystemProperties.getBoolean("ro.agui.removehall.infactory", false))
            mItem.add(new TestItem(131, getItemStrId(131)));
        boolean hasTemperatureSensor = mPM.hasSystemFeature("android.hardware.sensor.ambient_temperature");
        if (hasTemperatureSensor)
            mItem.add(new TestItem(138, getItemStrId(138)));
        // Several items are added purely on whether a device node exists: laser focus here, then
        // gas, heart sensor, IR remote and FM short antenna below.
        file = new File("/dev/laser");
        if (file.exists())
            mItem.add(new TestItem(140, getItemStrId(140)));

        if (ledColorTest)
            mItem.add(new TestItem(145, getItemStrId(145)));
        boolean irisSupport = SystemProperties.getBoolean("ro.iris_supported",
                false);
        if (irisSupport)
            mItem.add(new TestItem(146, getItemStrId(146)));
        boolean main2FakeSupport = SystemProperties.getBoolean("ro.main2_fake_supported",
                false);
        if (main2FakeSupport) {
            mItem.add(new TestItem(148, getItemStrId(148)));
        }
        boolean agui_secure_ic = SystemProperties.getBoolean("ro.secure_user_switch",
                false);
        if (agui_secure_ic) {
            mItem.add(new TestItem(149, getItemStrId(149)));
        }
        if (romTestSupported) {
            mItem.add(new TestItem(157, getItemStrId(157)));
        }
        if (sleepWakeupTestSupported) {
            mItem.add(new TestItem(158, getItemStrId(158)));
        }
        // The gas test needs the device node and a property that defaults to true.
        File gasFile = new File("/dev/zmod4410");
        boolean isGasSupport = SystemProperties.getBoolean("ro.agui.gas.test.support",
                true);
        if(gasFile.exists()){
            if(isGasSupport){
                mItem.add(new TestItem(161, getItemStrId(161)));
            }
        }
        File heartFile = new File("/dev/m_heart_misc");
        if(heartFile.exists()){
            mItem.add(new TestItem(162, getItemStrId(162)));
        }
        boolean djPubSupport=SystemProperties.getBoolean("ro.lorrenia.intercom.ptt",
                false);
        if(djPubSupport){
            mItem.add(new TestItem(163, getItemStrId(163)));
        }
        File irRemote = new File("/dev/remote_ctrl_dev");
        if(irRemote.exists()){
            mItem.add(new TestItem(164, getItemStrId(164)));
        }
        boolean reverseCharging = SystemProperties.getBoolean("ro.wireless_reverse_charging",
                false);
        if(reverseCharging){
            mItem.add(new TestItem(165, getItemStrId(165)));
        }
        boolean leptonTest=SystemProperties.getBoolean("ro.agui.lepton",
                false);
        if(leptonTest){
            mItem.add(new TestItem(167, getItemStrId(167)));
        }
        File fmTestFile = new File("/dev/lorrenia_fm");
        if(fmTestFile.exists()){
            mItem.add(new TestItem(168, getItemStrId(168)));
        }
        // Removes the numbers in OutOfWholeTest from the list, so on the mmi2 to mmi4 actions with
        // that configuration the calibration items 125, 133, 144 and 154 are not shown.
        for(int i = 0; i < OutOfWholeTest.length; i++) {
            for (int j = 0; j < mItem.size(); j++) {
                TestItem item1 = mItem.get(j);
                if (item1.GetNumber() == OutOfWholeTest[i]){
                    Log.i("taoqiong_item_calibrate", "item1.GetNumber():" + item1.GetNumber());
                    mItem.remove(j);
                }
            }
        }
        // In smart mode, each entry removes later entries with the same number; earlier positions
        // are visited first, so the prefix copy survives, e.g. bar code 134 at position 0 stays
        // and its copy added in the normal path goes.
        if(LorreniaFactoryTest.smartSupported) {
            for (int i = 0; i < mItem.size(); i++) {
                TestItem item1 = mItem.get(i);
                for (int k = 0; k < mItem.size(); k++) {
                    if (i != k) {
                        TestItem item2  = mItem.get(k);
                        if (item1.GetNumber() == item2.GetNumber()) {
                            Log.i("taoqiong_item", "item2.GetNumber():" + item2.GetNumber());
                            mItem.remove(k);
                        }
                    }
                }
            }
        }
        // These three board configurations each clear the list and replace it with a fixed set; if
        // more than one flag is set, the last block that runs decides the list. The touch ITO item
        // is appended afterwards regardless.
        if(LorreniaFactoryTest.fpcSupported){
            mItem.clear();
            if (mPM.hasSystemFeature("android.hardware.fingerprint"))
                mItem.add(new TestItem(130, getItemStrId(130)));
            mItem.add(new TestItem(107, getItemStrId(107)));
            mItem.add(new TestItem(105, getItemStrId(105)));
            mItem.add(new TestItem(111, getItemStrId(111)));
        }
        if(LorreniaFactoryTest.mDjpubSupport){
            mItem.clear();
            mItem.add(new TestItem(163, getItemStrId(163)));
            mItem.add(new TestItem(111, getItemStrId(111)));
            mItem.add(new TestItem(135, getItemStrId(135)));
            mItem.add(new TestItem(143, getItemStrId(143)));
            if (mPM.hasSystemFeature("android.hardware.nfc"))
                mItem.add(new TestItem(126, getItemStrId(126)));
            if(!removeHall){
                mItem.add(new TestItem(131, getItemStrId(131)));
            }
            mItem.add(new TestItem(145, getItemStrId(145)));
            mItem.add(new TestItem(119, getItemStrId(119)));
            mItem.add(new TestItem(122, getItemStrId(122)));
        }

        if (LorreniaFactoryTest.mSubpcbSupport) {
            mItem.clear();

            if (mPM.hasSystemFeature("android.hardware.fingerprint"))
                mItem.add(new TestItem(130, getItemStrId(130)));

            mItem.add(new TestItem(107, getItemStrId(107)));
            mItem.add(new TestItem(105, getItemStrId(105)));
            mItem.add(new TestItem(127, getItemStrId(127)));
            mItem.add(new TestItem(170, getItemStrId(170)));
        }
        if(SystemProperties.getBoolean("ro.agui.tp_ito_test", false)) {
            mItem.add(new TestItem(173, getItemStrId(173)));
        }
    }

    /**
     * True only for the mmi2, mmi3 and mmi4 actions; a null action gives false because equals is
     * called on the literal.
     */
    private boolean isNoNeedCalibrate(String action) {
        return ("new.test.from.mmi2").equals(action) || ("new.test.from.mmi3").equals(action) || ("new.test.from.mmi4").equals(action);
    }

    /**
     * Copies the incoming mappings into a new Bundle and re-runs initBundle, which refreshes the
     * time and fills in results only for items the copy lacks. A null bundle leaves the current
     * state untouched.
     */
    public void update(Bundle bundle) {
        if (bundle != null) {
            mBundle = new Bundle(bundle);
            initBundle();
        }
    }

    public Bundle getBundle() {
        return mBundle;
    }

    /**
     * Stamps the current time in milliseconds and defaults the mode to unit; it walks mItem, so
     * initItem must have run first.
     */
    private void initBundle() {
        String date = String.valueOf(System.currentTimeMillis());
        mBundle.putString("time", date);
        if (mBundle.getString(modeKey) == null) {
            mBundle.putString(modeKey, modeUnit);
        }
        // The stored string has the form "number:code,number:code"; any string containing a
        // semicolon is ignored as a whole, and entries without exactly one colon are skipped.
        String origin = NvramOperate.readValue(mTestItemAction);
        HashMap<Object, Object> hashMap = new HashMap<>();
        if (origin != null) {
            if (!origin.contains(";")) {
                String[] sss = origin.split(",");
                String[] kv = null;
                for (int i = 0; i < sss.length; i++) {
                    kv = sss[i].split(":");
                    if (kv.length == 2) {
                        hashMap.put(kv[0], kv[1]);
                    }
                }
            }

        }
        for (int i = 0; i < mItem.size(); i++) {
            // String.valueOf on a missing map value yields the text "null", which matches no code,
            // so such items stay normal. Example: stored "100:1,101:0,102:4" gives 100 ok, 101
            // faile and 102 autoOk; code "2" or an absent item gives normal.
            String code = String.valueOf(hashMap.get(String.valueOf(mItem.get(i).GetNumber())));
            Log.i("muxinwu", "this.mItem.get(i).GetNumber() = " + mItem.get(i).GetNumber() + " ,testResult = " + code);
            String num = outNormal;
            if (code != null) {
                if (code.equals("0")) {
                    num = outFaile;
                } else if (code.equals("1")) {
                    num = outOk;
                } else if (code.equals("4")) {
                    num = outAutoOk;
                } else if (code.equals("3")) {
                    num = outAutoFaile;
                }
            }
            String key = String.valueOf(mItem.get(i).GetNumber());
            // Only missing keys are filled, so results already carried in the bundle take
            // precedence over the stored string.
            if (mBundle.getString(key) == null) {
                mBundle.putString(key, num);
            }
        }

    }

    /**
     * Serialises results in list order as "number:code" joined by commas, skipping items without a
     * recognised value, and strips the trailing comma. Example: 100 ok and 101 normal give
     * "100:1,101:2"; if nothing is written it returns null rather than an empty string.
     */
    public String getResultFromBundle() {
        StringBuilder sBuilder = new StringBuilder();
        if (mBundle != null) {
            String key = null;
            String value = null;
            for (int i = 0; i < mItem.size(); i++) {
                key = String.valueOf(mItem.get(i).GetNumber());
                value = mBundle.getString(key);
                if (value != null) {
                    if (value.equals(outOk)) {
                        sBuilder.append(key);
                        sBuilder.append(":");
                        sBuilder.append("1");
                        sBuilder.append(",");
                    } else if (value.equals(outFaile)) {
                        sBuilder.append(key);
                        sBuilder.append(":");
                        sBuilder.append("0");
                        sBuilder.append(",");
                    } else if (value.equals(outNormal)) {
                        sBuilder.append(key);
                        sBuilder.append(":");
                        sBuilder.append("2");
                        sBuilder.append(",");
                    } else if (value.equals(outAutoOk)) {
                        sBuilder.append(key);
                        sBuilder.append(":");
                        sBuilder.append("4");
                        sBuilder.append(",");
                    } else if (value.equals(outAutoFaile)) {
                        sBuilder.append(key);
                        sBuilder.append(":");
                        sBuilder.append("3");
                        sBuilder.append(",");
                    }

                }
            }
        }
        String s = null;
        if (!sBuilder.toString().equals("")) {
            s = sBuilder.toString();
            if (s.endsWith(",")) {
                sBuilder.replace(sBuilder.length() - 1, sBuilder.length(), "");
                s = sBuilder.toString();
            }
        }
        return s;

    }

    public int getItemCount() {
        return mItem.size();
    }

    /**
     * position is an index into mItem, the same index used by getItemText and getItemTextColor.
     */
    public int getItemId(int position) {
        return mItem.get(position).GetNumber();
    }

    public int getItemText(int position) {
        return mItem.get(position).GetStr();
    }

    /**
     * Ok is dark green, faile red, autoOk green and autoFaile orange; normal or any other value
     * stays black. It expects a value under every listed number, which initBundle provides.
     */
    public int getItemTextColor(int position) {
        int mColor = Color.BLACK;
        if (mBundle != null) {
            if (mBundle.getString(String.valueOf(mItem.get(position).GetNumber())).equals(
                    outOk)) {
                mColor = Color.parseColor("#009900");
            } else if (mBundle.getString(
                    String.valueOf(mItem.get(position).GetNumber())).equals(
                    outFaile)) {
                mColor = Color.RED;
            } else if (mBundle.getString(
                    String.valueOf(mItem.get(position).GetNumber())).equals(
                    outAutoOk)) {
                mColor = Color.GREEN;
            } else if (mBundle.getString(
                    String.valueOf(mItem.get(position).GetNumber())).equals(
                    outAutoFaile)) {
                mColor = Color.parseColor("#f3bb5b");
            }
        }
        return mColor;
    }

    /**
     * Records data under the current item's key and returns the next Intent. In unit mode it
     * returns to the single-test list, and in whole mode it advances past the current item.
     */
    public Intent testfinish(String data) {
        // needLoadData is set only for the mmi2 to mmi4 actions in unit mode, when the current
        // item is an excluded one and its stored result differs from data.
        if (isNoNeedCalibrate(mTestItemAction) && mBundle.getString(modeKey).equals(modeUnit) && isInOutOfWholeTest(Integer.parseInt(mBundle.getString(currId))) && !mBundle.getString(mBundle.getString(currId)).equals(data)) {
            needLoadData = true;
        }
        Intent mIntent = new Intent();
        Log.i("taoqiong_click", "mBundle.getString(currId):" + mBundle.getString(currId));
        // Here only the manual results ok, faile and normal are stored; in whole mode the block
        // below then rewrites ok or autoOk as autoOk and faile or autoFaile as autoFaile, so
        // whole-mode results are always kept as auto values.
        if (data.equals(outOk)) {
            mBundle.putString(mBundle.getString(currId), outOk);
        } else if (data.equals(outFaile)) {
            mBundle.putString(mBundle.getString(currId), outFaile);
        } else if (data.equals(outNormal)) {
            mBundle.putString(mBundle.getString(currId), outNormal);
        }
        if (mBundle.getString(modeKey).equals(modeWhole)) {
            if (data.equals(outOk) || data.equals(outAutoOk)) {
                mBundle.putString(mBundle.getString(currId), outAutoOk);
            } else if (data.equals(outFaile) || data.equals(outAutoFaile)) {
                mBundle.putString(mBundle.getString(currId), outAutoFaile);
            }

        }

        Log.i("muxinwu", "testfinish modeKey = " + mBundle.getString(modeKey));
        // 0 matches no item case, so gotoActivity falls to its default branch and, in unit mode,
        // targets the single-test list.
        int listId = 0;
        if (mBundle.getString(modeKey).equals(modeUnit)) {
            mIntent = gotoActivity(listId, mBundle.getString(modeKey));
        } else {
            mIntent = gotoActivity(
                    Integer.parseInt(mBundle.getString(currId)),
                    mBundle.getString(modeKey));
        }
        return mIntent;
    }

    public String getTestMode() {
        return mBundle.getString(modeKey);

    }

    /**
     * Returns the item after mId in mItem. -1 means start, giving the first item; the last item
     * gives 0 and broadcasts "action_goto_finish"; an id not in the list is returned unchanged.
     * Example with [134, 103, 100]: 103 gives 100, 100 gives 0. mItemNum must equal the list size
     * and be non-zero.
     */
    private int getmId(int mId, int mItemNum) {
        int temMId = mId;
        if (temMId == -1) {
            temMId = mItem.get(0).GetNumber();
        } else if (temMId == mItem.get(mItemNum - 1).GetNumber()) {
            // last item reached: whole test is finished
            temMId = 0;
            Intent intent = new Intent("action_goto_finish");
            mContext.sendBroadcast(intent);

        } else {
            for (int j = 0; j < mItemNum; j++) {
                if (temMId == mItem.get(j).GetNumber()) {
                    if ((j + 1) < mItemNum) {
                        temMId = mItem.get(j + 1).GetNumber();
                        break;
                    }
                }
            }
        }
        return temMId;
    }

    private boolean isInOutOfWholeTest(int temMId){
        for(int i = 0; i < OutOfWholeTest.length; i++) {
            if (temMId == OutOfWholeTest[i])
                return true;
        }
        return false;
    }

    /**
     * For an excluded id, removes its stored result by putting null and returns true so
     * gotoActivity keeps stepping; other ids return false and are left as they are.
     */
    private boolean putOutOfWholeTest(int temMId) {
        for(int i = 0; i < OutOfWholeTest.length; i++) {
            if (temMId == OutOfWholeTest[i]) {
                Log.i("taoqiong_getwhole", "String" + ".valueOf(id):" + String
                        .valueOf(temMId));
                mBundle.putString(String.valueOf(temMId), null);
                return true;
            }
        }
        return false;
    }

    /**
     * Flag 1 expects AC charging and flag 2 wireless: while the expected mode is missing the
     * prompt is shown, and once the receiver reports that mode it is dismissed. Since the threads
     * post every 500 ms, the prompt reacts to plug changes within about half a second.
     */
    private void updateChargerVoltage(int temp) {
        if (temp == -1) return;
        if (temp == 1) {
            if (mIsACMode) {
                disMissDialog();
            } else {
                showDialog(temp);
            }
        } else if (temp == 2) {
            if (mIsWirelessMode) {
                disMissDialog();
            } else {
                showDialog(temp);
            }
        }

    }

    /**
     * Joins all lines with their line breaks dropped, so a file holding "1" and "0" on two lines
     * gives "10".
     */
    private String readFile(File mFile) throws Exception {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = new BufferedReader(new FileReader(mFile));
        String line = "";
        while ((line = br.readLine()) != null) {
            sb.append(line);
        }
        br.close();
        return sb.toString();
    }

    /**
     * Creates the prompt only when none is showing, so repeated polling messages do not stack
     * dialogs. It cannot be cancelled by the user and closes only through disMissDialog; the
     * message is the AC text for 1 and the wireless text otherwise.
     */
    private void showDialog(int temp) {
        if (mDialog == null) {
            AlertDialog.Builder mBuilder = new AlertDialog.Builder(mContext);
            mBuilder.setMessage(temp == 1 ? mContext.getString(R.string.charge_mode_fast)
                    : mContext.getString(R.string.wireless_charge_mode_fast));
            mBuilder.setCancelable(false);
            mDialog = mBuilder.create();
            // The system alert window type lets the prompt show over the test
            // screens.
            mDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            mDialog.show();
        }
    }

    private void disMissDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    /**
     * Chooses the next item and builds the Intent that launches it. In whole or auto result mode
     * mId is the item just finished (-1 at start) and is advanced through getmId, skipping
     * excluded ids; in unit mode mId is the item to launch. The chosen mode and id are written to
     * the bundle before the switch picks the activity.
     */
    public Intent gotoActivity(int mId, String testT) {
        Log.i("muxinwu", "before testT = " + testT + ",mId:" + mId);
        Intent mIntent = new Intent();

        mIntent.setAction(mTestItemAction);
        // In G61 whole mode on MMI2 to MMI4, the charger polling is tied to the item ids the
        // sequence passes. Start begins AC polling and registers the battery receiver. 130, or the
        // step to 103 when 130 is not listed, ends AC polling, 103 begins wireless polling, and 169
        // ends it and unregisters.
        if (mG61Config && testT.equals(modeWhole) && (("new.test.from.mmi2").equals(mTestItemAction) || ("new.test.from.mmi3").equals(mTestItemAction) || ("new.test.from.mmi4").equals(mTestItemAction))) {
            if (mId == -1) {
                if (!mRegister) {
                    // The receiver is registered on the application context, so it stays
                    // registered while the item activities in the sequence start and finish.
                    mContext.getApplicationContext().registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                    mRegister = true;
                }
                mPowerThreadRun = true;
                new PowerThread().start();
            } else if (mId == 130) {
                mPowerThreadRun = false;
            } else if (mId == 103) {
                mWirelessThreadRun = true;
                new WirelessThread().start();
            } else if (mId == 169) {
                if (mRegister) {
                    try {
                        mContext.getApplicationContext().unregisterReceiver(mReceiver);
                        mRegister = false;
                    } catch (Exception e) {
                    }
                }
                mWirelessThreadRun = false;
            }
        }

        int size = mItem.size();
        // Only these two modes step through the list; unit mode launches mId as given.
        if (testT.equals(modeWhole) || testT.equals("auto_result_mode")) {
            // In smart mode, finishing the last auto item computes the following item and hands it
            // to the auto result screen as an extra together with the bundle, returning early
            // without updating the mode or current id.
            if (LorreniaFactoryTest.smartSupported && mAutoItem.size() >= 1 && mId == mAutoItem.get(mAutoItem.size() - 1).GetNumber()) {
                mId = getmId(mId, size);
                mIntent.setClass(mContext,
                        com.lorrenia.LorreniaFactoryTest.AutoTestItemResultActivity.class);
                mIntent.putExtra("agui_next_test", mId);
                mIntent.putExtras(mBundle);
                return mIntent;
            }
            // auto_result_mode launches mId itself rather than its successor, and in smart mode
            // the mode is stored as whole so later finishes advance normally.
            if (!testT.equals("auto_result_mode")) {
                mId = getmId(mId, size);
            } else {
                if(LorreniaFactoryTest.smartSupported){
                    testT = "whole";
                }
            }
            // Skips every excluded id in a row, clearing each one's result. Example: with 125
            // excluded, if the next item would be 125 its result is removed and getmId moves on to
            // the item after it.
            while (putOutOfWholeTest(mId)) {
                mId = getmId(mId, size);
            }

        }
        Log.i("muxinwu", "after testT = " + testT + ",mId:" + mId);
        // testfinish later reads these two values to know which key to write and where to
        // continue.
        mBundle.putString(modeKey, testT);
        mBundle.putString(currId, String.valueOf(mId));
        switch (mId) {
        case 100:
            mIntent.setClass(mContext,
                    com.lorrenia.LorreniaFactoryTest.TouchScreenAct.class);
            break;
        case 101:
            mIntent.setClass(mContext,
                    com.lorrenia.LorreniaFactoryTest.LorreniaTestLcd.class);
            break;
        case 102:
            mIntent.setClass(mContext,
                    com.lorrenia.LorreniaFactoryTest.GPSTestAct.class);
            break;
        case 103:
            // Reaching the power test also stops AC polling, which covers sequences where item 130
            // is not in the list.
            mPowerThreadRun = false;
            mIntent.setClass(mContext,
                    com.lorrenia.LorreniaFactoryTest.LorreniaTestPower.class);
            break;
        case 104:
            mIntent.setClass(mContext, mG61Config ? com.lorrenia.LorreniaFactoryTest.G61KeyTestAct.class : com.lorrenia.LorreniaFactoryTest.KeyTestAct.class);
            break;
        case 105:
            mIntent.setClass(mContext,
                    com.lorrenia.LorreniaFactoryTest.AudioTest.class);
            break;
        case 106:
            mIntent.setClass(mContext,
                    com.lorrenia.LorreniaFactoryTest.HeadSet.class);
            break;
        case 107:
            mIntent.setClass(mContext,
                    com.lorrenia.LorreniaFactoryTest.MicRecorder.class);
            break;
        case 108:
            mIntent.setClass(mContext,
                    com.lorrenia.LorreniaFactoryTest.Earphone.class);
            break;
        case 109:
            mIntent.setClass(mContext,
                    com.lorrenia.LorreniaFactoryTest.WifiTestAct.class);
            break;
        case 110:
            mIntent.setClass(mContext,
                    com.lorrenia.LorreniaFactoryTest.BluetoothAct.class);
            break;
        case 111:
            mIntent.setClass(mContext,
                    com.lorrenia.LorreniaFactoryTest.VibratorTest.class);
            break;
        case 112:
            mIntent.setClass(mContext,
                    com.lorrenia.LorreniaFactoryTest.SignalTest.class);
            break;
        case 113:
            mIntent
                    .setClass(mContext,
                            com.lorrenia.LorreniaFactoryTest.BgLightAct.class);
            break;
        case 121:
            mIntent
                    .setClass(mContext,
                            com.lorrenia.LorreniaFactoryTest.LorreniaTestSubCamera.class);
            break;
        case 120:
           mIntent.setClass(mContext,
                            com.lorrenia.LorreniaFactoryTest.LorreniaTestMainCamera.class);
            break;
        case 114:
            mIntent.setClass(mContext,
                            com.lorrenia.LorreniaFactoryTest.Memory.class);
            break;
        case 119:
            mIntent.setClass(mContext,
                            com.lorrenia.LorreniaFactoryTest.SDCardTestAct.class);
            break;
        case 115:
           mIntent.setClass(mContext,
                            com.lorrenia.LorreniaFactoryTest.GravityManager.class);
            break;
        // 116 sets no class, so the Intent carries only the action and the bundle.
        case 116:
            break;
        case 133:
            mIntent.setClass(mContext,
                    com.lorrenia.LorreniaFactoryTest.GravityCalibration.class);
            break;
        case 117:
           mIntent.setClass(mContext,
                            com.lorrenia.LorreniaFactoryTest.LightManager.class);
            break;
        case 118:
           mIntent.setClass(mContext,
                            com.lorrenia.LorreniaFactoryTest.ProximityManager.class);
            break;
        case 122:
            mIntent.setClass(mContext,
                            com.lorrenia.LorreniaFactoryTest.LorreniaSimCardTest.class);
            break;
        case 123:
            mIntent.setClass(mContext,
                            com.lorrenia.LorreniaFactoryTest.FMTest.class);
            break;
        case 124:
          // Writes a system setting before targeting a fixed activity in another package, so this
          // item needs that package to be installed.
          Settings.System.putInt(mContext.getContentResolver(),
                    "lorrenia_mtv_test", 1001);
            ComponentName cn = new ComponentName("com.mediatek.app.mtv",
                    "com.mediatek.app.mtv.ChannelListActivity");
            mIntent.setComponent(cn);
            break;
        case 125:
            mIntent.setClass(mContext,
                            com.lorrenia.LorreniaFactoryTest.AlspsTest.class);
            break;
        case 126:
            mIntent.setClass(mContext,
                            com.lorrenia.LorreniaFactoryTest.NfcTestAct.class);
            break;
        case 127:
            mIntent.setClass(mContext,
                            com.lorrenia.LorreniaFactoryTest.LorreniaTestOtg.class);
            break;
        case 128:
            mIntent.setClass(mContext,
                            com.lorrenia.LorreniaFactoryTest.CompassTest.class);
            break;
        case 129:
            mIntent.setClass(mContext,
                            com.lorrenia.LorreniaFactoryTest.LorreniaTestLed.class);
            break;
        case 130:
            // Fingerprint testing uses the enroll-based activity unless the property holds another
            // value.
            String keytest = SystemProperties.get("ro.fingerprint.test", "enroll");
            if("enroll".equals(keytest)){
                mIntent.setClass(mContext,
                            com.lorrenia.LorreniaFactoryTest.PCBAFingerprintByEnroll.class);
            }else{
                mIntent.setClass(mContext,
                            com.lorrenia.LorreniaFactoryTest.FingerprintByKey.class);
            }
            break;
        case 131:
            mIntent.setClass(mContext,
                            com.lorrenia.LorreniaFactoryTest.LorreniaTestHall.class);
            break;
        case 132:
            mIntent.setClass(mContext,
                            com.lorrenia.LorreniaFactoryTest.TestRTC.class);
            break;
        case 134:
            mIntent.setClass(mContext,
                            com.lorrenia.LorreniaFactoryTest.TestBarCode.class);
            break;
        case 135:
            mIntent.setClass(mContext,
                            com.lorrenia.LorreniaFactoryTest.TestAirPressureSensor.class);
            break;
        case 136:
            // The alternate flashlight activity is used only when the property is exactly "yes".
            String flashKw = SystemProperties.get("ro.flash.test.for.kw",
                    "no");
            if ("yes".equals(flashKw)) {
                mIntent.setClass(mContext,
                        com.lorrenia.LorreniaFactoryTest.LorreniaTestKwFlashLight.class);
            } else {
                mIntent.setClass(mContext,
                        com.lorrenia.LorreniaFactoryTest.LorreniaTestFlashLight.class);
            }
            break;
        case 137:
            mIntent.setClass(mContext,
                            com.lorrenia.LorreniaFactoryTest.LorreniaTestFlashSubLight.class);
            break;
        case 138:
            mIntent.setClass(mContext,
                            com.lorrenia.LorreniaFactoryTest.TestTemperatureHumiditySensor.class);
            break;
        case 139:
            mIntent.setClass(mContext,
                            com.lorrenia.LorreniaFactoryTest.LorreniaTest3DTouch.class);
            break;
        case 140:
            mIntent.setClass(mContext,
                            com.lorrenia.LorreniaFactoryTest.LaserFocus.class);
            break;
        case 141:
            mIntent.setClass(mContext,
                            com.lorrenia.LorreniaFactoryTest.TestViewActivity.class);
            break;
        case 142:
            mIntent.setClass(mContext,
                            MicRecorder.class);
          break;
        case 143:
            mIntent.setClass(mContext,
                            MicRecorder2.class);
        break;
        case 144:
            mIntent.setClass(mContext,
                            com.lorrenia.LorreniaFactoryTest.GyroscopeCalibrationActivity.class);
            break;
        case  145:
            mIntent.setClass(mContext,
                            com.lorrenia.LorreniaFactoryTest.LorreniaTestTwoColorLights.class);
            break;
        case 146:
            mIntent.setClass(mContext,
                             IrisCamera.class);
            break;
        case 147:
            mIntent
                .setClass(mContext,
                        com.lorrenia.LorreniaFactoryTest.LorreniaTestMain2Camera.class);
            break;
        case 148:
            mIntent
                    .setClass(mContext,
                            com.lorrenia.LorreniaFactoryTest.LorreniaTestMain2FakeCamera.class);
            break;
        case 153:
            mIntent
                    .setClass(mContext,
                            com.lorrenia.LorreniaFactoryTest.LorreniaTestSub2FakeCamera.class);
            break;
        case 154:
            mIntent
                    .setClass(mContext,
                            com.lorrenia.LorreniaFactoryTest.SmartpaCalibActivity.class);
            break;
        case 151:
            mIntent
                    .setClass(mContext,
                            com.lorrenia.LorreniaFactoryTest.LorreniaTestWirelessCharge.class);
            break;
        case 155:
            mIntent
                    .setClass(mContext,
                            com.lorrenia.LorreniaFactoryTest.NfcSimulation.class);
            break;
        case 156:
            mIntent
                    .setClass(mContext,
                            com.lorrenia.LorreniaFactoryTest.MainMicToReceiver.class);
            break;
        case 157:
            mIntent.setClass(mContext,
                            com.lorrenia.LorreniaFactoryTest.RamTestActivity.class);
            break;
        case 158:
            mIntent.setClass(mContext,
                            com.lorrenia.LorreniaFactoryTest.SleepWakeupTestActivity.class);
            break;
        case 159:
            mIntent.setClass(mContext,
                            com.lorrenia.LorreniaFactoryTest.AguiTeeTest.class);
            break;
        case 160:
            mIntent.setClass(mContext,
                    LogicalMultiCameraBackTest.class);
            break;
        case 161:
            mIntent.setClass(mContext,
                    com.lorrenia.LorreniaFactoryTest.TestGasMonitor.class);
            break;
        case 162:
            mIntent.setClass(mContext,
                    com.lorrenia.LorreniaFactoryTest.TestHeartSensor.class);
            break;
        case 163:
            mIntent.setClass(mContext,
                    com.lorrenia.LorreniaFactoryTest.IComTestActivity.class);
            break;
        case 164:
            mIntent.setClass(mContext,
                    com.lorrenia.LorreniaFactoryTest.TestIRRemote.class);
            break;
        case 165:
            mIntent.setClass(mContext,
                    com.lorrenia.LorreniaFactoryTest.TestWirelessReverseCharging.class);
            break;
        case 166:
            mIntent.setClass(mContext,
                    com.lorrenia.LorreniaFactoryTest.LorreniaTestMain3Camera.class);
            break;
            case 167:
            mIntent.setClass(mContext,
                    com.lorrenia.LorreniaFactoryTest.LeptonTestActivity.class);
                break;
            case 168:
                mIntent.setClass(mContext,
                        com.lorrenia.LorreniaFactoryTest.FMShortAntennaTest.class);
                break;
                case 169:
                    // Smart mode without the pad configuration uses the SMT touch-pad test;
                    // otherwise the line test.
                    mIntent.setClass(mContext,
                            (LorreniaFactoryTest.smartSupported && !LorreniaFactoryTest.mG61PadConfig) ? com.lorrenia.LorreniaFactoryTest.TouchPadSmtTest.class : com.lorrenia.LorreniaFactoryTest.AguiTouchPadLineTest.class);
                    break;
                    case 170:
                        mIntent.setClass(mContext, LorreniaTestKeyLights.class);
                        break;
                        case 171:
                            mIntent.setClass(mContext, AguiUpdateTPFireware.class);
                            break;
                            case 172:
                                mIntent.setClass(mContext, AguiUpdateLCDTPFireware.class);
                                break;
            case 173:
                mIntent.setClass(mContext,
                        com.lorrenia.LorreniaFactoryTest.TestTPito.class);
                break;
            case 174:
                mIntent.setClass(mContext,
                        com.lorrenia.LorreniaFactoryTest.TestAirPressureSensorStrict.class);
                break;
        // Reached for 0 at the end of a whole run, for unknown ids and for unit mode's list
        // request. Whole mode returns to the item list, flagged as finished when the id is 0;
        // other modes return to the single-test list.
        default:
            if (testT.equals(modeWhole)) {
                if (mId == 0) {
                    Log.i("taoqiong_finish", "whole test finish");
                    mIntent.putExtra("is_from_finish", true);
                }
                mIntent.setClass(mContext,
                        com.lorrenia.LorreniaFactoryTest.NewItemTest.class);
            } else {
                mIntent.setClass(mContext,
                        com.lorrenia.LorreniaFactoryTest.SingleTest.class);
            }
            break;
        }
        // Every launched activity receives the full result bundle, including mode and current id.
        mIntent.putExtras(mBundle);
        return mIntent;
    }

    /**
     * True when the hall state file exists; the state itself is not read.
     */
    public static boolean detectFlipSensor(){
        File file = new File(LorreniaFactoryTestItem.HALL_STATE_FILE_PATH);
        if(file.exists()){
            return true;
        }else{
            return false;
        }
    }

    /**
     * The order of steps matters: the action and exclusion array are set before initItem, which
     * reads both, and initItem runs before initBundle, which walks mItem. A null bundle starts
     * with an empty one; otherwise its mappings are copied.
     */
    public LorreniaFactoryTestItem(Context context, Bundle bundle, String action) {
        mTestItemAction = action;
        needLoadData = false;
        // The calibration items are excluded only for the mmi2 to mmi4 actions with
        // LorreniaFactoryTest.mDflConfig; every other combination resets the static array to
        // empty.
        if (isNoNeedCalibrate(action) && LorreniaFactoryTest.mDflConfig) OutOfWholeTest = new int[]{125, 133, 144, 154};
        else OutOfWholeTest = new int[]{};
        Log.i("taoqiong_new", "LorreniaFactoryTestItem action:" + mTestItemAction);
        mContext = context;
        initItem();
        if (bundle == null) {
            mBundle=new Bundle();
        } else {
            mBundle = new Bundle(bundle);
        }
        initBundle();
    }

    /**
     * Appends the camera items in a fixed order: main 120 and front 121 always, with second main
     * 147 when dual-camera support is on, third main 166 when the property enables it, and the
     * fake sub camera 153 before the front camera. Example: plan BB gives 120 with the bb1 label
     * and 147 with the bb2 label.
     */
    private void initCameraInfo() {
        int main1StringId = LorreniaFactoryTestItem.getItemStrId(120);

        if (isDualCameraSupported && "BM".equalsIgnoreCase(mBackDualCamPlan)) {
            main1StringId = R.string.dual_camera_main1;
        } else if (isDualCameraSupported && "BB".equalsIgnoreCase(mBackDualCamPlan)) {
            main1StringId = R.string.dual_camera_main_bb1;
        } else if (isDualCameraSupported && "BT".equalsIgnoreCase(mBackDualCamPlan)) {
        }

        mItem.add(new TestItem(120, main1StringId));
        if (isDualCameraSupported) {
            int main2StringId = R.string.dual_camera_main2;
            if (isDualCameraSupported && "BM".equalsIgnoreCase(mBackDualCamPlan)) {
                main2StringId = R.string.dual_camera_main2;
            } else if (isDualCameraSupported && "BB".equalsIgnoreCase(mBackDualCamPlan)) {
                main2StringId = R.string.dual_camera_main_bb2;
            } else if (isDualCameraSupported && "BT".equalsIgnoreCase(mBackDualCamPlan)) {
            }
            mItem.add(new TestItem(147, main2StringId));
        }
        if (isMain3Support) {
            int main3StringId = R.string.dual_camera_main_bayer3;
            // A property can relabel the third camera item with the bb2 label.
            if (SystemProperties.getBoolean("ro.main3_convert_main2", false)) {
                main3StringId = R.string.dual_camera_main_bb2;
            }
            mItem.add(new TestItem(166, main3StringId));
        }
        boolean sub2FakeSupport = SystemProperties.getBoolean("ro.sub2_fake_supported",
                false);
        if (sub2FakeSupport) {
            int sub2StringId = LorreniaFactoryTestItem.getItemStrId(153);
            mItem.add(new TestItem(153, sub2StringId));
        }
        mItem.add(new TestItem(121, LorreniaFactoryTestItem.getItemStrId(121)));
    }

    /**
     * Builds a readable report from a stored result string: a first pass lists failed (codes 0 and
     * 3) and untested (code 2) items, then a second pass lists passed items (codes 1 and 4), each
     * in list order. Excluded items are left out unless isSingleTest is true. Example:
     * "100:0,101:1,102:2" gives the touch panel failure, then GPS untested, then LCD passed.
     */
    public String getHistoryResult(String data, boolean isSingleTest) {
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < mItem.size(); i++) {
            TestItem mTestItem = mItem.get(i);
            if (data != null) {
                if (!data.contains(";")) {
                    String[] sss = data.split(",");
                    String[] kv = null;
                    for (int j = 0; j < sss.length; j++) {
                        kv = sss[j].split(":");
                        if (kv.length == 2) {
                            if (!isInOutOfWholeTest(mTestItem.GetNumber()) || isSingleTest) {
                                if (mTestItem.GetNumber() == Integer.parseInt(kv[0])) {
                                    if ("0".equals(kv[1]) || "3".equals(kv[1])) {
                                        stringBuffer.append(mContext.getString(LorreniaFactoryTestItem.getItemStrId(Integer.parseInt(kv[0]))));
                                        stringBuffer.append(":");
                                        stringBuffer.append(mContext.getString(R.string.str_failed));
                                        stringBuffer.append("!");
                                        stringBuffer.append("\n");
                                    } else if ("2".equals(kv[1])) {
                                        stringBuffer.append(mContext.getString(LorreniaFactoryTestItem.getItemStrId(Integer.parseInt(kv[0]))));
                                        stringBuffer.append(":");
                                        stringBuffer.append(mContext.getString(R.string.recod_details_item_tag_untested));
                                        stringBuffer.append("!");
                                        stringBuffer.append("\n");
                                    }
                                    // Stops at the first entry for this item, so if the string
                                    // repeats a number only its first code is reported.
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        // The second pass repeats the parsing for passing codes, so successes always appear after
        // all failures and untested items.
        for (int i = 0; i < mItem.size(); i++) {
            TestItem mTestItem = mItem.get(i);
            if (data != null) {
                if (!data.contains(";")) {
                    String[] sss = data.split(",");
                    String[] kv = null;
                    for (int j = 0; j < sss.length; j++) {
                        kv = sss[j].split(":");
                        if (kv.length == 2) {
                            if (mTestItem.GetNumber() == Integer.parseInt(kv[0])) {
                                if (!isInOutOfWholeTest(mTestItem.GetNumber()) || isSingleTest) {
                                    if ("1".equals(kv[1]) || "4".equals(kv[1])) {
                                        stringBuffer.append(mContext.getString(LorreniaFactoryTestItem.getItemStrId(Integer.parseInt(kv[0]))));
                                        stringBuffer.append(":");
                                        stringBuffer.append(mContext.getString(R.string.str_successed));
                                        stringBuffer.append("\n");
                                    }
                                    break;
                                }


                            }
                        }
                    }
                }
            }
        }
        return stringBuffer.toString();
    }

    /**
     * Returns false at the first listed item whose code is 0, 2 or 3, unless that item is 157 with
     * mFilterRomTest set, is excluded and isSingleTest is false, or the code is 2 on the mmi4
     * action with LorreniaFactoryTest.mDflConfig. Items absent from the string do not fail, and a
     * null string or one containing a semicolon returns true.
     */
    public boolean isPassResult(String data, boolean isSingleTest, String action) {
        for (int i = 0; i < mItem.size(); i++) {
            Log.i("taoqiong_item", "origin:" + data);
            TestItem mTestItem = mItem.get(i);
            if (data != null) {
                if (!data.contains(";")) {
                    String[] sss = data.split(",");
                    String[] kv = null;
                    for (int j = 0; j < sss.length; j++) {
                        kv = sss[j].split(":");
                        if (kv.length == 2) {
                            // Entries keyed "time" are skipped before the number is parsed.
                            if (!"time".equals(kv[0]) && mTestItem.GetNumber() == Integer.parseInt(kv[0])) {
                                if ("0".equals(kv[1]) || "2".equals(kv[1]) || "3".equals(kv[1])) {
                                    if (!mFilterRomTest || Integer.parseInt(kv[0]) != 157) {
                                        if (!isInOutOfWholeTest(mTestItem.GetNumber()) || isSingleTest) {
                                            if (!("new.test.from.mmi4".equals(action) && LorreniaFactoryTest.mDflConfig && "2".equals(kv[1])))
                                                return false;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Reports results for the auto items from the bundle values: failures and untested first, then
     * passes, as in getHistoryResult.
     */
    public String getAutoTestResult() {
        if(mAutoItem == null && mAutoItem.size() == 0)
            return "";
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < mAutoItem.size(); i++) {
            // Reads the first mAutoItem.size() entries of mItem, relying on mItem starting with
            // the auto items, which initItem arranges in smart mode by building that prefix first
            // and keeping it through the duplicate removal.
            TestItem mTestItem = mItem.get(i);
            String key = String.valueOf(mTestItem.GetNumber());
            String value = mBundle.getString(key);
            if(value != null) {
                if (value.equals(outFaile) || value.equals(outAutoFaile)) {
                    stringBuffer.append(mContext.getString(LorreniaFactoryTestItem.getItemStrId(Integer.parseInt(key))));
                    stringBuffer.append(":");
                    stringBuffer.append(mContext.getString(R.string.str_failed));
                    stringBuffer.append("!");
                    stringBuffer.append("\n");
                } else if (value.equals(outNormal)) {
                    stringBuffer.append(mContext.getString(LorreniaFactoryTestItem.getItemStrId(Integer.parseInt(key))));
                    stringBuffer.append(":");
                    stringBuffer.append(mContext.getString(R.string.recod_details_item_tag_untested));
                    stringBuffer.append("!");
                    stringBuffer.append("\n");
                }
            }
        }
        for (int i = 0; i < mAutoItem.size(); i++) {
            TestItem mTestItem = mItem.get(i);
            String key = String.valueOf(mTestItem.GetNumber());
            String value = mBundle.getString(key);
            if(value!= null ) {
                if (value.equals(outOk) || value.equals(outAutoOk)) {
                    stringBuffer.append(mContext.getString(LorreniaFactoryTestItem.getItemStrId(Integer.parseInt(key))));
                    stringBuffer.append(":");
                    stringBuffer.append(mContext.getString(R.string.str_successed));
                    stringBuffer.append("\n");
                }
            }
        }
        return stringBuffer.toString();
    }


}
