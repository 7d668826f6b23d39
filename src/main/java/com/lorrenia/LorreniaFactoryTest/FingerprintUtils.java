package com.lorrenia.LorreniaFactoryTest;

import android.content.Context;
import android.hardware.biometrics.SensorProperties;
import android.hardware.fingerprint.FingerprintManager;
import android.text.TextUtils;
import android.util.Log;

/**
 * Fingerprint sensor information for the bar code (device info) screen.
 */
public class FingerprintUtils {
    private static final String TAG = "FingerprintUtils";

    /**
     * Firmware version the fingerprint HAL reports for its sensor components, or null when there
     * is no fingerprint service, no sensor, or no version. Never throws.
     */
    public static String getFirmwareVersion(Context context) {
        try {
            FingerprintManager fm = context.getSystemService(FingerprintManager.class);
            if (fm == null) {
                return null;
            }
            // The first non-empty version wins, in the order the sensors and their components are
            // listed.
            for (SensorProperties sensor : fm.getSensorProperties()) {
                for (SensorProperties.ComponentInfo component : sensor.getComponentInfo()) {
                    if (!TextUtils.isEmpty(component.getFirmwareVersion())) {
                        return component.getFirmwareVersion();
                    }
                }
            }
        } catch (RuntimeException e) {
            // e.g. SecurityException without USE_BIOMETRIC_INTERNAL
            Log.w(TAG, "getFirmwareVersion: " + e);
        }
        return null;
    }
}
