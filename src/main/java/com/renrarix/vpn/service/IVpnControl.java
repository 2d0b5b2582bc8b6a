/*
 * Defines a binder interface with two calls and a Stub that services extend. Its onTransact
 * answers the descriptor query. For the two call codes it checks the caller's interface token,
 * runs stop or start, and writes an empty success reply. Any other code goes to Binder's default
 * handling.
 */
package com.renrarix.vpn.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** The older service's binder interface: transaction 1 stops the VPN, 2 starts it. */
public interface IVpnControl extends IInterface {
	String DESCRIPTOR = "com.renrarix.vpn.service.IVpnControl";

	void stop() throws RemoteException;

	void start() throws RemoteException;

	abstract class Stub extends Binder implements IVpnControl {
		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				case INTERFACE_TRANSACTION:
					reply.writeString(DESCRIPTOR);
					return true;
				case FIRST_CALL_TRANSACTION:
					// enforceInterface rejects a parcel written for another interface before stop
					// runs.
					data.enforceInterface(DESCRIPTOR);
					stop();
					reply.writeNoException();
					return true;
				case FIRST_CALL_TRANSACTION + 1:
					data.enforceInterface(DESCRIPTOR);
					start();
					reply.writeNoException();
					return true;
			}
			return super.onTransact(code, data, reply, flags);
		}
	}
}
