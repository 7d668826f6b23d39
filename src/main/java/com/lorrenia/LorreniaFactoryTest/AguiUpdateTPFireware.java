/*
 * Runs the touch-pad firmware update check as a factory test step, using its own sysfs node. It
 * broadcasts a start request carrying the node path and shows a wait dialog that cannot be
 * cancelled. On the finish broadcast it waits two seconds, closes the dialog, then reads a result
 * code and version from the node to set the result text and the pass button. Started with the pad
 * action, it runs in a guided mode: the bottom bar is hidden, back is blocked, and one button
 * either repeats a failed update or opens the key test. Otherwise every resume starts an update,
 * and a retest button repeats it.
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

public class AguiUpdateTPFireware extends LorreniaFactoryTestItemActivity implements View.OnClickListener{

    /**
     * Sent as the file path extra of each start request and read after the finish broadcast, so
     * the request and the result read use the same node.
     */
    private final static String mPath = "/sys/bus/platform/drivers/lorrenia_meta_card/lorrenia_pad";
    private TextView mVersion, mUpdateResult;
    /**
     * Last parsed code. The starting value 0 makes the first guided button press start an update.
     */
    private int mResultCode = 0;
    private boolean isFromTouchPad = false;
    private Button mButton, mReTest;
    /**
     * Non-null only while the wait dialog shows; the null checks keep at most one dialog open.
     */
    private AlertDialog mDialog;
    private TextView mButtonBottomHint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if("agui.g61.pad.action".equals(getIntent().getAction())){
            isFromTouchPad = true;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
        getWindow().addPrivateFlags(0x88000000);

        setTitle(R.string.agui_update_tp_fireware_title);
        setContentView(R.layout.touchpad_update_layout);

        mTestSuccess = (Button) findViewById(R.id.buttom_button_1);
        // In guided mode the update button replaces the hidden bottom bar. Otherwise pass stays
        // disabled until a result has been parsed.
        if(isFromTouchPad){
            findViewById(R.id.button_bottom).setVisibility(View.GONE);
            mButton = (Button) findViewById(R.id.update_button);
            mButton.setText(R.string.agui_update_tp_fireware_title);
            mButton.setOnClickListener(this);
            mButton.setTextColor(Color.GREEN);
            mButton.setVisibility(View.VISIBLE);
        }else mTestSuccess.setEnabled(false);

        mTestFail = (Button) findViewById(R.id.buttom_button_2);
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

                    // A new dialog is shown only if none is open, so repeated presses do not stack
                    // dialogs.
                    if(mDialog == null)showWaitDialog();
                }
            });
        }

        mVersion = (TextView) findViewById(R.id.version_tx);mVersion.setVisibility(View.GONE);
        mUpdateResult = (TextView) findViewById(R.id.start_test_tx);mUpdateResult.setVisibility(View.GONE);
        mButtonBottomHint = (TextView) findViewById(R.id.button_bottom_hint);

        // Registered in onCreate and unregistered in onDestroy, so results are handled for the
        // activity's whole life.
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
        // Outside guided mode every resume, including a return from another screen, sends a new
        // start request.
        if(!isFromTouchPad){
            Intent update = new Intent("agui.start.update.tpfireware.aciton");
            update.putExtra("test.content.value", "1");
            update.putExtra("test.filepath.value", mPath);
            sendBroadcast(update);

            if(mDialog == null)showWaitDialog();
        }
    }

    private BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            Log.i("taoqiong_finish", "update fireware finish");
            // The node is read two seconds after the finish broadcast. The Handler binds to the
            // thread running onReceive, so the UI updates run there.
            new Handler().postDelayed(new Runnable(){
                public void run() {
                    try{
                        // The dialog is closed before the node is read, so it also closes when
                        // parsing throws and the catch only logs. There is no automatic repeat
                        // here: any code 2 or 5 is shown at once.
                        if (mDialog != null) {
                            mDialog.dismiss();
                            mDialog = null;
                        }

                        if(isFromTouchPad)mButton.setText(R.string.btn_text_start);
                        // first char is the result code, the version follows after a separator
                        String result = readFile(new File(mPath));
                        // Expected format is a one digit code, one separator character, then the
                        // version, e.g. "3:V7" gives mResultCode 3 and version "V7". Shorter or
                        // non-numeric input throws and is only logged.
                        mResultCode = Integer.valueOf(result.substring(0, 1));
                        String version = result.substring(2, result.length());
                        Log.i("taoqiong_finish", "update fireware result:" + result + ",data:" + mResultCode + ",version:" + version);

                        if(!TextUtils.isEmpty(version)){
                            mVersion.setText(getString(R.string.agui_touchpad_upate_version) + version);
                            mVersion.setVisibility(View.VISIBLE);
                        }

                        // Outside guided mode pass is enabled for any parsed code and disabled
                        // again for 0, 2 and 5. For example "3:V7" leaves it enabled with the
                        // same-version message.
                        if(!isFromTouchPad && !mTestSuccess.isEnabled())mTestSuccess.setEnabled(true);
                        if(mResultCode == 0){ //fail
                            mUpdateResult.setText(getString(R.string.agui_touchpad_upate_fail));
                            mUpdateResult.setVisibility(View.VISIBLE);

                            // In guided mode the button turns red, and since mResultCode is 0 the
                            // next press sends a new start request.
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
                    }
                }
            }, 2000);
        }
    };

    /**
     * Joins all lines with the line breaks removed. An empty file gives an empty string, and the
     * parse in the receiver then throws.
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
     * The dialog cannot be cancelled; only the delayed receiver task closes it.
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

    /**
     * mResultCode holds the last code parsed, and a failed parse leaves the previous value. A 0,
     * including the starting value, retries the update; any other code opens the key test.
     */
    public void onClick(View v) {       
        if(isFromTouchPad && v == mButton){
            if(mResultCode == 0){
                Intent update = new Intent("agui.start.update.tpfireware.aciton");
                update.putExtra("test.content.value", "1");
                update.putExtra("test.filepath.value", mPath);
                sendBroadcast(update);

                mButton.setTextColor(Color.GREEN);
                if (mDialog == null) {
                    showWaitDialog();
                }
            }else{
                // The key test is started with the pad action, and this activity finishes so back
                // cannot return here.
                Intent pad = new Intent("agui.g61.pad.action");
                pad.setClass(this, G61KeyTestAct.class);
                startActivity(pad);
                finish();
            }
        }
    }
}
