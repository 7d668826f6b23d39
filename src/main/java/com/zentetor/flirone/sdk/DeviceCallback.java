/*
 * Listener told when a device connects, with that device, and when the connection is lost.
 */
package com.zentetor.flirone.sdk;

import com.zentetor.flirone.sdk.device.Device;

public interface DeviceCallback {

    void onDeviceConnected(Device device);
    void onDeviceDisconnected();

}
