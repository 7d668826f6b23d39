/*
 * Runs CommandService items from outside by starting the service with a "test_key" extra that
 * names an item, then checks what each item did by counting lines in ShadowLog and by reading
 * Robolectric's records of toasts, dialogs, started activities, the vibrator and the looper.
 * HostWiring.install runs before each test and HostWiring.uninstall after it, so the phone's
 * vendor parts are in place while the service runs. Tests set up inputs first (sensors, sticky
 * broadcasts, system properties, fields on HostWiring and EmSensor), send a command, then deliver
 * events and let time pass.
 */
package com.lorrenia.LorreniaFactoryTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import com.dortebex.command.CommandBackgroundTestThread;
import com.dortebex.command.CommandService;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.StorageVolumeBuilder;

/** CommandService started from outside with test_key; results are read from its log. */
@RunWith(RobolectricTestRunner.class)
public class CommandServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<CommandService> service;

    @Before
    public void setUp() {
        // HostWiring.install must come first: create() runs CommandService.onCreate, which may
        // already look up the registered services.
        HostWiring.install(app);
        service = Robolectric.buildService(CommandService.class).create();
    }

    @After
    public void tearDown() {
        HostWiring.uninstall();
    }

    private void command(String key) {
        // Every command reuses flags 0 and start id 1; only the key differs.
        service.withIntent(new Intent().putExtra("test_key", key)).startCommand(0, 1);
        ItemRun.idle();
    }

    /**
     * Counts log entries whose message contains text, not occurrences, and the log keeps growing
     * through a test, so counts are cumulative.
     */
    private static int count(String text) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            n += item.msg.contains(text) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void audioLoopsTheMicrophoneToTheSpeakerForFiveSeconds() throws Exception {
        // The microphone hears 1s, the camcorder microphone 5s; the speaker plays what it gets.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Returning size makes every read a full buffer.
                Arrays.fill(data, offset, offset + size, (byte) record.getAudioSource());
                return size;
            }
        });
        // A one-element array lets the listener lambda write the last played byte.
        final byte[] played = new byte[1];
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played[0] = data[0]);
        // Index 0 is padding, so sources[item] lines up with the key "audio" + item.
        int[] sources = {0, MediaRecorder.AudioSource.MIC, MediaRecorder.AudioSource.MIC,
                MediaRecorder.AudioSource.CAMCORDER, MediaRecorder.AudioSource.CAMCORDER,
                MediaRecorder.AudioSource.MIC};
        for (int item = 1; item <= 5; item++) {
            // Reset so the wait below notices only data from this item.
            played[0] = 0;
            command("audio" + item);
            // Waits at most 100 × 20 ms = 2 s for a non-zero byte to reach the speaker.
            for (int i = 0; i < 100 && played[0] == 0; i++) {
                Thread.sleep(20);
            }
            assertEquals(sources[item], played[0]);
            // Advancing 5000 ms ends this item's loop. Because the log accumulates, the stop
            // message count must equal item: after "audio3" it is 3.
            ItemRun.idleFor(5000);
            assertEquals(item, count("Audio test sop"));
        }
    }

    @Test
    public void otgWithoutItsSwitchNodeWritesNothingUntilOff() {
        command("otg_on");
        ItemRun.idleFor(3000);
        command("otg_off");
        ItemRun.idleFor(1000);
        assertEquals(0, count("otg.txt"));
        // Robolectric reports Duration.ZERO when nothing is queued, so otg_off must leave no
        // scheduled work behind.
        assertEquals(java.time.Duration.ZERO,
                shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void tpOpensTheTouchScreenInANewTask() {
        command("tp_on");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(TouchScreenAct.class.getName(), started.getComponent().getClassName());
        // The service is not an activity, so the intent it starts needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void vibrationRunsUntilOff() {
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        command("vibration_on");
        assertTrue(shadowOf(vibrator).isVibrating());
        command("vibration_off");
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void fmPowersUpOnThePlugAndFailsWithoutHeadset() {
        // The broadcast is sticky, so the headset state (1 = plugged) is already there when the
        // item registers for it.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        command("fm_on_98.1");
        ItemRun.idleFor(1000);
        assertEquals(1, count("result:fm result:pass"));
        assertEquals(98.1f, HostWiring.fmRadio.tunedFrequency, 0.001f);
        assertFalse(HostWiring.fmRadio.poweredUp);

        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        // With state 0 (unplugged), this command must log the no-headset failure.
        command("fm_on_120");
        ItemRun.idleFor(1000);
        assertEquals(1, count("fm on exception no headset"));
        command("fm_off");
        // Turning FM off after that failure must not log an exception.
        assertEquals(0, count("fm off exception"));
    }

    @Test
    public void fingerprintPassesOnKey141FromAListedDevice() {
        command("fingerprint_on");
        // Both broadcasts copy this intent with key code 141 and differ only in the finger extra.
        // The first must log a fail. Since counts are cumulative, the pass count of 1 at the end
        // proves only the second passed.
        Intent key = new Intent("action.key.test.mmi").putExtra("key.test.value.mmi", 141);
        app.sendBroadcast(new Intent(key).putExtra("key.test.finger.mmi", "other-keys"));
        ItemRun.idle();
        assertEquals(1, count("result:fingerprint result:fail"));
        assertEquals(0, count("result:fingerprint result:pass"));
        app.sendBroadcast(new Intent(key).putExtra("key.test.finger.mmi", "gf-keys"));
        ItemRun.idle();
        assertEquals(1, count("result:fingerprint result:pass"));
    }

    @Test
    public void flagIsWrittenAndReadBackByItsKey() {
        // Writes value 1 under emode_pac_flag_a. Reading that name shows "result:1"; reading the
        // shorter name emode_pac shows a toast instead.
        command("write_flag_emode_pac_flag_a_1");
        command("read_flag_emode_pac_flag_a");
        assertEquals("result:1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        command("read_flag_emode_pac");
        assertEquals("Parameter is illegal", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backgroundTestRecordsEachItem() throws Exception {
        // The phone: motion, proximity and light sensors, NFC, an SD card; GPS off, two SIM
        // cards, a good battery, a passed barcode.
        SensorManager sm = app.getSystemService(SensorManager.class);
        int[] types = {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_ORIENTATION, Sensor.TYPE_PROXIMITY,
                Sensor.TYPE_GYROSCOPE, Sensor.TYPE_LIGHT};
        for (int type : types) {
            // A sensor is added only when the shadow lacks a default of that type, so none is
            // doubled.
            if (sm.getDefaultSensor(type) == null) {
                shadowOf(sm).addSensor(ShadowSensor.newInstance(type));
            }
        }
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // A removable, mounted volume backed by the temp folder, which the background test finds
        // as the SD card.
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("sdcard1", new File(System.getProperty("java.io.tmpdir")),
                        "SD card", UserHandle.of(0), Environment.MEDIA_MOUNTED)
                        .setIsRemovable(true).build());
        shadowOf(app.getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setSimState(0, TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setSimState(1, TelephonyManager.SIM_STATE_READY);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_VOLTAGE, 4000));
        // This value and the one in the next test differ only in form, and the comprehensive item
        // passes here but fails there.
        ShadowSystemProperties.override("gsm.serial", "4G:P_GPS-P 0123");
        HostWiring.nvramAgent.writeFileResult = 2;
        EmSensor.gsensorCalibrationResult = 1;

        command("background_on");
        // Waits up to 30 s for each live CommandBackgroundTestThread to end before any events are
        // sent.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof CommandBackgroundTestThread) {
                t.join(30000);
            }
        }
        ItemRun.idle();
        // What the phone then senses and receives.
        float[][] readings = {{0, 9.8f, 0}, {3, 0, 0}, {10, 0, 0}, {0.5f, 0, 0}, {100, 0, 0}};
        // Each sensor gets two events, the second with its first value raised by 1. For example,
        // proximity reads 10, then 11, and the accelerometer reads (0, 9.8, 0), then (1, 9.8, 0).
        // clone keeps the table itself unchanged.
        for (int i = 0; i < types.length; i++) {
            Sensor sensor = sm.getDefaultSensor(types[i]);
            for (int step = 0; step < 2; step++) {
                float[] values = readings[i].clone();
                values[0] += step;
                shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                        .setSensor(sensor).setValues(values).build());
            }
        }
        // The Bluetooth, Wi-Fi and key items each get the event they wait for: a device name
        // followed by the end of discovery, one scan result, and key code 26.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_NAME_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_NAME, "headset"));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(app.getSystemService(WifiManager.class))
                .setScanResults(Collections.singletonList(new ScanResult()));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        app.sendBroadcast(new Intent("action.key.test.mmi").putExtra("key.test.value.mmi", 26));
        // Advancing 8000 ms lets the timed items finish and log.
        ItemRun.idleFor(8000);

        for (String item : new String[] {"comprehensive", "bluetooth", "gravity sensor",
                "distence sensor", "battery", "sd card", "sim card", "compass", "gyroscope",
                "key", "wifi", "light sensor", "nfc", "gravity calibration",
                "gyroscope calibration", "rtc"}) {
            // The strings must match the logged item names exactly, spelling included. The assert
            // message names the item that failed.
            assertEquals(item, 1, count("result:" + item + " result:pass"));
        }
        // The memory item must fail even on this phone.
        assertEquals(1, count("result:memory result:fail"));
        assertEquals(1, count("result:gps result:fail"));
    }

    @Test
    public void backgroundTestFailsABarcodeWithAnUnpassedTaggedPart() throws Exception {
        // Only the serial is set; other items' outcomes are not checked here.
        ShadowSystemProperties.override("gsm.serial", "4G_GPS-P 0123");
        command("background_on");
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof CommandBackgroundTestThread) {
                t.join(30000);
            }
        }
        assertEquals(1, count("result:comprehensive result:fail"));
    }
}
