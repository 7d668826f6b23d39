/*
 * Wraps a native calibration library: one call forces calibration, and the other passes a caller's
 * float array to native code and returns its float.
 */
package com.teltato;

public class FourierCalibrationJNI {

    static {
        // Loads the library once, when the class is first initialized.
        System.loadLibrary("fs16xx_calibration_jni");
    }

    public FourierCalibrationJNI() {
    }

    public int ForceCalibration()
    {
        return fs16xx_force_calibration();
    }

    public float GetResult(float[] result)
    {
        return fs16xx_get_calibration_result(result);
    }

    private final native float fs16xx_get_calibration_result(float[] result);

    private static final native int fs16xx_force_calibration();
}
