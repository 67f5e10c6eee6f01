/*
 * Checks Diagnostics.logRateLimited and the dropped-event count by reading what reached the core
 * through TestSupport.coreLog. Each test starts from freshProcess, so rate limits and counters
 * left by other tests do not carry over.
 */
package app.diag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.TestSupport;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
    @Before
    public void setUp() {
        TestSupport.freshProcess();
    }

    @Test
    public void limitsEachEventToOnePerSecondAndReportsWhatItSuppressed() throws Exception {
        // The first event of a key is logged at once, and a second one within the same second is
        // refused and counted for the next logged one.
        assertTrue(Diagnostics.logRateLimited("screen_on", "a"));
        assertFalse(Diagnostics.logRateLimited("screen_on", "b"));
        // Another key has its own window.
        assertTrue(Diagnostics.logRateLimited("screen_off", "c"));
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        assertTrue(Diagnostics.logRateLimited("screen_on", "d"));
        List<String> log = TestSupport.coreLog();
        assertEquals(3, log.size());
        assertTrue(log.get(0), log.get(0).startsWith("event=screen_on ") && log.get(0).endsWith(" suppressed=0 a"));
        // Three lines were logged (a, c and d), so index 2 is d, which reports the one suppressed
        // call, b.
        assertTrue(log.get(2), log.get(2).endsWith(" suppressed=1 d"));
    }

    @Test
    public void countsDroppedEventsAndReportsThemOnce() throws Exception {
        for (int i = 0; i < 64; i++) Diagnostics.rateLimits.put("key" + i, new RateLimitEntry());
        // A 65th key is dropped and counted.
        assertFalse(Diagnostics.logRateLimited("one_too_many", ""));
        Diagnostics.logEvent("next", "x");
        Diagnostics.logEvent("after", "y");
        List<String> log = TestSupport.coreLog();
        // The next logged event carries the one drop and resets the count, so the event after it
        // reports zero.
        assertTrue(log.get(0), log.get(0).contains(" dropped=1 x"));
        assertTrue(log.get(1), log.get(1).contains(" dropped=0 y"));
    }
}
