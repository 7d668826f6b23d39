/*
 * Runs a key-press check: it shows a list of key labels, removes a label whenever a broadcast
 * reports the matching key code, and enables the pass button once the list is empty. updateKeyMap
 * builds the list from system properties, and the reset button calls it again to refill the list.
 * Codes are turned into labels through the shared KeyMap table. The receiver is registered in
 * onResume and unregistered in onPause, so presses count only while this screen is in front.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemProperties;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.HashMap;

public class KeyTestAct extends LorreniaFactoryTestItemActivity {
	private static final String TAG = "KeyTestAct";
	private static final String KEY_TEST = "com.agoldcomm.action.KEY_TEST";
	private ArrayAdapter<String> mAdapter;
	private HashMap<Integer, String> mKeyMap;
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (KEY_TEST.equals(intent.getAction())) {
				// The code arrives as an int extra. A missing extra defaults to UNKNOWN and is
				// ignored.
				int keyCode = intent.getIntExtra("keyCode", KeyEvent.KEYCODE_UNKNOWN);
				if (keyCode != KeyEvent.KEYCODE_UNKNOWN) {
					passKey(keyCode);
				}
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// vendor-specific private window flags
		this.getWindow().addPrivateFlags(0x88000000);
		this.getWindow().addPrivateFlags(0x84000000);

		setTitle(getString(R.string.key));
		setContentView(R.layout.test_key);

		mTestSuccess = (Button) findViewById(R.id.buttom_button_1);
		mTestFail = (Button) findViewById(R.id.buttom_button_2);
		mTestSuccess.setEnabled(false);

		Button mReset = (Button) findViewById(R.id.buttom_button_3);
		mReset.setVisibility(View.VISIBLE);
		mReset.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				updateKeyMap();
			}
		});

		ListView lv = (ListView) findViewById(R.id.list);
		mAdapter = new ArrayAdapter<String>(this, R.layout.list_item_1);
		lv.setAdapter(mAdapter);
		updateKeyMap();
		// This is set after the first list fill but before onResume registers the receiver, so
		// passKey always has the table when a broadcast arrives.
		mKeyMap = KeyMap.getKeyMap();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(KEY_TEST);
		registerReceiver(mReceiver, mFilter);
	}

	private void updateKeyMap() {
		String prop = SystemProperties.get("ro.agui.keymap", "");
		String[] keys;
		if ("XXX".equals(prop)) {
			keys = KeyMap.KEYMAP_XXX;
		} else {
			// Example: the property "VOLUMEUP,HOME" becomes "VOLUMEUP,HOME,POWER", giving three
			// items, while an empty property gives a single "POWER" item.
			prop = prop.isEmpty() ? "POWER" : prop + ",POWER";
			keys = prop.split(",");
		}
		mAdapter.clear();
		for (String key : keys) {
			mAdapter.add(key);
		}
		
		// Each of these later property checks clears and replaces whatever was built above, so
		// when several are "yes" the last one wins.
		if("yes".equals(SystemProperties.get("ro.key.test.for.kkst", "no"))){
			mAdapter.clear();
			mAdapter.add("POWER");
			mAdapter.add("VOLUMEUP");
			mAdapter.add("VOLUMEDOWN");
			mAdapter.add("CAMERA");
			
			mAdapter.add("FUNC1");//ro.gq_change_to_ptt
			mAdapter.add("FUNC2");
		}
		
		if("yes".equals(SystemProperties.get("ro.key.test.for.smt", "no"))){
			mAdapter.clear();
			mAdapter.add("POWER");
			mAdapter.add("VOLUMEUP");
			mAdapter.add("VOLUMEDOWN");

			String removeHome = SystemProperties.get("ro.smt.remove.home", "no");
			String removeBack = SystemProperties.get("ro.smt.remove.back", "no");
			if(!"yes".equals(removeHome)){
				mAdapter.add("HOME");
			}
			if(!"yes".equals(removeBack)){
				mAdapter.add("BACK");
			}
		}
		
	}

	private void passKey(int keyCode) {
		String keyName = mKeyMap.get(keyCode);
		Log.d(TAG, "<passKey> keyCode = " + keyCode + ", keyName = " + keyName+",size:"+mAdapter.getCount());
		// ArrayAdapter.remove drops only the first equal entry, so a label listed twice needs two
		// presses. An unmapped code gives null and removes nothing.
		mAdapter.remove(keyName);
		if (mAdapter.isEmpty()) {
			mTestSuccess.setEnabled(true);
		}
	}
}
