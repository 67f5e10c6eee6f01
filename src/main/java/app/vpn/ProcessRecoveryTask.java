/*
 * Runnable that performs process-death recovery for one session. It checks stopRequested and
 * shouldRecover before initializing the backend, and checks them again before starting the tunnel,
 * so a stop that arrives in between skips the remaining work. On every path the finally block
 * clears recoveryRunning and logs one outcome event. That event records the reason, the last phase
 * reached, any exception name and the execution timing.
 */
package app.vpn;

import android.os.SystemClock;
import android.util.Log;

import org.apache.cordova.dpncore.vpn.VpnTunnelService;

public final class ProcessRecoveryTask implements Runnable {
    public final VpnTunnelService service;
    public final long sessionId;
    public final String reason;
    /**
     * Timestamps taken when the task was queued; run logs them under the "queue" label.
     */
    public final long queuedElapsedAt;
    public final long queuedUptimeAt;

    public ProcessRecoveryTask(VpnTunnelService service, long sessionId, String reason, long queuedElapsedAt, long queuedUptimeAt) {
        this.service = service;
        this.sessionId = sessionId;
        this.reason = reason;
        this.queuedElapsedAt = queuedElapsedAt;
        this.queuedUptimeAt = queuedUptimeAt;
    }

    @Override
    public final void run() {
        // The defaults describe a failure from an unexpected exception. Each exit path overwrites
        // the values it determines before the finally block logs them.
        String outcome = "failed";
        String reasonKey = "unexpected_exception";
        String phaseKey = "before_backend_init";
        String exceptionName = "none";
        long startElapsedAt = SystemClock.elapsedRealtime();
        long startUptimeAt = SystemClock.uptimeMillis();
        VpnTunnelService.logEvent("process", "started", sessionId,
                "reason=" + this.reason + " "
                        + VpnTunnelService.formatTiming(this.queuedElapsedAt,
                        "queue", this.queuedUptimeAt));
        try {
            if (!VpnTunnelService.stopRequested.get() && service.shouldRecover()) {
                Log.i("DPNCore", "Process-death recovery started, reason=".concat(this.reason));
                phaseKey = "backend_init";
                // A failed backend init is reported through onRecoveryFailed and logged with
                // outcome "failed" and phase "backend_init".
                if (!service.initBackend(sessionId)) {
                    reasonKey = "backend_init_failed";
                    Log.e("DPNCore", "Process-death recovery failed during backend init");
                    service.onRecoveryFailed();
                    return;
                }
                // Checked again because a stop may have been requested, or recovery no longer
                // wanted, while initBackend was running.
                if (!VpnTunnelService.stopRequested.get() && service.shouldRecover()) {
                    phaseKey = "tunnel_start";
                    service.startTunnel();
                    outcome = "completed";
                    reasonKey = "start_tunnel_returned";
                    Log.i("DPNCore",
                            "Process-death recovery completed, tunnelActive="
                                    + VpnTunnelService.tunnelActive);
                    return;
                }
                reasonKey = "cancelled_before_tunnel_start";
                outcome = "skipped";
                Log.i("DPNCore",
                        "Process-death recovery cancelled before tunnel start");
                return;
            }
            reasonKey = "cancelled_before_backend_init";
            outcome = "skipped";
            Log.i("DPNCore",
                    "Process-death recovery cancelled before backend init");
        } catch (RuntimeException exception) {
            reasonKey = "exception";
            exceptionName = exception.getClass().getSimpleName();
            // The exception is rethrown after its class name is captured. The finally block still
            // logs outcome "failed", with the phase at which it was thrown.
            throw exception;
        } finally {
            // Runs on every exit, including exceptions, so the flag never stays set after this run
            // ends.
            service.recoveryRunning.set(false);
            VpnTunnelService.logEvent("process", outcome, sessionId,
                    "reason=" + reasonKey
                            + " phase=" + phaseKey
                            + " exception=" + exceptionName
                            + " " + VpnTunnelService.formatTiming(
                            startElapsedAt, "execution", startUptimeAt));
        }
    }
}
