/*
 * Checks the rules that results and records follow. It covers how record text maps to per-item
 * results and back, when a set counts as passed, and how history text is worded. It also covers
 * the order a whole run visits items, and how NvramOperate stores slots, trims history, derives
 * record flags and copes with failed reads and oversized images. setUp installs HostWiring and
 * rewrites all NVRAM data before every test, so each test starts from fresh records. Record text
 * is comma-separated id:code pairs, usually ending in a time pair.
 */
package com.lorrenia.LorreniaFactoryTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;
import vendor.mediatek.hardware.nvram.V1_0.INvram;

/** The rules the sets, runs and records rest on (default build: item list 134, 103, 100, ...). */
@RunWith(RobolectricTestRunner.class)
public class RecordRulesTest {
    /**
     * Key of the mmi1 set, passed both as the item set and as the NVRAM slot name.
     */
    private static final String MMI1 = "new.test.from.mmi1";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        HostWiring.install(app);
        NvramOperate.writeNewAllData();
    }

    @After
    public void tearDown() {
        HostWiring.uninstall();
    }

    private LorreniaFactoryTestItem item(String set) {
        // Builds the item list for one set; the second argument is null in every test here.
        return new LorreniaFactoryTestItem(app, null, set);
    }

    @Test
    public void recordTextDecodesToResultsAndEncodesBack() {
        // Codes 1, 0, 4 and 3 read back as ok, faile, autoOk and autoFaile.
        NvramOperate.writeToNvram("134:1,103:0,100:4,104:3,time:9", MMI1);
        LorreniaFactoryTestItem item = item(MMI1);
        Bundle results = item.getBundle();
        assertEquals("ok", results.getString("134"));
        assertEquals("faile", results.getString("103"));
        assertEquals("autoOk", results.getString("100"));
        assertEquals("autoFaile", results.getString("104"));
        // 101, absent from the record, reads as normal.
        assertEquals("normal", results.getString("101"));
        // Encoding follows the item list order, not the record order. Unlisted items such as 151
        // and 101 come back with code 2.
        assertTrue(item.getResultFromBundle().startsWith("134:1,103:0,100:4,151:2,104:3,101:2,"));

        NvramOperate.writeToNvram("134:1;103:0,time:9", MMI1); // a ';' voids the record
        // The whole record is dropped, so even 134, coded 1, reads as normal.
        assertEquals("normal", item(MMI1).getBundle().getString("134"));
    }

    @Test
    public void passAndHistoryRules() {
        ShadowSystemProperties.override("ro.agui.rom.test", "true"); // lists the RAM item 157
        LorreniaFactoryTestItem item = item(MMI1);
        // Passes with 134 ok and 100 autoOk and a time, even though the record also holds 999,
        // which is not listed, and 157 at 0.
        assertTrue(item.isPassResult("134:1,100:4,999:0,157:0,time:5", false, MMI1));
        // Code 2 and code 3 at item 100 each make the set fail.
        assertFalse(item.isPassResult("134:1,100:2,time:5", false, MMI1));
        assertFalse(item.isPassResult("134:1,100:3,time:5", false, MMI1));

        // History text gives each pair as name:status in record order. Here 0 reads untested, 4
        // failed and 2 succeeded, and every line but the succeeded one ends with "!".
        assertEquals(app.getString(R.string.power_supply) + ":" + app.getString(R.string.recod_details_item_tag_untested) + "!\n"
                + app.getString(R.string.touch_panel) + ":" + app.getString(R.string.str_failed) + "!\n"
                + app.getString(R.string.bar_code) + ":" + app.getString(R.string.str_successed) + "\n",
                item.getHistoryResult("100:0,134:4,103:2", false));
    }

    @Test
    public void wholeRunGoesThroughTheListInOrderThenBackToTheSet() {
        LorreniaFactoryTestItem item = item(MMI1);
        List<Integer> visited = new ArrayList<Integer>();
        // -1 starts the walk before the first item. Each returned intent carries the next item in
        // currId, until one is flagged is_from_finish.
        Intent next = item.gotoActivity(-1, "whole");
        while (!next.getBooleanExtra("is_from_finish", false)) {
            visited.add(Integer.valueOf(next.getStringExtra("currId")));
            next = item.gotoActivity(visited.get(visited.size() - 1), "whole");
        }
        List<Integer> listed = new ArrayList<Integer>();
        for (int i = 0; i < item.getItemCount(); i++) {
            listed.add(item.getItemId(i));
        }
        // The walk must visit exactly the listed items, in order, with none skipped or repeated.
        assertEquals(listed, visited);
        // The finishing intent leads back to NewItemTest, and the last broadcast sent is
        // action_goto_finish. Unit mode goes to SingleTest instead.
        assertEquals(NewItemTest.class.getName(), next.getComponent().getClassName());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("action_goto_finish", sent.get(sent.size() - 1).getAction());
        assertEquals(SingleTest.class.getName(),
                item.gotoActivity(0, "unit").getComponent().getClassName());
    }

    @Test
    public void nvramSlotsHistoryAndRecordFlags() throws Exception {
        String[] keys = {"mmi1", "pcba", "mmi1.history", "pcba.history", "mmi2", "mmi2.history",
                "mmi3", "mmi3.history", "mmi4", "mmi4.history"};
        StringBuilder slots = new StringBuilder();
        for (String key : keys) {
            // Each of the ten slots gets its own key plus ":1", so the file layout can be checked
            // byte for byte below.
            NvramOperate.writeToNvram(key + ":1", "new.test.from." + key);
            slots.append(key).append(":1$");
        }
        byte[] fileA = Files.readAllBytes(INvram.FileNvram.fileFor(
                "/data/nvram/APCFG/APRDCL/LORRENIA_NEW_FACTORYTEST_HISTORY").toPath());
        // All ten slots share one file, each stored as its value plus "$" in the order above,
        // followed by a NUL.
        assertTrue(new String(fileA).startsWith(slots + "\0"));
        assertEquals("mmi3:1", NvramOperate.readValue("new.test.from.mmi3"));

        String history = "new.test.from.pcba.history";
        // Twelve runs are appended through getNewHistoryData.
        for (int run = 1; run <= 12; run++) {
            NvramOperate.writeToNvram(NvramOperate.getNewHistoryData("134:" + run, history), history);
        }
        String[] runs = NvramOperate.readValue(history).split("!");
        // Only ten runs are kept, so the first two (134:1 and 134:2) are dropped, and each kept
        // run has a time added.
        assertEquals(10, runs.length);
        assertTrue(runs[0].startsWith("134:3,time:"));

        // Every flag starts at 2 before updateRecordData derives them from the slots written
        // below.
        NvramOperate.writeRecordValue("2222222");
        NvramOperate.writeToNvram("134:1,100:4,time:5", "new.test.from.pcba");
        NvramOperate.writeToNvram("134:1,100:2,time:5", "new.test.from.mmi2");
        NvramOperate.writeToNvram("134:2,time:5", "new.test.from.mmi3");
        NvramOperate.writeToNvram("134:1,100:3", "new.test.from.mmi4"); // no time: never run
        NvramOperate.updateRecordData();
        // pcba passed, mmi1 ("mmi1:1", no time) and mmi3 untested, mmi2 part-run: failed
        assertEquals("1220222", NvramOperate.readRecordValue());
    }

    /** Gives NvramOperate a handle of the NVRAM service whose read number n fails. */
    private static void failRead(int n) throws RemoteException {
        // The real service is fetched first, and every call the wrapper does not fail is passed on
        // to it.
        INvram nvram = INvram.getService();
        // A one-element array, so the anonymous class can change the counter it captures.
        int[] reads = {0};
        // Replaces NvramOperate's static handle. Reads are counted across every later call until
        // the next failRead, so n picks one read in a sequence of calls.
        ReflectionHelpers.setStaticField(NvramOperate.class, "mAgent", new INvram() {
            @Override
            public String readFileByName(String path, int size) throws RemoteException {
                if (++reads[0] == n) {
                    throw new RemoteException("dead object");
                }
                return nvram.readFileByName(path, size);
            }

            @Override
            public int writeFileByNamevec(String path, int size, ArrayList<Byte> data)
                    throws RemoteException {
                return nvram.writeFileByNamevec(path, size, data);
            }
        });
    }

    @Test
    public void aFailedNvramReadIsRetriedAndNeverWritesOverTheData() throws Exception {
        NvramOperate.writeToNvram("134:1,time:5", MMI1);
        // 7 flags plus 186 spaces put the SN at offset 193.
        NvramOperate.writeRecordNvRam("1222222" + " ".repeat(186) + "SN42"); // the SN at 193
        failRead(1);
        // The first read fails, yet the value still comes back, so the read is retried.
        assertEquals("134:1,time:5", NvramOperate.readValue(MMI1));
        failRead(2); // getNewData's read, after writeToNvram's readValue
        // A failed read inside this write must not turn into writing over the stored data, so MMI1
        // keeps its record.
        NvramOperate.writeToNvram("134:0,time:6", "new.test.from.mmi2");
        assertEquals("134:1,time:5", NvramOperate.readValue(MMI1));
        assertEquals("134:0,time:6", NvramOperate.readValue("new.test.from.mmi2"));
        failRead(1);
        // The first read fails and is retried, giving back the same flags.
        assertEquals("1222222", NvramOperate.readRecordValue());
        failRead(2); // writeRecordValue's read, after readRecordValue's
        NvramOperate.writeRecordValue("1202222");
        // The record write after a failed read leaves the SN at offset 193 in place.
        assertEquals("SN42", NvramOperate.getBoardSN());
    }

    @Test
    public void anOversizedImageDropsTheOldestHistoryAndKeepsEverySlot() {
        NvramOperate.writeToNvram("134:1,time:5", MMI1);
        // Each run is 11 + 20000 + 1 = 20012 characters, so seven runs come to 140084, more than
        // the image holds.
        String run = "134:1,time:" + "0".repeat(20000) + "!";
        NvramOperate.writeToNvram(run.repeat(7), "new.test.from.mmi2.history");
        assertEquals("134:1,time:5", NvramOperate.readValue(MMI1));
        // Only the oldest run is dropped, so six are kept, and other slots such as MMI1 keep their
        // data.
        assertEquals(run.repeat(6), NvramOperate.readValue("new.test.from.mmi2.history"));
    }
}
