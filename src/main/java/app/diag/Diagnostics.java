/*
 * Queues diagnostic events onto one background thread as LogEventTask objects. logEvent sends a
 * fixed detail, submit takes a Supplier that the worker evaluates later, and logRateLimited
 * throttles by event name before calling logEvent. Events rejected by a full queue or a full
 * rate-limit table are counted in droppedCount, which the next task to run reports and resets.
 */
package app.diag;

import android.app.ApplicationExitInfo;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

public abstract class Diagnostics {
    /**
     * Events lost since the last report; LogEventTask swaps it to zero and adds it back when a
     * send fails.
     */
    public static final AtomicLong droppedCount = new AtomicLong();
    public static final AtomicLong sequence = new AtomicLong();
    public static final AtomicBoolean started = new AtomicBoolean();
    public static final HashMap<String, RateLimitEntry> rateLimits = new HashMap<>();
    /**
     * Hex of nanoTime taken once at class load and sent with every event, so lines from one
     * process run can be grouped.
     */
    public static final String runId = Long.toHexString(System.nanoTime());
    /**
     * One worker with a 32-slot bounded queue; when the queue is full the default rejection policy
     * throws RejectedExecutionException, which submit catches and counts as dropped.
     */
    public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue(32), new DiagThreadFactory());

    /**
     * Maps an ApplicationExitInfo reason code to a lowercase label; any code not listed gives
     * "unknown".
     */
    public static String reasonName(int reason) {
        switch (reason) {
            case ApplicationExitInfo.REASON_EXIT_SELF:
                return "exit_self";
            case ApplicationExitInfo.REASON_SIGNALED:
                return "signaled";
            case ApplicationExitInfo.REASON_LOW_MEMORY:
                return "low_memory";
            case ApplicationExitInfo.REASON_CRASH:
                return "crash";
            case ApplicationExitInfo.REASON_CRASH_NATIVE:
                return "crash_native";
            case ApplicationExitInfo.REASON_ANR:
                return "anr";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
                return "initialization_failure";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE:
                return "permission_change";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                return "excessive_resource_usage";
            case ApplicationExitInfo.REASON_USER_REQUESTED:
                return "user_requested";
            case ApplicationExitInfo.REASON_USER_STOPPED:
                return "user_stopped";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED:
                return "dependency_died";
            case ApplicationExitInfo.REASON_OTHER:
                return "other";
            case ApplicationExitInfo.REASON_FREEZER:
                return "freezer";
            case ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE:
                return "package_state_change";
            case ApplicationExitInfo.REASON_PACKAGE_UPDATED:
                return "package_updated";
            default:
                return "unknown";
        }
    }

    public static void logEvent(String event, String detail) {
        submit(event, new ConstantSupplier(detail));
    }

    public static void submit(String event, Supplier supplier) {
        // Clocks and sequence are read on the caller's thread so time spent in the queue does not
        // shift them; the supplier runs only later, on the worker.
        long currentTimeMillis = System.currentTimeMillis();
        long elapsedRealtime = SystemClock.elapsedRealtime();
        long uptimeMillis = SystemClock.uptimeMillis();
        long seq = sequence.incrementAndGet();
        try {
            executor.execute(new LogEventTask(event, currentTimeMillis, elapsedRealtime, uptimeMillis, seq, supplier));
        } catch (RuntimeException e) {
            droppedCount.incrementAndGet();
        }
    }

    // Logs at most one event per key per second; the number of suppressed events is reported with the next one.
    public static boolean logRateLimited(String event, String detail) {
        long suppressed;
        long elapsedRealtime = SystemClock.elapsedRealtime();
        synchronized (rateLimits) {
            RateLimitEntry entry = rateLimits.get(event);
            if (entry == null) {
                // Entries are never removed, so once 64 distinct event names exist, any new name
                // is dropped and counted.
                if (rateLimits.size() >= 64) {
                    droppedCount.incrementAndGet();
                    return false;
                }
                RateLimitEntry newEntry = new RateLimitEntry();
                newEntry.lastLoggedMs = elapsedRealtime;
                rateLimits.put(event, newEntry);
                suppressed = 0;
            } else if (elapsedRealtime - entry.lastLoggedMs < 1000) {
                entry.suppressedCount++;
                return false;
            } else {
                entry.lastLoggedMs = elapsedRealtime;
                suppressed = entry.suppressedCount;
                entry.suppressedCount = 0L;
            }
        }
        logEvent(event, "suppressed=" + suppressed + " " + detail);
        return true;
    }
}
