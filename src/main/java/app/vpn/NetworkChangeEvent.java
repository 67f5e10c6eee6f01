/*
 * Applies a network change report to a VpnTunnelService, under its state lock, on behalf of one
 * owner id. A report from an owner that is no longer active is logged and dropped, and the method
 * returns false. Otherwise the generation and availability are recorded. An available
 * initial_baseline report that arrives before any change has been observed only sets the baseline.
 * Any other report bumps the network version, resets the retry count, and then either cancels
 * pending work or calls onNetworkAvailable.
 */
package app.vpn;

import org.apache.cordova.dpncore.vpn.VpnTunnelService;

public final class NetworkChangeEvent {
    public final VpnTunnelService service;
    public final long ownerId;

    public NetworkChangeEvent(VpnTunnelService service, long ownerId) {
        this.service = service;
        this.ownerId = ownerId;
    }

    public final boolean onNetworkChanged(
            long generation, boolean pathChanged, boolean available, boolean dnsChanged,
            String reason) {
        // Holding stateLock makes the owner check and all field updates atomic with respect to
        // other code that synchronizes on the same lock.
        synchronized (service.stateLock) {
            if (!VpnTunnelService.isOwnerActive(ownerId)) {
                VpnTunnelService.logEvent("network", "stale_dropped", 0L,
                        "generation=" + generation
                                + " owner=" + ownerId
                                + " reason=owner_stopped");
                return false;
            }
            service.networkGeneration = generation;
            service.networkAvailable = available;
            // Only the first available baseline is treated as a baseline. Once networkObserved is
            // true, a later initial_baseline report counts as a real change.
            if ("initial_baseline".equals(reason) && available && !service.networkObserved) {
                VpnTunnelService.logEvent("network", "baseline", 0L,
                        "generation=" + generation + " owner=" + ownerId
                                + " reason=initial_baseline");
                return true;
            }
            service.networkVersion++;
            // The retry count starts again from zero for each observed change.
            service.retryCount = 0;
            service.networkObserved = true;
            service.networkChangeReason = reason;
            VpnTunnelService.logEvent("network", "observed", 0L,
                    "generation=" + generation
                            + " owner=" + ownerId
                            + " version=" + service.networkVersion
                            + " available=" + available
                            + " pathChanged=" + pathChanged
                            + " dnsOnly=" + dnsChanged
                            + " reason=" + reason);
            // When the network is lost, all pending handler work is cancelled and scheduledId is
            // cleared. Nothing restarts until an available report arrives.
            if (!available) {
                service.handler.removeCallbacksAndMessages(null);
                service.scheduledId.set(0L);
                VpnTunnelService.logEvent("network", "waiting_network", 0L,
                        "generation=" + generation + " owner=" + ownerId
                                + " reason=no_current_physical_path coreAction=none");
            } else {
                service.onNetworkAvailable();
            }
            // Returns true for every report from an active owner, whether or not it started any
            // work.
            return true;
        }
    }
}
