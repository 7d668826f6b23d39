/*
 * Robolectric tests that start each audio item screen by its item number through ItemRun, with
 * HostWiring installed before each test and removed after it. Helpers press bottom buttons and
 * read the result handed back for the item, send headset plug broadcasts, and run recording takes
 * whose level is set through the static ShadowMicRecorder.amplitude. Private fields are read by
 * reflection to check the meter's redraw callback and the media players. Time is advanced by
 * idling the main looper, except on the RTC screen, which runs on real time.
 */
package com.lorrenia.LorreniaFactoryTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Speaker, receiver, headset, microphones, vibrator, RTC ring and the 1 kHz aging tone. */
@RunWith(RobolectricTestRunner.class)
public class AudioScreensTest {
    /** About 89 dB: loud enough for every threshold. */
    private static final int LOUD = 30000;

    @Before
    public void setUp() {
        HostWiring.install(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        HostWiring.uninstall();
    }

    private static Button button(Activity a, int id) {
        return (Button) a.findViewById(id);
    }

    /** Presses a bottom button and returns the result handed back for the item. */
    private static String press(Activity a, int buttonId, int item) {
        // performClick runs the click listener even on a disabled button, so this assertion is the
        // only check that the screen allowed the press.
        assertTrue(button(a, buttonId).isEnabled());
        button(a, buttonId).performClick();
        return ItemRun.result(a, item);
    }

    private static void plug(Activity a, int state) {
        // The "state" extra is 1 for plugged and 0 for unplugged; idling delivers the broadcast to
        // the screen's receiver.
        a.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        ItemRun.idle();
    }

    /** One take at the given level: record, wait for the stop button, stop, let playback end. */
    private static void take(Activity a, int amplitude) {
        // A static field, so the level carries over into every later take until it is set again.
        ShadowMicRecorder.amplitude = amplitude;
        button(a, R.id.mic_bt_start).performClick();
        ItemRun.idleFor(1000);
        // The start button doubles as the stop button; it must be enabled again after 1000 ms of
        // looper time for the take to be stoppable.
        assertTrue(button(a, R.id.mic_bt_start).isEnabled());
        button(a, R.id.mic_bt_start).performClick();
        // Idling for the media duration lets playback of the take finish, so the screen has judged
        // the take when this returns.
        ItemRun.idleFor(HostWiring.MEDIA_DURATION_MS);
    }

    /** Whether the 100 ms meter redraw (mMeterRefresher on mTimerHandler) is still posted. */
    private static boolean meterLooping(Activity a) {
        // Looked up by field name, so renaming mTimerHandler or mMeterRefresher in the activities
        // breaks this at run time, not at compile time.
        Handler h = ReflectionHelpers.getField(a, "mTimerHandler");
        return h.hasCallbacks(ReflectionHelpers.getField(a, "mMeterRefresher"));
    }

    /** Storage that is not mounted: the take's file can't be created, so recording fails. */
    private static void unmountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(
                new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "unmounted").toPath());
    }

    /** Presses start on an item's microphone screen with storage unmounted: can it be pressed again? */
    private static boolean startEnabledAfterRecorderFailure(int item) throws Exception {
        Activity a = ItemRun.start(item).get();
        unmountStorage();
        button(a, R.id.mic_bt_start).performClick();
        // Idling lets the failed start run to completion before the button state is read.
        ItemRun.idle();
        return button(a, R.id.mic_bt_start).isEnabled();
    }

    /** Whether an item's meter still redraws after a take at a level that does not pass. */
    private static boolean meterLoopingAfterQuietTake(int item, int amplitude) throws Exception {
        Activity a = ItemRun.start(item).get();
        take(a, amplitude);
        return meterLooping(a);
    }

    @Test
    public void speakerLoopsClipThenPasses() throws Exception {
        Activity a = ItemRun.start(105).get();
        // The speaker item passes on Pass alone, without any further step.
        assertEquals("ok", press(a, R.id.buttom_button_1, 105));
    }

    @Test
    public void receiverPlaysInCallThenPasses() throws Exception {
        Activity a = ItemRun.start(108).get();
        // The receiver playback starts after a delay; 500 ms of looper time is enough for the
        // screen to switch the audio mode to MODE_IN_CALL.
        ItemRun.idleFor(500);
        assertEquals(AudioManager.MODE_IN_CALL, a.getSystemService(AudioManager.class).getMode());
        assertEquals("ok", press(a, R.id.buttom_button_1, 108));
    }

    @Test
    public void receiverLeftWithinHalfASecondPlaysNothing() throws Exception {
        ActivityController<Activity> screen = ItemRun.start(108);
        // Destroyed before the delay runs out; the mode still being MODE_NORMAL afterwards shows
        // the delayed start was dropped with the screen.
        screen.pause().stop().destroy();
        ItemRun.idleFor(500);
        assertEquals(AudioManager.MODE_NORMAL,
                screen.get().getSystemService(AudioManager.class).getMode());
    }

    @Test
    public void headsetRecordsPlaysBackAndTakesHookKey() throws Exception {
        Activity a = ItemRun.start(106).get();
        plug(a, 1);
        plug(a, 0);
        // Unplugging after a plug disables recording again, so the take below needs the second
        // plug.
        assertFalse(button(a, R.id.mic_bt_start).isEnabled());
        plug(a, 1);
        take(a, LOUD);
        // A passing take alone does not enable Pass; the hook key press is still required.
        assertFalse(button(a, R.id.buttom_button_1).isEnabled());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        ItemRun.idle();
        assertEquals("ok", press(a, R.id.buttom_button_1, 106));
    }

    @Test
    public void headsetPlaysTheTakeBackFromWhereItWasRecorded() throws Exception {
        String file = Environment.getExternalStorageDirectory().getPath() + "/test.mp3";
        // Media info is given only for the take's path, test.mp3 on external storage; any other
        // source gets null and cannot be played, so the pass shows playback used that file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(file))
                ? new ShadowMediaPlayer.MediaInfo(HostWiring.MEDIA_DURATION_MS, 0) : null);
        Activity a = ItemRun.start(106).get();
        plug(a, 1);
        take(a, LOUD);
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        ItemRun.idle();
        assertEquals("ok", press(a, R.id.buttom_button_1, 106));
    }

    @Test
    public void headsetTakeThatCannotBePlayedThenUnplugKeepsTheScreen() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> null); // the take can't be read back
        Activity a = ItemRun.start(106).get();
        plug(a, 1);
        take(a, LOUD);
        plug(a, 0);
        // After the unplug the start button shows the headset hint again, so the screen waits for
        // a new plug rather than closing.
        assertEquals(a.getString(R.string.HeadSet_tips), button(a, R.id.mic_bt_start).getText().toString());
    }

    @Test
    public void headsetRecorderFailureLetsTheTesterRetry() throws Exception {
        Activity a = ItemRun.start(106).get();
        plug(a, 1);
        unmountStorage();
        button(a, R.id.mic_bt_start).performClick();
        ItemRun.idle();
        assertTrue(button(a, R.id.mic_bt_start).isEnabled());
        // The meter's redraw is not left posted when the recorder could not start.
        assertFalse(meterLooping(a));
    }

    /** HeadSet reads the three-key property once: a sandbox of its own, set before it loads. */
    @Test
    @Config(instrumentedPackages = "variant.headset.three.keys")
    public void headsetHookBroadcastStillWaitsForTheVolumeKeys() throws Exception {
        ShadowSystemProperties.override("ro.test.headset.three.keys", "true");
        Activity a = ItemRun.start(106).get();
        plug(a, 1);
        take(a, LOUD);
        // With the three-key property set, the hook broadcast alone leaves Pass disabled; both
        // volume keys must follow.
        a.sendBroadcast(new Intent("com.lorrenia.headsethook.down"));
        ItemRun.idle();
        assertFalse(button(a, R.id.buttom_button_1).isEnabled());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        ItemRun.idle();
        assertEquals("ok", press(a, R.id.buttom_button_1, 106));
    }

    @Test
    public void microphoneSilentTakeIsDiscardedThenLoudOnePasses() throws Exception {
        Activity a = ItemRun.start(142).get();
        // Amplitude 0 gives a silent take, which is discarded without enabling Pass.
        take(a, 0);
        assertFalse(button(a, R.id.buttom_button_1).isEnabled());
        take(a, LOUD);
        assertEquals("ok", press(a, R.id.buttom_button_1, 142));
    }

    @Test
    public void singleMicrophoneSilentTakeFails() throws Exception {
        Activity a = ItemRun.start(107).get();
        take(a, 0);
        assertEquals(a.getString(R.string.mic_record_voice_hint),
                ((TextView) a.findViewById(R.id.button_bottom_hint)).getText().toString());
        // The fail button hands back "faile" for the item, as the screen sets it.
        assertEquals("faile", press(a, R.id.buttom_button_2, 107));
    }

    @Test
    public void microphoneDiscardedTakeStopsTheMeter() throws Exception {
        // The meter must stop once a take at amplitude 0 is thrown away.
        assertFalse(meterLoopingAfterQuietTake(107, 0));
    }

    @Test
    public void microphoneRecorderFailureLetsTheTesterRetry() throws Exception {
        assertTrue(startEnabledAfterRecorderFailure(107));
    }

    @Test
    public void secondMicrophoneLoudTakePasses() throws Exception {
        Activity a = ItemRun.start(143).get();
        take(a, LOUD);
        assertEquals("ok", press(a, R.id.buttom_button_1, 143));
    }

    @Test
    public void secondMicrophoneDiscardedTakeStopsTheMeter() throws Exception {
        assertFalse(meterLoopingAfterQuietTake(143, 0));
    }

    @Test
    public void secondMicrophoneRecorderFailureLetsTheTesterRetry() throws Exception {
        assertTrue(startEnabledAfterRecorderFailure(143));
    }

    @Test
    public void mainMicToReceiverNeedsItsLevelThenHeadsetPlayback() throws Exception {
        Activity a = ItemRun.start(156).get();
        take(a, 17000); // 84 dB, below the 85 dB limit: discarded
        assertEquals(a.getString(R.string.Mic_start), button(a, R.id.mic_bt_start).getText());
        take(a, LOUD);
        // After an accepted take the start button stays disabled until a headset is plugged in.
        assertFalse(button(a, R.id.mic_bt_start).isEnabled());
        plug(a, 1);
        // With the headset in, the same button plays the take back; idling for the media duration
        // lets playback end before Pass is pressed.
        button(a, R.id.mic_bt_start).performClick();
        ItemRun.idleFor(HostWiring.MEDIA_DURATION_MS);
        assertEquals("ok", press(a, R.id.buttom_button_1, 156));
    }

    @Test
    public void mainMicToReceiverQuietTakeStopsTheMeter() throws Exception {
        assertFalse(meterLoopingAfterQuietTake(156, 17000));
    }

    @Test
    public void mainMicToReceiverRecorderFailureLetsTheTesterRetry() throws Exception {
        assertTrue(startEnabledAfterRecorderFailure(156));
    }

    @Test
    public void mainMicToReceiverDestroyedLeavesNoHeadsetReceiver() throws Exception {
        ItemRun.start(156).pause().stop().destroy();
        // Checks the whole application, so any plug receiver left registered after destroy makes
        // this fail.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication())
                .hasReceiverForIntent(new Intent(Intent.ACTION_HEADSET_PLUG)));
    }

    @Test
    public void vibratorWrongRowFailsRightRowPasses() throws Exception {
        Activity a = ItemRun.start(111).get();
        ListView rows = (ListView) a.findViewById(R.id.vibrat_lv);
        Vibrator vibrator = (Vibrator) a.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        rows.performItemClick(null, 2, 2); // "no vibration" is never right
        assertFalse(button(a, R.id.buttom_button_1).isEnabled());
        // The third bottom button is pressed before the vibrator pattern is read, and the pattern
        // then tells which row is right.
        button(a, R.id.buttom_button_3).performClick();
        // Example: a pattern whose third entry is 2000 selects row 0; any other value selects row
        // 1.
        int right = shadowOf(vibrator).getPattern()[2] == 2000 ? 0 : 1; // interval or continuous
        rows.performItemClick(null, right, right);
        assertEquals("ok", press(a, R.id.buttom_button_1, 111));
    }

    @Test
    public void rtcCountsPastMidnightThenRings() throws Exception {
        Activity a = ItemRun.start(132).get();
        // The clock is a java.util.Timer on real time: keep the main looper running meanwhile.
        long end = System.currentTimeMillis() + 10000;
        // Up to 10 s of wall-clock time in 50 ms steps, idling the looper on each step so the
        // timer's posted updates run; the loop exits as soon as Pass becomes enabled.
        while (!button(a, R.id.buttom_button_1).isEnabled() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ItemRun.idle();
        }
        // Pass is enabled only once the displayed clock has rolled over to the first second after
        // midnight.
        assertEquals("2019/01/02 00:00:00",
                ((TextView) a.findViewById(R.id.rtc_text)).getText().toString());
        // The ring is checked on the screen's private player rather than through any view.
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(a, "mPlayer")).isPlaying());
        assertEquals("ok", press(a, R.id.buttom_button_1, 132));
    }

    @Test
    public void oneKToneFromAgingMenuOnSpeakerAndReceiver() throws Exception {
        Activity menu = Robolectric.buildActivity(AgingTestItem.class).setup().get();
        menu.findViewById(R.id.one_resource_test).performClick();
        // getNextStartedActivity returns the intent the aging menu fired, which is then started
        // through ItemRun like any item.
        Activity a = ItemRun.start(shadowOf(menu).getNextStartedActivity()).get();
        AudioManager audio = a.getSystemService(AudioManager.class);
        a.findViewById(R.id.onek_loudspeaker_test).performClick();
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(a, "mPlayer")).isPlaying());
        // The loudspeaker button leaves the audio mode normal, while the earpiece button below
        // switches it to MODE_IN_CALL.
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        a.findViewById(R.id.onek_earphone_test).performClick();
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(a, "mPlayer")).isPlaying());
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
    }

    @Test
    public void oneKToneReplaysOnTheSameButtonAfterReturning() throws Exception {
        ActivityController<LorreniaOneKAudioSourceTest> screen =
                Robolectric.buildActivity(LorreniaOneKAudioSourceTest.class).setup();
        Activity a = screen.get();
        a.findViewById(R.id.onek_loudspeaker_test).performClick();
        // A pause and resume in between; pressing the same button afterwards must start playback
        // again.
        screen.pause().resume();
        a.findViewById(R.id.onek_loudspeaker_test).performClick();
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(a, "mPlayer")).isPlaying());
    }
}
