// Stand-in for the FM radio app's service and the FM chip behind it (what binding
// "com.android.fmradio.IFmRadioService" reaches on the phone). The stations on the air and their
// signal strength are set by the run; the chip's state (powered, tuned frequency, audio) is kept
// for the run to read.
package com.android.fmradio;

import java.util.Map;
import java.util.TreeMap;

public class FmRadioStandIn extends IAgoldFmService.Stub {
    /** Two frequencies closer than this (MHz) are the same channel. */
    private static final float SAME_CHANNEL = 0.025f;

    // Set by the run.
    /** Whether the chip powers up (false: a phone without a working FM chip). */
    public volatile boolean chipWorks = true;
    /** The RSSI read on a frequency that carries no station. */
    public volatile int noiseRssi;
    private final TreeMap<Float, Integer> mStations = new TreeMap<Float, Integer>();

    // Read by the run.
    public volatile boolean poweredUp;
    public volatile boolean audioOn;
    public volatile float tunedFrequency;

    /** Puts a station on the air at frequency (MHz) with the given RSSI. */
    public synchronized void addStation(float frequency, int rssi) {
        mStations.put(frequency, rssi);
    }

    public synchronized void clearStations() {
        mStations.clear();
    }

    @Override
    public synchronized boolean agPowerUp(float frequency) {
        if (chipWorks) {
            poweredUp = true;
            tunedFrequency = frequency;
        }
        return poweredUp;
    }

    @Override
    public synchronized void agPowerDownAsync() {
        poweredUp = false;
        audioOn = false;
    }

    @Override
    public synchronized void agTuneStationAsync(float frequency) {
        if (poweredUp) {
            tunedFrequency = frequency;
        }
    }

    @Override
    public synchronized void agEnableFmAudio(boolean enable) {
        audioOn = enable && poweredUp;
    }

    @Override
    public synchronized int agGetRssi() {
        if (!poweredUp) {
            return 0;
        }
        Float station = stationAt(tunedFrequency);
        return station != null ? mStations.get(station) : noiseRssi;
    }

    /**
     * Seeks to the next station above (or below) frequency, wrapping around the band, and tunes
     * to it. Answers frequency itself when the chip is off or no station is on the air.
     */
    @Override
    public synchronized float agSeekStation(float frequency, boolean isUp) {
        if (!poweredUp || mStations.isEmpty()) {
            return frequency;
        }
        Map.Entry<Float, Integer> next = isUp
                ? mStations.higherEntry(frequency + SAME_CHANNEL)
                : mStations.lowerEntry(frequency - SAME_CHANNEL);
        if (next == null) {
            next = isUp ? mStations.firstEntry() : mStations.lastEntry();
        }
        tunedFrequency = next.getKey();
        return next.getKey();
    }

    private Float stationAt(float frequency) {
        for (Float station : mStations.keySet()) {
            if (Math.abs(station - frequency) < SAME_CHANNEL) {
                return station;
            }
        }
        return null;
    }
}
