/*
 * Runs the factory-test launcher and its set screens under five build flavours, each chosen by
 * overriding ro.* system properties, and checks the first screen each flavour opens and how its
 * set records and results behave. Each nested class is a separate Robolectric test class under the
 * Enclosed runner and supplies only its property pairs. Build's @Before applies those pairs,
 * installs HostWiring, rewrites the NVRAM data and sets one Settings.Global flag, and its @After
 * uninstalls HostWiring. Its helpers created() and finish() start the launcher and pass an item's
 * result on without opening the item screen.
 */
package com.lorrenia.LorreniaFactoryTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

/**
 * The launcher and runs on other builds. LorreniaFactoryTest and LorreniaFactoryTestItem copy
 * ro.* build properties into static finals when they load, once per Robolectric sandbox. Each
 * build below therefore gets a sandbox of its own: Robolectric keys sandboxes on the
 * instrumentation config, so a distinct (unused) instrumentedPackages name gives a fresh one, and
 * its @Before sets the properties before anything loads those classes.
 */
@RunWith(Enclosed.class)
public class BuildVariantsTest {
    /**
     * Prefix shared by the set intents' actions and the NVRAM keys: appending a set name such as
     * mmi1 or pcba gives both the action that opens that set and the key that readValue uses for
     * its stored run.
     */
    static final String SET = "new.test.from.";

    abstract static class Build {
        @Before
        public void setUp() {
            // properties() is read as name, value pairs, so an odd-length array would throw
            // ArrayIndexOutOfBoundsException on its last name.
            for (int i = 0; i < properties().length; i += 2) {
                ShadowSystemProperties.override(properties()[i], properties()[i + 1]);
            }
            // HostWiring is installed for every test and uninstalled in tearDown, so each test
            // begins with a new install.
            HostWiring.install(RuntimeEnvironment.getApplication());
            // NVRAM data is rewritten before every test, so the record values that Dfl's record()
            // writes in one test do not reach the next test in the same sandbox.
            NvramOperate.writeNewAllData();
            // Every flavour starts with this Settings.Global flag at 1 before any launcher or set
            // screen is created.
            global("agui.update.record.data.for.first", 1);
        }

        @After
        public void tearDown() {
            HostWiring.uninstall();
        }

        /**
         * Alternating property names and values, applied in setUp as ShadowSystemProperties
         * overrides.
         */
        abstract String[] properties();

        static void global(String name, int value) {
            Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), name, value);
        }

        /** Creates the launcher as the phone starts it; builds that leave it at once stop there. */
        static LorreniaFactoryTest created() {
            // Only create() runs, not start or resume, because the flavours tested with this
            // helper start another screen and finish inside onCreate; the caller reads that from
            // getNextStartedActivity and isFinishing.
            return Robolectric.buildActivity(LorreniaFactoryTest.class,
                    new Intent(Intent.ACTION_MAIN)).create().get();
        }

        /** The item's result handed on as the item screen does (its pass or fail button). */
        static Intent finish(Intent item, String result) {
            // Builds a LorreniaFactoryTestItem from the item intent's extras and action, as the
            // item screen does, and returns the intent that testfinish produces for the next step.
            // Chaining calls walks a whole run one result at a time.
            return new LorreniaFactoryTestItem(RuntimeEnvironment.getApplication(),
                    item.getExtras(), item.getAction()).testfinish(result);
        }
    }

    /**
     * DFL flavour: opening the later MMI sets depends on the record value, which the test rewrites
     * and announces by broadcast.
     */
    @Config(instrumentedPackages = "variant.dfl")
    @RunWith(RobolectricTestRunner.class)
    public static class Dfl extends Build {
        @Override
        String[] properties() {
            return new String[] {"ro.factory.test.for.dfl", "true"};
        }

        /**
         * Returns whether clicking the set button started an activity. ShadowToast.reset clears
         * earlier toasts so only this click's toast is checked. A null toastArg skips the toast
         * check; otherwise the toast must equal the finish-toast string formatted with it, for
         * example ",MMI2,MMI3" when MMI4 is refused.
         */
        private static boolean opens(Activity launcher, int id, String toastArg) {
            ShadowToast.reset();
            launcher.findViewById(id).performClick();
            Intent set = shadowOf(launcher).getNextStartedActivity();
            if (toastArg != null) {
                assertEquals(launcher.getString(R.string.mmi_test_finish_toast, toastArg),
                        ShadowToast.getTextOfLatestToast());
            }
            return set != null;
        }

        /** The aging app rewrites the flags and tells the launcher. */
        private static void record(String flags) {
            // Order matters: the flags are written before the broadcast, and ItemRun.idle lets the
            // launcher's receiver run before the next click.
            NvramOperate.writeRecordValue(flags);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent("agui.finish.update.record.data"));
            ItemRun.idle();
        }

        @Test
        public void laterSetsOpenOnlyAfterTheEarlierPassed() throws Exception {
            // Trace: with 2212202 even MMI2 stays closed, with an empty toast argument. 2212212
            // differs only in its sixth character and opens MMI2, while MMI3 and MMI4 refuse and
            // name the sets before them. 2211112 then opens both MMI3 and MMI4.
            Activity launcher = AppStart.launch();
            record("2212202");
            assertFalse(opens(launcher, R.id.mmi_test2, ""));
            record("2212212");
            assertTrue(opens(launcher, R.id.mmi_test2, null));
            assertFalse(opens(launcher, R.id.mmi_test3, ",MMI2"));
            assertFalse(opens(launcher, R.id.mmi_test4, ",MMI2,MMI3"));
            record("2211112");
            assertTrue(opens(launcher, R.id.mmi_test3, null));
            assertTrue(opens(launcher, R.id.mmi_test4, null));
        }

        @Test
        public void mmi1WholeTestClearsTheLaterSetsAndMmi4HasNone() throws Exception {
            // mmi2 and pcba both hold a stored run first, so the asserts show that mmi1's whole
            // test empties mmi2, leaves pcba unchanged and moves the record from 1211111 to
            // 1222222.
            NvramOperate.writeToNvram("134:1,time:5", SET + "mmi2");
            NvramOperate.writeToNvram("134:1,time:5", SET + "pcba");
            NvramOperate.writeRecordValue("1211111");
            SetScreensTest.open(NewItemTest.class, new Intent(SET + "mmi1"))
                    .findViewById(R.id.whole_test).performClick();
            assertEquals("", NvramOperate.readValue(SET + "mmi2"));
            assertEquals("134:1,time:5", NvramOperate.readValue(SET + "pcba"));
            assertEquals("1222222", NvramOperate.readRecordValue());

            // In this flavour MMI4's menu hides its whole-test button.
            NewItemTest mmi4 = SetScreensTest.open(NewItemTest.class, new Intent(SET + "mmi4"));
            assertEquals(View.GONE, mmi4.findViewById(R.id.whole_test).getVisibility());
            // untested items do not fail a DFL MMI4 record
            assertTrue(new LorreniaFactoryTestItem(mmi4, null, SET + "mmi4")
                    .isPassResult("134:1,100:2,time:5", false, SET + "mmi4"));
        }
    }

    /**
     * SMT flavour, with GPS and SD card support turned off, which gives the four-item auto block
     * named below.
     */
    @Config(instrumentedPackages = "variant.smt")
    @RunWith(RobolectricTestRunner.class)
    public static class Smt extends Build {
        @Override
        String[] properties() { // the auto block then is 134, 122, 110, 109
            return new String[] {"ro.agui_smt_support", "true", "ro.mtk_gps_support", "false",
                    "ro.sdcard_support", "false"};
        }

        @Test
        public void firstLaunchStartsTheWholePcbaRun() {
            // created() is enough: the launcher starts the whole pcba run at TestBarCode and
            // finishes inside onCreate, and it stores smt.first.go.auto.test as 1.
            LorreniaFactoryTest launcher = created();
            Intent first = shadowOf(launcher).getNextStartedActivity();
            assertEquals(TestBarCode.class.getName(), first.getComponent().getClassName());
            assertEquals(SET + "pcba", first.getAction());
            assertEquals("whole", first.getStringExtra("FactoryMode"));
            assertTrue(launcher.isFinishing());
            assertEquals(1, Settings.Global.getInt(launcher.getContentResolver(), "smt.first.go.auto.test", 0));
        }

        @Test
        public void autoResultsShowThenTheRunGoesOn() throws Exception {
            // gotoActivity(-1, "whole") yields the first intent of the whole pcba run. Each
            // finish() records one result and returns the intent for the next step. With the block
            // 134, 122, 110, 109, only 122 gets faile.
            Intent next = new LorreniaFactoryTestItem(RuntimeEnvironment.getApplication(), null,
                    SET + "pcba").gotoActivity(-1, "whole");
            String[] results = {"ok", "faile", "ok", "ok"};
            for (String result : results) {
                next = finish(next, result);
            }
            // The intent left after the fourth result opens the auto-result screen, which lists
            // the SIM card failure first.
            AutoTestItemResultActivity screen = ItemRun.<AutoTestItemResultActivity>start(next).get();
            String shown = ((TextView) screen.findViewById(R.id.reuslt_tv_id)).getText().toString();
            assertTrue(shown, shown.startsWith(screen.getString(R.string.sim_card) + ":"
                    + screen.getString(R.string.str_failed) + " \n"));
            assertEquals(View.VISIBLE, screen.findViewById(R.id.buttom_button_1).getVisibility());

            // Button 2 continues the run: the next screen is LorreniaTestPower, still in whole
            // mode, with 122's outcome carried as the extra "122" = autoFaile.
            screen.findViewById(R.id.buttom_button_2).performClick();
            Intent goOn = shadowOf(screen).getNextStartedActivity();
            assertEquals(LorreniaTestPower.class.getName(), goOn.getComponent().getClassName());
            assertEquals("whole", goOn.getStringExtra("FactoryMode"));
            assertEquals("autoFaile", goOn.getStringExtra("122"));
        }
    }

    /**
     * FPC flavour, in which the launcher goes straight to pcba's single test.
     */
    @Config(instrumentedPackages = "variant.fpc")
    @RunWith(RobolectricTestRunner.class)
    public static class Fpc extends Build {
        @Override
        String[] properties() { // the list is 107, 105, 111
            return new String[] {"ro.agui_fpc_support", "true"};
        }

        @Test
        public void launcherOpensTheSingleTestOfPcba() {
            LorreniaFactoryTest launcher = created();
            Intent single = shadowOf(launcher).getNextStartedActivity();
            assertEquals(SingleTest.class.getName(), single.getComponent().getClassName());
            assertEquals(SET + "pcba", single.getAction());
            assertTrue(launcher.isFinishing());
        }

        @Test
        public void wholeRunStoresTheRunInTheSlotHistoryAndRecord() throws Exception {
            // The whole test visits MicRecorder, AudioTest and VibratorTest in list order, and
            // finish() hands each step its result. The trace shows ok stored as 4 and faile as 3,
            // so the stored run begins 107:4,105:3,111:4.
            NewItemTest menu = SetScreensTest.open(NewItemTest.class, new Intent(SET + "mmi1"));
            menu.findViewById(R.id.whole_test).performClick();
            Intent next = shadowOf(menu).getNextStartedActivity();
            Class<?>[] screens = {MicRecorder.class, AudioTest.class, VibratorTest.class};
            String[] results = {"ok", "faile", "ok"};
            for (int i = 0; i < screens.length; i++) {
                assertEquals(screens[i].getName(), next.getComponent().getClassName());
                next = finish(next, results[i]);
            }
            // The final intent is flagged is_from_finish, and the menu is opened with it before
            // the run, its history copy and the record are read.
            assertTrue(next.getBooleanExtra("is_from_finish", false));
            NewItemTest done = SetScreensTest.open(NewItemTest.class, next);

            String run = NvramOperate.readValue(SET + "mmi1");
            assertTrue(run, run.startsWith("107:4,105:3,111:4,time:"));
            assertTrue(NvramOperate.readValue(SET + "mmi1.history").startsWith("107:4,105:3,111:4,time:"));
            // After a run with one failure, the record has 0 at index 2 and the menu's history
            // button text is red.
            assertEquals("0", NvramOperate.readRecordValue().substring(2, 3));
            assertEquals(Color.RED, ((Button) done.findViewById(R.id.bt_show_history)).getCurrentTextColor());

            ShowHistoryActivity history = SetScreensTest.open(ShowHistoryActivity.class, new Intent(SET + "mmi1"));
            assertEquals(2, ((LinearLayout) history.findViewById(R.id.history_layout)).getChildCount());
            // Position 1 of the single-test grid is the audio item, the failed one, and its label
            // uses the colour #f3bb5b.
            GridView grid = (GridView) SetScreensTest.open(SingleTest.class, new Intent(SET + "mmi1"))
                    .findViewById(R.id.lorrenia_test_item);
            View audio = grid.getAdapter().getView(1, null, grid);
            assertEquals(Color.parseColor("#f3bb5b"),
                    ((TextView) audio.findViewById(R.id.text1)).getCurrentTextColor());
        }
    }

    /**
     * Pad flavour: the launcher hands straight over to the touch firmware update, with its own
     * action, and finishes.
     */
    @Config(instrumentedPackages = "variant.pad")
    @RunWith(RobolectricTestRunner.class)
    public static class Pad extends Build {
        @Override
        String[] properties() {
            return new String[] {"ro.factory.test.for.pad", "true"};
        }

        @Test
        public void launcherOpensTheTouchFirmwareUpdate() {
            LorreniaFactoryTest launcher = created();
            Intent update = shadowOf(launcher).getNextStartedActivity();
            assertEquals(AguiUpdateTPFireware.class.getName(), update.getComponent().getClassName());
            assertEquals("agui.g61.pad.action", update.getAction());
            assertTrue(launcher.isFinishing());
        }
    }

    /**
     * LCD touch flavour: like Pad, but it opens the LCD touch firmware update with its own action.
     */
    @Config(instrumentedPackages = "variant.lcdtp")
    @RunWith(RobolectricTestRunner.class)
    public static class LcdTp extends Build {
        @Override
        String[] properties() {
            return new String[] {"ro.factory.test.for.lcd_tp", "true"};
        }

        @Test
        public void launcherOpensTheLcdTouchFirmwareUpdate() {
            LorreniaFactoryTest launcher = created();
            Intent update = shadowOf(launcher).getNextStartedActivity();
            assertEquals(AguiUpdateLCDTPFireware.class.getName(), update.getComponent().getClassName());
            assertEquals("agui.g61.lcd_tp.action", update.getAction());
            assertTrue(launcher.isFinishing());
        }
    }
}
