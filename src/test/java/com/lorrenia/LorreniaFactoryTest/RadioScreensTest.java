/*
 * Drives the radio-related factory test screens (GPS, Wi-Fi, Bluetooth, SIM card, phone signal, FM
 * radio, NFC, intercom and infrared) under Robolectric. Each screen gets simulated hardware
 * through shadows, broadcasts and HostWiring. The tests then check what it shows, whether Pass is
 * enabled, and the result it hands back for its item id. A test starts a screen with
 * ItemRun.start, pushes events, idles the loopers so posted work runs, and reads the result with
 * click or ItemRun.result. Some FM tests read private fields by reflection to line up with the
 * screen's search thread.
 */
package com.lorrenia.LorreniaFactoryTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import com.android.fmradio.FmRadioStandIn;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.SignalStrengthBuilder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RadioScreensTest {
    /**
     * The Robolectric application, used for system services, strings and broadcasts in every test.
     */
    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Runs before each test, so every screen the test starts sees the wiring. JUnit runs
        // tearDown's uninstall after each test whether it passed or failed.
        HostWiring.install(mApp);
    }

    @After
    public void tearDown() {
        HostWiring.uninstall();
    }

    private static Button button(Activity activity, int id) {
        return (Button) activity.findViewById(id);
    }

    /**
     * Throws ClassCastException if the id is not a TextView, and NullPointerException if the
     * screen has no view with that id.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks a bottom-bar button and returns the result the screen handed back for item id. */
    private static String click(Activity activity, int button, int id) {
        button(activity, button).performClick();
        // The result is read straight after the click, without idling any looper.
        return ItemRun.result(activity, id);
    }

    /**
     * Adds one GPS satellite per value, with svid i + 1, elevation 45 and azimuth 90 * i, flagged
     * as having ephemeris and almanac and used in fix, with no carrier or baseband data. For
     * example, satellites(45, 42) gives svid 1 at 45 dB-Hz and azimuth 0, and svid 2 at 42 dB-Hz
     * and azimuth 90.
     */
    private static GnssStatus satellites(float... cn0) {
        GnssStatus.Builder status = new GnssStatus.Builder();
        for (int i = 0; i < cn0.length; i++) {
            status.addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, cn0[i], 45, 90 * i, true,
                    true, true, false, 0, false, 0);
        }
        return status.build();
    }

    @Test
    public void gpsPassesOnFiveStrongSatellites() throws Exception {
        // Pins the application's target SDK at 29 before any screen is started.
        assertEquals(29, mApp.getApplicationInfo().targetSdkVersion);
        Activity gps = ItemRun.start(102).get();
        assertEquals(mApp.getString(R.string.str_gps_opensuccessed), text(gps, R.id.tv_gps_title));
        LocationManager lm = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);

        // Six satellites are counted, but only four of them are at 40 or above; 30 and 12 are
        // weak. Pass stays disabled even though the amount shows 6.
        shadowOf(lm).simulateGnssStatus(satellites(45, 42, 41, 40, 30, 12));
        ItemRun.idle();
        assertEquals("6", text(gps, R.id.tv_gps_amount));
        assertFalse(button(gps, R.id.buttom_button_1).isEnabled());

        // A fresh status replaces the old one. Here five satellites are all at 40 or above, with
        // 44 taking the place of 30 and 12.
        shadowOf(lm).simulateGnssStatus(satellites(45, 42, 41, 40, 44));
        ItemRun.idle();
        assertEquals("5", text(gps, R.id.tv_gps_amount));
        // The sixth bar, left over from the six-satellite status, must be hidden now that only
        // five satellites are reported. The fifth bar shows the new 44.
        ViewGroup bars = (ViewGroup) gps.findViewById(R.id.snrList);
        assertEquals("44", ((TextView) bars.getChildAt(4).findViewById(R.id.snr)).getText().toString());
        assertEquals(View.INVISIBLE, bars.getChildAt(5).getVisibility());
        assertEquals("ok", click(gps, R.id.buttom_button_1, 102));
    }

    @Test
    public void gpsTimerStopsOnceTheScreenIsDestroyed() throws Exception {
        ActivityController<Activity> screen = ItemRun.start(102);
        // mUpdateTime is the screen's private timer thread. The join is capped at 3 s, so a thread
        // that keeps running fails the assert instead of hanging the test.
        Thread timer = ReflectionHelpers.getField(screen.get(), "mUpdateTime");
        screen.pause().stop().destroy();
        timer.join(3000);
        assertFalse(timer.isAlive());
    }

    /**
     * Builds networks named net0, net1, … with the given levels. A BSSID is "00:11:22:33:44:0"
     * plus the index, so only indexes 0 to 9 keep a two-digit last byte. For example,
     * networks(-80, -70) gives net0 at -80 and net1 at -70.
     */
    private static List<ScanResult> networks(int... levels) {
        List<ScanResult> list = new ArrayList<ScanResult>();
        for (int i = 0; i < levels.length; i++) {
            ScanResult net = new ScanResult();
            net.SSID = "net" + i;
            net.BSSID = "00:11:22:33:44:0" + i;
            net.level = levels[i];
            list.add(net);
        }
        return list;
    }

    @Test
    public void wifiPassesOnFiveNetworksWithOneStrong() throws Exception {
        WifiManager wifi = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
        // The scan results are set before the screen starts, so the first scan it reads already
        // has them. Five networks, of which net2 at -60 is the strongest.
        shadowOf(wifi).setScanResults(networks(-80, -70, -60, -85, -90));
        Activity screen = ItemRun.start(109).get();
        assertTrue(text(screen, R.id.tv_wifi_address).contains(HostWiring.WIFI_MAC));
        assertTrue(text(screen, R.id.tv_wifilist).contains("net2"));
        assertEquals("ok", click(screen, R.id.buttom_button_1, 109));
    }

    @Test
    public void wifiFourNetworksLeaveOnlyFail() throws Exception {
        WifiManager wifi = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
        // Four networks are too few even though all are strong, so only Fail can close the screen.
        shadowOf(wifi).setScanResults(networks(-40, -50, -60, -70));
        Activity screen = ItemRun.start(109).get();
        assertFalse(button(screen, R.id.buttom_button_1).isEnabled());
        assertEquals("faile", click(screen, R.id.buttom_button_2, 109));
    }

    @Test
    public void bluetoothPassesWhenADeviceNameIsSeen() throws Exception {
        Activity screen = ItemRun.start(110).get();
        // The screen shows the adapter address in lower case, so the check lower-cases
        // HostWiring.BT_ADDRESS.
        assertTrue(text(screen, R.id.tv_address).contains(HostWiring.BT_ADDRESS.toLowerCase()));
        assertFalse(button(screen, R.id.buttom_button_1).isEnabled());
        // One name-changed broadcast carrying a device name is enough to list the device and
        // enable Pass.
        mApp.sendBroadcast(new Intent(BluetoothDevice.ACTION_NAME_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_NAME, "Headset 7"));
        ItemRun.idle();
        assertTrue(text(screen, R.id.tv_bluetoothlist).contains("Headset 7"));
        assertEquals("ok", click(screen, R.id.buttom_button_1, 110));
    }

    @Test
    public void bluetoothComesBackOnWhenTheScreenResumes() throws Exception {
        ActivityController<Activity> screen = ItemRun.start(110);
        // Pausing turns the adapter off; resuming must turn it back on.
        screen.pause();
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        screen.resume();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void bluetoothPausedBeforeItsAddressIsKnownStopsListening() throws Exception {
        // With no address, the screen is paused before it learns one. No receiver for ACTION_FOUND
        // may be left registered afterwards.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress(null);
        ActivityController<Activity> screen = ItemRun.start(110);
        screen.pause();
        assertTrue(shadowOf(mApp).getReceiversForIntent(
                new Intent(BluetoothDevice.ACTION_FOUND)).isEmpty());
    }

    @Test
    public void simCardPassesWithACardAndFailsWithout() throws Exception {
        TelephonyManager tm = (TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE);
        // Slot 0 reports a ready card, so Pass is enabled as soon as the screen opens.
        shadowOf(tm).setSimState(0, TelephonyManager.SIM_STATE_READY);
        Activity screen = ItemRun.start(122).get();
        assertTrue(button(screen, R.id.buttom_button_1).isEnabled());
        assertEquals("ok", click(screen, R.id.buttom_button_1, 122));

        // Same application and item, but a new screen started after the card is gone. Pass is
        // disabled and the bottom hint is shown.
        shadowOf(tm).setSimState(0, TelephonyManager.SIM_STATE_ABSENT);
        screen = ItemRun.start(122).get();
        assertFalse(button(screen, R.id.buttom_button_1).isEnabled());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.button_bottom_hint).getVisibility());
        assertEquals("faile", click(screen, R.id.buttom_button_2, 122));
    }

    @Test
    public void phonePassesWithSignalAndFailsWithoutCard() throws Exception {
        TelephonyManager tm = (TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimState(0, TelephonyManager.SIM_STATE_READY);
        // One LTE cell with RSRP -90, which the screen must show as "-90 dBm" in its tips.
        shadowOf(tm).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(
                List.of(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-90).build())).build());
        Activity screen = ItemRun.start(112).get();
        assertTrue(text(screen, R.id.tips).contains("-90 dBm"));
        assertEquals("ok", click(screen, R.id.buttom_button_1, 112));

        shadowOf(tm).setSimState(0, TelephonyManager.SIM_STATE_ABSENT);
        screen = ItemRun.start(112).get();
        assertFalse(button(screen, R.id.buttom_button_1).isEnabled());
        assertEquals("faile", click(screen, R.id.buttom_button_2, 112));
    }

    private void plugHeadset(int state) {
        // Sticky, so a screen that registers later still receives the last state. Here 1 means
        // plugged and 0 unplugged.
        mApp.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
    }

    /** Waits for the FM search thread to finish its seeks and report on the main looper. */
    private static void awaitSearch(Activity fm) throws InterruptedException {
        String finished = fm.getString(R.string.fm_search_finished);
        // Up to 500 rounds of 10 ms, about 5 s of real time. Each round idles the main looper so
        // messages posted by the search thread are handled. The assert after the loop fails if the
        // finished hint never appears.
        for (int i = 0; i < 500 && !finished.equals(text(fm, R.id.search_hint)); i++) {
            Thread.sleep(10);
            ItemRun.idle();
        }
        assertEquals(finished, text(fm, R.id.search_hint));
    }

    /** Starts a band search and waits for its thread to end; its messages stay queued. */
    private static void searchThreadOnly(Activity fm) throws InterruptedException {
        // The thread field is compared by identity. Only single main-looper tasks run until the
        // click has put a new thread there, then that thread is joined. Its posted results stay
        // queued because nothing else is idled.
        Object before = ReflectionHelpers.getField(fm, "mSearchChannelThread");
        button(fm, R.id.bt_search).performClick();
        while (ReflectionHelpers.getField(fm, "mSearchChannelThread") == before) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        ((Thread) ReflectionHelpers.getField(fm, "mSearchChannelThread")).join();
    }

    /** Searches twice, a new station on the air the second time; the list is laid out in between. */
    private static void searchAgainWithANewStation(Activity fm) throws InterruptedException {
        button(fm, R.id.bt_search).performClick();
        awaitSearch(fm);
        // A fourth station appears between the two searches, so the second search returns one more
        // than the first.
        HostWiring.fmRadio.addStation(101.0f, 20);
        searchThreadOnly(fm);
        ListView list = (ListView) fm.findViewById(R.id.channel_list);
        // Lays the list out while the second search's results are still queued, before awaitSearch
        // delivers them.
        ReflectionHelpers.callInstanceMethod(list, "layoutChildren"); // a UI layout pass meanwhile
        awaitSearch(fm);
    }

    @Test
    public void fmRadioPassesWithHeadsetAndFindsTheStations() throws Exception {
        // Three stations with RSSI 40, 35 and 50.
        HostWiring.fmRadio.addStation(87.8f, 40);
        HostWiring.fmRadio.addStation(97.1f, 35);
        HostWiring.fmRadio.addStation(106.2f, 50);
        plugHeadset(1);
        Activity fm = ItemRun.start(123).get();
        // 6.1 s of simulated time on the main looper lets the screen power up and play. It then
        // shows RSSI 50, the highest of the three values.
        ItemRun.idleFor(6100);
        assertEquals("RSSI: 50", text(fm, R.id.rssi));
        assertTrue(HostWiring.fmRadio.audioOn);

        button(fm, R.id.bt_search).performClick();
        awaitSearch(fm);
        // Every station put on the air is found and listed.
        assertEquals(3, ((ListView) fm.findViewById(R.id.channel_list)).getAdapter().getCount());
        assertEquals("ok", click(fm, R.id.buttom_button_1, 123));
    }

    @Test
    public void fmRadioPowersUpAgainWhenTheHeadsetIsPluggedBackIn() throws Exception {
        HostWiring.fmRadio.addStation(97.1f, 35);
        plugHeadset(1);
        ItemRun.start(123);
        // Unplugging the headset powers the radio down; plugging it back must power it up again.
        plugHeadset(0);
        ItemRun.idle();
        assertFalse(HostWiring.fmRadio.poweredUp);
        plugHeadset(1);
        ItemRun.idle();
        assertTrue(HostWiring.fmRadio.poweredUp);
    }

    @Test
    public void fmRadioSecondSearchChangesTheListOnlyOnTheUiThread() throws Exception {
        HostWiring.fmRadio.addStation(87.8f, 40);
        HostWiring.fmRadio.addStation(106.2f, 50);
        plugHeadset(1);
        Activity fm = ItemRun.start(123).get();
        ItemRun.idleFor(6100);
        searchAgainWithANewStation(fm);
        assertEquals(3, ((ListView) fm.findViewById(R.id.channel_list)).getAdapter().getCount());
    }

    @Test
    public void fmRadioWithoutHeadsetLeavesOnlyFail() throws Exception {
        HostWiring.fmRadio.addStation(97.1f, 35);
        plugHeadset(0);
        Activity fm = ItemRun.start(123).get();
        // Even after 7 s the radio never powers up without a headset, and Pass stays disabled.
        ItemRun.idleFor(7000);
        assertFalse(HostWiring.fmRadio.poweredUp);
        assertFalse(button(fm, R.id.buttom_button_1).isEnabled());
        assertEquals("faile", click(fm, R.id.buttom_button_2, 123));
    }

    @Test
    public void fmShortAntennaPassesUnpluggedAndNotPlugged() throws Exception {
        // Item 168 is run with no headset broadcast, and must pass that way.
        HostWiring.fmRadio.addStation(87.8f, 30);
        Activity fm = ItemRun.start(168).get();
        ItemRun.idleFor(6100);
        // Checks the value aservice recorded under ioctl key 2.
        assertEquals(Integer.valueOf(1), HostWiring.aservice.ioctl.get(2));
        // Reads RSSI 0 even though a station is on the air at 30.
        assertEquals("RSSI: 0", text(fm, R.id.rssi));
        assertEquals("ok", click(fm, R.id.buttom_button_1, 168));

        // The sticky plug broadcast stays, so the second screen starts with the headset plugged.
        // Pass stays disabled.
        plugHeadset(1);
        fm = ItemRun.start(168).get();
        ItemRun.idleFor(7000);
        assertFalse(button(fm, R.id.buttom_button_1).isEnabled());
        assertEquals("faile", click(fm, R.id.buttom_button_2, 168));
    }

    @Test
    public void fmShortAntennaPowersUpAgainAfterTheHeadsetIsRemoved() throws Exception {
        HostWiring.fmRadio.addStation(87.8f, 30);
        ItemRun.start(168);
        plugHeadset(1);
        ItemRun.idle();
        // The headset rule of item 168 is the reverse of item 123: plugging powers the radio down
        // and unplugging powers it up.
        assertFalse(HostWiring.fmRadio.poweredUp);
        plugHeadset(0);
        ItemRun.idle();
        assertTrue(HostWiring.fmRadio.poweredUp);
    }

    @Test
    public void fmShortAntennaSecondSearchChangesTheListOnlyOnTheUiThread() throws Exception {
        HostWiring.fmRadio.addStation(87.8f, 30);
        HostWiring.fmRadio.addStation(97.1f, 35);
        Activity fm = ItemRun.start(168).get();
        ItemRun.idleFor(6100);
        searchAgainWithANewStation(fm);
        assertEquals(3, ((ListView) fm.findViewById(R.id.channel_list)).getAdapter().getCount());
    }

    @Test
    public void fmShortAntennaHeadsetPluggedAsTheSearchEndsClearsTheList() throws Exception {
        AtomicInteger seeks = new AtomicInteger();
        // Each seek is counted and held for 300 ms of real time. This leaves the test room to plug
        // the headset between the last seek and the end of the search. The interrupt flag is
        // restored if the sleep is cut short.
        FmRadioStandIn slowChip = new FmRadioStandIn() {
            @Override
            public float agSeekStation(float frequency, boolean isUp) {
                seeks.incrementAndGet();
                try {
                    Thread.sleep(300); // a seek takes a while on the chip
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return super.agSeekStation(frequency, isUp);
            }
        };
        slowChip.addStation(97.1f, 35);
        // Binding the FM action in HostWiring.FM_PACKAGE now returns slowChip for this test.
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(HostWiring.FM_ACTION).setPackage(HostWiring.FM_PACKAGE),
                new ComponentName(HostWiring.FM_PACKAGE, HostWiring.FM_PACKAGE + ".FmService"), slowChip);
        Activity fm = ItemRun.start(168).get();
        ItemRun.idleFor(6100);
        button(fm, R.id.bt_search).performClick();
        ItemRun.idle();
        // Busy-waits on the seek counter rather than the looper. The search's results are not
        // delivered before the headset broadcast below.
        while (seeks.get() < 2) { // the second seek finds the station again and ends the search
            Thread.sleep(10);
        }
        plugHeadset(1);
        ItemRun.idle();
        // The headset plug that arrives as the search ends leaves the list empty and the search
        // hint blank.
        assertEquals(0, ((ListView) fm.findViewById(R.id.channel_list)).getAdapter().getCount());
        assertEquals("", text(fm, R.id.search_hint));
    }

    @Test
    public void fmTestActivityEmbedsTheFmAppScreenAndOnlyFails() throws Exception {
        // Starts FMTestActivity by class rather than by item id.
        Activity fm = ItemRun.start(new Intent(mApp, FMTestActivity.class)).get();
        ViewGroup host = (ViewGroup) fm.findViewById(R.id.mtk_fm);
        assertEquals(1, host.getChildCount());
        // Looked up inside the child, since the FM app's window has ids of its own.
        View fmAppScreen = host.getChildAt(0); // the FM app's window, a root namespace of its own
        assertEquals("FM 87.5 MHz", ((TextView) fmAppScreen.findViewById(android.R.id.text1)).getText());
        // Pass is never enabled here; Fail finishes the activity.
        assertFalse(button(fm, R.id.buttom_button_1).isEnabled());
        button(fm, R.id.buttom_button_2).performClick();
        assertTrue(fm.isFinishing());
    }

    @Test
    public void nfcPassesOnATagAndShowsNoAdapter() throws Exception {
        // Both the NFC hardware flag and the system feature are set before the screen starts, so
        // it finds an adapter.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        Activity nfc = ItemRun.start(126).get();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(nfc);
        // A mock tag with three id bytes and no technologies. The tips line must end with that id
        // written in hex.
        shadowOf(adapter).dispatchTagDiscovered(Tag.createMockTag(new byte[] {0x04, (byte) 0xa2, 0x1f},
                new int[0], new Bundle[0], 0));
        ItemRun.idle();
        assertTrue(text(nfc, R.id.tips).endsWith("04A21F"));
        assertEquals("ok", click(nfc, R.id.buttom_button_1, 126));

        // Without the hardware, a new screen shows nfc_not_found and only Fail closes it.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        nfc = ItemRun.start(126).get();
        assertEquals(nfc.getString(R.string.nfc_not_found), text(nfc, R.id.tips));
        assertEquals("faile", click(nfc, R.id.buttom_button_2, 126));
    }

    @Test
    public void nfcSimulationOnlyLeavesByBack() throws Exception {
        Activity nfc = ItemRun.start(155).get();
        // Back is the only way out, and it leaves the item at "normal".
        nfc.onBackPressed();
        assertEquals("normal", ItemRun.result(nfc, 155));
    }

    private void intercom(String action, String key, int value) {
        // Every intercom action shares this prefix, and the main looper is idled so the screen
        // handles the broadcast before the next assert.
        mApp.sendBroadcast(new Intent("agui.intercom.intent.action." + action).putExtra(key, value));
        ItemRun.idle();
    }

    @Test
    public void intercomPassesAfterStartSendAndReceive() throws Exception {
        Activity icom = ItemRun.start(163).get();
        // The channel info is colon-separated, and the screen shows its third field, 409.7500,
        // after "Freq:".
        mApp.sendBroadcast(new Intent("agui.intercom.intent.action.START_COMPLETE")
                .putExtra("mcuversion", "M1.2").putExtra("dmrversion", "D3.4")
                .putExtra("channelinfo", "0:5:409.7500"));
        ItemRun.idle();
        assertTrue(text(icom, R.id.dmr_version).endsWith("D3.4"));
        assertTrue(text(icom, R.id.channel_info).endsWith("Freq:409.7500"));
        // A call state of 1 alone leaves Pass disabled; the play state change below is needed too.
        intercom("CALL_STATE_CHANGED", "callstate", 1);
        assertFalse(button(icom, R.id.buttom_button_1).isEnabled());
        intercom("PLAY_STATE_CHANGED", "playstate", 1);
        assertEquals("ok", click(icom, R.id.buttom_button_1, 163));
    }

    @Test
    public void intercomStartTimeoutLeavesTheScreen() throws Exception {
        Activity icom = ItemRun.start(163).get();
        // The key and value are ignored; the timeout alone closes the screen with "normal".
        intercom("START_TIMEOUT", "unused", 0);
        assertEquals("normal", ItemRun.result(icom, 163));
    }

    /** Runs the IR screen's worker looper and the main looper until the screen shows a result. */
    private static void runIr(Activity ir) throws InterruptedException {
        // Up to 300 rounds, each advancing the main looper 100 ms and sleeping 10 ms of real time
        // for the worker looper. The loop stops as soon as the result text is non-empty.
        for (int i = 0; i < 300 && text(ir, R.id.ir_test_result_id).isEmpty(); i++) {
            ItemRun.idleFor(100);
            Thread.sleep(10);
        }
        ItemRun.idle();
    }

    @Test
    public void irRemotePassesOnATransmit() throws Exception {
        Activity ir = ItemRun.start(164).get();
        runIr(ir);
        // The transmit used a 38000 Hz carrier.
        assertEquals(38000, HostWiring.consumerIr.lastCarrierFrequency);
        assertEquals("ok", click(ir, R.id.buttom_button_1, 164));
    }

    @Test
    public void irRemoteFailsWithoutIrService() throws Exception {
        // With no consumer IR service, the screen's result text ends with the fail string and Pass
        // stays disabled.
        ShadowServiceManager.setServiceAvailability(Context.CONSUMER_IR_SERVICE, false);
        Activity ir = ItemRun.start(164).get();
        runIr(ir);
        assertTrue(text(ir, R.id.ir_test_result_id).endsWith(ir.getString(R.string.fail)));
        assertFalse(button(ir, R.id.buttom_button_1).isEnabled());
        assertEquals("faile", click(ir, R.id.buttom_button_2, 164));
    }
}
