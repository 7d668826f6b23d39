/*
 * A Robolectric run that starts the app the way the launcher does: setUp installs HostWiring on
 * the application before each test and tearDown removes it. start launches the manifest's
 * MAIN/LAUNCHER activity, prints the text of each visible button and writes the decor view as a
 * PNG. Native graphics mode is set so that drawing the view produces real pixels in the bitmap.
 */
package com.lorrenia.LorreniaFactoryTest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): runs the app as the phone's launcher does, with the host wiring
 * installed, prints the texts of the buttons on the screen and saves a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Before
    public void setUp() {
        HostWiring.install(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        HostWiring.uninstall();
    }

    /** Resolves the MAIN/LAUNCHER activity from the manifest and starts it. */
    static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Takes the first resolved activity; the list is empty, and get(0) throws, when the
        // manifest declares no launcher entry for this package.
        ActivityInfo info = app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo;
        // The component is set explicitly, so the activity receives an intent that names it, as a
        // launched one does.
        main.setClassName(info.packageName, info.name);
        Activity activity = Robolectric.buildActivity(
                Class.forName(info.name).asSubclass(Activity.class), main).setup().get();
        // Runs what the activity posted while it was created and resumed, so the buttons and the
        // screenshot show the settled screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static List<Button> visibleButtons(View view) {
        List<Button> buttons = new ArrayList<Button>();
        // A view that is INVISIBLE or GONE hides its whole subtree, so its children are not
        // searched.
        if (view.getVisibility() != View.VISIBLE) {
            return buttons;
        }
        if (view instanceof Button) {
            buttons.add((Button) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                buttons.addAll(visibleButtons(group.getChildAt(i)));
            }
        }
        return buttons;
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        View root = activity.getWindow().getDecorView();
        System.out.println("Started " + activity.getComponentName().flattenToShortString());
        for (Button b : visibleButtons(root)) {
            System.out.println("  [" + b.getText() + "]");
        }
        // Uses the size the decor view got during setup; createBitmap throws if that width or
        // height is zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The output path comes from the system property start.screenshot, and is otherwise
        // launcher.png relative to the working directory.
        File png = new File(System.getProperty("start.screenshot", "launcher.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
