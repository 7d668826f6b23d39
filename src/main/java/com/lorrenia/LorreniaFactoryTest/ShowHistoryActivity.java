/*
 * Reads a test set's history and latest record from NVRAM through NvramOperate and builds one
 * button row per stored entry in history_layout. LorreniaFactoryTestItem.isPassResult decides each
 * row's colour. showHistory clears the layout first, so every run rebuilds all rows. Each row
 * passes its position and raw entry to HistoryDetailActivity, which is started with the same
 * action so it reads the same set.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Lists the stored runs of one test set (the intent action): the whole-run history entries
 * (numbered 1 to 10, oldest first) and then the set's latest record (position 11). A row is green
 * when the run passed and red otherwise; a tap opens HistoryDetailActivity with the raw entry.
 */
public class ShowHistoryActivity extends Activity {
    private static final String TAG = "ShowHistoryActivity";
    /**
     * addRow labels a row as the latest record, rather than as a numbered run, when its position
     * equals this value.
     */
    private static final int SINGLE_POSITION = 11;

    private String mTestItemAction;
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private LinearLayout mHistoryLayout;
    private TextView mHistoryTv;
    private LorreniaFactoryTestItem mItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.show_history);
        mTestItemAction = getIntent().getAction();
        mHistoryLayout = (LinearLayout) findViewById(R.id.history_layout);
        mHistoryTv = (TextView) findViewById(R.id.history_tv);
        // Built without a bundle, only to judge stored entries by this set's rules.
        mItem = new LorreniaFactoryTestItem(this, null, mTestItemAction);
        showHistory();
    }

    private void showHistory() {
        mHistoryLayout.removeAllViews();
        // "<set>.history" holds up to ten whole runs "id:code,...,time:<ms>!", oldest first.
        ArrayList<String> entries = new ArrayList<String>();
        String histories = NvramOperate.readValue(mTestItemAction + ".history");
        Log.i(TAG, "history:" + histories);
        // Empty pieces are skipped. Example: "a!!b!" splits into "a", "" and "b", which gives rows
        // 1 and 2 only.
        String[] array = histories.split("!");
        for (int i = 0; i < array.length; i++) {
            if (!TextUtils.isEmpty(array[i])) {
                entries.add(array[i]);
            }
        }
        for (int i = 0; i < entries.size(); i++) {
            // Positions start at 1 and follow the stored order.
            addRow(i + 1, entries.get(i), false);
        }

        // The latest record of the set, written by a whole run or by SingleTest.
        String single = NvramOperate.readValue(mTestItemAction);
        Log.i(TAG, "single:" + single);
        boolean hasSingle = !TextUtils.isEmpty(single);
        if (hasSingle) {
            // isSingle tells isPassResult that this entry is the latest-record format, not a
            // history entry.
            addRow(SINGLE_POSITION, single, true);
        }

        if (entries.isEmpty() && !hasSingle) {
            mHistoryTv.setText(R.string.no_record);
        } else {
            mHistoryTv.setText(R.string.history_title);
        }
    }

    private void addRow(final int position, final String data, boolean isSingle) {
        View view = LayoutInflater.from(this).inflate(R.layout.history_item, mHistoryLayout, false);
        Button row = (Button) view.findViewById(R.id.history_item);
        String time = getTime(data);
        if (position == SINGLE_POSITION) {
            row.setText(getString(R.string.single_history_record) + " " + time);
        } else {
            // The position goes into the format string as text, next to the formatted time.
            row.setText(getString(R.string.recod_details_item_ttle, position + "", time));
        }
        if (mItem.isPassResult(data, isSingle, mTestItemAction)) {
            row.setTextColor(Color.GREEN);
        } else {
            row.setTextColor(Color.RED);
        }
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action identifies the set the entry belongs to for the detail screen.
                Intent intent = new Intent(mTestItemAction);
                intent.setClass(ShowHistoryActivity.this, HistoryDetailActivity.class);
                intent.putExtra("history_item_position", position);
                intent.putExtra("history_item_result", data);
                startActivity(intent);
            }
        });
        mHistoryLayout.addView(view);
    }

    /**
     * Formats the "time:<ms>" that ends every stored entry.
     */
    private String getTime(String data) {
        // The last ",time:" is used so that nothing earlier in the entry can match. Example:
        // "a:1,time:1000" gives timePos 3, so parsing starts at index 9 and reads 1000 ms.
        int timePos = data.lastIndexOf(",time:");
        return mDateFormat.format(new Date(Long.parseLong(data.substring(timePos + ",time:".length()))));
    }
}
