/*
 * Serves as the factory-test launcher screen. On creation it either hands off to another activity
 * and finishes (pad, LCD/TP, FPC or first smart auto-test configurations) or shows a menu of PCBA,
 * MMI1-4, aging, reset, logging and history buttons that start the matching screens. A shared
 * status string read from NVRAM through NvramOperate decides both whether MMI2-4 may start
 * (checkRecordOk) and the red/green/white button colors (updateButtonStatus). Two receivers
 * re-read that string after background updates. onDestroy must unregister exactly the receivers
 * onCreate registered and restore the mini-screen mode it closed.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.StatusBarManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class LorreniaFactoryTest extends Activity {
    private static final int MENU_ID_SHOW_HISTORY = 0;
    private final static String SECRET_CODE_ACTION =
            "android.provider.Telephony.SECRET_CODE";

    private Button mPCBA;
    private Button mMMI1;
    private Button mMMI2;
    private Button mMMI3;
    private Button mMMI4;
    private Button mAgingTest;
    private Button AlspsCalibrationBtn;
    private Button WholeTestButton;
    private Button mSingleTest;
    private Button mMtklog;
    private Button mHistorySummary;
    private TextView mBuildText;
    private StatusBarManager mStatusBar;
    private String mTestItemAction;

    /**
     * Read once when the class loads from read-only system properties, defaulting to false when
     * unset; onCreate and updateButtonStatus branch on them for the life of the process.
     */
    public static final boolean smartSupported = SystemProperties.getBoolean("ro.agui_smt_support", false);
    public static final boolean fpcSupported = SystemProperties.getBoolean("ro.agui_fpc_support", false);
    public static final boolean mDjpubSupport = SystemProperties.getBoolean("ro.agui_djpub_support", false);
    public static final boolean mSubpcbSupport = SystemProperties.getBoolean("ro.agui_subpcb_support", false);
    public static final boolean mConcaveScreen = SystemProperties.getBoolean("ro.concave_screen", false);
    public static final boolean mDflConfig = SystemProperties.getBoolean("ro.factory.test.for.dfl", false);
    public static final boolean mG61PadConfig = SystemProperties.getBoolean("ro.factory.test.for.pad", false);
    public static final boolean mG61LcdTpConfig = SystemProperties.getBoolean("ro.factory.test.for.lcd_tp", false);

    /**
     * When true, the reset button broadcasts a master clear at once, with no confirmation dialog
     * or password.
     */
    private boolean mRemoveResetPW = SystemProperties.getBoolean("ro.remove_factory_resetpw", false);

    /**
     * Per-test status characters shared statically: index 0 PCBA, 2 MMI1, 3 MMI2, 4 MMI3, 5 aging,
     * 6 MMI4, each shown as "0" red, "1" green or anything else white. Starts empty and can become
     * null if both reads in getItemRecord fail; each substring reader here catches the resulting
     * exception.
     */
    public static String mItemRecord = "";
    /**
     * Non-null only while the first-run update dialog is showing; mFinishBr checks it to tell
     * whether there is anything to dismiss.
     */
    private AlertDialog mDialog;
    private boolean showAllMenu = false;

    /**
     * True for the five actions the menu buttons use to start NewItemTest. onCreate rewrites all
     * NVRAM data only when launched with some other action, or with none, since equals on a null
     * action returns false.
     */
    public boolean isFromNewTest(String action) {
        return "new.test.from.mmi1".equals(action)
                || "new.test.from.pcba".equals(action)
                || "new.test.from.mmi2".equals(action)
                || "new.test.from.mmi3".equals(action)
                || "new.test.from.mmi4".equals(action);
    }

    /**
     * Registered in onCreate for "agui.finish.update.record.data"; re-reads the record and
     * recolors the buttons so the menu reflects data updated elsewhere.
     */
    private BroadcastReceiver mBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("jdoe_clearData", "update record view");
            getItemRecord();
            updateButtonStatus();
        }
    };

    private BroadcastReceiver mFinishBr;
    /**
     * Shows a blocking dialog that cannot be cancelled until "agui.finish.update.data" arrives.
     * The receiver registered here is unregistered in onDestroy.
     */
    private void showDialog() {
        // Created on each call; onCreate calls showDialog at most once, so onDestroy has only one
        // instance to unregister.
        mFinishBr = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The null check makes repeated finish broadcasts harmless: once the first one
                // clears mDialog, later ones do nothing.
                if (mDialog != null) {
                    try {
                        mDialog.dismiss();
                        getItemRecord();
                        updateButtonStatus();
                        mDialog = null;
                    } catch (Exception e) {
                        Log.i("get_exception", "e:"+e.getMessage());
                    }
                }
            }

        };
        registerReceiver(mFinishBr, new IntentFilter("agui.finish.update.data"));
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
        mBuilder.setMessage(getString(R.string.update_data_title));
        mDialog = mBuilder.create();
        // Not cancellable, so the back key cannot close it; only mFinishBr dismisses it.
        mDialog.setCancelable(false);
        mDialog.show();
    }

    /**
     * Runs NvramOperate.updateRecordData off the main thread, then announces completion with
     * "update_aging_record_action" from onPostExecute, which runs on the main thread.
     */
    private class WriteToNvramAsync extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            NvramOperate.updateRecordData();
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            sendBroadcast(new Intent("update_aging_record_action"));
        }
    }

    private LorreniaFactoryTestItem mItem;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pad and LCD/TP configurations forward to their firmware-update screens and finish before
        // any receiver is registered, which is why onDestroy skips unregistering mBr for them.
        if (mG61PadConfig) {
            Intent pad = new Intent("agui.g61.pad.action");
            pad.setClass(this, AguiUpdateTPFireware.class);
            startActivity(pad);
            this.finish();
            return;
        } else if (mG61LcdTpConfig) {
            Intent tp_intent =  new Intent("agui.g61.lcd_tp.action");
            tp_intent.setClass(this, AguiUpdateLCDTPFireware.class);
            startActivity(tp_intent);
            this.finish();
            return;
        }
        registerReceiver(mBr, new IntentFilter("agui.finish.update.record.data"));
        // One-time first-run step keyed on a global setting: 0 or absent shows the blocking
        // dialog, whose receiver is registered before the background update starts. The flag is
        // written as 1 at once, before the update finishes, so a relaunch during the update does
        // not repeat it.
        if(Settings.Global.getInt(getContentResolver(), "agui.update.record.data.for.first", 0) == 0) {
            showDialog();
            new WriteToNvramAsync().execute();
            Settings.Global.putInt(getContentResolver(), "agui.update.record.data.for.first", 1);
        }
        // A global setting of 1 selects the full menu layout below.
        if(Settings.Global.getInt(getContentResolver(), "show_factory_test_all_menu", 0) == 1) {
            showAllMenu = true;
        }

        mTestItemAction = getIntent().getAction();
        // On a smart-supported device that has not yet run its first automatic test, the action is
        // forced to the PCBA one; the matching branch further down then launches the whole test
        // and finishes.
        if (smartSupported) {
            if(Settings.Global.getInt(getContentResolver(), "smt.first.go.auto.test", 0) == 0) {
                mTestItemAction = "new.test.from.pcba";
            }
        }
        Log.i("jdoe_new","LorreniaFactoryTest action:"+getIntent().getAction()+",showAllMenu:"+showAllMenu+",smartSupported:"+smartSupported);

        mStatusBar = (StatusBarManager) getSystemService(Context.STATUS_BAR_SERVICE);
        // requestWindowFeature has to run before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // main_new when all menus are enabled, otherwise the PCBA layout on smart devices and the
        // MMI layout elsewhere; the findViewById calls below dereference their results, so each
        // layout must contain those buttons.
        if (showAllMenu) {
            setContentView(R.layout.main_new);
        } else {
            if (smartSupported) {
                setContentView(R.layout.main_new_pcba);
            } else {
                setContentView(R.layout.main_new_mmi);
            }
        }

        // If the secure setting shows screen recording on, it is switched off and the user is told
        // so.
        if (Settings.Secure.getInt(getContentResolver(), "screen_record_value", 0) == 1) {
            Settings.Secure.putInt(getContentResolver(), "screen_record_value", 0);
            Toast.makeText(this, R.string.stop_sreen_record_in_test, Toast.LENGTH_SHORT).show();
        }

        // Defaults to keeping the screen on when the property is unset.
        boolean screen_on = SystemProperties.getBoolean("ro.factroy_screen_on", true);
        if (screen_on) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // vendor private window flags (0x88000000)
        getWindow().addPrivateFlags(-2013265920);
        Bundle extras = this.getIntent().getExtras();

        // Camera control is turned on here and again in each onResume; onPause turns it off.
        Utils.setCameraNumCtl(this, "true");

        // FPC devices skip the menu and go straight to SingleTest with the PCBA action; mBr is
        // already registered at this point and is still unregistered in onDestroy.
        if (fpcSupported) {
            Intent intent = new Intent("new.test.from.pcba");
            intent.setClass(this,SingleTest.class);
            startActivity(intent);
            this.finish();
            return;
        }

        mItem = new LorreniaFactoryTestItem(getApplicationContext(), extras, mTestItemAction);
        // Second half of the first smart auto-test: rewrites all NVRAM data, starts the whole test
        // through the item helper with index -1, then sets the flag so later launches show the
        // menu.
        if (smartSupported) {
            if(Settings.Global.getInt(getContentResolver(), "smt.first.go.auto.test", 0) == 0) {
                NvramOperate.writeNewAllData();
                startActivity(mItem.gotoActivity(-1,"whole"));
                Settings.Global.putInt(getContentResolver(), "smt.first.go.auto.test", 1);
                this.finish();
                return;
            }
        }
        if(! isFromNewTest(mTestItemAction)) {
            NvramOperate.writeNewAllData();
        }

        // Remembers the mini-screen mode (0 means off) and closes it for testing; onDestroy uses
        // the saved value to send the matching swipe broadcast back.
        int state = Settings.System.getInt(getContentResolver(), "miniscreen_state", 0);
        mMiniScreenOldState = state;
        if(state != 0) {
            Intent intent = new Intent("lorrenia.intent.action.CLOSE_MINISCREEN");
            sendBroadcast(intent);
        }

        // PCBA and MMI buttons start NewItemTest with the same action strings isFromNewTest
        // checks.
        mPCBA = (Button) findViewById(R.id.pcba_test);
        mPCBA.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent("new.test.from.pcba");
                intent.setClass(LorreniaFactoryTest.this,NewItemTest.class);
                startActivity(intent);
            }
        });

        mMMI1 = (Button) findViewById(R.id.mmi_test1);
        mMMI1.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent("new.test.from.mmi1");
                intent.setClass(LorreniaFactoryTest.this, NewItemTest.class);
                startActivity(intent);
            }
        });

        mMMI2 = (Button) findViewById(R.id.mmi_test2);
        mMMI2.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // MMI2 to MMI4 start only when checkRecordOk approves the matching mode; on
                // refusal it has already shown a toast.
                if (!checkRecordOk(1)) {
                    return;
                }
                Intent intent = new Intent("new.test.from.mmi2");
                intent.setClass(LorreniaFactoryTest.this, NewItemTest.class);
                startActivity(intent);
            }
        });

        mMMI3 = (Button) findViewById(R.id.mmi_test3);
        mMMI3.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (!checkRecordOk(2)) {
                    return;
                }
                Intent intent = new Intent("new.test.from.mmi3");
                intent.setClass(LorreniaFactoryTest.this, NewItemTest.class);
                startActivity(intent);
            }
        });

        mMMI4 = (Button) findViewById(R.id.mmi_test4);
        mMMI4.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (!checkRecordOk(3)) {
                    return;
                }
                Intent intent = new Intent("new.test.from.mmi4");
                intent.setClass(LorreniaFactoryTest.this, NewItemTest.class);
                startActivity(intent);
            }
        });

        mAgingTest = (Button) findViewById(R.id.aging_test);
        mAgingTest.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(LorreniaFactoryTest.this, AgingTestItem.class);
                startActivity(i);
            }
        });

        Button wipe = (Button) findViewById(R.id.bt_reset);
        wipe.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Three paths: no dialog at all with mRemoveResetPW, a confirm-only dialog when
                // ro.no.need.password is true, and a password dialog otherwise.
                if(mRemoveResetPW) {
                    Intent rbIntent = new Intent(Intent.ACTION_MASTER_CLEAR);
                    rbIntent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
                    rbIntent.putExtra(Intent.EXTRA_REASON, "LorreniaFactoryTest");
                    sendBroadcast(rbIntent);
                } else {
                final EditText et = new EditText(LorreniaFactoryTest.this);
                AlertDialog.Builder build = new AlertDialog.Builder(LorreniaFactoryTest.this);
                build.setTitle(R.string.restore_factory_setting);
                if (!SystemProperties.getBoolean("ro.no.need.password", false)) {
                    build.setMessage(R.string.msg_enter_password);
                    build.setView(et);
                }
                    build.setPositiveButton(R.string.button_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // Re-reads the same property used when building the dialog, so the
                                // OK action matches what the dialog showed.
                                if (SystemProperties.getBoolean("ro.no.need.password", false)) {
                                    Intent rbIntent = new Intent(Intent.ACTION_MASTER_CLEAR);
                                    rbIntent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
                                    rbIntent.putExtra(Intent.EXTRA_REASON, "LorreniaFactoryTest");
                                    sendBroadcast(rbIntent);
                                } else {
                                    // Only an exact match with the restore_password string
                                    // resource triggers the reset; an empty or different entry
                                    // just shows a toast.
                                    if (et.getText().toString().equals(getResources().getString(R.string.restore_password))) {

                                    // The password path sends ACTION_FACTORY_RESET to the
                                    // "android" package and asks not to wipe external storage, an
                                    // extra the master-clear broadcasts above do not set.
                                    Intent intent = new Intent(Intent.ACTION_FACTORY_RESET);
                                    intent.setPackage("android");
                                    intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
                                    intent.putExtra(Intent.EXTRA_REASON, "LorreniaFactoryTest");
                                    intent.putExtra(Intent.EXTRA_WIPE_EXTERNAL_STORAGE, false);
                                    sendBroadcast(intent);
                                    } else {
                                        Toast toast = Toast.makeText(LorreniaFactoryTest.this, R.string.password_error, Toast.LENGTH_SHORT);
                                        toast.show();
                                    }
                                }
                            }
                        });

                build.setNegativeButton(R.string.button_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                                                }
                                            });
                final AlertDialog dialog = build.create();
                // Forces the soft keyboard open as soon as the password field gains focus.
                et.setOnFocusChangeListener(new OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if( hasFocus ) {
                            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        }
                    }

                });
                dialog.show();
                }
            }
        });

        Button smartpaCalibration = (Button) findViewById(R.id.bt_smartpa_calib);
        boolean isSmartpaEnable = SystemProperties.getBoolean("ro.smartpa.calib", false);
        if (isSmartpaEnable) {
            smartpaCalibration.setVisibility(View.VISIBLE);
            smartpaCalibration.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    startActivity(new Intent(LorreniaFactoryTest.this, com.teltato.SmartpaCalibActivity.class));
                }
            });



        } else {
            smartpaCalibration.setVisibility(View.GONE);
        }

        smartpaCalibration.setVisibility(View.GONE);
        mMtklog = (Button) findViewById(R.id.bt_mtklog);
        mMtklog.setVisibility(View.VISIBLE);
        // Launches the external logger by explicit component in a new task; if starting it throws,
        // for example when the app is not installed, the button becomes invisible but keeps its
        // layout space.
        mMtklog.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                try {
                    Intent i = new Intent();
                    i.setComponent(new ComponentName(
                        "com.mediatek.mtklogger",
                        "com.mediatek.mtklogger.MainActivity"));
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                } catch (Exception e) {
                    Log.i("mtklog", "no mtklog app");
                    mMtklog.setVisibility(View.INVISIBLE);
                }
            }
        });

        mHistorySummary = (Button) findViewById(R.id.bt_hisotry_summary);
        mHistorySummary.setVisibility(View.VISIBLE);
        mHistorySummary.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                try {
                    Intent i = new Intent(LorreniaFactoryTest.this, SummaryHistoryActivity.class);
                    startActivity(i);
                } catch (Exception e) {
                }
            }
        });
        // Loads the record once the buttons exist; colors are applied later in onResume.
        getItemRecord();
    }

    /**
     * Allows everything when mDflConfig is off. Otherwise mode 1 (MMI2) needs MMI1 and aging at
     * "1", mode 2 (MMI3) also needs MMI2, and mode 3 (MMI4) also needs MMI3; e.g. "1011110" passes
     * mode 3 because indices 2-5 are all "1". A null record or one shorter than six characters
     * throws inside the try, falls through to the toast and returns false.
     */
    protected boolean checkRecordOk(int mode) {
        if (!mDflConfig) {
            return true;
        }
        try {
            if (mode == 1) {
                if ("1".equals(mItemRecord.substring(2, 3))
                        && "1".equals(mItemRecord.substring(5, 6))) {
                    return true;
                }
            } else if (mode == 2) {
                if ("1".equals(mItemRecord.substring(2, 3))
                        && "1".equals(mItemRecord.substring(3, 4))
                        && "1".equals(mItemRecord.substring(5, 6))) {
                    return true;
                }
            } else if (mode == 3) {
                if ("1".equals(mItemRecord.substring(2, 3))
                        && "1".equals(mItemRecord.substring(3, 4))
                        && "1".equals(mItemRecord.substring(4, 5))
                        && "1".equals(mItemRecord.substring(5, 6))) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        // The toast gets a suffix naming MMI2 (mode 2) or MMI2 and MMI3 (mode 3); mode 1 passes an
        // empty suffix.
        String arg = "";
        if (mode == 1) {
        } else if (mode == 2) {
            arg = ",MMI2";
        } else if (mode == 3) {
            arg = ",MMI2,MMI3";
        }
        Toast.makeText(this, getString(R.string.mmi_test_finish_toast, arg),Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * Static so receivers can refresh the shared record; retries once when the first read returns
     * null and may still leave it null.
     */
    public static void getItemRecord() {
        mItemRecord = NvramOperate.readRecordValue();
        Log.i("jdoe_readrecord", "mItemRecord readRecordValue:" + mItemRecord);
        if (mItemRecord == null) {
            mItemRecord = NvramOperate.readRecordValue();
            Log.i("jdoe_readrecord", "again mItemRecord readRecordValue:" + mItemRecord);
        }
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.i("bsmith", "up" + keyCode);
        // Handles HOME itself by launching the home screen and finishing this activity, then still
        // passes the event on.
        if (android.view.KeyEvent.KEYCODE_HOME == keyCode) {
            Intent intent = new Intent().setAction(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
            finish();
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Blocks pulling down the status bar while the menu is visible; onPause re-enables it, so
        // the two calls must stay paired.
        mStatusBar.disable(StatusBarManager.DISABLE_EXPAND);
        Utils.setCameraNumCtl(this, "true");
        // Recolors from whatever record onCreate or the receivers last loaded; it does not re-read
        // NVRAM itself.
        this.updateButtonStatus();
    }

    /**
     * Reads all six status characters before coloring, so a null record or one shorter than seven
     * characters throws first and the whole update is skipped with a log. The history summary
     * (non-smart devices only) turns red if any of MMI1-4 or aging is "0", green if none is "0"
     * but one is "1", white otherwise; e.g. "1011110" has MMI4 "0", giving a red summary.
     */
    private void updateButtonStatus() {
        try {
            String pcba = mItemRecord.substring(0, 1);
            String mmi1 = mItemRecord.substring(2, 3);
            String mmi2 = mItemRecord.substring(3, 4);
            String mmi3 = mItemRecord.substring(4, 5);
            String mmi4 = mItemRecord.substring(6, 7);
            String aging = mItemRecord.substring(5, 6);

            initStatus(mPCBA, pcba);
            initStatus(mMMI1, mmi1);
            initStatus(mMMI2, mmi2);
            initStatus(mMMI3, mmi3);
            initStatus(mMMI4, mmi4);
            initStatus(mAgingTest, aging);

            if (!smartSupported) {
                if ("0".equals(mmi1) || "0".equals(mmi2) || "0".equals(mmi3)
                        || "0".equals(mmi4) || "0".equals(aging)) {
                    initStatus(mHistorySummary, "0");
                } else if ("1".equals(mmi1) || "1".equals(mmi2)
                        || "1".equals(mmi3) || "1".equals(mmi4)
                        || "1".equals(aging)) {
                    initStatus(mHistorySummary, "1");
                } else {
                    initStatus(mHistorySummary, "2");
                }
            }
        } catch (Exception e) {
            Log.i("jdoe_updateButtonStatus", "e:"+e.getMessage());
        }
    }

    /**
     * Any flag other than "0" or "1", including null, is shown white.
     */
    private void initStatus(Button b, String flag) {
        Log.i("jdoe_abcdeffff", "flag:"+flag);
        if ("0".equals(flag)) {
            b.setTextColor(Color.RED);
        } else if ("1".equals(flag)) {
            b.setTextColor(Color.GREEN);
        } else {
            b.setTextColor(Color.WHITE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mStatusBar.disable(StatusBarManager.DISABLE_NONE);
        Utils.setCameraNumCtl(this, "false");
    }

    /**
     * Mini-screen mode captured in onCreate; values other than 1 and 2 send nothing on destroy.
     */
    private int mMiniScreenOldState;

    @Override
    protected void onDestroy() {
        Log.i("clee", "onDestroy mMiniScreenOldState:" + mMiniScreenOldState);
        if(mMiniScreenOldState == 1) {
            Intent intent = new Intent("lorrenia.intent.action.SWIPE_FROM_RIGHT_TO_LEFT");
            sendBroadcast(intent);
        } else if(mMiniScreenOldState == 2) {
            Intent intent = new Intent("lorrenia.intent.action.SWIPE_FROM_LEFT_TO_RIGHT");
            sendBroadcast(intent);
        }

        super.onDestroy();
        // Mirrors onCreate, where the pad and LCD/TP configurations return before registering mBr.
        if (!mG61PadConfig && !mG61LcdTpConfig) {
            unregisterReceiver(mBr);
        }
        // Only set when showDialog ran, that is on the first launch.
        if (mFinishBr != null) {
            unregisterReceiver(mFinishBr);
        }
    }
}
