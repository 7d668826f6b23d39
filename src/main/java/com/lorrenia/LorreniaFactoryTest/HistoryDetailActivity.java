/*
 * Shows one stored test-history record as colored text. The intent carries a position and a result
 * string ending in ",time:" plus epoch milliseconds. The suffix is split off for the heading, and
 * the rest is turned into display lines by LorreniaFactoryTestItem.getHistoryResult. Lines without
 * "!" are colored green. Lines with "!" and ":" are colored red after the first colon and have
 * their final character replaced by a space, while lines with "!" but no colon stay uncolored. A
 * missing position or empty data finishes the activity at once, and any parse exception is only
 * logged.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HistoryDetailActivity extends Activity {
    private String mTestItemAction;
    private StringBuffer mItemData;
    /**
     * Minute precision for the record's heading timestamp.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private TextView mTv;
    /**
     * These spans are shared and static, and each use goes through CharacterStyle.wrap so the same
     * span can be applied to several ranges of one builder.
     */
    private static ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
    private static ForegroundColorSpan greenSpan = new ForegroundColorSpan(Color.GREEN);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addPrivateFlags(0x88000000);
        setContentView(R.layout.history_item_activity);
        mTestItemAction = getIntent().getAction();
        // -1 is the default that marks a missing extra.
        int position = getIntent().getIntExtra("history_item_position", -1);
        String data = getIntent().getStringExtra("history_item_result");
        Log.i("HistoryDetailActivity", "oncreate:" + mTestItemAction + ",position:" + position
                + "\ndata:" + data);
        if (position == -1 || TextUtils.isEmpty(data)) {
            Log.i("HistoryDetailActivity", "data exception");
            Toast.makeText(this, "throw exception to finsih", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        try {
            mTv = (TextView) findViewById(R.id.history_tag);
            mItemData = new StringBuffer();
            // lastIndexOf uses only the final ",time:" marker. If the marker is absent, timePos is
            // -1, parsing starts at index 5, and a non-numeric tail throws into the catch below.
            int timePos = data.lastIndexOf(",time:");
            String timeStr = data.substring(timePos + ",time:".length(), data.length());
            Log.i("HistoryDetailActivity", "time:" + timeStr);
            long time = Long.parseLong(timeStr);
            data = data.substring(0, timePos);
            Log.i("HistoryDetailActivity", "origin:" + data);
            boolean isSingle = false;
            // position 11 marks a single-item history record
            if (position == 11) {
                isSingle = true;
                mItemData.append(getString(R.string.single_history_record)).append(" ")
                        .append(mDateFormat.format(new Date(time)));
            } else {
                mItemData.append(getString(R.string.recod_details_item_time, position + "",
                        mDateFormat.format(new Date(time))));
            }
            mItemData.append("\n");
            LorreniaFactoryTestItem item = new LorreniaFactoryTestItem(this, getIntent().getExtras(),
                    mTestItemAction);
            String resultData = item.getHistoryResult(data, isSingle);
            Log.i("HistoryDetailActivity", "result:" + resultData);
            mItemData.append(resultData);
            Log.i("HistoryDetailActivity", "data mItemData:" + mItemData.toString());
            // Each line is located again by searching the whole text, since split discards
            // offsets.
            String[] strArry = mItemData.toString().split("\n");
            SpannableStringBuilder ssb = new SpannableStringBuilder(mItemData.toString());
            for (int i = 0; i < strArry.length; i++) {
                Log.i("bravo_abcdef", "value empty array[i]" + strArry[i]);
                if (strArry[i] != null && strArry[i].contains("!")) { // 对多LED项进行判断，LED1/LED2/LED3...
                    if (strArry[i].contains(":")) {
                        String[] parts = strArry[i].split(":"); 
                        Log.i("bravo_HistoryDetailActivity", "array[i]:" + strArry[i] + ",item[0]:" + parts[0]);
                        // For labels LED and Key the line's last occurrence in the text is used,
                        // for other labels its first occurrence.
                        if (isLastIndex(parts[0])) {
                            // Example: line "Key:abc!" at offset 10 gives span 14 to 17 covering
                            // "abc", and then character 17 is replaced by a space. The one-for-one
                            // replacement keeps later offsets computed from mItemData valid in
                            // ssb.
                            ssb.setSpan(CharacterStyle.wrap(redSpan),
                                    mItemData.toString().lastIndexOf(strArry[i]) + parts[0].length() + 1,
                                    mItemData.toString().lastIndexOf(strArry[i]) + strArry[i].length() - 1,
                                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                            ssb.replace(mItemData.toString().lastIndexOf(strArry[i]) + strArry[i].length() - 1,
                                    mItemData.toString().lastIndexOf(strArry[i]) + strArry[i].length(), " ");
                        } else {
                            ssb.setSpan(CharacterStyle.wrap(redSpan),
                                    mItemData.toString().indexOf(strArry[i]) + parts[0].length() + 1,
                                    mItemData.toString().indexOf(strArry[i]) + strArry[i].length() - 1,
                                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                            ssb.replace(mItemData.toString().indexOf(strArry[i]) + strArry[i].length() - 1,
                                    mItemData.toString().indexOf(strArry[i]) + strArry[i].length(), " ");
                        }
                    } else {
                        // Lines with "!" but no colon get no span.
                        continue;
                    }
                } else {
                    // The whole line turns green; for duplicate lines only the first occurrence is
                    // found.
                    ssb.setSpan(CharacterStyle.wrap(greenSpan),
                            mItemData.toString().indexOf(strArry[i]),
                            mItemData.toString().indexOf(strArry[i]) + strArry[i].length(),
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                }

            }
            mTv.setText(ssb);
        } catch (Exception e) {
            Log.i("HistoryDetailActivity", "get data exception e:" + e.getMessage());
        }

    }

    /**
     * Exact, case-sensitive match on the text before the first colon.
     */
    private boolean isLastIndex(String string) {
        if ("LED".equals(string) || "Key".equals(string)) {
            return true; // 需要对多LED项进行判断，LED1/LED2/LED3...
        } else {
            return false;
        }
    }
}
