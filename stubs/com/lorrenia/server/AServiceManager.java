// Stand-in for the vendor's system service manager (com.lorrenia.server.AServiceManager), which
// the app gets with Context.getSystemService(AServiceManager.class). On the phone it talks to the
// vendor daemon: SmartPA calibration, gas sensor, LEDs, key light, TEE keys, touch firmware and
// driver ioctls. Here, what the device would measure or answer is set by the run through the
// public input fields, and what the app asks of the device is recorded in the state fields.
// Callbacks arrive on a worker thread, as the daemon's binder calls would.
package com.lorrenia.server;

import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AServiceManager {
    private static final String TAG = "AServiceManager";

    // What the device answers (set by the run).
    /** Whether the SmartPA calibration can run: the answer of smartpaCalibration(). */
    public volatile boolean smartpaCalibrates;
    /** The amplifier's measured "left,right" (right -1 on mono); null: the daemon never answers. */
    public volatile String smartpaResult;
    /** Whether the gas sensor opens: the answer of StartGasSensor. */
    public volatile boolean gasSensorOpens;
    /** The gas reading "f0,f1,..." sent for each GetGasData while the sensor is on; null: none. */
    public volatile String gasData;
    public volatile boolean teeKey;
    public volatile boolean googleKey;
    /** The daemon's touch firmware reply (the caller drops its first 2 characters). */
    public volatile String tpdVersion;

    // What the app did to the device (read by the run).
    public volatile int smartpaCalibrations;
    public volatile boolean gasSensorOn;
    public volatile boolean ledOn;
    public volatile int ledColor;
    public volatile int keyLight;
    /** The last value sent per ioctl command. */
    public final Map<Integer, Integer> ioctl = new ConcurrentHashMap<Integer, Integer>();
    /** Every call that changes the device, in order, e.g. "setColor(0xffff0000)". */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    private final ThreadPoolExecutor mDaemon = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), r -> {
                Thread t = new Thread(r, "aservice-daemon");
                t.setDaemon(true);
                return t;
            });

    public boolean smartpaCalibration() {
        smartpaCalibrations++;
        calls.add("smartpaCalibration()");
        return smartpaCalibrates;
    }

    public void SmartpaGetResult(IADaemonCallback cb) {
        deliver(cb, smartpaResult);
    }

    public boolean StartGasSensor(int on) {
        calls.add("StartGasSensor(" + on + ")");
        gasSensorOn = on == 1 && gasSensorOpens;
        return gasSensorOpens;
    }

    public void GetGasData(IADaemonCallback cb) {
        if (gasSensorOn) {
            deliver(cb, gasData);
        }
    }

    public void setColor(int color) {
        calls.add(String.format("setColor(0x%08x)", color));
        ledColor = color;
        ledOn = true;
    }

    public void turnOff() {
        calls.add("turnOff()");
        ledOn = false;
    }

    public void setKeyLight(int on) {
        calls.add("setKeyLight(" + on + ")");
        keyLight = on;
    }

    public boolean checkTeeKey() {
        return teeKey;
    }

    public boolean checkGoogleKey() {
        return googleKey;
    }

    public String getTPDVersion() {
        return tpdVersion;
    }

    public int SendMessageToIoctl(int cmd, int arg) {
        calls.add("SendMessageToIoctl(" + cmd + "," + arg + ")");
        ioctl.put(cmd, arg);
        return 0;
    }

    /** Waits until every callback handed to the daemon thread so far has been delivered. */
    public void awaitCallbacks() {
        try {
            mDaemon.submit(() -> { }).get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException("daemon thread did not finish", e);
        }
    }

    private void deliver(final IADaemonCallback cb, final String result) {
        if (cb == null || result == null) {
            return;
        }
        mDaemon.execute(() -> {
            try {
                cb.onResult(result);
            } catch (RemoteException | RuntimeException e) {
                Log.w(TAG, "callback failed: " + e);
            }
        });
    }
}
