/*
 * Shows a full-screen menu of aging tests and starts the chosen test activity when its button is
 * tapped. onCreate builds the menu and hides entries based on system properties. onClick maps the
 * tapped button's id to an explicit intent. onResume and onPause block and then restore status bar
 * expansion while the menu is in front. The status bar manager fetched in onCreate is shared with
 * those two callbacks, so it must be set before onResume runs, which the activity lifecycle
 * ensures.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.app.Activity;
import android.app.StatusBarManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemProperties;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

public class AgingTestItem extends Activity implements View.OnClickListener {
    private String TAG = "AgingTestItem";
    private Button mRamTest;
    private StatusBarManager mStatusBar;
    private Button mAutoTest;
    private Button mEmmc;
    private Button mLoudspeaker;
    private Button mPowerOnOff;
    private Button mOneResourceTest;
    /**
     * Read once when the activity object is constructed, before onCreate, and defaults to false
     * when the property is absent.
     */
    private boolean supportEmmc = SystemProperties.getBoolean("ro.agui.support.emmc",false);
    /**
     * Defaults to true, so the one-resource entry stays visible unless the property is explicitly
     * set to false.
     */
    private boolean supportOneK = SystemProperties.getBoolean("ro.agui.1k.audio.test",true);
    private static final String SECRET_CODE_ACTION = "android.provider.Telephony.SECRET_CODE";
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored for onResume and onPause, which both dereference it.
        mStatusBar = (StatusBarManager) getSystemService(Context.STATUS_BAR_SERVICE);
        // Must come before setContentView; requesting a window feature after content is set throws
        // an AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.aging_test);
        // Keeps the display awake for as long as this window is shown, so the menu does not time
        // out during long aging runs.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addPrivateFlags(-2013265920);
        
        mAutoTest=(Button)findViewById(R.id.auto_test);
        mAutoTest.setOnClickListener(this);
        mRamTest=(Button)findViewById(R.id.ram_test);
        mRamTest.setOnClickListener(this);
        mEmmc=(Button)findViewById(R.id.emmc_test);
        mEmmc.setOnClickListener(this);
        // The eMMC test entry is always hidden
        mEmmc.setVisibility(View.GONE);
        mLoudspeaker=(Button)findViewById(R.id.loudspeaker_test);
        mLoudspeaker.setOnClickListener(this);
        mPowerOnOff=(Button)findViewById(R.id.auto_power_on_off_test);
        mPowerOnOff.setOnClickListener(this);
        mOneResourceTest = (Button) findViewById(R.id.one_resource_test);
        mOneResourceTest.setOnClickListener(this);
        if(!supportOneK){
            mOneResourceTest.setVisibility(View.GONE);
        }
        // The RAM test entry is hidden unless this persistent property is true, so it is off by
        // default.
        boolean value = SystemProperties.getBoolean("persist.sys.ram_test_menu", false);
        mRamTest.setVisibility(value ? View.VISIBLE : View.GONE); 
        
    }
    /**
     * Handles only the five menu buttons. If launching fails, for example with
     * ActivityNotFoundException when the target app is not installed, the exception is caught and
     * logged and the menu stays open.
     */
    public void onClick(View v) {
        try{
            switch (v.getId()) {
                case R.id.auto_test: {
                    Intent i = new Intent(Intent.ACTION_MAIN);
                    i.setClassName(
                        "com.bhpme.AgingTest",
                        "com.bhpme.AgingTest.CheckItmesActivity");
                    // Only this launch uses NEW_TASK, so the auto test runs in its own task while
                    // the other tests start in this activity's task.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                    break;
                }
                case R.id.ram_test:{
                    Intent ram = new Intent();
                    ram.setClassName(
                        "com.dortebex.app.memtester",
                        "com.dortebex.app.memtester.ram.RamTestActivity");
                    startActivity(ram);
                    break;
                }               
                case R.id.loudspeaker_test:{
                    Intent loudspeaker = new Intent();
                    loudspeaker.setClassName(
                        "com.bhpme.AgingTest",
                        "com.bhpme.AgingTest.SpeakerAgingTest");
                    startActivity(loudspeaker);
                    break;
                }
                case R.id.auto_power_on_off_test:{
                    Intent powerOnOff = new Intent();
                    powerOnOff.setClassName(
                        "com.lorrenia.autopoweronoff",
                        "com.lorrenia.autopoweronoff.MainActivity");
                    startActivity(powerOnOff);
                    break;
                }
                case R.id.one_resource_test:{
                    // Unlike the other entries, this test lives in this app and is addressed by
                    // class rather than by package and class name.
                    Intent onek = new Intent(this,LorreniaOneKAudioSourceTest.class);
                    startActivity(onek);
                    break;
                }
                default:
                    break;
            }
        }
        catch(Exception e){
            Log.i(TAG,"start excepiton :"+e.getMessage());
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with onPause. DISABLE_NONE there clears every disable flag, not just expansion.
        mStatusBar.disable(StatusBarManager.DISABLE_EXPAND);
    }
    @Override
    protected void onPause() {
        super.onPause();
        mStatusBar.disable(StatusBarManager.DISABLE_NONE);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        
    }
}
