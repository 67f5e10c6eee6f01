/*
 * Stand-in for the app's native core, which can't be had here. This is the core's observer
 * interface, as the app implements it; the stand-in Dpncore calls it at each tunnel start
 * ("round_start"). No STUN is run, so no other reason is ever reported.
 */
package dpncore;

/** Receives the core's startup STUN events. */
public interface AndroidStartupSTUNObserver {
    /** Tells the core whether the observer wants extra detail. */
    boolean isEnabled();

    void observeStartupSTUN(long stunRun, String reason, long stunEventAtMs);
}
