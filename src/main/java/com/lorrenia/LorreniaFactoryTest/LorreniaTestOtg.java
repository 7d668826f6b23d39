/*
 * Runs a factory OTG test screen. While the activity is resumed, a handler polls a sysfs OTG state
 * file about once a second and writes a status line, and a broadcast receiver tracks USB device
 * attach and detach in a shared flag. A poll reports a connection only when the OTG file reads 1
 * and that flag is set. It may then require a USB disk from StorageManager, plus a Type-C proc
 * value that changes from its first reading to "02" or "20". The pass button is enabled only on
 * that change with a disk counted, and onResume starts the polling while onPause stops it.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.os.storage.DiskInfo;
import android.os.storage.StorageManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;

public class LorreniaTestOtg extends LorreniaFactoryTestItemActivity {
    private TextView mOtgMsg;
    private TextView mOtgStatus;
    private TextView mButtonBottomHint;
    private boolean isFromPcba = false;
    private Handler mHandler;
    private StorageManager mStorageManager;
    private File mTypeCFile;
    private IntentFilter filter;
    private OtgReceiver mOtgReceiver;
    private String mTestItemAction;
    /**
     * Holds "00" until the first Type-C reading is stored as the baseline, and later readings are
     * compared against it. It is not reset in onResume, so the baseline survives a pause.
     */
    private String mTypeCState = "00";
    /**
     * Whether a USB disk must be found before passing; it is loaded from the ro.agui.otg_usbdisk
     * property, which defaults to true when unset.
     */
    private boolean mInstallUSBDisk = false;
    private String mTypeC = "/proc/lorrenia_typec_smt";
    /**
     * Counts the polls spent waiting for a USB disk after the Type-C change, and it is reset on
     * each resume.
     */
    private int mCheckCount = 0;

    /**
     * Set by OtgReceiver on attach and cleared on detach; the polling handler reads it on the same
     * main thread.
     */
    private boolean mOtgDisk = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The "new.test.from.pcba" action picks the PCBA device name for every message and turns
        // on the PCBA disk fallback in updateOtgStatus.
        mTestItemAction = getIntent().getAction();
        if ("new.test.from.pcba".equals(mTestItemAction)) {
            isFromPcba = true;
        }
        setTitle(getString(R.string.otg_supply));

        setContentView(R.layout.test_otg);
        initView();

        // Created on the main thread, so its messages run on the main looper, the same thread as
        // the receiver callbacks.
        mHandler = new PowerHandler();
        mOtgReceiver = new OtgReceiver();
        IntentFilter mUsbDeviceFilter = new IntentFilter();
        mUsbDeviceFilter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
        mUsbDeviceFilter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
        registerReceiver(mOtgReceiver, mUsbDeviceFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mOtgReceiver);
    }

    private void initView() {
        mOtgMsg = (TextView) this.findViewById(R.id.mTextView_1);
        mOtgStatus = (TextView) this.findViewById(R.id.mTextView_2);

        mOtgMsg.setText(getString(R.string.otg_device_status,
                (isFromPcba ? getString(R.string.pcba_ota_test_device_name) :
                        getString(R.string.mmi_ota_test_device_name))));

        // mTestSuccess and mTestFail are inherited fields; success starts disabled and only a
        // passing poll enables it.
        mTestSuccess = (Button) this.findViewById(R.id.buttom_button_1);
        mTestSuccess.setEnabled(false);
        mTestFail = (Button) this.findViewById(R.id.buttom_button_2);

        mButtonBottomHint = (TextView) this.findViewById(R.id.button_bottom_hint);
        mButtonBottomHint.setText(getString(R.string.hint_otg_connect,
                (isFromPcba ? getString(R.string.pcba_ota_test_device_name) :
                        getString(R.string.mmi_ota_test_device_name))));
        mButtonBottomHint.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the poll loop, because handleMessage re-posts message 1 each time and removing the
        // pending one ends the chain.
        mHandler.removeMessages(1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the one-second poll loop. The initView call after it resets the texts and
        // disables the pass button on every resume.
        mHandler.sendEmptyMessageDelayed(1, 1000);

        initView();
        mTypeCFile = new File(mTypeC);
        mStorageManager = getSystemService(StorageManager.class);
        mInstallUSBDisk = SystemProperties.getBoolean("ro.agui.otg_usbdisk",true);
        mCheckCount = 0;
    }

    public class PowerHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            updateOtgStatus();
            // Re-posting itself keeps a poll running about every second until onPause removes the
            // message.
            sendEmptyMessageDelayed(1, 1000);
        }

        /**
         * Concatenates all lines without separators, so a file holding "1\n" yields "1".
         */
        private String readFile(File file) throws Exception {
            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(new FileReader(file));
            String temp;
            while ((temp = br.readLine()) != null) {
                sb.append(temp);
            }
            br.close();
            return sb.toString();
        }

        private void updateOtgStatus() {
            // Prefers the switch-class OTG state and falls back to the musb-hdrc mode file when
            // that one is absent.
            File file = new File("/sys/class/switch/otg_state/state");
            if (!file.exists()) {
                file = new File("/sys/devices/platform/mt_usb/musb-hdrc/mode");
            }
            String conText = getString(R.string.otg_device_connect,
                    (isFromPcba ? getString(R.string.pcba_ota_test_device_name) :
                            getString(R.string.mmi_ota_test_device_name)));

            String unconText = getString(R.string.otg_device_noconnect,
                    (isFromPcba ? getString(R.string.pcba_ota_test_device_name) :
                            getString(R.string.mmi_ota_test_device_name)));

            String successText = getString(R.string.otg_test_connect_success,
                    (isFromPcba ? getString(R.string.pcba_ota_test_device_name) :
                            getString(R.string.mmi_ota_test_device_name)));

            String usbDiskCheck = getString(R.string.otg_usb_disk_check,
                    (isFromPcba ? getString(R.string.pcba_ota_test_device_name) :
                            getString(R.string.mmi_ota_test_device_name)));
            String udiskCheckFail = getString(R.string.otg_usbdisk_check_fail,
                    (isFromPcba ? getString(R.string.pcba_ota_test_device_name) :
                            getString(R.string.mmi_ota_test_device_name)));

            boolean usbDiskState = false;
            String valueTypec = "null";
            try {
                // Non-numeric content makes Integer.valueOf throw, and the catch below then leaves
                // the status text unchanged for this poll.
                if (Integer.valueOf(readFile(file)) == 1) {
                    // Not use to get typec status here, but use it whether otg device connected.
                    if (!mOtgDisk) {
                        // Without an attach broadcast the poll exits before setting any text, so
                        // the previous status stays on screen.
                        return;
                    }
                    List<DiskInfo> disks = mStorageManager.getDisks();
                    if (mInstallUSBDisk) {
                        // Any USB disk in the list counts, wherever it is listed.
                        for (int i = 0; i < disks.size(); i++) {
                            usbDiskState = usbDiskState || disks.get(i).isUsb();
                        }
                        // If not get usb disk from StorageManager and only from pcba otg,
                        // usb disk status is inited by the otg status.
                        if (!usbDiskState && "new.test.from.pcba".equals(mTestItemAction)) {
                            // Reaching here means mOtgDisk is true, so in PCBA mode a missing disk
                            // still counts as found.
                            usbDiskState = mOtgDisk;
                        }
                    } else {
                        usbDiskState = true;
                    }

                    String OtgStatusTmp = conText;
                    // Without the Type-C file, valueTypec stays the string "null" and mTypeCState
                    // becomes "none".
                    if (mTypeCFile.exists()) {
                        valueTypec = readFile(mTypeCFile);
                    } else {
                        mTypeCState = "none";
                    }

                    // The first reading becomes the baseline. The pass branch needs a later
                    // reading that differs from the baseline and equals "02" or "20". For example,
                    // with a baseline of "20", a reading of "02" enters the branch, while a
                    // repeated "20" does not.
                    if (mTypeCState.equals("00")) {
                        mTypeCState = valueTypec;
                    } else if (!mTypeCState.equals(valueTypec) && (valueTypec.equals("02") || valueTypec.equals("20"))) {
                        if (mInstallUSBDisk) {
                            // mCheckCount runs from 0 to 20, so up to 21 polls (about 21 seconds)
                            // show the checking text before the fail text appears.
                            if (mCheckCount <= 20 && !usbDiskState) {
                                OtgStatusTmp = usbDiskCheck;
                                mCheckCount++;
                            } else if (usbDiskState) {
                                OtgStatusTmp = successText;
                            } else {
                                OtgStatusTmp = udiskCheckFail;
                            }
                        } else {
                            OtgStatusTmp = successText;
                        }

                        // Once enabled, the button stays enabled until initView runs on the next
                        // resume.
                        if (!mTestSuccess.isEnabled() && usbDiskState) {
                            mTestSuccess.setEnabled(true);
                        }
                    }
                    conText = OtgStatusTmp;
                } else {
                    // Any OTG file value other than 1 shows the not-connected text, whatever the
                    // attach flag holds.
                    conText = unconText;
                }
                mOtgStatus.setText(conText);
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    private class OtgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any attached USB device sets the flag, not only a disk; disk detection happens
            // separately through StorageManager.
            if ("android.hardware.usb.action.USB_DEVICE_ATTACHED".equals(intent.getAction())){
                mOtgDisk = true;
            } else if ("android.hardware.usb.action.USB_DEVICE_DETACHED".equals(intent.getAction())) {
                mOtgDisk = false;
            }
        }
    }
}
