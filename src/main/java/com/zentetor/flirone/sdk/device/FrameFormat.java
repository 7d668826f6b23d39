package com.zentetor.flirone.sdk.device;

/**
 * Available frame formats for preview frame data.
 *
 * <ul>
 * <li><em>COLORIZED_MSX</em> Will return a frame in 32bits per pixel format. MSX feature will be present in Frame.</li>
 * <li><em>PALETTE_PREVIEW</em> Will return picture-in-picture frame format. PiP frame will be more suitable for streaming over internet.</li>
 * </ul>
 */
public enum FrameFormat {
    /**
     * Ordinal order matters only if some caller relies on it. Keep new values at the end to be
     * safe.
     */
    COLORIZED_MSX, PALETTE_PREVIEW;
}
