package com.lorrenia.LorreniaFactoryTest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts item screens as the app does, through LorreniaFactoryTestItem.gotoActivity. */
final class ItemRun {
    static final String MMI1 = "new.test.from.mmi1";

    private ItemRun() {
    }

    /** The intent that gotoActivity gives for one item of a set, in unit (single test) mode. */
    static Intent intentFor(int id, String action) {
        return new LorreniaFactoryTestItem(RuntimeEnvironment.getApplication(), null, action)
                .gotoActivity(id, "unit");
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> start(Intent intent) throws Exception {
        // The class comes from the intent gotoActivity built, so the test runs whichever screen
        // the app would start for that id. The cast is unchecked because the class is only known
        // at run time.
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        // setup() leaves posted work queued. Idling runs it, so assertions see the screen after
        // its first round of handlers.
        idle();
        return controller;
    }

    static <T extends Activity> ActivityController<T> start(int id) throws Exception {
        return start(intentFor(id, MMI1));
    }

    /** The result the screen handed back for its item: ok, faile or normal (null if none). */
    static String result(Activity activity, int id) {
        Intent data = shadowOf(activity).getResultIntent();
        // The result extra is keyed by the item id as a decimal string, e.g. "103" for item 103.
        return data == null ? null : data.getStringExtra(String.valueOf(id));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        // Advances the paused main looper's clock, so delayed posts run without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
