/*
 * Robolectric tests of the launcher screen. They cover how it colours its set buttons from the
 * NVRAM record, how its first launch rebuilds that record from each set's stored results, which
 * screens its buttons start, and how the reset button leads to a factory-reset broadcast. Every
 * test installs HostWiring before it runs and removes it afterwards. Most go through launch(),
 * which marks the first-launch update as done so the launcher keeps the record it finds.
 */
package com.lorrenia.LorreniaFactoryTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Before
    public void setUp() {
        HostWiring.install(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        HostWiring.uninstall();
    }

    private static int color(Activity activity, int id) {
        return ((Button) activity.findViewById(id)).getCurrentTextColor();
    }

    private static void setGlobal(String name, int value) {
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), name, value);
    }

    /** Launches with the first-launch update already done. */
    static Activity launch() throws Exception {
        // With this global at 1 the launcher skips the first-launch rewrite; the first-launch test
        // shows the launcher itself setting it to 1 after rewriting.
        setGlobal("agui.update.record.data.for.first", 1);
        return AppStart.launch();
    }

    private static Intent lastBroadcast() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Takes the most recent broadcast; with none sent, get(-1) throws
        // IndexOutOfBoundsException, so callers must trigger one first.
        return sent.get(sent.size() - 1);
    }

    @Test
    public void setButtonsTakeTheRecordColours() throws Exception {
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                "agui.update.record.data.for.first", 1);
        // Read with the place layout of the first-launch test: place 0 (pcba) is 1 and green,
        // place 2 (mmi1) is 0 and red, place 3 (mmi2) is 1 and green, place 4 (mmi3) is 2 and
        // white, place 6 (mmi4) is 1 and green; places 1 and 5 are both 0, and the aging and
        // history buttons are both red.
        NvramOperate.writeRecordValue("1001201");

        Activity launcher = AppStart.launch();

        assertEquals(Color.GREEN, color(launcher, R.id.pcba_test));
        assertEquals(Color.RED, color(launcher, R.id.mmi_test1));
        assertEquals(Color.GREEN, color(launcher, R.id.mmi_test2));
        assertEquals(Color.WHITE, color(launcher, R.id.mmi_test3));
        assertEquals(Color.RED, color(launcher, R.id.aging_test));
        assertEquals(Color.GREEN, color(launcher, R.id.mmi_test4));
        assertEquals(Color.RED, color(launcher, R.id.bt_hisotry_summary));
    }

    @Test
    public void firstLaunchRewritesTheRecordAndTheAgingAppClosesTheDialog() throws Exception {
        NvramOperate.writeNewAllData();
        // Stores per-item data for two sets: every mmi1 item is at 1, while pcba has item 100 at
        // 0; the record check below reads these as mmi1 passed and pcba failed.
        NvramOperate.writeToNvram("100:1,101:1,time:5", "new.test.from.mmi1");
        NvramOperate.writeToNvram("100:0,101:1,time:5", "new.test.from.pcba");

        Activity launcher = AppStart.launch();

        // By the time launch returns, the dialog shown during the first-launch update must already
        // be dismissed.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(1, Settings.Global.getInt(launcher.getContentResolver(),
                "agui.update.record.data.for.first", 0));
        // pcba failed, mmi1 passed, mmi2 to mmi4 untested; '?' marks the places it leaves alone
        assertEquals("0?122?2", NvramOperate.readRecordValue().replace('\0', '?'));
        assertEquals(Color.RED, color(launcher, R.id.pcba_test));
        assertEquals(Color.GREEN, color(launcher, R.id.mmi_test1));
        assertEquals(Color.WHITE, color(launcher, R.id.mmi_test2));
    }

    @Test
    public void buttonsOpenTheSetsAgingHistoryAndMtklog() throws Exception {
        // Turns on the all-menu setting, the one secret code 3302 toggles, before the launcher is
        // created.
        setGlobal("show_factory_test_all_menu", 1);
        Activity launcher = launch();
        int[] ids = {R.id.pcba_test, R.id.mmi_test1, R.id.mmi_test2, R.id.mmi_test3, R.id.mmi_test4};
        String[] sets = {"pcba", "mmi1", "mmi2", "mmi3", "mmi4"};
        for (int i = 0; i < ids.length; i++) {
            launcher.findViewById(ids[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass checks only the
            // screen its own click started.
            Intent set = shadowOf(launcher).getNextStartedActivity();
            assertEquals(NewItemTest.class.getName(), set.getComponent().getClassName());
            assertEquals("new.test.from." + sets[i], set.getAction());
        }
        launcher.findViewById(R.id.aging_test).performClick();
        assertEquals(AgingTestItem.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        launcher.findViewById(R.id.bt_hisotry_summary).performClick();
        assertEquals(SummaryHistoryActivity.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        launcher.findViewById(R.id.bt_mtklog).performClick();
        Intent mtklog = shadowOf(launcher).getNextStartedActivity();
        assertEquals("com.mediatek.mtklogger/.MainActivity", mtklog.getComponent().flattenToShortString());
        // The intent must resolve, so the mtklogger activity has to be known to the test package
        // manager.
        assertNotNull(launcher.getPackageManager().resolveActivity(mtklog, 0));
    }

    private static AlertDialog resetDialog(Activity launcher) {
        launcher.findViewById(R.id.bt_reset).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets work posted by the button, such as the toast or the broadcast, run before
        // the caller asserts.
        ItemRun.idle();
    }

    @Test
    public void resetAsksForThePassword() throws Exception {
        Activity launcher = launch();
        AlertDialog dialog = resetDialog(launcher);
        // The dialog's custom view is the password field itself.
        EditText password = (EditText) shadowOf(dialog).getView();
        password.setText("1234");
        ok(dialog);
        assertEquals(launcher.getString(R.string.password_error), ShadowToast.getTextOfLatestToast());

        dialog = resetDialog(launcher);
        ((EditText) shadowOf(dialog).getView()).setText(launcher.getString(R.string.restore_password));
        ok(dialog);
        Intent reset = lastBroadcast();
        assertEquals(Intent.ACTION_FACTORY_RESET, reset.getAction());
        // The reset broadcast is addressed to the system package.
        assertEquals("android", reset.getPackage());
    }

    @Test
    public void resetWithoutPasswordBuilds() throws Exception {
        // With this property the dialog has no password field, and confirming it sends
        // ACTION_MASTER_CLEAR instead of ACTION_FACTORY_RESET.
        ShadowSystemProperties.override("ro.no.need.password", "true");
        Activity launcher = launch();
        AlertDialog dialog = resetDialog(launcher);
        assertNull(shadowOf(dialog).getView());
        ok(dialog);
        assertEquals(Intent.ACTION_MASTER_CLEAR, lastBroadcast().getAction());

        ShadowSystemProperties.override("ro.remove_factory_resetpw", "true");
        launcher = launch();
        // The earlier override stays in place; clearing the recorded dialogs first lets the null
        // check below prove that no dialog is shown and the broadcast goes out on the click alone.
        ShadowAlertDialog.reset();
        launcher.findViewById(R.id.bt_reset).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Intent.ACTION_MASTER_CLEAR, lastBroadcast().getAction());
    }
}
