/*
 * Runs a full-screen display test that fills one view with a sequence of solid colours and images,
 * then reveals the result buttons. In manual mode each tap on the view advances one page, and the
 * shared Handler runnable only re-enables the view after a delay to block rapid taps. In PCBA
 * mode, or when a tap-step system property is set, the same runnable advances colorIndex itself.
 * colorIndex is the state shared by onClick, the runnable and the retest button, and reaching the
 * end of the active sequence calls showDialog.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemProperties;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

public class LorreniaTestLcd extends LorreniaFactoryTestItemActivity implements OnClickListener {
    /**
     * Manual sequence: index 0 is painted on start, and onClick shows entries 1 to 5 before moving
     * on to mAddDrawable.
     */
    public static final int[] mColor = {
        Color.RED,
        Color.GREEN,
        Color.BLUE,
		Color.GRAY,
		Color.BLACK,
		Color.WHITE
    };

    /**
     * Sequence cycled automatically when started from PCBA without a tap-step property; it has no
     * images, so that run ends after four colours.
     */
    public static final int[] mPCBAColor = {
		Color.RED,
		Color.GREEN,
		Color.BLUE,
		Color.BLACK
    };
	/**
	 * Images shown after mColor only when ro.ly.custom.lcdtest is set, giving 6 + 7 = 13 steps
	 * before showDialog.
	 */
	public static final int[] mDrawable = {
			R.drawable.bg_img1,
			R.drawable.bg_img2,
			R.drawable.bg_img3,
			R.drawable.bg_img4,
			R.drawable.bg_img5,
			R.drawable.bg_img6,
			R.drawable.bg_img7
	};

    /**
     * Not final because onCreate swaps it for a one-image array when mJkTest is set; being static,
     * that swap also holds for later instances in the same process.
     */
    public static int[] mAddDrawable = {
        R.drawable.lcd_chr_dia,
        R.drawable.lcd_fruit,
        R.drawable.lcd_grey_scale,
        R.drawable.lcd_grey_scale_vertical
    };
    /**
     * Besides trimming mAddDrawable, this also shortens the manual tap block to 1000 ms.
     */
    private static final boolean mJkTest = SystemProperties.getBoolean("ro.agui.lcd.jk", false);
    private int colorIndex;
    private View mView;
	private View mRelativeLayout;
    private boolean isfromPcba = false;
    private Button mReTest;
    private boolean isLcdTpSmtTest = false;
    private boolean mTapStep = false;

    /**
     * Default only; onCreate overwrites it from an integer resource.
     */
    private int mBlockClickInterval = 2000;

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.lcd_test_view) {
            // when test from pcba, lcd test will gone automatic
            if (isfromPcba == true) return;

		if(!isfromPcba)
            {
                // block click operation until the runnable re-enables the view
                mView.setClickable(false);
                mView.setEnabled(false);
            }

            colorIndex++;
            // Manual mode ends after every page: with 6 colors and 4 extra drawables, the tap after
            // the last extra drawable (index 9) finishes the run.
            if (colorIndex == (mColor.length + mAddDrawable.length)) {
                mView.setClickable(false);
                mView.setEnabled(false);

                colorIndex = 0;
				showDialog();

                if (!isfromPcba) {
                    // Drops a pending re-enable so the view stays locked while the result buttons
                    // are shown.
                    mHandler.removeCallbacks(mRunnable);
                }

                return;
            }

            if (colorIndex < mColor.length) {
                mView.setBackgroundColor(mColor[colorIndex]);
            } else {
                mView.setBackgroundResource(mAddDrawable[colorIndex - mColor.length]);
            }

            if (!isfromPcba) {
                // The runnable re-enables the view after this delay, so the next page cannot be
                // shown until then.
                mHandler.postDelayed(mRunnable, mJkTest ? 1000 : mBlockClickInterval);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView, which Android requires for window features.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The intent action selects the mode: PCBA runs the sequence without manual taps, and the
        // LCD/TP action hands over to the touch test once the sequence ends.
        if ("new.test.from.pcba".equals(getIntent().getAction())) {
            isfromPcba = true;
        }

        if ("agui.g61.lcd_tp.action".equals(getIntent().getAction())) {
            isLcdTpSmtTest = true;
        }

        if (mJkTest) {
            mAddDrawable = new int[] {
                R.drawable.lcd_chr_dia
            };
        }

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();

        getWindow().getDecorView().setSystemUiVisibility(uiOptions);

        mBlockClickInterval = getResources().getInteger(R.integer.lcd_test_block_click_internal);

        colorIndex = 0;

        setTitle(getString(R.string.lcd));
        setContentView(R.layout.lcd_test);
        mView = findViewById(R.id.lcd_test_view);

        mView.setOnClickListener(this);

	// With either property, taps no longer reach onClick: this listener replaces it and steps the
	// sequence by posting the runnable, but only while the result bar is hidden.
	if (SystemProperties.getBoolean("ro.ly.custom.lcdtest", false) ||
	    SystemProperties.getBoolean("ro.factory.lcdmanu", false))
	{
	    mTapStep = true;
	    mView.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
			if(mRelativeLayout.getVisibility() == View.GONE) {
			    mHandler.post(mRunnable);
			}
		    }
	    });
	}

		// The result bar stays hidden until showDialog, and retest starts disabled, so it can only
		// be used after a run ends.
		mRelativeLayout = findViewById(R.id.two_button_bottom);
		mRelativeLayout.setVisibility(View.GONE);
		mReTest = (Button) findViewById(R.id.buttom_button_3);
		mReTest.setVisibility(View.VISIBLE);
		mReTest.setEnabled(false);
		mReTest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mReTest.setEnabled(false);
				if(mRelativeLayout.getVisibility() == View.VISIBLE){
					mRelativeLayout.setVisibility(View.GONE);
				}
                mView.setClickable(true);
				mView.setEnabled(true);

				if(isfromPcba)
				{
					// PCBA mode restarts the automatic cycle at once and keeps taps disabled, so
					// the sequence runs without any input, unless taps step the colours.
					mHandler.postDelayed(mRunnable, 0);
                    mView.setClickable(mTapStep);
					mView.setEnabled(mTapStep);
				}
				// Index 0 and the first colour match the state onCreate leaves, so the run repeats
				// from its start.
				colorIndex = 0;
				mView.setBackgroundColor(isfromPcba ? mPCBAColor[0] : mColor[0]);
			}
		});

		mTestSuccess = (Button) findViewById(R.id.buttom_button_1);
		mTestSuccess.setEnabled(false);
		mTestFail = (Button) findViewById(R.id.buttom_button_2);

        mView.setClickable(true);
	    mView.setEnabled(true);

        if(isfromPcba)
        {
            // This first call runs after onCreate returns and paints the entry at index 0 itself,
            // leaving colorIndex at 1.
            mHandler.postDelayed(mRunnable, 0);
            mView.setClickable(mTapStep);
			mView.setEnabled(mTapStep);
        }

        colorIndex = 0;
        mView.setBackgroundColor(isfromPcba ? mPCBAColor[0] : mColor[0]);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes pending posts so the runnable does not touch views after the activity is
        // destroyed.
        mHandler.removeCallbacks(mRunnable);
    }

    private void showDialog()
    {
        // For the LCD/TP flow the touch test is started and this activity finishes; the buttons
        // below are still updated, since there is no return.
        if (isLcdTpSmtTest) {
            Intent lcd_tp_intent = new Intent("agui.g61.lcd_tp.action");
            lcd_tp_intent.setClass(this, TouchScreenAct.class);
            startActivity(lcd_tp_intent);
            finish();
        }
        if(mRelativeLayout.getVisibility() == View.GONE){
			mRelativeLayout.setVisibility(View.VISIBLE);
		}
		mTestSuccess.setEnabled(true);
		mReTest.setEnabled(true);

    }

    Handler mHandler = new Handler();
    Runnable mRunnable = new Runnable() {
        @Override
        public void run()
        {
            // Manual mode: the runnable only lifts the tap block set by onClick; if the view is
            // already enabled it just drops any remaining post.
            if (isfromPcba == false && !mTapStep)
            {
                if (mView.isClickable() == false && mView.isEnabled() == false)
                {
                    mView.setClickable(true);
				    mView.setEnabled(true);
                }
                else
                {
                    mHandler.removeCallbacks(mRunnable);
                }
            }
            else
            {
		// In both property branches the runnable moves one step per call and never reposts, so
		// after the first step each further step comes from a tap.
		if (SystemProperties.getBoolean("ro.ly.custom.lcdtest", false))
		{
		    if (colorIndex == mColor.length + mDrawable.length)
		    {
			colorIndex = 0;

			mHandler.removeCallbacks(mRunnable);
			showDialog();

			return;
		    }
		    if (colorIndex < mColor.length)
		    {
			mView.setBackgroundColor(mColor[colorIndex]);
			colorIndex++;
		    }
		    else if (colorIndex >= mColor.length)
		    {
			mView.setBackgroundResource(mDrawable[colorIndex-mColor.length]);
			colorIndex++;
		    }
		}
		else if (SystemProperties.getBoolean("ro.factory.lcdmanu", false))
		{
		    // Colours only: with six entries, the seventh call shows the result buttons.
		    if (colorIndex == mColor.length)
		    {
			colorIndex = 0;

			mHandler.removeCallbacks(mRunnable);
			showDialog();

			return;
		    }
		    if (colorIndex < mColor.length)
		    {
			mView.setBackgroundColor(mColor[colorIndex]);
			colorIndex++;
		    }
		}
		else
		{
		    // The end index is 4 in PCBA mode and mColor.length plus mAddDrawable.length
		    // otherwise, for example 6 + 4 = 10.
		    if (colorIndex == (isfromPcba ? mPCBAColor.length : mColor.length) + (isfromPcba ? 0 : mAddDrawable.length))
		    {
			colorIndex = 0;

			mHandler.removeCallbacks(mRunnable);
			showDialog();

			return;
		    }
		    if (colorIndex < (isfromPcba ? mPCBAColor.length : mColor.length))
		    {
			mView.setBackgroundColor(isfromPcba ? mPCBAColor[colorIndex] : mColor[colorIndex]);
		    }
		    else if(!isfromPcba)
		    {
			mView.setBackgroundResource(mAddDrawable[colorIndex - mColor.length]);
		    }
		    colorIndex++;
		    // Reposting keeps the sequence running without input: 1000 ms per page in PCBA mode,
		    // 1500 ms otherwise.
		    mHandler.postDelayed(mRunnable, isfromPcba ? 1000 : 1500);
		}
            }
        }
    };
}
