/*
 * Runs a Bluetooth check that switches the adapter on, shows the local name and lowercased MAC
 * address, scans for nearby devices and lists their names. onResume fills in the local details,
 * registers mReceiver and calls doDiscover. The receiver's callbacks then add names to devicelist
 * and redraw the list text. On ACTION_NAME_CHANGED, once a name and the local address are both
 * known, they enable the pass button, clicking it at once in auto-test mode. onPause switches the
 * adapter off, cancels discovery and unregisters the receiver.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class BluetoothAct extends  LorreniaFactoryTestItemActivity{
	private static final String TAG = "BluetoothAct";
    public static String EXTRA_DEVICE_ADDRESS = "device_address";
	private static final boolean DEBUG = true;
	private BluetoothAdapter mBtAdapter;
	private Context mContext;

	private TextView tv_bluetooth_title,tv_bluetooth_content,tv_device,tv_address;
	/**
	 * Names shown in the list. ACTION_FOUND keeps them free of duplicates, and only the retest
	 * button clears them.
	 */
	private List<String> devicelist;
	private String mdevice;//本机名称
	/**
	 * Null or empty until the adapter reports an address. Once it is set, later
	 * ACTION_STATE_CHANGED broadcasts are ignored until onResume reads it again.
	 */
	private String maddress;//本机MAC
	private LinearLayout ll;
	private Button mReTest;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle( getString(R.string.turquoise));
		setContentView(R.layout.test_bluetooth);
		ll = (LinearLayout) findViewById(R.id.ll_bluetoothmain);
		// Stays hidden until a non-empty local MAC address is read, either in onResume or on a
		// state-change broadcast.
		ll.setVisibility(View.INVISIBLE);
		mContext = this;
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		// enable() only starts switching the radio on; doDiscover's worker thread waits for
		// STATE_ON before it scans.
		if (!mBtAdapter.isEnabled()){
			mBtAdapter.enable();
		}
		tv_bluetooth_title = (TextView) findViewById(R.id.tv_bluetoothtitle);
		tv_bluetooth_content = (TextView) findViewById(R.id.tv_bluetoothlist);
		tv_device = (TextView) findViewById(R.id.tv_device);
		tv_address = (TextView) findViewById(R.id.tv_address);
		devicelist = new ArrayList<String>();
		mTestSuccess = (Button) findViewById(R.id.buttom_button_1);
		// Pass stays disabled until the receiver has both a device name and the local address.
		mTestSuccess.setEnabled(false);
		mTestFail = (Button) findViewById(R.id.buttom_button_2);
		mReTest = (Button) findViewById(R.id.buttom_button_3);
		mReTest.setVisibility(View.VISIBLE);
		// Retest becomes clickable only on ACTION_DISCOVERY_FINISHED, so a new scan cannot be
		// started while one is running.
		mReTest.setEnabled(false);
		mReTest.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clears the previous results so the next scan's list starts empty.
				mReTest.setEnabled(false);
				devicelist.clear();
				tv_bluetooth_content.setText("");
				doDiscover();
			}
		});

		if (mBtAdapter != null) {
			mdevice = mBtAdapter.getName();
		}
	}
	private void doDiscover() {
		tv_bluetooth_title.setText(getResources().getString(R.string.str_bluetooth_finding));
		// The wait for STATE_ON runs on a worker thread rather than the UI thread, so the screen
		// keeps responding while the adapter powers on.
		Thread dev = new Thread(new Runnable() {

			@Override
			public void run() {
				// wait until the adapter is on before starting discovery
				while(true) {
					if (mBtAdapter.getState() == BluetoothAdapter.STATE_ON) {
						break;
					}
				}
				// Cancelling a scan that is already running lets startDiscovery begin a fresh one.
				if (mBtAdapter.isDiscovering()) {
					mBtAdapter.cancelDiscovery();
				}
				mBtAdapter.startDiscovery();
			}
		});
		dev.start();
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.i("taoqiong_get", "actoion:"+action);
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)){
				if (!TextUtils.isEmpty(maddress)){//防止重复广播
					return;
				}
				// The address is read only while the adapter is enabled. Otherwise it stays null,
				// is shown in red, and ll stays hidden.
				maddress = mBtAdapter.isEnabled() ? mBtAdapter.getAddress() : null;
				if (!TextUtils.isEmpty(maddress))
					maddress = maddress.toLowerCase();
				Log.i("taoqiong_abcdef", "on maddress:" + maddress);
				if (!TextUtils.isEmpty(maddress)) {
					tv_address.setText(getString(R.string.bluetooth_macaddress) + "\n" + maddress);
					tv_address.setTextColor(Color.GREEN);
					ll.setVisibility(View.VISIBLE);
				} else {
					tv_address.setText(getString(R.string.bluetooth_macaddress) + "\n" + maddress);
					tv_address.setTextColor(Color.RED);
				}
			}
			// A name is added only while the list is empty. The pass button is then enabled if the
			// list has any entry and maddress is set; only this action runs that check, not
			// ACTION_FOUND.
			if (BluetoothDevice.ACTION_NAME_CHANGED.equals(action)) {
				String name = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);
				if (devicelist.size() == 0) {
					devicelist.add(name);
					String str = "";
					if (devicelist.size() > 0) {
						for (int i = 0; i < devicelist.size(); i++) {
							str += devicelist.get(i)+"\n";
						}
						tv_bluetooth_content.setText(str);
					}
					tv_bluetooth_content.setText(str);
				}
				if (devicelist.size() > 0 && !TextUtils.isEmpty(maddress)) {
					if (!mTestSuccess.isEnabled()) {
						mTestSuccess.setEnabled(true);
						// Runs at most once, because later broadcasts find the button already
						// enabled.
						if (isAutoTest()) {
							mTestSuccess.performClick();
						}

					}
				}
				Log.i("BluetoothAct", "------name=" + name);
			}
			// Devices with no name are not listed and names already present are skipped. The text
			// is rebuilt from the whole list, one name per line, e.g. [A, B] gives "A\nB\n".
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				Log.w("BluetoothAct", device.getName()+"\n"  + device.getAddress());
				if (device.getName()!=null) {
					if (!devicelist.contains(device.getName())) {
						devicelist.add(device.getName());
					}
					String str = "";
					if (devicelist.size() > 0) {
						for (int i = 0; i < devicelist.size(); i++) {
							str += devicelist.get(i)+"\n";
						}
						tv_bluetooth_content.setText(str);
					}
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){
				// When discovery is finished, change the Activity title
				Log.w("BluetoothAct", "Discovey the bluetooth have finish!");
				tv_bluetooth_title.setText(mContext.getResources().getString(R.string.str_bluetooth_complete));
				String str = "";
				if (devicelist.size()>0) {
					for (int i = 0; i < devicelist.size(); i++) {
						str += devicelist.get(i)+"\n";
					}

				}
				// Rewrites the list text even when no device was found, which leaves it blank.
				tv_bluetooth_content.setText(str);
				mReTest.setEnabled(true);
            }
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i("taoqiong_address", "mdevice:"+mdevice);
		tv_device.setText(getString(R.string.bluetooth_devicename)+"\n"+mdevice);
		tv_device.setTextColor(Color.WHITE);
		if (!mBtAdapter.isEnabled()){
			mBtAdapter.enable();
		}
		// Read again on each resume, so the receiver's state-change guard blocks broadcasts only
		// after an address is known.
		maddress = mBtAdapter.isEnabled() ? mBtAdapter.getAddress() : null;
		if (!TextUtils.isEmpty(maddress))
			maddress = maddress.toLowerCase();
		if (!TextUtils.isEmpty(maddress))
		{
			tv_address.setText(getString(R.string.bluetooth_macaddress)+"\n"+maddress);
			tv_address.setTextColor(Color.GREEN);
			ll.setVisibility(View.VISIBLE);
		}else{
			tv_address.setText(getString(R.string.bluetooth_macaddress)+"\n"+maddress);
			tv_address.setTextColor(Color.RED);
		}
		IntentFilter foundFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		foundFilter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
		foundFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		foundFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		// Registered before doDiscover so the scan's broadcasts reach mReceiver; onPause
		// unregisters it, keeping the pair balanced.
		registerReceiver(mReceiver, foundFilter);
		doDiscover();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Switching the adapter off here means the next onResume must enable it again, and the
		// scan thread waits for STATE_ON.
		if(mBtAdapter.isEnabled()){
             mBtAdapter.disable();
        }
		if (mBtAdapter != null){
			mBtAdapter.cancelDiscovery();
		}
		// The receiver registered in onResume is always unregistered here.
		unregisterReceiver(mReceiver);
	}

}
