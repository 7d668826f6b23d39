/*
 * Drives a set's menu, the single-test grid, a set's history list with its detail screen, and the
 * summary of all histories under Robolectric, checking text colours and the intents each tap
 * starts. Every test builds its screens through open, which runs the full activity setup and then
 * ItemRun.idle. Started activities are read from the shadow's queue, where each
 * getNextStartedActivity call removes the intent it returns. Stored results go through
 * NvramOperate: the tests write record and history strings, then check what the screens show or
 * what a screen stores back.
 */
package com.lorrenia.LorreniaFactoryTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** A set's menu (NewItemTest), the single test grid and the history screens. */
@RunWith(RobolectricTestRunner.class)
public class SetScreensTest {
    /**
     * Prefix of every set's intent action, with the set name (pcba, mmi1..mmi4) appended; the same
     * string is the NVRAM key of the set's current run, and adding ".history" gives the key of its
     * earlier runs.
     */
    private static final String SET = "new.test.from.";

    @Before
    public void setUp() {
        // Installed before each test and uninstalled after it, with the NVRAM data written afresh
        // each time, so stored results from one test do not carry into the next.
        HostWiring.install(RuntimeEnvironment.getApplication());
        NvramOperate.writeNewAllData();
    }

    @After
    public void tearDown() {
        HostWiring.uninstall();
    }

    /**
     * setup() takes the activity through create, start, resume and visible; the idle afterwards
     * lets work posted during startup run before any view is read.
     */
    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        ItemRun.idle();
        return activity;
    }

    /**
     * Takes the oldest started intent off the queue and returns its class name, so calls must
     * follow the clicks in the same order.
     */
    static String started(Activity from) {
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void eachSetsMenuOpensWholeSingleAndHistory() throws Exception {
        // The record string fixes the history button's colour for each set, listed in colours in
        // the same order as sets.
        NvramOperate.writeRecordValue("1201222");
        String[] sets = {"pcba", "mmi1", "mmi2", "mmi3", "mmi4"};
        int[] colours = {Color.GREEN, Color.RED, Color.GREEN, Color.WHITE, Color.WHITE};
        for (int i = 0; i < sets.length; i++) {
            NewItemTest menu = open(NewItemTest.class, new Intent(SET + sets[i]));
            Button history = (Button) menu.findViewById(R.id.bt_show_history);
            assertEquals(colours[i], history.getCurrentTextColor());
            // Clicking history first means the next intent taken off the queue is the history one;
            // the later single and whole clicks each take their own.
            history.performClick();
            assertEquals(ShowHistoryActivity.class.getName(), started(menu));
            View whole = menu.findViewById(R.id.whole_test);
            View single = menu.findViewById(R.id.bt_single_test);
            if (i == 0) { // PCBA has no whole or single test outside SMT builds
                assertEquals(View.GONE, whole.getVisibility());
                assertEquals(View.INVISIBLE, single.getVisibility());
                continue;
            }
            // The grid is launched with the menu's own action, so it lists the same set's items.
            single.performClick();
            Intent grid = shadowOf(menu).getNextStartedActivity();
            assertEquals(SingleTest.class.getName(), grid.getComponent().getClassName());
            assertEquals(SET + sets[i], grid.getAction());
            // The whole test starts at the bar-code screen with FactoryMode "whole" and finishes
            // the menu.
            whole.performClick();
            Intent first = shadowOf(menu).getNextStartedActivity();
            assertEquals("whole", first.getStringExtra("FactoryMode"));
            assertEquals(TestBarCode.class.getName(), first.getComponent().getClassName());
            assertTrue(menu.isFinishing());
        }
    }

    /**
     * Builds a fresh cell with no view to reuse, so the colour comes from the adapter's current
     * data rather than a view drawn earlier.
     */
    private static int cell(GridView grid, int position) {
        View view = grid.getAdapter().getView(position, null, grid);
        return ((TextView) view.findViewById(R.id.text1)).getCurrentTextColor();
    }

    /** Taps the cell of the backlight item and passes it (slides the light) or backs out. */
    private static void runCell(SingleTest single, GridView grid, int position, boolean pass) {
        grid.performItemClick(null, position, grid.getItemIdAtPosition(position));
        IntentForResult started = shadowOf(single).getNextStartedActivityForResult();
        BgLightAct item = open(BgLightAct.class, started.intent);
        // Passing moves the light slider to 80 and then presses the pass button; failing backs
        // out, which the grid records as untested.
        if (pass) {
            ((SeekBar) item.findViewById(R.id.sb_togglescreenlight)).setProgress(80);
            item.findViewById(R.id.buttom_button_1).performClick();
        } else {
            item.onBackPressed();
        }
        // The item screen was built on its own rather than by the grid, so its result code and
        // intent are handed back by hand, which runs SingleTest's onActivityResult.
        shadowOf(single).receiveResult(started.intent, shadowOf(item).getResultCode(),
                shadowOf(item).getResultIntent());
    }

    @Test
    public void singleTestStoresAndRecoloursAnItemsResult() throws Exception {
        SingleTest single = open(SingleTest.class, new Intent(SET + "mmi1"));
        GridView grid = (GridView) single.findViewById(R.id.lorrenia_test_item);
        // Walks positions until the item id is 113, the backlight item that runCell drives; the
        // grid must contain that id.
        int light = 0;
        while (grid.getItemIdAtPosition(light) != 113) {
            light++;
        }
        // Black marks an untested cell.
        assertEquals(Color.BLACK, cell(grid, light));

        runCell(single, grid, light, true);
        // A pass turns the cell #009900 and stores "113:1," in the set's string.
        assertEquals(Color.parseColor("#009900"), cell(grid, light));
        assertTrue(NvramOperate.readValue(SET + "mmi1").contains("113:1,"));
        // one item passed, the rest untested: the set shows failed
        assertEquals("0", NvramOperate.readRecordValue().substring(2, 3));

        runCell(single, grid, light, false); // back: untested
        // Backing out returns the cell to black and stores "113:2,", the untested state.
        assertEquals(Color.BLACK, cell(grid, light));
        assertTrue(NvramOperate.readValue(SET + "mmi1").contains("113:2,"));
    }

    @Test
    public void historyListsTheRunsAndOpensOne() throws Exception {
        // The history key holds two earlier runs, each ending with its time and a "!"; the set's
        // own key holds the current run, in which item 101 is still untested (2).
        NvramOperate.writeToNvram("100:1,time:1000!100:0,101:1,time:2000!", SET + "mmi2.history");
        NvramOperate.writeToNvram("100:1,101:2,time:3000", SET + "mmi2");

        ShowHistoryActivity list = open(ShowHistoryActivity.class, new Intent(SET + "mmi2"));
        LinearLayout rows = (LinearLayout) list.findViewById(R.id.history_layout);
        // Three rows: both stored runs and the current run. The first run has every item passed
        // (green); the second has item 100 failed and the current one has 101 untested, so both
        // are red.
        assertEquals(3, rows.getChildCount());
        int[] colours = {Color.GREEN, Color.RED, Color.RED};
        for (int i = 0; i < 3; i++) {
            assertEquals(colours[i], ((Button) rows.getChildAt(i)).getCurrentTextColor());
        }
        rows.getChildAt(1).performClick();
        Intent run = shadowOf(list).getNextStartedActivity();
        // Tapping the second row passes position 2, counting from one, and that run's string
        // without its "!".
        assertEquals(2, run.getIntExtra("history_item_position", 0));
        assertEquals("100:0,101:1,time:2000", run.getStringExtra("history_item_result"));

        HistoryDetailActivity detail = open(HistoryDetailActivity.class, run);
        String text = ((TextView) detail.findViewById(R.id.history_tag)).getText().toString();
        String touch = detail.getString(R.string.touch_panel);
        String lcd = detail.getString(R.string.lcd);
        // The detail screen must name item 100 as the touch panel and 101 as the LCD, so 100:0
        // reads failed and 101:1 reads passed.
        assertTrue(text, text.contains(touch + ":" + detail.getString(R.string.str_failed)));
        assertTrue(text, text.contains(lcd + ":" + detail.getString(R.string.str_successed)));

        // mmi3 has no history written, so the list shows the no-record text instead of rows.
        ShowHistoryActivity empty = open(ShowHistoryActivity.class, new Intent(SET + "mmi3"));
        assertEquals(empty.getString(R.string.no_record),
                ((TextView) empty.findViewById(R.id.history_tv)).getText().toString());
    }

    @Test
    public void summaryOpensEachSetsHistory() throws Exception {
        // With this record the pcba button is hidden, mmi1 shows red and mmi2 green.
        NvramOperate.writeRecordValue("1201202");
        SummaryHistoryActivity summary = open(SummaryHistoryActivity.class, new Intent());
        assertEquals(View.GONE, summary.findViewById(R.id.pcba_history).getVisibility());
        assertEquals(Color.RED, ((Button) summary.findViewById(R.id.mmi1_history)).getCurrentTextColor());
        assertEquals(Color.GREEN, ((Button) summary.findViewById(R.id.mmi2_history)).getCurrentTextColor());
        int[] ids = {R.id.mmi1_history, R.id.mmi2_history, R.id.mmi3_history, R.id.mmi4_history};
        // Each mmi button opens the history list with that set's action; index 0 gives mmi1.
        for (int i = 0; i < ids.length; i++) {
            summary.findViewById(ids[i]).performClick();
            Intent history = shadowOf(summary).getNextStartedActivity();
            assertEquals(ShowHistoryActivity.class.getName(), history.getComponent().getClassName());
            assertEquals(SET + "mmi" + (i + 1), history.getAction());
        }
        // The aging button opens an activity in another package, matched by its short component
        // name.
        summary.findViewById(R.id.aging_history).performClick();
        assertEquals("com.bhpme.AgingTest/.ShowHistoryActivity",
                shadowOf(summary).getNextStartedActivity().getComponent().flattenToShortString());
    }
}
