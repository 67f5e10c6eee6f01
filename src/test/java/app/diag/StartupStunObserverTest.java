/*
 * Checks which startup STUN reports become startup_stun_network diagnostic lines. A round start
 * caused by a tunnel start is logged, a failed round with no monitor is logged, and a finished
 * round is not. stunLines drains the monitor's looper before reading the core log, so the work the
 * monitor posted has run.
 */
package app.diag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.TestSupport;

import dpncore.Dpncore;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartupStunObserverTest {
    @Before
    public void setUp() {
        TestSupport.freshProcess();
    }

    private static List<String> stunLines() throws Exception {
        PhysicalNetworkMonitor monitor = PhysicalNetworkMonitor.instance;
        // Idling the monitor's own looper runs the work it posted, so its log lines exist before
        // coreLog waits on the diagnostics executor.
        if (monitor != null) shadowOf(monitor.handler.getLooper()).idle();
        List<String> lines = TestSupport.coreLog();
        lines.removeIf(line -> !line.startsWith("event=startup_stun_network "));
        return lines;
    }

    @Test
    public void aStunRoundStartOfTheCoreLogsTheNetworkOnce() throws Exception {
        PhysicalNetworkMonitor.start(RuntimeEnvironment.getApplication());
        PhysicalNetworkMonitor monitor = PhysicalNetworkMonitor.instance;
        // The core reports each tunnel start's STUN round to the observer the monitor registered.
        Dpncore.backendAction("StartTunnel", "{\"fd\":3}");
        Dpncore.backendAction("StopTunnel", "{}");
        List<String> lines = stunLines();
        assertEquals(1, lines.size());
        assertTrue(lines.get(0), lines.get(0).contains(" reason=round_start stunEventAtMs="));
        assertTrue(lines.get(0), lines.get(0).contains(" physicalVisibility="));
        // All eight lookup permits are available again, so no lookup still holds one once the
        // lines have been read.
        assertEquals(8, monitor.lookupPermits.availablePermits());
    }

    @Test
    public void otherReasonsLogNothingAndNoMonitorLogsUnknownFields() throws Exception {
        StartupStunObserver observer = new StartupStunObserver();
        // round_done gives no line. round_failed logs one, and because no monitor was started, its
        // default visibility field reads monitor_unavailable.
        observer.observeStartupSTUN(1, "round_done", 5);
        assertTrue(stunLines().isEmpty());
        observer.observeStartupSTUN(2, "round_failed", 5);
        List<String> lines = stunLines();
        assertEquals(1, lines.size());
        assertTrue(lines.get(0), lines.get(0).contains(" defaultVisibility=monitor_unavailable"));
    }
}
