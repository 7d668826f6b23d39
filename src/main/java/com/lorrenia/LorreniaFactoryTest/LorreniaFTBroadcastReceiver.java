/*
 * Handles broadcasts. Dialer codes open the factory or engineer screens, enable USB debugging, or
 * toggle a global setting that shows all factory menus. On boot, it may start a calibration
 * activity. onReceive compares the intent's data URI with fixed code URIs and rebuilds the
 * factory-menu URI from a system property on every call. Any exception inside onReceive is
 * swallowed, so a null action or null data simply ends processing without effect.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

public class LorreniaFTBroadcastReceiver extends BroadcastReceiver {

    /**
     * Defaults to "33" when the property is unset. onReceive appends it to the secret-code URI
     * scheme.
     */
    String mSelectCode = SystemProperties.get("ro.FACTORY_CODE","33"); //function numbers that used for engineer mode.

    /**
     * This initial value is replaced at the start of every onReceive, so only the property-derived
     * code is ever matched.
     */
    Uri engineerUri = Uri.parse("android_secret_code://33");
    Uri mtklogUri = Uri.parse("android_secret_code://07206633");
    Uri usbDebugUri = Uri.parse("android_secret_code://6380");
    Uri showAllMenu = Uri.parse("android_secret_code://3302");
    private static final String SECRET_CODE_ACTION = "android.provider.Telephony.SECRET_CODE";

    public void onReceive(Context context, Intent intent) {

	// Because the engineer URI is checked first, a property value equal to one of the other codes
	// opens the factory screen instead of that code's action.
	engineerUri = Uri.parse("android_secret_code://"+mSelectCode);

        try {
            // A null action throws a NullPointerException here, which the empty catch absorbs.
            if ( intent.getAction().equals(SECRET_CODE_ACTION) ) {

                // If the intent carries no data, the first equals call below throws and is
                // silently caught.
                Uri lUri = intent.getData();

                if (lUri.equals(engineerUri)) {
                    Intent lIntent = new Intent(Intent.ACTION_MAIN);
                    lIntent.setComponent(new ComponentName(
				"com.lorrenia.LorreniaFactoryTest", "com.lorrenia.LorreniaFactoryTest.LorreniaFactoryTest"));
                    lIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(lIntent);
                } else if (lUri.equals(mtklogUri)) {
                    Intent lIntent = new Intent(Intent.ACTION_MAIN);
                    lIntent.setComponent(new ComponentName(
                                "com.lorrenia.LorreniaFactoryTest",
                                "com.lorrenia.LorreniaFactoryTest.EngineerMenuActivity"));
                    lIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(lIntent);
                } else if (lUri.equals(usbDebugUri)) {
                    Log.d("LorreniaFTBroadcastReceiver", "onReceive , user debug case.");
                    enableUsbDebug(context);
                } else if (lUri.equals(showAllMenu)) {
                    Log.d("LorreniaFTBroadcastReceiver", "open 33 show all menu ");
                    int status = Settings.Global.getInt(context.getContentResolver(),
                            "show_factory_test_all_menu",0);
                    // Toggles the setting: 0 becomes 1 with the show toast, and 1 becomes 0 with
                    // the hide toast. Any other stored value is left unchanged, with no toast. The
                    // label is "MMI" or "PCBA", depending on a static flag in LorreniaFactoryTest.
                    if( status == 0) {
                        Toast.makeText(context,
                                context.getString(R.string.show_all_menu,
                                        LorreniaFactoryTest.smartSupported?"MMI":"PCBA"), Toast.LENGTH_SHORT).show();
                        Settings.Global.putInt(context.getContentResolver(),
                                           "show_factory_test_all_menu",1);
                    }else if( status == 1 ) {
                        Toast.makeText(context,
                                context.getString(R.string.hide_menu,
                                        LorreniaFactoryTest.smartSupported?"MMI":"PCBA"), Toast.LENGTH_SHORT).show();
                        Settings.Global.putInt(context.getContentResolver(),
                                           "show_factory_test_all_menu",0);
                    }
                }
            } else if (Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
                Log.i("LorreniaFTBroadcastReceiver","system shutdown");
            } else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                // On boot, the calibration activity starts only when this property is true; it
                // defaults to false.
                boolean value = SystemProperties.getBoolean("ro.agui.AUTO_SMARTPA_CALIB",false);
                if(value){
                    Intent lIntent = new Intent(Intent.ACTION_MAIN);
                    lIntent.setComponent(new ComponentName(
                            "com.lorrenia.LorreniaFactoryTest",
                            "com.teltato.AutoSmartpaCalibration"));
                    // NEW_TASK is needed because the start comes from a receiver context that has
                    // no task of its own.
                    lIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(lIntent);
                }
            }
        } catch (Exception e) {
        }
    }

    private final void enableUsbDebug(Context context) {

        // Gated by a read-only property that defaults to false, so the code does nothing unless
        // the build sets it.
        if( !SystemProperties.getBoolean("ro.secret.debug_enable", false) ) {
            return;
        }
        // Writes the three global settings directly, with no user prompt.
        Settings.Global.putInt(context.getContentResolver(), "development_settings_enabled", 1);
        Settings.Global.putInt(context.getContentResolver(), "adb_enabled", 1);
        Settings.Global.putInt(context.getContentResolver(), "skip_usbdebug_confirm", 1);
    }

}
