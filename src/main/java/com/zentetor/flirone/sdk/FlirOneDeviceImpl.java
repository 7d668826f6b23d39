/*
 * Device implementation that holds listener and config state in Java and forwards commands to
 * native code. Gain and forced-calibration commands run on one executor in submission order, while
 * tuning, calibration and frame events arrive from DeviceConnection on the main thread.
 * startPreview and stopPreview do their resume and pause on their own threads that synchronize on
 * this object, and release, also synchronized, drops the tuning and preview listeners when the
 * device disconnects.
 */
package com.zentetor.flirone.sdk;

import android.content.Context;
import android.graphics.Bitmap;

import com.zentetor.flirone.sdk.device.CalibrationCallback;
import com.zentetor.flirone.sdk.device.CaptureStatus;
import com.zentetor.flirone.sdk.device.Device;
import com.zentetor.flirone.sdk.device.DeviceInfo;
import com.zentetor.flirone.sdk.device.PreviewCallback;
import com.zentetor.flirone.sdk.device.TorchStateListener;
import com.zentetor.flirone.sdk.device.TuningState;
import com.zentetor.flirone.sdk.device.TuningStateListener;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class FlirOneDeviceImpl implements Device {

    /**
     * One worker thread, so gain and calibration commands reach native code one at a time and in
     * the order they were submitted.
     */
    ExecutorService executorService = Executors.newSingleThreadExecutor();

    private TuningStateListener mTuningCallback;
    private PreviewCallback mPreviewCallback;
    private CalibrationCallback mCalibrationCallback;
    private TorchStateListener mTorchListener;
    /**
     * Stays TUNING_UNKNOWN until the first tuning event arrives.
     */
    private TuningState mTuningState = TuningState.TUNING_UNKNOWN;

    private Context mContext;
    private DeviceConfig mConfig = new DeviceConfig();
    private boolean mAutoAdjustEnabled = true;
    private boolean mHighGain = true;

    native void getSpanColor(Bitmap bmp);

    native void setAutoShutter(boolean useAutoShutter);
    native void nativeForceFFC();
    private native void nativeSetGainMode(boolean highGain);
    native void nativeSetPaletteTemperatureSpan(double lowerBound, double upperBound);
    native DeviceInfo getDeviceInfoNative();
    public FlirOneDeviceImpl(Context context) {
        mContext = context;
    }

    private void loadMeasurements(){

    }

    @Override
    public DeviceInfo getDeviceInfo() {

        return getDeviceInfoNative();
    }

    @Override
    public void setDeviceConfig(DeviceConfig config) {
        // The config object is stored by reference, and only its auto-shutter setting is pushed to
        // native code.
        mConfig = config;
        setAutoShutter(mConfig.isAutoShutter());
    }

    @Override
    public DeviceConfig getDeviceConfig() {
        return mConfig;
    }

    @Override
    public void forceCalibrate(CalibrationCallback callback) {
        // A second call before the result arrives replaces the first callback, so only the latest
        // caller is told.
        mCalibrationCallback = callback;

        executorService.submit(new Runnable() {
            @Override
            public void run() {
                nativeForceFFC();
            }
        });
    }

    /**
     * Called after calibration
     */

    void onCalibrationPerformed(boolean success) {
        if( mCalibrationCallback != null){
            mCalibrationCallback.onCalibrationPerformed(success);
        }

        // Cleared after delivery, so each callback fires at most once.
        mCalibrationCallback = null;
    }

    @Override
    public TuningState getTuningState() {
        return mTuningState;
    }

    void onPhotoCaptured(CaptureStatus status) {


    }

    @Override
    public void setTuningStateListener(TuningStateListener l) {
        mTuningCallback = l;
    }

    void onTuningStateChanged(TuningState state) {
        // The state is stored before the listener runs, so getTuningState inside the listener
        // already returns the new value.
        mTuningState = state;
        if( mTuningCallback != null){
            mTuningCallback.onTuningStateChanged(state);
        }
    }

    @Override
    public synchronized void startPreview(PreviewCallback previewCallback) {
        // The callback is set at once so frames delivered before the resume completes still reach
        // it; the resume and config reapply run on a new thread holding this object's lock, the
        // same lock stopPreview's task uses.
        mPreviewCallback = previewCallback;
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (FlirOneDeviceImpl.this){
                    DeviceIntegration.resume();
                    // reapply the config after resuming
                    if (mConfig != null) {
                        setDeviceConfig(mConfig);
                    }
                }
            }
        }).start();
    }

    @Override
    public void stopPreview() {
        // A stop that runs after a later startPreview set a new callback leaves that preview on.
        final PreviewCallback stopped = mPreviewCallback;
        Executors.newSingleThreadExecutor().execute(new Runnable() {

            @Override
            public void run() {
                synchronized (FlirOneDeviceImpl.this) {
                    if (mPreviewCallback != stopped) {
                        return;
                    }
                    if (mPreviewCallback != null) {
                        mPreviewCallback = null;
                    }
                    // Pause runs only when the callback this stop captured was still current.
                    DeviceIntegration.pause();
                }
            }
        });
    }

    @Override
    public PreviewCallback getPreviewCallback() {
        return mPreviewCallback;
    }

    /**
     * Synchronized with the preview threads so listeners are not cleared while a resume or pause
     * is in progress.
     */
    synchronized void release(){

        mTuningCallback = null;
        mPreviewCallback = null;
    }


    @Override
    public void setGainMode(final boolean highGain) {
        // The requested mode is recorded immediately, while the native call waits its turn on the
        // executor.
        mHighGain = highGain;

        executorService.submit(new Runnable() {
            @Override
            public void run() {
                nativeSetGainMode(highGain);
            }
        });
    }

    @Override
    public boolean getGainMode() {
        return false;
    }

}
