package app.diag;

/**
 * Rate-limit state of one event key: when it was last logged and how many were suppressed since.
 */
public final class RateLimitEntry {
    public long lastLoggedMs;
    public long suppressedCount;
}
