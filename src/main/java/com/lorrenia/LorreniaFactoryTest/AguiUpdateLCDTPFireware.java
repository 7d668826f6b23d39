/*
 * Runs a touch-panel firmware update check as a factory test step. It broadcasts a start request
 * carrying a sysfs path and shows a wait dialog that cannot be cancelled. When a finish broadcast
 * arrives, it reads that path two seconds later to get a result code and a version, and these set
 * the result text and whether the pass button is enabled. When started with either of two pad
 * actions it runs in a guided mode: the bottom pass/fail bar is hidden, back is blocked, and one
 * button either repeats the update after a failure or opens the next test. Otherwise the update
 * starts on every resume and a retest button repeats it. A first result of 2 or 5 triggers one
 * automatic repeat before anything is shown.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * mResultCode, mRetryCount and mDialog are shared between the click handlers, the lifecycle
 * callbacks and the delayed receiver task, and all of these run on the main thread.
 */
public class AguiUpdateLCDTPFireware extends LorreniaFactoryTestItemActivity implements View.OnClickListener{

    /**
     * Sent as the file path extra of every start request and read back after the finish broadcast,
     * so the request and the result read use the same node.
     */
    private final static String mPath = "/sys/bus/platform/drivers/lorrenia_meta_card/lorrenia_tpd";
    private TextView mVersion, mUpdateResult;
    /**
     * Last code parsed from the node. It starts at 0, so before any result arrives onClick treats
     * the state as a failure and starts an update.
     */
    private int mResultCode = 0;
    /**
     * isFromTouchPad selects the guided mode; isLcdTpSmtTest is set only for the lcd_tp action and
     * decides which test opens next.
     */
    private boolean isFromTouchPad = false, isLcdTpSmtTest = false;
    private Button mButton, mReTest;
    /**
     * Non-null only while the wait dialog is showing. The null checks before showWaitDialog keep
     * at most one dialog, and every dismissal resets this to null.
     */
    private AlertDialog mDialog;
    private TextView mButtonBottomHint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The pad action sets only the guided flag; the lcd_tp action sets both flags.
        if("agui.g61.pad.action".equals(getIntent().getAction())){
            isFromTouchPad = true;
        }
        if("agui.g61.lcd_tp.action".equals(getIntent().getAction())){
            isFromTouchPad = true;
            isLcdTpSmtTest = true;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
        getWindow().addPrivateFlags(0x88000000);

        setTitle(R.string.agui_update_tp_lcd_fireware_title);
        setContentView(R.layout.touchpad_update_layout);

        // In guided mode the bottom bar is hidden and the update button takes over. Otherwise pass
        // stays disabled until a result has been parsed.
        mTestSuccess = (Button) findViewById(R.id.buttom_button_1);
        if(isFromTouchPad){
            findViewById(R.id.button_bottom).setVisibility(View.GONE);
            mButton = (Button) findViewById(R.id.update_button);
            mButton.setText(R.string.agui_update_tp_lcd_fireware_title);
            mButton.setOnClickListener(this);
            mButton.setTextColor(Color.GREEN);
            mButton.setVisibility(View.VISIBLE);
        }else mTestSuccess.setEnabled(false);

        mTestFail = (Button) findViewById(R.id.buttom_button_2);
        // The fail button is hidden in guided mode, so the only way forward is the update button.
        if(isFromTouchPad)mTestFail.setVisibility(View.GONE);

        mReTest = (Button) findViewById(R.id.buttom_button_3);
        if(!isFromTouchPad){
            mReTest.setVisibility(View.VISIBLE);
            mReTest.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent update = new Intent("agui.start.update.tpfireware.aciton");
                    update.putExtra("test.content.value", "1");
                    update.putExtra("test.filepath.value", mPath);
                    sendBroadcast(update);

                    // A dialog is created only when none is showing, so pressing retest while
                    // waiting does not stack dialogs.
                    if(mDialog == null)showWaitDialog();
                }
            });
        }

        mVersion = (TextView) findViewById(R.id.version_tx);mVersion.setVisibility(View.GONE);
        mUpdateResult = (TextView) findViewById(R.id.start_test_tx);mUpdateResult.setVisibility(View.GONE);
        mButtonBottomHint = (TextView) findViewById(R.id.button_bottom_hint);

        // Registered in onCreate and unregistered in onDestroy, so finish broadcasts are handled
        // for the whole life of the activity, including while it is paused.
        IntentFilter filter = new IntentFilter();
        filter.addAction("agui.finish.update.tpfireware.aciton");
        registerReceiver(mFinishReceiver, filter);
    }

    @Override
    public void onBackPressed(){
        if(isFromTouchPad){
            // back is blocked in the touch pad flow
        }else super.onBackPressed();     
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Outside guided mode every resume sends a new start request, including on return from
        // another screen. Guided mode waits for a button press instead.
        if(!isFromTouchPad){
            Intent update = new Intent("agui.start.update.tpfireware.aciton");
            update.putExtra("test.content.value", "1");
            update.putExtra("test.filepath.value", mPath);
            sendBroadcast(update);

            if(mDialog == null)showWaitDialog();
        }
    }

    /**
     * Counts automatic repeats. It is never reset, so codes 2 and 5 cause at most one repeat per
     * activity instance.
     */
    private int mRetryCount = 0;
    private BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            Log.i("taoqiong_finish", "update fireware finish");
            // The node is read two seconds after the finish broadcast rather than at once. The
            // Handler binds to the thread running onReceive, so the UI updates below run there.
            new Handler().postDelayed(new Runnable(){
                public void run() {
                    try{
                        // The guided button label is reset before parsing so an old failure label
                        // does not stay; a code of 0 below sets it again.
                        if(isFromTouchPad)mButton.setText(R.string.btn_text_start);
                        // first char is the result code, the version follows after a separator
                        String result = readFile(new File(mPath));
                        // Expected format is a one digit code, one separator character, then the
                        // version, e.g. "1:V12" gives mResultCode 1 and version "V12". A string shorter
                        // than two characters or a non-digit first character throws, and the catch
                        // logs it and closes the dialog.
                        mResultCode = Integer.valueOf(result.substring(0, 1));
                        String version = result.substring(2, result.length());
                        Log.i("taoqiong_finish", "update fireware result:" + result + ",data:" + mResultCode + ",version:" + version);

                        // On the first 2 or 5 the start request is sent again and the method
                        // returns with the dialog still showing, so the operator waits for a
                        // second finish broadcast. A second 2 or 5 falls through; for example 5
                        // then 5 shows the low calculator message and disables pass.
                        if((2 == mResultCode || 5 == mResultCode) && 0 == mRetryCount){
                            mRetryCount++;
                            doUpdateTpFirmware();
                            Log.d("taoqiong_finish", "data = " + mResultCode + " , retry firmware update again.");
                            return;
                        }

                        if (mDialog != null) {
                            mDialog.dismiss();
                            mDialog = null;
                        }

                        if(!TextUtils.isEmpty(version)){
                            mVersion.setText(getString(R.string.agui_touchpad_lcd_upate_version) + version);
                            mVersion.setVisibility(View.VISIBLE);
                        }

                        // Outside guided mode pass is enabled for any parsed code and then
                        // disabled again for 0, 2 and 5. That leaves it enabled for 1, 3, 4 and
                        // for codes 6 to 9, which show no message.
                        if(!isFromTouchPad && !mTestSuccess.isEnabled())mTestSuccess.setEnabled(true);
                        if(mResultCode == 0){ //fail
                            mUpdateResult.setText(getString(R.string.agui_touchpad_upate_fail));
                            mUpdateResult.setVisibility(View.VISIBLE);

                            // In guided mode the button turns red, and because mResultCode is 0
                            // the next press starts a new update.
                            if(isFromTouchPad){
                                mButton.setText(R.string.agui_update_tp_fireware_result_fail);
                                mButton.setTextColor(Color.RED);
                            }else{
                                if(mTestSuccess.isEnabled())mTestSuccess.setEnabled(false);
                                
                                mButtonBottomHint.setText(R.string.agui_update_tp_fireware_result_fail);
                                mButtonBottomHint.setTextColor(Color.RED);
                                mButtonBottomHint.setVisibility(View.VISIBLE);
                            }
                        }else if(mResultCode == 1){ //success
                            mUpdateResult.setText(getString(R.string.agui_touchpad_upate_success));
                            mUpdateResult.setVisibility(View.VISIBLE);
                        }else if(mResultCode == 2){ //version low
                            mUpdateResult.setText(getString(R.string.agui_touchpad_upate_low));
                            mUpdateResult.setVisibility(View.VISIBLE);

                            if(mTestSuccess.isEnabled())mTestSuccess.setEnabled(false);
                        }else if(mResultCode == 3){ //version same
                            mUpdateResult.setText(getString(R.string.agui_touchpad_upate_same));
                            mUpdateResult.setVisibility(View.VISIBLE);
                        }else if(mResultCode == 4){
                            mUpdateResult.setText(getString(R.string.agui_touchpad_upate_calculator));
                            mUpdateResult.setVisibility(View.VISIBLE);
                        }else if(mResultCode == 5){ // calculator low version
                            mUpdateResult.setText(getString(R.string.agui_touchpad_upate_low_calculator));
                            mUpdateResult.setVisibility(View.VISIBLE);
                            if(mTestSuccess.isEnabled())mTestSuccess.setEnabled(false);
                        }
                    }catch(Exception e){
                        Log.i("taoqiong_finish", "e:" + e.getMessage());
                        if (mDialog != null) {
                            mDialog.dismiss();
                            mDialog = null;
                        }
                    }
                }
            }, 2000);
        }
    };

    /**
     * Joins all lines with the line breaks removed. An empty file yields an empty string, which
     * makes the substring parse throw.
     */
    private String readFile(File file) throws Exception {
        Log.i("taoqiong_finish", "update fireware finish:" + file.getAbsolutePath());
        StringBuilder sb = new StringBuilder();
        String temp = null;
        BufferedReader br = new BufferedReader(new FileReader(file));
        while ((temp = br.readLine()) != null) {
            sb.append(temp);
        }
        br.close();
        Log.i("taoqiong_finish", "update fireware finish:" + sb.toString());
        return sb.toString();
    }

    /**
     * The dialog cannot be cancelled, so it only closes once a result is handled or parsing
     * throws.
     */
    private void showWaitDialog() {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
        mBuilder.setMessage(R.string.update_data_title);
        mBuilder.setCancelable(false);
        mDialog = mBuilder.create();
        mDialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(mFinishReceiver);
    }

    public void onClick(View v) {       
        if(isFromTouchPad && v == mButton){
            // mResultCode still holds the last code read, so only a failure (or no result yet) retries
            // here. Any other code moves on to the next test and closes this one.
            if(mResultCode == 0){
                doUpdateTpFirmware();
                mButton.setTextColor(Color.GREEN);
                if (mDialog == null) {
                    showWaitDialog();
                }
            }else{
                // Starts the next activity with the same action that started this one, then
                // finishes so back cannot return here.
                if(isLcdTpSmtTest){
                    Intent lcd_tp_intent = new Intent("agui.g61.lcd_tp.action");
                    lcd_tp_intent.setClass(this, LorreniaTestLcd.class);
                    startActivity(lcd_tp_intent);
                    finish();
                }else{
                    Intent pad = new Intent("agui.g61.pad.action");
                    pad.setClass(this, G61KeyTestAct.class);
                    startActivity(pad);
                    finish();
                }
            }
        }
    }

    /**
     * Sends the same start request as onResume and the retest button but shows no dialog. On the
     * automatic repeat the dialog from the first request is still open.
     */
    private void doUpdateTpFirmware(){
        Intent update = new Intent("agui.start.update.tpfireware.aciton");
        update.putExtra("test.content.value", "1");
        update.putExtra("test.filepath.value", mPath);
        sendBroadcast(update);
    }
}
