/*
 * Tracks the bound VPN tunnel service for a DPNCore instance. On connect, it turns the binder into
 * a ServiceCallback, stores it in core.g, and calls core.I with a connected reason. On disconnect,
 * it clears core.g and calls core.I with a disconnected reason.
 */
package app.diag;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;

import org.apache.cordova.dpncore.DPNCore;

import compat.CompatUtils;
import app.vpn.RemoteServiceCallback;
import app.vpn.ServiceCallback;

public final class VpnServiceConnection implements ServiceConnection {
            public final DPNCore core;

                public VpnServiceConnection(final DPNCore core) {
                this.core = core;
            }

        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
                final ServiceCallback callback;
                if (binder == null) {
                    callback = null;
                } else {
                    // queryLocalInterface returns an object only when the binder lives in this
                    // process and registered this descriptor; otherwise a RemoteServiceCallback
                    // wrapping the binder is used.
                    final IInterface localInterface =
                            binder.queryLocalInterface(
                                    "org.apache.cordova.dpncore.vpn.IVpnTunnelService"
                            );
                    if (localInterface instanceof ServiceCallback)
                        callback = (ServiceCallback) localInterface;
                    else {
                        final RemoteServiceCallback proxy =
                                new RemoteServiceCallback();
                        proxy.binder = binder;
                        callback = proxy;
                    }
                }
                // A null binder stores null, which is the same state as after a disconnect, yet
                // the connection is still logged and reported as connected.
                core.g = callback;
                CompatUtils.log("DPNCore", "VPN service connected");
                core.I("activity_service_connected");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                CompatUtils.log("DPNCore", "VPN service disconnected");
                core.g = null;
                core.I("activity_service_disconnected");
            }
        }
