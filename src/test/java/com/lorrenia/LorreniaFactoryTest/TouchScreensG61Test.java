/*
 * Runs the touch, key and touch pad screens as two G61 builds under Robolectric: test methods
 * named smt* run as an SMT build, and those named pad* run as a pad build. setUp reads the running
 * test's name, sets that build's ro.* properties, and only then installs HostWiring; tearDown
 * uninstalls it. Each test starts a screen, either by item number through ItemRun or directly with
 * PAD_ACTION, and drives it with the key broadcasts and pad strokes from TouchScreensTest. It then
 * reads the recorded "ok"/"faile" result or the intent handed to the next screen.
 */
package com.lorrenia.LorreniaFactoryTest;

import static com.lorrenia.LorreniaFactoryTest.TouchScreensTest.LARGE;
import static com.lorrenia.LorreniaFactoryTest.TouchScreensTest.assertOnlyTheManifestHearsShutdown;
import static com.lorrenia.LorreniaFactoryTest.TouchScreensTest.click;
import static com.lorrenia.LorreniaFactoryTest.TouchScreensTest.enabled;
import static com.lorrenia.LorreniaFactoryTest.TouchScreensTest.padStroke;
import static com.lorrenia.LorreniaFactoryTest.TouchScreensTest.sendKey;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The G61 builds: smt* tests run as a G61 SMT build (item 104 is G61KeyTestAct, 169 is
 * TouchPadSmtTest), pad* tests as a G61 pad build (the pad flow ends with AguiTPKeyTest).
 */
@RunWith(RobolectricTestRunner.class)
public class TouchScreensG61Test {
    /**
     * Activities built directly get this action, and the key test copies it onto the intent it
     * starts for the fingerprint screen.
     */
    private static final String PAD_ACTION = "agui.g61.pad.action";
    // ro.* properties that classes copy into static finals when they load (LorreniaFactoryTest,
    // LorreniaFactoryTestItem, KeyMap) keep one value per Robolectric sandbox. Each build gets
    // its own sandbox through a distinct @Config (an instrumentedPackages entry naming the build;
    // no such package exists), and setUp sets the build's properties, chosen by the test name's
    // prefix, before anything loads those classes there.
    private static final String SMT_BUILD = "build.g61.smt";
    private static final String PAD_BUILD = "build.g61.pad";

    @Rule
    public TestName name = new TestName();

    @Before
    public void setUp() {
        // Set for every test in this class, whichever build it runs as.
        org.robolectric.shadows.ShadowSystemProperties.override("ro.agui.g61.factory.test", "true");
        // Only the "pad" prefix is checked, so any other name, smt* included, gets the SMT
        // property.
        org.robolectric.shadows.ShadowSystemProperties.override(name.getMethodName().startsWith("pad")
                ? "ro.factory.test.for.pad" : "ro.agui_smt_support", "true");
        // Comes after both overrides, keeping the order that the comment above SMT_BUILD relies
        // on.
        HostWiring.install(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Pairs with install in setUp so the next test starts unwired.
        HostWiring.uninstall();
    }

    @Test
    @Config(instrumentedPackages = SMT_BUILD)
    public void smtKeyTestTicksOffEveryKey() throws Exception {
        // The keymap names two keys, which the test answers with VOLUME_UP and MENU; POWER is
        // still needed after them.
        org.robolectric.shadows.ShadowSystemProperties.override("ro.agui.keymap", "VOLUMEUP,RECENT");
        Activity activity = ItemRun.start(104).get();
        assertTrue(activity instanceof G61KeyTestAct);
        // CAMERA is not in the keymap, so the screen shows the key-exception toast with the key's
        // name.
        sendKey(KeyEvent.KEYCODE_CAMERA);
        assertEquals(activity.getString(R.string.key_exception_toast, "CAMERA"),
                ShadowToast.getTextOfLatestToast());
        sendKey(KeyEvent.KEYCODE_VOLUME_UP);
        sendKey(KeyEvent.KEYCODE_MENU);
        // Both keymap keys are in, but the pass button stays off until POWER arrives.
        assertFalse(enabled(activity, R.id.buttom_button_1));
        sendKey(KeyEvent.KEYCODE_POWER);
        assertEquals("ok", click(activity, R.id.buttom_button_1, 104));
        // A fresh run failed through the second button records "faile" for item 104.
        assertEquals("faile", click(ItemRun.start(104).get(), R.id.buttom_button_2, 104));

        // in the pad flow the last key hands on to the fingerprint test
        Activity pad = Robolectric.buildActivity(G61KeyTestAct.class, new Intent(PAD_ACTION)).setup().get();
        // The keymap override still holds in this test, so the same three keys complete the pad
        // flow.
        sendKey(KeyEvent.KEYCODE_VOLUME_UP);
        sendKey(KeyEvent.KEYCODE_MENU);
        sendKey(KeyEvent.KEYCODE_POWER);
        // Instead of recording a result, the key test starts the fingerprint screen with the same
        // action and finishes itself.
        Intent next = shadowOf(pad).getNextStartedActivity();
        assertEquals(PCBAFingerprintByEnroll.class.getName(), next.getComponent().getClassName());
        assertEquals(PAD_ACTION, next.getAction());
        assertTrue(pad.isFinishing());
    }

    @Test
    @Config(instrumentedPackages = SMT_BUILD, qualifiers = LARGE)
    public void smtTouchPadSlideDistance() throws Exception {
        Activity activity = ItemRun.start(169).get();
        assertTrue(activity instanceof TouchPadSmtTest);
        // Starting item 169 sets this global setting to 1.
        assertEquals(1, Settings.Global.getInt(activity.getContentResolver(), "touchpad_switch_value"));
        View pad = activity.findViewById(R.id.touch_pad_layout);
        // Hover moves at y 500 from x 100 to 800. The button stays off at x 700 (600 px travelled)
        // and comes on at 800 (700 px), so the distance needed is over 600 and at most 700 px.
        for (int x = 100; x <= 800; x += 100) { // 700 px in all
            // The down time is 1 and the event time is the x value, so the samples are spaced in
            // time.
            pad.onGenericMotionEvent(MotionEvent.obtain(1, x, MotionEvent.ACTION_HOVER_MOVE, x, 500, 0));
            assertEquals(x == 800, enabled(activity, R.id.buttom_button_1));
        }
        assertEquals("ok", click(activity, R.id.buttom_button_1, 169));
        assertEquals("faile", click(ItemRun.start(169).get(), R.id.buttom_button_2, 169));
    }

    @Test
    @Config(instrumentedPackages = SMT_BUILD, qualifiers = LARGE)
    public void smtTouchPadLetsGoOfTheShutdownReceiver() throws Exception {
        // Running the lifecycle through destroy means the screen must have unregistered its own
        // shutdown receiver.
        ItemRun.start(169).pause().stop().destroy();
        assertOnlyTheManifestHearsShutdown();
    }

    @Test
    @Config(instrumentedPackages = PAD_BUILD, qualifiers = LARGE)
    public void padTouchPadKeyTestEndsTheFlow() throws Exception {
        // Built directly with PAD_ACTION rather than through ItemRun, as the pad flow reaches it.
        Activity activity = Robolectric.buildActivity(AguiTPKeyTest.class, new Intent(PAD_ACTION))
                .setup().get();
        // Rows at y 100, 300, 480 and 650 are each swept from 100 to 1300 in 100 px scrolls.
        padStroke(activity, 100, 100, 1300, 100);
        padStroke(activity, 300, 100, 1300, 100);
        padStroke(activity, 480, 100, 1300, 100);
        // After the third row, line_3 is invisible and the screen is still open.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.line_3).getVisibility());
        assertFalse(activity.isFinishing());
        // The fourth row completes the flow: a success toast, then the screen finishes.
        padStroke(activity, 650, 100, 1300, 100);
        assertEquals(activity.getString(R.string.fingerprint_test_success),
                ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // a jump of 400 between two samples is a dead spot on the pad
        activity = Robolectric.buildActivity(AguiTPKeyTest.class, new Intent(PAD_ACTION)).setup().get();
        // With a step of 400, the samples fall at 100, 500 and 900, then UP at 1300. Each 400 px
        // gap fails the stroke: line_1 stays visible and the pad layout is disabled.
        padStroke(activity, 100, 100, 1300, 400);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.line_1).getVisibility());
        assertFalse(activity.findViewById(R.id.touch_pad_layout).isEnabled());
        // After the failure, the second button closes the screen.
        activity.findViewById(R.id.buttom_button_2).performClick();
        assertTrue(activity.isFinishing());
    }
}
