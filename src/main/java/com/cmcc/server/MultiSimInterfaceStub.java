package com.cmcc.server;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import com.cmcc.server.model.IOpenMultiSimCallback;

/**
 * The eSIM binder the carrier app calls (AIDL service side): each transaction code runs one method.
 */
public abstract class MultiSimInterfaceStub extends Binder {
    private static final String DESCRIPTOR = "com.cmcc.server.MultiSimInterface";

    public abstract void downloadEsimProfile(String activationCode) throws RemoteException;

    public abstract void registerCallback(IOpenMultiSimCallback cb) throws RemoteException;

    public abstract void unregisterCallback(IOpenMultiSimCallback cb) throws RemoteException;

    public abstract void getAttachedDeviceMultiSimInfo() throws RemoteException;

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            case FIRST_CALL_TRANSACTION:
                data.enforceInterface(DESCRIPTOR);
                downloadEsimProfile(data.readString());
                break;
            case FIRST_CALL_TRANSACTION + 1:
                data.enforceInterface(DESCRIPTOR);
                registerCallback(IOpenMultiSimCallback.asInterface(data.readStrongBinder()));
                break;
            case FIRST_CALL_TRANSACTION + 2:
                data.enforceInterface(DESCRIPTOR);
                unregisterCallback(IOpenMultiSimCallback.asInterface(data.readStrongBinder()));
                break;
            case FIRST_CALL_TRANSACTION + 3:
                data.enforceInterface(DESCRIPTOR);
                getAttachedDeviceMultiSimInfo();
                break;
            default:
                return super.onTransact(code, data, reply, flags);
        }
        reply.writeNoException();
        return true;
    }
}
