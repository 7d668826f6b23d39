/*
 * Runs a factory touchpad test in which the operator must complete four horizontal swipes, one in
 * each band of the pad. While the activity is open it sets the global setting
 * "touchpad_switch_value" to 1 if it was 0, and puts it back to 0 on destroy or on a shutdown
 * broadcast. Generic motion events go to onTouch. On DOWN it records the start point, on SCROLL it
 * checks the step between samples, and on UP it records the end point and calls updateView.
 * updateView maps the stroke to a line by its start and end coordinates and hands it to
 * updateData, which hides that line and enables the pass button once none remain. Five releases
 * without a newly completed line mark the test as failed and stop event handling until Retest is
 * pressed.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.HashSet;

public class AguiTPKeyTest extends LorreniaFactoryTestItemActivity {
	/**
	 * Both collections are keyed "line_1" to "line_4" and are refilled by initView. mKeyMap gives
	 * updateData the view to hide, and mKeySet holds the lines not yet completed.
	 */
	private HashMap<String,View> mKeyMap = new HashMap<String,View>();
	private HashSet<String> mKeySet = new HashSet<String>();
    private LinearLayout mTouchView;
    /**
     * Previous scroll sample, reset to these values on each DOWN. A temp_x of -10 marks that no
     * scroll sample has been seen yet, so the jump check skips the first sample.
     */
    private float temp_x = -10;
    private float temp_y = 115;
    /**
     * Cleared when a scroll sample moves more than 70 left of the previous one. updateView counts
     * a line only while it is true.
     */
    private boolean isOkX = true;
    private boolean isOkY = true;
    private float mDownPositionX = 0;
    private float mDownPositionY = 0;
    private float mUpPositionX = 0;
    private float mUpPositionY = 0;
    /**
     * Set when two consecutive scroll samples are at least 350 apart in x. Once set, updateView
     * shows a red hint and disables the touch view until Retest.
     */
    private boolean tpBroken = false;
    private boolean mSignalTestOk = true;
    /**
     * The top row may also be done in two short halves. A left half stores its time here, and a
     * right half within 800 ms of it counts as line_1.
     */
    private boolean line1_left = false;
    private long line1_up_time = 0;
    private TextView mButtonBottomHint;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The old value is kept so that cleanup only turns the setting back off when it was off
        // before the test started.
        originStatus = Settings.Global.getInt(getContentResolver(),"touchpad_switch_value", 0);
        if(originStatus == 0 )
        {
            Settings.Global.putInt(getContentResolver(),"touchpad_switch_value", 1);
        }

        // Ensures the setting is also restored if the device shuts down while the test is open.
        IntentFilter mFilter = new IntentFilter(Intent.ACTION_SHUTDOWN);
        registerReceiver(mShutdownReceiver,mFilter);

        setTitle(R.string.agui_tp_key_test);
        setContentView(R.layout.g61_touch_pad_test);
        mTestSuccess = (Button) findViewById(R.id.buttom_button_1);
        // Only updateData enables this, once all four lines are done.
        mTestSuccess.setEnabled(false);
        mTestFail = (Button)findViewById(R.id.buttom_button_2);
        mReTest = (Button) findViewById(R.id.buttom_button_3);
        mReTest.setVisibility(View.VISIBLE);
        mReTest.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // initView brings back all four lines and zeroes times. tpBroken is cleared and
                // the touch view re-enabled because updateView disabled it when it found a broken
                // point.
                initView();
                if (mTestSuccess.isEnabled()) {
                    mTestSuccess.setEnabled(false);
                }
                tpBroken = false;
                mTouchView.setEnabled(true);
                mButtonBottomHint.setText(R.string.agui_tp_key_test_hint);
                mButtonBottomHint.setTextColor(Color.GREEN);
            }
        });
        mButtonBottomHint = (TextView) findViewById(R.id.button_bottom_hint);
        mButtonBottomHint.setVisibility(View.VISIBLE);
        mButtonBottomHint.setText(R.string.agui_tp_key_test_hint);
        mTouchView = (LinearLayout) findViewById(R.id.touch_pad_layout);

        initData();
        initView();
    }
    @Override
    public void onBackPressed() {
        //屏蔽返回键
    }
    private void initData() {
    }
    /**
     * Looks the line views up by name, so the layout must define ids line_1 to line_4.
     */
    private void initView() {
    	times = 0;
    	mKeyMap.clear();
    	mKeySet.clear();
    	for (int i = 1; i <= 4; i++) {
    	int id = getResources().getIdentifier("line_" + i, "id", getPackageName());
    	View lineView = findViewById(id);
    	lineView.setVisibility(View.VISIBLE);
    		mKeyMap.put("line_" + i, lineView);
    		mKeySet.add("line_" + i);
    	}

    }
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mShutdownReceiver);

        if(originStatus == 0 )
        {
            Settings.Global.putInt(getContentResolver(),"touchpad_switch_value", 0);
        }
    };
    /**
     * times counts releases since the last newly completed line. It is reset by initView and
     * updateData and checked against 5.
     */
    public int originStatus = -1 ;
    public int times = 0;

    private BroadcastReceiver mShutdownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(originStatus == 0 )
            {
                Settings.Global.putInt(context.getContentResolver(),"touchpad_switch_value", 0);
            }

        }
    };
    /**
     * Bands by y: up to 210 is line_1, 211–386 is line_2, 387–584 is line_3, and 585 or more is
     * line_4. A stroke must start at x ≤ 258 and end at x ≥ 1221, or ≥ 1100 for line_4, which is
     * checked first. Example: down at (200,100), up at (1250,120) gives line_1.
     */
    protected void updateView() {
    	if (tpBroken) {	//检测到坏点时显示红色提示
    		 mButtonBottomHint.setText("触摸按键板有坏点");
    		 mButtonBottomHint.setTextColor(Color.RED);
    		 mTouchView.setEnabled(false);
    		 return;
		}
        // If the stroke moved back left, no line is counted, but times has still been incremented
        // for this release.
        if (isOkX) {
            if (mDownPositionY >= 585 && mUpPositionY >= 585 && mDownPositionX <= 258 && mUpPositionX >= 1100) {
                updateData("line_4");
                return;
            }
         if (mDownPositionX <= 258 && mUpPositionX >= 1221) {
        	 if (mDownPositionY <= 210 && mUpPositionY <= 210) {
        		 updateData("line_1");
        	 } else if (mDownPositionY >= 211 && mDownPositionY <= 386
        			 && mUpPositionY >= 211 && mUpPositionY <= 386) {
        		 updateData("line_2");
        	 } else if (mDownPositionY >= 387 && mDownPositionY <= 584
        			 && mUpPositionY >= 387 && mUpPositionY <= 584) {
        		 updateData("line_3");
        	 } else if (mDownPositionY >= 585 && mUpPositionY >= 585) {
        		 //已在上面按 line_4 处理
        	 }
         } else if (mDownPositionX <= 200 && mUpPositionX >= 300) {
        		 if (mDownPositionY <= 210 && mUpPositionY <= 210) {
        			 line1_left = true;
        			 line1_up_time = System.currentTimeMillis();
        		 }
        	 } else if (mDownPositionX <= 1180 && mUpPositionX >= 1280) {
        		 if (mDownPositionY <= 210 && mUpPositionY <= 210) {
        			 if (line1_left) {
                        Log.i("jdoe_touchpad_test_up","time:"+(System.currentTimeMillis()-line1_up_time));
                         if (System.currentTimeMillis()-line1_up_time>800) {//说明两次跨度时间还是有点大
                             line1_up_time = 0;
                             line1_left = false;
                         }
					}
        			 if (line1_left) {
        				 updateData("line_1");
					}
		}
        	 }else if(mDownPositionX<=1180 && mDownPositionY <=210 && mUpPositionY<=210){  //非第一行的非固定宽度的连续触摸事件（说明上一个动作刚刚的左上方）
                 // While the left half is armed, this undoes the increment from the current
                 // release, so it does not count toward the failure limit.
                 if(this.line1_left) times--;
             }
        }

        // Shows the failure text. From now on onGenericMotionEvent drops events.
        if (times>=5) {
        	  mButtonBottomHint.setTextColor(Color.RED);
        	   mButtonBottomHint.setText(R.string.key_touchpad_test_fail);
		}

    }

    /**
     * The view is hidden even for a repeat. times is reset, and the line removed, only when the
     * line was still pending, so repeating a finished line does not reset the counter. The line
     * must be one of the four map keys.
     */
    private void updateData(String line) {
    	mKeyMap.get(line).setVisibility(View.INVISIBLE);
    	Log.i("jdoe_size", "2mKeySet size:"+mKeySet.size()+",contains:"+mKeySet.contains(line));
    	if (mKeySet.contains(line)) {
			  times = 0;
			  mKeySet.remove(line);
		}
 
    	Log.i("jdoe_size", "1mKeySet size:"+mKeySet.size()+",contains:"+mKeySet.contains(line));
        if (mKeySet.size() == 0) {
            if (!mTestSuccess.isEnabled()) {
            	 mTestSuccess.setEnabled(true);
				}
            // With this config flag the test also finishes on its own with a success toast once
            // all lines are done.
            if (LorreniaFactoryTest.mG61PadConfig) {
            	 Toast.makeText(this, R.string.fingerprint_test_success, Toast.LENGTH_SHORT).show();
            	 this.finish();
			}
        }
	}
    private Button mReTest;

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Events are dropped until Retest calls initView, which sets times back to 0.
        if (times>=5) {
		return false;
	}
    	onTouch(event);
    	return super.onGenericMotionEvent(event);
    }
    /**
     * Always returns true. Any exception is only logged, and the current coordinates are shown in
     * the title.
     */
    public boolean onTouch(MotionEvent event) {

        try {
            int action = event.getAction();
            Log.i("jdoe_touchpad_test", "x:" + event.getX() + ",y:" + event.getY());
    		String desc = "(x:"+event.getX()+",y:"+event.getY()+")";
            setTitle(getString(R.string.agui_tp_key_test)+desc);
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    Log.i("jdoe_touchpad_test_down", "x:" + event.getX() + ",y:" + event.getY());
                    temp_x = -10;
                    temp_y = 115;
                    isOkX = true;
                    isOkY = true;
                    mDownPositionX = event.getX();
                    mDownPositionY = event.getY();
                    break;
                case MotionEvent.ACTION_UP:
                	// Every release counts toward the limit of five before updateView decides
                	// whether it completed a line.
                	times++;
                    mUpPositionX = event.getX();
                    mUpPositionY = event.getY();
                    Log.i("jdoe_touchpad_test_up", "x:" + event.getX() + ",y:" + event.getY());
                    updateView();

                    break;

                // Compares each sample with the previous one. Example: temp_x 100 and x 500 give a
                // jump of 400, which is at least 350, so tpBroken is set. A leftward step of more
                // than 70 clears isOkX instead.
                case MotionEvent.ACTION_SCROLL:
                	Log.i("jdoe_touchpad_test_move_X",
                          "valueX:"+ (event.getX() - temp_x) +",temp_x:"+temp_x+",event.getX():"+ event.getX());
                    if (temp_x - event.getX() > 70) {
                        isOkX = false;
                    } else {
                    	if (((event.getX() - temp_x) >= (250 + 100)) && (temp_x != -10)) {
                    		Log.i("jdoe_touchpad_test_move_X", "true");
                    		tpBroken = true;
						}
                    }
                    Log.i("jdoe_touchpad_test_move_Y",
                          "valueY:"+ (event.getY() - temp_y) +",temp_y:"+temp_y+",event.getY():"+ event.getY());
                    if (temp_y - event.getY() > 70) {
                        isOkY = false;
                    } 

                    // Stored last so that the next sample is compared with this one.
                    temp_x = event.getX();
                    temp_y = event.getY();
                    break;
                default:
                    break;
            }

        } catch (Exception e) {
            Log.i("jdoe_touchpad_test", "e:" + e.getMessage());
        }

        return true;
    }
}
