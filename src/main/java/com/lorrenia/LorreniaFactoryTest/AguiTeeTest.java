/*
 * Checks device keys once on open. It asks the AServiceManager system service whether the TEE key
 * and the Google key check out, and shows each as active or inactive.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import com.lorrenia.server.AServiceManager;

public class AguiTeeTest extends LorreniaFactoryTestItemActivity {
    private static final String TAG = "AguiTeeTest";
    public TextView mGoogleKeyResultText;
    public TextView mTeeKeyResultText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tee_test);

        setTitle(getString(R.string.tee_test));

        mTestSuccess = (Button) findViewById(R.id.buttom_button_1);
        mTestSuccess.setEnabled(false);
        mTestFail = (Button)findViewById(R.id.buttom_button_2);
        mTeeKeyResultText =  (TextView) findViewById(R.id.text_tee_key);
        mGoogleKeyResultText =  (TextView) findViewById(R.id.text_google_key);
        // Both checks run synchronously here, only once. The screen offers no retest, so the
        // result holds for the life of the activity.
        AServiceManager mAServiceManager =  getSystemService(AServiceManager.class);

        boolean teeStatus =  mAServiceManager.checkTeeKey();
        boolean googleStatus =  mAServiceManager.checkGoogleKey();
        Log.i(TAG,"teeStatus = "+teeStatus+" , googleStatus = "+googleStatus);
        String teeString = getString(R.string.tee_key) + " "
                + getString(teeStatus ? R.string.tee_status_active : R.string.tee_status_inactive);
        mTeeKeyResultText.setText(teeString);
        String googleString = getString(R.string.google_key) + " "
                + getString(googleStatus ? R.string.tee_status_active : R.string.tee_status_inactive);
        mGoogleKeyResultText.setText(googleString);
        // Pass is enabled only when both checks return true; otherwise only the fail button is
        // left.
        if(teeStatus && googleStatus){
            mTestSuccess.setEnabled(true);
        }
    }
    
}
