/*
 * Lets the operator drag a seek bar to change this window's brightness and confirms the backlight
 * responds. Each progress change maps the position linearly to a brightness value and applies it
 * to the window. Success stays disabled until the first progress change.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

public class BgLightAct extends LorreniaFactoryTestItemActivity {

	private static final String TAG = "BgLightAct";

	private SeekBar sb_togglerlight;
	 private TextView mButtonBottomHint;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.background_light));
		setContentView(R.layout.test_bglight);
		mTestSuccess = (Button) findViewById(R.id.buttom_button_1);
		mTestSuccess.setEnabled(false);
		mTestFail = (Button) findViewById(R.id.buttom_button_2);
		 mButtonBottomHint = (TextView) findViewById(R.id.button_bottom_hint);
                 mButtonBottomHint.setText(R.string.hint_backlight_change);
                 mButtonBottomHint.setVisibility(View.VISIBLE);
		sb_togglerlight = (SeekBar) findViewById(R.id.sb_togglescreenlight);
		sb_togglerlight.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Maps progress linearly from 0.2 upward: progress 0 gives 0.2 and progress 100
				// gives 1.0, so the screen never goes fully dark.
				float screenBrightness = 0.2f + 0.008f*progress;
				Log.w(TAG, "Have run the onProgressChanged() method!");
				toggleBrightness(screenBrightness);
				// Enabled on the first change, whether or not it came from the user, since
				// fromUser is not checked.
				if (!mTestSuccess.isEnabled()) {
					mTestSuccess.setEnabled(true);
				}
			}
		});
	}

	/**
	 * Changes only this window's brightness attribute, not the system brightness setting.
	 */
	private void toggleBrightness(float screenBrightness) {
		WindowManager.LayoutParams attributes = getWindow().getAttributes();
		attributes.screenBrightness =  screenBrightness;
		getWindow().setAttributes(attributes);
	}
}
