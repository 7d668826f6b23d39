package com.lorrenia.LorreniaFactoryTest;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * Stands in for the microphone behind MediaRecorder: getMaxAmplitude reports the peak level that
 * the test puts in {@link #amplitude} while the recorder is recording (0 before start, and an
 * IllegalStateException once released, as on a device). Sound arrives in blocks, so each read
 * waits for the next block of BLOCK_MS; this also paces polling loops such as
 * MainMicToReceiver's level thread. Registered in robolectric.properties; HostWiring.installAudio
 * resets the level to silence.
 */
@Implements(MediaRecorder.class)
public class ShadowMicRecorder extends ShadowMediaRecorder {
    /** Peak amplitude (0..32767) the microphone hears; 0 is silence. */
    public static volatile int amplitude;
    static final long BLOCK_MS = 10;

    @Implementation
    protected int getMaxAmplitude() {
        try {
            // The sleep runs on the caller's thread: polling 100 times costs at least 1 s of real
            // time.
            Thread.sleep(BLOCK_MS);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the caller's loop can notice it. A value is still
            // returned.
            Thread.currentThread().interrupt();
        }
        // Release is checked after the wait, so a release during the sleep still throws.
        if (getState() == STATE_RELEASED) {
            throw new IllegalStateException("getMaxAmplitude after release");
        }
        return getState() == STATE_RECORDING ? amplitude : 0;
    }
}
