// Stand-in for the vendor's NVRAM agent binder (com.android.internal.agui.ANvRAMAgent), found
// through ServiceManager.getService("ANvRAMAgent"); writeFile stores the sensor calibration in
// NVRAM and answers a status code (2 = done, as CommandBackgroundTestThread reads it).
package com.android.internal.agui;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ANvRAMAgent extends IInterface {

    int writeFile() throws RemoteException;

    public abstract static class Stub extends Binder implements ANvRAMAgent {
        private static final String DESCRIPTOR = "com.android.internal.agui.ANvRAMAgent";
        static final int TRANSACTION_writeFile = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ANvRAMAgent asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ANvRAMAgent) {
                return (ANvRAMAgent) iin;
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
            if (code == TRANSACTION_writeFile) {
                data.enforceInterface(DESCRIPTOR);
                int result = writeFile();
                reply.writeNoException();
                reply.writeInt(result);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ANvRAMAgent {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public int writeFile() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_writeFile, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
