package com.lorrenia.LorreniaFactoryTest;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Color;
import android.provider.Settings;
import android.widget.Button;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

    @Test
    public void setButtonsTakeTheRecordColours() throws Exception {
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                "agui.update.record.data.for.first", 1);
        NvramOperate.writeRecordValue("1001201");

        Activity launcher = AppStart.launch();

        assertEquals(Color.GREEN, color(launcher, R.id.pcba_test));
        assertEquals(Color.RED, color(launcher, R.id.mmi_test1));
        assertEquals(Color.GREEN, color(launcher, R.id.mmi_test2));
        assertEquals(Color.WHITE, color(launcher, R.id.mmi_test3));
        assertEquals(Color.RED, color(launcher, R.id.aging_test));
        assertEquals(Color.GREEN, color(launcher, R.id.mmi_test4));
    }
}
