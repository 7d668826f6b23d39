// Stand-in for the vendor's sensor-calibration entry (a JNI class on the phone; see
// com.mediatek.engineermode.sensor.FunctionReturn for its return codes). What the G-sensor
// calibration answers (1 = pass) is set by the run, which can read the tolerance it was asked for.
package com.lorrenia.LorreniaFactoryTest;

public class EmSensor {
    /** The calibration's answer; -1 (no result, as FunctionReturn starts) until the run sets it. */
    public static volatile int gsensorCalibrationResult = -1;
    /** The tolerance of the last calibration asked for; -1 if none was. */
    public static volatile int lastTolerance = -1;

    public static int doGsensorCalibration(int tolerance) {
        lastTolerance = tolerance;
        return gsensorCalibrationResult;
    }
}
