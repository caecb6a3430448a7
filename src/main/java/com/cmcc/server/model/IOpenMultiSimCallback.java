package com.cmcc.server.model;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The carrier app's callback (AIDL): download status (0 success, 1 failure) and the watch's eSIM details.
 */
public interface IOpenMultiSimCallback extends IInterface {
    String DESCRIPTOR = "com.cmcc.server.model.IOpenMultiSimCallback";

    void getProfileDownloadStatus(int status) throws RemoteException;

    void getDeviceMultiSimInfo(MultiSimDeviceInfo info) throws RemoteException;

    /**
     * The callback behind a binder the carrier app handed over: the object itself in this process, else a proxy.
     */
    static IOpenMultiSimCallback asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface(DESCRIPTOR);
        return local instanceof IOpenMultiSimCallback ? (IOpenMultiSimCallback) local : new Proxy(binder);
    }

    class Proxy implements IOpenMultiSimCallback {
        private final IBinder mRemote;

        Proxy(IBinder remote) {
            mRemote = remote;
        }

        @Override
        public IBinder asBinder() {
            return mRemote;
        }

        @Override
        public void getProfileDownloadStatus(int status) throws RemoteException {
            Parcel data = Parcel.obtain();
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeInt(status);
                mRemote.transact(IBinder.FIRST_CALL_TRANSACTION, data, null, IBinder.FLAG_ONEWAY);
            } finally {
                data.recycle();
            }
        }

        @Override
        public void getDeviceMultiSimInfo(MultiSimDeviceInfo info) throws RemoteException {
            Parcel data = Parcel.obtain();
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeInt(info != null ? 1 : 0);
                if (info != null) {
                    info.writeToParcel(data, 0);
                }
                mRemote.transact(IBinder.FIRST_CALL_TRANSACTION + 1, data, null, IBinder.FLAG_ONEWAY);
            } finally {
                data.recycle();
            }
        }
    }
}
