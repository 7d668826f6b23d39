/*
 * Shows the factory-test menu for one test stage, chosen by the launching intent's action, and
 * sends each button to the whole-test, single-test, history or reset flow. When a stage action
 * arrives with is_from_finish set, onCreate writes the bundle's result with a timestamp to NVRAM
 * and shows a dialog the user cannot cancel. It then starts an AsyncTask that writes the history
 * entry; its onPostExecute updates the record, dismisses the dialog and recolors the history
 * button. onResume and onPause toggle status-bar expansion, the camera control flag and button
 * enablement as a pair, and onDestroy restores the mini-screen state saved in onCreate.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.StatusBarManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.teltato.SmartpaCalibActivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class NewItemTest extends Activity {

    /**
     * Action broadcast by the aging-test button, paired with a data URI in the android_secret_code
     * scheme.
     */
    private static final String SECRET_CODE_ACTION = "android.provider.Telephony.SECRET_CODE";

    private static final int MENU_ID_SHOW_HISTORY = 0;

    /**
     * Built from the intent extras and action, and rebuilt in onResume whenever
     * LorreniaFactoryTestItem.needLoadData is set; it supplies both the stored result string and
     * the intent that starts the whole test.
     */
    private LorreniaFactoryTestItem mItem;
    /**
     * Selects the stage (pcba or mmi1 to mmi4), the NVRAM keys and the digit of the record string
     * that is read; it is also reused as the action of the intents for the history and single-test
     * screens.
     */
    private String mTestItemAction;
    private TextView mBuildText;

    private Button WholeTestButton;
    private Button mAgingTest;
    private Button AlspsCalibrationBtn;

    private Button mSingleTest;
    private Button mMtklog;
    private Button mHistoryBtn;
    private StatusBarManager mStatusBar;
    /**
     * Read once when the activity is built; when true, the reset button broadcasts MASTER_CLEAR at
     * once with no dialog or password.
     */
    private boolean mRemoveResetPW = SystemProperties.getBoolean("ro.remove_factory_resetpw",
            false);

    /**
     * Stays null unless showDialog ran, which is why onPostExecute checks it before dismissing.
     */
    private AlertDialog mDialog;

    /**
     * Mini-screen setting captured in onCreate before it is closed; onDestroy maps 1 and 2 to the
     * swipe broadcast that restores it.
     */
    private int mMiniScreenOldState;
    @Override
    public void onCreate(Bundle bundle) {

        super.onCreate(bundle);
        Log.i("taoqiong_new", "NewItemTest:" + getIntent().getAction());
        mTestItemAction = getIntent().getAction();
        mStatusBar = (StatusBarManager) getSystemService(Context.STATUS_BAR_SERVICE);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);

        // if chip use screen record, need to stop record when user want to test;
        if (Settings.Secure.getInt(getContentResolver(), "screen_record_value", 0) == 1) {
            Settings.Secure.putInt(getContentResolver(), "screen_record_value", 0);
            Toast.makeText(this, R.string.stop_sreen_record_in_test, Toast.LENGTH_SHORT).show();
        }

        // The default is true, so the screen is kept on unless the property is explicitly false.
        boolean screenAlwayOn = SystemProperties.getBoolean("ro.factroy_screen_on", true);
        if (screenAlwayOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        getWindow().addPrivateFlags(0x88000000);
        // mBundle holds the intent extras and is null if the intent carries none.
        Bundle mBundle = getIntent().getExtras();

        Utils.setCameraNumCtl(this, "true");
        // The item receives the possibly null bundle together with the action, so it must cope
        // with launches that carry no extras.
        mItem = new LorreniaFactoryTestItem(getApplicationContext(), mBundle, mTestItemAction);

        String result = mItem.getResultFromBundle();
        Log.i("taoqiong_write", "result = " + result);
        // Only the five stage actions with is_from_finish true persist results; any other launch
        // just shows the menu.
        if(isFromNewTest(mTestItemAction)){
            Log.i("taoqiong_finish", "from :"+getIntent().getBooleanExtra("is_from_finish",false));
            if(getIntent().getBooleanExtra("is_from_finish",false)){
                // The dialog is shown before the NVRAM write and the background task, so the
                // screen stays blocked until onPostExecute dismisses it.
                showDialog();
                // The stage action is the key, and the value gets ",time:" plus epoch milliseconds
                // appended; for example, result "x" at 1000 ms is stored as "x,time:1000".
                NvramOperate.writeToNvram(result+",time:"+System.currentTimeMillis(), mTestItemAction);
                // The history task gets the plain result, without the timestamp suffix.
                new UpdateDataAsync().execute(result);
            }
        }

        int miniScreenState = Settings.System.getInt(getContentResolver(),
                "miniscreen_state", 0);
        mMiniScreenOldState = miniScreenState;
        // Any nonzero state sends the close broadcast; the saved value lets onDestroy reopen it
        // the same way.
        if (miniScreenState != 0) {
            Intent in = new Intent("lorrenia.intent.action.CLOSE_MINISCREEN");
            sendBroadcast(in);
        }

        mBuildText = (TextView) this.findViewById(R.id.build_number);

        String buildNumber = SystemProperties.get("ro.build.display.id");
        mBuildText.setText(buildNumber);

        WholeTestButton = (Button) findViewById(R.id.whole_test);

        // For the mmi4 stage under the DFL configuration, the whole-test entry is hidden, leaving
        // single test and history.
        if("new.test.from.mmi4".equals(mTestItemAction)&& LorreniaFactoryTest.mDflConfig){
            WholeTestButton.setVisibility(View.GONE);
        }

        WholeTestButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Under the DFL configuration, starting the whole test from mmi1 clears
                // NvramOperate's data first.
                if("new.test.from.mmi1".equals(mTestItemAction)&& LorreniaFactoryTest.mDflConfig){
                   NvramOperate.clearData(NewItemTest.this);
                }
                // Index -1 with "whole" asks the item for the whole-test intent; the menu finishes
                // so it is not left underneath.
                startActivity(mItem.gotoActivity(-1, "whole"));
                finish();
            }
        });

        mHistoryBtn = (Button) findViewById(R.id.bt_show_history);
        mHistoryBtn.setVisibility(View.VISIBLE);
        mHistoryBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The history screen gets the stage action so it reads the same stage's data.
                Intent intent = new Intent(mTestItemAction);
                intent.setClass(NewItemTest.this, ShowHistoryActivity.class);
                startActivity(intent);

            }
        });

        // reset
        Button reset = (Button) findViewById(R.id.bt_reset);
        reset.setVisibility(View.INVISIBLE);
        reset.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With this property set, the factory reset is requested straight away and the
                // password dialog below is never built.
                if (mRemoveResetPW) {
                    Intent in = new Intent("android.intent.action.MASTER_CLEAR");
                    in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    in.putExtra(Intent.EXTRA_REASON, "LorreniaFactoryTest");
                    sendBroadcast(in);
                    return;
                }

                final EditText et = new EditText(NewItemTest.this);
                AlertDialog.Builder build = new AlertDialog.Builder(NewItemTest.this);
                build.setTitle(R.string.restore_factory_setting);
                // The password field is attached only when ro.no.need.password is false; the OK
                // handler reads the same property again to pick its branch.
                if (!SystemProperties.getBoolean("ro.no.need.password", false)) {
                    build.setMessage(R.string.msg_enter_password);
                    build.setView(et);
                }
                build.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no password required, OK sends MASTER_CLEAR. Otherwise the typed
                        // text must equal the restore_password resource, which sends FACTORY_RESET
                        // to the "android" package as a foreground broadcast without wiping
                        // external storage. Any other text only shows a toast.
                        if (SystemProperties.getBoolean("ro.no.need.password", false)) {
                            Intent in = new Intent("android.intent.action.MASTER_CLEAR");
                            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            in.putExtra(Intent.EXTRA_REASON, "LorreniaFactoryTest");
                            sendBroadcast(in);
                        } else if (et.getText().toString()
                                .equals(getResources().getString(R.string.restore_password))) {
                            Intent intent = new Intent("android.intent.action.FACTORY_RESET");
                            intent.setPackage("android");
                            intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
                            intent.putExtra(Intent.EXTRA_REASON, "LorreniaFactoryTest");
                            intent.putExtra(Intent.EXTRA_WIPE_EXTERNAL_STORAGE, false);
                            sendBroadcast(intent);
                        } else {
                            Toast toast = Toast.makeText(NewItemTest.this,
                                    R.string.password_error, Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                });
                build.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                final AlertDialog dialog = build.create();
                // When the password field gains focus, the dialog window is switched to always
                // show the soft keyboard.
                et.setOnFocusChangeListener(new OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            dialog.getWindow().setSoftInputMode(
                                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        }
                    }
                });
                dialog.show();
            }
        });

        // Single test button
        mSingleTest = (Button) findViewById(R.id.bt_single_test);
        mSingleTest.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The single-test screen also receives the stage action, so its items match this
                // stage.
                Intent intent = new Intent(mTestItemAction);
                intent.setClass(NewItemTest.this, SingleTest.class);
                startActivity(intent);

            }
        });

        // Aging test
        mAgingTest = (Button) findViewById(R.id.aging_test);
        mAgingTest.setVisibility(View.INVISIBLE);
        mAgingTest.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The aging flow is not started directly; the secret-code action and URI are
                // broadcast for a receiver to handle.
                Intent intent = new Intent();
                intent.setAction(SECRET_CODE_ACTION);
                Uri engineerUri = Uri.parse("android_secret_code://39");
                intent.setData(engineerUri);
                sendBroadcast(intent);

            }
        });
        Button smartpaCalib = (Button) findViewById(R.id.bt_smartpa_calib);
        boolean smartpa = SystemProperties.getBoolean("ro.smartpa.calib", false);
        if (smartpa) {
            smartpaCalib.setVisibility(View.VISIBLE);
            smartpaCalib.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    startActivity(new Intent(NewItemTest.this, SmartpaCalibActivity.class));
                }
            });
        } else {
            smartpaCalib.setVisibility(View.GONE);
        }
        smartpaCalib.setVisibility(View.GONE);

        // For pcba without smart support, whole test is removed and single test made invisible, so
        // only history stays usable.
        if("new.test.from.pcba".equals(mTestItemAction) && !LorreniaFactoryTest.smartSupported){
            WholeTestButton.setVisibility(View.GONE);
            mSingleTest.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reads this stage's digit from the record string: pcba at index 0, mmi1 at 2, mmi2 at 3, mmi3
     * at 4 and mmi4 at 6. Then "0" colors the button red, "1" green and anything else white. For
     * example, pcba with a record starting "1" turns green, and any other action keeps the default
     * "2" and turns white. A null or too-short record throws; the exception is logged and the
     * color is left as it was.
     */
    private void setHistoryButtonStatus() {
        try {
            String recordValue = "2";
            String mItemRecord = NvramOperate.readRecordValue();
            if ("new.test.from.pcba".equals(mTestItemAction)) {
                recordValue = mItemRecord.substring(0, 1);
            } else if ("new.test.from.mmi1".equals(mTestItemAction)) {
                recordValue = mItemRecord.substring(2, 3);
            } else if ("new.test.from.mmi2".equals(mTestItemAction)) {
                recordValue = mItemRecord.substring(3, 4);
            } else if ("new.test.from.mmi3".equals(mTestItemAction)) {
                recordValue = mItemRecord.substring(4, 5);
            } else if ("new.test.from.mmi4".equals(mTestItemAction)) {
                recordValue = mItemRecord.substring(6, 7);
            }

            if ("0".equals(recordValue)) {
                mHistoryBtn.setTextColor(Color.RED);
            } else if ("1".equals(recordValue)) {
                mHistoryBtn.setTextColor(Color.GREEN);
            } else {
                mHistoryBtn.setTextColor(Color.WHITE);
            }
        } catch (Exception e) {
            Log.i("taoqiong_history", "exception e:" + e.getMessage());
        }
    }

    private void writeToNvram(String value) {
        if (value == null) {
            Log.i("muxinwu", "LorreniaFactoryTest writeToNvram value is null");
            return;
        }
        String[] values = value.split(";");
        if (values.length != 2) {
            Log.i("muxinwu", "LorreniaFactoryTest writeToNvram values.length is not 2");
            return;
        }
        Map<String, String> map = new HashMap<String, String>();
        String origin = NvramOperate.readValue(mTestItemAction);
        if (origin != null) {
            String[] items = origin.split("!");
            for (String s : items) {
                String[] item = s.split(";");
                if (item.length == 2) {
                    map.put(item[0], item[1]);
                }
            }
        }
        map.put(values[0], values[1]);
        Object[] keys = map.keySet().toArray();
        Arrays.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < keys.length; i++) {
            sb.append(String.valueOf(keys[i]));
            sb.append(";");
            sb.append(String.valueOf(map.get(keys[i])));
            if (i != keys.length - 1) {
                sb.append("!");
            }
        }
        NvramOperate.writeValue(sb.toString());
    }



    /**
     * Releasing the Home key launches the home screen and finishes this menu; the event is still
     * passed to super.
     */
    @Override
    public boolean onKeyUp(int keyCode, android.view.KeyEvent event) {
        Log.i("gejun", "up" + keyCode);
        if (KeyEvent.KEYCODE_HOME == keyCode) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
            finish();

        }
        return super.onKeyUp(keyCode, event);

    };

    /**
     * Only the history write runs off the main thread. Updating the record, dismissing the dialog
     * and recoloring the button wait for onPostExecute on the UI thread, after that write has
     * finished.
     */
    private class UpdateDataAsync extends AsyncTask<String, Void, Void>{
        @Override
        protected Void doInBackground(String... strings) {
            // getNewHistoryData combines the new result with the history stored under the
            // "<action>.history" key, and the combined data is written back to that same key.
            NvramOperate.writeToNvram(NvramOperate.getNewHistoryData(strings[0],mTestItemAction+".history"),
                    mTestItemAction+".history");
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The record is written before the button is recolored, because setHistoryButtonStatus
            // reads the record back from NVRAM.
            writeToRecord();
            if(mDialog != null){
                mDialog.dismiss();
            }
            LorreniaFactoryTest.getItemRecord();
            setHistoryButtonStatus();
        }
    }

    /**
     * True only for the five stage actions; null or any other action gives false.
     */
    public boolean isFromNewTest(String itemType){
        return  "new.test.from.mmi1".equals(itemType)
                ||"new.test.from.pcba".equals(itemType)
                ||"new.test.from.mmi2".equals(itemType)
                ||"new.test.from.mmi3".equals(itemType)
                ||"new.test.from.mmi4".equals(itemType);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("taoqiong_click","LorreniaFactoryTestItem.needLoadData:" + LorreniaFactoryTestItem.needLoadData);
        // The static flag is only read here, not cleared, so the item is rebuilt on every resume
        // while it stays set.
        if(LorreniaFactoryTestItem.needLoadData){
            Bundle mBundle = getIntent().getExtras();
            mItem = new LorreniaFactoryTestItem(getApplicationContext(), mBundle, mTestItemAction);
        }

        // Status-bar expansion stays blocked while the menu is in front; onPause lifts this with
        // DISABLE_NONE.
        mStatusBar.disable(StatusBarManager.DISABLE_EXPAND);
        Utils.setCameraNumCtl(this, "true");
        // The buttons are disabled from onPause to onResume, so the menu only responds while it is
        // resumed.
        setButtonEnable(true);
        // Recoloring on every resume shows results recorded by other screens when the user
        // returns.
        setHistoryButtonStatus();
    }

    /**
     * Any exception, such as a button not yet assigned, is swallowed so lifecycle calls never fail
     * here.
     */
    private void setButtonEnable(boolean enabled){
        try {
            WholeTestButton.setEnabled(enabled);
            mSingleTest.setEnabled(enabled);
            mHistoryBtn.setEnabled(enabled);
        } catch (Exception e) {
        }
    }

    /**
     * Cannot be cancelled, so Back does not close it; only onPostExecute dismisses it through
     * mDialog.
     */
    private void showDialog(){
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
        mBuilder.setMessage(this.getString(R.string.update_data_title));
        mDialog = mBuilder.create();
        mDialog.setCancelable(false);
        mDialog.show();
    }

    private void writeToRecord(){
        // A tag of 2 or 1 is passed through to readNewRecordValue; any other value, including
        // negatives, is passed as 0.
        int single = Utils.getSingleTag(mTestItemAction);
        Log.i("taoqiong_record", "single:" + single);
        if(single == 2){
            NvramOperate.writeRecordValue(NvramOperate.readNewRecordValue(mTestItemAction, 2));
        }else if(single == 1){
            NvramOperate.writeRecordValue(NvramOperate.readNewRecordValue(mTestItemAction, 1));
        }else{
            NvramOperate.writeRecordValue(NvramOperate.readNewRecordValue(mTestItemAction, 0));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mStatusBar.disable(StatusBarManager.DISABLE_NONE);
        // Sets back to "false" the camera control flag that onCreate and onResume set to "true".
        Utils.setCameraNumCtl(this, "false");
        setButtonEnable(false);
    }

    @Override
    protected void onDestroy() {
        Log.i("xuelb","onDestroy mMiniScreenOldState:"+ mMiniScreenOldState);
        // Only 1 and 2 restore the mini screen; other nonzero values leave it closed after this
        // activity goes away.
        if(mMiniScreenOldState == 1){
            sendBroadcast(new Intent("lorrenia.intent.action.SWIPE_FROM_RIGHT_TO_LEFT"));
        }else if(mMiniScreenOldState == 2){
            sendBroadcast(new Intent("lorrenia.intent.action.SWIPE_FROM_LEFT_TO_RIGHT"));
        }
        super.onDestroy();
    }
}
