/*
 * Drives the sensor factory test screens with events sent through Robolectric's sensor manager
 * shadow, broadcasts and files under dev/. It checks when Pass becomes enabled and what result
 * each screen hands back. Sensors are added before a screen starts so it finds them at open. Each
 * event or broadcast helper idles the main looper so the screen's handlers run before the next
 * assert. finish presses Pass when it is enabled and Fail otherwise, so a test that expects "ok"
 * also proves Pass was enabled. The gas test also runs the screen's own poll looper.
 */
package com.lorrenia.LorreniaFactoryTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SensorScreensTest {
    private Context app;
    /** A relative node (dev/...) made in the working directory for one test. */
    private File node;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The same application as app, given to HostWiring before any screen starts.
        HostWiring.install(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        HostWiring.uninstall();
        if (node != null) {
            node.delete();
        }
    }

    private void makeNode(String path) throws Exception {
        node = new File(path);
        // The parents are made first, because createNewFile throws if the directory does not
        // exist.
        node.getParentFile().mkdirs();
        node.createNewFile();
    }

    private SensorManager sensors() {
        return (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    }

    private Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        // Registered before the screen starts, so the screen sees it when it looks up sensors.
        shadowOf(sensors()).addSensor(sensor);
        return sensor;
    }

    private void send(Sensor sensor, float... values) {
        // Every listener registered for the sensor gets the event, and the main looper is idled
        // after it.
        shadowOf(sensors()).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
        ItemRun.idle();
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent("lorrenia.intent.action." + action));
        ItemRun.idle();
    }

    private static boolean passEnabled(Activity screen) {
        return screen.findViewById(R.id.buttom_button_1).isEnabled();
    }

    /** Presses Pass if it is enabled, otherwise Fail, and gives the result handed back. */
    private static String finish(Activity screen, int id) {
        Button pass = (Button) screen.findViewById(R.id.buttom_button_1);
        (pass.isEnabled() ? pass : screen.findViewById(R.id.buttom_button_2)).performClick();
        return ItemRun.result(screen, id);
    }

    @Test
    public void gravityPassesOnceTiltedEachWay() throws Exception {
        Sensor accel = addSensor(Sensor.TYPE_ACCELEROMETER);
        Activity screen = ItemRun.start(115).get();
        // Three of the four tilts: +y, -x and -y. Pass stays disabled until the +x tilt.
        send(accel, 0f, 9.8f, 0f);
        send(accel, -9.8f, 0f, 0f);
        send(accel, 0f, -9.8f, 0f);
        assertFalse(passEnabled(screen));
        send(accel, 9.8f, 0f, 0f);
        assertEquals("ok", finish(screen, 115));
    }

    @Test
    public void gravityLyingFlatIsNotATiltUp() throws Exception {
        Sensor accel = addSensor(Sensor.TYPE_ACCELEROMETER);
        Activity screen = ItemRun.start(115).get();
        send(accel, -9.8f, 0f, 0f);
        send(accel, 0f, -9.8f, 0f);
        send(accel, 9.8f, 0f, 0f);
        // The first three tilts are -x, -y and +x. A reading flat on z is not the missing +y tilt,
        // so Pass stays off.
        send(accel, 0f, 0f, 9.8f);
        assertFalse(passEnabled(screen));
    }

    /** Types text into the PCBA threshold box and presses Done. */
    private static void typeThreshold(Activity screen, String text) {
        EditText threshold = (EditText) screen.findViewById(R.id.g_et_id);
        threshold.setText(text);
        threshold.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void gravityPcbaKeepsItsThresholdOnAKeypadSymbol() throws Exception {
        Sensor accel = addSensor(Sensor.TYPE_ACCELEROMETER);
        // Item 115 opened for the pcba set, whose screen has the threshold box.
        Activity screen = ItemRun.start(ItemRun.intentFor(115, "new.test.from.pcba")).get();
        // "*" is not a number; the screen keeps its threshold and still passes on a 3 m/s² change
        // on x.
        typeThreshold(screen, "*");
        send(accel, 0f, 0f, 9.8f);
        send(accel, 3f, 0f, 9.8f);
        assertTrue(passEnabled(screen));
    }

    @Test
    public void gravityCalibrationPassesOnTheCalibrationAppsOk() throws Exception {
        Activity screen = ItemRun.start(133).get();
        // No sensor events are needed; Pass waits only for the calibration broadcast.
        assertFalse(passEnabled(screen));
        broadcast("gsensor_calibrate_ok");
        assertEquals("ok", finish(screen, 133));
    }

    @Test
    public void gyroscopeCalibrationPassesOnTheCalibrationAppsOk() throws Exception {
        Activity screen = ItemRun.start(144).get();
        assertFalse(passEnabled(screen));
        broadcast("gyroscope_calibrate_ok");
        assertEquals("ok", finish(screen, 144));
    }

    @Test
    public void alspsPassesAfterCalibrationAndFourProximityReadings() throws Exception {
        Sensor proximity = addSensor(Sensor.TYPE_PROXIMITY);
        Activity screen = ItemRun.start(125).get();
        broadcast("ALSPS_CALIBRATE_OK");
        for (int i = 0; i < 4; i++) {
            // Alternates 0, 5, 0, 5, so the reading changes four times after calibration.
            send(proximity, i % 2 == 0 ? 0f : 5f);
        }
        assertTrue(passEnabled(screen));
        // A retry broadcast disables Pass again, so finish presses Fail.
        broadcast("ALSPS_RETRY_CALIBRATE");
        assertEquals("faile", finish(screen, 125));
    }

    @Test
    public void lightPassesBelowAndAboveTheLimits() throws Exception {
        Sensor light = addSensor(Sensor.TYPE_LIGHT);
        Activity screen = ItemRun.start(117).get();
        // Half a second of main-looper time passes before any reading is sent.
        ItemRun.idleFor(500);
        send(light, 10f);
        // 10 alone leaves Pass disabled; a second reading of 200 enables it.
        assertFalse(passEnabled(screen));
        send(light, 200f);
        assertEquals("ok", finish(screen, 117));
    }

    @Test
    public void proximityPassesNearThenFar() throws Exception {
        Sensor proximity = addSensor(Sensor.TYPE_PROXIMITY);
        Activity screen = ItemRun.start(118).get();
        // Starting far does not count; only near followed by far enables Pass.
        send(proximity, 5f);
        send(proximity, 0f);
        assertFalse(passEnabled(screen));
        send(proximity, 5f);
        assertEquals("ok", finish(screen, 118));
    }

    @Test
    public void gyroscopePassesWhenEachAxisTurns() throws Exception {
        Sensor gyro = addSensor(Sensor.TYPE_GYROSCOPE);
        Activity screen = ItemRun.start(141).get();
        send(gyro, 2f, 0f, 0f);
        send(gyro, 0f, 2f, 0f);
        send(gyro, 0f, 0f, 2f);
        // A z reading of 2 leaves the drawing view's endZ at 200.
        assertEquals(200f, ((DrawView) screen.findViewById(R.id.root1)).endZ, 0f);
        assertEquals("ok", finish(screen, 141));
    }

    @Test
    public void gyroscopePcbaKeepsItsThresholdOnAKeypadSymbol() throws Exception {
        Sensor gyro = addSensor(Sensor.TYPE_GYROSCOPE);
        Activity screen = ItemRun.start(ItemRun.intentFor(141, "new.test.from.pcba")).get();
        // "#" is kept like "*" on the gravity screen, and a 0.5 change on x passes.
        typeThreshold(screen, "#");
        send(gyro, 0f, 0f, 0f);
        send(gyro, 0.5f, 0f, 0f);
        assertTrue(passEnabled(screen));
    }

    @Test
    public void compassPassesAfterAFullTurnAndHintsAtCalibration() throws Exception {
        // Creates the dev/msensor node before the compass screen starts.
        makeNode("dev/msensor");
        Sensor orientation = addSensor(Sensor.TYPE_ORIENTATION);
        Activity screen = ItemRun.start(128).get();
        CompassView pointer = (CompassView) screen.findViewById(R.id.pointer);
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        ItemRun.idleFor(1200);
        // Steps the azimuth by 10 degrees, wrapping past 360, and stops once Pass is enabled, at
        // most 40 steps. Each step advances 1 s of looper time and draws the pointer.
        for (int azimuth = 0; azimuth < 400 && !passEnabled(screen); azimuth += 10) {
            send(orientation, azimuth % 360, 0f, 0f);
            ItemRun.idleFor(1000);
            pointer.draw(canvas);
            ItemRun.idle();
        }
        // Low accuracy reported to the first listener must show the calibration hint.
        shadowOf(sensors()).getListeners().get(0).onAccuracyChanged(orientation,
                SensorManager.SENSOR_STATUS_ACCURACY_LOW);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.need_calibrate_text).getVisibility());
        assertEquals("ok", finish(screen, 128));
    }

    @Test
    public void airPressurePassesOnAReading() throws Exception {
        // Creates the dev/barometer node before the screen starts.
        makeNode("dev/barometer");
        Sensor barometer = addSensor(Sensor.TYPE_PRESSURE);
        Activity screen = ItemRun.start(135).get();
        send(barometer, 1000f);
        assertEquals("ok", finish(screen, 135));
    }

    @Test
    public void airPressureWithoutItsNodeFails() throws Exception {
        Sensor barometer = addSensor(Sensor.TYPE_PRESSURE);
        Activity screen = ItemRun.start(135).get();
        send(barometer, 1000f);
        // Without the node, one reading still leads to the hardware-not-available hint, and Pass
        // stays disabled.
        assertEquals(app.getString(R.string.device_error_hw_not_available),
                ((TextView) screen.findViewById(R.id.button_bottom_hint)).getText().toString());
        assertEquals("faile", finish(screen, 135));
    }

    @Test
    public void strictAirPressurePassesInTheWindowWithTheRange() throws Exception {
        makeNode("dev/barometer");
        Sensor barometer = addSensor(Sensor.TYPE_PRESSURE);
        Activity screen = ItemRun.start(174).get();
        send(barometer, 1000f);
        // Item 174 needs more than one reading. 1000 alone leaves Pass disabled, and a second
        // reading of 1010 passes.
        assertFalse(passEnabled(screen));
        send(barometer, 1010f);
        assertEquals("ok", finish(screen, 174));
    }

    @Test
    public void strictAirPressureFailsOutOfTheWindow() throws Exception {
        makeNode("dev/barometer");
        Sensor barometer = addSensor(Sensor.TYPE_PRESSURE);
        Activity screen = ItemRun.start(174).get();
        send(barometer, 1000f);
        // A jump from 1000 to 1070 fails the strict screen.
        send(barometer, 1070f);
        assertEquals("faile", finish(screen, 174));
    }

    @Test
    public void temperaturePassesOnAReading() throws Exception {
        // Creates the dev/hshcal001 node before the screen starts.
        makeNode("dev/hshcal001");
        Sensor thermometer = addSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
        Activity screen = ItemRun.start(138).get();
        send(thermometer, 25f);
        assertEquals("ok", finish(screen, 138));
    }

    @Test
    public void heartRatePassesInsideItsRange() throws Exception {
        Sensor heart = addSensor(Sensor.TYPE_HEART_RATE);
        Activity screen = ItemRun.start(162).get();
        send(heart, 120f);
        // 120 leaves Pass disabled; 72 then enables it.
        assertFalse(passEnabled(screen));
        send(heart, 72f);
        assertEquals("ok", finish(screen, 162));
    }

    @Test
    public void laserFocusOnlyLeavesByBack() throws Exception {
        Activity screen = ItemRun.start(140).get();
        // Back is the only way out, and it leaves the item at "normal".
        screen.onBackPressed();
        assertEquals("normal", ItemRun.result(screen, 140));
    }

    /** The gas screen after the given number of 2 s polls of the daemon with one reading. */
    private Activity gasRun(String reading, int polls) throws Exception {
        // The daemon reports the sensor as opened and returns this reading on every poll.
        HostWiring.aservice.gasSensorOpens = true;
        HostWiring.aservice.gasData = reading;
        Activity screen = ItemRun.start(161).get();
        // The screen's own poll thread (an earlier test's may still be registered), idled so the
        // sensor opens and its first poll is timed before the clock moves.
        Looper poller = ReflectionHelpers.getField(screen, "mServiceLooper");
        shadowOf(poller).idle();
        for (int i = 0; i < polls; i++) {
            // Each round advances the main clock one 2 s poll interval and runs the poll looper.
            // It then waits for aservice's callbacks before idling the main looper to show them.
            ItemRun.idleFor(2000);
            shadowOf(poller).idle();
            HostWiring.aservice.awaitCallbacks();
            ItemRun.idle();
        }
        return screen;
    }

    @Test
    public void gasPassesOnAReadingAboveZero() throws Exception {
        // One poll with a reading above zero is enough to enable Pass.
        assertEquals("ok", finish(gasRun("1.5,400", 1), 161));
    }

    @Test
    public void gasFailsAfterTwelveEmptyReadings() throws Exception {
        // Twelve polls that read 0 fail the screen, and the current reading line ends with the
        // fail string.
        Activity screen = gasRun("0,0", 12);
        assertTrue(((TextView) screen.findViewById(R.id.gas_current_id)).getText().toString()
                .endsWith(app.getString(R.string.fail)));
        assertEquals("faile", finish(screen, 161));
    }
}
