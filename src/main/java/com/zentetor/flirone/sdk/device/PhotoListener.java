package com.zentetor.flirone.sdk.device;

import android.net.Uri;

/**
 * {@code PhotoListener} provides {@code onPhotoCaptured} event listener interoperation.
 */
public interface PhotoListener {

    /**
     * Use {@code onPhotoCaptured} event handler to retrieve information about location (as URI)
     * of last capture on device storage and capture status.
     *
     * @param status {@link com.zentetor.flirone.sdk.device.CaptureStatus}
     *               enum value with information about capture status for captured image
     * @param uri    provide uri location of image on device storage
     */
    void onPhotoCaptured(CaptureStatus status, Uri uri);
}
