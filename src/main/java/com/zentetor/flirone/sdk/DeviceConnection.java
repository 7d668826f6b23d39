/*
 * Bridges a native camera layer to Java: native methods start and stop frame delivery, and the
 * private j-prefixed handlers take readiness, frame, tuning, capture and calibration events and
 * post their work to a main-looper Handler, so device listeners run on the UI thread. mIsConnected
 * is set only inside the runnable posted by jNativeReady and is cleared in onDeviceLost. The
 * tuning, capture and calibration handlers and getDevice check it, so those events arriving before
 * readiness is delivered are dropped. Connection and loss are reported through DeviceIntegration's
 * static deviceDidConnect and deviceDidDisconnect.
 */
package com.zentetor.flirone.sdk;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zentetor.flirone.sdk.device.CaptureStatus;
import com.zentetor.flirone.sdk.device.Device;
import com.zentetor.flirone.sdk.device.TuningState;
import com.zentetor.flirone.sdk.log.Logme;

final class DeviceConnection {

    private final static String TAG = DeviceConnection.class.getSimpleName();

    private FlirOneDeviceImpl mDevice;
    private Context mContext;
    private Handler mUiHandler;
    /**
     * Volatile because it is written on the main thread and read on whatever threads call
     * disconnect, getDevice and the j handlers.
     */
    private volatile boolean mIsConnected = false;

    public DeviceConnection(Context context) {
        // The application context is kept rather than the caller's, so the connection never holds
        // on to an activity.
        mContext = context.getApplicationContext();
        mUiHandler = new Handler(Looper.getMainLooper());
        mDevice = new FlirOneDeviceImpl(mContext);
    }

    private native void connectMonarch(String versionName, String productName);
    native void startFrames();
    native void stopFrames();
    native void cancelStartup();

    public void connectMonarch(){
        // Always passes the fixed version name and Build.PRODUCT to the native connect.
        connectMonarch("1.0.0", Build.PRODUCT);
    }

    public void simulate(){
    }

    public void preDisconnect() {
        cancelStartup();
    }

    /**
     * Order matters: frames are stopped before the device's listeners are cleared, and loss is
     * only reported when readiness had been delivered.
     */
    public void disconnect(boolean fromController) {
        stopFrames();
        if (mDevice != null) {
            mDevice.release();
        }
        // release only clears two listener fields, so running it again inside onDeviceLost changes
        // nothing.
        if (mIsConnected) {
            onDeviceLost();
        }
    }

    protected boolean isConnected(){
        return mIsConnected;
    }

    public Device getDevice(){
        // Returns null until the runnable posted by jNativeReady has run on the main thread.
        if ( ! isConnected()){ return null; }
        return mDevice;
    }

    private void onDeviceLost() {
        Logme.d(TAG,"onDeviceLost()");

        mIsConnected = false;

        if (mDevice != null) {
            mDevice.release();
        }

        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                DeviceIntegration.deviceDidDisconnect();
            }
        });
    }

    private void jNativeReady() {
        mUiHandler.post(new Runnable() {
            @Override
            public  void run(){
                // The flag is set inside the posted runnable, not on the calling thread, so
                // isConnected stays false, and early tuning or capture events are dropped, until
                // the main thread gets here.
                mIsConnected = true;
                DeviceIntegration.deviceDidConnect(mDevice);
            }
        });
    }

    /**
     * Frames are not gated by isConnected; the preview callback is looked up on the main thread,
     * so a preview stopped before the runnable runs receives no frame.
     */
    private void jDidReceiveFrame(final byte[] frameData){
        Log.i(TAG, "jDidReceiveFrame ----");
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDevice != null) {
                    if (mDevice.getPreviewCallback() != null) {
                        Log.i(TAG, "jDidReceiveFrame ++++");
                        mDevice.getPreviewCallback().onReceivedFrame(frameData);
                    }
                }
            }
        });
    }

    private void jTuningStateDidChange(final int tuningStateInt){
        if ( ! isConnected()){
            return;
        }

        // The int is used as an ordinal: 0 selects the first TuningState constant, and a value at
        // or above values().length throws ArrayIndexOutOfBoundsException on the calling thread.
        final TuningState tuningState = TuningState.values()[tuningStateInt];

        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                mDevice.onTuningStateChanged(tuningState);
            }
        });

    }

    private void jDidFinishCapturingPhoto(int captureStatusInt){
        if ( ! isConnected()){
            return;
        }

        // Same ordinal lookup as the tuning state, here into CaptureStatus.
        final CaptureStatus captureStatus = CaptureStatus.values()[captureStatusInt];

        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                mDevice.onPhotoCaptured(captureStatus);
            }
        });

    }

    private void jForceFFCCallback(final boolean success){
        if ( ! isConnected()){
            return;
        }

        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Delivers the forced calibration result to the one-shot callback stored by
                // forceCalibrate.
                mDevice.onCalibrationPerformed(success);
            }
        });

    }
}
