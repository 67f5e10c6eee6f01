/*
 * Binder interface exposing start and stop calls that can throw RemoteException.
 */
package app.vpn;

import android.os.IInterface;
import android.os.RemoteException;

public interface ServiceCallback extends IInterface {
    void start() throws RemoteException;

    void stop() throws RemoteException;
}
