/*
 * Runs hardware checks triggered by started intents whose "test_key" string extra names a command.
 * onStartCommand screens the value, and handleCommand sends it to audio loopback, OTG polling,
 * touch screen, vibration, FM radio, fingerprint, background and stored-flag actions. Most results
 * are written to one-line text files under /sdcard/Mmi/ through writeResultToFile. A fail line is
 * often written first and overwritten with pass once the check succeeds. Audio runs on a
 * CommandThread that mHandler messages start and stop. FM depends on executeService being
 * connected before the headset receiver fires.
 */
package com.dortebex.command;

import android.app.AlertDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.lorrenia.LorreniaFactoryTest.TouchScreenAct;
import com.android.fmradio.IAgoldFmService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.RandomAccessFile;

public class CommandService extends Service {
    private static final String TAG = "CommandService";
    /**
     * writeResultToFile creates this directory with mkdir, which makes only the last path level,
     * so /sdcard itself must already exist.
     */
    private static final String filePath = "/sdcard/Mmi/";
    private static final String preferenceFileName = "command_mark";
    private static final String preferenceBackgroundFileName = "command_background";
    /**
     * Both preference handles are null until onCreate runs, which is why readFlag, writeFlag and
     * queryBackgroundTest check them first.
     */
    private SharedPreferences flagPreferences;
    private SharedPreferences backGroundPreferences;
    private Vibrator mVibrator;

    /**
     * Only the start code is handled by mHandler; its arg1 picks the audio test item, and 0 means
     * stop.
     */
    private int MSG_START_RECORD_AND_PLAY = 100;
    private int MSG_STOP_RECORD_AND_PLAY = 101;
    /**
     * Holds at most one loopback thread: RecordAndPlayStart ignores requests while this is set,
     * and AudioTestStop clears it after joining.
     */
    private CommandThread mTestThread = null;
    /**
     * Non-null only after onServiceConnected; FM calls check it before use, and onDestroy uses it
     * to decide whether to unbind.
     */
    private IAgoldFmService executeService;

    /**
     * Polls the OTG switch state once a second while needTestOtg holds, because each handled
     * message schedules the next one. Clearing needTestOtg ends the loop at the next message. The
     * no-argument Handler constructor ties it to the looper of the thread that creates it.
     */
    public class PowerHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(needTestOtg){
                updateOtgStatus();
                sendEmptyMessageDelayed(1, 1000);
            }
        }

        /**
         * Joins lines with no separator, so a file holding "1\n" comes back as "1".
         */
        private String readFile(File file) throws Exception {
            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(new FileReader(file));
            String temp = null;
            while (!((temp = br.readLine()) == null)) {
                sb.append(temp);
            }
            br.close();
            return sb.toString();
        }

        /**
         * Trace: a first read of 0 writes fail and clears needTowrite, and later 0 reads write
         * nothing. A read of 1 writes pass, stops polling and re-arms needTowrite. A missing file
         * or a non-integer value goes to the catch block, so polling keeps going.
         */
        private void updateOtgStatus() {
            File file = new File("/sys/class/switch/otg_state/state");
            try {
                // There is no trim, so any spaces around the digit make Integer.valueOf throw, and
                // that read counts as neither pass nor fail.
                int status = Integer.valueOf(readFile(file)).intValue();
                if (status == 1) {
                    needTestOtg = false;
                    needTowrite = true;
                    writeResultToFile("otg.txt", "otg result:pass");
                } else if (needTowrite) {
                    needTowrite = false;
                    writeResultToFile("otg.txt", "otg result:fail");
                }
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    private boolean needTestOtg = true;
    private boolean needTowrite = true;
    /**
     * Default FM frequency in MHz; parseChannel replaces it only with a value inside 87.5 to
     * 108.0, and the value carries over to later fm_on_ commands.
     */
    private float mChannel = 103.7f;

    /**
     * Built at field initialisation, so it runs on the looper of the thread that constructs the
     * service.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_START_RECORD_AND_PLAY) {
                int test_id = msg.arg1;
                if (test_id != 0) {
                    RecordAndPlayStart(test_id);
                    // The delayed empty message carries arg1 0, so it lands in the else branch.
                    // For example, audio2 starts item 2 and stops it about 5000 ms later.
                    mHandler.sendEmptyMessageDelayed(MSG_START_RECORD_AND_PLAY, 5000);
                } else {
                    // Clears any other queued start or stop messages, so an audio command sent
                    // during a running test cannot trigger a second stop later.
                    mHandler.removeMessages(MSG_START_RECORD_AND_PLAY);
                    AudioTestStop();
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service is driven only through startService intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The vibrator may be null, and the vibration branches check for that.
        mVibrator = (Vibrator) getApplication().getSystemService(VIBRATOR_SERVICE);
        flagPreferences = getSharedPreferences(preferenceFileName, MODE_PRIVATE);
        backGroundPreferences = getSharedPreferences(preferenceBackgroundFileName, MODE_PRIVATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no command, so it goes straight to the default handling.
        if (intent == null) return super.onStartCommand(intent, flags, startId);
        String data = intent.getStringExtra("test_key");
        // This only filters recognised commands. Every branch hands the intent to handleCommand,
        // which does the exact matching.
        if (!TextUtils.isEmpty(data)) {
            if (data.contains("audio")) {
                handleCommand(intent);
            } else if (data.contains("otg_")) {
                handleCommand(intent);
            } else if (data.equals("tp_on")) {
                handleCommand(intent);
            } else if (data.contains("vibration_")) {
                handleCommand(intent);
            } else if (data.contains("fm_")) {
                handleCommand(intent);
            } else if (data.equals("fingerprint_on")) {
                handleCommand(intent);
            } else if (data.equals("background_on")) {
                handleCommand(intent);
            } else if (data.contains("read_flag_")) {
                handleCommand(intent);
            } else if (data.contains("write_flag_")) {
                handleCommand(intent);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (executeService != null) {
            unbindService(mserviceConnection);
        }
    }

    /**
     * onStartCommand has already made sure data is non-empty. fm_on_ uses a prefix check, and
     * "fm_off" does not contain "fm_on_", so the two FM branches cannot clash. The obtained
     * Message is sent only in the audio branches.
     */
    private void handleCommand(Intent it) {
        int audio_test_kind = 0;
        Message msg = Message.obtain();
        String action = it.getAction();
        String data = it.getStringExtra("test_key");
        msg.arg1 = 0;
        Log.i(TAG, "<CommandService>, action=" + action + "  data=" + data);

        if (data.equals("audio1")) {
            audio_test_kind = 1;
            msg.what = MSG_START_RECORD_AND_PLAY;
            msg.arg1 = audio_test_kind;
            mHandler.sendMessage(msg);
        } else if (data.equals("audio2")) {
            audio_test_kind = 2;
            msg.what = MSG_START_RECORD_AND_PLAY;
            msg.arg1 = audio_test_kind;
            mHandler.sendMessage(msg);
        } else if (data.equals("audio3")) {
            audio_test_kind = 3;
            msg.what = MSG_START_RECORD_AND_PLAY;
            msg.arg1 = audio_test_kind;
            mHandler.sendMessage(msg);
        } else if (data.equals("audio4")) {
            audio_test_kind = 4;
            msg.what = MSG_START_RECORD_AND_PLAY;
            msg.arg1 = audio_test_kind;
            mHandler.sendMessage(msg);
        } else if (data.equals("audio5")) {
            audio_test_kind = 5;
            msg.what = MSG_START_RECORD_AND_PLAY;
            msg.arg1 = audio_test_kind;
            mHandler.sendMessage(msg);
        } else if (data.equals("otg_on")) {
            needTestOtg = true;
            // Each otg_on builds a new handler with its own once-a-second loop; all such loops
            // share needTestOtg and needTowrite.
            new PowerHandler().sendEmptyMessageDelayed(1,1000);
        } else if (data.equals("otg_off")) {
            needTestOtg = false;
        } else if (data.equals("tp_on")) {
            Intent tp = new Intent(this, TouchScreenAct.class);
            tp.putExtra("from_adb_command", true);
            tp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(tp);
        } else if (data.equals("vibration_on")) {
            if (mVibrator != null) {
                // Repeat index 2 restarts the pattern at its second {0 off, 2000 on} pair, so the
                // vibration runs without a break until vibration_off cancels it.
                mVibrator.vibrate(new long[] {0,2000,0,2000}, 2);
            }
        } else if (data.equals("vibration_off")) {
            if (mVibrator != null) {
                mVibrator.cancel();
            }
        } else if (data.contains("fm_on_")) {
            // Writing fail before binding means fm.txt reads fail unless the headset receiver
            // later records a pass.
            writeResultToFile("fm.txt", "fm result:fail");
            parseChannel(data);
            Intent fm = new Intent();
            fm.setAction("com.android.fmradio.IFmRadioService");
            fm.setPackage("com.android.fmradio");
            fm.putExtra("IS_REMOTE", true);
            bindService(fm, mserviceConnection, Service.BIND_AUTO_CREATE);
            // The receiver is registered one second after bindService, which gives the FM binding
            // time to connect. ACTION_HEADSET_PLUG is a sticky broadcast, so registering delivers
            // the current headset state at once.
            new Handler().postDelayed(new Runnable(){
                @Override
                public void run() {
                    Log.i(TAG, "mReceiver");
                    IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
                    filter.setPriority(999);
                    registerReceiver(mReceiver,filter);
                }
            },1000);
        } else if (data.equals("fm_off")) {
            try {
                if(executeService != null)
                executeService.agPowerDownAsync();
                // Throws if mReceiver is no longer registered, for example after a pass already
                // unregistered it; the catch below logs that.
                unregisterReceiver(mReceiver);
            } catch (Exception e) {
                Log.i(TAG, "fm off exception:" + e.getMessage());
            }
        } else if (data.equals("fingerprint_on")) {
            writeResultToFile("fingerprint.txt", "fingerprint result:fail");
            getFingerPrint();
        } else if (data.equals("background_on")) {
            runBackgroundTest();
        } else if (data.contains("read_flag_")) {
            readFlag(data);
        } else if (data.contains("write_flag_")) {
            writeFlag(data);
        }
    }

    /**
     * Registers a new receiver on each call. It writes pass only when key code 141 arrives with
     * one of the four listed device names. It unregisters itself only on that pass, so other
     * broadcasts leave it listening.
     */
    private void getFingerPrint() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.key.test.mmi");
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int keyCode = intent.getIntExtra("key.test.value.mmi", 0);
                Log.i(TAG, "getFingerPrint keyCode = " + keyCode);
                if (keyCode == 141) {
                    String deviceName = intent.getStringExtra("key.test.finger.mmi");
                    Log.i(TAG, "getFingerPrint deviceName = " + deviceName);
                    if (deviceName != null && (deviceName.equals("sunwave_btn") || deviceName.equals("sf-keys") || deviceName.equals("gf-keys") || deviceName.equals("madev"))) {
                        writeResultToFile("fingerprint.txt", "fingerprint result:pass");
                        unregisterReceiver(this);
                    }
                }
            }
        };
        registerReceiver(receiver, intentFilter);
    }

    /**
     * Example: "fm_on_98.5" sets mChannel to 98.5. "fm_on_120" is out of range and leaves the
     * previous channel. "fm_on_abc" throws NumberFormatException, which is logged, and mChannel is
     * unchanged.
     */
    private void parseChannel(String data) {
        try {
            String channel = data.substring("fm_on_".length(), data.length());
            if (Float.parseFloat(channel) >= 87.5d && Float.parseFloat(channel) <= 108.0d) {
                mChannel = Float.parseFloat(channel);
            }
            Log.i(TAG, "DATA:" + data + ",channel:" + channel + ",mChannel:" + mChannel);
        } catch (Exception e) {
            Log.i(TAG, "parseChannel:" + e.getMessage());
        }
    }

    private void runBackgroundTest() {
        new CommandBackgroundTestThread(CommandService.this).start();
    }

    /**
     * On a plug event with state 1 and a connected service, it powers up at mChannel, tunes and
     * enables FM audio. A pass powers down and unregisters the receiver. Every other outcome
     * writes fail and leaves the receiver registered, so a later plug event tries again.
     */
    class HeadSetBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean result = false;
            Log.i(TAG, "HeadSetBroadcastReceiver onReceive action = " + action + "---state = " + intent.getIntExtra("state", 0));
            if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                if (intent.getIntExtra("state", 0) == 1) {
                    if (executeService != null) {
                        try {
                            result = executeService.agPowerUp(mChannel);
                            executeService.agTuneStationAsync(mChannel);
                            executeService.agEnableFmAudio(true);
                            Log.i(TAG, "reslut:" + result);
                            if (result) {
                                writeResultToFile("fm.txt", "fm result:pass");
                                try {
                                    if(executeService != null)
                                    executeService.agPowerDownAsync();
                                } catch (Exception e) {
                                    Log.i(TAG, "pass fm off exception:" + e.getMessage());
                                }
                                // This is the same instance registered in the fm_on_ branch, so
                                // the unregister matches that registration.
                                unregisterReceiver(mReceiver);
                            } else {
                                writeResultToFile("fm.txt", "fm result:fail");
                            }
                        } catch (Exception e) {
                            Log.i(TAG, "fm on exception:" + e.getMessage());
                            writeResultToFile("fm.txt", "fm result:fail");
                        }
                    } else {
                        Log.i(TAG, "fm on exception executeService null");
                        writeResultToFile("fm.txt", "fm result:fail");
                    }
                } else {
                    Log.i(TAG, "fm on exception no headset");
                    writeResultToFile("fm.txt", "fm result:fail");
                }
            }
        }
    }

    private HeadSetBroadcastReceiver mReceiver = new HeadSetBroadcastReceiver();
    private ServiceConnection mserviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Turns the raw binder into the AIDL proxy that the FM branches and the receiver use.
            executeService = IAgoldFmService.Stub.asInterface(service);
            Log.d(TAG, "onServiceConnected:" + executeService);
        }
    };

    /**
     * The file is opened in "rwd" mode for synchronous writes and is overwritten from offset 0
     * with no truncation. The old text is replaced exactly only because each file's pass and fail
     * lines have the same length; both fm lines, for example, are 14 bytes. Errors are only
     * logged.
     */
    public static void writeResultToFile(String fileName, String result) {
        try {
            Log.i(TAG, "fileName:" + fileName + ",result:" + result);
            File rootFile = new File(filePath);
            if (!rootFile.exists()) {
                rootFile.mkdir();
            }
            String strPath = filePath + fileName;
            File resultFile = new File(strPath);
            if (!resultFile.exists()) {
                resultFile.createNewFile();
            }
            RandomAccessFile ra = new RandomAccessFile(resultFile, "rwd");
            ra.seek(0);
            ra.write(result.getBytes());
            ra.close();
        } catch (Exception e) {
            Log.i(TAG, "write result error:" + e.getMessage());
        }
    }

    /**
     * A service has no activity window, so the dialog's window type is set to a system alert
     * before show().
     */
    private void queryBackgroundTest() {
        if (backGroundPreferences == null) return;
        try {
            String command = "后台测试查询结果";
            String result = getResult();
            AlertDialog createAlertDialog = new AlertDialog.Builder(this).setTitle(command).setMessage(result).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create();
            createAlertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            createAlertDialog.show();
        } catch (Exception e) {
            Log.i(TAG, "readFlag e:" + e.getMessage());
        }
    }

    /**
     * Builds one labelled line per stored key, using "fail" for any missing key; the last line has
     * no trailing newline.
     */
    private String getResult() {
        String result = "GPS:" + backGroundPreferences.getString("command_gps_key", "fail") + "\n";
        result = result + "蓝牙:" + backGroundPreferences.getString("command_bt_key", "fail") + "\n";
        result = result + "重力传感器:" + backGroundPreferences.getString("command_gravity_sensor_key", "fail") + "\n";
        result = result + "距离传感器:" + backGroundPreferences.getString("command_distance_sensor_key", "fail") + "\n";
        result = result + "OTG:" + backGroundPreferences.getString("command_otg_key", "fail") + "\n";
        result = result + "电源:" + backGroundPreferences.getString("command_battery_key", "fail") + "\n";
        result = result + "内存:" + backGroundPreferences.getString("command_memory_key", "fail") + "\n";
        result = result + "T卡:" + backGroundPreferences.getString("command_sdcard_key", "fail") + "\n";
        result = result + "SIM卡:" + backGroundPreferences.getString("command_sim_key", "fail") + "\n";
        result = result + "指南针:" + backGroundPreferences.getString("command_compass_key", "fail") + "\n";
        result = result + "陀螺仪检测:" + backGroundPreferences.getString("command_gyroscope_sensor_key", "fail") + "\n";
        result = result + "按键:" + backGroundPreferences.getString("command_key_test", "fail") + "\n";
        result = result + "WIFI:" + backGroundPreferences.getString("command_wifi_key", "fail") + "\n";
        result = result + "光传感器:" + backGroundPreferences.getString("command_light_sensor_key", "fail") + "\n";
        result = result + "NFC:" + backGroundPreferences.getString("command_nfc_key", "fail") + "\n";
        result = result + "指纹:" + backGroundPreferences.getString("command_fingerprint_test", "fail") + "\n";
        result = result + "重力校准:" + backGroundPreferences.getString("command_gravitycalibration_test", "fail") + "\n";
        result = result + "陀螺仪校准:" + backGroundPreferences.getString("command_gyroscopecalibration_test", "fail") + "\n";
        result = result + "RTC:" + backGroundPreferences.getString("command_rtc_test", "fail");
        return result;
    }

    /**
     * Example: "read_flag_emode_pac_flag_7" gives the key "emode_pac_flag_7", which splits into
     * four parts and is looked up. Trailing empty parts are dropped by split, so "a_b_c_" counts
     * as three parts and is rejected.
     */
    private void readFlag(String data) {
        if (flagPreferences == null) return;
        try {
            String key = data.substring("read_flag_".length(), data.length());
            String[] parts = key.split("_");
            if (parts.length != 4) {
                Toast.makeText(this, "Parameter is illegal", Toast.LENGTH_SHORT).show();
                return;
            }
            String result = flagPreferences.getString(key, "");
            Log.i(TAG, "readFlag key:" + key + ",result:" + result);
            // A missing key and a stored empty string both read as "", and both show "Not find".
            if (TextUtils.isEmpty(result)) {
                Toast.makeText(this, "Not find", Toast.LENGTH_SHORT).show();
                return;
            }
            AlertDialog createAlertDialog = new AlertDialog.Builder(this).setTitle("key:" + key).setMessage("result:" + result).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create();
            createAlertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            createAlertDialog.show();
        } catch (Exception e) {
            Toast.makeText(this, "Parameter is illegal", Toast.LENGTH_SHORT).show();
            Log.i(TAG, "readFlag e:" + e.getMessage());
        }
    }

    /**
     * Example: "write_flag_emode_pac_flag_7_1" keeps the key "emode_pac_flag_7" by cutting the
     * last two characters, and takes "1" as the value. The key must have four parts and contain
     * "emode_pac_flag_", and the value must be 1 or 2.
     */
    private void writeFlag(String data) {
        if (flagPreferences == null) return;
        try {
            // A string shorter than the prefix plus two characters makes substring throw, and the
            // catch shows the same illegal-parameter toast.
            String key = data.substring("write_flag_".length(), data.length() - 2);
            String result = String.valueOf(data.subSequence(data.length() - 1, data.length()));
            String[] parts = key.split("_");
            Log.i(TAG, "writeFlag key:" + key + ",result:" + result + ",length:" + parts.length);
            if (parts.length == 4 && key.contains("emode_pac_flag_") && ("1".equals(result) || "2".equals(result))) {
                // apply() commits to memory at once and writes to disk in the background.
                flagPreferences.edit().putString(key, result).apply();
            } else {
                Toast.makeText(this, "Parameter is illegal", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, "Parameter is illegal", Toast.LENGTH_SHORT).show();
            Log.i(TAG, "writeFlag e:" + e.getMessage());
        }
    }

    /**
     * Example: "lcm_brightness_3_200" returns {3, 200}. The first number must be 1 to 6 and the
     * second 0 to 255; anything else, or a parse failure, shows a toast and returns null.
     */
    private int[] getParameter(String data) {
        int[] parameter = new int[2];
        try {
            String newData = String.valueOf(data.subSequence("lcm_brightness_".length(), data.length()));
            Log.i(TAG, "newData:" + newData);
            String[] array = newData.split("_");
            if (array.length != 2) {
                Toast.makeText(this, "Parameter is illegal", Toast.LENGTH_SHORT).show();
                return null;
            }
            Log.i(TAG, "x:" + array[0] + ",y:" + array[1]);
            parameter[0] = Integer.parseInt(array[0]);
            parameter[1] = Integer.parseInt(array[1]);
            if (parameter[0] < 1 || parameter[0] > 6 || parameter[1] < 0 || parameter[1] > 255) {
                Toast.makeText(this, "Parameter is illegal", Toast.LENGTH_SHORT).show();
                return null;
            }
            return parameter;
        } catch (Exception e) {
            Toast.makeText(this, "Parameter is illegal", Toast.LENGTH_SHORT).show();
            Log.i(TAG, "parse e:" + e.getMessage());
            return null;
        }
    }

    private void RecordAndPlayStart(int selMics) {
        if (mTestThread == null) {
            Log.i(TAG, "Audio test start : Record and play !! \n");
            mTestThread = new CommandThread("audio", selMics, this);
            mTestThread.start();
        }
    }

    /**
     * Clears the loop flag, then join blocks the calling looper thread until the loop's current
     * read finishes and the audio objects are released. Nulling the field lets the next start
     * create a fresh thread.
     */
    private void AudioTestStop() {
        if (mTestThread != null) {
            Log.i(TAG, "Audio test sop : Audio test end !! \n");
            mTestThread.AudioTestStop();
            try {
                mTestThread.join();
            } catch (Exception e) {
                Log.e(TAG, "<AudioTestStop>, E=" + e.toString());
            }
            mTestThread = null;
        }
    }
}
