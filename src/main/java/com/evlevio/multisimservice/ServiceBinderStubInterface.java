package com.evlevio.multisimservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.evlevio.multisimservice.model.ServiceInfoCallback;

/**
 * The binder the service hands out on bind (AIDL): gives the carrier app the eSIM binder and tells it which
 * app serves the watch.
 */
public interface ServiceBinderStubInterface extends IInterface {
    String DESCRIPTOR = "com.evlevio.multisimservice.ServiceBinderStubInterface";

    IBinder getServiceBinder(String packageName, String versionCode) throws RemoteException;

    void registerInfoCallback(ServiceInfoCallback cb) throws RemoteException;

    void unregisterInfoCallback(ServiceInfoCallback cb) throws RemoteException;

    void sendServiceInfo() throws RemoteException;

    /** The service side: each transaction code runs one method. */
    abstract class Stub extends Binder implements ServiceBinderStubInterface {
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
                    IBinder binder = getServiceBinder(data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeStrongBinder(binder);
                    return true;
                case FIRST_CALL_TRANSACTION + 1:
                    data.enforceInterface(DESCRIPTOR);
                    registerInfoCallback(ServiceInfoCallback.asInterface(data.readStrongBinder()));
                    break;
                case FIRST_CALL_TRANSACTION + 2:
                    data.enforceInterface(DESCRIPTOR);
                    unregisterInfoCallback(ServiceInfoCallback.asInterface(data.readStrongBinder()));
                    break;
                case FIRST_CALL_TRANSACTION + 3:
                    data.enforceInterface(DESCRIPTOR);
                    sendServiceInfo();
                    break;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            reply.writeNoException();
            return true;
        }
    }
}
