package com.evlevio.multisimservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.evlevio.multisimservice.model.MultiSimCallback;

/**
 * The eSIM binder the carrier app calls (AIDL).
 */
public interface MultiSimInterface extends IInterface {
    String DESCRIPTOR = "com.evlevio.multisimservice.MultiSimInterface";

    void getAttachedDeviceMultiSimInfo() throws RemoteException;

    void setCallback(MultiSimCallback cb) throws RemoteException;

    void removeCallback(MultiSimCallback cb) throws RemoteException;

    void downloadESimProfile(String activationCode) throws RemoteException;

    /** The service side: each transaction code runs one method. */
    abstract class Stub extends Binder implements MultiSimInterface {
        public Stub() {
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
                    getAttachedDeviceMultiSimInfo();
                    break;
                case FIRST_CALL_TRANSACTION + 1:
                    data.enforceInterface(DESCRIPTOR);
                    setCallback(MultiSimCallback.asInterface(data.readStrongBinder()));
                    break;
                case FIRST_CALL_TRANSACTION + 2:
                    data.enforceInterface(DESCRIPTOR);
                    removeCallback(MultiSimCallback.asInterface(data.readStrongBinder()));
                    break;
                case FIRST_CALL_TRANSACTION + 3:
                    data.enforceInterface(DESCRIPTOR);
                    downloadESimProfile(data.readString());
                    break;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            reply.writeNoException();
            return true;
        }
    }
}
