package com.zentetor.flirone.sdk;

import com.zentetor.flirone.sdk.device.Frame;
import com.zentetor.flirone.sdk.device.FrameFormat;

import java.util.HashMap;
import java.util.Map;

class MonarchFrameImpl implements Frame {

    /**
     * One entry per format; setting a format again replaces its data.
     */
    protected Map<FrameFormat, Object> mFrameData = new HashMap<>();

    void setFrameData(FrameFormat format, Object data){
        mFrameData.put(format, data);
    }

    /**
     * Access frame data in the given format.
     * @param frameFormat
     * @return The frame data, or null if unavailable in this format
     */
    @Override
    public Object getFrameData(FrameFormat frameFormat){

        return mFrameData.get(frameFormat);
    }

}
