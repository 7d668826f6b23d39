/*
 * Shows the results of an automatic test run as coloured text and lets the operator go back to the
 * main test list or continue. The result string is split into lines. A line containing "!" is a
 * failure, and the text after its first colon is coloured red. Other lines are coloured green. The
 * Back button is hidden when no line contains "!". "Go on" opens the next item given by the
 * "agui_next_test" extra, using LorreniaFactoryTestItem.gotoActivity.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * UI to show one item result in auto test mode
 */
public class AutoTestItemResultActivity extends LorreniaFactoryTestItemActivity implements View.OnClickListener {
    private Button mBack ,mGoOnButton;
    private int mId;
    private TextView mShowResult;
    private LorreniaFactoryTestItem mItem;
    /**
     * CharacterStyle.wrap is applied to these shared spans before each use so that one style
     * object can mark several ranges in the same text.
     */
    private static ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
    private static ForegroundColorSpan greenSpan =new ForegroundColorSpan(Color.GREEN);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auto_test_result);
        setTitle(R.string.pcba_auto_test_items_result_title);

        mBack = (Button) findViewById(R.id.buttom_button_1);
        mBack.setText(R.string.str_tips_back);
        mBack.setOnClickListener(this);

        mGoOnButton = (Button) findViewById(R.id.buttom_button_2);
        mGoOnButton.setText(R.string.auto_go_on_to_rest);

        mShowResult = (TextView) findViewById(R.id.reuslt_tv_id);
        mShowResult.setTextColor(Color.GREEN);
        mGoOnButton.setOnClickListener(this);

        // -100 marks a missing next-item id; onClick then ignores the go-on button.
        mId = getIntent().getIntExtra("agui_next_test", -100);
        Log.i("AutoTestItemResultActivity", "mId:"+mId);
        mItem = new LorreniaFactoryTestItem (this, getIntent().getExtras(), getIntent().getAction());
        String result =mItem.getAutoTestResult();
        Log.i("AutoTestItemResultActivity", "result:"+result);

        try{
            // With no failure marker there is nothing to return to fix, so Back is hidden. A null
            // result leaves Back visible, and split then throws; the catch below only logs, and
            // the text stays unset.
            if(result != null && !result.contains("!")) {
                mBack.setVisibility(View.INVISIBLE);
            }
            String[] array = result.split("\n");
            SpannableStringBuilder builder = new SpannableStringBuilder (result);
            for(int i=0; i<array.length; i++) {
                Log.i("taoqiong_abcdef","value empty array[i]" + array[i]);
                if(array[i] != null && array[i].contains("!")) {
                    if(array[i].contains(":")) {
                        String[] item = array[i].split(":");
                        Log.i("taoqiong_HistoryDetailActivity","array[i]:"+array[i] +",item[0]:"+item[0]);
                        // Example: result "Key:pass\nAudio:fail!". The second line starts at 9 and
                        // item[0] is "Audio", so the span runs from 15 to 19, covering "fail". The
                        // replace then turns the last character at 19 into a space. A line with
                        // "!" but no colon gets no span.
                        builder.setSpan(CharacterStyle.wrap(redSpan),result.indexOf(array[i]) + item[0].length()+1, result.indexOf(array[i]) + array[i].length()-1, builder.SPAN_INCLUSIVE_INCLUSIVE);
                        builder.replace(result.indexOf(array[i])+array[i].length()-1, result.indexOf(array[i])+array[i].length(), " ");
                    }
                } else {
                    // indexOf finds the first occurrence, so two identical lines both colour the
                    // first one.
                    builder.setSpan(CharacterStyle.wrap(greenSpan), result.indexOf(array[i]), result.indexOf(array[i]) + array[i].length(), builder.SPAN_INCLUSIVE_INCLUSIVE);
                }
            }
            mShowResult.setText(builder);
        } catch(Exception e) {
            Log.i("AutoTestItemResultActivity", "e:"+e.getMessage());
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v == mBack) {
            Intent backActivityIntent = new Intent();
            backActivityIntent.setClass(AutoTestItemResultActivity.this, LorreniaFactoryTest.class);
            startActivity(backActivityIntent);
            finish();
        } else if (v == mGoOnButton) {
            if (mId == -100) {
                return;
            }
            // The "auto_result_mode" argument is passed to gotoActivity together with the next
            // item id.
            Intent nextActivityIntent = mItem.gotoActivity(mId,"auto_result_mode");
            startActivity(nextActivityIntent);
            finish();
        }
    }
}
