/*
 * Receives the success or failure of the calibration started by Device.forceCalibrate.
 */
package com.zentetor.flirone.sdk.device;

public interface CalibrationCallback {
    void onCalibrationPerformed(boolean success);
}
