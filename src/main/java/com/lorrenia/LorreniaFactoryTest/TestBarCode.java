/*
 * Builds a factory-test screen that shows device identity and version data and decides whether the
 * pass button may be used. onCreate reads the launching intent's action, fills views from system
 * properties, proc files and telephony, then hands the serial property to makeBarCode. makeBarCode
 * turns that property into coloured PASS, FAIL or N/T lines per signal. Three static flags carry
 * the results between the static and instance methods: signalCheck from the signal lines, isTpV
 * from the touch-panel check and isTpdV from the touchpad check. Their conjunction drives the pass
 * button, and onStart may later press pass or fail automatically.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorrenia.server.AServiceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class TestBarCode extends LorreniaFactoryTestItemActivity {
    private static String TAG = "TestBarCode";

    /**
     * Static so that the static makeBarCode can write to it; onCreate must look it up before
     * calling makeBarCode.
     */
    private static TextView mBarCodeText;
    private static TextView mBarCode2GText;
    private static TextView mBarCode3GText;
    private static TextView mBarCode4GText;
    private static TextView mBarCodeTDText;
    private TextView mImei;
    private TextView mMeid;
    private TextView mSerialName;
    private TextView mVersionNumber;
    private TextView mNFCVersionText;

    private TextView mMemoryInfo;
    // test Android version
    private TextView mAndroidVersionInfo;

    private TextView mCameraInfo;
    private TextView mTpInfo;
    private TextView mLcmInfo;
    /**
     * Comma-separated list of accepted touch-panel firmware strings; an empty value skips the
     * version check entirely.
     */
    private String mTpVersion = SystemProperties.get("ro.agui.tp.firmware.check");

    private String mTouchPadVersion = SystemProperties.get("ro.agui.tpd.firmware.check");
    private TextView mTouchPadInfo;
    private AServiceManager mAServiceManager;

    private String mBoardSN = null;
    private String mRealVersion = null;
    private static String mAction;
    private TelephonyManager mTelephonyManager;
    /**
     * When true, lines for the O signal are checked, but only for launches that isNotFromMM1
     * accepts.
     */
    private static final boolean mNeedCheckO = SystemProperties.getBoolean("ro.agui.check.nt.o", false);
    private static ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
    private static ForegroundColorSpan greenSpan = new ForegroundColorSpan(Color.GREEN);
    /**
     * Set false by any FAIL or N/T signal line and reset to true at the start of every onCreate;
     * read again by the delayed auto-test in onStart.
     */
    private static boolean signalCheck = true;
    private static boolean isTpV = true;
    private static boolean isTpdV = true;
    private BroadcastReceiver mBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }

    };
    /**
     * Number of IMEI lines getImeis prints; it handles only the values 1 to 4.
     */
    public static final int GEMINI_SIM_NUM = SystemProperties.getInt(
            "persist.gemini.sim_num", 2);

    /**
     * Signals that must appear in the bar-code summary; getSignalConfig adds a FAIL line for each
     * one that is missing.
     */
    public static final String mSignalConfig = SystemProperties.get(
            "ro.agui.signal.cfg", "2G,3G,4G,C2K,TD");

    /* check si barcode */
    private static void makeBarCode(String str) {
        Log.i("bob", "makeBarCode value = " + str);
        // Scanned in order and the first entry contained in a segment wins, so "TDD" is tried
        // before "TD" and "O" is tried last.
        String[] recognizedSet = {"EG", "2G", "3G", "4G", "TDD", "FDD", "TD", "GPS", "C2K", "O"};
        // With no serial data every signal counts as failed: the summary starts as "BT/FT: " and
        // getSignalConfig adds a FAIL line for each configured signal.
        if (str.equals("")) {
            signalCheck = false;
            StringBuilder sb = new StringBuilder();
            sb.append("BT/FT: ");
            // With the default config this yields "BT/FT: \n2G: FAIL\n3G: FAIL\n4G: FAIL\nC2K:
            // FAIL\nTD: FAIL", because none of those names occurs in "bt/ft: ".
            sb.append(getSignalConfig(sb.toString()));
            // Adds an untested O line; its "N/T" text is later treated like FAIL.
            if (mNeedCheckO && isNotFromMM1()) {
                sb.append("\n");
                sb.append("O: N/T");
            }
            Log.i("alice_5p", "empty last sb.toString():"+sb.toString());
            // Each line is coloured separately, and its offset in the whole text is found with
            // indexOf.
            String[] array = sb.toString().split("\n");
            SpannableStringBuilder s = new SpannableStringBuilder(sb.toString());

            for (int i = 0; i < array.length; i++) {
                Log.i("alice_abcdef", "value empty array[i]"+ array[i]);
                // A failed line turns red from just after its first colon to its end, so the
                // "BT/FT" label or signal name keeps its default colour.
                if (null != array[i]
                        && (array[i].contains("FAIL") || array[i].contains("N/T"))) {
                    signalCheck = false;
                    if (array[i].contains(":")) {
                        // Example: for the line "2G: FAIL" the red span starts after ":" and
                        // covers " FAIL".
                        s.setSpan(CharacterStyle.wrap(redSpan), sb.toString()
                                        .indexOf(array[i])
                                        + array[i].indexOf(":") + 1,
                                sb.toString().indexOf(array[i])
                                        + array[i].length(),
                                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                } else {
                    // Lines without FAIL or N/T, including a bare "BT/FT: " header, are green over
                    // their full length.
                    s.setSpan(CharacterStyle.wrap(greenSpan),
                            sb.toString().indexOf(array[i]),
                            sb.toString().indexOf(array[i])
                                    + array[i].length(),
                            Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                }
            }
            mBarCodeText.setText(s);
            Log.i("bob", "value is empty");
        } else {
            StringBuilder sb = new StringBuilder();
            // Only the text before the first space is parsed, and its underscore-separated
            // segments are matched one by one. Example: "EG-P_2G:P_3G-F rest" gives the segments
            // EG-P, 2G:P and 3G-F.
            String[] destStr = str.split(" ");
            Log.i("bob", "barCode[0]=" + destStr[0]);
            destStr = destStr[0].split("_");
            boolean has_o = false;
            int i = 0;
            for (i = 0; i < destStr.length; i++) {
                int j = 0;
                while (j < recognizedSet.length) {
                    // A segment matching no entry adds no line, and each segment adds at most one
                    // line because of the break below.
                    if (destStr[i].contains(recognizedSet[j])) {
                        if ("O".equals(recognizedSet[j])) {
                            has_o = true;
                        }
                        if (sb.length() > 0) {
                            sb.append("\n");
                        }
                        String signalName = recognizedSet[j];
                        // Tracing the example: EG-P gives "EG: PASS", 2G:P gives "2G: PASS" and
                        // 3G-F gives "3G: FAIL", which clears signalCheck.
                        if (CheckIfPassed(destStr[i])) {
                            signalName = signalName + ": PASS";
                            sb.append(signalName);
                        } else {
                            signalName = signalName + ": FAIL";
                            signalCheck = false;
                            sb.append(signalName);
                        }
                        break;
                    }
                    j++;
                }
            }

            // The O line is added only if no segment matched "O".
            if (mNeedCheckO && !has_o && isNotFromMM1()) {
                sb.append("\n");
                sb.append("O: N/T");
            }
            // The header goes in front of the first line, giving "BT/FT: EG: PASS\n2G: PASS\n3G:
            // FAIL" for the example.
            if (sb.length() > 0) {
                sb.insert(0, "BT/FT: ");
            } else {
                sb.append("BT/FT: ");
            }
            // The check is case-insensitive, so for the example "\n4G: FAIL\nC2K: FAIL\nTD: FAIL"
            // is appended for the configured signals that were not found.
            sb.append(getSignalConfig(sb.toString()));
            Log.i("alice_5p", "last sb.toString():"+sb.toString());
            String[] array = sb.toString().split("\n");
            SpannableStringBuilder s = new SpannableStringBuilder(sb.toString());
            for (i = 0; i < array.length; i++) {
                Log.i("alice_abcdef", "array[i]"+ array[i]);
                if (null != array[i]
                        && (array[i].contains("FAIL") || array[i].contains("N/T"))) {
                    signalCheck = false;
                    if (array[i].contains(":")) {
                        s.setSpan(CharacterStyle.wrap(redSpan), sb.toString()
                                        .indexOf(array[i])
                                        + array[i].indexOf(":") + 1,
                                sb.toString().indexOf(array[i])
                                        + array[i].length(),
                                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                } else {
                    s.setSpan(CharacterStyle.wrap(greenSpan),
                            sb.toString().indexOf(array[i]),
                            sb.toString().indexOf(array[i])
                                    + array[i].length(),
                            Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                }
            }
            mBarCodeText.setText(s);
        }
    }

    /**
     * True only for the three listed intent actions; mAction is set in onCreate before makeBarCode
     * runs.
     */
    private static boolean isNotFromMM1() {
        return "new.test.from.mmi2".equals(mAction)
                || "new.test.from.mmi3".equals(mAction)
                || "new.test.from.mmi4".equals(mAction);
    }

    /**
     * Returns a newline-prefixed "NAME: FAIL" line for each configured signal whose name does not
     * occur in str; null str gives an empty result.
     */
    private static String getSignalConfig(String str) {
        if (str == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // A config without a comma adds nothing, so a single configured signal is never reported
        // missing.
        if (mSignalConfig.contains(",")) {
            String[] signals = mSignalConfig.split(",");
            for (String sig : signals) {

                if (!str.toLowerCase()
                        .contains(sig.toLowerCase())) {
                    sb.append("\n");
                    sb.append(sig);
                    sb.append(": ");
                    sb.append("FAIL");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Joins all lines with no separator, so a multi-line proc file becomes one line of text.
     */
    private String readTpFile(File file) throws Exception {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = new BufferedReader(new FileReader(file));
        String temp;
        while ((temp = br.readLine()) != null) {
            sb.append(temp);
        }
        br.close();
        return sb.toString();
    }

    public String getMemorySize() {
        MemoryInfo mi = new MemoryInfo();
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        DecimalFormat df = new DecimalFormat("##.##");
        // totalMem is in bytes; the long division truncates to whole MiB before the conversion to
        // double. Example: 4,000,000,000 bytes gives 3814, and 3814 / 1024 formats as "3.72G".
        double size = mi.totalMem / (1024 * 1024);
        return df.format((size / 1024)) + "G";
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Intent intent = getIntent();
        // Stored in a static field so that the static isNotFromMM1 can read it during makeBarCode.
        mAction = intent.getAction();
        // The flag is static and outlives the activity, so it is reset here before this run's
        // checks can clear it.
        signalCheck = true;
        setTitle(getString(R.string.bar_code));
        setContentView(R.layout.test_bar_code);
        mAServiceManager = getSystemService(AServiceManager.class);
        mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        mTestSuccess = (Button) findViewById(R.id.buttom_button_1);
        mTestFail = (Button) findViewById(R.id.buttom_button_2);
        mBoardSN = NvramOperate.getBoardSN();

        /* add showing bar code */
        mBarCodeText = (TextView) findViewById(R.id.bar_name);
        mBarCode2GText = (TextView) findViewById(R.id.bar_code_2g);
        mBarCode2GText.setText(R.string.bar_code_2g_f);
        mBarCode3GText = (TextView) findViewById(R.id.bar_code_3g);
        mBarCode3GText.setText(R.string.bar_code_3g_f);
        mBarCodeTDText = (TextView) findViewById(R.id.bar_code_td);
        mBarCodeTDText.setText(R.string.bar_code_td_f);
        mBarCode4GText = (TextView) findViewById(R.id.bar_code_4g);
        mBarCode4GText.setText(R.string.bar_code_4g_f);

        mRealVersion = SystemProperties.get("ro.agui.real_version");
        String real_ver = "";
        // The real-version line is appended only when the property is non-empty.
        if (null != mRealVersion && !mRealVersion.isEmpty()) {
            real_ver = "\nReal version" + " : " + mRealVersion ;
        }
        final Resources res = getResources();
        String unknownDeviceFlag = res.getString(R.string.unknown_flag);
        mVersionNumber = (TextView) findViewById(R.id.version_number);
        mVersionNumber.setText(res.getString(R.string.version_number_attr)
                + SystemProperties.get("ro.build.display.id", unknownDeviceFlag)
                + real_ver);

        /* add showing DEVICE SERIAL */
        mSerialName = (TextView) findViewById(R.id.serial_name);
        String serialNumber = Build.getSerial();
        // The board serial is shown only together with a non-empty device serial.
        if (serialNumber == null || serialNumber.equals("")) {
            mSerialName.setText(res.getString(R.string.serial_name_attr) + unknownDeviceFlag);
        } else {
            String board_sn="";
            if(mBoardSN != null && mBoardSN.length() > 0) {
                 board_sn = "\n Board SN" + " : " + mBoardSN;
            }
            mSerialName.setText(res.getString(R.string.serial_name_attr) + serialNumber + board_sn);
        }
        // display camera and lcm info
        mCameraInfo = (TextView) findViewById(R.id.camera_info);
        mCameraInfo.setText(res.getString(R.string.camera_info_attr) + unknownDeviceFlag);
        mLcmInfo = (TextView) findViewById(R.id.lcm_info);
        mLcmInfo.setText(res.getString(R.string.lcm_info_attr) + unknownDeviceFlag);

        // The placeholder text set above stays if the proc file is missing or if reading the
        // camera or LCM info throws.
        File camInfo = new File("/proc/lorrenia_lcmcam_info");
        if (camInfo.exists()) {
            try {
                mCameraInfo.setText(res.getString(R.string.camera_info_attr) + "\n"
                        + CameraUtils.getCameraDeviceInfo());
                mLcmInfo.setText(res.getString(R.string.lcm_info_attr)
                        + CameraUtils.getLcmDeviceInfo());
            } catch (Exception e) {
                Log.i(TAG, "readFile e = " + e.toString());
            }
        }

        mTpInfo = (TextView) findViewById(R.id.tp_info);
        mTpInfo.setText(res.getString(R.string.tp_info_attr) + unknownDeviceFlag);
        // show TP firmware version
        if (SystemProperties.get("ro.agui.show.tpversion", "yes").equals("yes")) {
            mTpInfo.setVisibility(View.VISIBLE);
            File tpFile = new File("/proc/driver/lorrenia_tpd_info");
            if(tpFile.exists()) {
                try {
                    String text = res.getString(R.string.tp_info_attr) + readTpFile(tpFile);
                    mTpInfo.setText(text);
                    if (!TextUtils.isEmpty(mTpVersion)) {
                        // The appended comma and the -1 limit give a trailing empty element, which
                        // the loop skips. Example: "A1,B2" becomes ["A1","B2",""] and only A1 and
                        // B2 are tested, since an empty string would match any text.
                        mTpVersion = mTpVersion + ",";
                        String[] array = mTpVersion.split(",", -1);
                        isTpV = false;
                        // The firmware text passes if it contains any accepted entry.
                        for(int i = 0; i < (array.length - 1); i++) {
                            if(text.contains(array[i])) {
                                isTpV = true;
                                break;
                            }
                        }

                        // On a mismatch the whole text is red; if a "VER:" marker is present, the
                        // part before it is green and the part from it onward is red.
                        if (!isTpV) {
                            mTpInfo.setTextColor(Color.RED);
                            SpannableStringBuilder s = new SpannableStringBuilder(text);

                            if (text.contains("VER:")) {
                                s.setSpan(CharacterStyle.wrap(redSpan),
                                        text.indexOf("VER:"),
                                        text.length(),
                                        Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                                s.setSpan(CharacterStyle.wrap(greenSpan),
                                        0,
                                        text.indexOf("VER:"),
                                        Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            }
                            mTpInfo.setText(s);
                        }
                    }
                } catch (Exception e) {
                    // A read or parse failure counts as a failed touch-panel check and disables
                    // pass at once.
                    isTpV = false;
                    mTpInfo.setTextColor(Color.RED);
                    Log.i("alice_dddddddd","1444444444444444444signalCheck:"+signalCheck);
                    mTestSuccess.setEnabled(false);
                    Log.i(TAG, "readFile e = " + e.toString());
                }
            }
        }

        /* add showing imei */
        mImei = (TextView) findViewById(R.id.imei);
        mImei.setText(getImeis());

        mMemoryInfo = (TextView) findViewById(R.id.memory_info);
        mAndroidVersionInfo = (TextView) findViewById(R.id.anroid_version);
        // These two views are made visible only for the pcba launch action, but their text is
        // filled in every time.
        if ("new.test.from.pcba".equals(getIntent().getAction())) {
            mMemoryInfo.setVisibility(View.VISIBLE);
            mAndroidVersionInfo.setVisibility(View.VISIBLE);
        }
        mMemoryInfo.setText(getString(R.string.memory_size)+getMemorySize());
        mAndroidVersionInfo.setText(getString(R.string.barcode_android_version) + ":"
                + SystemProperties.get("ro.build.version.release"));
        String meid = mTelephonyManager.getMeid();
        // The MEID view is filled only when telephony returns one and the show property is "yes"
        // or unset.
        if (null != meid &&
            SystemProperties.get("ro.agui.show.meid", "yes").equals("yes")) {
            meid = "MEID:" + meid;
            mMeid = (TextView) findViewById(R.id.meid);
            mMeid.setText(meid);
        }
        // An unset property reaches the empty-input branch of makeBarCode, which marks every
        // configured signal as failed.
        makeBarCode(SystemProperties.get("vendor.gsm.serial"));
        // Must run after the touch-panel check and makeBarCode, since both can clear the flags
        // read here; updateTpdVersion below may change the result again.
        if(isTpV && signalCheck) {
            mTestSuccess.setEnabled(true);
        }else {
            mTestSuccess.setEnabled(false);
        }
        mTouchPadInfo = (TextView) findViewById(R.id.touchpad_info);
        // The touchpad check runs only when LorreniaFactoryTestItem.mG61Config is set and the
        // driver file exists.
        if (LorreniaFactoryTestItem.mG61Config) {
            final File tpdInfoFile = new File("/sys/bus/platform/drivers/lorrenia_meta_card/lorrenia_pad");
            if(tpdInfoFile.exists()) {
                mTouchPadInfo.setVisibility(View.VISIBLE);
                mTouchPadInfo.setText("Touchpad Version:" + unknownDeviceFlag);
                updateTpdVersion();
            }
        }
        displayNfcVersion();
        displayFingerprintVersion();
    }

    private void updateTpdVersion() {
        try {
            String content = mAServiceManager.getTPDVersion();
            Log.i("alice_dddddddd","content:"+content);
            // Drops the first two characters of the service reply; a null or shorter reply throws
            // and is handled by the catch below.
            String tpdInfoText = "Touchpad Version:" + content.substring(2, content.length());
            mTouchPadInfo.setText(tpdInfoText);
            // With no accepted-version list, isTpdV and the pass button keep their earlier state.
            if (!TextUtils.isEmpty(mTouchPadVersion)) {
                mTouchPadVersion = mTouchPadVersion + ",";
                String[] array = mTouchPadVersion.split(",", -1);
                isTpdV = false;
                // Same trailing-comma split as the touch-panel check, so only the configured
                // entries are tested.
                for(int i = 0; i < (array.length - 1); i++) {
                    if(tpdInfoText.contains(array[i])) {
                        isTpdV = true;
                        break;
                    }
                }

                // The red part starts after "Version:", so the label stays green and the version
                // value shows red.
                if (!isTpdV) {
                    mTouchPadInfo.setTextColor(Color.RED);
                    SpannableStringBuilder s = new SpannableStringBuilder(tpdInfoText);
                    if (tpdInfoText.contains("Version:")) {
                        s.setSpan(CharacterStyle.wrap(redSpan),
                                tpdInfoText.indexOf("Version:") + "Version:".length(),
                                tpdInfoText.length(),
                                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        s.setSpan(CharacterStyle.wrap(greenSpan),
                                0,
                                tpdInfoText.indexOf("Version:") + "Version:".length(),
                                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                    mTouchPadInfo.setText(s);
                }
                Log.i("alice_check","111isTpV:"+isTpV + ",signalCheck:"+signalCheck+",isTpdV:"+isTpdV);
                // Here all three flags must hold, unlike the check in onCreate, which ignores
                // isTpdV.
                if(isTpV && isTpdV && signalCheck) {
                    mTestSuccess.setEnabled(true);
                } else {
                    mTestSuccess.setEnabled(false);
                }
            }
        } catch (Exception e) {
            // Any failure while reading or parsing the touchpad version counts as a failed check
            // and disables pass.
            isTpdV = false;
            mTestSuccess.setEnabled(false);
            Log.i("alice_dddddddd","e:"+e.getMessage());
        }
    }

    private String getCameraInfo(String str) {
        StringBuilder sb = new StringBuilder();
        if (str.contains("auto_detect") && str.contains("\n")) {
            String[] array = str.split("\n");
            for (String tmp : array) {
                if (tmp.contains(",")) {
                    String[] tmpArray = tmp.split(",");
                    for (String newTmp : tmpArray) {
                        if (!newTmp.contains("auto_detect")) {
                            sb.append(newTmp.trim());
                            sb.append("\n");
                        }
                    }
                }
            }
        }
        if (!TextUtils.isEmpty(sb.toString())) {
            return sb.toString().substring(0, sb.toString().length() - 1);
        } else {
            return str;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Without smart support no automatic press is scheduled.
        if (!LorreniaFactoryTest.smartSupported) {
            return;
        }
        // After 800 ms, an automatic run presses pass only when the signals passed and the pass
        // button is enabled, so a failed touch-panel check presses fail.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (signalCheck && mTestSuccess.isEnabled()) {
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

    private String getImeis() {
        StringBuilder sb = new StringBuilder();
        // Each supported count prints that many lines, one per SIM, separated by newlines; any
        // other count yields an empty string.
        if(GEMINI_SIM_NUM == 1) {
            sb.append(getImei(1));
        }
        if(GEMINI_SIM_NUM == 2) {
            sb.append(getImei(1));
            sb.append("\n");
            sb.append(getImei(2));
        }
        if(GEMINI_SIM_NUM == 3) {
            sb.append(getImei(1));
            sb.append("\n");
            sb.append(getImei(2));
            sb.append("\n");
            sb.append(getImei(3));
        }
        if(GEMINI_SIM_NUM == 4) {
            sb.append(getImei(1));
            sb.append("\n");
            sb.append(getImei(2));
            sb.append("\n");
            sb.append(getImei(3));
            sb.append("\n");
            sb.append(getImei(4));
        }
        Log.i(TAG, "getImeis sb = " + sb.toString());
        return sb.toString();
    }

    private String getImei(int sim) {
        List<String> deviceIds = new ArrayList<String>();
        String imeiInfo[] = null;
        String imei = null;
        // Empty IDs are skipped, so the list position rather than the slot picks the value.
        // Example: if slot 0 is empty and slot 1 is "X", then "X" is shown for SIM 1.
        for (int i = 0; i < mTelephonyManager.getPhoneCount(); ++i) {
            String deviceId = mTelephonyManager.getImei(i);
            Log.d(TAG, "handleDeviceIdDisplay(), deviceId = " + deviceId);
            if (!TextUtils.isEmpty(deviceId))
            deviceIds.add(deviceId);
        }
        // When the list fits, toArray copies into this array and the slots after the last ID stay
        // null.
        imeiInfo = new String[GEMINI_SIM_NUM];
        deviceIds.toArray(imeiInfo);
        String imei_invalid = getResources().getString(R.string.imei_invalid);
        // sim is 1-based; a null entry is shown with the invalid-IMEI text.
        if (null != imeiInfo[sim-1]) {
            imei = imeiInfo[sim-1];
        } else {
            imei = imei_invalid;
        }
        return String.format(getResources().getString(R.string.sim_imei),
                sim, imei);
    }

    private String readFile(File file) throws Exception {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = new BufferedReader(new FileReader(file));
        String temp;
        while ((temp = br.readLine()) != null) {
            sb.append(temp);
            sb.append("\n");
        }
        br.close();
        return sb.toString();
    }

    public static boolean CheckIfPassed(String str) {
        Log.i("bob", "CheckIfPassed." + "str=" + str);
        // A segment passes if it contains ":P" or "-P" anywhere; for example, "3G-F" fails and
        // "2G:P" passes.
        if (str.contains(":P") || str.contains("-P")) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        Log.i("carol", "TestBarCode onBackPressed");
        super.onBackPressed();
    }

    private void displayNfcVersion() {
        mNFCVersionText = (TextView)findViewById(R.id.nfc_version);
        // The NFC view stays hidden when the property is unset and the default "none" is returned.
        String nfcVer = SystemProperties.get("nfc.firmware_version", "none");
        if (!nfcVer.equals("none")) {
            mNFCVersionText.setText("NFC Version : " + nfcVer);
            mNFCVersionText.setVisibility(View.VISIBLE);
        }
    }

    private void displayFingerprintVersion() {
        String version = FingerprintUtils.getFirmwareVersion(this);
        // The fingerprint line appears only when a non-empty firmware version is returned.
        if(!TextUtils.isEmpty(version)) {
            TextView text = (TextView) findViewById(R.id.fp_version);
            text.setText("FP Version : " + version);
            text.setVisibility(View.VISIBLE);
        }
    }
}
