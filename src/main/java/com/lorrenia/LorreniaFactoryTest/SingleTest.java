package com.lorrenia.LorreniaFactoryTest;

import android.app.Activity;
import android.app.StatusBarManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemProperties;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

/**
 * Grid of the items of one test set (the intent action), each coloured by its result. A tap runs
 * that item alone in "unit" mode; the result comes back through onActivityResult and is stored as
 * the set's latest record, the same way NewItemTest stores a finished whole run. A result bundle
 * may also arrive in the starting intent (AlspsTest starts this screen with it directly).
 */
public class SingleTest extends Activity {
    private static final String TAG = "SingleTest";
    private static final int REQUEST_UNIT_TEST = 1;

    private LorreniaFactoryTestItem mItem;
    private String mTestItemAction;
    private GridView mGridView;
    private ItemAdapter mAdapter;
    private StatusBarManager mStatusBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.single_test);

        // The screen stays on by default; the property can switch this off.
        boolean screenAlwayOn = SystemProperties.getBoolean("ro.factroy_screen_on", true);
        if (screenAlwayOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        mStatusBar = (StatusBarManager) getSystemService(Context.STATUS_BAR_SERVICE);

        mTestItemAction = getIntent().getAction();
        Bundle mBundle = getIntent().getExtras();
        Log.i(TAG, "onCreate action:" + mTestItemAction + ",extras:" + (mBundle != null));
        // Built with the intent's bundle, so saveResult below stores those results.
        mItem = new LorreniaFactoryTestItem(getApplicationContext(), mBundle, mTestItemAction);
        // A bundle in the intent is a finished unit test handed over with startActivity.
        if (mBundle != null) {
            // Stored at once, so the handed-over result is kept even if this screen is left
            // without another tap.
            saveResult();
        }

        mGridView = (GridView) findViewById(R.id.lorrenia_test_item);
        mAdapter = new ItemAdapter(this);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // modeUnit runs this item alone; its result comes back to onActivityResult.
                startActivityForResult(mItem.gotoActivity(mItem.getItemId(position),
                        LorreniaFactoryTestItem.modeUnit), REQUEST_UNIT_TEST);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult requestCode:" + requestCode + ",resultCode:" + resultCode);
        // requestCode is not checked; every OK result is treated as a unit test result.
        if (resultCode == Activity.RESULT_OK) {
            // The returned extras are merged into the item before they are stored.
            mItem.update(data.getExtras());
            saveResult();
            mAdapter.notifyDataSetChanged();
        } else {
            // Nothing is saved here, but another instance may have saved a result, so reload.
            refresh();
        }
    }

    /**
     * Shows the stored results again. The result may have been saved by another instance of this
     * screen (AlspsTest starts a new one with its bundle), so the item is rebuilt from NVRAM.
     */
    private void refresh() {
        // A null bundle means the item holds only the stored results.
        mItem = new LorreniaFactoryTestItem(getApplicationContext(), null, mTestItemAction);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Stores the bundle's results as the set's latest record ("id:code,...,time:<ms>") and sets the
     * record flag, with the same calls NewItemTest uses for a finished whole run.
     */
    private void saveResult() {
        String result = mItem.getResultFromBundle();
        Log.i(TAG, "saveResult result = " + result);
        // "time:<ms>" goes last because ShowHistoryActivity finds it with lastIndexOf(",time:").
        NvramOperate.writeToNvram(result + ",time:" + System.currentTimeMillis(), mTestItemAction);
        NvramOperate.writeToRecord(mTestItemAction);
        // Called after both writes, so it sees the new record.
        LorreniaFactoryTest.getItemRecord();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Status bar expansion is blocked only while this screen is in front; onPause allows it
        // again.
        mStatusBar.disable(StatusBarManager.DISABLE_EXPAND);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mStatusBar.disable(StatusBarManager.DISABLE_NONE);
    }

    private class ItemAdapter extends BaseAdapter {
        private LayoutInflater mLayoutInflater;

        public ItemAdapter(Context context) {
            mLayoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mItem.getItemCount();
        }

        @Override
        public Object getItem(int position) {
            return mItem.getItemId(position);
        }

        @Override
        public long getItemId(int position) {
            return mItem.getItemId(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Views are recycled, so text and colour are set on every call, not only on
                // inflation.
                convertView = mLayoutInflater.inflate(R.layout.grid_item, parent, false);
            }
            TextView text = (TextView) convertView.findViewById(R.id.text1);
            text.setText(getString(mItem.getItemText(position)));
            text.setTextColor(mItem.getItemTextColor(position));
            return convertView;
        }
    }
}
