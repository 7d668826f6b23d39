/*
 * Drives a panorama capture: start, accept, cancel, or stop with a PanoramaCallback that receives
 * progress and the result.
 */
package com.zentetor.flirone.sdk.device;

public interface PanoramaBuilder {
    void start(int mode, String previewSurface);

    void cancel();
    int accept();
    void stop(PanoramaCallback callback);
}
