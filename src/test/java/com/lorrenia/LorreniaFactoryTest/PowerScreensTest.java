/*
 * Robolectric tests for one item screen at a time, each started through ItemRun by its item id the
 * way the app starts it. Each screen is then driven by faked input: battery and USB broadcasts,
 * the HostWiring aservice and mountService fakes, and the StorageManager, ActivityManager and
 * AlarmManager shadows. A test typically advances the main looper's clock with idle or idleFor and
 * checks the hint text and whether pass is enabled. It then presses pass or fail and reads back
 * "ok" or "faile" for that item id. Pausing a screen is used to check what it switches off when it
 * leaves.
 */
package com.lorrenia.LorreniaFactoryTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.DiskInfo;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.os.storage.VolumeInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/** Charging, OTG, hall, LED, memory, SD card, TEE, RAM and sleep/wake item screens. */
@RunWith(RobolectricTestRunner.class)
public class PowerScreensTest {
    /**
     * The bottom bar's pass and fail buttons, shared by all these item screens.
     */
    private static final int PASS = R.id.buttom_button_1;
    private static final int FAIL = R.id.buttom_button_2;
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        HostWiring.install(app);
    }

    @After
    public void tearDown() {
        HostWiring.uninstall();
    }

    private static boolean enabled(Activity a, int id) {
        return a.findViewById(id).isEnabled();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Presses an enabled bottom-bar button; returns the result handed back for item id. */
    private static String press(Activity a, int button, int id) {
        // A disabled button fails the test here rather than being clicked to no effect.
        assertTrue(enabled(a, button));
        ((Button) a.findViewById(button)).performClick();
        return ItemRun.result(a, id);
    }

    /** The battery service's broadcast; plugged 0 is unplugged. */
    private void battery(int plugged) {
        // Only the plug state varies; level 60, good health, voltage 4100 and temperature 253 are
        // the same in every call.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_LEVEL, 60)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 253));
        // sendBroadcast only queues delivery; idling the main looper runs the screen's receiver
        // before the caller checks it.
        ItemRun.idle();
    }

    @Test
    public void powerPassesAfterAChargerIsPluggedAndUnplugged() throws Exception {
        ActivityController<Activity> c = ItemRun.start(103);
        Activity a = c.get();
        // For charging item 103, plugging AC makes the hint ask for unplugging with pass still
        // off, and unplugging then enables pass.
        battery(BatteryManager.BATTERY_PLUGGED_AC);
        ItemRun.idleFor(500);
        assertEquals(a.getString(R.string.need_unplug_charger), text(a, R.id.hint));
        assertFalse(enabled(a, PASS));
        battery(0);
        ItemRun.idleFor(500);
        assertEquals("ok", press(a, PASS, 103));
        c.pause();
    }

    @Test
    public void wirelessChargePassesOnlyAfterTheWirelessPad() throws Exception {
        Activity a = ItemRun.start(151).get();
        // A wired plug and unplug is not enough for item 151: the hint still asks for the wireless
        // charger until a PLUGGED_WIRELESS state arrives and is then removed.
        battery(BatteryManager.BATTERY_PLUGGED_AC);
        battery(0);
        assertEquals(a.getString(R.string.need_insert_charger_wireless), text(a, R.id.hint));
        assertFalse(enabled(a, PASS));
        battery(BatteryManager.BATTERY_PLUGGED_WIRELESS);
        assertEquals(a.getString(R.string.need_unplug_charger_wireless), text(a, R.id.hint));
        battery(0);
        assertEquals("ok", press(a, PASS, 151));
    }

    @Test
    public void reverseChargingSwitchesByIoctlButWithoutTheCurrentNodeNeverPasses()
            throws Exception {
        ActivityController<Activity> c = ItemRun.start(165);
        Activity a = c.get();
        // Starting item 165 must write 1 to ioctl key 1 of the fake service, and pausing must
        // write 0 back.
        assertEquals(Integer.valueOf(1), HostWiring.aservice.ioctl.get(1));
        ItemRun.idleFor(2000);
        assertFalse(enabled(a, PASS));
        assertEquals("faile", press(a, FAIL, 165));
        c.pause();
        // Idles after pausing so anything the pause posts has run before the switch-off is
        // checked.
        ItemRun.idle();
        assertEquals(Integer.valueOf(0), HostWiring.aservice.ioctl.get(1));
    }

    @Test
    public void otgWithoutItsSysAndProcNodesNeverPasses() throws Exception {
        // A USB disk in the mount service and an attached broadcast are still not enough to enable
        // pass, so only fail is left.
        HostWiring.mountService.disks.add(new DiskInfo("disk:8,0", DiskInfo.FLAG_USB));
        Activity a = ItemRun.start(127).get();
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        ItemRun.idleFor(3000);
        assertFalse(enabled(a, PASS));
        assertEquals("faile", press(a, FAIL, 127));
    }

    @Test
    public void hallIsListedWithDevHalldevButWithoutItsSwitchNodeNeverPasses() throws Exception {
        // The path is relative, so the file lands under the test's working directory; a leftover
        // file is accepted through the exists check.
        File node = new File("dev/halldev");
        node.getParentFile().mkdirs();
        assertTrue(node.createNewFile() || node.exists());
        LorreniaFactoryTestItem item;
        try {
            // The item list is built while the node exists, and the node is deleted in finally so
            // no later test sees it even if the constructor throws.
            item = new LorreniaFactoryTestItem(app, null, ItemRun.MMI1);
        } finally {
            node.delete();
        }
        boolean listed = false;
        // Scans every listed id for 131, the hall item.
        for (int i = 0; i < item.getItemCount(); i++) {
            listed |= item.getItemId(i) == 131;
        }
        assertTrue(listed);
        Activity a = ItemRun.start(131).get();
        ItemRun.idleFor(2000);
        assertFalse(enabled(a, PASS));
        assertEquals("faile", press(a, FAIL, 131));
    }

    @Test
    public void ledCyclesRedBlueGreenThenOffersPass() throws Exception {
        ActivityController<Activity> c = ItemRun.start(129);
        Activity a = c.get();
        assertFalse(enabled(a, PASS));
        ItemRun.idleFor(3000);
        // After 3 s the fake has seen red, blue and green set as opaque ARGB colours, in that
        // order, and only then is pass checked.
        assertEquals(Arrays.asList("setColor(0xffff0000)", "setColor(0xff0000ff)",
                "setColor(0xff00ff00)"), HostWiring.aservice.calls);
        assertEquals("ok", press(a, PASS, 129));
        c.pause();
        assertFalse(HostWiring.aservice.ledOn);
    }

    @Test
    public void keyLightsBlinkEverySecond() throws Exception {
        ActivityController<Activity> c = ItemRun.start(170);
        // The key light starts on and flips every 1000 ms; after pause and stop it must be off.
        assertEquals(1, HostWiring.aservice.keyLight);
        ItemRun.idleFor(1000);
        assertEquals(0, HostWiring.aservice.keyLight);
        ItemRun.idleFor(1000);
        assertEquals(1, HostWiring.aservice.keyLight);
        assertEquals("ok", press(c.get(), PASS, 170));
        c.pause().stop();
        assertEquals(0, HostWiring.aservice.keyLight);
    }

    /** The last value the screen asked the LED writer to put into the mt6370 enable node. */
    private String ledEnable() {
        // Walks every broadcast sent so far and keeps the content of the last one aimed at the
        // STR_LEDEN path; returns null if there is none.
        String value = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (LorreniaTestTwoColorLights.STR_LEDEN.equals(
                    sent.getStringExtra("test.filepath.value"))) {
                value = sent.getStringExtra("test.content.value");
            }
        }
        return value;
    }

    @Test
    public void twoColorLightsAlternateThroughTheLedBroadcasts() throws Exception {
        Activity a = ItemRun.start(145).get();
        // The enable value alternates between "0 1" and "1 1" once a second, starting with "0 1".
        assertEquals("0 1", ledEnable());
        ItemRun.idleFor(1000);
        assertEquals("1 1", ledEnable());
        ItemRun.idleFor(1000);
        assertEquals("0 1", ledEnable());
        assertEquals("ok", press(a, PASS, 145));
    }

    @Test
    public void memoryWithoutTheDeviceShellShowsFail() throws Exception {
        Activity a = ItemRun.start(114).get();
        // Without the device shell the memory info ends in the fail string and pass stays
        // disabled.
        assertTrue(text(a, R.id.comm_info).endsWith(a.getString(R.string.fail)));
        assertFalse(enabled(a, PASS));
        assertEquals("faile", press(a, FAIL, 114));
    }

    /** A mounted volume in StorageManager's list and the mount service's. */
    private void volume(String id, boolean removable, DiskInfo disk) {
        // The volume id becomes a cache subdirectory with ':' replaced by '_', so "public:179,1"
        // gives public_179,1 while "emulated;0" keeps its name.
        File path = new File(app.getCacheDir(), id.replace(':', '_'));
        path.mkdirs();
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolume(
                id, path, path, id, !removable, removable, !removable, false, false, 0,
                UserHandle.SYSTEM, null, null, Environment.MEDIA_MOUNTED));
        // Removable volumes get TYPE_PUBLIC and the others TYPE_EMULATED, with the disk passed in
        // for the SD card case.
        HostWiring.mountService.volumes.add(new VolumeInfo(id,
                removable ? VolumeInfo.TYPE_PUBLIC : VolumeInfo.TYPE_EMULATED, disk, null));
    }

    @Test
    public void sdCardPassesOnceAnSdCardIsMounted() throws Exception {
        // With only the emulated internal volume, the first line reports its find and pass stays
        // off. Adding a public SD volume on an SD disk and broadcasting MEDIA_MOUNTED fills the
        // second line and enables pass.
        volume("emulated;0", false, null);
        Activity a = ItemRun.start(119).get();
        assertEquals(a.getString(R.string.str_havefoundsdcard1), text(a, R.id.tv_havesdcard));
        assertFalse(enabled(a, PASS));
        volume("public:179,1", true, new DiskInfo("disk:179,0", DiskInfo.FLAG_SD));
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard1")));
        ItemRun.idle();
        assertEquals(a.getString(R.string.str_havefoundsdcard2), text(a, R.id.tv_havesdcard2));
        assertEquals("ok", press(a, PASS, 119));
    }

    @Test
    public void sdCardShowsAVolumeTheMountServiceHasNoInfoFor() throws Exception {
        volume("emulated;0", false, null);
        // Leaves the volume in StorageManager's list but removes the mount service's entry,
        // checking that the screen still lists a volume with no VolumeInfo.
        HostWiring.mountService.volumes.clear();
        Activity a = ItemRun.start(119).get();
        assertEquals(a.getString(R.string.str_havefoundsdcard1), text(a, R.id.tv_havesdcard));
    }

    @Test
    public void teePassesOnlyWithBothKeys() throws Exception {
        // With only the TEE key set, the Google key line ends in the inactive status and pass is
        // off; a second screen, started after googleKey is also set, passes.
        HostWiring.aservice.teeKey = true;
        Activity a = ItemRun.start(159).get();
        assertTrue(text(a, R.id.text_google_key).endsWith(
                a.getString(R.string.tee_status_inactive)));
        assertFalse(enabled(a, PASS));
        assertEquals("faile", press(a, FAIL, 159));
        HostWiring.aservice.googleKey = true;
        assertEquals("ok", press(ItemRun.start(159).get(), PASS, 159));
    }

    /** Starts the RAM screen with availMb of memory free and presses start. */
    private ActivityController<Activity> ramTest(long availMb) throws Exception {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // Megabytes become bytes by shifting 20 bits, so 704 gives 738197504 bytes free out of a
        // 2048 MB total.
        memory.availMem = availMb << 20;
        memory.totalMem = 2048L << 20;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        ActivityController<Activity> c = ItemRun.start(157);
        c.get().findViewById(R.id.start_stop_btn).performClick();
        return c;
    }

    /** Idles the main looper until memtester's output on the screen shows line (30 s at most). */
    private static void awaitOutput(Activity a, String line) throws InterruptedException {
        // Each round sleeps 100 ms of real time and then idles the looper. After 300 rounds, about
        // 30 s, it stops without failing and leaves the next assertion to catch a missing line.
        for (int i = 0; i < 300 && !text(a, R.id.result_text_view).contains(line); i++) {
            Thread.sleep(100);
            ItemRun.idle();
        }
    }

    @Test
    public void ramPassesWhenMemtesterPasses() throws Exception {
        // 4 MB above the 700 MB kept free: half of it, 2 MB, is tested.
        ActivityController<Activity> c = ramTest(704);
        Activity a = c.get();
        assertEquals(a.getString(R.string.input_title_text, "2"), text(a, R.id.free_ram_text));
        awaitOutput(a, "Done.");
        assertEquals("ok", press(a, PASS, 157));
        c.pause();
    }

    @Test
    public void ramFailsWhenMemtesterRefusesItsSize() throws Exception {
        // 1 MB above the reserve gives half a megabyte, which memtester gets as "0M".
        ActivityController<Activity> c = ramTest(701);
        Activity a = c.get();
        awaitOutput(a, "too large");
        assertFalse(enabled(a, PASS));
        assertEquals("faile", press(a, FAIL, 157));
        c.pause();
    }

    @Test
    public void sleepWakeRunsTheEnteredCyclesOnTheWakeUpAlarm() throws Exception {
        Activity a = ItemRun.start(158).get();
        EditText sleep = (EditText) a.findViewById(R.id.sleep_et);
        // The sleep field rejects 0 and is left empty, so the next value is typed into a blank
        // field.
        sleep.setText("0");
        assertEquals("", sleep.getText().toString());
        sleep.setText("5");
        ((EditText) a.findViewById(R.id.wakeup_et)).setText("3");
        ((EditText) a.findViewById(R.id.cycle_et)).setText("2");
        a.findViewById(R.id.start_stop_btn).performClick();
        ShadowAlarmManager alarms = shadowOf(a.getSystemService(AlarmManager.class));
        // Each cycle shows its number, enables pass only from the second cycle on, and schedules
        // an RTC_WAKEUP alarm about 5 s ahead; firing it and idling 3 s moves to the next cycle.
        for (int cycle = 1; cycle <= 2; cycle++) {
            assertEquals(a.getString(R.string.testing_cycle_times, "" + cycle),
                    text(a, R.id.button_bottom_hint));
            assertEquals(cycle > 1, enabled(a, PASS));
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
            // The long values go through the double overload, so the trigger time may be 1000 ms
            // either way of now plus the 5 s sleep.
            assertEquals(System.currentTimeMillis() + 5000, alarm.getTriggerAtMs(), 1000);
            alarms.fireAlarm(alarm);
            ItemRun.idleFor(3000);
        }
        // After the second cycle the hint returns to test_no_touch, start can be pressed again and
        // pass hands back ok.
        assertEquals(a.getString(R.string.test_no_touch), text(a, R.id.button_bottom_hint));
        assertTrue(enabled(a, R.id.start_stop_btn));
        assertEquals("ok", press(a, PASS, 158));
    }
}
