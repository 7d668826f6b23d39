/*
 * Factory test screen that switches Wi-Fi on, scans for networks, lists each one with its SSID,
 * BSSID and RSSI, and shows the device's Wi-Fi MAC address. onResume registers a receiver for
 * scan-result, Wi-Fi-state and network-state broadcasts and starts a scan. Each broadcast that
 * reaches the end of the receiver redraws the list and may enable the pass button, or click it in
 * auto test mode. onPause unregisters the receiver and switches Wi-Fi off again if this screen
 * switched it on.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class WifiTestAct extends LorreniaFactoryTestItemActivity {
    /**
     * The scan must hold more than this many networks, so at least five, before auto pass can be
     * granted.
     */
    private static final int WIFI_LIST_SIZE = 4;
    /**
     * Minimum RSSI in dBm for auto pass; a PCBA launch sets the stricter -55 for that screen only.
     */
    private int LEVEL_AUTO_PASS=-65;
    private TextView tv_title;
    private TextView tv_listitem;
    private TextView tv_wifi_address;
    private WifiManager mWifiMgr;
    /**
     * Records whether Wi-Fi was already on at onResume, so onPause switches it off only when this
     * screen turned it on.
     */
    private boolean isOpened = false;
    /**
     * Starts true and is cleared at the end of onCreate, so the first network-state broadcast
     * after that starts one extra scan and sets it back; later network-state broadcasts return at
     * once.
     */
    private boolean mExtraScanDone = true;
    /**
     * Stays null or empty until a real MAC address is read; once set, Wi-Fi-state broadcasts skip
     * reading it again, and the pass button can only be enabled while it is non-empty.
     */
    private String mac_wifi_address;
    private Button mReTest;
    /**
     * Clears the shown results and disables itself; the next broadcast that reaches the end of the
     * receiver enables it again.
     */
    private OnClickListener mClickListener = new OnClickListener() {
        public void onClick(View v) {
            mReTest.setEnabled(false);
            tv_title.setText("");
            tv_listitem.setText("");
            mWifiMgr.startScan();
        }
    };
    private BroadcastReceiver mWifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("wifitest_action","action:"+intent.getAction());
            // Network-state broadcasts can only start the extra scan and always return before the
            // list is redrawn.
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (mExtraScanDone || mWifiMgr==null){
                    return;
                }
                Log.i("wifitest_action","scann");
                mWifiMgr.startScan();
                mExtraScanDone = true;
                return;
            } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                // With the MAC already known a Wi-Fi-state broadcast returns without redrawing;
                // otherwise it reads the MAC and falls through to redraw the list, as scan-result
                // broadcasts always do.
                if (!TextUtils.isEmpty(mac_wifi_address)){
                    return;
                }
                WifiInfo wifiInfo = mWifiMgr.getConnectionInfo();
                boolean hasRealMacAddress = (wifiInfo != null &&
                        wifiInfo.hasRealMacAddress());
                // Without a real MAC address this is null, so the red text below shows the word
                // null and the panel stays hidden.
                mac_wifi_address = hasRealMacAddress ? wifiInfo.getMacAddress() : null;
                if (!TextUtils.isEmpty(mac_wifi_address)){
                        tv_wifi_address.setText(getString(R.string.wifi_macaddress)+"\n"+mac_wifi_address);
                        tv_wifi_address.setTextColor(Color.GREEN);
                        ll.setVisibility(View.VISIBLE);
 
                }else {
                    tv_wifi_address.setText(getString(R.string.wifi_macaddress)+"\n"+mac_wifi_address);
                    tv_wifi_address.setTextColor(Color.RED);
                }
                
            }
            boolean autopass = false;
            tv_title.setText(getResources().getString(R.string.wifi) + " "
                    + getResources().getString(R.string.str_wifititle_haveopen));
            List<ScanResult> wifilist = mWifiMgr.getScanResults();
            int count = 1;
            // Example with the default -65: five networks, one at -60, gives auto pass; under the
            // PCBA limit of -55 it does not, and four networks never pass whatever their signal.
            if (wifilist.size() > 0) {
                StringBuffer wifistr = new StringBuffer();

                for (ScanResult net : wifilist) {
                    wifistr.append(count++ + ":" + net.SSID + "  mac: " + net.BSSID
                            + "  rssi: " + net.level);
                    wifistr.append('\n');
                    // Auto pass needs a strong enough signal and more than four networks in range
                    if (net.level>=LEVEL_AUTO_PASS&&wifilist.size()>WIFI_LIST_SIZE)
                        autopass = true;
                }
                tv_listitem.setText(wifistr.toString());
                // Acts only while the pass button is still disabled, so once it has been enabled
                // later scans neither enable nor click it again.
                if (!mTestSuccess.isEnabled()&&!TextUtils.isEmpty(mac_wifi_address)){
                    if (autopass)
                        mTestSuccess.setEnabled(true);
                    if (autopass && isAutoTest()) {
                        mTestSuccess.performClick();
                    }
                }
            } else
                tv_title.setText(getResources().getString(R.string.str_wifititle_nothing));
            // Re-enabled on every broadcast that reaches this point, including scans that found
            // nothing.
            mReTest.setEnabled(true);
        }

    };
	private LinearLayout ll;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.wifi));
        setContentView(R.layout.testwifi);
        // A launch with this action raises the auto-pass signal limit to -55 dBm.
        if("new.test.from.pcba".equals(this.getIntent().getAction())){
            LEVEL_AUTO_PASS=-55;
        }
        ll = (LinearLayout)findViewById(R.id.ll_wifimain);
        ll.setVisibility(View.INVISIBLE);
        tv_wifi_address = (TextView)findViewById(R.id.tv_wifi_address);
        // Button-1
        mTestSuccess = (Button) findViewById(R.id.buttom_button_1);
        // Stays disabled until the receiver sees a scan that meets the auto-pass rule with a known
        // MAC address.
        mTestSuccess.setEnabled(false);
        // Button-2
        mTestFail = (Button) findViewById(R.id.buttom_button_2);
        // Button-3
        mReTest = (Button) findViewById(R.id.buttom_button_3);
        mReTest.setVisibility(View.VISIBLE);
        // Disabled until the first broadcast that reaches the end of the receiver.
        mReTest.setEnabled(false);
        mReTest.setOnClickListener(mClickListener);

        // Wifi title
        tv_title = (TextView) findViewById(R.id.tv_wifititle);
        tv_listitem = (TextView) findViewById(R.id.tv_wifilist);
        tv_title.setText(getResources().getString(R.string.wifi) + " "
                + getResources().getString(R.string.str_wifititle_isopening));
        mWifiMgr = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = mWifiMgr.getConnectionInfo();
        boolean hasRealMacAddress = (wifiInfo != null &&
                wifiInfo.hasRealMacAddress());
        mac_wifi_address = hasRealMacAddress ? wifiInfo.getMacAddress() : null;
        if (!TextUtils.isEmpty(mac_wifi_address)){
            tv_wifi_address.setText(getString(R.string.wifi_macaddress)+"\n"+mac_wifi_address);
            tv_wifi_address.setTextColor(Color.GREEN);
            ll.setVisibility(View.VISIBLE);
        }else {
            tv_wifi_address.setText(getString(R.string.wifi_macaddress)+"\n"+mac_wifi_address);
            tv_wifi_address.setTextColor(Color.RED);
        }
        // Arms the single extra scan that the next network-state broadcast starts.
        mExtraScanDone = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // Paired with the unregister in onPause, so the screen updates only while it is in the
        // foreground.
        registerReceiver(mWifiReceiver, filter);
        if (!mWifiMgr.isWifiEnabled()) {
            isOpened = false;
            mWifiMgr.setWifiEnabled(true);
        } else
            isOpened = true;
        mWifiMgr.startScan();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mWifiReceiver);
        // Wi-Fi that was already on when the screen resumed is left on.
        if (!isOpened && mWifiMgr.isWifiEnabled())
            mWifiMgr.setWifiEnabled(false);

    }
}
