/*
 * Hands out a second binder chosen by package name. The stub reads the package string from the
 * parcel, calls getServiceBinder and writes the result back as a strong binder. There is one call
 * code, FIRST_CALL_TRANSACTION.
 */
package com.welrania.server;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The binder the service hands out on bind (AIDL): gives a calling package the eUICC binder.
 */
public interface MultiSimInterface extends IInterface {
    String DESCRIPTOR = "com.welrania.server.MultiSimInterface";

    IBinder getServiceBinder(String packageName) throws RemoteException;

    /** The service side: each transaction code runs one method. */
    abstract class MultiSimInterfaceStub extends Binder implements MultiSimInterface {
        public MultiSimInterfaceStub() {
            // Lets queryLocalInterface return this object to callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case FIRST_CALL_TRANSACTION:
                    data.enforceInterface(DESCRIPTOR);
                    IBinder binder = getServiceBinder(data.readString());
                    // The exception header must come before the binder, because the caller reads
                    // the status first and then the binder; a null result is written as a null
                    // binder.
                    reply.writeNoException();
                    reply.writeStrongBinder(binder);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
