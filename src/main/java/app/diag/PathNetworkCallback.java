/*
 * Receives ConnectivityManager callbacks for one path type and forwards them to the owning
 * PhysicalNetworkMonitor. Each event is logged, and each event except a blocked-status change
 * schedules owner.pathRefresh on the owner's handler. For the "physical" path, the callback also
 * keeps the owner's set of lost networks up to date and publishes an unmodifiable copy as
 * blockedNetworks. When the current physical network is lost, it clears the current path.
 */
package app.diag;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import java.util.Collections;
import java.util.LinkedHashSet;

public final class PathNetworkCallback extends ConnectivityManager.NetworkCallback {
        public final PhysicalNetworkMonitor owner;
        public final String pathType;
        public PathNetworkCallback(final PhysicalNetworkMonitor owner, final String pathType) {
            this.owner = owner;
            this.pathType = pathType;
        }
        @Override public void onAvailable(final Network network) {
            PhysicalNetworkMonitor.logCallback(owner, pathType, "available", network, null, null, null);
            // A physical network that comes back is no longer kept among the lost ones.
            if ("physical".equals(pathType)) {
                owner.lostNetworks.remove(network);
                // A fresh copy is published each time, so anyone holding blockedNetworks never
                // sees that set change underneath them.
                owner.blockedNetworks =
                        Collections.unmodifiableSet(new LinkedHashSet<>(owner.lostNetworks));
            }
            // Removing before posting leaves at most one refresh queued from these calls, so a
            // burst of callbacks collapses into a single run.
            owner.handler.removeCallbacks(owner.pathRefresh);
            owner.handler.post(owner.pathRefresh);
        }
        @Override public void onLost(final Network network) {
            PhysicalNetworkMonitor.logCallback(owner, pathType, "lost", network, null, null, null);
            if ("physical".equals(pathType)) {
                owner.lostNetworks.add(network);
                // Caps the set at 64 entries by removing the element its iterator returns first.
                if (owner.lostNetworks.size() > 64)
                    owner.lostNetworks.remove(owner.lostNetworks.iterator().next());
                owner.blockedNetworks =
                        Collections.unmodifiableSet(new LinkedHashSet<>(owner.lostNetworks));
                // Losing any other physical network only updates the lost set.
                if (network.equals(owner.currentPhysical)) {
                    // The current physical path is gone: clear it and report the transition.
                    owner.currentPhysical = null;
                    owner.selectedAtMs = System.currentTimeMillis();
                    owner.currentInterface = null;
                    owner.currentAddresses = owner.currentDns = Collections.emptyList();
                    owner.dnsAddresses = "";
                    owner.hasUsableAddress = false;
                    owner.pendingAvailable = true;
                    // The revision is bumped so that a StartupPathTask created earlier sees the
                    // path has changed.
                    owner.pathRevision++;
                    owner.notifyPathTransition(true, false, false, "current_path_lost");
                }
            }
            owner.handler.removeCallbacks(owner.pathRefresh);
            owner.handler.post(owner.pathRefresh);
        }
        @Override public void onCapabilitiesChanged(
                final Network network, final NetworkCapabilities capabilities) {
            PhysicalNetworkMonitor.logCallback(owner, pathType, "capabilities", network, capabilities, null, null);
            owner.handler.removeCallbacks(owner.pathRefresh);
            owner.handler.post(owner.pathRefresh);
        }
        @Override public void onLinkPropertiesChanged(
                final Network network, final LinkProperties linkProperties) {
            PhysicalNetworkMonitor.logCallback(owner, pathType, "link_properties", network, null, linkProperties, null);
            owner.handler.removeCallbacks(owner.pathRefresh);
            owner.handler.post(owner.pathRefresh);
        }
        @Override public void onBlockedStatusChanged(
                final Network network, final boolean blocked) {
            // The blocked flag is passed on only from API 29 (Q); earlier versions log null, and
            // this event schedules no refresh.
            final Boolean blockedState = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? Boolean.valueOf(blocked) : null;
            PhysicalNetworkMonitor.logCallback(owner, pathType, "blocked", network, null, null, blockedState);
        }
    }
