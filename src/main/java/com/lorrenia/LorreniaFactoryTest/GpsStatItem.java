/*
 * Shows one satellite as a colored bar, with its SNR above the bar and its PRN below.
 * setGpsSatellite stores the SNR and sets the color and text; onLayout then sizes the bar from
 * that SNR and the slot height given by setSlotHeight. Both setters must run before layout for the
 * bar to match the satellite.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.content.Context;
import android.graphics.Color;
import android.location.GpsSatellite;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class GpsStatItem extends RelativeLayout {

    /**
     * One slot equals 20 SNR units; if it is left at 0, every positive SNR gives a bar of height
     * 0.
     */
    int     mSlotHeight;
    int     mStatBarHeight;
    float    mSnr;

    public GpsStatItem(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public void setSlotHeight(int slotHeight) {
        mSlotHeight = slotHeight;
    }

    public void setGpsSatellite(GpsSatellite satellite) {
        mSnr = satellite.getSnr();
        // Satellites not used in the fix stay gray at any SNR, and so does a used satellite whose
        // SNR is 0.
        int color = Color.GRAY;
        if( satellite.usedInFix() ){
        if( mSnr > 0 && mSnr <= 10)
            color = Color.RED;
        else if( mSnr > 10 && mSnr <= 20 )
            color = 0xffff7a00;
        else if( mSnr > 20 && mSnr <= 30 )
            color = Color.YELLOW;
        else if( mSnr > 30 && mSnr <= 40 )
            color = 0xffcfff00;
        else if( mSnr > 40 )
            color = Color.GREEN;
        }
        
        View snrBar = this.findViewById(R.id.snrBar);
        snrBar.setBackgroundColor(color);
        
        TextView tv = (TextView)this.findViewById(R.id.snr);
        // Below 10 the float text is shown, such as "7.5"; from 10 up the value is truncated, so
        // 37.9 shows as "37".
        if( mSnr < 10 )
            tv.setText( "" + mSnr );  
        else
            tv.setText( ""+( (int)mSnr ) ); 
        
        TextView prn = ( TextView )this.findViewById(R.id.prn);
        if( satellite.getPrn() > 99 )
            prn.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        else
            prn.setGravity(Gravity.CENTER);
        prn.setTextSize(10);
        prn.setText( satellite.getPrn() + "" );
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);        
        
        LinearLayout snrBarLayout = ( LinearLayout )this.findViewById(R.id.snrBar);
        
        // Each SNR unit adds slot/20 pixels, using integer division. With a slot of 60, SNR 25
        // gives 60 + 15 = 75 and SNR 45 gives 135; with a slot of 50, SNR 20 gives only 40. An SNR
        // below 1 keeps the 5-pixel minimum.
        mStatBarHeight = 5;
        int s = (int)mSnr;
        if( s > 0 && s <= 20 )
            mStatBarHeight = (mSlotHeight / 20)*s;
        else if( s > 20 && s <= 40 )
            mStatBarHeight = mSlotHeight+(mSlotHeight / 20)*( s - 20  );
        else if( s > 40 )
            mStatBarHeight = mSlotHeight*2+(mSlotHeight / 20)*( s - 40  );
        
        int height = b - t;
        TextView prn = ( TextView )this.findViewById(R.id.prn);
        // The bar's bottom sits on top of the PRN label, and the SNR label is stacked directly on
        // the bar's top.
        int bottom = height - prn.getMeasuredHeight();        
        snrBarLayout.setBottom(bottom);
        snrBarLayout.setTop(bottom - mStatBarHeight);
        
        TextView tv = (TextView)this.findViewById(R.id.snr);
        tv.setBottom(snrBarLayout.getTop());
        tv.setTop(snrBarLayout.getTop() - tv.getMeasuredHeight());
    }

 
    
}
