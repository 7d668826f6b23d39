// Stand-in for the main screen of MediaTek's FM radio app (com.mediatek.FMRadio/.FMRadioActivity),
// which FMTestActivity loads from that package and embeds. It shows the station it plays.
package com.mediatek.FMRadio;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class FMRadioActivity extends Activity {
    /** The frequency (MHz) the radio starts on. */
    public static final float DEFAULT_FREQUENCY = 87.5f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView station = new TextView(this);
        station.setId(android.R.id.text1);
        station.setGravity(Gravity.CENTER);
        station.setTextSize(32);
        station.setText(String.format("FM %.1f MHz", DEFAULT_FREQUENCY));
        setContentView(station);
    }
}
