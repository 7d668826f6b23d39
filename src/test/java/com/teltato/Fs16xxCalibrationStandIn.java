// Stand-in for the amplifier maker's native library libfs16xx_calibration_jni behind
// com.teltato.FourierCalibrationJNI: a Robolectric shadow of its two native calls (registered in
// src/test/resources/robolectric.properties). The amplifier it calibrates is the one whose
// measurements the run sets in HostWiring.aservice: whether a calibration runs (smartpaCalibrates)
// and the calibrated "left,right" values (smartpaResult; right -1 on a mono amplifier).
// Return codes: force_calibration answers 0 when the calibration ran and -1 when it did not;
// get_calibration_result fills result[0] (left) and result[1] (right) and answers the left value,
// or 0 with nothing filled while there is no result.
package com.teltato;

import com.lorrenia.LorreniaFactoryTest.HostWiring;
import com.lorrenia.server.AServiceManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = FourierCalibrationJNI.class, isInAndroidSdk = false)
public class Fs16xxCalibrationStandIn {

    @Implementation
    protected static int fs16xx_force_calibration() {
        AServiceManager amplifier = HostWiring.aservice;
        // No amplifier wired in counts as no calibration and answers -1.
        return amplifier != null && amplifier.smartpaCalibrates ? 0 : -1;
    }

    @Implementation
    protected float fs16xx_get_calibration_result(float[] result) {
        AServiceManager amplifier = HostWiring.aservice;
        if (amplifier == null || amplifier.smartpaResult == null) {
            return 0;
        }
        // Fills at most result.length values. With a single value, result[1] keeps what the caller
        // had; a mono "left,-1" fills right with -1.
        String[] values = amplifier.smartpaResult.split(",");
        for (int i = 0; i < values.length && i < result.length; i++) {
            result[i] = Float.parseFloat(values[i]);
        }
        return result[0];
    }
}
