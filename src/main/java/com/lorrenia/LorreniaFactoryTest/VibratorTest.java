/*
 * Runs the vibrator check: a randomly chosen repeating pattern plays, the tester picks the
 * matching mode from a three-entry list, and a match enables the inherited success button. The
 * list takes one answer and then locks until the retest button cancels the vibration and starts a
 * new random pattern. onStop cancels the vibration so the repeating pattern stops when the screen
 * is left.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Random;

public class VibratorTest extends LorreniaFactoryTestItemActivity {
    private boolean is_OK;
    private Vibrator mVibrator;
    /**
     * Index into mStringArray of the pattern now playing; only 0 (interval) or 1 (persistent) is
     * ever chosen, so the no-vibration entry never matches.
     */
    private int randomPosition;
    private ListView mModeList ;
    private Button mReTest;
    private TextView mButtonBottomHint;
    private ArrayAdapter adapter = null; 
    private ArrayList<String> mStringArray = new ArrayList<String>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
       
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.shake));
        setContentView(R.layout.test_shake);
        
        randomPosition = new Random().nextInt(2);//randomly choose a vibrator mode
        mModeList = (ListView) findViewById(R.id.vibrat_lv);
        // The entry order must match randomPosition: 0 is interval, 1 persistent, 2 no vibration.
        mStringArray.clear();
        mStringArray.add(getString(R.string.vibrat_interval_mode));
        mStringArray.add(getString(R.string.vibrat_persistent_mode));
        mStringArray.add(getString(R.string.no_vibrat_mode));
      
        adapter = new ArrayAdapter(this, R.layout.array_adapter, mStringArray);
        mModeList.setAdapter(adapter);    
        mVibrator = (Vibrator)getApplication().getSystemService(VIBRATOR_SERVICE);
        //first start 
        mVibrator.vibrate(new long[]{0, 1500, (randomPosition==0 ? 2000 : 0), 1500}, 2);

        mTestSuccess = (Button) findViewById(R.id.buttom_button_1);
        mTestSuccess.setEnabled(false);
        mTestFail = (Button) findViewById(R.id.buttom_button_2);
        mButtonBottomHint = (TextView) findViewById(R.id.button_bottom_hint);
        mButtonBottomHint.setText(R.string.hint_feel_the_vibrations);
        mButtonBottomHint.setVisibility(View.GONE);
        mReTest = (Button) findViewById(R.id.buttom_button_3);
        mReTest.setVisibility(View.VISIBLE);
        mReTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops the current pattern before starting a new one and unlocks the list that
                // the previous answer disabled.
                mVibrator.cancel();
                mButtonBottomHint.setVisibility(View.GONE);
                mModeList.setClickable(true);
                mModeList.setEnabled(true);
                randomPosition = new Random().nextInt(2);//randomly choose a vibrator mode
                mVibrator.vibrate(new long[]{0, 1500, (randomPosition==0 ? 2000 : 0), 1500}, 2);
            }
        });
        mModeList.setClickable(true);
        mModeList.setEnabled(true);
            mModeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                        long id) {
                    Log.i("taoqiong_abcdef", "position:"+position+",randomPosition:"+randomPosition);
                    mButtonBottomHint.setVisibility(View.VISIBLE);
                    // Any answer stops the vibration; the hint turns green with success text on a
                    // match and red otherwise, and the list is then disabled.
                    mVibrator.cancel();
                    if(position == randomPosition){
                        VibratorTest.this.mTestSuccess.setEnabled(true);
                        mButtonBottomHint.setText(getString(R.string.shake)+getString(R.string.button_item_succeed));
                        mButtonBottomHint.setTextColor(Color.GREEN);
                    }else{
                        mButtonBottomHint.setText(getString(R.string.shake)+getString(R.string.button_item_failure));
                        mButtonBottomHint.setTextColor(Color.RED);
                    }
                    mModeList.setClickable(false);
                    mModeList.setEnabled(false);
                }
            });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A repeating pattern runs until cancelled, so it has to be stopped when the screen is
        // left.
        mVibrator.cancel();
    }
    public boolean isIs_OK() {
        return is_OK;
    }

    public void setIs_OK(boolean is_OK) {
        this.is_OK = is_OK;
    }

}
