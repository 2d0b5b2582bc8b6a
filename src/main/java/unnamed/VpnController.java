/*
 * Talks to the service's binder by hand: the static connection stores a controller for each new
 * binding, and stop and start each send an empty transaction with the interface token and wait for
 * the reply.
 */
package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.renrarix.vpn.service.IVpnControl;

/**
 * Client of the older service's IVpnControl binder (1 stop, 2 start). instance is set while the
 * service is bound through connection, and cleared when the binding drops.
 */
public final class VpnController implements IVpnControl {
    public static volatile VpnController instance;

    public static final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            instance = new VpnController(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            instance = null;
        }
    };

    public final IBinder remote;

    public VpnController(IBinder remote) {
        this.remote = remote;
    }

    public static boolean isActive() {
        VpnController controller = instance;
        // Checks the binder too, because the process behind it can die before
        // onServiceDisconnected clears instance.
        return controller != null && controller.remote.isBinderAlive();
    }

    @Override
    public void stop() throws RemoteException {
        call(1);
    }

    @Override
    public void start() throws RemoteException {
        call(2);
    }

    private void call(int code) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            // Flags 0 makes the call synchronous, and readException rethrows an exception the
            // service reported in the reply.
            remote.transact(code, data, reply, 0);
            reply.readException();
        } finally {
            // Both parcels are recycled whether the call succeeds or throws, returning them to the
            // Parcel pool.
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
