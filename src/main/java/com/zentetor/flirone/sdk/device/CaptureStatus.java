package com.zentetor.flirone.sdk.device;

/**
 * Available statuses for camera capture callback.
 * <ul>
 * <li><em>SUCCESS</em> capture procedure initiation is successful</li>
 * <li><em>FAILED_INSUFFICIENT_STORAGE</em> capture procedure initiation fail because of insufficient storage on device</li>
 * <li><em>FAILED_WITH_UNKNOWN_ERROR</em> capture procedure initiation fail with unknown error status</li>
 * </ul>
 */
public enum CaptureStatus {
    SUCCESS,
    FAILED_INSUFFICIENT_STORAGE,
    FAILED_WITH_UNKNOWN_ERROR;

    /**
     * True only for SUCCESS; both failure constants return false.
     */
    public boolean isSuccess() {
        return this == SUCCESS;
    }
}
