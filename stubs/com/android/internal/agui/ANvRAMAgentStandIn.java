// Stand-in for the vendor's NVRAM agent service behind ServiceManager "ANvRAMAgent". What
// writeFile answers (the agent's status code; 2 = calibration stored) is set by the run, which
// can also read how many times it was asked.
package com.android.internal.agui;

public class ANvRAMAgentStandIn extends ANvRAMAgent.Stub {
    /** The status writeFile answers; -1 (failed) until the run sets it. */
    public volatile int writeFileResult = -1;
    public volatile int writeFileCalls;

    @Override
    public int writeFile() {
        writeFileCalls++;
        return writeFileResult;
    }
}
