package com.lorrenia.LorreniaFactoryTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.BatteryManager;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SignalStrengthBuilder;
import org.robolectric.shadows.ShadowToast;

/**
 * Whole runs from NewItemTest's whole test button to the stored record. The default tests run on
 * the phone Robolectric gives; each build kind runs in a sandbox of its own (a distinct
 * instrumentedPackages entry naming it, see TouchScreensG61Test), as its ro.* properties are
 * copied into static finals when the classes load. setUp sets them by the test name's prefix.
 */
@RunWith(RobolectricTestRunner.class)
public class WholeRunTest {
    /**
     * SETS and BUTTONS are parallel: a set's index in SETS picks its launcher button, so both
     * arrays must keep the same order.
     */
    static final String[] SETS = {"pcba", "mmi1", "mmi2", "mmi3", "mmi4"};
    static final int[] BUTTONS = {R.id.pcba_test, R.id.mmi_test1, R.id.mmi_test2, R.id.mmi_test3,
            R.id.mmi_test4};
    /**
     * The ids a default run opens, in order. MMI is PCBA with 133 after 121, 125 after 115 and 144
     * after 118; the dfl test removes just those three.
     */
    static final List<Integer> PCBA = Arrays.asList(134, 103, 100, 151, 104, 101, 113, 111, 127,
            105, 108, 142, 143, 106, 123, 120, 121, 115, 117, 118, 122, 119, 112, 129, 136, 110,
            102, 109, 132);
    static final List<Integer> MMI = Arrays.asList(134, 103, 100, 151, 104, 101, 113, 111, 127,
            105, 108, 142, 143, 106, 123, 120, 121, 133, 115, 125, 117, 118, 144, 122, 119, 112,
            129, 136, 110, 102, 109, 132);

    @Rule
    public TestName name = new TestName();
    private Application app;

    @Before
    public void setUp() {
        // The lower-case prefix before the first capital names the build: "g61PromptsFor..." gives
        // "g61", while "everySet..." gives "every" and "aRun..." gives "a", which match no entry
        // and keep the default phone.
        String build = name.getMethodName().replaceAll("[A-Z].*", "");
        String[][] properties = {{"smt", "ro.agui_smt_support"}, {"dfl", "ro.factory.test.for.dfl"},
                {"g61", "ro.agui.g61.factory.test"}, {"fpc", "ro.agui_fpc_support"},
                {"djpub", "ro.agui_djpub_support"}, {"subpcb", "ro.agui_subpcb_support"}};
        for (String[] p : properties) {
            if (p[0].equals(build)) {
                org.robolectric.shadows.ShadowSystemProperties.override(p[1], "true");
            }
        }
        app = RuntimeEnvironment.getApplication();
        Settings.Global.putInt(app.getContentResolver(), "agui.update.record.data.for.first", 1);
        HostWiring.install(app);
    }

    @After
    public void tearDown() {
        HostWiring.uninstall();
    }

    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** The screen's own pass or fail answer. */
    private static void answer(Activity a, boolean pass) {
        if (a instanceof TouchScreenAct) {
            // its answer comes at the end of its drawing pages (TouchScreensTest draws them)
            ((TouchScreenAct) a).gotoActivity(pass);
        } else {
            LorreniaFactoryTestItemActivity item = (LorreniaFactoryTestItemActivity) a;
            // Where the run gives no input (see everySetRuns...), pass is the run's driver: those
            // screens enable it on input their area tests give (keys, strokes, chargers, light,
            // LED time, camera, satellites) or never on this host, where they read an absent
            // device node (barcode, OTG, RTC, SD card ...). The Wi-Fi screen presses it itself.
            (pass ? item.mTestSuccess : item.mTestFail).performClick();
        }
        ItemRun.idle();
    }

    /** Called with each item's id before it is answered; build tests give their input here. */
    private Step atItem = (id, screen) -> { };

    /**
     * Throws Exception so a step can wait with Thread.sleep, as charger does.
     */
    interface Step {
        void at(int id, Activity screen) throws Exception;
    }

    /**
     * Presses whole test on the set's menu (a NewItemTest intent) and answers every item it opens
     * (pass, but fail on id fail) until the run comes back to NewItemTest. Returns the ids opened
     * in order (0 for AutoTestItemResultActivity, which it continues) and starts that NewItemTest.
     */
    private List<Integer> run(Intent menu, int fail) throws Exception {
        // (PCBA's whole test button is hidden outside SMT builds; its listener runs all the same)
        ItemRun.start(menu).get().findViewById(R.id.whole_test).performClick();
        List<Integer> opened = new ArrayList<Integer>();
        Intent intent = next();
        // The loop ends only when an intent for NewItemTest comes back; every other intent is an
        // item screen or the auto results screen.
        while (!NewItemTest.class.getName().equals(intent.getComponent().getClassName())) {
            // currId is a string extra; a missing one makes parseInt throw NumberFormatException.
            int id = Integer.parseInt(intent.getStringExtra("currId"));
            ActivityController<Activity> c = ItemRun.start(intent);
            if (c.get() instanceof AutoTestItemResultActivity) {
                opened.add(0);
                c.get().findViewById(R.id.buttom_button_2).performClick();
            } else {
                opened.add(id);
                // Each item must open the screen that ItemRun maps to its id for this set's
                // action.
                assertEquals(ItemRun.intentFor(id, menu.getAction()).getComponent(),
                        intent.getComponent());
                atItem.at(id, c.get());
                answer(c.get(), id != fail);
            }
            intent = next();
            c.pause().stop().destroy();
            // Bounds a run that never comes back to the menu; the longest list here, g61's, opens
            // 34 screens.
            assertTrue(opened.size() < 50);
        }
        // The return keeps the set's action and flags is_from_finish. NewItemTest is then started
        // so the checks after run() see the finished run.
        assertEquals(menu.getAction(), intent.getAction());
        assertTrue(intent.getBooleanExtra("is_from_finish", false));
        ItemRun.start(intent);
        return opened;
    }

    /** The set's NewItemTest, as the launcher's button for it opens it (null if it does not). */
    private Intent open(String set) throws Exception {
        // A set not in SETS gives index -1 and an ArrayIndexOutOfBoundsException. next() is null
        // when the button starts nothing, as with dfl's mmi2 before MMI1 passes.
        AppStart.launch().findViewById(BUTTONS[Arrays.asList(SETS).indexOf(set)]).performClick();
        return next();
    }

    /** The launcher's colour for the set. */
    private int colour(String set) throws Exception {
        Activity launcher = AppStart.launch();
        return ((Button) launcher.findViewById(BUTTONS[Arrays.asList(SETS).indexOf(set)]))
                .getCurrentTextColor();
    }

    /**
     * Each plug value is a broadcast of its own with an idle after it, so a screen sees them in
     * order: WIRELESS then 0 is a plug in, then a pull out.
     */
    private void battery(int... plugged) {
        for (int p : plugged) {
            app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_PLUGGED, p));
            ItemRun.idle();
        }
    }

    /**
     * One event per value, each followed by an idle, so the screen reads 5, 0, 5 as three readings
     * in turn.
     */
    private void sensor(Sensor sensor, float... values) {
        for (float v : values) {
            shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                    .sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                            .setValues(new float[] {v}).build());
            ItemRun.idle();
        }
    }

    @Test
    public void everySetRunsItsListToTheEndAndTurnsGreen() throws Exception {
        // The cheap input that enables a screen's pass, as its area test gives it: a SIM with
        // signal (122, 112) and five networks (109) up front, the rest when the screen is open.
        // (Input that needs the clock moved on, as 103, 117 and 129 do, is left out: idleFor in
        // the third run never ended, spinning in ShadowMediaPlayer's looping playback events.)
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimState(0, TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(
                List.of(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-90).build())).build());
        List<ScanResult> networks = new ArrayList<ScanResult>();
        for (int level = -75; level <= -55; level += 5) { // PCBA needs one at -55
            ScanResult net = new ScanResult();
            net.SSID = "net" + level;
            net.level = level;
            networks.add(net);
        }
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(networks);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(proximity);
        // Ids whose pass must be enabled once atItem has given their input; on every other screen
        // the pass must be absent or disabled.
        List<Integer> enabled = Arrays.asList(151, 105, 108, 118, 122, 112, 110, 109);
        atItem = (id, screen) -> {
            if (id == 151) {
                battery(BatteryManager.BATTERY_PLUGGED_WIRELESS, 0);
            } else if (id == 118) {
                sensor(proximity, 5f, 0f, 5f);
            } else if (id == 110) {
                app.sendBroadcast(new Intent(BluetoothDevice.ACTION_NAME_CHANGED)
                        .putExtra(BluetoothDevice.EXTRA_NAME, "Headset 7"));
                ItemRun.idle();
            }
            Button pass = ((LorreniaFactoryTestItemActivity) screen).mTestSuccess;
            assertEquals("pass of " + id, enabled.contains(id), pass != null && pass.isEnabled());
        };
        for (String set : SETS) {
            List<Integer> list = "pcba".equals(set) ? PCBA : MMI;
            // -1 matches no id, so every item passes.
            assertEquals(list, run(open(set), -1));
            String stored = NvramOperate.readValue("new.test.from." + set);
            // The record must begin with the list's first id, 134, and carry a time field.
            assertTrue(stored, stored.startsWith(list.get(0) + ":4,") && stored.contains(",time:"));
            // The history entry must repeat the record up to and including ",time:" (indexOf plus
            // its 6 characters), leaving the time value free to differ.
            assertTrue(NvramOperate.readValue("new.test.from." + set + ".history")
                    .startsWith(stored.substring(0, stored.indexOf(",time:") + 6)));
            assertEquals(Color.GREEN, colour(set));
        }
    }

    @Test
    public void aRunWithAFailedItemTurnsRedAndItsHistoryNamesTheItem() throws Exception {
        // Failing 113 still opens the whole list, so a failed item does not end the run.
        assertEquals(MMI, run(open("mmi1"), 113));
        assertEquals(Color.RED, colour("mmi1"));

        ItemRun.start(open("mmi1")).get().findViewById(R.id.bt_show_history).performClick();
        Activity list = ItemRun.start(next()).get();
        list.findViewById(R.id.history_item).performClick(); // the first run's row
        Activity detail = ItemRun.start(next()).get();
        String text = ((TextView) detail.findViewById(R.id.history_tag)).getText().toString();
        // 113 is the item labelled background_light, so the history must show it as failed.
        String failed = app.getString(R.string.background_light) + ":" + app.getString(R.string.str_failed);
        assertTrue(text, text.contains(failed));
    }

    private void shortList(Intent menu, Integer... ids) throws Exception {
        assertEquals(Arrays.asList(ids), run(menu, -1));
    }

    @Test
    @Config(instrumentedPackages = "build.smt")
    public void smtRunsTheAutoItemsThenTheirResultsThenTheRest() throws Exception {
        Settings.Global.putInt(app.getContentResolver(), "smt.first.go.auto.test", 1);
        // With smt.first.go.auto.test set, the auto items 134, 122, 119, 110, 102 and 109 come
        // first, then their results screen (0), then the rest; 132 is not opened.
        shortList(open("pcba"), 134, 122, 119, 110, 102, 109, 0, 103, 100, 151, 104, 101, 113,
                111, 127, 105, 108, 142, 143, 106, 123, 120, 121, 115, 117, 118, 112, 129, 136);
        assertEquals(Color.GREEN, colour("pcba"));
    }

    @Test
    @Config(instrumentedPackages = "build.dfl")
    public void dflOpensMmi2AfterMmi1AndAgingAndLeavesOutItsCalibration() throws Exception {
        // Until the record shows MMI1 and the aging run, mmi2 does not open and the finish toast
        // with an empty argument is shown.
        assertNull(open("mmi2"));
        assertEquals(app.getString(R.string.mmi_test_finish_toast, ""),
                ShadowToast.getTextOfLatestToast());
        NvramOperate.writeRecordValue("2212222"); // MMI1 passed
        assertNull(open("mmi2"));
        NvramOperate.writeRecordValue("2212212"); // and the aging app's run
        List<Integer> list = new ArrayList<Integer>(MMI);
        // dfl leaves out 133, 125 and 144.
        list.removeAll(Arrays.asList(133, 125, 144));
        assertEquals(list, run(open("mmi2"), -1));
        assertEquals(Color.GREEN, colour("mmi2"));
    }

    /** Waits for the charger prompt, plugs that charger in and waits for the prompt to go. */
    private void charger(int plugged, int prompt) throws Exception {
        // Waits up to 300 rounds of 10 ms, about 3 seconds, for the prompt to appear, idling each
        // round so the posted dialog shows; the wait for it to go uses the same bound.
        for (int i = 0; i < 300 && !showing(prompt); i++) {
            Thread.sleep(10); // the prompts come from the run's polling threads
            ItemRun.idle();
        }
        assertTrue(showing(prompt));
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        for (int i = 0; i < 300 && showing(prompt); i++) {
            Thread.sleep(10);
            ItemRun.idle();
        }
        assertFalse(showing(prompt));
    }

    private boolean showing(int prompt) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only the latest dialog counts, matched by its message text; a prompt behind a newer
        // dialog is not seen.
        return dialog != null && dialog.isShowing()
                && app.getString(prompt).equals(shadowOf(dialog).getMessage().toString());
    }

    @Test
    @Config(instrumentedPackages = "build.g61", qualifiers = TouchScreensTest.LARGE) // the touch pad (169)
    public void g61PromptsForTheChargersBetweenItems() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        atItem = (id, screen) -> {
            if (id == 134) { // from the start until the fingerprint item: the AC charger
                charger(BatteryManager.BATTERY_PLUGGED_AC, R.string.charge_mode_fast);
            } else if (id == 100) { // after the power item until the touch pad: the wireless pad
                charger(BatteryManager.BATTERY_PLUGGED_WIRELESS, R.string.wireless_charge_mode_fast);
            }
        };
        // g61 adds 130 after 134 and the touch pad, 169, after 100.
        shortList(open("mmi2"), 134, 130, 103, 100, 169, 151, 104, 101, 113, 111, 127, 105, 108,
                142, 143, 106, 123, 120, 121, 133, 115, 125, 117, 118, 144, 122, 119, 112, 129, 136,
                110, 102, 109, 132);
    }

    @Test
    @Config(instrumentedPackages = "build.g61.nofinger", qualifiers = TouchScreensTest.LARGE)
    public void g61WithoutFingerprintEndsTheAcPromptBeforeThePowerItem() throws Exception {
        atItem = (id, screen) -> {
            if (id == 134) {
                charger(BatteryManager.BATTERY_PLUGGED_AC, R.string.charge_mode_fast);
            } else if (id == 103) { // the power item asks for the charger to be pulled out
                // Plug the AC charger in, then pull it out.
                for (int plugged : new int[] {BatteryManager.BATTERY_PLUGGED_AC, 0}) {
                    battery(plugged);
                    Thread.sleep(600); // more than one round of the AC polling
                    ItemRun.idle();
                }
                assertFalse(showing(R.string.charge_mode_fast));
            }
        };
        // This test checks only inside atItem; the opened list is not compared.
        run(open("mmi2"), -1);
    }

    @Test
    @Config(instrumentedPackages = "build.fpc")
    public void fpcOpensSingleTestAndRunsItsShortList() throws Exception {
        AppStart.launch();
        // fpc's launcher goes straight to SingleTest, so the mmi1 menu intent is built by hand
        // with the set's action.
        assertEquals(SingleTest.class.getName(), next().getComponent().getClassName());
        shortList(new Intent("new.test.from.mmi1").setClass(app, NewItemTest.class), 107, 105, 111);
    }

    @Test
    @Config(instrumentedPackages = "build.djpub")
    public void djpubRunsItsShortList() throws Exception {
        shortList(open("mmi1"), 163, 111, 135, 143, 131, 145, 119, 122);
    }

    @Test
    @Config(instrumentedPackages = "build.subpcb")
    public void subpcbRunsItsShortList() throws Exception {
        shortList(open("mmi1"), 107, 105, 127, 170);
    }
}
