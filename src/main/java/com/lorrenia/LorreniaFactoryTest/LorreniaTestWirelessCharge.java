/*
 * Runs a factory test of wireless charging: the tester places the phone on a wireless charger and
 * then removes it, and the pass button is unlocked only after that sequence. A battery-changed
 * receiver shows status, level, health, voltage and temperature, and it tracks whether a wireless
 * charger is present in mHaveCharge. While the screen is resumed, PowerHandler polls sysfs files
 * every second for the charger current and voltage. On isLorrenia builds the voltage must stay
 * inside the mConfig range for 1.5 s, which sets mVchargeOk, before removing the charger can
 * enable the pass button. Retest clears this state so the sequence can be run again.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class LorreniaTestWirelessCharge extends LorreniaFactoryTestItemActivity {

    /**
     * The same string as Intent.ACTION_BATTERY_CHANGED. That broadcast is sticky, so registering
     * the receiver delivers the current battery state at once.
     */
    public static final String POWER_CHANGED = "android.intent.action.BATTERY_CHANGED";
    private TextView BatteryStatus;
    private TextView BatteryLevel;
	private TextView BatteryHealth;
	private TextView BatteryVoltage;
	private TextView BatteryTemperature;
	private TextView ChargerCurrent;
	private TextView ChargerVoltage;
	private IntentFilter filter;
	private Handler mHandler;
	private TextView mHint;
	private Button mReTest;
	private boolean isFirstOk = false;
	/**
	 * Set only by the delayed MSG_VCHARGE_TIME check and cleared by an out-of-range reading or by
	 * Retest. On isLorrenia builds the pass button depends on it.
	 */
	private boolean mVchargeOk = false;
	private boolean mIcharge = false;
	private boolean mBatteryTemp = false;

	private View mBottomButton;
	/**
	 * True while the latest broadcast reported a wireless charger. It gates voltage sampling, and
	 * it is reset once the charger is removed so the pass step fires only once per placement.
	 */
	private boolean mHaveCharge;
    /**
     * Read once when the class loads, so changing the property needs a restart of the process to
     * take effect.
     */
    private static final boolean isLorrenia = SystemProperties.getBoolean("ro.is.agui.project", false);
    /**
     * Inclusive lower and upper bounds, in mV, for the charger voltage. Only indexes 0 and 1 are
     * filled.
     */
    private int[] mConfig;
    private String mTestItemAction;
    private String mWirelessFirmware;
    private boolean isFromMMI1 = false;

    private TextView mChargeDesribe;

    /**
     * Shared colour spans. getStatusValue wraps them with CharacterStyle.wrap so each builder gets
     * its own span object rather than the shared one.
     */
    private static ForegroundColorSpan mTestredSpan = new ForegroundColorSpan(Color.RED);
    private static ForegroundColorSpan mTestgreenSpan = new ForegroundColorSpan(Color.GREEN);
    /**
     * Distinguishes the voltage-confirmation message from the 1-second polling message, whose what
     * value is 1.
     */
    private final int MSG_VCHARGE_TIME = 103;
    /**
     * Latest charger voltage in mV. The delayed check reads this value when it runs, not the value
     * that posted the message.
     */
    private int mChargerVal = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.wireless_charge));
        setContentView(R.layout.test_power);
		initView();
		// Used by onResume to register the receiver.
		filter = new IntentFilter(POWER_CHANGED);
		// Created here because onResume posts to it right after onCreate.
		mHandler = new PowerHandler();
         // mConfig stays null on builds that are not isLorrenia. The voltage code that reads it runs
         // only when isLorrenia is set.
         if (isLorrenia) {
		   mTestItemAction = getIntent().getAction();
		   initConfig();
        }
    }

    /**
     * Chooses the accepted voltage window from the launching intent's action. The
     * "new.test.from.mmi1" action selects 4500–5500 mV and the slow-mode hint. Any other action,
     * including null, selects 7200–10800 mV and the fast-mode hint.
     */
    private void initConfig() {
        if("new.test.from.mmi1".equals(mTestItemAction)){
           mConfig = new int[] {
           		4500, 5500
           };
           isFromMMI1 = true;
        }else{
           mConfig = new int[] {
              7200, 10800
           };
           isFromMMI1 = false;
        }

    }

    
    /**
     * Runs on the main thread for every battery broadcast. It rewrites all the battery labels, and
     * it drives the charger-present and charger-removed steps that unlock the pass button.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if( action.equals(POWER_CHANGED)) {
                String currText = getString(R.string.battery_info_status_label);
                // The "plugged" extra is 0 when running on battery. Any plug type other than
                // wireless, including USB or AC, takes the not-charging branch.
                int mId = intent.getIntExtra("plugged", 0);
                if( mId == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
                	Log.i("sea", "onReceive BATTERY_PLUGGED_WIRELESS");
                	BatteryStatus.setText(currText
                			+ getString(R.string.battery_info_status_charging_wireless)
                			+ "\nFirmware version:" + getWirelessFirmware());

                    // The current row appears only when this property equals "1".
                    // updateChargerValues uses the same check before it refreshes that row.
                    if (SystemProperties.get("ro.factest.charge.cur_enable").equals("1")) {
                        ChargerCurrent.setVisibility(View.VISIBLE);
                    }

					ChargerVoltage.setVisibility(View.VISIBLE);
					mHaveCharge = true;
					// Tells the tester to remove the charger now, because removal is the step that
					// can unlock pass.
					mHint.setText(R.string.need_unplug_charger_wireless);
					mHint.setVisibility(View.VISIBLE);
                } else {
                	BatteryStatus.setText(currText
                			+ getString(R.string.battery_info_status_not_charging));
                    if (SystemProperties.get("ro.factest.charge.cur_enable").equals("1")) {
						ChargerCurrent.setVisibility(View.GONE);
                    }
					ChargerVoltage.setVisibility(View.GONE);
					mChargeDesribe.setVisibility(View.GONE);
                    // Pass is offered only when a charger was seen and then removed. On isLorrenia
                    // builds the voltage check must also have passed before removal.
                    if (mHaveCharge) {
                        if(isLorrenia) {
                        Log.i("taoqiong_cccccc", "wireless mVchargeOk:"+mVchargeOk+",mBatteryTemp:"+mBatteryTemp+",mIcharge:"+mIcharge);
                        if (mVchargeOk){
                           mHint.setVisibility(View.GONE);
                           mBottomButton.setVisibility(View.VISIBLE);
                           mTestSuccess.setEnabled(true);
                           mReTest.setEnabled(true);
                        }
                        }else{
                            mHint.setVisibility(View.GONE);
                            mBottomButton.setVisibility(View.VISIBLE);
                            mTestSuccess.setEnabled(true);
                            mReTest.setEnabled(true);
                        }

						// Cleared after the first not-charging broadcast, so later broadcasts show
						// the insert hint again instead of repeating the pass step.
						mHaveCharge = false;
					} else {
						// Either no charger has been seen yet, or the pass step already ran on an
						// earlier broadcast.
						mHint.setText(R.string.need_insert_charger_wireless);
					}
                }
                currText = getString(R.string.battery_info_level_label);
                BatteryLevel.setText(currText + String.valueOf(intent.getIntExtra("level",0)) + "%");
                currText = getString(R.string.battery_info_health_label);
                mId = intent.getIntExtra("health", 0);
				// A health code not listed below leaves the health text as it was.
				if (mId == BatteryManager.BATTERY_HEALTH_UNKNOWN) {
					BatteryHealth.setText(currText
							+ getString(R.string.battery_info_health_unknown));
				} else if (mId == BatteryManager.BATTERY_HEALTH_GOOD) {
					BatteryHealth.setText(currText
							+getString(R.string.battery_info_health_good));
				} else if (mId == BatteryManager.BATTERY_HEALTH_OVERHEAT) {
					BatteryHealth
							.setText(currText
									+getString(R.string.battery_info_health_overheat));
				} else if (mId == BatteryManager.BATTERY_HEALTH_DEAD) {
					BatteryHealth.setText(currText
							+ getString(R.string.battery_info_health_dead));
				} else if (mId == BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE) {
					BatteryHealth
							.setText(currText
									+ getString(R.string.battery_info_health_over_voltage));
				} else if (mId == BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE) {
					BatteryHealth
							.setText(currText
									+getString(R.string.battery_info_health_unspecified_failure));
				}
				currText = getString(R.string.battery_info_voltage_label);
				BatteryVoltage
						.setText(currText
								+ String.valueOf(intent.getIntExtra("voltage", 0))
								+ getString(R.string.battery_info_voltage_units));
				currText = getString(R.string.battery_info_temperature_label);
				// The extra is in tenths of a degree Celsius. Integer division truncates, so 253
				// shows as 25.
				BatteryTemperature
						.setText(currText
								+ String.valueOf(intent.getIntExtra("temperature", 0) / 10)
								+ getString(R.string.battery_info_temperature_units));
            }
        }
    };

    /**
     * Handles two message types. MSG_VCHARGE_TIME runs the one-shot voltage confirmation. Any
     * other message refreshes the charger rows and posts message 1 again after 1 s, which keeps
     * polling going until onPause removes it.
     */
    public class PowerHandler extends Handler {
		@Override
        public void handleMessage(Message msg) {
        	super.handleMessage(msg);
            // delayed confirmation that the charger voltage stayed in range
            if(msg.what==MSG_VCHARGE_TIME){
             if (mVchargeOk){
              return;
             }
             // Checks the latest sample, so a voltage that left the range during the 1.5 s wait
             // does not confirm.
             if (mChargerVal >=mConfig[0] && mChargerVal <=mConfig[1]) {
                 mVchargeOk = true;
             }
             return;
            }
			updateChargerValues();
			// Reposting from inside the handler keeps one polling chain per resume, because
			// onResume starts it and onPause removes message 1.
			sendEmptyMessageDelayed(1, 1000);
		}

		

		/**
		 * Prefers BatteryAverageCurrent. If that file reads 0, it computes a current from
		 * ISenseVoltage minus batt_vol instead. A non-numeric or empty read throws inside the
		 * outer try, and the label then keeps its old text.
		 */
		private void updateChargerCurrent() {
			String pathname = "/sys/devices/platform/battery/power_supply/battery/BatteryAverageCurrent";
			File mCurrentFile = new File(pathname);
			String currText = getString(R.string.battery_info_charge_current);
			try {
				if (mCurrentFile.exists() && Integer.valueOf(readFile(mCurrentFile)) == 0) {
					pathname = "/sys/devices/platform/battery/power_supply/battery/ISenseVoltage";
					mCurrentFile = new File(pathname);

					pathname = "/sys/devices/platform/battery/power_supply/battery/batt_vol";
					File mBattVolFile = new File(pathname);

					try {
						int current = 0;
						if (mCurrentFile.exists() && mBattVolFile.exists()){
							// current derived from the sense voltage drop
							current = Integer.valueOf(readFile(mCurrentFile)) - Integer.valueOf(readFile(mBattVolFile));
							// For example, ISenseVoltage 4210 and batt_vol 4200 give a difference
							// of 10, and 10 * 10 / 2 = 50 mA.
							current = current * 10 / 2;
						}
						// If either fallback file is missing, only the label is shown, with no
						// number.
						ChargerCurrent.setText(currText
								+ ((mCurrentFile.exists() && mBattVolFile.exists()) ? (current + "mA") : ""));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					try {
						// Shows the raw file text as the current, or only the label if the file
						// does not exist.
						ChargerCurrent.setText(currText
								+ ((mCurrentFile.exists() ? (readFile(mCurrentFile) + "mA") : "")));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * On isLorrenia builds, the voltage is sampled and checked only while a wireless charger
		 * is present, and a missing sysfs file counts as 0 mV, which fails the range. Other builds
		 * just show the raw file text without checking it.
		 */
		private void updateChargerVoltage() {
			String pathname = "/sys/devices/platform/battery/power_supply/battery/ChargerVoltage";
			File mChargerVoltageFile = new File(pathname);
			String currText = getString(R.string.battery_info_charge_voltage);
			try {
                if(isLorrenia) {
                 if (mChargerVoltageFile.exists()){
                    if(mHaveCharge) {
                       // mChargerVal is updated only while a wireless charger is seen, so the last
                       // reading stays after the charger is unplugged.
                       mChargerVal = Integer.parseInt(readFile(mChargerVoltageFile));
                       ChargerVoltage.setText(getStatusValue(currText+mChargerVal+"mV",1));

                      }

                 }else{
                   if(mHaveCharge) {
                       mChargerVal = 0;
                       ChargerVoltage.setText(getStatusValue(currText+mChargerVal+"mV",1));
                     }

                 }
                }else{
                    ChargerVoltage.setText(currText + ((mChargerVoltageFile
                                 .exists()) ? (readFile(mChargerVoltageFile) + "mV") : ""));				
                }				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
			/**
			 * Colours the whole text green. If the number after ':' is out of range, it recolours
			 * that number red and clears mVchargeOk. Parse failures are logged and leave the text
			 * all green.
			 */
			private SpannableStringBuilder getStatusValue(String result, int flag){
			SpannableStringBuilder sspannable = new SpannableStringBuilder(result);
			sspannable.setSpan(CharacterStyle.wrap(mTestgreenSpan),0,result.length(),Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		try {
			if (flag == 1) {
				// The number is taken from after the first ':' up to the last two characters. For
				// example, "Voltage:9000mV" gives 9000, which is inside 7200–10800. Text with no
				// ':' makes the parse start at 0 and throw.
				int value = Integer.parseInt(result.subSequence(result.indexOf(":") + 1, result.length() - 2).toString());
                Log.i("taoqiong_abcccc", "value:"+value);
                // The voltage is only accepted after it has stayed in range for 1.5 s: this step
                // posts MSG_VCHARGE_TIME, and the handler checks mChargerVal again when the
                // message runs. Each in-range tick before then posts one more message.
                if(value >=mConfig[0] && value<=mConfig[1] ){
				if( !mVchargeOk){
					mHandler.sendEmptyMessageDelayed(MSG_VCHARGE_TIME, 1500);
                    }
                     mChargeDesribe.setVisibility(View.GONE);
                }else{
					// Only the digits between ':' and the "mV" suffix are painted red.
					sspannable.setSpan(CharacterStyle.wrap(mTestredSpan),result.indexOf(":")+1,result.length()-2,Spannable.SPAN_INCLUSIVE_INCLUSIVE); 
					// An out-of-range reading withdraws pass, and the hint names the charging mode
					// the window expects: slow for the mmi1 action, fast otherwise.
					if(isFromMMI1){
					   mVchargeOk = false;
                       if(mTestSuccess.isEnabled()){
                           mTestSuccess.setEnabled(false);
                       }
                       mChargeDesribe.setVisibility(View.VISIBLE);
                       mChargeDesribe.setText(R.string.wireless_charge_mode_slow);
					}else{
                       mVchargeOk = false;
                       if(mTestSuccess.isEnabled()){
                           mTestSuccess.setEnabled(false);
                       }
                       mChargeDesribe.setVisibility(View.VISIBLE);
                       mChargeDesribe.setText(R.string.wireless_charge_mode_fast);
					}
				} 
			}else if(flag == 2){
				int value = Integer.parseInt(result.subSequence(result.indexOf(":") + 1, result.length() - 3).toString());
                Log.i("taoqiong_abcccc", "1111value:"+value);
				if(value > mConfig[3] ){
					mBatteryTemp = true;
				}else{
					sspannable.setSpan(CharacterStyle.wrap(mTestredSpan),result.indexOf(":")+1,result.length(),Spannable.SPAN_INCLUSIVE_INCLUSIVE); 
				}
			}else if(flag == 3){
				int value = Integer.parseInt(result.subSequence(result.indexOf(":") + 1, result.length() - 2).toString());
                Log.i("taoqiong_abcccc", "222222value:"+value);
				if(value > mConfig[2] ){
					mIcharge = true;
				}else{
					sspannable.setSpan(CharacterStyle.wrap(mTestredSpan),result.indexOf(":")+1,result.length()-2,Spannable.SPAN_INCLUSIVE_INCLUSIVE); 
				}
			}
		} catch (Exception e) {
			Log.i("taoqiong_abcccc", "e:"+e.getMessage());
		}
		return sspannable;
		}
		/**
		 * Called on every polling tick. The current file is read only when the factory property
		 * enables that row.
		 */
		private void updateChargerValues() {
            if (SystemProperties.get("ro.factest.charge.cur_enable").equals("1")) {
				updateChargerCurrent();
			}

			updateChargerVoltage();
        }
        }

    /**
     * Looks up all views, disables the pass and retest buttons, and clears mHaveCharge. It runs in
     * both onCreate and onResume, so returning to the screen restarts the test from the insert
     * step.
     */
    private void initView() {
    	BatteryStatus = (TextView)findViewById(R.id.mTextView_1);
    	BatteryLevel = (TextView)findViewById(R.id.mTextView_2);
    	BatteryHealth = (TextView)findViewById(R.id.mTextView_4);
    	BatteryVoltage = (TextView)findViewById(R.id.mTextView_5);
    	BatteryTemperature = (TextView)findViewById(R.id.mTextView_6);
    	ChargerCurrent = (TextView)findViewById(R.id.mTextView_9);
    	ChargerVoltage = (TextView)findViewById(R.id.mTextView_10);
        mTestSuccess = (Button)findViewById(R.id.buttom_button_1);
        mTestSuccess.setEnabled(false);
        mTestFail = (Button)findViewById(R.id.buttom_button_2);
		mHint = (TextView) findViewById(R.id.hint);
		mHaveCharge = false;
		mReTest = (Button)findViewById(R.id.buttom_button_3);
		mReTest.setVisibility(View.VISIBLE);
		mReTest.setEnabled(false);
		// Retest clears the charger-seen and voltage-ok flags and disables pass. The tester must
		// then place the charger again and get a fresh confirmation.
		mReTest.setOnClickListener(new View.OnClickListener() {
           @Override
			public void onClick(View v) {
           mTestSuccess.setEnabled(false);
           mReTest.setEnabled(false);
           mHaveCharge = false;
           mVchargeOk = false;
           mHint.setText(R.string.need_insert_charger_wireless);
           mHint.setVisibility(View.VISIBLE);
           }
           });
		mBottomButton = findViewById(R.id.two_button_bottom);
        mChargeDesribe = (TextView)findViewById(R.id.mTextView_10_describe);
    }
    @Override
    protected void onPause() {
	    super.onPause();
		// Only the polling message is removed, so a pending MSG_VCHARGE_TIME can still run while
		// the screen is paused.
		mHandler.removeMessages(1);
	    unregisterReceiver(mReceiver);
    }
    @Override
    protected void onResume() {
	    super.onResume();
		mHandler.sendEmptyMessageDelayed(1, 1000);
		// initView runs before registering the receiver, so the immediate sticky broadcast updates
		// views whose state has just been reset.
		initView();
	    registerReceiver(mReceiver, filter);
    }

	/**
	 * Returns an empty string if the proc entry is missing or cannot be read, so the status line
	 * then ends with an empty version.
	 */
	private String getWirelessFirmware() {
        File file = new File("/proc/lorrenia_wireless_firmware");
		String firmware = "";
        try {
			if (file.exists()) {
				firmware = readFile(file);
			}
		} catch (Exception e) {
		}
		return firmware;
	}

    /**
     * Joins all lines with no separator, so a single-line sysfs value comes back without its
     * newline. Any read error yields whatever was read so far, which is usually an empty string.
     */
    private String readFile(File file){
    	String temp = "";
		StringBuilder sb = new StringBuilder();
		try {
			BufferedReader br = new BufferedReader(new FileReader(file));
			while ((temp = br.readLine()) != null) {
				sb.append(temp);
			}
			br.close();
		} catch (Exception e) {
		}
		return sb.toString();
    }

}
