// Stand-in for the vendor's NVRAM agent binder (com.android.internal.agui.ANvRAMAgent), found
// through ServiceManager.getService("ANvRAMAgent"); writeFile stores the sensor calibration in
// NVRAM and answers a status code (2 = done, as CommandBackgroundTestThread reads it).
package com.android.internal.agui;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ANvRAMAgent extends IInterface {

    int writeFile() throws RemoteException;

    /** Local binder of the stand-in; under Robolectric every binder stays in this process. */
    public abstract static class Stub extends Binder implements ANvRAMAgent {
        private static final String DESCRIPTOR = "com.android.internal.agui.ANvRAMAgent";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ANvRAMAgent asInterface(IBinder obj) {
            // A remote binder gives null here, not an AIDL proxy.
            return obj == null ? null : (ANvRAMAgent) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
