/*
 * Receives startup STUN events from dpncore and logs a network snapshot for three reasons only.
 * With no monitor it logs a fixed line of unknown fields at once. Otherwise it takes a permit and
 * posts a MonitorLogTask to the monitor's handler, and the event counts as dropped when no permit
 * is free or the post fails. isEnabled always returns false.
 */
package app.diag;

import android.os.Build;

import dpncore.AndroidStartupSTUNObserver;

import org.apache.cordova.dpncore.vpn.VpnTunnelService;

import app.startup.StartupListener;
import app.task.MonitorLogTask;

public final class StartupStunObserver implements AndroidStartupSTUNObserver, StartupListener {
    @Override
    public boolean isEnabled() { return false; }

    @Override
    public void observeStartupSTUN(long stunRun, String reason, long stunEventAtMs) {
        // Events with any other reason are ignored without logging or counting.
        if ("round_start".equals(reason)
                || "round_failed".equals(reason)
                || "first_udp_write_error".equals(reason)) {
            final PhysicalNetworkMonitor monitor = PhysicalNetworkMonitor.instance;
            final String event = "stunRun=" + stunRun + " reason=" + reason
                    + " stunEventAtMs=" + stunEventAtMs + " androidApi=" + Build.VERSION.SDK_INT;
            if (monitor == null) {
                // This line is built from fixed "unknown" values, plus the live tunnelActive flag.
                Diagnostics.logEvent("startup_stun_network",
                        event + " defaultVisibility=monitor_unavailable" + PhysicalNetworkMonitor.describeUnknown("default")
                        + " physicalVisibility=monitor_unavailable physicalSelectedAtMs=unknown"
                        + PhysicalNetworkMonitor.describeUnknown("physical")
                        + " restrictBackground=unknown dpnTunActive=" + VpnTunnelService.tunnelActive
                        + " dpnVpnService=unknown dpnAlwaysOn=unknown dpnLockdown=unknown dpnVpnModeReason=monitor_unavailable");
                return;
            }
            // Without a free permit the event is counted as dropped.
            if (!monitor.lookupPermits.tryAcquire()) {
                Diagnostics.droppedCount.incrementAndGet();
                return;
            }
            boolean posted = false;
            try {
                posted = monitor.handler.post(new MonitorLogTask(monitor, 5, event));
            } catch (final RuntimeException ignored) {
                // A failed post is counted as dropped below.
            } finally {
                // The permit is given back only when nothing was posted; after a successful post
                // it stays taken.
                if (!posted) {
                    monitor.lookupPermits.release();
                    Diagnostics.droppedCount.incrementAndGet();
                }
            }
        }
    }
}
