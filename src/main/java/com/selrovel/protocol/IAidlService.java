/*
 * Defines the calls the app process makes on the connection process, in the shape of
 * aidl-generated binder code. Stub is the receiving side: a service returns a Stub subclass from
 * onBind, and onTransact turns each incoming transaction code back into the matching method.
 * Stub.Proxy is the calling side: asInterface wraps a remote binder in it, and each method writes
 * its arguments into a parcel and sends them under the matching code. Both sides must keep the
 * same code order and the same argument layout.
 */
package com.selrovel.protocol;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 应用进程调用连接进程的接口（按 aidl 生成代码的形式写成）
 */
public interface IAidlService extends IInterface {

    void send(Bundle bundle) throws RemoteException;

    void logout() throws RemoteException;

    void refreshCacheHeader() throws RemoteException;

    void disconnect() throws RemoteException;

    void tokenChanged(String id, String token) throws RemoteException;

    abstract class Stub extends Binder implements IAidlService {

        /**
         * Written as the interface token by the calling side and checked by enforceInterface on
         * the receiving side.
         */
        private static final String DESCRIPTOR = "com.selrovel.protocol.IAidlService";

        /**
         * The codes run consecutively from FIRST_CALL_TRANSACTION; the range check in onTransact
         * relies on send being the lowest and tokenChanged the highest.
         */
        static final int TRANSACTION_send = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_logout = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_refreshCacheHeader = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_disconnect = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_tokenChanged = IBinder.FIRST_CALL_TRANSACTION + 4;

        public Stub() {
            // Lets queryLocalInterface find this object, so a caller in the same process gets it
            // directly.
            attachInterface(this, DESCRIPTOR);
        }

        public static IAidlService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // In the same process the Stub itself is returned and calls are plain method calls;
            // otherwise they go through a Proxy.
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IAidlService) {
                return (IAidlService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answers the binder framework's query for the interface name.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes that belong to no method of this interface go to Binder's default handling.
            if (code < TRANSACTION_send || code > TRANSACTION_tokenChanged) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_send:
                    // The leading int marks whether a Bundle follows, matching Proxy.send: 0 means
                    // null.
                    send(data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
                    break;
                case TRANSACTION_logout:
                    logout();
                    break;
                case TRANSACTION_refreshCacheHeader:
                    refreshCacheHeader();
                    break;
                case TRANSACTION_disconnect:
                    disconnect();
                    break;
                // Only tokenChanged can reach here, since the range check leaves five codes and
                // four of them have their own case.
                default:
                    // The two strings are read in the order Proxy.tokenChanged writes them: id
                    // first, then token.
                    tokenChanged(data.readString(), data.readString());
                    break;
            }
            // Marks the call as finished without error; Proxy.call checks this with readException.
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IAidlService {

            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void send(Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                if (bundle != null) {
                    data.writeInt(1);
                    bundle.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                call(TRANSACTION_send, data);
            }

            @Override
            public void logout() throws RemoteException {
                call(TRANSACTION_logout, Parcel.obtain());
            }

            @Override
            public void refreshCacheHeader() throws RemoteException {
                call(TRANSACTION_refreshCacheHeader, Parcel.obtain());
            }

            @Override
            public void disconnect() throws RemoteException {
                call(TRANSACTION_disconnect, Parcel.obtain());
            }

            @Override
            public void tokenChanged(String id, String token) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeString(id);
                data.writeString(token);
                call(TRANSACTION_tokenChanged, data);
            }

            /** data 在写入参数前已写好接口描述 */
            private void call(int code, Parcel args) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.appendFrom(args, 0, args.dataSize());
                    // Flags 0 makes a blocking call that waits for the reply.
                    remote.transact(code, data, reply, 0);
                    // Rethrows on this side an exception that the receiving side wrote into the
                    // reply.
                    reply.readException();
                } finally {
                    // All three parcels, including the argument parcel each caller obtained, go
                    // back to the pool even when transact throws.
                    args.recycle();
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
