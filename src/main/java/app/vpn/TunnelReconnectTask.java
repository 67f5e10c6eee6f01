/*
 * Turns a scheduled reconnect into a single connect attempt, but only if it is still wanted. Under
 * the service's state lock it claims its schedule id, checks that the owner is active, that the
 * network is available and that no attempt is already running. It also copies the network
 * generation, version and change reason at that moment. It then hands a TunnelConnectTask carrying
 * that copy to the service's executor. If the executor refuses the task, it passes the same copy
 * to service.e.
 */
package app.vpn;

import java.util.concurrent.RejectedExecutionException;

import org.apache.cordova.dpncore.vpn.VpnTunnelService;

public final class TunnelReconnectTask implements Runnable {

	public final VpnTunnelService service;
	public final long id;
	public final long scheduledAtMs;
	public final long waitMs;

	public TunnelReconnectTask(final VpnTunnelService service, final long id, final long scheduledAtMs, final long waitMs) {
		this.service = service;
		this.id = id;
		this.scheduledAtMs = scheduledAtMs;
		this.waitMs = waitMs;
	}

	@Override
	public void run() {
		final long owner;
		final long networkGeneration;
		final long networkVersion;
		final String reason;
		synchronized (service.stateLock) {
			// Swapping the id to 0 both claims and clears the schedule. If a newer schedule has
			// replaced the id, this task does nothing.
			if (!service.scheduledId.compareAndSet(id, 0L)) {
				VpnTunnelService.logEvent("network", "stale_dropped", id, "reason=schedule_replaced");
				return;
			}
			// These values are read while the lock is held, so the connect task gets one
			// consistent view even if the network changes afterwards.
			owner = VpnTunnelService.C.get();
			networkGeneration = service.networkGeneration;
			networkVersion = service.networkVersion;
			reason = service.networkChangeReason;
			if (!VpnTunnelService.isOwnerActive(owner) || !service.networkAvailable) {
				VpnTunnelService.logEvent("network", "stale_dropped", id,
					"generation=" + networkGeneration + " owner=" + owner
					+ " reason=owner_or_path_unavailable");
				return;
			}
			// The flag t marks an attempt in flight. Only one task can flip it from false to true,
			// and any other task is deferred.
			if (!service.t.compareAndSet(false, true)) {
				VpnTunnelService.logEvent("network", "deferred", id,
					"generation=" + networkGeneration + " owner=" + owner
					+ " reason=already_in_flight");
				return;
			}
			if (!service.networkObserved) {
				// No attempt starts here, so the flag is cleared again. Otherwise every later
				// reconnect would be deferred as already in flight.
				service.t.set(false);
				return;
			}
		}
		// The task is handed to the executor after the lock is released, so the lock is not held
		// while it is submitted.
		try {
			service.r.execute(new TunnelConnectTask(service, id, networkGeneration, owner,
				networkVersion, reason, scheduledAtMs, waitMs));
		} catch (final RejectedExecutionException ignored) {
			VpnTunnelService.logEvent("network", "failed", id,
				"generation=" + networkGeneration + " owner=" + owner
				+ " reason=executor_rejected");
			service.e(owner, networkGeneration, networkVersion, true);
		}
	}

}
