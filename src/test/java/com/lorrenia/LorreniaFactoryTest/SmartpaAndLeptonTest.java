/*
 * Tests the smart amplifier calibration screens (test item 154, the engineer-menu screen and the
 * boot-time screen), the FourierCalibrationJNI wrapper, and thermal camera item 167. The fake
 * daemon in HostWiring.aservice answers with the string in smartpaResult and counts calls in
 * smartpaCalibrations; setUp fixes the limit property the screens judge those values against. The
 * tests drive the fake clock and worker threads through await, and reach private fields
 * (mCallback, mPlayer, mDevice) by reflection to inject a late daemon answer or inspect the tone
 * player. The camera tests feed frames through SystemImageStandIn and read the preview bitmap.
 */
package com.lorrenia.LorreniaFactoryTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import com.teltato.AutoSmartpaCalibration;
import com.teltato.AutoSmartpaNvramData;
import com.teltato.FourierCalibrationJNI;
import com.lorrenia.server.IADaemonCallback;
import com.zentetor.flirone.sdk.SystemImageStandIn;
import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

/** Smart amplifier calibration (154 and the teltato screens) and the thermal camera (167). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmartpaAndLeptonTest {

    @Before
    public void setUp() {
        HostWiring.install(RuntimeEnvironment.getApplication());
        // Four limit numbers: with them "7.0,8.0" passes and "5.6,11" fails, while a single value
        // makes every boot run fail.
        ShadowSystemProperties.override("ro.agui.smartpa_limit", "5.6,10.4,5.6,10.4");
        HostWiring.aservice.smartpaCalibrates = true;
    }

    @After
    public void tearDown() {
        HostWiring.uninstall();
    }

    /** Lets the fake clock and the worker threads run until done holds (10 s real at most). */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Each round sleeps 20 ms of real time so worker threads can move, then advances the fake
        // clock by 100 ms; 500 rounds give 10 s real and 50 s fake before the final assert fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ItemRun.idleFor(100);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Explicit component plus FLAG_ACTIVITY_NEW_TASK, as an intent started from outside an
     * activity carries.
     */
    private static Intent external(Class<?> cls) {
        return new Intent().setComponent(new ComponentName(RuntimeEnvironment.getApplication(), cls))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    private static Activity calibrate154(String measured) throws Exception {
        HostWiring.aservice.smartpaResult = measured;
        // Waits until the result button is enabled again and reads OK, which marks the end of the
        // calibration run.
        Activity a = ItemRun.start(154).get();
        Button ok = a.findViewById(R.id.result_button);
        await(() -> ok.isEnabled() && ok.getText().toString().equals(a.getString(R.string.button_ok)));
        return a;
    }

    /** Waits until the screen's result button shows OK again, the calibration run done. */
    private static void awaitResult(Activity a) throws InterruptedException {
        Button ok = a.findViewById(R.id.result_button);
        await(() -> ok.isEnabled() && ok.getText().toString().equals(a.getString(R.string.button_ok)));
    }

    /**
     * Runs calibration again (pause and resume) with a daemon that answers late: the run must keep
     * waiting rather than take the previous run's values, then judge the late answer.
     */
    private static void secondRunAnsweredLate(ActivityController<? extends Activity> screen,
            String late) throws Exception {
        // null keeps the daemon silent, so the second run can only finish through the callback
        // injected below.
        HostWiring.aservice.smartpaResult = null;
        screen.pause().resume();
        // Pausing and resuming starts a second calibration; the count reaching 2 shows it has
        // asked the daemon.
        await(() -> HostWiring.aservice.smartpaCalibrations == 2);
        // A second of real time plus idling: had the run reused the first answer, the result
        // button would be enabled by now.
        Thread.sleep(1000);
        ItemRun.idle();
        assertFalse(screen.get().findViewById(R.id.result_button).isEnabled());
        ((IADaemonCallback) ReflectionHelpers.getField(screen.get(), "mCallback")).onResult(late);
        awaitResult(screen.get());
    }

    @Test
    public void item154PassesInsideTheLimitsAndMarksNvram() throws Exception {
        // 7.0 and 8.0 both lie inside the limits, so the hint turns green and NVRAM stores 1.
        Activity a = calibrate154("7.0,8.0");
        assertEquals(Color.GREEN, ((TextView) a.findViewById(R.id.smartpa_calib_hint)).getCurrentTextColor());
        assertEquals(1, AutoSmartpaNvramData.readValue());
        a.findViewById(R.id.buttom_button_1).performClick();
        assertEquals("ok", ItemRun.result(a, 154));
    }

    @Test
    public void item154FailsOutsideTheLimits() throws Exception {
        // 11 is above the 10.4 limit: the hint is red, pass stays disabled, NVRAM keeps 0, and
        // only the fail button ends the item, with "faile".
        Activity a = calibrate154("5.6,11");
        assertEquals(Color.RED, ((TextView) a.findViewById(R.id.smartpa_calib_hint)).getCurrentTextColor());
        assertFalse(a.findViewById(R.id.buttom_button_1).isEnabled());
        assertEquals(0, AutoSmartpaNvramData.readValue());
        a.findViewById(R.id.buttom_button_2).performClick();
        assertEquals("faile", ItemRun.result(a, 154));
    }

    @Test
    public void item154SecondRunJudgesItsOwnResult() throws Exception {
        HostWiring.aservice.smartpaResult = "5.6,11";
        ActivityController<Activity> screen = ItemRun.start(154);
        // The first run ends with failing values; the second is answered late with passing ones
        // and must enable pass.
        awaitResult(screen.get());
        secondRunAnsweredLate(screen, "7.0,8.0");
        assertTrue(screen.get().findViewById(R.id.buttom_button_1).isEnabled());
    }

    @Test
    public void item154LeftWithinTwoSecondsPlaysNoTone() throws Exception {
        ActivityController<Activity> screen = ItemRun.start(154);
        // Leaving at once and then advancing 2.5 s of fake clock must not create a player, so
        // mPlayer stays null.
        screen.pause().stop();
        ItemRun.idleFor(2500);
        assertNull(ReflectionHelpers.getField(screen.get(), "mPlayer"));
    }

    @Test
    public void engineerMenuCalibrationShowsGreenOrRed() throws Exception {
        // 7.2 lies within the limits and 4.0 below them; each value gets a fresh screen, which OK
        // closes.
        for (String measured : new String[] {"7.2,-1", "4.0,-1"}) {
            HostWiring.aservice.smartpaResult = measured;
            Activity a = Robolectric.buildActivity(com.teltato.SmartpaCalibActivity.class,
                    external(com.teltato.SmartpaCalibActivity.class)).setup().get();
            Button ok = a.findViewById(R.id.result_button);
            await(() -> ok.isEnabled() && ok.getText().toString().equals(a.getString(R.string.button_ok)));
            int colour = ((TextView) a.findViewById(R.id.smartpa_calib_hint)).getCurrentTextColor();
            assertEquals(measured.startsWith("7") ? Color.GREEN : Color.RED, colour);
            ok.performClick();
            assertTrue(a.isFinishing());
        }
    }

    @Test
    public void engineerMenuSecondRunJudgesItsOwnResult() throws Exception {
        HostWiring.aservice.smartpaResult = "4.0,-1";
        ActivityController<com.teltato.SmartpaCalibActivity> screen = Robolectric.buildActivity(
                com.teltato.SmartpaCalibActivity.class, external(com.teltato.SmartpaCalibActivity.class)).setup();
        awaitResult(screen.get());
        // The late passing answer must turn the hint green, even though the first run failed.
        secondRunAnsweredLate(screen, "7.2,-1");
        assertEquals(Color.GREEN,
                ((TextView) screen.get().findViewById(R.id.smartpa_calib_hint)).getCurrentTextColor());
    }

    @Test
    public void bootCalibrationRetriesFailsThenPassesOnceAndIsNotAskedAgain() throws Exception {
        // With failing values the boot screen runs six calibrations in all, then finishes and
        // leaves NVRAM at 0.
        HostWiring.aservice.smartpaResult = "3.0,8.0";
        Activity a = Robolectric.buildActivity(AutoSmartpaCalibration.class,
                external(AutoSmartpaCalibration.class)).setup().get();
        await(a::isFinishing);
        assertEquals(6, HostWiring.aservice.smartpaCalibrations);
        assertEquals(0, AutoSmartpaNvramData.readValue());

        HostWiring.aservice.smartpaResult = "6.0,7.0";
        Activity b = Robolectric.buildActivity(AutoSmartpaCalibration.class,
                external(AutoSmartpaCalibration.class)).setup().get();
        await(b::isFinishing);
        assertEquals(1, AutoSmartpaNvramData.readValue());
        // Once NVRAM holds 1, a new boot screen finishes straight away.
        assertTrue(Robolectric.buildActivity(AutoSmartpaCalibration.class,
                external(AutoSmartpaCalibration.class)).setup().get().isFinishing());
    }

    @Test
    public void bootCalibrationRetryJudgesItsOwnResult() throws Exception {
        HostWiring.aservice.smartpaResult = "3.0,8.0";
        Activity a = Robolectric.buildActivity(AutoSmartpaCalibration.class,
                external(AutoSmartpaCalibration.class)).setup().get();
        TextView hint = a.findViewById(R.id.smartpa_calib_hint);
        // "Retry : 1" in the hint marks the first retry; the daemon is then made to stay silent.
        await(() -> hint.getText().toString().endsWith("Retry : 1"));
        HostWiring.aservice.smartpaResult = null; // the daemon answers the retry late
        await(() -> HostWiring.aservice.smartpaCalibrations == 2);
        Thread.sleep(1000);
        ItemRun.idle();
        // After a second the hint still shows the first retry, so the retry has not taken the
        // failed first values.
        assertTrue(hint.getText().toString().endsWith("Retry : 1"));
        ((IADaemonCallback) ReflectionHelpers.getField(a, "mCallback")).onResult("6.0,7.0");
        await(a::isFinishing);
        assertEquals(1, AutoSmartpaNvramData.readValue());
    }

    @Test
    public void bootCalibrationWithOneLimitValueFailsAndFinishes() throws Exception {
        // One value instead of four: even "6.0,7.0" fails six times before the screen finishes.
        ShadowSystemProperties.override("ro.agui.smartpa_limit", "5.6");
        HostWiring.aservice.smartpaResult = "6.0,7.0";
        Activity a = Robolectric.buildActivity(AutoSmartpaCalibration.class,
                external(AutoSmartpaCalibration.class)).setup().get();
        // Six quick runs: no more clock than that, as a long idle spins on a looping tone.
        for (int i = 0; i < 100 && !a.isFinishing(); i++) {
            Thread.sleep(20);
            ItemRun.idleFor(100);
        }
        assertTrue(a.isFinishing());
        assertEquals(6, HostWiring.aservice.smartpaCalibrations);
    }

    @Test
    public void bootCalibrationResumedReleasesItsFirstTone() throws Exception {
        HostWiring.aservice.smartpaResult = "6.0,7.0";
        ActivityController<AutoSmartpaCalibration> screen = Robolectric.buildActivity(
                AutoSmartpaCalibration.class, external(AutoSmartpaCalibration.class)).setup();
        // Half a second of fake clock lets the first tone's player be created before the pause and
        // resume.
        ItemRun.idleFor(500);
        MediaPlayer first = ReflectionHelpers.getField(screen.get(), "mPlayer");
        screen.pause().resume();
        ItemRun.idleFor(500);
        // The first player must have been released (state END) once the screen resumes.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        await(screen.get()::isFinishing);
    }

    @Test
    public void fourierCalibrationReadsTheAmplifier() {
        HostWiring.aservice.smartpaResult = "6.5,-1";
        FourierCalibrationJNI fs = new FourierCalibrationJNI();
        float[] result = new float[2];
        // ForceCalibration returns 0; GetResult returns the first value and writes the second into
        // result[1].
        assertEquals(0, fs.ForceCalibration());
        assertEquals(6.5f, fs.GetResult(result), 0f);
        assertEquals(-1f, result[1], 0f);
    }

    /** A scene whose counts rise from 1000 (top left) to 5799, or fall when inverted. */
    private static short[] scene(boolean inverted) {
        // One count per pixel, row by row; the cast to short holds because the largest count is
        // 5799.
        short[] s = new short[SystemImageStandIn.WIDTH * SystemImageStandIn.HEIGHT];
        for (int i = 0; i < s.length; i++) {
            s[i] = (short) (1000 + (inverted ? s.length - 1 - i : i));
        }
        return s;
    }

    private static int topLeft(Activity a) {
        ImageView image = a.findViewById(R.id.lepton_previewImage);
        // Reads the preview bitmap's top-left pixel, where the scene has its lowest count, or its
        // highest when inverted.
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0);
    }

    @Test
    public void item167PassesAfterTwentyFramesAndCaptureFreezesTheImage() throws Exception {
        Activity a = ItemRun.start(167).get();
        await(() -> SystemImageStandIn.streaming);
        Button pass = a.findViewById(R.id.buttom_button_1);
        assertEquals(a.getString(R.string.lepton_state_connected),
                ((TextView) a.findViewById(R.id.lepton_device_state)).getText().toString());
        SystemImageStandIn.sendFrames(scene(false), 19);
        ItemRun.idle();
        // 19 frames leave pass disabled; the 20th enables it.
        assertFalse(pass.isEnabled());
        SystemImageStandIn.sendFrames(scene(false), 1);
        ItemRun.idle();
        assertTrue(pass.isEnabled());
        // The lowest count is drawn black.
        assertEquals(Color.BLACK, topLeft(a));

        // Frozen: the first frame after capture is kept (frames come one at a time, as on a phone).
        a.findViewById(R.id.lepton_capture_btn).performClick();
        // After capture come two inverted frames, then a normal one: the first inverted frame is
        // kept, so the top left is white.
        for (boolean inverted : new boolean[] {true, true, false}) {
            SystemImageStandIn.sendFrames(scene(inverted), 1);
            ItemRun.idle();
        }
        assertEquals(Color.WHITE, topLeft(a));
        pass.performClick();
        assertEquals("ok", ItemRun.result(a, 167));
    }

    @Test
    public void item167WithoutCameraStaysConnectingAndFails() throws Exception {
        // With no camera plugged in, the state text stays at connecting and pass stays disabled,
        // so fail is the only way out.
        SystemImageStandIn.plugged = false;
        Activity a = ItemRun.start(167).get();
        Thread.sleep(200);
        ItemRun.idle();
        assertEquals(a.getString(R.string.lepton_state_connecting),
                ((TextView) a.findViewById(R.id.lepton_device_state)).getText().toString());
        assertFalse(a.findViewById(R.id.buttom_button_1).isEnabled());
        a.findViewById(R.id.buttom_button_2).performClick();
        assertEquals("faile", ItemRun.result(a, 167));
    }

    @Test
    public void item167UnpacksTheCalibrationFilesOnAFreshInstall() throws Exception {
        File files = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // A zip with one entry; starting item 167 must unpack it into CameraFiles in the same
        // folder before start returns.
        File calibration = new File(files, "cf.zip"); // as the camera library copies it out
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(calibration))) {
            zip.putNextEntry(new ZipEntry("CameraFiles/lens.cal"));
            zip.write(1);
        }
        ItemRun.start(167);
        assertTrue(new File(files, "CameraFiles/lens.cal").isFile());
    }

    @Test
    public void item167KeepsPreviewingAfterAQuickPauseAndResume() throws Exception {
        ActivityController<Activity> screen = ItemRun.start(167);
        await(() -> SystemImageStandIn.streaming);
        // Holding the device's lock keeps the pause's stop pending until the screen has resumed.
        synchronized (ReflectionHelpers.getField(screen.get(), "mDevice")) {
            screen.pause().resume();
        }
        // Retries sending twenty frames until the call returns more than zero, then checks that
        // the frames reached the screen by pass being enabled.
        await(() -> SystemImageStandIn.sendFrames(scene(false), 20) > 0);
        ItemRun.idle();
        assertTrue(screen.get().findViewById(R.id.buttom_button_1).isEnabled());
    }
}
