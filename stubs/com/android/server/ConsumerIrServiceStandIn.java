// Stand-in for the phone's consumer IR service (IConsumerIrService, what
// ServiceManager.getService(Context.CONSUMER_IR_SERVICE) reaches on the phone) and the IR emitter
// behind it. The run sets whether an emitter is fitted; the last transmission is kept for it to read.
package com.android.server;

import android.hardware.IConsumerIrService;

public class ConsumerIrServiceStandIn extends IConsumerIrService.Stub {
    /** The carrier frequency range (Hz) the emitter can send on. */
    private static final int[] CARRIER_RANGE = {30000, 60000};

    // Set by the run.
    public volatile boolean hasEmitter = true;

    // Read by the run.
    public volatile int transmitCount;
    public volatile int lastCarrierFrequency;
    public volatile int[] lastPattern;

    @Override
    public boolean hasIrEmitter() {
        return hasEmitter;
    }

    /**
     * Unlike the platform service, this checks no TRANSMIT_IR permission and does not check that
     * pattern entries are positive.
     */
    @Override
    public synchronized void transmit(String packageName, int carrierFrequency, int[] pattern) {
        if (!hasEmitter) {
            throw new UnsupportedOperationException("no IR emitter");
        }
        if (carrierFrequency < CARRIER_RANGE[0] || carrierFrequency > CARRIER_RANGE[1]) {
            throw new IllegalArgumentException("carrier frequency out of range: " + carrierFrequency);
        }
        lastCarrierFrequency = carrierFrequency;
        lastPattern = pattern.clone();
        transmitCount++;
    }

    @Override
    public int[] getCarrierFrequencies() {
        return hasEmitter ? CARRIER_RANGE.clone() : null;
    }
}
