/*
 * Reads the pressure of each touch event on a button and shows it as text. Pressure from 30 to 80
 * turns the button and text green, and pressure from 100 to 255 turns them blue. Any other value
 * only updates the text and keeps the last colour, because nothing resets it. The result buttons
 * are bound here, but choosing pass or fail is left to the tester.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class LorreniaTest3DTouch extends LorreniaFactoryTestItemActivity {
    private TextView mShowTv;
    private Button mBtn;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.touch_3d_layout);
        mShowTv = (TextView) findViewById(R.id.showPressure);
        mBtn = (Button) findViewById(R.id.pressureBtn);
        mTestSuccess = (Button) findViewById(R.id.buttom_button_1);
        mTestFail = (Button) findViewById(R.id.buttom_button_2);
        setListener();
    }

    private void setListener() {
        mBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float pressure = event.getPressure();
                // The bands leave gaps, for example below 30 and from just over 80 to just under
                // 100, where no colour is applied.
                if(pressure >= 30 && pressure <= 80){
                    peek();
                }else if(pressure >= 100 && pressure <= 255){
                    pop();
                }
                mShowTv.setText(pressure +"");
                // Returning false lets the button's own touch handling run after this listener.
                return false;
            }
        });
    }

    private void peek(){
        mBtn.setBackgroundColor(Color.GREEN);
        mShowTv.setTextColor(Color.GREEN);
    }

    private void pop(){
        mBtn.setBackgroundColor(Color.BLUE);
        mShowTv.setTextColor(Color.BLUE);
    }

}
