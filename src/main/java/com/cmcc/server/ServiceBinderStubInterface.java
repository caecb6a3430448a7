package com.cmcc.server;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The binder the service hands out on bind (AIDL service side): gives a calling package the eSIM binder.
 */
public abstract class ServiceBinderStubInterface extends Binder {
    private static final String DESCRIPTOR = "com.cmcc.server.ServiceBinderInterface";

    public abstract IBinder getServiceBinder(String packageName) throws RemoteException;

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            case FIRST_CALL_TRANSACTION:
                data.enforceInterface(DESCRIPTOR);
                IBinder binder = getServiceBinder(data.readString());
                reply.writeNoException();
                reply.writeStrongBinder(binder);
                return true;
            default:
                return super.onTransact(code, data, reply, flags);
        }
    }
}
