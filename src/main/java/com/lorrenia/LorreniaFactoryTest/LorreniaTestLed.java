/*
 * Cycles an LED and a matching on-screen view through red, blue and green every 1.5 seconds while
 * the activity is in the foreground, setting the LED through AServiceManager. The pass button is
 * enabled only after every colour has been shown once, and pausing stops the cycle and turns the
 * LED off.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorrenia.server.AServiceManager;

public class LorreniaTestLed extends
    LorreniaFactoryTestItemActivity {
  private int[] colors = { Color.RED, Color.BLUE, Color.GREEN };
  private View mView;
  private int count = 0;
  private TextView mButtonBottomHint;
  private AServiceManager mAServiceManager;

  private Handler mHandler = new Handler();
  private Runnable mRunnable = new Runnable() {
    @Override
    public void run() {
      // count keeps growing across pause and resume; the modulo maps it onto the three colours, so
      // count 4 gives index 1, blue.
      int color = colors[count % (colors.length)];
      mView.setBackgroundColor(color);
      mAServiceManager.setColor(color);
      count++;
      mHandler.postDelayed(this, 1500);

    // Checked after the increment, so the pass button is enabled on the third call, once each
    // colour has been shown.
    if (count >= colors.length && !mTestSuccess.isEnabled()) {
      mTestSuccess.setEnabled(true);
    }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.test_leds);
    mTestSuccess = (Button) findViewById(R.id.buttom_button_1);
    mTestSuccess.setEnabled(false);
    mTestFail = (Button) findViewById(R.id.buttom_button_2);

    mButtonBottomHint = (TextView) findViewById(R.id.button_bottom_hint);
    mButtonBottomHint.setText(R.string.hint_led_change);
    mButtonBottomHint.setVisibility(View.VISIBLE);

    mView = findViewById(R.id.view);
    mAServiceManager = getSystemService(AServiceManager.class);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Resumes from the current count rather than from red, since count is never reset.
    mHandler.post(mRunnable);
  }

  @Override
  protected void onPause() {
    super.onPause();
    mHandler.removeCallbacks(mRunnable);
    mAServiceManager.turnOff();
  }
}
