/*
 * Runs the default build's touch, LCD, key, backlight, pressure, touch pad, firmware and ITO
 * screens under Robolectric. Each test starts a screen by item number through ItemRun, feeds it
 * touches, keys or broadcasts, and reads the "ok"/"faile" result that ItemRun records for the
 * item. The package-private static helpers (click, enabled, sendKey, padStroke,
 * assertOnlyTheManifestHearsShutdown) and LARGE are shared with the G61 tests. The surface-based
 * touch screens work on their own threads, so those tests poll with await, which idles the main
 * looper between short sleeps. HostWiring is installed before every test and uninstalled after it.
 */
package com.lorrenia.LorreniaFactoryTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import com.goodix.rawdata.RawDataTest;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

/** Items 100, 101, 104, 113, 139, 169, 171, 172 and 173 as a default build lists them. */
@RunWith(RobolectricTestRunner.class)
public class TouchScreensTest {
    /**
     * The key test screens listen for this action, and sendKey sends it with the key code in the
     * "keyCode" extra.
     */
    static final String KEY_TEST = "com.agoldcomm.action.KEY_TEST";
    /** The touch pad screens draw in the pad's 1440 px wide space and need 600 px below it. */
    static final String LARGE = "w480dp-h900dp-xxhdpi";

    @Before
    public void setUp() {
        // Installed per test and paired with uninstall in tearDown.
        HostWiring.install(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        HostWiring.uninstall();
    }

    /**
     * Clicks the button, then returns whatever ItemRun recorded for itemId; the tests expect "ok"
     * from the first button and "faile" from the second.
     */
    static String click(Activity activity, int buttonId, int itemId) {
        activity.findViewById(buttonId).performClick();
        return ItemRun.result(activity, itemId);
    }

    static boolean enabled(Activity activity, int id) {
        return activity.findViewById(id).isEnabled();
    }

    /**
     * Real metrics give the full display size, which the touch tests use to place their strokes in
     * screen pixels.
     */
    private static DisplayMetrics display(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        return dm;
    }

    /**
     * One finger stroke through the points (x, y pairs): DOWN, a MOVE every 10 px, UP. Every other
     * sample is nudged by half a pixel, as a real finger never holds an axis still (the surface
     * views drop a sample that repeats the last x or y).
     */
    private static void stroke(View view, float... xy) {
        // Every pair of points is split into n equal steps, where n = max(1, floor(length / 10)).
        // For example, a 35 px segment gives n = 3, with samples about 11.7 px apart.
        java.util.List<float[]> points = new java.util.ArrayList<>();
        points.add(new float[] {xy[0], xy[1]});
        // Starts at 2 because the first pair is the start point; each later pair is joined to the
        // previous one.
        for (int i = 2; i < xy.length; i += 2) {
            float dx = xy[i] - xy[i - 2];
            float dy = xy[i + 1] - xy[i - 1];
            int n = (int) Math.max(1, Math.hypot(dx, dy) / 10);
            for (int k = 1; k <= n; k++) {
                points.add(new float[] {xy[i - 2] + dx * k / n, xy[i - 1] + dy * k / n});
            }
        }
        // The last point is repeated so UP lands on the final sample. A call with a single pair
        // therefore becomes a tap: a DOWN and an UP at the same spot.
        points.add(points.get(points.size() - 1));
        for (int i = 0; i < points.size(); i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == points.size() - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Odd-numbered samples get +0.5 px on both axes, so for a tap the UP is half a pixel
            // off the DOWN.
            float nudge = i % 2 * 0.5f;
            // The down time is 0 and the event time is the sample index.
            MotionEvent event = MotionEvent.obtain(0, i, action, points.get(i)[0] + nudge,
                    points.get(i)[1] + nudge, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** Runs the main looper until done holds; the surface views work on their own threads. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times with 10 ms sleeps, about 5 s plus idle time, then asserts, so a
        // step that never completes fails the test.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ItemRun.idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static ViewGroup touchFrame(Activity activity) {
        // The touch screen puts its frame as the first child of the content view; its child views
        // are the test steps.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static View top(ViewGroup frame) {
        // The last child is drawn on top and is taken as the step currently being shown.
        return frame.getChildAt(frame.getChildCount() - 1);
    }

    /** Touches the free-draw page's "quit" text and answers the dialog it opens. */
    private static String finishFreeDraw(Activity activity, int button) {
        // Finishes item 100 from its free-draw page and returns the recorded result.
        DisplayMetrics dm = display(activity);
        View feed = top(touchFrame(activity));
        assertTrue(feed instanceof TouchScreenFeedDrawView);
        // Its text bounds are empty under Robolectric, so the quit box sits 50 px under the middle.
        stroke(feed, dm.widthPixels / 2f, dm.heightPixels / 2f + 50);
        // The dialog's positive button records "ok" and its negative button "faile"; idling lets
        // the result post before it is read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ItemRun.idle();
        return ItemRun.result(activity, 100);
    }

    /** Strokes the border ring of rect_x_count x rect_y_count cells, round from the top left one. */
    private static void ring(View view, Activity activity) {
        // Cell sizes are the screen size over the grid counts; with 6 columns on a 1080 px width,
        // for example, cw is 180. The path joins the cell centres: top left, top right, bottom
        // right, bottom left, then back up the left column to y = ch, just under the top-left
        // centre.
        DisplayMetrics dm = display(activity);
        float w = dm.widthPixels, h = dm.heightPixels;
        float cw = w / activity.getResources().getInteger(R.integer.rect_x_count);
        float ch = h / activity.getResources().getInteger(R.integer.rect_y_count);
        stroke(view, cw / 2, ch / 2, w - cw / 2, ch / 2, w - cw / 2, h - ch / 2,
                cw / 2, h - ch / 2, cw / 2, ch);
    }

    @Test
    public void touchScreenFollowModeBorderAndCrossPass() throws Exception {
        // Follow mode replaces the surface screen with TouchStraightView steps.
        ShadowSystemProperties.override("ro.factest.touchfollow", "1");
        Activity activity = ItemRun.start(100).get();
        ViewGroup frame = touchFrame(activity);
        DisplayMetrics dm = display(activity);
        float w = dm.widthPixels, h = dm.heightPixels;
        Resources res = activity.getResources();
        float cw = w / res.getInteger(R.integer.rect_x_count);
        float ch = h / res.getInteger(R.integer.rect_y_count);

        View ring = top(frame);
        assertTrue(ring instanceof TouchStraightView);
        // Same path as ring(): the border ring of cells.
        stroke(ring, cw / 2, ch / 2, w - cw / 2, ch / 2, w - cw / 2, h - ch / 2,
                cw / 2, h - ch / 2, cw / 2, ch);
        // the border ring is done: the two diagonal bands are next
        View cross = top(frame);
        assertTrue(cross != ring && cross instanceof TouchStraightView);
        // The two diagonals start and end band px in from the sides, and 1 px inside the top and
        // bottom edges.
        float band = w / (res.getInteger(R.integer.rect_y_count) + 3) * 1.5f;
        stroke(cross, band, 1, w - band, h - 1);
        // One diagonal is not enough; the cross step stays on top until the second one is drawn.
        assertTrue(top(frame) == cross);
        stroke(cross, w - band, 1, band, h - 1);

        // The free-draw page comes last, and confirming it records "ok".
        assertEquals("ok", finishFreeDraw(activity, AlertDialog.BUTTON_POSITIVE));
    }

    @Test
    public void touchScreenFollowModeFullGridPasses() throws Exception {
        ShadowSystemProperties.override("ro.factest.touchfollow", "1");
        ShadowSystemProperties.override("ro.touch.test", "yes");
        Activity activity = ItemRun.start(100).get();
        ViewGroup frame = touchFrame(activity);
        DisplayMetrics dm = display(activity);
        // ro.touch.test=yes: a full grid of 8 x 10 cells; one stroke along each row
        float cw = dm.widthPixels / 8f, ch = dm.heightPixels / 10f;
        for (int row = 0; row < 10; row++) {
            // Each row is stroked from the left column's centre to the right column's centre.
            stroke(top(frame), cw / 2, (row + 0.5f) * ch, dm.widthPixels - cw / 2, (row + 0.5f) * ch);
        }
        assertTrue(top(frame) instanceof TouchScreenFeedDrawView);
    }

    @Test
    public void touchScreenFollowModePcbaMiddleColumnPasses() throws Exception {
        ShadowSystemProperties.override("ro.factest.touchfollow", "1");
        // The PCBA action changes the cross step into a single vertical stroke.
        Activity activity = ItemRun.start(ItemRun.intentFor(100, "new.test.from.pcba")).get();
        ViewGroup frame = touchFrame(activity);
        DisplayMetrics dm = display(activity);
        ring(top(frame), activity);
        // PCBA's cross step is the middle column of 7, top to bottom
        stroke(top(frame), dm.widthPixels / 2f, 1, dm.widthPixels / 2f, dm.heightPixels - 1);
        assertTrue(top(frame) instanceof TouchScreenFeedDrawView);
    }

    @Test
    public void touchScreenSurfaceGridThenFreeDrawFails() throws Exception {
        ShadowSystemProperties.override("ro.touch.test", "yes");
        Activity activity = ItemRun.start(100).get();
        ViewGroup frame = touchFrame(activity);
        // Without follow mode, the first step is the surface-backed frame layout.
        assertTrue(top(frame) instanceof TouchStraightFrameLayout);
        DisplayMetrics dm = display(activity);
        // ro.touch.test=yes: a full grid of 8 x 10 cells; one zigzag stroke row by row
        float cw = dm.widthPixels / 8f, ch = dm.heightPixels / 10f;
        // 10 rows of two points each, 40 floats in all. Even rows run left to right and odd rows
        // right to left, so a single stroke covers every row, with vertical links at the edges.
        float[] path = new float[40];
        for (int row = 0; row < 10; row++) {
            float y = (row + 0.5f) * ch;
            path[row * 4] = row % 2 == 0 ? cw / 2 : dm.widthPixels - cw / 2;
            path[row * 4 + 1] = y;
            path[row * 4 + 2] = row % 2 == 0 ? dm.widthPixels - cw / 2 : cw / 2;
            path[row * 4 + 3] = y;
        }
        stroke(top(frame), path);
        // The surface threads decide when the grid is done, so this polls instead of checking
        // right away.
        await(() -> !(top(frame) instanceof TouchStraightFrameLayout));
        // More looper time before the free-draw page is touched.
        ItemRun.idleFor(200);

        // Declining on the free-draw page records "faile" even though the grid passed.
        assertEquals("faile", finishFreeDraw(activity, AlertDialog.BUTTON_NEGATIVE));
    }

    @Test
    public void touchScreenPcbaCrossComesBackAfterRestart() throws Exception {
        ShadowSystemProperties.override("ro.touch.test", "yes");
        ActivityController<Activity> controller =
                ItemRun.start(ItemRun.intentFor(100, "new.test.from.pcba"));
        // After a full pause, stop and restart, the PCBA run must show the grid layout again.
        controller.pause().stop().restart().resume();
        ItemRun.idleFor(50);
        assertTrue(top(touchFrame(controller.get())) instanceof TouchStraightFrameLayout);
    }

    @Test
    public void touchScreenSurfaceMadeAgainStillPasses() throws Exception {
        // With no properties set, the first step is the surface layout; its children 1 and 2 are
        // the two SurfaceViews.
        Activity activity = ItemRun.start(100).get();
        ViewGroup frame = touchFrame(activity);
        ViewGroup layout = (ViewGroup) top(frame);
        // the phone takes both surfaces away and gives them back
        for (int i = 1; i <= 2; i++) {
            SurfaceHolder holder = ((SurfaceView) layout.getChildAt(i)).getHolder();
            // Robolectric's holder keeps the registered callbacks, so calling them imitates the
            // system dropping and recreating the surface.
            for (SurfaceHolder.Callback c : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
                c.surfaceDestroyed(holder);
                c.surfaceCreated(holder);
            }
        }
        // After recreation, the ring still has to complete the step.
        ring(layout, activity);
        await(() -> !(top(frame) instanceof TouchStraightFrameLayout));
    }

    @Test
    public void touchScreenSurfaceDropsTouchesItCannotDraw() throws Exception {
        ViewGroup layout = (ViewGroup) top(touchFrame(ItemRun.start(100).get()));
        // surfaces being torn down give no canvas, as Robolectric's own holder
        for (int i = 1; i <= 2; i++) {
            // A new holder with no callbacks or canvas replaces each view's holder, as for a
            // surface being torn down.
            ReflectionHelpers.setField(Shadow.extract(layout.getChildAt(i)), "fakeSurfaceHolder",
                    new ShadowSurfaceView.FakeSurfaceHolder());
        }
        stroke(layout, 10, 10, 100, 10);
        for (int i = 1; i <= 2; i++) {
            // The drawing handler is read by its field name, so renaming mTouchHandler breaks this
            // test.
            Handler drawing = ReflectionHelpers.getField(layout.getChildAt(i), "mTouchHandler");
            CountDownLatch free = new CountDownLatch(1);
            // The countdown is posted behind the stroke's work, so it only runs once that work is
            // through; if drawing without a canvas blocked the thread, the latch would time out.
            drawing.post(free::countDown);
            assertTrue(free.await(5, TimeUnit.SECONDS));
        }
    }

    @Test
    public void touchScreenSurfaceTakesATapInLineWithTheLastTouch() throws Exception {
        Activity activity = ItemRun.start(100).get();
        ViewGroup frame = touchFrame(activity);
        DisplayMetrics dm = display(activity);
        float w = dm.widthPixels, h = dm.heightPixels;
        float cw = w / activity.getResources().getInteger(R.integer.rect_x_count);
        float ch = h / activity.getResources().getInteger(R.integer.rect_y_count);
        // the ring but the left column's two top cells, then a tap on each; the second tap's DOWN
        // has the x of the first tap's UP (half a pixel on)
        stroke(top(frame), cw / 2, 2.5f * ch, cw / 2, h - ch / 2, w - cw / 2, h - ch / 2,
                w - cw / 2, ch / 2, 1.5f * cw, ch / 2);
        // The tap's DOWN is at x = cw/2 and its UP, at index 1, is nudged to cw/2 + 0.5.
        stroke(top(frame), cw / 2, ch / 3);
        // This DOWN repeats the x of the last UP, which is the case where the surface views drop a
        // sample.
        stroke(top(frame), cw / 2 + 0.5f, 1.5f * ch);
        await(() -> !(top(frame) instanceof TouchStraightFrameLayout));
    }

    @Test
    public void touchScreenBorderTraceThroughTheMiddleFails() throws Exception {
        Activity activity = ItemRun.start(100).get();
        DisplayMetrics dm = display(activity);
        // out along the top border, back through the inner rectangle to the start
        stroke(new TouchScreenView(activity, activity), 10, 10, 250, 10,
                dm.widthPixels / 2f, dm.heightPixels / 2f, 10, 10);
        assertEquals(activity.getString(R.string.str_tips_content_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void lcdShowsEveryPageThenPasses() throws Exception {
        Activity activity = ItemRun.start(101).get();
        View page = activity.findViewById(R.id.lcd_test_view);
        // Taps are spaced by this interval because the page takes at most one tap per interval.
        int block = activity.getResources().getInteger(R.integer.lcd_test_block_click_internal);
        // 6 colours and 4 pictures; a tap is taken once per block interval
        for (int tap = 1; tap <= 10; tap++) {
            // During the pages, the page takes taps and the pass button stays off.
            assertTrue(page.isEnabled());
            assertFalse(enabled(activity, R.id.buttom_button_1));
            page.performClick();
            ItemRun.idleFor(block);
        }
        // After the tenth tap, the pass/fail buttons are shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.two_button_bottom).getVisibility());
        assertEquals("ok", click(activity, R.id.buttom_button_1, 101));
        assertEquals("faile", click(ItemRun.start(101).get(), R.id.buttom_button_2, 101));
    }

    @Test
    public void lcdManualPropertyStepsOnTaps() throws Exception {
        ShadowSystemProperties.override("ro.factory.lcdmanu", "true");
        // The manual property applies to both the MMI1 and the PCBA actions.
        for (String action : new String[] {ItemRun.MMI1, "new.test.from.pcba"}) {
            Activity activity = ItemRun.start(ItemRun.intentFor(101, action)).get();
            View page = activity.findViewById(R.id.lcd_test_view);
            // a tap for each of the 6 colours and one to finish
            for (int tap = 1; tap <= 7 && page.isEnabled(); tap++) {
                page.performClick();
                ItemRun.idle();
            }
            assertEquals(View.VISIBLE, activity.findViewById(R.id.two_button_bottom).getVisibility());
        }
    }

    /**
     * Sends the key as a broadcast, then idles so the screen's receiver has run before the caller
     * asserts.
     */
    static void sendKey(int keyCode) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(KEY_TEST).putExtra("keyCode", keyCode));
        ItemRun.idle();
    }

    @Test
    public void keyTestTicksOffTheKeymap() throws Exception {
        ShadowSystemProperties.override("ro.agui.keymap", "HOME,BACK");
        Activity activity = ItemRun.start(104).get();
        assertTrue(activity instanceof KeyTestAct);
        sendKey(KeyEvent.KEYCODE_HOME);
        sendKey(KeyEvent.KEYCODE_BACK);
        // The keymap keys alone do not enable the pass button; POWER is still needed.
        assertFalse(enabled(activity, R.id.buttom_button_1));
        sendKey(KeyEvent.KEYCODE_POWER);
        assertTrue(enabled(activity, R.id.buttom_button_1));
        assertEquals("ok", click(activity, R.id.buttom_button_1, 104));

        activity = ItemRun.start(104).get();
        // Only one of the two mapped keys is sent here, so the pass button stays off.
        sendKey(KeyEvent.KEYCODE_HOME);
        assertFalse(enabled(activity, R.id.buttom_button_1));
        assertEquals("faile", click(activity, R.id.buttom_button_2, 104));
    }

    @Test
    public void keyTestWithoutKeymapAsksForPowerOnly() throws Exception {
        Activity activity = ItemRun.start(104).get();
        // With no keymap property set, POWER alone is enough.
        sendKey(KeyEvent.KEYCODE_POWER);
        assertTrue(enabled(activity, R.id.buttom_button_1));
    }

    @Test
    public void backlightSliderSetsTheWindowBrightness() throws Exception {
        Activity activity = ItemRun.start(113).get();
        assertFalse(enabled(activity, R.id.buttom_button_1));
        ((SeekBar) activity.findViewById(R.id.sb_togglescreenlight)).setProgress(50);
        // A slider progress of 50 gives a window brightness of 0.6, to within 0.001.
        assertEquals(0.6f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals("ok", click(activity, R.id.buttom_button_1, 113));
        assertEquals("faile", click(ItemRun.start(113).get(), R.id.buttom_button_2, 113));
    }

    private static int pressure(Activity activity, float pressure) {
        View button = activity.findViewById(R.id.pressureBtn);
        // A single DOWN at (10, 10) with the given pressure, a size of 1 and precisions of 1.
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, pressure, 1,
                0, 1, 1, 0, 0);
        button.dispatchTouchEvent(event);
        event.recycle();
        TextView shown = (TextView) activity.findViewById(R.id.showPressure);
        // The value is shown through String.valueOf(float); for example, 50 shows as "50.0".
        assertEquals(String.valueOf(pressure), shown.getText().toString());
        return shown.getCurrentTextColor();
    }

    @Test
    public void touch3dShowsThePressure() throws Exception {
        Activity activity = ItemRun.start(139).get();
        // A pressure of 50 shows in green and 200 in blue.
        assertEquals(Color.GREEN, pressure(activity, 50));
        assertEquals(Color.BLUE, pressure(activity, 200));
        assertEquals("ok", click(activity, R.id.buttom_button_1, 139));
        assertEquals("faile", click(ItemRun.start(139).get(), R.id.buttom_button_2, 139));
    }

    /** A touch pad stroke as the pad reports it to the activity: DOWN, SCROLLs, UP. */
    static void padStroke(Activity activity, float y, float fromX, float toX, float step) {
        // Goes to the activity's onGenericMotionEvent, not to a view.
        activity.onGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, y, 0));
        float x = fromX;
        // For example, 100 to 400 in steps of 100 sends SCROLLs at 100, 200 and 300, then UP at
        // 400; a step that lands past toX just ends the loop.
        for (; x < toX; x += step) {
            activity.onGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, x, y, 0));
        }
        activity.onGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, y, 0));
    }

    @Test
    @Config(qualifiers = LARGE)
    public void touchPadLinesEachSweptPass() throws Exception {
        Activity activity = ItemRun.start(169).get();
        assertTrue(activity instanceof AguiTouchPadLineTest);
        // The first row, at y 160, is swept in two pieces (100–400 and 1000–1400). With the rows
        // at 320, 500 and 660, that completes the test.
        padStroke(activity, 160, 100, 400, 100);
        padStroke(activity, 160, 1000, 1400, 100);
        padStroke(activity, 320, 100, 1400, 100);
        padStroke(activity, 500, 100, 1400, 100);
        // Three rows in, the pass button is still off until the last row is swept.
        assertFalse(enabled(activity, R.id.buttom_button_1));
        padStroke(activity, 660, 100, 1400, 100);
        assertEquals("ok", click(activity, R.id.buttom_button_1, 169));

        // five strokes that stop short lock the test
        activity = ItemRun.start(169).get();
        for (int i = 0; i < 5; i++) {
            // Every stroke stops at 600 on the 320 row; after five of them, the fail hint is
            // shown.
            padStroke(activity, 320, 100, 600, 100);
        }
        assertEquals(activity.getString(R.string.key_touchpad_test_fail),
                ((TextView) activity.findViewById(R.id.button_bottom_hint)).getText().toString());
        assertEquals("faile", click(activity, R.id.buttom_button_2, 169));
    }

    @Test
    @Config(qualifiers = LARGE)
    public void touchPadLinesLetGoOfTheShutdownReceiver() throws Exception {
        // Same check as the G61 SMT screen: destroying the screen must leave only the manifest
        // receiver.
        ItemRun.start(169).pause().stop().destroy();
        assertOnlyTheManifestHearsShutdown();
    }

    @Test
    @Config(qualifiers = LARGE)
    public void touchPadLinesPassOverAStrokeBelowTheRows() throws Exception {
        Activity activity = ItemRun.start(169).get();
        // A stroke at y 800 lies below the rows, and the hint stays at agui_tp_key_test_hint.
        padStroke(activity, 800, 100, 1400, 100);
        assertEquals(activity.getString(R.string.agui_tp_key_test_hint),
                ((TextView) activity.findViewById(R.id.button_bottom_hint)).getText().toString());
    }

    /** Only the app's own (manifest) receiver is left listening for shutdown. */
    static void assertOnlyTheManifestHearsShutdown() {
        // Every receiver still matching ACTION_SHUTDOWN must be the manifest one; if none match,
        // the check also passes.
        for (BroadcastReceiver left : shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(Intent.ACTION_SHUTDOWN))) {
            assertTrue(left instanceof LorreniaFTBroadcastReceiver);
        }
    }

    /**
     * Checks all broadcasts sent so far for the start action carrying this file path; both strings
     * must match exactly.
     */
    private static boolean startSent(String path) {
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("agui.start.update.tpfireware.aciton".equals(sent.getAction())
                    && path.equals(sent.getStringExtra("test.filepath.value"))) {
                return true;
            }
        }
        return false;
    }

    // The updater writes its result to a sysfs node of the vendor's driver, which does not exist
    // here: the screens run to what the node's absence gives.
    @Test
    public void touchFirmwareUpdateWithoutTheResultNode() throws Exception {
        Activity activity = ItemRun.start(171).get();
        // Item 171 asks for the pad node's update as soon as it starts, and shows an "updating"
        // dialog.
        assertTrue(startSent("/sys/bus/platform/drivers/lorrenia_meta_card/lorrenia_pad"));
        AlertDialog updating = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(updating.isShowing());
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("agui.finish.update.tpfireware.aciton"));
        // After the finish broadcast, two seconds of idling let the screen read the missing node
        // and close the dialog.
        ItemRun.idleFor(2000);
        assertFalse(updating.isShowing());
        assertFalse(enabled(activity, R.id.buttom_button_1));
        // The pass button stays off, so only "faile" can be recorded.
        assertEquals("faile", click(activity, R.id.buttom_button_2, 171));
    }

    @Test
    public void lcdTpFirmwareUpdateWithoutTheResultNode() throws Exception {
        Activity activity = ItemRun.start(172).get();
        // Item 172 asks for the tpd node instead.
        assertTrue(startSent("/sys/bus/platform/drivers/lorrenia_meta_card/lorrenia_tpd"));
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("agui.finish.update.tpfireware.aciton"));
        ItemRun.idleFor(2000);
        // an unreadable result closes this screen's "updating" dialog too
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(enabled(activity, R.id.buttom_button_1));
    }

    @Test
    public void tpItoTakesTheVendorTestResult() throws Exception {
        Activity activity = ItemRun.start(173).get();
        // Idles for the vendor test's own duration so its result has arrived.
        ItemRun.idleFor(RawDataTest.TEST_MS);
        assertEquals(activity.getString(R.string.tpito_test_success),
                ((TextView) activity.findViewById(R.id.tpito_result_info)).getText().toString());
        assertEquals("ok", click(activity, R.id.buttom_button_1, 173));

        // The static nextResult is set to 1, and the next run reports failure: the pass button
        // stays off.
        RawDataTest.nextResult = 1;
        activity = ItemRun.start(173).get();
        ItemRun.idleFor(RawDataTest.TEST_MS);
        assertFalse(enabled(activity, R.id.buttom_button_1));
        assertEquals("faile", click(activity, R.id.buttom_button_2, 173));
    }

    @Test
    public void tpItoRunsAgainAfterAPause() throws Exception {
        // Pausing and resuming before the result arrives must not stop the success text from
        // showing.
        Activity activity = ItemRun.start(173).pause().resume().get();
        ItemRun.idleFor(RawDataTest.TEST_MS);
        assertEquals(activity.getString(R.string.tpito_test_success),
                ((TextView) activity.findViewById(R.id.tpito_result_info)).getText().toString());
    }
}
