/*
 * Defines a Binder interface with one call, getIds, that returns a String across processes. A
 * service subclasses Stub and implements getIds, and onTransact unpacks each incoming call and
 * writes the reply. A client uses Proxy, which packs the call into a Parcel and sends it through
 * the remote IBinder. asInterface chooses between the two.
 */
package com.brinonix.vending.m.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IIdsBinder extends IInterface {
    /**
     * Interface token that Proxy writes into every call and onTransact checks, so both sides must
     * use the same string.
     */
    String DESCRIPTOR = "com.brinonix.vending.m.services.IIdsBinder";


    String getIds() throws RemoteException;

    /**
     * Default implementation for IIdsBinder.
     */
    class Default implements IIdsBinder {


        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public String getIds() throws RemoteException {
            return null;
        }
    }

    abstract class Stub extends Binder implements IIdsBinder {
        static final int TRANSACTION_getIds = Stub.FIRST_CALL_TRANSACTION;

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IIdsBinder interface,
         * generating a proxy if needed.
         */
        public static IIdsBinder asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Finds the Stub itself when it lives in this process, attached by the constructor, so
            // local calls skip parceling; otherwise a Proxy is made.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IIdsBinder) {
                return (IIdsBinder) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only app-defined codes carry the token; system codes such as INTERFACE_TRANSACTION
            // are not checked.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getIds: {

                    String resultString = this.getIds();
                    // The no-exception header must come before the string, since Proxy.getIds
                    // calls readException first and readString second.
                    reply.writeNoException();
                    reply.writeString(resultString);
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        public static class Proxy implements IIdsBinder {
            private IBinder mRemote;

            public Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }


            @Override
            public String getIds() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                String result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    // Flag 0 makes a blocking two-way call; readException rethrows an error the
                    // service reported, and both parcels are recycled in finally on every path.
                    mRemote.transact(Stub.TRANSACTION_getIds, data, reply, 0);
                    reply.readException();
                    result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }
        }
    }


}
