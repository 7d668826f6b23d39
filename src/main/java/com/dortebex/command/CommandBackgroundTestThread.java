/*
 * Runs a batch of device hardware checks and appends one "<item> result:pass" or "<item>
 * result:fail" line per check to background.txt under /sdcard/Mmi/. The constructor deletes the
 * previous result file, caches system services and sensors, reads both SIM states and starts the
 * GPS check, and run() then starts the other checks in a fixed order. Many checks end later in
 * broadcast receivers, sensor listeners or Handler callbacks on the main looper, and each of these
 * unregisters itself once it has written its line. Every line goes through writeResultToFile,
 * which holds mSync and skips any text already present in the file, so the same result text is
 * never appended twice.
 */
package com.dortebex.command;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;

import com.lorrenia.LorreniaFactoryTest.EmSensor;
import com.lorrenia.LorreniaFactoryTest.R;
import com.android.internal.agui.ANvRAMAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * The constructor runs on the thread that creates the object, so the GPS registration made there
 * happens before run() and outside this thread; run() only starts the remaining checks.
 */
public class CommandBackgroundTestThread extends Thread {

    private static final String TAG = "BackgroundTestThread";
    private Context mContext;
    private TelephonyManager mTelephonyManager;
    private StorageManager mStorageManager;
    /**
     * Read from a system property once at class load, with 2 used when it is unset; getSim uses it
     * to decide whether the second slot must also hold a card.
     */
    public static final int GEMINI_SIM_NUM = SystemProperties.getInt("persist.gemini.sim_num", 2);
    /**
     * SIM states for slots 0 and 1, read once in the constructor; getSim counts a slot as holding
     * a card only when its state is greater than 1.
     */
    private int mGeminiSim1=0;
    private int mGeminiSim2=0;
    private WifiManager mWifiMgr;
    /**
     * Each flag records whether that radio was already on before its check switched it on;
     * gpsStatus and wifiStatus decide whether GPS or Wi-Fi is switched off again afterwards.
     */
    private boolean gpsStatus=false;
    private boolean btStatus=false;
    private boolean wifiStatus=false;
    private BluetoothAdapter mBtAdapter;
    /**
     * Filled by mReceiver with at most one device name; a non-empty list when discovery finishes
     * is what makes the Bluetooth check pass.
     */
    private List<String> devicelist=new ArrayList<String>();
    private NfcAdapter mNfcAdapter;
    private LocationManager mLm;
    private SensorManager mSensorManager = null;
    private Sensor mGravitySensor=null;
    private Sensor mProximitySensor=null;
    private Sensor mOrientationSensor=null;
    private Sensor mGyroSensor=null;
    /**
     * -1 means no compass reading yet, so the first event only sets a baseline.
     */
    private int currentCompass=-1;
    /**
     * -1000 marks "no baseline yet" on each axis, so the first gyroscope event is stored rather
     * than compared.
     */
    private float gyro_i=-1000;
    private float gyro_j=-1000;
    private float gyro_k=-1000;
    private Sensor mLightSensor=null;
    private IBinder binder;
    private PowerManager mPowerManager;
    private MediaPlayer mPlayer;
    /**
     * mLightValue starts at -1, so the first reading already counts as a change; the pass needs a
     * count above 1, meaning at least one more differing reading. For readings 50, 50, 80 the
     * count goes 1, 1, 2 and passes at 80.
     */
    private float mLightValue=-1;
    private int mLightValueChangeCount=0;
    private SharedPreferences backGroundPreferences;
    private static final String preferenceBackgroundFileName = "command_background";
    /**
     * Lock for the read-check-append in writeResultToFile, because results arrive from this
     * thread, the main looper and receiver callbacks.
     */
    protected final Object mSync = new Object();
    private static final String filePath = "/sdcard/Mmi/";
    /**
     * mKeyMap turns broadcast key codes into names; mKeySet holds the names not yet pressed, and
     * the key check passes when it becomes empty.
     */
    private HashMap<Integer, String> mKeyMap = new HashMap<Integer, String>();
    private HashSet<String> mKeySet = new HashSet<String>();

    /**
     * Registered in run() for three actions but acts only on name changes and discovery end; when
     * a discovery ends with no name recorded it calls getBt again, so discovery repeats until some
     * device reports a name.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_NAME_CHANGED.equals(action)) {
                String name = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);
                Log.i(TAG, "BT test change ------name=" + name);
                // Only the first reported name is kept; the list only shows whether any device was
                // seen.
                if (devicelist.size()==0){
                    devicelist.add(name);
                }
            }else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Log.i(TAG, "BT finish");
                if (devicelist.size()>0){
                    writeResultToFile("background.txt","bluetooth result:pass");
                    // On pass, Bluetooth is turned off, discovery cancelled and the receiver
                    // unregistered, so no later broadcast reaches this code.
                    if (mBtAdapter.isEnabled()){
                        mBtAdapter.disable();
                    }
                    if (mBtAdapter != null) {
                        mBtAdapter.cancelDiscovery();
                    }
                    mContext.unregisterReceiver(mReceiver);
                }else {
                    Log.i(TAG, "BT test fail try again");
                    // The receiver stays registered, so the next DISCOVERY_FINISHED runs this same
                    // decision again.
                    getBt();
                }
            }
        }
    };

    public CommandBackgroundTestThread(Context context){
        // The old file is removed before anything is written, because needWriteToFile reads this
        // same file and leftover lines would suppress results that match earlier runs.
        File currentFile = new File(filePath + "background.txt");
        if (currentFile.exists()) {
            new File(filePath + "background.txt").delete();
        }
        this.mContext=context;
        mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        backGroundPreferences = context.getSharedPreferences(preferenceBackgroundFileName,Context.MODE_PRIVATE);
        mStorageManager = context.getSystemService(StorageManager.class);
        mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // SIM states are read only here, so a card inserted after construction is not seen by
        // getSim.
        mGeminiSim1=mTelephonyManager.getSimState(0);
        mGeminiSim2=mTelephonyManager.getSimState(1);
        mWifiMgr=(WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        mNfcAdapter = NfcAdapter.getDefaultAdapter(mContext);
        mLm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        mGravitySensor=mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mProximitySensor=mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        mOrientationSensor=mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        mGyroSensor=mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        mLightSensor=mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        // The GPS check starts at construction, before run() and before the other checks.
        getGps();
    }

    @Override
    public void run() {
        // The checks that decide at once (comprehensive, memory, SD card, SIM) write their lines
        // here; the others only register listeners or post delayed work and write later. The
        // Bluetooth receiver is registered before getBt starts discovery so the discovery-end
        // broadcast is not missed.
        super.run();
        Log.i(TAG,"background run");
        getComprehensive();
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        mContext.registerReceiver(mReceiver, filter);
        getBt();
        getGravity();
        getDistance();
        IntentFilter batteryFilter = new IntentFilter();
        batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        mContext.registerReceiver(mBatteryReceiver, batteryFilter);
        getMemory();
        getSdCard();
        getSim();
        getCompass();
        getGyroscope();
        getKey();
        getWifi();
        getLight();
        getNfc();
        getGravityCalibration();
        getGyroscopeCalibration();
        getRTC();
    }

    /**
     * Takes the gsm.serial property, keeps the text before the first space and splits it on '_';
     * every segment that contains one of the tags must carry a pass marker. For
     * "10_2G:P_3G:P_4G:F", "2G:P" and "3G:P" set allPassed, then "4G:F" fails and ends the loop,
     * giving fail. A value with no tagged segment also leaves allPassed false and writes fail.
     */
    private void getComprehensive(){
        String fields[],segments[];
        String barcodestring=SystemProperties.get("gsm.serial");
        // Tags are matched as substrings, so a segment containing "TDD" also matches "TD" and is
        // checked once for each tag it contains, with the same outcome each time.
        String barcodeState[]={"EG","2G","3G","4G","TD","FDD","TDD","GPS","C2K"};
        boolean allPassed=false;
        if (TextUtils.isEmpty(barcodestring)){
            writeResultToFile("background.txt","comprehensive result:fail");
        }else {
            fields = barcodestring.split(" ");
            Log.i(TAG, "barCode[0]=" + fields[0]);
            segments = fields[0].split("_");
            // The label lets the inner break leave both loops at the first failing segment.
            parts:
            for (int i = 0; i < segments.length; i++) {
                for (int j = 0; j < barcodeState.length; j++) {
                    if (segments[i].contains(barcodeState[j])) {
                        // A tagged part without the pass marker ends the check as fail, whatever
                        // later parts carry.
                        if (!CheckIfPassed(segments[i])) {
                            allPassed=false;
                            break parts;
                        }
                        allPassed=true;
                    }
                }
            }
            Log.i(TAG,"background getComprehensive "+allPassed);
            if (allPassed){
                writeResultToFile("background.txt","comprehensive result:pass");
            }else {
                writeResultToFile("background.txt","comprehensive result:fail");
            }
        }
    }

    /**
     * True when ":P" or "-P" appears anywhere in the text, case-sensitive; "4G:P" gives true and
     * "4G:F" or "4G:p" gives false.
     */
    public static boolean CheckIfPassed(String str) {
        boolean ret = false;
        Log.i(TAG, "CheckIfPassed.str=" + str);

        if (str.contains(":P") || str.contains("-P")) {
            ret = true;
        }

        return ret;
    }


    /**
     * Appends the result and a newline to the named file under filePath, creating the directory
     * (one level only) and the file when missing. Any exception is only logged, so a failed write
     * drops that result without a line. The duplicate check always reads background.txt, whatever
     * fileName is.
     */
    public void writeResultToFile(String fileName, String result) {
        synchronized (mSync) {
            try {
                boolean need=needWriteToFile(result);
                Log.i(TAG,"background fileName:"+fileName+",result:"+result+",need:"+need);
                if (need){
                    File rootFile = new File(filePath);
                    if (!rootFile.exists()) {
                        rootFile.mkdir();
                    }
                    String strPath = filePath + fileName;
                    File resultFile = new File(strPath);
                    if (!resultFile.exists()) {
                        resultFile.createNewFile();
                    }
                    RandomAccessFile accessFile = new RandomAccessFile(resultFile, "rw");
                    // Without the seek, a file opened in "rw" mode is written from offset 0 and
                    // would overwrite earlier lines.
                    long seek = accessFile.length();
                    accessFile.seek(seek);
                    accessFile.write(result.getBytes());
                    accessFile.write("\n".getBytes());
                    accessFile.close();
                }
            } catch (Exception e) {
                Log.i(TAG, "write result error:" + e.getMessage());
            }
        }
    }

    /**
     * Reads background.txt, joins its lines without separators and returns false when the result
     * text occurs anywhere in it. If the file is missing or unreadable the exception is swallowed
     * and true is returned, so the first write of a run always goes ahead. With "gps result:fail"
     * already present, "gps result:pass" is still written because that text is not contained.
     */
    public boolean needWriteToFile(String result){
        boolean needWrite=true;
        try{
            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(new FileReader(new File(filePath+"background.txt")));
            String temp = null;
            while ((temp = br.readLine()) != null) {
                sb.append(temp);
            }
            if (sb.toString().contains(result)){
                needWrite=false;
            }else {
                needWrite=true;
            }
        }catch (Exception e){

        }
        return needWrite;
    }

    /**
     * Creates a looping player from a raw resource, starts it after 5 s on the main looper, and 2
     * s later passes if it is still playing, stopping it in that case.
     */
    private void getRTC(){
        mPlayer =MediaPlayer.create(mContext, R.raw.fallbackring);
        mPlayer.setLooping(true);
        new Handler(mContext.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                mPlayer.start();
                new Handler(mContext.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mPlayer.isPlaying()){
                            mPlayer.stop();
                            writeResultToFile("background.txt","rtc result:pass");
                        }else {
                            writeResultToFile("background.txt","rtc result:fail");
                        }
                    }
                },2000);
            }
        },5000);
    }

    /**
     * Wakes the screen if it is off, then after 1 s on the main looper runs the calibration call;
     * only a return value of 1 counts as pass.
     */
    private void getGyroscopeCalibration( ){
        if (mPowerManager!=null&&!mPowerManager.isScreenOn()){
            mPowerManager.wakeUp(SystemClock.uptimeMillis());
        }
        new Handler(mContext.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                int result=EmSensor.doGsensorCalibration(4);
                Log.i(TAG,"getGyroscopeCalibration result:"+result);
                if (result==1){
                    writeResultToFile("background.txt","gyroscope calibration result:pass");
                }else {
                    writeResultToFile("background.txt","gyroscope calibration result:fail");
                }
            }
        },1000);
    }

    /**
     * Wakes the screen if needed, then after 1 s looks up the binder service by name and calls
     * writeFile; a return of 2 passes. If the service is absent or the call throws
     * RemoteException, no line is written for this check.
     */
    private void getGravityCalibration( ){
        if (mPowerManager!=null&&!mPowerManager.isScreenOn()){
            mPowerManager.wakeUp(SystemClock.uptimeMillis());
        }
        new Handler(mContext.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                binder = ServiceManager.getService("ANvRAMAgent");
                Log.i(TAG,"getGravityCalibration binder = "+binder);
                if (binder != null) {
                    int err = -1;
                    ANvRAMAgent agent = ANvRAMAgent.Stub.asInterface(binder);
                    try {
                        err = agent.writeFile();
                        Log.i(TAG,"getGravityCalibration binder != null "+binder+",err:"+err);
                        if (err==2) {
                            writeResultToFile("background.txt","gravity calibration result:pass");
                        }else {
                            writeResultToFile("background.txt","gravity calibration result:fail");
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        },1000);
    }

    /**
     * Waits for "action.key.test.mmi" broadcasts carrying key code 141 and one of four device
     * names; on a match it stores "success" under command_fingerprint_test in preferences and
     * unregisters. It writes nothing to background.txt, and the receiver stays registered until a
     * match arrives.
     */
    private void getFingerPrint() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.key.test.mmi");
        mContext.registerReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                int keyCode = intent.getIntExtra("key.test.value.mmi", 0);
                Log.i(TAG, "getFingerPrint keyCode = " + keyCode);
                if (keyCode == 141) {
                    String deviceName=intent.getStringExtra("key.test.finger.mmi");
                    Log.i("devlog_ff","getFingerPrint deviceName = " + deviceName);
                    if (deviceName!=null&&(deviceName.equals("sunwave_btn")||deviceName.equals("sf-keys")||deviceName.equals("gf-keys")||deviceName.equals("madev"))){
                        backGroundPreferences.edit().putString("command_fingerprint_test","success").apply();
                        mContext.unregisterReceiver(this);
                    }
                }
            }
        }, intentFilter);
    }

    /**
     * Builds the key tables, then each broadcast whose code is in mKeyMap removes that name from
     * mKeySet; codes not in the map and repeated presses change nothing. When the set empties it
     * writes pass and unregisters. No fail line is ever written by this check.
     */
    private void getKey() {
        initKey();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.key.test.mmi");
        mContext.registerReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                int keyCode = intent.getIntExtra("key.test.value.mmi", 0);
                String keyText=mKeyMap.get(keyCode);
                Log.i(TAG, "getKey keyCode = " + keyCode+"---keyText = "+keyText);
                if (keyText!=null){
                    if (mKeySet.contains(keyText)){
                        mKeySet.remove(keyText);
                        Log.i(TAG,"mKeySet size:"+mKeySet.size());
                        if (mKeySet.size()==0){
                            writeResultToFile("background.txt","key result:pass");
                            mContext.unregisterReceiver(this);
                        }
                    }
                }
            }
        }, intentFilter);
        Log.i(TAG,"mKeyMap size :"+mKeyMap.size()+",mKeySet size:"+mKeySet.size());
    }

    private void changeKeyTestText(int keyCode) {

    }

    /**
     * Maps standard Android key codes to names and always requires POWER. The ro.agui.keymap
     * property lists further required names separated by commas, and these must match the map's
     * names exactly, because only map values are removed from the set. The default "none" leaves
     * POWER as the only required key.
     */
    private void initKey()  {
        mKeyMap.clear();
        mKeySet.clear();
        mKeyMap.put(26,"POWER");
        mKeyMap.put(4,"BACK");
        mKeyMap.put(3,"HOME");
        mKeyMap.put(82,"MENU");
        mKeyMap.put(286,"FUNC1");
        mKeyMap.put(287,"FUNC2");
        mKeyMap.put(24,"VOLUMEUP");
        mKeyMap.put(25,"VOLUMEDOWN");
        mKeyMap.put(27,"CAMERA");
        mKeyMap.put(7,"0");
        mKeyMap.put(8,"1");
        mKeyMap.put(9,"2");
        mKeyMap.put(10,"3");
        mKeyMap.put(11,"4");
        mKeyMap.put(12,"5");
        mKeyMap.put(13,"6");
        mKeyMap.put(14,"7");
        mKeyMap.put(15,"8");
        mKeyMap.put(16,"9");
        mKeyMap.put(21,"LEFT");
        mKeyMap.put(22,"RIGHT");
        mKeyMap.put(20,"DOWN");
        mKeyMap.put(19,"UP");
        mKeyMap.put(5,"CALL");
        mKeyMap.put(6,"ENDCALL");
        mKeyMap.put(17,"STAR");
        mKeyMap.put(18,"POUND");
        mKeyMap.put(66,"ENTER");
        mKeySet.add("POWER");
        String keyset=SystemProperties.get("ro.agui.keymap","none");
        if (!keyset.equals("none")){
            // "toomuch" means the list is split over two properties that are joined as-is, so the
            // separator must sit at the boundary: "BACK,HOME," plus "MENU" gives the three names
            // BACK, HOME and MENU.
            if (keyset.equals("toomuch")){
                String keysetpre=SystemProperties.get("ro.lorrenia.keymappre","");
                String keysetlast=SystemProperties.get("ro.lorrenia.keymaplast","");
                keyset = keysetpre + keysetlast;
            }
            String keys[]=keyset.split(",");
            for(int i=0; i<keys.length; i++){
                String value = keys[i];
                Log.i("devlog_k", "initKey value:"+value);
                mKeySet.add(value);
            }
        }
    }

    /**
     * Compares each light reading with the previous one and counts changes; the check passes on
     * the second change and then unregisters. No fail line is ever written.
     */
    private void getLight() {
        mSensorManager.registerListener(new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent sensorEvent) {
                if (sensorEvent.sensor == mLightSensor) {
                    Log.i("devlog_l","event.sensor.getType():"+sensorEvent.sensor.getType());
                    if (sensorEvent.sensor.getType() != Sensor.TYPE_LIGHT) {
                        return;
                    }
                    float i = sensorEvent.values[0];
                    if (i != mLightValue) {
                        mLightValue = i;
                        mLightValueChangeCount++;
                        Log.i(TAG,"getLight i:" + i + ",mLightValue:" + mLightValue + ",mLightValueChangeCount:" + mLightValueChangeCount);
                        if (mLightValueChangeCount > 1) {
                            writeResultToFile("background.txt","light sensor result:pass");
                            mSensorManager.unregisterListener(this,mLightSensor);
                        }
                    }
                }
            }
            @Override
            public void onAccuracyChanged(Sensor sensor, int i) {
            }
        }, mLightSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * The first event stores all three axes as the baseline. A later event passes as soon as any
     * axis differs from the stored value, checking x, then y, then z. The else branch runs only
     * when all three match, so it re-stores equal values. For (0.01,0,0), (0.01,0,0), (0.02,0,0),
     * the third event passes on x.
     */
    private void getGyroscope() {
        mSensorManager.registerListener(new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent sensorEvent) {
                if (sensorEvent.sensor==mGyroSensor){
                    float i=sensorEvent.values[0];
                    float j=sensorEvent.values[1];
                    float k=sensorEvent.values[2];
                    if (gyro_i!=-1000&&gyro_i!=i){
                        Log.i(TAG, "getGyroscope gyro_i:" + gyro_i+",i:"+i);
                        writeResultToFile("background.txt","gyroscope result:pass");
                        mSensorManager.unregisterListener(this,mGyroSensor);
                    }else if (gyro_j!=-1000&&gyro_j!=j){
                        Log.i(TAG, "getGyroscope gyro_j:" + gyro_j+",j:"+j);
                        writeResultToFile("background.txt","gyroscope result:pass");
                        mSensorManager.unregisterListener(this,mGyroSensor);
                    }else if (gyro_k!=-1000&&gyro_k!=k){
                        Log.i(TAG, "getGyroscope gyro_k:" + gyro_k+",k:"+k);
                        writeResultToFile("background.txt","gyroscope result:pass");
                        mSensorManager.unregisterListener(this,mGyroSensor);
                    } else {
                        gyro_i=i;
                        gyro_j=j;
                        gyro_k=k;
                    }
                }
            }
            @Override
            public void onAccuracyChanged(Sensor sensor, int i) {
            }
        }, mGyroSensor, SensorManager.SENSOR_DELAY_GAME);
    }

    /**
     * The azimuth is truncated to int before comparing, so 120.3 followed by 120.9 is no change,
     * while a later 121.0 passes. currentCompass is updated after every event, so each comparison
     * is with the previous reading.
     */
    private void getCompass() {
        mSensorManager.registerListener(new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent sensorEvent) {
                if (sensorEvent.sensor==mOrientationSensor){
                    int i = (int) sensorEvent.values[0];
                    if (currentCompass!=-1&&currentCompass!=i){
                        Log.i(TAG,"getCompass i:"+i+",currentCompass:"+currentCompass);
                        writeResultToFile("background.txt","compass result:pass");
                        mSensorManager.unregisterListener(this,mOrientationSensor);
                    }
                    currentCompass=i;
                }
            }
            @Override
            public void onAccuracyChanged(Sensor sensor, int i) {
            }
        }, mOrientationSensor, SensorManager.SENSOR_DELAY_GAME);
    }

    /**
     * Runs cat on two proc files through a shell; non-empty output from either one passes, with
     * the nand file tried first. An exception other than IOException is only printed and writes no
     * line.
     */
    private void getMemory(){
        try {
            String nand=getInfo("cat /proc/driver/nand");
            String emmc=getInfo("cat /proc/partitions");
            Log.i(TAG,"getMemory nand:"+nand+",emmc:"+emmc);
            if (nand!=null&&!nand.equals("")){
                writeResultToFile("background.txt","memory result:pass");
            }else if (emmc!=null&&!emmc.equals("")){
                writeResultToFile("background.txt","memory result:pass");
            }else {
                writeResultToFile("background.txt","memory result:fail");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared buffer that execCommand fills and getOutput reads, so getOutput returns the output of
     * the most recent execCommand call; readFile uses its own local buffer instead.
     */
    private StringBuilder sb;
    /**
     * Wraps the command in "sh -c" so the shell parses it; it returns the captured output when the
     * status is 0 and null on IOException.
     */
    private String getInfo(String command) throws Exception{
        String info=null;
        try {
            String[] cat = { "/system/bin/sh", "-c", command };
            int status = execCommand(cat);
            if (status == 0) {
                info = getOutput();
            }
        }catch (IOException e){

        }
        return info;
    }

    /**
     * Reads the process's standard output to the end, adding a newline after each line, then
     * returns 0; standard error is not captured.
     */
    public int execCommand(String[] command) throws Exception {
        sb = new StringBuilder();
        Process process = Runtime.getRuntime().exec(command);
        BufferedReader br = new BufferedReader(new InputStreamReader(
                process.getInputStream()));
        String temp = null;
        while ((temp = br.readLine()) != null) {
            sb.append(temp).append("\n");
        }
        return 0;
    }

    public String getOutput() {
        return sb.toString();
    }

    /**
     * Reads the OTG switch state file and stores "success" under command_otg_key when it parses to
     * 1, otherwise "fail". A missing file or a value that does not parse as an integer stores
     * nothing.
     */
    private void getOtg() {
        File otgFile = new File("/sys/class/switch/otg_state/state");
        try {
            int isotg = Integer.valueOf(readFile(otgFile));
            if (isotg==1){
                backGroundPreferences.edit().putString("command_otg_key","success").apply();
            }else {
                backGroundPreferences.edit().putString("command_otg_key","fail").apply();
            }
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }


    /**
     * Joins lines without separators, so a file holding "1\n" returns "1".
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
     * Decides on the first proximity event and then unregisters. The value is truncated to int,
     * and only 0 or 10 pass: 0.5 becomes 0 and passes, 5.0 fails.
     */
    private void getDistance() {
        mSensorManager.registerListener(new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent sensorEvent) {
                if (sensorEvent.sensor==mProximitySensor){
                    int i = (int) sensorEvent.values[0];
                    Log.i(TAG,"getDistance i:"+i);
                    if (i==0||i==10){
                        writeResultToFile("background.txt","distence sensor result:pass");
                    }else {
                        writeResultToFile("background.txt","distence sensor result:fail");
                    }
                    mSensorManager.unregisterListener(this,mProximitySensor);
                }
            }
            @Override
            public void onAccuracyChanged(Sensor sensor, int i) {
            }
        }, mProximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Decides on the first accelerometer event and then unregisters. Each axis is truncated toward
     * zero, so only readings with all three axes inside (-1, 1) fail: (0.3,-0.8,0.9) fails, while
     * (0.1,0.2,9.8) passes.
     */
    private void getGravity() {
        mSensorManager.registerListener(new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent sensorEvent) {
                if (sensorEvent.sensor==mGravitySensor){
                    int i = (int) sensorEvent.values[0];
                    int j = (int) sensorEvent.values[1];
                    int k = (int) sensorEvent.values[2];
                    Log.i(TAG,"getGravity i:"+i+",j:"+j+",k:"+k);
                    if (i==0&&j==0&&k==0){
                        writeResultToFile("background.txt","gravity sensor result:fail");
                    }else {
                        writeResultToFile("background.txt","gravity sensor result:pass");
                    }
                    mSensorManager.unregisterListener(this,mGravitySensor);
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int i) {
            }
        }, mGravitySensor, SensorManager.SENSOR_DELAY_GAME);
    }


    /**
     * With no adapter it fails at once. Otherwise it flips NFC to the opposite state, waits 5 s on
     * the main looper and flips it back. It passes only if both calls return true. For example, if
     * NFC was off, enable() runs first and disable() 5 s later.
     */
    private void getNfc(){
        if (mNfcAdapter == null){
            writeResultToFile("background.txt","nfc result:fail");
            return;
        }
        boolean wasEnabled = mNfcAdapter.isEnabled();
        boolean toggled = !wasEnabled ? mNfcAdapter.enable() : mNfcAdapter.disable();
        new Handler(mContext.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean restored = wasEnabled ? mNfcAdapter.enable() : mNfcAdapter.disable();
                if (toggled && restored) {
                    writeResultToFile("background.txt","nfc result:pass");
                }else {
                    writeResultToFile("background.txt","nfc result:fail");
                }
            }
        },5000);
    }

    /**
     * Records whether the GPS provider was on and then forces it on through secure settings. If it
     * is on afterwards, it requests updates with no time or distance limit and adds the status
     * listener. If it is still off, it writes fail and switches it back off when it started off.
     */
    private void getGps(){
        gpsStatus = mLm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        Settings.Secure.setLocationProviderEnabled(mContext.getContentResolver(),LocationManager.GPS_PROVIDER, true);
        if (mLm.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            mLm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocListener);
            mLm.addGpsStatusListener(mGpsListener);
        }else {
            writeResultToFile("background.txt","gps result:fail");
            if (!gpsStatus) {
                Settings.Secure.setLocationProviderEnabled(mContext.getContentResolver(),
                        LocationManager.GPS_PROVIDER, false);
            }
        }
    }

    /**
     * Its callbacks do nothing; the registration is what keeps the GPS provider running, so
     * satellite status events reach mGpsListener.
     */
    public final LocationListener mLocListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {

        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }
    };

    /**
     * Acts only on satellite status events. The first one that lists at least one satellite
     * passes, restores the provider setting and removes both listeners. An event with an empty
     * list writes fail but leaves the listener in place, so the file can hold a fail line followed
     * by a pass line.
     */
    public final GpsStatus.Listener mGpsListener = new GpsStatus.Listener() {
        public void onGpsStatusChanged(int event) {
            GpsStatus sta = mLm.getGpsStatus(null);
            boolean newresult=false;
            Log.i(TAG,"GPS new event:"+event);
            if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
                Iterable<GpsSatellite> ite = sta.getSatellites();
                Iterator<GpsSatellite> it = ite.iterator();
                if (it.hasNext()) {
                    GpsSatellite satellite = it.next();
                    Log.i(TAG, "GPS new success");
                    newresult = true;
                    if (!gpsStatus) {
                        Settings.Secure.setLocationProviderEnabled(mContext.getContentResolver(),
                                LocationManager.GPS_PROVIDER, false);
                    }
                    mLm.removeGpsStatusListener(mGpsListener);
                    mLm.removeUpdates(mLocListener);
                }
                Log.i(TAG, "gps result:" + newresult);
                if (newresult) {
                    writeResultToFile("background.txt","gps result:pass");
                } else {
                    writeResultToFile("background.txt","gps result:fail");
                }
            }
        }
    };

    /**
     * Enables the adapter if it is off, then loops on getState until it reports STATE_ON, which
     * blocks the calling thread until then. Any running discovery is cancelled before a new one
     * starts, and the result arrives in mReceiver.
     */
    private void getBt(){
        btStatus=mBtAdapter.isEnabled();
        if (!btStatus){
            mBtAdapter.enable();
        }
        while (mBtAdapter.getState() != BluetoothAdapter.STATE_ON);
        if (mBtAdapter.isDiscovering())
            mBtAdapter.cancelDiscovery();
        mBtAdapter.startDiscovery();
    }

    /**
     * Turns Wi-Fi on if needed and registers for scan-result broadcasts; it starts no scan itself,
     * and mWifiReceiver requests one only after an empty result.
     */
    private void getWifi(){
        wifiStatus=mWifiMgr.isWifiEnabled();
        if (!wifiStatus){
            mWifiMgr.setWifiEnabled(true);
        }
        IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        mContext.registerReceiver(mWifiReceiver, filter);
    }

    /**
     * Any non-empty scan list passes, turns Wi-Fi back off if it started off and unregisters. An
     * empty list requests a new scan and waits for the next broadcast.
     */
    BroadcastReceiver mWifiReceiver = new BroadcastReceiver() {

        public void onReceive(Context context,Intent it){
            String action=it.getAction();
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                List<ScanResult> wifilist=mWifiMgr.getScanResults();
                Log.i(TAG,"wifi test size:"+wifilist.size());
                if (wifilist.size()>0){
                    writeResultToFile("background.txt","wifi result:pass");
                    if (!wifiStatus){
                        mWifiMgr.setWifiEnabled(false);
                    }
                    mContext.unregisterReceiver(mWifiReceiver);
                }else {
                    Log.i(TAG,"wifi test fail try again");
                    mWifiMgr.startScan();
                }
            }
        }
    };

    /**
     * With two slots configured, both slots need a state above 1; for example, slot 1 above 1 with
     * slot 2 at 1 fails. With one slot, only slot 1 is checked. With a configured count of 0, sim1
     * stays false and the check fails.
     */
    private void getSim(){
        boolean sim1=false,sim2=false,needTestGemini=false;
        if (GEMINI_SIM_NUM>=1&&mGeminiSim1>1){
            sim1=true;
        }
        if (GEMINI_SIM_NUM>=2){
            needTestGemini=true;
            if (mGeminiSim2>1){
                sim2=true;
            }
        }
        if (needTestGemini){
            if (sim1&&sim2){
                writeResultToFile("background.txt","sim card result:pass");
            }else {
                writeResultToFile("background.txt","sim card result:fail");
            }
        }else{
            if (!needTestGemini&&sim1){
                writeResultToFile("background.txt","sim card result:pass");
            }else {
                writeResultToFile("background.txt","sim card result:fail");
            }
        }

    }

    /**
     * Writes one line for each removable volume: pass when its total space is above 0, otherwise
     * fail. Two removable volumes with different outcomes leave both a pass and a fail line. With
     * no removable volume it writes fail.
     */
    public void getSdCard() {
        StorageVolume[] volumes = mStorageManager.getVolumeList();
        boolean hassdcard=false;
        for (StorageVolume vol : volumes) {
            Log.i(TAG,"isremove:"+vol.isRemovable()+",path"+vol.getPath()+",size:"+Formatter.formatFileSize(mContext,new File(vol.getPath()).getTotalSpace()));
            if (vol.isRemovable()){
                hassdcard=true;
                if (new File(vol.getPath()).getTotalSpace()>0){
                    writeResultToFile("background.txt","sd card result:pass");
                }else {
                    writeResultToFile("background.txt","sd card result:fail");
                }
            }
        }
        if (!hassdcard){
            writeResultToFile("background.txt","sd card result:fail");
        }
    }

    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so registration delivers the current state
     * right away. It passes when health is GOOD, the level is within 0..100 and the voltage is
     * above 0. Health good, level 85 and voltage 4100 passes, while a missing level (-1) fails. It
     * unregisters after the first delivery.
     */
    private BroadcastReceiver mBatteryReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
           if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)){
                int batteryVoltage = 0;
                if (intent.getIntExtra(BatteryManager.EXTRA_HEALTH,
                        0) == BatteryManager.BATTERY_HEALTH_GOOD) {
                    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    batteryVoltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
                    if (level <=100 && level >=0 && batteryVoltage >0) {
                        writeResultToFile("background.txt","battery result:pass");
                    }else {
                        writeResultToFile("background.txt","battery result:fail");
                    }
                }else {
                    writeResultToFile("background.txt","battery result:fail");
                }
                mContext.unregisterReceiver(mBatteryReceiver);
           }
        }
    };

    /**
     * Returns the formatted available RAM. It also logs the text found between "CmaTotal:" and
     * "CmaFree:" in /proc/meminfo, which is the CmaTotal figure. If "CmaFree:" is absent,
     * substring throws and the method returns "unknown" even though the RAM figure was read.
     */
    public String getFreeRam() {
        try {
            //get system free Ram
            ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
            manager.getMemoryInfo(outInfo);

            //read CMA info from /proc/meminfo
            FileReader fread = new FileReader("/proc/meminfo");
            BufferedReader bufferedReader = new BufferedReader(fread);
            String text = "";
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                text = text + line + "\n";
            }
            int start = text.indexOf("CmaTotal:") + new String("CmaTotal:").length();
            int len = text.indexOf("CmaFree:");
            String cmaFree = text.substring(start, len).replace("kB", "").trim();

            Log.i(TAG, " free = " + cmaFree+",info.hiddenAppThreshold:"+outInfo.hiddenAppThreshold);
            fread.close();
            bufferedReader.close();
            return Formatter.formatFileSize(mContext, outInfo.availMem);
        } catch (Exception e) {
            Log.i(TAG, "e:" + e.getMessage());
            return "unknown";
        }
    }

    /**
     * Formats the total RAM reported by ActivityManager.
     */
    public String getRam() {
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(outInfo);
        return Formatter.formatFileSize(mContext, outInfo.totalMem);
    }

    /**
     * getTotalSpace gives 0 for a path that does not name a partition, so a missing path returns a
     * formatted zero rather than "unknown".
     */
    public String getRomSize() {
        try {
            File path = new File("/storage/sdcard0");
            return Formatter.formatFileSize(mContext, path.getTotalSpace());
        } catch (Exception e) {
            return "unknown";
        }
    }

    /**
     * Same path as getRomSize; it reports the free bytes, formatted.
     */
    public String getFreeRomSize() {
        try {
            File path = new File("/storage/sdcard0");
            return Formatter.formatFileSize(mContext, path.getFreeSpace());
        } catch (Exception e) {
            return "unknown";
        }
    }

}
