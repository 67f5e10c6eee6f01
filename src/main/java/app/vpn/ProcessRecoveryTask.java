package app.vpn;

import android.os.SystemClock;
import android.util.Log;

import org.apache.cordova.dpncore.vpn.VpnTunnelService;

/**
 * Restores the tunnel for one session after process death, logging the outcome once on every exit
 * path.
 */
public final class ProcessRecoveryTask implements Runnable {
    public final VpnTunnelService service;
    public final long sessionId;
    public final String reason;
    public final long queueStamp;
    public final long queueDelay;

    public ProcessRecoveryTask(VpnTunnelService service, long sessionId, String reason, long queueDelay, long activationInstant) {
        this.service = service;
        this.sessionId = sessionId;
        this.reason = reason;
        // The fourth argument is stored as queueStamp and the fifth as queueDelay. formatTiming
        // receives them in that order.
        this.queueStamp = queueDelay;
        this.queueDelay = activationInstant;
    }

    @Override
    public final void run() {
        // These defaults remain only if an Error escapes, which is then logged as failed with
        // unexpected_exception.
        String outcome = "failed";
        String reasonKey = "unexpected_exception";
        // phaseKey is updated before each step, so the log names the step in progress.
        String phaseKey = "before_backend_init";
        String exceptionName = "none";
        // Both clocks are read before any work, so the final log covers the whole run.
        long startUptimeMillis = SystemClock.elapsedRealtime();
        long executionUptimeMillis = SystemClock.uptimeMillis();
        VpnTunnelService.logEvent("process", "started", sessionId,
                "reason=" + this.reason + " "
                        + VpnTunnelService.formatTiming(this.queueStamp,
                        "queue", this.queueDelay));
        try {
            // The stop flag and shouldRecover are checked before backend init and again before
            // tunnel start, because either can change during init.
            if (!VpnTunnelService.stopRequested.get() && service.shouldRecover()) {
                Log.i("DPNCore", "Process-death recovery started, reason=".concat(this.reason));
                phaseKey = "backend_init";
                // On init failure this returns with outcome still "failed", after onRecoveryFailed
                // runs.
                if (!service.initBackend(sessionId)) {
                    reasonKey = "backend_init_failed";
                    Log.e("DPNCore", "Process-death recovery failed during backend init");
                    service.onRecoveryFailed();
                    return;
                }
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
            // RuntimeExceptions are recorded for the log and rethrown unchanged.
            reasonKey = "exception";
            exceptionName = exception.getClass().getSimpleName();
            throw exception;
        } finally {
            // Cleared on every exit path, so the flag never stays set after this task ends.
            service.recoveryRunning.set(false);
            VpnTunnelService.logEvent("process", outcome, sessionId,
                    "reason=" + reasonKey
                            + " phase=" + phaseKey
                            + " exception=" + exceptionName
                            + " " + VpnTunnelService.formatTiming(
                            startUptimeMillis, "execution", executionUptimeMillis));
        }
    }
}
