/*
 * Runs on the diagnostics worker to format one event, evaluate its detail supplier, and send the
 * text as JSON with module ANDROID_DIAG through Dpncore.backendAction with the LogMessage action.
 */
package app.diag;

import dpncore.Dpncore;

import java.util.function.Supplier;

import org.json.JSONObject;

public final class LogEventTask implements Runnable {
    public final String event;
    public final long observedAtMs;
    public final long elapsedMs;
    public final long uptimeMs;
    public final long sequence;
    public final Supplier detail;

    public LogEventTask(String event, long observedAtMs, long elapsedMs, long uptimeMs, long sequence, Supplier detail) {
        this.event = event;
        this.observedAtMs = observedAtMs;
        this.elapsedMs = elapsedMs;
        this.uptimeMs = uptimeMs;
        this.sequence = sequence;
        this.detail = detail;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Taking and zeroing the shared count means each loss is reported once, by the message
        // that carries it.
        long dropped = Diagnostics.droppedCount.getAndSet(0L);
        try {
            String message = "event=" + event + " observedAtMs=" + observedAtMs + " elapsedMs=" + elapsedMs + " uptimeMs=" + uptimeMs + " run=" + Diagnostics.runId + " seq=" + sequence + " dropped=" + dropped + " " + detail.get();
            JSONObject json = new JSONObject();
            json.put("module", "ANDROID_DIAG");
            json.put("message", message);
            // On failure, put the taken drop count back and count this event as dropped too
            if (new JSONObject(Dpncore.backendAction("LogMessage", json.toString())).optBoolean("error", true)) {
                Diagnostics.droppedCount.addAndGet(dropped + 1);
            }
        } catch (Exception e) {
            // Also covers JSON errors and exceptions thrown by the detail supplier.
            Diagnostics.droppedCount.addAndGet(dropped + 1);
        }
    }
}
