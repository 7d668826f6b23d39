/*
 * Robolectric tests that the aging and engineer menus start the expected activities. They also
 * check that secret-code dials and the shutdown and boot broadcasts, delivered straight to the
 * manifest's receivers, start screens or change settings. Every test installs HostWiring against
 * the shared application before it runs and removes it afterwards.
 */
package com.lorrenia.LorreniaFactoryTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

/** The aging and engineer menus and the secret codes / system broadcasts the app answers. */
@RunWith(RobolectricTestRunner.class)
public class MenusTest {
    /**
     * The one application instance that HostWiring, the receivers and every settings lookup in
     * these tests share.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        HostWiring.install(app);
    }

    @After
    public void tearDown() {
        HostWiring.uninstall();
    }

    /** Taps each button and checks the screen it starts (package/.class, other apps installed). */
    private static void assertButtonsStart(Activity menu, int[] ids, String[] screens) {
        // ids and screens are parallel arrays: the button at ids[i] must start screens[i], so both
        // need the same length.
        for (int i = 0; i < ids.length; i++) {
            menu.findViewById(ids[i]).performClick();
            Intent started = shadowOf(menu).getNextStartedActivity();
            // flattenToShortString gives package/.Class when the class lies in the package and the
            // full class name otherwise, as with the com.teltato activity below.
            assertEquals(screens[i], started.getComponent().flattenToShortString());
            // Passing the expected name as the message shows which button failed when its target
            // is not installed.
            assertNotNull(screens[i], menu.getPackageManager().resolveActivity(started, 0));
        }
    }

    @Test
    public void agingMenuStartsTheAgingTools() {
        // The property is set before the menu is created; with it, the RAM button is expected to
        // start memtester while the eMMC button stays hidden.
        ShadowSystemProperties.override("persist.sys.ram_test_menu", "true");
        AgingTestItem aging = SetScreensTest.open(AgingTestItem.class, new Intent());
        assertEquals(View.GONE, aging.findViewById(R.id.emmc_test).getVisibility());
        assertButtonsStart(aging,
                new int[] {R.id.auto_test, R.id.ram_test, R.id.loudspeaker_test,
                        R.id.auto_power_on_off_test, R.id.one_resource_test},
                new String[] {"com.bhpme.AgingTest/.CheckItmesActivity",
                        "com.dortebex.app.memtester/.ram.RamTestActivity",
                        "com.bhpme.AgingTest/.SpeakerAgingTest",
                        "com.lorrenia.autopoweronoff/.MainActivity",
                        "com.lorrenia.LorreniaFactoryTest/.LorreniaOneKAudioSourceTest"});
    }

    @Test
    public void engineerMenuStartsTheEngineerTools() {
        EngineerMenuActivity menu = SetScreensTest.open(EngineerMenuActivity.class, new Intent());
        assertButtonsStart(menu,
                new int[] {R.id.mtklog_id, R.id.ygps_id, R.id.gsensor_id, R.id.alsps_id, R.id.smartpa_id},
                new String[] {"com.mediatek.mtklogger/.MainActivity",
                        "com.mediatek.ygps/.YgpsActivity",
                        "com.dortebex.calibration/.GSensorActivity",
                        "com.dortebex.calibration/.AlspsActivity",
                        "com.lorrenia.LorreniaFactoryTest/com.teltato.SmartpaCalibActivity"});
    }

    /**
     * Hands the broadcast to the receivers the manifest registers for it and returns the screen
     * started (or null). (Under Robolectric, sendBroadcast left no started activity here, so
     * onReceive is called as the system would call it.)
     */
    private Intent send(Intent broadcast) {
        // Each receiver gets the application as its context, in the order the shadow returns them.
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(broadcast)) {
            receiver.onReceive(app, broadcast);
        }
        // Returns null when no receiver started anything, and consumes the intent so later calls
        // do not see it again.
        return shadowOf(app).getNextStartedActivity();
    }

    private Intent dial(String code) {
        return send(new Intent("android.provider.Telephony.SECRET_CODE",
                Uri.parse("android_secret_code://" + code)));
    }

    @Test
    public void secretCodesAndSystemBroadcasts() throws Exception {
        assertEquals(LorreniaFactoryTest.class.getName(), dial("33").getComponent().getClassName());
        assertEquals(EngineerMenuActivity.class.getName(),
                dial("07206633").getComponent().getClassName());

        // 3302 starts nothing; each dial flips show_factory_test_all_menu, from unset to 1 with a
        // toast naming PCBA, then back to 0. getInt without a default throws if the setting is
        // missing.
        assertNull(dial("3302"));
        assertEquals(1, Settings.Global.getInt(app.getContentResolver(), "show_factory_test_all_menu"));
        assertEquals(app.getString(R.string.show_all_menu, "PCBA"), ShadowToast.getTextOfLatestToast());
        dial("3302");
        assertEquals(0, Settings.Global.getInt(app.getContentResolver(), "show_factory_test_all_menu"));

        // With this property set, dialing 6380 turns ADB on.
        ShadowSystemProperties.override("ro.secret.debug_enable", "true");
        dial("6380");
        assertEquals(1, Settings.Global.getInt(app.getContentResolver(), Settings.Global.ADB_ENABLED));

        // Shutdown starts no screen, while boot with the auto calibration property set starts the
        // SmartPA calibration activity.
        assertNull(send(new Intent(Intent.ACTION_SHUTDOWN)));
        ShadowSystemProperties.override("ro.agui.AUTO_SMARTPA_CALIB", "true");
        assertEquals("com.teltato.AutoSmartpaCalibration",
                send(new Intent(Intent.ACTION_BOOT_COMPLETED)).getComponent().getClassName());
    }
}
