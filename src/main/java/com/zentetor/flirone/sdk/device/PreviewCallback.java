package com.zentetor.flirone.sdk.device;

public interface PreviewCallback {
    /**
     *
     * @param frame represents a WxH frame without metadata if there are any
     */
    void onReceivedFrame(byte[] frame);
}
