/*
 * Exposes the eUICC service over binder. The stub unpacks each incoming parcel, checks its
 * interface token and calls one of four abstract methods, which a subclass implements. Transaction
 * codes follow the switch order, from FIRST_CALL_TRANSACTION to FIRST_CALL_TRANSACTION + 3, so a
 * client must number its calls the same way. Every method returns void, so a successful reply
 * carries only the status header.
 */
package com.welrania.server;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.welrania.server.model.IOpenEUICCCalbcak;

/**
 * The eUICC binder the carrier app calls (AIDL).
 */
public interface EuiccServiceInterface extends IInterface {
    /**
     * The caller writes this token into every call and enforceInterface compares it, so both ends
     * must use exactly this string.
     */
    String DESCRIPTOR = "com.welrania.server.EuiccServiceInterface";

    void registerCallback(IOpenEUICCCalbcak callback) throws RemoteException;

    void unRegisterCallback(IOpenEUICCCalbcak callback) throws RemoteException;

    void activate(String activationCode) throws RemoteException;

    void getAttachedDeviceEUICCInfo() throws RemoteException;

    /** The service side: each transaction code runs one method. */
    abstract class EuiccServiceStub extends Binder implements EuiccServiceInterface {
        public EuiccServiceStub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface returns the object
            // itself to callers in the same process.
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
                    // Answers the framework's interface query with the descriptor alone; unlike
                    // the calls below, it writes no exception header.
                    reply.writeString(DESCRIPTOR);
                    return true;
                case FIRST_CALL_TRANSACTION:
                    data.enforceInterface(DESCRIPTOR);
                    // A null binder in the parcel becomes a null callback through asInterface, and
                    // that null is passed on to the method as it is.
                    registerCallback(IOpenEUICCCalbcak.asInterface(data.readStrongBinder()));
                    break;
                case FIRST_CALL_TRANSACTION + 1:
                    data.enforceInterface(DESCRIPTOR);
                    unRegisterCallback(IOpenEUICCCalbcak.asInterface(data.readStrongBinder()));
                    break;
                case FIRST_CALL_TRANSACTION + 2:
                    data.enforceInterface(DESCRIPTOR);
                    activate(data.readString());
                    break;
                case FIRST_CALL_TRANSACTION + 3:
                    data.enforceInterface(DESCRIPTOR);
                    getAttachedDeviceEUICCInfo();
                    break;
                default:
                    // Unknown codes fall through to Binder's own handling, which decides the
                    // return value.
                    return super.onTransact(code, data, reply, flags);
            }
            // This is reached only by the four call cases; if a method throws, this line is never
            // reached.
            reply.writeNoException();
            return true;
        }
    }
}
