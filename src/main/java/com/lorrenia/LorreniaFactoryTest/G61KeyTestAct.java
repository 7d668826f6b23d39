package com.lorrenia.LorreniaFactoryTest;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;

/**
 * Key test for G61 (pad) builds. Every expected key is shown as a cell in one of five rows, placed
 * as touch_pad_location_config describes the keys' positions; a cell turns green when its key code
 * arrives and Pass is enabled when all are green. Started with "agui.g61.pad.action" (the pad
 * flow after the touchpad firmware update), a full pass goes straight on to the fingerprint test
 * with the same action.
 */
public class G61KeyTestAct extends LorreniaFactoryTestItemActivity {
	private static final String TAG = "G61KeyTestAct";
	private static final String KEY_TEST = "com.agoldcomm.action.KEY_TEST";
	private static final String PAD_ACTION = "agui.g61.pad.action";
	private static final int[] ROW_IDS = { R.id.line_keytest_one, R.id.line_keytest_two,
			R.id.line_keytest_three, R.id.line_keytest_four, R.id.line_keytest_five };

	private HashMap<Integer, String> mKeyMap;
	/** Key name to its cell. */
	private HashMap<String, TextView> mKeyViews = new HashMap<String, TextView>();
	/** Names still to press. */
	private HashSet<String> mPendingKeys = new HashSet<String>();
	private LinearLayout[] mRows = new LinearLayout[ROW_IDS.length];
	private TextView mButtonBottomHint;
	/**
	 * Taken only from the starting intent's action.
	 */
	private boolean isFromPad = false;
	/**
	 * Ensures that keys arriving after the last one, before finish takes effect, do not start the
	 * fingerprint test twice. Reset does not clear it.
	 */
	private boolean mPadFinished = false;

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (KEY_TEST.equals(intent.getAction())) {
				// A broadcast without the extra gives KEYCODE_UNKNOWN and is ignored.
				int keyCode = intent.getIntExtra("keyCode", KeyEvent.KEYCODE_UNKNOWN);
				if (keyCode != KeyEvent.KEYCODE_UNKNOWN) {
					passKey(keyCode);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isFromPad = PAD_ACTION.equals(getIntent().getAction());

		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// vendor-specific private window flags, as in KeyTestAct
		this.getWindow().addPrivateFlags(0x88000000);
		this.getWindow().addPrivateFlags(0x84000000);

		setTitle(getString(R.string.key));
		setContentView(R.layout.g61_key_test);

		mTestSuccess = (Button) findViewById(R.id.buttom_button_1);
		mTestFail = (Button) findViewById(R.id.buttom_button_2);
		mTestSuccess.setEnabled(false);

		Button mReset = (Button) findViewById(R.id.buttom_button_3);
		mReset.setVisibility(View.VISIBLE);
		mReset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				initKeys();
			}
		});

		mButtonBottomHint = (TextView) findViewById(R.id.button_bottom_hint);
		mButtonBottomHint.setVisibility(View.VISIBLE);
		mButtonBottomHint.setText(R.string.key_test_hint_g61);

		for (int i = 0; i < ROW_IDS.length; i++) {
			mRows[i] = (LinearLayout) findViewById(ROW_IDS[i]);
		}
		mKeyMap = KeyMap.getKeyMap();
		initKeys();
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(KEY_TEST);
		// Registered only while resumed, so broadcast keys sent while paused are not counted.
		registerReceiver(mReceiver, mFilter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mReceiver);
	}

	@Override
	public void onBackPressed() {
		// BACK, when it is on the key list, is already consumed in dispatchKeyEvent. This blocks
		// only the BACK that is not being tested.
		if (isFromPad) {
			// back is blocked in the pad flow
			return;
		}
		super.onBackPressed();
	}

	/**
	 * Keys that are on the list are taken here, so they count and do nothing else (BACK does not
	 * leave, volume keys do not change the volume). Other keys are handled as usual.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Lookup is by name, so every key code that KeyMap maps to the same name counts for that
		// one cell.
		String keyName = mKeyMap.get(event.getKeyCode());
		if (keyName != null && mKeyViews.containsKey(keyName)) {
			// Only the first ACTION_DOWN counts. Repeats and ACTION_UP are still consumed, so they
			// have no other effect either.
			if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
				passKey(event.getKeyCode());
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.key_location_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.key_location_menu_id) {
			showKeyLocation();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shows where the keys sit: one line per row of touch_pad_location_config.
	 */
	private void showKeyLocation() {
		View view = getLayoutInflater().inflate(R.layout.show_key_location, null);
		TextView tv = (TextView) view.findViewById(R.id.key_location_tv);
		String[] rows = getResources().getStringArray(R.array.touch_pad_location_config);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < rows.length; i++) {
			// Blank rows are skipped, but numbering keeps the config index (i + 1). A blank row 2
			// still leaves the next row labelled 3.
			if (TextUtils.isEmpty(rows[i].trim())) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append('\n');
			}
			sb.append(getString(R.string.key_location_row, i + 1, rows[i].replace(",", "  ")));
		}
		tv.setText(sb.toString());
		new AlertDialog.Builder(this)
				.setTitle(R.string.agui_tp_key_test_location_menu)
				.setView(view)
				.setPositiveButton(R.string.button_ok, null)
				.show();
	}

	/**
	 * The names to press, from the same properties as KeyTestAct: ro.agui.keymap ("XXX" for the
	 * fixed list, otherwise a comma list, POWER always added), replaced by the kkst or the smt
	 * list when those are set. Empty and repeated names are dropped.
	 */
	private ArrayList<String> getExpectedKeys() {
		ArrayList<String> keys = new ArrayList<String>();
		String prop = SystemProperties.get("ro.agui.keymap", "");
		if ("XXX".equals(prop)) {
			for (String key : KeyMap.KEYMAP_XXX) {
				keys.add(key);
			}
		} else {
			// Example: "HOME,BACK" gives HOME, BACK, POWER. An empty property gives "" and POWER,
			// and the empty name is dropped below. A POWER already in the list becomes a duplicate
			// that is removed below.
			for (String key : (prop + ",POWER").split(",")) {
				keys.add(key);
			}
		}
		if ("yes".equals(SystemProperties.get("ro.key.test.for.kkst", "no"))) {
			keys.clear();
			keys.add("POWER");
			keys.add("VOLUMEUP");
			keys.add("VOLUMEDOWN");
			keys.add("CAMERA");
			keys.add("FUNC1");
			keys.add("FUNC2");
		}
		// Checked after kkst, so the smt list wins when both properties are "yes".
		if ("yes".equals(SystemProperties.get("ro.key.test.for.smt", "no"))) {
			keys.clear();
			keys.add("POWER");
			keys.add("VOLUMEUP");
			keys.add("VOLUMEDOWN");
			if (!"yes".equals(SystemProperties.get("ro.smt.remove.home", "no"))) {
				keys.add("HOME");
			}
			if (!"yes".equals(SystemProperties.get("ro.smt.remove.back", "no"))) {
				keys.add("BACK");
			}
		}
		// Keeps the first occurrence of each name in list order, which is also the order of the
		// cells within a row.
		LinkedHashSet<String> names = new LinkedHashSet<String>();
		for (String key : keys) {
			key = key.trim();
			if (key.length() > 0) {
				names.add(key);
			}
		}
		return new ArrayList<String>(names);
	}

	/**
	 * Builds a cell for every expected key in the row the location config gives it; keys the
	 * config does not place go to the last row. Also used by Reset.
	 */
	private void initKeys() {
		mKeyViews.clear();
		mPendingKeys.clear();
		for (LinearLayout row : mRows) {
			row.removeAllViews();
		}
		String[] config = getResources().getStringArray(R.array.touch_pad_location_config);
		HashMap<String, Integer> location = new HashMap<String, Integer>();
		// Config rows past the fifth are ignored, and their keys go to the last row. A name listed
		// in two rows stays in the first.
		for (int i = 0; i < config.length && i < mRows.length; i++) {
			for (String name : config[i].split(",")) {
				name = name.trim();
				if (name.length() > 0 && !location.containsKey(name)) {
					location.put(name, i);
				}
			}
		}
		for (String name : getExpectedKeys()) {
			Integer row = location.get(name);
			TextView cell = new TextView(this);
			cell.setText(name);
			cell.setGravity(Gravity.CENTER);
			cell.setTextColor(Color.BLACK);
			cell.setBackgroundColor(Color.LTGRAY);
			cell.setPadding(4, 16, 4, 16);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			lp.setMargins(4, 4, 4, 4);
			// Keys the config does not place go to the last row.
			mRows[row != null ? row : mRows.length - 1].addView(cell, lp);
			mKeyViews.put(name, cell);
			mPendingKeys.add(name);
		}
		for (LinearLayout row : mRows) {
			// Rows without cells are hidden.
			row.setVisibility(row.getChildCount() > 0 ? View.VISIBLE : View.GONE);
		}
		// Reset turns Pass off again until every key has been pressed once more.
		mTestSuccess.setEnabled(false);
		Log.d(TAG, "<initKeys> keys = " + mKeyViews.keySet());
	}

	private void passKey(int keyCode) {
		String keyName = mKeyMap.get(keyCode);
		Log.d(TAG, "<passKey> keyCode = " + keyCode + ", keyName = " + keyName + ",left:" + mPendingKeys.size());
		TextView cell = keyName == null ? null : mKeyViews.get(keyName);
		// Reached for key codes with no name and for names not on the list. dispatchKeyEvent only
		// passes listed keys, so only the broadcast path ends up here.
		if (cell == null) {
			// A key that is not on the list: a wrong key map or a shorted key.
			Toast.makeText(this, getString(R.string.key_exception_toast,
					keyName != null ? keyName : String.valueOf(keyCode)), Toast.LENGTH_SHORT).show();
			return;
		}
		cell.setBackgroundColor(Color.GREEN);
		// Pressing an already green key changes nothing.
		mPendingKeys.remove(keyName);
		if (mPendingKeys.isEmpty() && !mPadFinished) {
			mTestSuccess.setEnabled(true);
			if (isFromPad) {
				// The pad flow goes on by itself: next is the fingerprint test.
				mPadFinished = true;
				Toast.makeText(this, R.string.fingerprint_test_success, Toast.LENGTH_SHORT).show();
				Intent next = new Intent(PAD_ACTION);
				next.setClass(this, PCBAFingerprintByEnroll.class);
				startActivity(next);
				// This screen is finished, so the fingerprint test replaces it rather than sitting
				// on top of it.
				finish();
			}
		}
	}
}
