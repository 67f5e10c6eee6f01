package org.apache.cordova.dpncore.vpn;

import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import app.diag.Diagnostics;
import app.diag.LocalStorage;
import app.diag.PhysicalNetworkMonitor;
import app.diag.StartupPathTask;
import app.vpn.NetworkChangeEvent;
import app.vpn.ProcessRecoveryTask;
import app.vpn.TunnelReconnectTask;
import app.vpn.VpnTunnelServiceStub;

import dpncore.Dpncore;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The VPN service: opens the TUN interface, hands it to the core, and schedules reconnects while
 * the physical network changes. Each start is an owner epoch (C); work of an older owner is dropped.
 */
public class VpnTunnelService extends VpnService {
    public static volatile boolean tunnelActive;
    public static volatile VpnTunnelService B;
    /** Current owner epoch; u() starts a new one and E() ends it. */
    public static final AtomicLong C = new AtomicLong();
    public static final AtomicBoolean stopRequested = new AtomicBoolean();
    /** Source of the ids stored in scheduledId; never 0. */
    private static final AtomicLong scheduleIds = new AtomicLong();

    public final Object stateLock = new Object();
    public long networkGeneration;
    public long networkVersion;
    public boolean networkAvailable;
    public boolean networkObserved;
    public String networkChangeReason;
    public int retryCount;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** Id of the pending TunnelReconnectTask, 0 when none is pending. */
    public final AtomicLong scheduledId = new AtomicLong();
    public final AtomicBoolean recoveryRunning = new AtomicBoolean();
    /** Set while a connect is in flight. */
    public final AtomicBoolean t = new AtomicBoolean();
    public final ExecutorService r = Executors.newSingleThreadExecutor();
    private ParcelFileDescriptor tun;

    public static boolean isOwnerActive(long owner) {
        return owner != 0L && owner == C.get() && !stopRequested.get();
    }

    public static void logEvent(String category, String result, long id, String detail) {
        Diagnostics.logEvent("tunnel_" + category, "result=" + result + " id=" + id + " " + detail);
    }

    public static String formatTiming(long elapsedAt, String label, long uptimeAt) {
        return label + "ElapsedMs=" + (SystemClock.elapsedRealtime() - elapsedAt) + " "
                + label + "UptimeMs=" + (SystemClock.uptimeMillis() - uptimeAt);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        B = this;
    }

    @Override
    public void onDestroy() {
        if (B == this) B = null;
        handler.removeCallbacksAndMessages(null);
        r.shutdown();
        super.onDestroy();
    }

    /** The user ended the VPN from the system: the tunnel stops as on StopVpn. */
    @Override
    public void onRevoke() {
        E();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The system binds with the VpnService action and needs the base class's binder.
        if (SERVICE_INTERFACE.equals(intent.getAction())) return super.onBind(intent);
        return new VpnTunnelServiceStub(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is the system restarting the sticky service after the process died.
        if (intent == null && shouldRecover() && recoveryRunning.compareAndSet(false, true)) {
            long owner = C.incrementAndGet();
            r.execute(new ProcessRecoveryTask(this, owner, "null_intent",
                    SystemClock.elapsedRealtime(), SystemClock.uptimeMillis()));
        }
        return START_STICKY;
    }

    /** Starts the tunnel for a new owner. */
    public void u() {
        long owner;
        synchronized (stateLock) {
            stopRequested.set(false);
            owner = C.incrementAndGet();
            // The new owner waits for its own baseline before any reconnect.
            networkAvailable = false;
            networkObserved = false;
            retryCount = 0;
        }
        setWanted(true);
        // Started, not only bound: the system restarts a sticky started service after process death.
        startService(new Intent(this, VpnTunnelService.class));
        logEvent("start", "requested", owner, "");
        if (!initBackend(owner)) {
            logEvent("start", "failed", owner, "reason=backend_init_failed");
            return;
        }
        startTunnel();
    }

    /** Stops the tunnel and ends the current owner. */
    public void E() {
        long owner;
        synchronized (stateLock) {
            stopRequested.set(true);
            owner = C.getAndIncrement();
            handler.removeCallbacksAndMessages(null);
            scheduledId.set(0L);
        }
        setWanted(false);
        stopSelf();
        boolean failed = failed(Dpncore.backendAction("StopTunnel", "{}"));
        closeTun();
        tunnelActive = false;
        logEvent("stop", failed ? "core_error" : "stopped", owner, "");
    }

    /** Binder code 1: reconnect now when the owner is active and the network available. */
    public void A() {
        synchronized (stateLock) {
            long owner = C.get();
            if (!isOwnerActive(owner) || !networkAvailable) {
                logEvent("network", "stale_dropped", 0L,
                        "owner=" + owner + " reason=owner_or_path_unavailable");
                return;
            }
            networkObserved = true;
            networkChangeReason = "reconnect_requested";
            retryCount = 0;
            onNetworkAvailable();
        }
    }

    /** Schedules a reconnect with a fresh id, replacing a pending one; backoff 0, 1s, 2s .. 30s. */
    public void onNetworkAvailable() {
        synchronized (stateLock) {
            long id = scheduleIds.incrementAndGet();
            long delay = retryCount == 0 ? 0L : Math.min(30000L, 1000L << Math.min(retryCount - 1, 5));
            scheduledId.set(id);
            handler.postDelayed(new TunnelReconnectTask(this, id, SystemClock.elapsedRealtime(), delay), delay);
            logEvent("network", "scheduled", id, "owner=" + C.get() + " version=" + networkVersion
                    + " retry=" + retryCount + " waitMs=" + delay);
        }
    }

    /**
     * Called when a connect ends. Connects again while the owner is active and the network
     * available: after a failure of the current snapshot (counted as a retry), or when the network
     * changed during the connect (a reconnect deferred meanwhile).
     */
    public void e(long owner, long generation, long version, boolean failed) {
        synchronized (stateLock) {
            t.set(false);
            String detail = "generation=" + generation + " owner=" + owner + " version=" + version;
            if (!isOwnerActive(owner) || !networkAvailable) {
                logEvent("network", "stale_dropped", 0L, detail + " reason=owner_or_path_unavailable");
                return;
            }
            boolean current = generation == networkGeneration && version == networkVersion;
            if (current && !failed) {
                logEvent("network", "connected", 0L, detail);
                return;
            }
            if (current) retryCount++;
            logEvent("network", "retry", 0L, detail + " retry=" + retryCount
                    + " reason=" + (current ? "connect_failed" : "network_changed"));
            onNetworkAvailable();
        }
    }

    public boolean shouldRecover() {
        return getSharedPreferences("vpn_tunnel", MODE_PRIVATE).getBoolean("tunnel_wanted", false);
    }

    public boolean initBackend(long owner) {
        return LocalStorage.prepareStorage(this) == null && isOwnerActive(owner);
    }

    public void onRecoveryFailed() {
        logEvent("process", "recovery_failed", C.get(), "");
        setWanted(false);
        stopSelf();
    }

    /** Establishes the TUN interface, starts the core on it and sends the first path report. */
    public void startTunnel() {
        PhysicalNetworkMonitor.start(this); // after process death the app's start-up has not run
        long owner = C.get();
        ParcelFileDescriptor pfd;
        try {
            pfd = new Builder()
                    .addAddress(InetAddress.getByAddress(new byte[] {10, 0, 0, 2}), 32)
                    .addRoute(InetAddress.getByAddress(new byte[4]), 0)
                    .establish();
        } catch (UnknownHostException e) {
            pfd = null; // not reached: the addresses are literal
        }
        if (pfd == null) {
            logEvent("start", "failed", owner, "reason=establish_returned_null");
            return;
        }
        closeTun();
        tun = pfd;
        if (failed(Dpncore.backendAction("StartTunnel", "{\"fd\":" + pfd.getFd() + "}"))) {
            closeTun();
            logEvent("start", "failed", owner, "reason=core_start_failed");
            return;
        }
        tunnelActive = true;
        logEvent("start", "started", owner, "fd=" + pfd.getFd());
        PhysicalNetworkMonitor monitor = PhysicalNetworkMonitor.instance;
        if (monitor != null)
            monitor.handler.post(new StartupPathTask(monitor, new NetworkChangeEvent(this, owner),
                    monitor.pathRevision));
    }

    private void setWanted(boolean wanted) {
        getSharedPreferences("vpn_tunnel", MODE_PRIVATE).edit().putBoolean("tunnel_wanted", wanted).apply();
    }

    private void closeTun() {
        ParcelFileDescriptor old = tun;
        tun = null;
        if (old == null) return;
        try {
            old.close();
        } catch (IOException ignored) {
            // Already closed.
        }
    }

    /** A core answer counts as failed unless it is JSON with "error": false. */
    private static boolean failed(String answer) {
        try {
            return new JSONObject(answer).optBoolean("error", true);
        } catch (JSONException e) {
            return true;
        }
    }
}
