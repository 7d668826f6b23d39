package com.zentetor.flirone.sdk.device;

public interface Frame {
    /**
     * Available frame data formats for flir-one image: MSX colorized image (32bpp bitmap)
     * and picture in picture image format. The later is suitable for remote streaming over internet.
     * @param format
     * @return <tt>Object</tt> represents Bitmap in case of MSX colorized image and byte[] in case of picture in picture format.
     */
    public Object getFrameData(FrameFormat format);
}
