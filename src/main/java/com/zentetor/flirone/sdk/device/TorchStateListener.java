package com.zentetor.flirone.sdk.device;

public interface TorchStateListener {
    /**
     *
     * @param onOff of type boolean, true for on and false for off state.
     */

    void onTorchStateChanged(boolean onOff);
}
