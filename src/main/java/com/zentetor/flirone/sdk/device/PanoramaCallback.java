package com.zentetor.flirone.sdk.device;

import android.graphics.Bitmap;

/**
 * Use this callback to retrieve panorama event status callback information.
 *
 */
public interface PanoramaCallback {

    /**
     * Available enum values for panorama creation status
     *
     */

    enum PanoramaStatus {
        /**
         * No panorama creation error occurs during panorama creation
         */
        PANORAMA_STATUS_NO_ERROR(0),
        /**
         * Unknown error occurs during panorama creation
         */
        PANORAMA_STATUS_ERROR(-1),
        /**
         * Internal error occurs during panorama creation
         */
        PANORAMA_STATUS_INTERNAL(-2),
        /**
         * Insufficient number of images is captured for full panorama deployment
         */
        PANORAMA_STATUS_NEED_MORE_IMAGES(-3),
        /**
         * Corrupt image occurs during image capture process
         */
        PANORAMA_STATUS_CORRUPT_IMAGE(-4),
        /**
         * Unsupported image occurs during image capture process
         */
        PANORAMA_STATUS_UNSUPPORTED_IMAGE(-5),
        /**
         * Panorama creation is not supported
         */
        PANORAMA_STATUS_NOT_SUPPORTED(-6),
        /**
         * More image features is needed during image capture process
         */
        PANORAMA_STATUS_NEED_MORE_FEATURES(-7);

        private final int mCode;

        /**
         * The code is 0 for success and a negative number for each failure, so a caller can test
         * code < 0.
         */
        PanoramaStatus(int value) {
            this.mCode = value;
        }

        public int getCode() {
            return mCode;
        }
    }

    /**
     * Callback that will receive current progress (range 0.0 to 1.0) of building panorama.
     *
     * @param currentProgress <tt>float</tt> value (range 0.0 to 1.0) of building panorama
     */

    void onProgressUpdate(float currentProgress);

    /**
     * Callback with panorama build finish status and <tt>Bitmap</tt>of image
     *
     * @param bitmap <tt>Bitmap</tt> of panorama image
     */

    void onPanoramaCompleted(Bitmap bitmap);

    /**
     * Callback which contains information about creation status for panorama
     *
     * @param status {@link com.zentetor.flirone.sdk.device.PanoramaCallback.PanoramaStatus}
     *               enum value with information about creation status for panorama
     */

    void onPanoramaStatusUpdated(PanoramaStatus status);
}
