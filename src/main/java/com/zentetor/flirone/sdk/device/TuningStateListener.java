package com.zentetor.flirone.sdk.device;

public interface TuningStateListener {
    /**
     * Notify callbacks about internal calibration state change
     * @param state new state for the flir-one camera
     * @see com.zentetor.flirone.sdk.device.TuningState
     * */
    void onTuningStateChanged(TuningState state);
}
