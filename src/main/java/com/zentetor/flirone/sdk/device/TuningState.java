package com.zentetor.flirone.sdk.device;

/**
 * <p>Possible states of flir-one internal calibration procedure.</p>
 * <ul>
 * <li><b>TUNING_REQUIRED</b> Calibration is needed</li>
 * <li><b>TUNING_IN_PROGRESS</b> Calibration is in progress. Frames obtained during this state is not suited for processing.</li>
 * <li><b>TUNED_WITH_CLOSED_SHUTTER</b> Calibration is finished and device is ready for inspection, with lens closed.</li>
 * <li><b>TUNED_WITH_OPENED_SHUTTER</b> Calibration is finished and device is ready for inspection, with lens opened.</li>
 * <li><b>TUNING_SUGGESTED</b> Calibration is suggested.</li>
 * <li><b>TUNING_UNKNOWN</b> Calibration status unknown, mixed state.</li>
 * </ul>
 *  @see TuningStateListener
 *  @see Device#setTuningStateListener(TuningStateListener)
 *  @see Device#getTuningState()
 */
public enum TuningState {
    /**
     * The native side reports a state by its position here, so the order must not change.
     */
    TUNING_REQUIRED, TUNING_IN_PROGRESS, TUNED_WITH_CLOSED_SHUTTER, TUNED_WITH_OPENED_SHUTTER, TUNING_SUGGESTED, TUNING_UNKNOWN;
}
