// Stand-in for the FM radio app's AIDL (com.android.fmradio.IAgoldFmService), bound through the
// intent action "com.android.fmradio.IFmRadioService" in package com.android.fmradio. Frequencies
// are in MHz. On a device the method order (transaction codes) must match the FM app's AIDL.
package com.android.fmradio;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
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

    public abstract static class Stub extends Binder implements IAgoldFmService {
        private static final String DESCRIPTOR = "com.android.fmradio.IAgoldFmService";
        static final int TRANSACTION_agPowerUp = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_agPowerDownAsync = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_agTuneStationAsync = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_agEnableFmAudio = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_agGetRssi = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_agSeekStation = IBinder.FIRST_CALL_TRANSACTION + 5;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAgoldFmService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IAgoldFmService) {
                return (IAgoldFmService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case TRANSACTION_agPowerUp:
                    data.enforceInterface(DESCRIPTOR);
                    boolean up = agPowerUp(data.readFloat());
                    reply.writeNoException();
                    reply.writeInt(up ? 1 : 0);
                    return true;
                case TRANSACTION_agPowerDownAsync:
                    data.enforceInterface(DESCRIPTOR);
                    agPowerDownAsync();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_agTuneStationAsync:
                    data.enforceInterface(DESCRIPTOR);
                    agTuneStationAsync(data.readFloat());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_agEnableFmAudio:
                    data.enforceInterface(DESCRIPTOR);
                    agEnableFmAudio(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_agGetRssi:
                    data.enforceInterface(DESCRIPTOR);
                    int rssi = agGetRssi();
                    reply.writeNoException();
                    reply.writeInt(rssi);
                    return true;
                case TRANSACTION_agSeekStation:
                    data.enforceInterface(DESCRIPTOR);
                    float from = data.readFloat();
                    float found = agSeekStation(from, data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeFloat(found);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IAgoldFmService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /** Sends one call; the reply parcel is left positioned at the return value. */
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
                return reply;
            }

            private static Parcel args() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            @Override
            public boolean agPowerUp(float frequency) throws RemoteException {
                Parcel data = args();
                data.writeFloat(frequency);
                Parcel reply = call(TRANSACTION_agPowerUp, data);
                boolean up = reply.readInt() != 0;
                reply.recycle();
                return up;
            }

            @Override
            public void agPowerDownAsync() throws RemoteException {
                call(TRANSACTION_agPowerDownAsync, args()).recycle();
            }

            @Override
            public void agTuneStationAsync(float frequency) throws RemoteException {
                Parcel data = args();
                data.writeFloat(frequency);
                call(TRANSACTION_agTuneStationAsync, data).recycle();
            }

            @Override
            public void agEnableFmAudio(boolean enable) throws RemoteException {
                Parcel data = args();
                data.writeInt(enable ? 1 : 0);
                call(TRANSACTION_agEnableFmAudio, data).recycle();
            }

            @Override
            public int agGetRssi() throws RemoteException {
                Parcel reply = call(TRANSACTION_agGetRssi, args());
                int rssi = reply.readInt();
                reply.recycle();
                return rssi;
            }

            @Override
            public float agSeekStation(float frequency, boolean isUp) throws RemoteException {
                Parcel data = args();
                data.writeFloat(frequency);
                data.writeInt(isUp ? 1 : 0);
                Parcel reply = call(TRANSACTION_agSeekStation, data);
                float found = reply.readFloat();
                reply.recycle();
                return found;
            }
        }
    }
}
