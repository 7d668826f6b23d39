package com.lorrenia.LorreniaFactoryTest;

import android.app.ActivityThread;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

/**
 * Keeps the sensor-driven system settings (auto-rotate from the accelerometer, adaptive
 * brightness from the light sensor) as they were before a sensor test screen, and puts them back
 * when the screen leaves the foreground. One record for the whole app.
 */
public class SensorValuesRecord {
    private static final String TAG = "SensorValuesRecord";
    private static final String[] SENSOR_SETTINGS = {
            Settings.System.ACCELEROMETER_ROTATION,
            Settings.System.SCREEN_BRIGHTNESS_MODE,
    };
    private static SensorValuesRecord sInstance;

    /** Values read by saveSensorValues, by index of SENSOR_SETTINGS; null if unset. */
    private final Integer[] mValues = new Integer[SENSOR_SETTINGS.length];
    private boolean mSaved = false;

    private SensorValuesRecord() {
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized SensorValuesRecord getInstance() {
        if (sInstance == null) {
            sInstance = new SensorValuesRecord();
        }
        return sInstance;
    }

    /**
     * Takes a snapshot of the settings.
     */
    public synchronized void saveSensorValues() {
        ContentResolver resolver = getResolver();
        if (resolver == null) {
            return;
        }
        for (int i = 0; i < SENSOR_SETTINGS.length; i++) {
            try {
                mValues[i] = Settings.System.getInt(resolver, SENSOR_SETTINGS[i]);
            } catch (Settings.SettingNotFoundException e) {
                // A setting that does not exist is remembered as null and skipped on restore.
                mValues[i] = null;
            }
            Log.d(TAG, "save " + SENSOR_SETTINGS[i] + "=" + mValues[i]);
        }
        // A later call replaces the snapshot, so restore goes back to the most recent one.
        mSaved = true;
    }

    /**
     * Writes back every setting that changed since the snapshot. Does nothing before a snapshot.
     */
    public synchronized void restoreSensorValues() {
        ContentResolver resolver = getResolver();
        if (resolver == null || !mSaved) {
            return;
        }
        for (int i = 0; i < SENSOR_SETTINGS.length; i++) {
            if (mValues[i] == null) {
                continue;
            }
            // The saved value is the default, so a setting that is missing now counts as
            // unchanged.
            int now = Settings.System.getInt(resolver, SENSOR_SETTINGS[i], mValues[i]);
            // Writes only on a difference, so an unchanged setting is not rewritten. The snapshot
            // is kept, so restore can run again.
            if (now != mValues[i]) {
                try {
                    Settings.System.putInt(resolver, SENSOR_SETTINGS[i], mValues[i]);
                    Log.d(TAG, "restore " + SENSOR_SETTINGS[i] + "=" + mValues[i]);
                } catch (RuntimeException e) {
                    // Needs WRITE_SETTINGS.
                    Log.e(TAG, "restore " + SENSOR_SETTINGS[i] + " failed: " + e);
                }
            }
        }
    }

    private static ContentResolver getResolver() {
        // The application context, so no Activity is needed; without it there is no resolver and
        // both save and restore do nothing.
        Context context = ActivityThread.currentApplication();
        return context == null ? null : context.getContentResolver();
    }
}
