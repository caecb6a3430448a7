package com.evlevio.multisimservice.model;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The carrier app's callback for the service info (AIDL).
 */
public interface ServiceInfoCallback extends IInterface {
    String DESCRIPTOR = "com.evlevio.multisimservice.model.ServiceInfoCallback";

    void onServiceInfo(SmartWearServiceInfo info) throws RemoteException;

    /**
     * The callback behind a binder the carrier app handed over: the object itself in this process, else a proxy.
     */
    static ServiceInfoCallback asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface(DESCRIPTOR);
        return local instanceof ServiceInfoCallback ? (ServiceInfoCallback) local : new Proxy(binder);
    }

    class Proxy implements ServiceInfoCallback {
        private final IBinder mRemote;

        Proxy(IBinder remote) {
            mRemote = remote;
        }

        @Override
        public IBinder asBinder() {
            return mRemote;
        }

        @Override
        public void onServiceInfo(SmartWearServiceInfo info) throws RemoteException {
            Parcel data = Parcel.obtain();
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeInt(info != null ? 1 : 0);
                if (info != null) {
                    info.writeToParcel(data, 0);
                }
                mRemote.transact(IBinder.FIRST_CALL_TRANSACTION, data, null, IBinder.FLAG_ONEWAY);
            } finally {
                data.recycle();
            }
        }
    }
}
