package com.zentetor.flirone.sdk.device;

public interface Device {
    public void startPreview(PreviewCallback callback);
    public void stopPreview();

    public DeviceInfo getDeviceInfo();
    public PreviewCallback getPreviewCallback();

    public DeviceConfig getDeviceConfig();

    /**
     * Plain holder of settings passed to setDeviceConfig. It keeps no link to a device, so
     * changing it afterwards has no effect until it is set again.
     */
    public static class DeviceConfig {
        private double mEmissivity;
        private boolean mAutoShutter;

        public DeviceConfig() {
            // Every new config starts at emissivity 0.83, which passes the range check below, so
            // construction never throws. Auto shutter starts false.
            setEmissivity(0.83f);
        }

        public double getEmissivity() {
            return mEmissivity;
        }

        /**
         * Set emissivity for objects which temperature is measured with flir-one.
         * <p>Only setEmissivity value in range [0.0 ... 1.0] is valid. For example, 0.0 denotes extreme
         * &quot;shininess&quot; and 1.0 denotes an ideal blackbody.
         *
         * @param emissivity a <tt>double</tt> value in range [0.0 ... 1.0]
         * @throws java.lang.IllegalArgumentException
         */
        public void setEmissivity(double emissivity) {
            // Both bounds are inclusive, so 0.0 and 1.0 are accepted. NaN fails both comparisons
            // and is stored without an exception.
            if (emissivity < 0 || emissivity > 1) {
                throw new IllegalArgumentException("Emissivity not in range: " + emissivity);
            } else {
                this.mEmissivity = emissivity;
            }
        }

        public boolean isAutoShutter() {
            return mAutoShutter;
        }

        public void setAutoShutter(boolean autoShutter) {
            this.mAutoShutter = autoShutter;
        }
    }

    public void setDeviceConfig(DeviceConfig config);

    public void setGainMode(boolean highGain);

    public boolean getGainMode();
    /**
     * Start radiometric calibration of the flir-one.
     *
     */
    public void forceCalibrate(CalibrationCallback callback);

    /**
     * Tuning status represents a single value which is observed before tuning
     *  which is a camera internal calibration procedure.
     * @see com.zentetor.flirone.sdk.device.TuningState
     *  @see TuningStateListener
     *  @see #setTuningStateListener(TuningStateListener)
     */
    public TuningState getTuningState();

    /**
     * Setup tuning status listener, to observe flir-one internal calibration procedure.
     * @see com.zentetor.flirone.sdk.device.TuningState
     * @see #getTuningState()
     * */
    public void setTuningStateListener(TuningStateListener listener);
}
