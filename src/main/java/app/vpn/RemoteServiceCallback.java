/*
 * Each call is a synchronous binder transaction carrying only the interface token and no
 * arguments.
 */
package app.vpn;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * ServiceCallback over a binder of another process: start and stop are sent as codes 3 and 2.
 */
public final class RemoteServiceCallback implements ServiceCallback {
    public IBinder binder;

    @Override
    public IBinder asBinder() {
        return binder;
    }

    @Override
    public void start() throws RemoteException {
        call(3);
    }

    @Override
    public void stop() throws RemoteException {
        call(2);
    }

    private void call(int code) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The remote stub expects this interface token first in the parcel.
            data.writeInterfaceToken("org.apache.cordova.dpncore.vpn.IVpnTunnelService");
            binder.transact(code, data, reply, 0);
            // Rethrows locally any exception the remote side wrote into the reply.
            reply.readException();
        } finally {
            // Both parcels are recycled on every exit, including a failed transaction.
            reply.recycle();
            data.recycle();
        }
    }
}
