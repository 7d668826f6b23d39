// Stand-in for the vendor daemon's callback AIDL (com.lorrenia.server.IADaemonCallback): the
// daemon answers a request (SmartPA result, gas data) by calling onResult on the app's binder.
package com.lorrenia.server;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IADaemonCallback extends IInterface {

    void onResult(String result) throws RemoteException;

    /** Local binder of the stand-in; under Robolectric every binder stays in this process. */
    public abstract static class Stub extends Binder implements IADaemonCallback {
        private static final String DESCRIPTOR = "com.lorrenia.server.IADaemonCallback";

        /**
         * Lacks asInterface and onTransact, unlike generated AIDL Stubs.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
