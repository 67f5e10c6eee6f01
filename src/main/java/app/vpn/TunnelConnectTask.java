package app.vpn;

import android.os.SystemClock;

import dpncore.Dpncore;

import org.apache.cordova.dpncore.vpn.VpnTunnelService;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the core to reconnect the tunnel for one snapshot of the network state, then reports the
 * outcome to the service with that snapshot.
 */
public final class TunnelConnectTask implements Runnable {
    public final VpnTunnelService service;
    public final long id;
    public final long generation;
    public final long owner;
    public final long version;
    public final String reason;
    /** Elapsed-realtime instant the reconnect was scheduled at. */
    public final long scheduledAtMs;
    public final long waitMs;

    public TunnelConnectTask(VpnTunnelService service, long id, long generation, long owner,
            long version, String reason, long scheduledAtMs, long waitMs) {
        this.service = service;
        this.id = id;
        this.generation = generation;
        this.owner = owner;
        this.version = version;
        this.reason = reason;
        this.scheduledAtMs = scheduledAtMs;
        this.waitMs = waitMs;
    }

    @Override
    public void run() {
        boolean failed = true;
        String detail = "error=exception";
        try {
            JSONObject input = new JSONObject().put("reason", reason);
            JSONObject answer = new JSONObject(
                    Dpncore.backendAction("ReconnectTunnel", input.toString()));
            failed = answer.optBoolean("error", true);
            detail = failed ? "error=" + answer.optString("message", "unknown") : "error=none";
        } catch (JSONException e) {
            detail = "error=bad_answer";
        } finally {
            // Always reported, so the in-flight flag is cleared on every exit.
            VpnTunnelService.logEvent("network", failed ? "failed" : "reconnected", id,
                    "generation=" + generation + " owner=" + owner + " version=" + version
                            + " reason=" + reason + " " + detail + " waitMs=" + waitMs
                            + " sinceScheduledMs=" + (SystemClock.elapsedRealtime() - scheduledAtMs));
            service.e(owner, generation, version, failed);
        }
    }
}
