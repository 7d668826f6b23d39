// Stand-in for the thermal camera maker's native library libsystemimage, which drives the USB
// thermal camera (a 60x80 Lepton core) behind the zentetor SDK's native methods. Its shadows below
// replace those native methods (registered in src/test/resources/robolectric.properties); the SDK's
// own Java code above them runs as it is. The camera is plugged in unless the run says otherwise;
// it connects when the SDK asks, and while the SDK has resumed it, each sendFrames call sends
// frames of what the camera sees (raw 16-bit counts per pixel, little-endian, as the core
// delivers them) through the SDK's Java callbacks, from the caller's thread as native code would.
package com.zentetor.flirone.sdk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SystemImageStandIn {
    /**
     * One frame is 60*80 = 4800 pixels of 2 bytes, so 9600 bytes.
     */
    public static final int WIDTH = 60;
    public static final int HEIGHT = 80;

    // Set by the run.
    /** Whether the camera is plugged in; a camera that is not never connects. */
    public static volatile boolean plugged = true;

    // Read by the run.
    /** Whether the camera sends frames (between the SDK's resume and pause or stop). */
    public static volatile boolean streaming;
    public static volatile boolean autoShutter;
    public static volatile int framesSent;

    private static volatile DeviceConnection sConnection;

    private SystemImageStandIn() {
    }

    /**
     * The camera sends count frames of scene (WIDTH*HEIGHT raw counts, row by row) if it is
     * connected and streaming; answers how many it sent.
     */
    public static int sendFrames(short[] scene, int count) {
        DeviceConnection connection = sConnection;
        // Before startMonarch, or outside resume, nothing is sent and 0 is answered.
        if (connection == null || !streaming) {
            return 0;
        }
        for (int i = 0; i < count; i++) {
            // A new buffer for each frame, so each callback gets an array of its own. The order is
            // set before asShortBuffer, which takes it from the byte buffer.
            ByteBuffer frame = ByteBuffer.allocate(WIDTH * HEIGHT * 2).order(ByteOrder.LITTLE_ENDIAN);
            // A scene of more than 4800 counts throws BufferOverflowException; a shorter one
            // leaves the rest of the frame 0.
            frame.asShortBuffer().put(scene);
            ReflectionHelpers.callInstanceMethod(connection, "jDidReceiveFrame",
                    ReflectionHelpers.ClassParameter.from(byte[].class, frame.array()));
            framesSent++;
        }
        return count;
    }

    /**
     * A fresh process per run (HostWiring calls this): the library's state and the SDK's static
     * state start over.
     */
    public static void reset() {
        plugged = true;
        streaming = false;
        autoShutter = false;
        framesSent = 0;
        sConnection = null;
        // The SDK keeps these in statics, so without this a connection or callbacks from one run
        // would reach the next.
        ReflectionHelpers.setStaticField(DeviceIntegration.class, "mIsInitialized", false);
        ReflectionHelpers.setStaticField(DeviceIntegration.class, "mIsCancelled", false);
        ReflectionHelpers.setStaticField(DeviceIntegration.class, "mDeviceConnection", null);
        ReflectionHelpers.setStaticField(DeviceIntegration.class, "mDeviceCallbacks",
                new CopyOnWriteArrayList<DeviceCallback>());
    }

    @Implements(value = DeviceIntegration.class, isInAndroidSdk = false)
    public static class ShadowDeviceIntegration {
        /** Keeps the connection that later receives the camera's callbacks. */
        @Implementation
        protected static void startMonarch(DeviceConnection deviceConnection) {
            sConnection = deviceConnection;
        }

        @Implementation
        protected static void pause() {
            streaming = false;
        }

        @Implementation
        protected static void resume() {
            // Resume streams only once startMonarch has given a connection.
            streaming = sConnection != null;
        }

        @Implementation
        protected static void cleanup() {
            streaming = false;
            // Dropping the connection makes later sendFrames send nothing until startMonarch runs
            // again.
            sConnection = null;
        }
    }

    @Implements(value = DeviceConnection.class, isInAndroidSdk = false)
    public static class ShadowDeviceConnection {
        /** Opens the camera; a plugged one answers that it is ready. */
        @Implementation
        protected void connectMonarch(String versionName, String product) {
            DeviceConnection connection = sConnection;
            if (plugged && connection != null) {
                ReflectionHelpers.callInstanceMethod(connection, "jNativeReady");
            }
        }

        @Implementation
        protected void stopFrames() {
            streaming = false;
        }
    }

    @Implements(value = FlirOneDeviceImpl.class, isInAndroidSdk = false)
    public static class ShadowFlirOneDeviceImpl {
        @Implementation
        protected void setAutoShutter(boolean useAutoShutter) {
            autoShutter = useAutoShutter;
        }
    }
}
