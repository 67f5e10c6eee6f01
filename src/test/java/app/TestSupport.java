package app;

import app.diag.Diagnostics;
import app.diag.LocalStorage;
import app.diag.PhysicalNetworkMonitor;
import app.diag.PowerMonitor;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.dpncore.DPNCore;
import org.apache.cordova.dpncore.vpn.VpnTunnelService;
import org.robolectric.shadows.ShadowLog;

/**
 * Puts the app's process-wide state back as a fresh process has it (Robolectric keeps static
 * fields between tests), and reads what the diagnostics sent to the core.
 */
public final class TestSupport {
    public static void freshProcess() {
        DPNCore.processStartLogged = false;
        LocalStorage.blocked = false;
        LocalStorage.errorCode = null;
        PhysicalNetworkMonitor monitor = PhysicalNetworkMonitor.instance;
        if (monitor != null) monitor.handler.getLooper().quitSafely();
        PhysicalNetworkMonitor.instance = null;
        PhysicalNetworkMonitor.startupStunRegistered = false;
        PowerMonitor.registered = false;
        PowerMonitor.appContext = null;
        VpnTunnelService.tunnelActive = false;
        VpnTunnelService.B = null;
        VpnTunnelService.stopRequested.set(false);
        synchronized (Diagnostics.rateLimits) {
            Diagnostics.rateLimits.clear();
        }
        Diagnostics.droppedCount.set(0);
    }

    /** Waits for the queued diagnostics, then returns the lines the core logged for them. */
    public static List<String> coreLog() throws Exception {
        Diagnostics.executor.submit(() -> { }).get();
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if ("ANDROID_DIAG".equals(item.tag)) lines.add(item.msg);
        }
        return lines;
    }
}
