/*
 * Robolectric tests that drive VpnTunnelService from the page's DPNCore actions, through the stub
 * held by the bound connection, and through a RemoteServiceCallback proxy over that stub's binder,
 * with ShadowVpnBuilder supplying an open descriptor. Every test starts from
 * TestSupport.freshProcess and one active Wi-Fi network. Network changes are made by replacing
 * that network's link properties and replaying onLinkPropertiesChanged on the monitor's handler
 * looper. Results are checked through the service's static and instance fields and by counting
 * core log lines. launch() must run before exec() or change(), since both use the monitor it
 * stores in m.
 */
package org.apache.cordova.dpncore.vpn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.IBinder;
import android.os.Looper;

import app.MainActivity;
import app.TestSupport;
import app.diag.PhysicalNetworkMonitor;
import app.diag.StartupStunObserver;
import app.diag.VpnServiceConnection;
import app.vpn.NetworkChangeEvent;
import app.vpn.RemoteServiceCallback;
import app.vpn.VpnTunnelServiceStub;

import dpncore.Dpncore;

import java.net.InetAddress;
import java.time.Duration;

import org.apache.cordova.dpncore.DPNCore;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

/** The VPN started and stopped from the page, its reconnects, recovery and diagnostics. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public class VpnTunnelServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
    /**
     * The shadow's active network, reused by every helper so that capabilities, link properties
     * and callbacks all refer to the same network.
     */
    private final Network net = cm.getActiveNetwork();
    private MainActivity activity;
    /**
     * Null until launch() or processDeathRecovery sets it; change(), exec() and run-time
     * assertions dereference it.
     */
    private PhysicalNetworkMonitor m;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshProcess();
        ShadowVpnService.setPrepareResult(null); // the user consented before
        // Wi-Fi with internet and NOT_VPN, so the monitor sees an ordinary physical network and
        // not the tunnel itself.
        shadowOf(cm).setNetworkCapabilities(net, new NetworkCapabilities.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build());
        // Prefix 8 is the baseline address; change(8) later returns to it, and the monitor reports
        // that as a change.
        link(8);
    }

    /** Gives the Wi-Fi a loopback address with this prefix (0: none). */
    private LinkProperties link(int prefix) throws Exception {
        // A new object on each call, so an address set by an earlier call never carries over into
        // the next report.
        LinkProperties lp = new LinkProperties();
        lp.setInterfaceName("wlan0");
        if (prefix > 0) lp.addLinkAddress(new LinkAddress(InetAddress.getLoopbackAddress(), prefix));
        shadowOf(cm).setLinkProperties(net, lp);
        return lp;
    }

    /** The system reports the new link properties to the monitor's callbacks. */
    private void change(int prefix) throws Exception {
        LinkProperties lp = link(prefix);
        // Callbacks are posted to the monitor's own handler rather than called here, so they run
        // on that looper as a system delivery would.
        for (ConnectivityManager.NetworkCallback c : shadowOf(cm).getNetworkCallbacks())
            m.handler.post(() -> c.onLinkPropertiesChanged(net, lp));
        // Draining the looper before returning lets callers assert right after change() without
        // waiting.
        shadowOf(m.handler.getLooper()).idle();
    }

    /** Starts the app, the system binding the service in-process as a device does. */
    private VpnTunnelService launch() {
        VpnTunnelService s = Robolectric.buildService(VpnTunnelService.class).create().get();
        // Any later bindService for this component is handed this service's own binder, so the
        // activity's connection reaches instance s.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VpnTunnelService.class),
                s.onBind(new Intent(app, VpnTunnelService.class)));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Delivers the pending connection to the activity before the monitor is read.
        shadowOf(Looper.getMainLooper()).idle();
        m = PhysicalNetworkMonitor.instance;
        shadowOf(m.handler.getLooper()).idle();
        return s;
    }

    /** The page's BACKENDACTION call; returns the answer queued for the page. */
    private String exec(String action) throws Exception {
        // The action travels as a one-element JSON array under callback id "cb".
        activity.appView.a.exec("DPNCore", "BACKENDACTION", "cb", "[\"" + action + "\"]");
        long end = System.currentTimeMillis() + 5000;
        String js;
        while ((js = activity.appView.a.queue.e(false)) == null && System.currentTimeMillis() < end) Thread.sleep(2);
        // Lets work that the action posted to the monitor's looper finish before the caller
        // asserts.
        shadowOf(m.handler.getLooper()).idle();
        return js;
    }

    private VpnTunnelService startVpn() throws Exception {
        VpnTunnelService s = launch();
        // A successful answer carries callback id "cb" followed by true, as in
        // cordova.callbackFromNative("cb", true, ...).
        assertTrue(exec("StartVpn").contains("\"cb\", true"));
        return s;
    }

    private void run(VpnTunnelService s, long ms) throws Exception {
        // Advances the main looper clock by ms and runs whatever falls due; run(s, 0) runs only
        // tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        // Blocks until an empty task handed to s.r has completed, so work queued there before it
        // is seen by the next assertion.
        s.r.submit(() -> { }).get();
    }

    /**
     * Counts log lines holding every fragment, e.g. count("a", "b") skips a line with only "a";
     * with no fragments, every line counts.
     */
    private int count(String... parts) throws Exception {
        int n = 0;
        for (String line : TestSupport.coreLog()) {
            boolean all = true;
            for (String p : parts) all &= line.contains(p);
            if (all) n++;
        }
        return n;
    }

    @Test
    public void startAndStopFromPage() throws Exception {
        VpnTunnelService s = launch();
        DPNCore core = ((VpnServiceConnection) shadowOf(app).getBoundServiceConnections().get(0)).core;
        // The stub inside the bound connection's core wraps the very instance that launch()
        // created.
        assertSame(s, ((VpnTunnelServiceStub) core.g).service);
        long before = VpnTunnelService.C.get();
        assertTrue(exec("StartVpn").contains("\"cb\", true"));
        long owner = VpnTunnelService.C.get();
        // The test expects StartVpn to raise VpnTunnelService.C by exactly one and uses the new
        // value as the owner id.
        assertEquals(before + 1, owner);
        assertTrue(VpnTunnelService.tunnelActive && VpnTunnelService.isOwnerActive(owner));
        // The monitor's path listener is tied to this owner, not to an earlier one.
        assertEquals(owner, m.pathListener.ownerId);
        assertEquals(VpnTunnelService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(1, count("event=tunnel_start ", "result=started id=" + owner + " fd="));
        assertEquals(1, count("event=tunnel_network ", "result=baseline", "owner=" + owner));
        assertTrue(exec("StopVpn").contains("\"cb\", true"));
        assertFalse(VpnTunnelService.tunnelActive || VpnTunnelService.isOwnerActive(owner));
        assertEquals(1, count("event=tunnel_stop ", "result=stopped id=" + owner));
        // StopVpn makes the service stop itself, not merely drop the tunnel.
        assertTrue(shadowOf(s).isStoppedBySelf());
        // The same service across processes: a proxy over its binder.
        RemoteServiceCallback remote = new RemoteServiceCallback();
        // The stub doubles as an IBinder, so the proxy's calls reach the same service through the
        // binder.
        remote.binder = (IBinder) core.g;
        remote.start();
        // owner + 2, because the expected value has moved once for the stop at StopVpn and once
        // for this start; the stop and start that follow bring it to owner + 4 at revoke.
        assertTrue(VpnTunnelService.tunnelActive && VpnTunnelService.isOwnerActive(owner + 2));
        remote.stop();
        assertFalse(VpnTunnelService.tunnelActive || VpnTunnelService.isOwnerActive(owner + 2));
        remote.start();
        s.onRevoke(); // the user ends the VPN from the system's dialog
        assertFalse(VpnTunnelService.tunnelActive || VpnTunnelService.isOwnerActive(owner + 4));
    }

    @Test
    public void reconnectOnNetworkChange() throws Exception {
        VpnTunnelService s = startVpn();
        // Each change() below is expected to raise networkVersion by one.
        long version = s.networkVersion;
        change(16);
        change(24); // replaces the reconnect still pending
        assertEquals(version + 2, s.networkVersion);
        // Only one of the two queued reconnects may reach the core: the older one is logged as
        // dropped and the newer one reconnects with the latest version.
        run(s, 0);
        assertEquals(1, count("result=stale_dropped", "reason=schedule_replaced"));
        assertEquals(1, count("result=reconnected", "version=" + (version + 2)));
        assertEquals(1, count("result=connected"));
        Dpncore.backendAction("StopTunnel", "{}"); // the core's reconnects now fail
        change(8);
        run(s, 0);
        // The failed reconnect counts as retry 1.
        assertEquals(1, s.retryCount);
        run(s, 999);
        assertEquals(1, s.retryCount);
        // The first retry waits exactly 1000 ms: nothing at 999 ms, retry 2 at 1000 ms, and the
        // next wait logged is 2000 ms.
        run(s, 1);
        assertEquals(2, s.retryCount);
        assertEquals(1, count("result=scheduled", "retry=2 waitMs=2000"));
        change(0); // the network is lost: the pending retry is cancelled
        // A scheduledId of 0 means no reconnect is pending.
        assertEquals(0, s.scheduledId.get());
        assertEquals(1, count("result=waiting_network"));
        int failed = count("result=failed");
        run(s, 60000);
        // A further minute on the clock adds no failure, so nothing was left scheduled once the
        // network was gone.
        assertEquals(failed, count("result=failed"));
    }

    @Test
    public void processDeathRecovery() throws Exception {
        // Built without the activity or the page, as the system would rebuild a service on its
        // own.
        VpnTunnelService s = Robolectric.buildService(VpnTunnelService.class).create().get();
        s.u();
        s.E(); // stopped before the process died: nothing to recover
        TestSupport.freshProcess();
        s = Robolectric.buildService(VpnTunnelService.class).create().get();
        // A null intent, as the system passes when it restarts a service, with start id 1.
        s.onStartCommand(null, 0, 1);
        s.r.submit(() -> { }).get();
        assertFalse(VpnTunnelService.tunnelActive);
        // No tunnel_process line is written when there is nothing to recover.
        assertEquals(0, count("event=tunnel_process "));
        s.u(); // running when the process died
        TestSupport.freshProcess();
        s = Robolectric.buildService(VpnTunnelService.class).create().get();
        s.onStartCommand(null, 0, 1);
        s.r.submit(() -> { }).get();
        assertTrue(VpnTunnelService.tunnelActive);
        // Recovery is logged once, and as completed only after the start reached the core.
        assertEquals(1, count("event=tunnel_process ", "result=completed", "reason=start_tunnel_returned"));
        m = PhysicalNetworkMonitor.instance; // network changes reach the recovered tunnel
        shadowOf(m.handler.getLooper()).idle();
        assertEquals(VpnTunnelService.C.get(), m.pathListener.ownerId);
    }

    @Test
    public void diagnosticsReportRunningService() throws Exception {
        startVpn();
        // The observer is called directly with stunRun 7, as the core would at a tunnel start.
        new StartupStunObserver().observeStartupSTUN(7, "round_start", 1);
        shadowOf(m.handler.getLooper()).idle();
        // The logged snapshot must show the running tunnel and an available VPN service, with
        // always-on and lockdown both off.
        assertEquals(1, count("event=startup_stun_network ", "stunRun=7", " dpnTunActive=true dpnVpnService=available"
                + " dpnAlwaysOn=false dpnLockdown=false dpnVpnModeReason=observed"));
    }

    @Test
    public void staleOwnerSnapshotOrNoNetworkIsDropped() throws Exception {
        VpnTunnelService s = startVpn();
        long owner = VpnTunnelService.C.get();
        change(0);
        s.A(); // no network: nothing to reconnect
        assertEquals(0, s.scheduledId.get());
        // With no usable path, the reconnect is dropped and logged once with this reason.
        assertEquals(1, count("result=stale_dropped", "reason=owner_or_path_unavailable"));
        change(8);
        // Restoring the address and draining leaves a usable path and the latest networkVersion
        // for the calls below.
        run(s, 0);
        // A connect of an older network version ends: reconnect at once, no retry counted.
        s.e(owner, s.networkGeneration, s.networkVersion - 1, true);
        assertEquals(0, s.retryCount);
        // Nonzero: an immediate reconnect was queued instead.
        assertNotEquals(0, s.scheduledId.get());
        // Kept so the test can call the old owner's listener after StopVpn.
        NetworkChangeEvent listener = m.pathListener;
        exec("StopVpn");
        assertEquals(0, s.scheduledId.get());
        // Once its owner has stopped, the old listener refuses a network change and returns false.
        assertFalse(listener.onNetworkChanged(9, true, true, false, "current_path_changed"));
        s.e(owner, s.networkGeneration, s.networkVersion, true);
        // A late call carrying the stopped owner's id schedules nothing.
        assertEquals(0, s.scheduledId.get());
        exec("StartVpn");
        assertFalse(VpnTunnelService.isOwnerActive(owner));
        // A new start gets a new owner and a new listener; the old owner stays inactive.
        assertNotSame(listener, m.pathListener);
    }
}
