/*
 * Defines the Binder contract for driving a local VPN service from another process. Stub is the
 * service-side base class: onTransact checks the interface token, routes each transaction code to
 * the matching abstract method and writes the result into the reply. Proxy is the client side:
 * each method writes the token and any argument into a pooled Parcel, sends it to remote with the
 * same code, rethrows a reported remote exception and reads the result. The numeric codes are the
 * only link between the two sides. They do not follow declaration order, so changing one on either
 * side breaks the pairing.
 */
package com.talreria.open.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ILocalVPNService extends IInterface {
    void startVpn() throws RemoteException;

    void stopVpn() throws RemoteException;

    void releaseQuota() throws RemoteException;

    String getCountDownStatus() throws RemoteException;

    String startVpnV2(String json) throws RemoteException;

    String stopVpnV2() throws RemoteException;

    int isCoreReady() throws RemoteException;

    void restartCore() throws RemoteException;

    /**
     * Subclasses in the service process implement the eight operations; the numbers in onTransact
     * are the wire codes that Proxy sends.
     */
    public static abstract class Stub extends Binder implements ILocalVPNService {
        /**
         * Passed as the flags of every transact; 0 does not set FLAG_ONEWAY, so each call blocks
         * until the service has written its reply.
         */
        public static final int defaultFlags = 0;

        /**
         * Proxy writes this string with writeInterfaceToken and each case checks it with
         * enforceInterface, so both sides must use the same value.
         */
        static final String DESCRIPTOR = "com.talreria.open.service.ILocalVPNService";

        @Override
        public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers interface-descriptor queries sent to the binder with the descriptor
                // string.
                case INTERFACE_TRANSACTION -> {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case 1 -> {
                    // enforceInterface throws a SecurityException when the caller's token does not
                    // match DESCRIPTOR, before startVpn runs.
                    data.enforceInterface(DESCRIPTOR);
                    startVpn();
                    // The no-exception header must precede any result, because Proxy calls
                    // readException before reading the value.
                    reply.writeNoException();
                    return true;
                }
                case 2 -> {
                    data.enforceInterface(DESCRIPTOR);
                    stopVpn();
                    reply.writeNoException();
                    return true;
                }
                case 3 -> {
                    data.enforceInterface(DESCRIPTOR);
                    // Code 3 maps to restartCore, although it is declared last in the interface.
                    restartCore();
                    reply.writeNoException();
                    return true;
                }
                case 4 -> {
                    data.enforceInterface(DESCRIPTOR);
                    // The argument is read in the same position Proxy.startVpnV2 wrote it, right
                    // after the token.
                    String json = data.readString();
                    String result = startVpnV2(json);
                    reply.writeNoException();
                    // The result is written after the status header and read by Proxy with
                    // readString.
                    reply.writeString(result);
                    return true;
                }
                case 5 -> {
                    data.enforceInterface(DESCRIPTOR);
                    String status = getCountDownStatus();
                    reply.writeNoException();
                    reply.writeString(status);
                    return true;
                }
                case 6 -> {
                    data.enforceInterface(DESCRIPTOR);
                    String state = stopVpnV2();
                    reply.writeNoException();
                    reply.writeString(state);
                    return true;
                }
                case 7 -> {
                    data.enforceInterface(DESCRIPTOR);
                    // releaseQuota is code 7, not 3; the wire codes do not follow the interface's
                    // declaration order.
                    releaseQuota();
                    reply.writeNoException();
                    return true;
                }
                case 8 -> {
                    data.enforceInterface(DESCRIPTOR);
                    int state = isCoreReady();
                    reply.writeNoException();
                    // The readiness value travels as an int, matching readInt in
                    // Proxy.isCoreReady.
                    reply.writeInt(state);
                    return true;
                }
            }
            // Codes not handled above fall through to Binder's own handling of built-in
            // transactions.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public final IBinder asBinder() {
            // In the service process the Stub is its own binder.
            return this;
        }

        public static final class Proxy implements ILocalVPNService {
            /**
             * Public and assigned by the caller; no constructor sets it, so it must hold the
             * service's binder before any method is called.
             */
            public IBinder remote;

            @Override
            public final void startVpn() throws RemoteException {
                // Parcels come from a shared pool and are recycled in finally, even when transact
                // or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(1, data, reply, defaultFlags);
                    // readException rethrows an exception that the service wrote into the reply
                    // instead of the no-exception header.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void stopVpn() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(2, data, reply, defaultFlags);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void releaseQuota() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Uses code 7 to match case 7 in onTransact.
                    remote.transact(7, data, reply, defaultFlags);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final String getCountDownStatus() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(5, data, reply, defaultFlags);
                    reply.readException();
                    // The string is read only after readException has confirmed there is no error
                    // header.
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final String startVpnV2(String json) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The JSON argument follows the token, in the order case 4 reads it back.
                    data.writeString(json);
                    remote.transact(4, data, reply, defaultFlags);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final String stopVpnV2() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(6, data, reply, defaultFlags);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final int isCoreReady() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(8, data, reply, defaultFlags);
                    reply.readException();
                    // The int is read after the status header, matching writeInt in case 8.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void restartCore() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // restartCore uses code 3, which case 3 in onTransact routes here.
                    remote.transact(3, data, reply, defaultFlags);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final IBinder asBinder() {
                // The proxy's binder is the remote object, not this instance.
                return remote;
            }
        }
    }
}
