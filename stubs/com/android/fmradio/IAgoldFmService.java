// Stand-in for the FM radio app's AIDL (com.android.fmradio.IAgoldFmService), bound through the
// intent action "com.android.fmradio.IFmRadioService" in package com.android.fmradio. Frequencies
// are in MHz.
package com.android.fmradio;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IAgoldFmService extends IInterface {

    /** Powers the chip up on the given frequency; true when it is up. */
    boolean agPowerUp(float frequency) throws RemoteException;

    void agPowerDownAsync() throws RemoteException;

    void agTuneStationAsync(float frequency) throws RemoteException;

    void agEnableFmAudio(boolean enable) throws RemoteException;

    /** The signal strength of the tuned frequency. */
    int agGetRssi() throws RemoteException;

    /** The next station from frequency up or down, or frequency itself when none is found. */
    float agSeekStation(float frequency, boolean isUp) throws RemoteException;

    /** Local binder of the stand-in; under Robolectric every binder stays in this process. */
    public abstract static class Stub extends Binder implements IAgoldFmService {
        private static final String DESCRIPTOR = "com.android.fmradio.IAgoldFmService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAgoldFmService asInterface(IBinder obj) {
            // A binder from another process gives null here, where generated AIDL code would wrap
            // it in a proxy.
            return obj == null ? null : (IAgoldFmService) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
