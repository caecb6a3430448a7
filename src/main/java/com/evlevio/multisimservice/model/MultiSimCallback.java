package com.evlevio.multisimservice.model;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The carrier app's callback (AIDL): the watch's eSIM details and the download status (1 success, 0 failure,
 * -2 LPA not ready or busy).
 */
public interface MultiSimCallback extends IInterface {
    String DESCRIPTOR = "com.evlevio.multisimservice.model.MultiSimCallback";

    void onDeviceInfo(MultiSimDeviceInfo info) throws RemoteException;

    void getProfileDownloadStatus(int status) throws RemoteException;

    /**
     * The callback behind a binder the carrier app handed over: the object itself in this process, else a proxy.
     */
    static MultiSimCallback asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface(DESCRIPTOR);
        return local instanceof MultiSimCallback ? (MultiSimCallback) local : new Proxy(binder);
    }

    class Proxy implements MultiSimCallback {
        private final IBinder mRemote;

        Proxy(IBinder remote) {
            mRemote = remote;
        }

        @Override
        public IBinder asBinder() {
            return mRemote;
        }

        @Override
        public void onDeviceInfo(MultiSimDeviceInfo info) throws RemoteException {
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

        @Override
        public void getProfileDownloadStatus(int status) throws RemoteException {
            Parcel data = Parcel.obtain();
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeInt(status);
                mRemote.transact(IBinder.FIRST_CALL_TRANSACTION + 1, data, null, IBinder.FLAG_ONEWAY);
            } finally {
                data.recycle();
            }
        }
    }
}
