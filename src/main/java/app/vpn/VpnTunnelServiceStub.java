/*
 * A Binder endpoint that lets other callers drive the tunnel service through transaction codes 1
 * to 3. Code 1 calls service.A, code 2 calls stop (service.E) and code 3 calls start (service.u).
 * Each one writes an empty no-exception reply. Interface queries get the descriptor string, and
 * codes it does not know go to Binder's default handling.
 */
package app.vpn;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.apache.cordova.dpncore.vpn.VpnTunnelService;

public final class VpnTunnelServiceStub extends Binder implements ServiceCallback {

	public static final int version = 0;

	public final VpnTunnelService service;

	public VpnTunnelServiceStub(final VpnTunnelService service) {
		this.service = service;
		// Registering this object under the descriptor means queryLocalInterface in the same
		// process returns it directly, with no parceling.
		attachInterface(this, "org.apache.cordova.dpncore.vpn.IVpnTunnelService");
	}

	@Override
	public IBinder asBinder() {
		return this;
	}

	@Override
	public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags)
			throws RemoteException {
		// For user call codes, the caller's interface token must match, or enforceInterface throws
		// a SecurityException before any switch case runs.
		if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION)
			data.enforceInterface("org.apache.cordova.dpncore.vpn.IVpnTunnelService");
		switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString("org.apache.cordova.dpncore.vpn.IVpnTunnelService");
				return true;
			}
			case 1: {
				this.service.A();
				reply.writeNoException();
				return true;
			}
			case 2: {
				this.stop();
				reply.writeNoException();
				return true;
			}
			case 3: {
				this.start();
				reply.writeNoException();
				return true;
			}
			default: return super.onTransact(code, data, reply, flags);
		}
	}

	@Override
	public void start() {
		this.service.u();
	}

	@Override
	public void stop() {
		this.service.E();
	}

}
