/*
 * Tracks the device's non-VPN, internet-capable networks, picks a physical path from them, and
 * records what it sees for diagnostics. start builds one shared instance, whose constructor
 * registers a physical and a default network callback on a dedicated handler thread and then posts
 * pathRefresh. reportNetwork chooses a network through selectBestNetwork and rankNetwork, and
 * updateCurrentNetwork diffs its interface, addresses and DNS against the stored snapshot, bumping
 * pathRevision and telling pathListener through notifyPathTransition; transport changes are also
 * sent to Dpncore as SetNetworkType. logCallback, describeNetwork and logStartupStun share
 * per-network state in statesByNetwork, which stateFor caps at sixteen entries.
 */
package app.diag;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import app.vpn.NetworkChangeEvent;

import dpncore.Dpncore;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Semaphore;

import org.json.JSONObject;

public final class PhysicalNetworkMonitor {
  /**
   * Set only after the observer registration succeeds, so a failed attempt is retried on the next
   * start call.
   */
  public static boolean startupStunRegistered;
  /**
   * Stays null when no ConnectivityManager exists or the constructor threw, so a later start call
   * tries again.
   */
  public static volatile PhysicalNetworkMonitor instance;
  public final ConnectivityManager connectivityManager;
  public final Handler handler;
  /**
   * Networks in this set are excluded by reportNetwork's selection and skipped by logCallback when
   * it records physical state.
   */
  public final LinkedHashSet<Network> lostNetworks = new LinkedHashSet<>();
  public volatile Set<Network> blockedNetworks = Collections.emptySet();
  /**
   * Comma-joined IPv4 DNS servers of the current physical network, or empty when it has no usable
   * address; null before the first updateCurrentNetwork.
   */
  public volatile String dnsAddresses;
  /**
   * Advances only when the listener accepts an interrupting transition.
   */
  public long generation;
  /**
   * Incremented by updateCurrentNetwork whenever the path's network, interface, addresses, DNS or
   * usability differ from the stored snapshot.
   */
  public volatile long pathRevision;
  public final androidx.activity.d_2 pathRefresh = new androidx.activity.d_2(8, this);
  /**
   * Snapshot written by each updateCurrentNetwork call and compared against by the next one.
   */
  public Network currentPhysical;
  public long selectedAtMs;
  public String currentInterface;
  public List<String> currentAddresses = Collections.emptyList();
  public List<String> currentDns = Collections.emptyList();
  public boolean hasUsableAddress;
  /**
   * False until the first updateCurrentNetwork, which only records a baseline and notifies nobody.
   */
  public boolean started;
  /**
   * Set by an interruption so that a later availability does not bump the generation a second
   * time.
   */
  public boolean pendingAvailable;
  /**
   * Last network, type and validation sent or logged by reportNetwork, kept apart from the
   * currentPhysical snapshot.
   */
  public Network currentNetwork;
  public String previousType;
  public boolean validated;
  public NetworkChangeEvent pathListener;
  public long transitionCount;
  /**
   * Network last announced as available by the default callback; cleared when that network is
   * lost.
   */
  public Network defaultNetwork;
  /**
   * Holds the PathStateHolder id of the network, not the Network itself.
   */
  public long lastDefaultBlocked;
  public long lastDefaultBlockedAtMs;
  public String lastDefaultBlockedReason = "unknown";
  public final LinkedHashMap<Network, PathStateHolder> statesByNetwork = new LinkedHashMap<>();
  public long nextStateId;
  /**
   * Last logged event key per callback source, used to drop repeated identical lines.
   */
  public final LinkedHashMap<String, String> lastReported = new LinkedHashMap<>();
  public final Semaphore lookupPermits = new Semaphore(8);

  /**
   * Passes no current network and an empty blocked set, so the active network wins whenever it
   * ranks usable; returns "Unknown" without a manager or a usable network.
   */
  public static String currentTransportName(Context context) {
    ConnectivityManager connectivityManager =
        (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    if (connectivityManager == null) return "Unknown";
    Network network = selectBestNetwork(connectivityManager, null, Collections.emptySet());
    return transportName(network == null ? null : connectivityManager.getNetworkCapabilities(network));
  }

  public PhysicalNetworkMonitor(ConnectivityManager connectivityManager) {
    boolean physicalRegistered = false;
    boolean defaultRegistered = false;
    this.connectivityManager = connectivityManager;
    HandlerThread thread = new HandlerThread("DPNPhysicalNetwork");
    thread.start();
    handler = new Handler(thread.getLooper());
    PathNetworkCallback physicalCallback = new PathNetworkCallback(this, "physical");
    PathNetworkCallback defaultCallback = new PathNetworkCallback(this, "default");
    // The physical callback hears only about networks that have internet and are not VPNs.
    NetworkRequest request =
        new NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build();
    try {
      connectivityManager.registerNetworkCallback(request, physicalCallback, handler);
      physicalRegistered = true;
      connectivityManager.registerDefaultNetworkCallback(defaultCallback, handler);
      defaultRegistered = true;
      // Posted only after both registrations succeed.
      handler.post(pathRefresh);
    } catch (RuntimeException e) {
      // Undo whatever was registered before the failure.
      if (defaultRegistered) {
        try {
          connectivityManager.unregisterNetworkCallback(defaultCallback);
        } catch (RuntimeException cleanupError) {
          Log.w("DPNCore", "Unable to clean up failed physical network monitor", cleanupError);
        }
      }
      if (physicalRegistered) {
        try {
          connectivityManager.unregisterNetworkCallback(physicalCallback);
        } catch (RuntimeException cleanupError) {
          Log.w("DPNCore", "Unable to clean up failed physical network monitor", cleanupError);
        }
      }
      // Drops the queued pathRefresh so it cannot run after the thread quits.
      handler.removeCallbacksAndMessages(null);
      thread.quitSafely();
      // Rethrown so start logs the failure and leaves instance null.
      throw e;
    }
  }

  /**
   * Synchronized, so concurrent calls create at most one instance; the STUN observer registration
   * is tried on every call until it succeeds, whether or not a monitor already exists.
   */
  public static synchronized void start(Context context) {
    if (!startupStunRegistered) {
      try {
        Dpncore.setStartupSTUNObserver(new StartupStunObserver());
        startupStunRegistered = true;
      } catch (RuntimeException e) {
        Log.w("DPNCore", "Unable to register startup STUN diagnostics", e);
      }
    }
    if (instance != null) return;
    ConnectivityManager connectivityManager =
        (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    if (connectivityManager == null) {
      logMonitorEvent("unavailable", null);
      return;
    }
    try {
      instance = new PhysicalNetworkMonitor(connectivityManager);
      logMonitorEvent("started", null);
    } catch (RuntimeException e) {
      logMonitorEvent("failed", e);
      Log.w("DPNCore", "Unable to observe physical network", e);
    }
  }

  public final void logStartupStun(String reason) {
    long now = System.currentTimeMillis();
    // Read once so the summary and the supplier describe the same default network.
    Network capturedDefaultNetwork = defaultNetwork;
    String defaultSummary = describeNetwork("default", capturedDefaultNetwork, true);
    String lastBlockedSummary = "";
    // Zero whenever no blocked state has been recorded since the current default network became
    // available, since logCallback resets it then.
    if (lastDefaultBlockedAtMs > 0) {
      lastBlockedSummary =
          " lastDefaultBlocked=" + lastDefaultBlockedReason
              + " lastDefaultBlockedNetwork=" + lastDefaultBlocked
              + " lastDefaultBlockedAtMs=" + lastDefaultBlockedAtMs
              + " lastDefaultBlockedSource=default_callback";
    }
    // Reports "unknown" before the first updateCurrentNetwork, then "present" or "unavailable"
    // from the snapshot.
    String physicalSummary =
        " physicalVisibility=" + (!started ? "unknown" : currentPhysical == null ? "unavailable" : "present")
            + " physicalSelectedAtMs=" + NetworkState.formatTimestamp(selectedAtMs)
            + describeNetwork("physical", currentPhysical, false);
    Diagnostics.submit(
        "startup_stun_network",
        new NetworkDiagnosticsSupplier(
            this, reason, now, capturedDefaultNetwork, defaultSummary, lastBlockedSummary, physicalSummary));
  }

  public static void logMonitorEvent(String result, RuntimeException error) {
    // Logging failures are swallowed, so start never throws from its own diagnostics.
    try {
      Diagnostics.logRateLimited(
          "physical_monitor_" + result,
          "result="
              + result
              + (error == null ? "" : " exception=" + error.getClass().getSimpleName()));
    } catch (RuntimeException ignored) {}
  }

  /**
   * When defaultPath is true this reads defaultState, which the default callback fills;
   * otherwise physicalState, which the other callbacks fill. Looking up an unseen network creates
   * an entry and may evict one.
   */
  public final String describeNetwork(String source, Network network, boolean defaultPath) {
    // A null network gives an all-default summary with id "unknown".
    if (network == null) return describeUnknown(source);
    PathStateHolder holder = stateFor(network);
    NetworkState state = defaultPath ? holder.defaultState : holder.physicalState;
    String lockdown = "";
    if (defaultPath && "VPN".equals(state.transport)) {
      lockdown = " defaultVpnLockdown=unknown defaultVpnLockdownReason=owner_unverified";
    }
    return state.formatSummary(source, Long.toString(holder.id)) + lockdown;
  }

  public static String describeUnknown(String source) {
    return new NetworkState().formatSummary(source, "unknown");
  }

  // Keeps at most 16 entries, evicting the oldest one first.
  public final PathStateHolder stateFor(Network network) {
    // A plain get does not reorder the map, so eviction follows first insertion rather than last
    // use; a network evicted and seen again gets a fresh id.
    PathStateHolder state = statesByNetwork.get(network);
    if (state == null) {
      // With sixteen networks stored, a seventeenth removes the first one inserted before being
      // added.
      if (statesByNetwork.size() >= 16) {
        Network oldest = statesByNetwork.keySet().iterator().next();
        statesByNetwork.remove(oldest);
      }
      state = new PathStateHolder(++nextStateId);
      statesByNetwork.put(network, state);
    }
    return state;
  }

  /**
   * Updates the per-network snapshot for one callback event, then logs a summary line unless it
   * equals the last one logged for the same source.
   */
  public static void logCallback(
      PhysicalNetworkMonitor monitor,
      String source,
      String event,
      Network network,
      NetworkCapabilities capabilities,
      LinkProperties properties,
      Boolean blocked) {
    String diagnosticName = source + "_callback_" + event;
    boolean defaultCallback = false;
    try {
      PathStateHolder callbackState = monitor.stateFor(network);
      defaultCallback = "default".equals(source);
      // A newly announced default network starts from an empty snapshot and clears the blocked
      // timestamp tied to the previous one.
      if (defaultCallback
          && "available".equals(event)
          && !network.equals(monitor.defaultNetwork)) {
        callbackState.defaultState = new NetworkState();
        monitor.defaultNetwork = network;
        monitor.lastDefaultBlockedAtMs = 0;
      }
      // Chosen before any "lost" reset below, so the log line still uses the values held before
      // the loss.
      NetworkState captured = defaultCallback ? callbackState.defaultState : callbackState.physicalState;
      long now = System.currentTimeMillis();
      // The default callback records only for the current default network; other callbacks only
      // for networks outside lostNetworks.
      if (defaultCallback ? network.equals(monitor.defaultNetwork) : !monitor.lostNetworks.contains(network)) {
        if (capabilities != null) {
          // VPN is checked first, because transportName does not detect it.
          captured.transport =
              capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                  ? "VPN"
                  : PhysicalNetworkMonitor.transportName(capabilities);
          captured.validated =
              Boolean.toString(capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
          captured.captivePortal =
              Boolean.toString(
                  capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL));
          // Metered means the NOT_METERED capability is absent.
          captured.metered =
              Boolean.toString(!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
          captured.capabilitiesAtMs = now;
        }
        if (properties != null) captured.update(properties, now);
        if (blocked != null) {
          captured.blocked = blocked.toString();
          captured.blockedAtMs = now;
          if (defaultCallback) {
            monitor.lastDefaultBlocked = callbackState.id;
            monitor.lastDefaultBlockedAtMs = now;
            monitor.lastDefaultBlockedReason = captured.blocked;
          }
        }
      }
      // Resets only the snapshot for this source; the other path's state for the same network is
      // kept.
      if ("lost".equals(event)) {
        if (defaultCallback) {
          callbackState.defaultState = new NetworkState();
          if (network.equals(monitor.defaultNetwork)) monitor.defaultNetwork = null;
        } else {
          callbackState.physicalState = new NetworkState();
        }
      }
      String logicalTransport = captured.transport;
      String logicalValidated = captured.validated;
      String capabilitySource = "";
      NetworkCapabilities freshCapabilities = capabilities;
      // Queries the system only when the event carried no capabilities, none were ever recorded
      // for this snapshot, and the network is not gone.
      if (freshCapabilities == null
          && captured.capabilitiesAtMs == 0
          && !"lost".equals(event)) {
        try {
          freshCapabilities = monitor.connectivityManager.getNetworkCapabilities(network);
        } catch (RuntimeException capabilityError) {
          // A failed query is appended to the log line rather than aborting the report.
          capabilitySource =
              " result=exception exception=" + capabilityError.getClass().getSimpleName();
        }
      }
      if (freshCapabilities != null) {
        logicalTransport =
            freshCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                ? "VPN"
                : transportName(freshCapabilities);
        logicalValidated =
            Boolean.toString(
                freshCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
      }
      // Values queried here are logged but not stored in the snapshot.
      String logicalValue =
          "source=" + source
              + " network=" + callbackState.id
              + " transport=" + logicalTransport
              + " validated=" + logicalValidated
              + " blocked=" + (blocked == null ? captured.blocked : blocked)
              + capabilitySource;
      // The event name is part of the key, so the same values under a different event are logged
      // again.
      String eventKey = diagnosticName + " " + logicalValue;
      String previousValue = monitor.lastReported.get(source);
      // Only remember the line once it was actually logged, so repeats are suppressed.
      if (!eventKey.equals(previousValue)
          && Diagnostics.logRateLimited(diagnosticName, logicalValue)) {
        monitor.lastReported.put(source, eventKey);
      }
    } catch (RuntimeException e) {
      try {
        // The fallback line is not deduplicated through lastReported.
        Diagnostics.logRateLimited(
            diagnosticName,
            "source="
                + source
                + " transport=Unknown validated=unknown blocked=unknown"
                + " result=exception exception="
                + e.getClass().getSimpleName());
      } catch (RuntimeException ignored) {
      }
    }
  }

  /**
   * Only interrupting transitions propose generation plus one: with generation 4 and interrupted
   * true the listener gets 5, stored only if it returns true; otherwise it gets 4. Without a
   * listener nothing happens, not even counting.
   */
  public final void notifyPathTransition(
      boolean interrupted, boolean pathAvailable, boolean sameConnection, String reason) {
    NetworkChangeEvent listener = pathListener;
    if (listener != null) {
      long nextGeneration = generation + (interrupted ? 1 : 0);
      transitionCount++;
      boolean accepted =
          listener.onNetworkChanged(nextGeneration, interrupted, pathAvailable, sameConnection, reason);
      if (accepted) generation = nextGeneration;
      try {
        Diagnostics.logRateLimited(
            "physical_path_transition",
            "generation="
                + nextGeneration
                + " reason="
                + reason
                + " available="
                + pathAvailable
                + " dnsOnly="
                + sameConnection
                + " dnsReady="
                + (dnsAddresses != null && !dnsAddresses.isEmpty())
                + " invalidate="
                + interrupted
                + " accepted="
                + accepted);
      } catch (RuntimeException ignored) {}
    }
  }

  public final void updateCurrentNetwork(Network network) {
    // A null network yields no properties, so all lists stay empty and the path counts as
    // unusable.
    LinkProperties properties = network == null ? null : connectivityManager.getLinkProperties(network);
    String nextInterface = properties == null ? null : properties.getInterfaceName();
    List<String> nextAddresses = new ArrayList<>();
    List<String> nextDns = new ArrayList<>();
    // Only IPv4 DNS servers are exposed through dnsAddresses.
    List<String> nextSupportedDns = new ArrayList<>();
    if (properties != null) {
      for (LinkAddress address : properties.getLinkAddresses()) nextAddresses.add(address.toString());
      // Sorted so that a reordering by the system alone is not treated as a change.
      Collections.sort(nextAddresses);
      for (InetAddress address : properties.getDnsServers()) {
        nextDns.add(address.getHostAddress());
        if (address instanceof Inet4Address) nextSupportedDns.add(address.getHostAddress());
      }
    }
    // Usable means a network, a non-empty interface name and at least one link address.
    boolean hasUsableAddress =
        network != null && nextInterface != null && !nextInterface.isEmpty() && !nextAddresses.isEmpty();
    dnsAddresses = hasUsableAddress ? String.join(",", nextSupportedDns) : "";
    boolean sameNetwork = Objects.equals(network, currentPhysical);
    // An address change counts only on the same network while usable both before and after; other
    // cases are covered by physicalLost and usableLost.
    boolean addressChanged =
        sameNetwork
            && this.hasUsableAddress
            && hasUsableAddress
            && (!Objects.equals(nextInterface, currentInterface) || !nextAddresses.equals(currentAddresses));
    boolean dnsChanged = !nextDns.equals(currentDns);
    boolean hadUsableAddress = this.hasUsableAddress;
    boolean hadNetwork = currentPhysical != null;
    // Also true on the first call, so the baseline bumps pathRevision once.
    boolean topologyChanged =
        !started
            || !sameNetwork
            || dnsChanged
            || hadUsableAddress != hasUsableAddress
            || !Objects.equals(nextInterface, currentInterface)
            || !nextAddresses.equals(currentAddresses);
    currentPhysical = network;
    selectedAtMs = System.currentTimeMillis();
    currentInterface = nextInterface;
    currentAddresses = nextAddresses;
    currentDns = nextDns;
    this.hasUsableAddress = hasUsableAddress;
    if (topologyChanged) ++pathRevision;
    if (!started) {
      started = true;
      return;
    }
    boolean usableLost = hadUsableAddress && !hasUsableAddress;
    boolean physicalLost = hadNetwork && !sameNetwork;
    boolean interrupted = addressChanged || physicalLost || usableLost;
    if (interrupted) {
      pendingAvailable = true;
      notifyPathTransition(
          true,
          hasUsableAddress,
          false,
          addressChanged ? "current_address_changed" : "current_path_changed");
    } else if (hasUsableAddress && (!hadUsableAddress || (!sameNetwork && pendingAvailable))) {
      notifyPathTransition(!pendingAvailable, true, false, "current_path_available");
      pendingAvailable = false;
    } else if (hasUsableAddress && dnsChanged) {
      notifyPathTransition(false, true, true, "current_dns_changed");
    }
    // A direct switch between two usable networks was already reported as available, so nothing
    // stays pending.
    if (hasUsableAddress && interrupted) pendingAvailable = false;
  }

  /**
   * Returns the active network when it is not blocked and ranks usable; otherwise scans every
   * network for the highest rank, or null when all rank -1, since -1 never beats the starting
   * bestRank.
   */
  public static Network selectBestNetwork(
      ConnectivityManager connectivityManager, Network currentPhysical, Set<Network> blockedNetworks) {
    Network active = connectivityManager.getActiveNetwork();
    if (active != null
        && !blockedNetworks.contains(active)
        && rankNetwork(connectivityManager.getNetworkCapabilities(active)) >= 0) {
      return active;
    }
    Network best = null;
    int bestRank = -1;
    for (Network network : connectivityManager.getAllNetworks()) {
      if (blockedNetworks.contains(network)) continue;
      int rank = rankNetwork(connectivityManager.getNetworkCapabilities(network));
      // On equal usable ranks the current physical network is kept, so a tie does not cause a
      // switch.
      if (rank > bestRank || (rank >= 0 && rank == bestRank && network.equals(currentPhysical))) {
        best = network;
        bestRank = rank;
      }
    }
    return best;
  }

  // Validated networks rank first, then Ethernet, Wi-Fi and cellular; -1 means unusable.
  public static int rankNetwork(NetworkCapabilities capabilities) {
    if (capabilities == null
        || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
      return -1;
    }
    // Validation outweighs transport: validated cellular scores 11 and beats unvalidated Ethernet
    // at 3.
    int rank = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ? 10 : 0;
    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return rank + 3;
    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return rank + 2;
    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return rank + 1;
    return rank;
  }

  public final void reportNetwork() {
    try {
      // lostNetworks acts as the blocked set, so networks in it are never selected.
      Network network = selectBestNetwork(connectivityManager, currentPhysical, lostNetworks);
      // The path snapshot is updated before the backend is told, and regardless of whether the
      // backend accepts.
      updateCurrentNetwork(network);
      NetworkCapabilities capabilities =
          network == null ? null : connectivityManager.getNetworkCapabilities(network);
      String type = transportName(capabilities);
      boolean nowValidated =
          capabilities != null
              && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);

      boolean sameNetwork =
          network == null
              ? currentNetwork == null
              : network.equals(currentNetwork);

      if (!type.equals(previousType) || !sameNetwork) {
        JSONObject payload = new JSONObject();
        payload.put("type", type);
        // False on the very first report, when previousType is still null.
        boolean transportChanged =
            previousType != null && (!sameNetwork || !type.equals(previousType));
        payload.put("networkChanged", transportChanged);
        String response = Dpncore.backendAction("SetNetworkType", payload.toString());
        // A missing "error" field counts as a rejection; the stored network, type and validation
        // are left alone, so the next call reports again.
        if (new JSONObject(response).optBoolean("error", true)) {
          Diagnostics.logEvent("physical_network_report", "result=rejected type=" + type);
          Log.w("DPNCore", "Physical network observation rejected: " + response);
          return;
        }
        Diagnostics.logEvent(
            "physical_network",
            "previousType="
                + (previousType == null ? "Unknown" : previousType)
                + " type="
                + type
                + " sameNetwork="
                + sameNetwork
                + " networkChanged="
                + (previousType != null && (!sameNetwork || !type.equals(previousType)))
                + " validated="
                + nowValidated);
        currentNetwork = network;
        previousType = type;
        validated = nowValidated;
        return;
      } else if (nowValidated != validated) {
        Diagnostics.logEvent(
            "physical_network_validation", "type=" + type + " validated=" + nowValidated);
        validated = nowValidated;
        return;
      }
    } catch (Exception e) {
      Diagnostics.logEvent(
          "physical_network_report", "result=exception exception=" + e.getClass().getSimpleName());
      Log.w("DPNCore", "Unable to report physical network", e);
    }
  }

  /**
   * Checks Wi-Fi before cellular before Ethernet, an order different from rankNetwork's, and
   * returns "Other" for anything else, VPN included.
   */
  public static String transportName(NetworkCapabilities capabilities) {
    if (capabilities == null) return "Unknown";
    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "WiFi";
    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "Cellular";
    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "Ethernet";
    return "Other";
  }
}
