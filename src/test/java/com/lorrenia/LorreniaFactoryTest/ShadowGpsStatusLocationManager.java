/*
 * Lets an app's GpsStatus listener run on top of the GNSS status callbacks of Robolectric's
 * LocationManager. Adding a listener wraps it in a GnssStatus.Callback kept in mTransports, so a
 * repeat add registers nothing new and removal unregisters the same wrapper. The wrappers turn
 * each callback into the matching GPS event and record the last satellite status and time to first
 * fix, which getGpsStatus then packs into a GpsStatus. Each of the three entry points first throws
 * when the app's targetSdkVersion is above R.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * LocationManager as Android 15 serves an app by its targetSdkVersion: the GpsStatus calls are
 * blocked only for apps targeting above R (the framework's change BLOCK_GPS_STATUS_USAGE), while
 * ShadowLocationManager blocks them by API level. As the framework's GpsStatusTransport does, a
 * GpsStatus listener is fed from the GNSS status callbacks, so the satellites that
 * ShadowLocationManager.simulateGnssStatus reports reach it and getGpsStatus.
 */
@Implements(LocationManager.class)
public class ShadowGpsStatusLocationManager extends ShadowLocationManager {
    /**
     * One wrapper per listener, keyed by the listener object so that add and remove pair up.
     */
    private final Map<GpsStatus.Listener, GnssStatus.Callback> mTransports =
            new HashMap<GpsStatus.Listener, GnssStatus.Callback>();
    /**
     * mStatus and mTtff are shared by all listeners: whichever wrapper got the latest callback
     * sets them.
     */
    private GnssStatus mStatus;
    private int mTtff;

    private static void checkTargetSdk() {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion
                > Build.VERSION_CODES.R) {
            throw new UnsupportedOperationException(
                    "GpsStatus APIs not supported, please use GnssStatus APIs instead");
        }
    }

    @Implementation
    @Override
    protected boolean addGpsStatusListener(final GpsStatus.Listener listener) {
        checkTargetSdk();
        if (mTransports.containsKey(listener)) {
            return true;
        }
        GnssStatus.Callback transport = new GnssStatus.Callback() {
            @Override
            public void onStarted() {
                listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED);
            }

            @Override
            public void onStopped() {
                listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED);
            }

            @Override
            public void onFirstFix(int ttffMillis) {
                mTtff = ttffMillis;
                listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX);
            }

            @Override
            public void onSatelliteStatusChanged(GnssStatus status) {
                mStatus = status;
                listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
            }
        };
        mTransports.put(listener, transport);
        // new Handler() binds to the calling thread's looper, so wrapped events arrive on that
        // thread as its queue runs.
        return registerGnssStatusCallback(transport, new Handler());
    }

    @Implementation
    @Override
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        checkTargetSdk();
        // Removing a listener that was never added finds no wrapper and does nothing.
        GnssStatus.Callback transport = mTransports.remove(listener);
        if (transport != null) {
            unregisterGnssStatusCallback(transport);
        }
    }

    @Implementation
    protected GpsStatus getGpsStatus(GpsStatus status) {
        checkTargetSdk();
        // The passed-in status is not used; before any satellite report an empty GnssStatus and a
        // time to first fix of 0 are packed.
        return GpsStatus.create(mStatus != null ? mStatus : new GnssStatus.Builder().build(), mTtff);
    }
}
