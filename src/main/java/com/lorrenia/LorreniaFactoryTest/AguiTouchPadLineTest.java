/*
 * Runs a factory touchpad test in which the operator draws a straight horizontal stroke along each
 * row of the pad, with the top row split into a left and a right half, on a TouchPadLineView added
 * to the layout. Like the key test, it turns the global "touchpad_switch_value" setting on if it
 * was off, and restores it on destroy or shutdown. onGenericMotionEvent drives each stroke. DOWN
 * picks the row from the start point, SCROLL draws the straight row line while the stroke stays
 * valid, and UP calls checkSaveRecord to judge the stroke and record a pass in the view. Five
 * failed strokes in a row show failure and stop event handling until Retest. The view reports back
 * through setTouchResult, which sets the pass button.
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
import android.widget.FrameLayout;
import android.widget.TextView;

public class AguiTouchPadLineTest extends LorreniaFactoryTestItemActivity implements TouchPadLineView.TouchCallBack{


    private static final String TAG = "AguiTeeTest";
    private TextView mButtonBottomHint;
    public TextView mGoogleKeyResultText;
    public TextView mTeeKeyResultText;
	public TouchPadLineView mTouchPadLineView;
    
    private FrameLayout mTouchView;
    /**
     * Previous sample, used to draw the raw path once a stroke is invalid; -1 means no stroke is
     * active. o_draw_x is the reference for the per-sample step check.
     */
    private float o_x = -1;
    private float o_y = -1;
    private float o_draw_x = -1;
    private float o_draw_y = -1;
    /**
     * Left end of the straight line drawn for the row. It is set on DOWN and moved to the current
     * x whenever a sample jumps too far or leaves the row.
     */
    private float x_start = 0;
    /**
     * 0 means no row, 1 and 2 are the top-row halves, and 3 to 5 are the lower rows. Hints show
     * rows 3 to 5 as mTestFlag - 1, so they read as 2 to 4.
     */
    private int mTestFlag = 0;
    /**
     * Largest rightward step allowed between scroll samples, also used as the tolerance in the
     * pass thresholds.
     */
    private int mDistance = 200;
    /**
     * Stays true while the stroke is valid. Once false it stays false until the next DOWN.
     */
    private boolean mCurrentOperation = true;
    /**
     * Extent of x reached by valid samples, seeded with the DOWN x.
     */
    private float x_max = -1;
    private float x_min = -1;
    private Button mReTest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.agui_tp_key_test);
        originStatus = Settings.Global.getInt(getContentResolver(),"touchpad_switch_value", 0);
        if(originStatus == 0 )
        {
            Settings.Global.putInt(getContentResolver(),"touchpad_switch_value", 1);
        }

        IntentFilter mFilter = new IntentFilter(Intent.ACTION_SHUTDOWN);
        registerReceiver(mShutdownReceiver,mFilter);

		setContentView(R.layout.g61_touch_pad_line_test_layout);
		// Built in code and added to the frame. The callback lets the view call setTouchResult.
		mTouchPadLineView = new TouchPadLineView(this, null);
		mTouchPadLineView.setCallBack(this);
        mTouchView = (FrameLayout) findViewById(R.id.frame_touch_pad_layout);
		mTouchView.addView(mTouchPadLineView);
        mTestSuccess = (Button) findViewById(R.id.buttom_button_1);
        mTestSuccess.setEnabled(false);
        mTestFail = (Button)findViewById(R.id.buttom_button_2);
        mReTest = (Button) findViewById(R.id.buttom_button_3);
        mReTest.setVisibility(View.VISIBLE);
        mReTest.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (mTestSuccess.isEnabled()) {
                    mTestSuccess.setEnabled(false);
                }
                // Zeroing the error count lets onGenericMotionEvent handle events again.
                mErrorTimes = 0;
				mTouchPadLineView.clearCanvas();
				mButtonBottomHint.setTextColor(Color.GREEN);
				mButtonBottomHint.setText(R.string.agui_tp_key_test_hint);
            }
        });
        mButtonBottomHint = (TextView) findViewById(R.id.button_bottom_hint);
        mButtonBottomHint.setVisibility(View.VISIBLE);
        mButtonBottomHint.setText(R.string.agui_tp_key_test_hint);

    }

    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mShutdownReceiver);

		if(originStatus == 0 )
		{
			Settings.Global.putInt(getContentResolver(),"touchpad_switch_value", 0);
		}
    };

	public int originStatus = -1 ;
	public int mErrorTimes = 0;
    private BroadcastReceiver mShutdownReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(originStatus == 0 )
			{
				Settings.Global.putInt(context.getContentResolver(),"touchpad_switch_value", 0);
			}
			
		}
	};
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
		Log.i("jdoe_abcddddp", "2x:"+ event.getX() +",y:"+event.getY()+",event.getAction():"+event.getAction());
        // Reached after five failures in a row, counted in checkSaveRecord.
        if (mErrorTimes>=5) {
		return false;
	}
    	if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mTouchPadLineView.updateDownUI();
            o_x = event.getX();
            o_y = event.getY();
			x_max = event.getX();
			x_min = event.getX();
            o_draw_x = event.getX();
            o_draw_y = event.getY();
            // Examples: y 100 with x 700 gives flag 2, y 300 gives 3, y 450 gives 4, and y 600
            // gives 5. A y outside 0–720, or a fractional y between two bands such as 210.5,
            // leaves the flag at 0, so the stroke is not judged.
            if (event.getY() >= 0 && event.getY() <= 160+50) {
                if (event.getX() >= 0 && event.getX() <= 600) {
                    mTestFlag = 1;
                } else if (event.getX() >= (600+1)){
                    mTestFlag = 2;
                }
            } else if (event.getY() >= 160+50+1 && event.getY() <= 320+66) {
                mTestFlag = 3; 
            } else if (event.getY() >= 320+66+1 && event.getY() <= 554) {
                mTestFlag = 4;
            } else if (event.getY() >= 555 && event.getY() <= 720) {
                mTestFlag = 5;
            }
            // For rows other than 2, x_start moves to the DOWN x only when it is beyond 200;
            // otherwise it keeps 0 from the UP reset, so the line starts at the left edge. For
            // flag 2 the line starts at the DOWN x if it is past 1100, else at 982.
            if (mTestFlag != 2) {
            	if (event.getX()>mDistance) {
					x_start = event.getX();
				}
            } else if(mTestFlag == 2){
            	if (event.getX() > 1100) {
				x_start = event.getX();
			}else {
                x_start = 1920 - 938;
            }
            }
            mCurrentOperation = true;
        } else if (event.getAction() == MotionEvent.ACTION_SCROLL) {
        	// Inside the band, a step of at most 200 extends the straight line at the row's fixed
        	// y while the stroke is valid; an invalid stroke gets a raw segment instead. A larger
        	// step only moves x_start, for example from a reference of 300 to an x of 550. Leaving
        	// the band draws the raw segment and invalidates the stroke. Leftward steps always
        	// pass the step check.
        	switch (mTestFlag) {
			case 1:
			case 2:
			    if (event.getY()>=0 && event.getY()<=160+50) {
			        if ((event.getX() - o_draw_x)<=mDistance) {
			        	 Log.i("jdoe_dddddddd", "x_start:" + x_start + ",event.getX():" + event.getX());
		                 if (mCurrentOperation) {
							  mTouchPadLineView.updateDrawLines(x_start,
                                          160, event.getX(), 160);
							  if (x_max < event.getX()) {
									x_max = event.getX();
								}
							  if (x_min > event.getX()) {
									x_min = event.getX();
								}
						}else {
							mTouchPadLineView.drawLines(o_x, o_y, event.getX(), event.getY());
							   mCurrentOperation = false;
						}
					}else {
						x_start = event.getX();
					}
				}else {
					mTouchPadLineView.drawLines(o_x, o_y, event.getX(), event.getY());
					x_start = event.getX();
					mCurrentOperation = false;
				}
				break;
			case 3:
                if (event.getY() >= 160+50+1 && event.getY() <= 320+66) {
                    if ((event.getX() - o_draw_x)<=mDistance) {
						if (mCurrentOperation) {
							mTouchPadLineView.updateDrawLines(x_start,
                                    320, event.getX(), 320);
							if (x_max < event.getX()) {
								x_max = event.getX();
							}
							if (x_min > event.getX()) {
								x_min = event.getX();
							}
						}else {
						   mTouchPadLineView.drawLines(o_x, o_y, event.getX(), event.getY());
						   mCurrentOperation = false;
						}
					}else {
						x_start = event.getX();
					}
                }else {
                	mTouchPadLineView.drawLines(o_x, o_y, event.getX(), event.getY());
                	x_start = event.getX();
					mCurrentOperation = false;
				}
				break;
			case 4:
                if (event.getY() >= 320+66+1 && event.getY() <= 554) {
                    if ((event.getX() - o_draw_x)<=mDistance) {
						if (mCurrentOperation) {
							mTouchPadLineView.updateDrawLines(x_start,
                                    500, event.getX(), 500);
							if (x_max < event.getX()) {
								x_max = event.getX();
							}
							if (x_min > event.getX()) {
								x_min = event.getX();
							}
						}else {
						   mTouchPadLineView.drawLines(o_x, o_y, event.getX(), event.getY());
						   mCurrentOperation = false;
						}
					}else {
						x_start = event.getX();
					}
                }else {
                	mTouchPadLineView.drawLines(o_x, o_y, event.getX(), event.getY());
                	x_start = event.getX();
					mCurrentOperation = false;
				}
				break;
			case 5:
                if (event.getY() >= 555 && event.getY() <= 720) {
                    if ((event.getX() - o_draw_x)<=mDistance) {
						if (mCurrentOperation) {
							mTouchPadLineView.updateDrawLines(x_start,
                                    660, event.getX(), 660);
							if (x_max < event.getX()) {
								x_max = event.getX();
							}
							if (x_min > event.getX()) {
								x_min = event.getX();
							}
						}else {
						   mTouchPadLineView.drawLines(o_x, o_y, event.getX(), event.getY());
						   mCurrentOperation = false;
						}
					}else {
						x_start = event.getX();
					}
                }else {
                	mTouchPadLineView.drawLines(o_x, o_y, event.getX(), event.getY());
                	x_start = event.getX();
					mCurrentOperation = false;
				}
				break;
			default:
				break;
			}
            // Updated after every scroll sample in any branch, so the step check always compares
            // consecutive samples.
            o_x = event.getX();
            o_y = event.getY();
            o_draw_x = event.getX();
            o_draw_y = event.getY();

    		String desc = "[x:" + event.getX() + "   y:" + event.getY() + "]";
			  setTitle(getString(R.string.agui_tp_key_test) + desc);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// The stroke is judged before the reset, because checkSaveRecord reads mTestFlag,
			// x_max and x_min.
			checkSaveRecord();
			o_x = -1;
            o_y = -1;
			mTestFlag = 0;
			x_start = 0;
			x_max = -1;
			x_min = -1;
		}
    	return super.onGenericMotionEvent(event);
    }
    private void checkSaveRecord() {
    	// A row already recorded as passed is not judged again, so repeating it cannot raise the
    	// error count; a stroke that began on no row (flag 0) is not judged either.
    	if (mTestFlag == 0 || mTouchPadLineView.getCurrentResult(mTestFlag)==1) {
			return;
		}

    	// Thresholds: flag 1 needs x_max ≥ 266 and x_min ≤ 200, flag 2 needs x_max ≥ 1240 and
    	// x_min ≤ 1182, and rows 3–5 need x_max ≥ 1240 and x_min ≤ 200. Example: a valid row-3
    	// stroke from 150 to 1300 passes. A pass resets the error count, and each failure adds
    	// one.
    	if (mCurrentOperation) {
			if (mTestFlag == 1) {
                if (x_max>=(466-mDistance)&&x_min<=mDistance) {
					mButtonBottomHint.setTextColor(Color.GREEN);
                    mButtonBottomHint.setText(getString(R.string.touchpad_test_line_one_pass, "1"));
					mTouchPadLineView.updateRecord(1, 1);
					mErrorTimes = 0;
				}else {
					mButtonBottomHint.setTextColor(Color.RED);
                    mButtonBottomHint.setText(getString(R.string.touchpad_test_line_one_fail, "1"));
					mErrorTimes ++;
				}
			}else if (mTestFlag == 2) {
                if (x_max>=(1440-mDistance)&&x_min<=(1920-938+mDistance)) {
					mButtonBottomHint.setTextColor(Color.GREEN);
                    mButtonBottomHint.setText(getString(R.string.touchpad_test_line_one_pass, "2"));
					mTouchPadLineView.updateRecord(1, 2);
					mErrorTimes = 0;
				}else {
					mButtonBottomHint.setTextColor(Color.RED);
                    mButtonBottomHint.setText(getString(R.string.touchpad_test_line_one_fail, "2"));
					mErrorTimes ++;
				}
			}else {
                if (x_max>=(1440-mDistance)&&x_min<=(mDistance)) {
					mButtonBottomHint.setTextColor(Color.GREEN);
                    mButtonBottomHint.setText(getString(R.string.touchpad_test_other_line_pass, "" + (mTestFlag - 1)));
					mTouchPadLineView.updateRecord(1, mTestFlag);
					mErrorTimes = 0;
				}else {
					mButtonBottomHint.setTextColor(Color.RED);
                    mButtonBottomHint.setText(getString(R.string.touchpad_test_other_line_fail, "" + (mTestFlag - 1)));
					mErrorTimes ++;
				}
			}
		}else {
			// A stroke that left its row or was drawn as a raw path fails whatever its extent.
			mButtonBottomHint.setTextColor(Color.RED);
			if (mTestFlag == 1) {
                mButtonBottomHint.setText(getString(R.string.touchpad_test_line_one_fail, "1"));
			}else if (mTestFlag == 2) {
                mButtonBottomHint.setText(getString(R.string.touchpad_test_line_one_fail, "2"));
			}else {
                mButtonBottomHint.setText(getString(R.string.touchpad_test_other_line_fail, "" + (mTestFlag - 1)));
			}
			mErrorTimes ++;
		}
    	// Five consecutive failures replace the row message with the overall failure text.
    	if (mErrorTimes>=5) {
    		mButtonBottomHint.setTextColor(Color.RED);
    		mButtonBottomHint.setText(R.string.key_touchpad_test_fail);
		}
	}

	@Override
	public void setTouchResult(boolean success) {
		mButtonBottomHint.setTextColor(Color.GREEN);
		mButtonBottomHint.setText(R.string.fingerprint_test_success);
		mTestSuccess.setEnabled(success);
	}
    
}
