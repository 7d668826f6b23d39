/*
 * Draws the satellite SNR chart as a row of GpsStatItem bars inside the snrList container, with
 * three dotted guide lines behind them. Thirteen bars are created after inflation.
 * setSatelliteStatus reuses them in report order, creates more when a report is longer and hides
 * the extras, so the list only grows. onLayout places the guide lines at fixed slot heights above
 * the PRN label band.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.content.Context;
import android.location.GpsSatellite;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Iterator;

public class GpsListView extends LinearLayout {

    Context                          mContext;

    private final LayoutInflater     inflater;

    private ArrayList<GpsStatItem> mList;
    
    private LinearLayout  mGpsList;
    
    private LinearLayout  mdottedLine1;
    private LinearLayout  mdottedLine2;
    private LinearLayout  mdottedLine3;
    
    int mDottedLineHeight;

    public GpsListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mList = new ArrayList<GpsStatItem>();
        mDottedLineHeight = (int) context.getResources().getDimension(R.dimen.DottedLineHeight);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mGpsList = (LinearLayout) findViewById(R.id.snrList);
        mdottedLine1 = (LinearLayout) findViewById(R.id.dotted_line1);
        mdottedLine2 = (LinearLayout) findViewById(R.id.dotted_line2);
        mdottedLine3 = (LinearLayout) findViewById(R.id.dotted_line3);
        // The child lookups must come first, because newGpsStatItem adds each item to mGpsList.
        for( int i= 0 ;i< 13 ; i ++)
            newGpsStatItem();
    }

    private void newGpsStatItem() {
        // Inflated with attachToRoot false and then added to mGpsList rather than to this view
        // directly.
        GpsStatItem item = (GpsStatItem) inflater.inflate(R.layout.gps_stat_item, this, false);
        item.setSlotHeight((int) mContext.getResources().getDimension(R.dimen.GpsSlotHeight));
        item.setVisibility(View.INVISIBLE);
        mGpsList.addView(item);
        mList.add(item);
    }

    public void setSatelliteStatus(Iterable<GpsSatellite> iSatList) {

        Iterator<GpsSatellite> satellites = iSatList.iterator();

        int index = 0;

        // set up or reuse views
        while (satellites.hasNext()) {

            GpsSatellite satellite = satellites.next();

            // With 13 items and a report of 15 satellites, two items are created here; if the next
            // report has 4, items 4 to 14 are hidden below.
            if (index >= mList.size()) {
                newGpsStatItem();

            }
            GpsStatItem item = mList.get(index);

        item.setGpsSatellite(satellite);

        item.setVisibility(View.VISIBLE);
        index++;
        }

        // set the rest invisible
        for (int i = index; i < mList.size(); i++) {
            mList.get(i).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int slotHeight = (int) mContext.getResources().getDimension(R.dimen.GpsSlotHeight);
        
        int length = b - t;
        // Example: height 400, PrnHeight 20 and slot 60 give 320; the lines then end at 320 and
        // 260, and the third starts at 200, which is one, two and three slots above the label
        // band, about where bars reach SNR 20, 40 and 60.
        int bottom = (int) (length - mContext.getResources().getDimension(R.dimen.PrnHeight))-slotHeight;
        Log.e("layout_dbg", "layout_dbg=====bottom1=" + bottom);
        // These positions are set after super.onLayout, so they override wherever the layout pass
        // placed the lines.
        mdottedLine1.setTop(bottom - mDottedLineHeight);
        mdottedLine1.setBottom(bottom);
        bottom-=slotHeight;
        mdottedLine2.setTop(bottom - mDottedLineHeight);
        mdottedLine2.setBottom(bottom);
        Log.e("layout_dbg", "layout_dbg=====bottom2=" + bottom);
        bottom-=slotHeight;
        mdottedLine3.setTop(bottom);
        mdottedLine3.setBottom(bottom+mDottedLineHeight);
        Log.e("layout_dbg", "layout_dbg=====bottom3=" + bottom);
    }
    

}
