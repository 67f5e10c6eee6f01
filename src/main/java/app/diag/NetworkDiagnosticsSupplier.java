/*
 * Builds one diagnostic line of space-separated key=value pairs that describes the network and VPN
 * state at the moment get() is called. It combines values captured at construction (tag, cached
 * time, a reference network and prebuilt detail fragments) with live queries to the owner's
 * ConnectivityManager and to static fields of VpnTunnelService. Each live query is wrapped, so a
 * RuntimeException turns its keys into "unknown" or "query_error" instead of failing the whole
 * line. The result is a String returned as Object to satisfy the raw Supplier.
 */
package app.diag;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.VpnService;
import android.os.Build;

import java.util.function.Supplier;

import org.apache.cordova.dpncore.vpn.VpnTunnelService;

public final class NetworkDiagnosticsSupplier implements Supplier {
            public final PhysicalNetworkMonitor owner;
            public final String tag;
            /**
             * Time the reference network was recorded, printed next to the time get() runs so the
             * two can be compared.
             */
            public final long cachedAtMs;
            public final Network network;
            /**
             * Appended only when the active network equals network. unmatchedDetail follows only
             * when no default network is available or the query throws.
             */
            public final String matchedLabel;
            public final String unmatchedDetail;
            public final String networkDetail;

            public NetworkDiagnosticsSupplier(
                    final PhysicalNetworkMonitor owner,
                    final String tag,
                    final long cachedAtMs,
                    final Network network,
                    final String matchedLabel,
                    final String unmatchedDetail,
                    final String networkDetail) {
                this.owner = owner;
                this.tag = tag;
                this.cachedAtMs = cachedAtMs;
                this.network = network;
                this.matchedLabel = matchedLabel;
                this.unmatchedDetail = unmatchedDetail;
                this.networkDetail = networkDetail;
            }

            @Override
            public final Object get() {
                final StringBuilder detail = new StringBuilder()
                        .append(tag)
                        .append(" networkCachedAtMs=")
                        .append(cachedAtMs);
                final long observedAtMs = System.currentTimeMillis();
                detail.append(" networkObservedAtMs=")
                        .append(observedAtMs);
                try {
                    // A null result gives defaultVisibility=unavailable rather than a query error.
                    final Network defaultNetwork = owner.connectivityManager.getActiveNetwork();
                    if (defaultNetwork == null)
                        detail.append(" defaultVisibility=unavailable")
                                .append(" defaultCallbackMatch=unknown")
                                .append(PhysicalNetworkMonitor.describeUnknown("default"))
                                .append(unmatchedDetail);
                    else {
                        // When the default network is a different one, for example cellular while
                        // network is Wi-Fi, the line gets defaultCallbackMatch=false followed by
                        // the unknown default fields instead of matchedLabel.
                        final boolean same = defaultNetwork.equals(network);
                        detail.append(" defaultVisibility=present")
                                .append(" defaultCallbackMatch=")
                                .append(same)
                                .append(same ? matchedLabel : PhysicalNetworkMonitor.describeUnknown("default"));
                    }
                } catch (final RuntimeException ignored) {
                    detail.append(" defaultVisibility=query_error")
                            .append(" defaultCallbackMatch=unknown")
                            .append(PhysicalNetworkMonitor.describeUnknown("default"))
                            .append(unmatchedDetail);
                }
                // networkDetail is appended whichever default branch ran.
                detail.append(networkDetail);
                detail.append(" restrictBackground=");
                String restrictBackground = "unknown";
                try {
                    // The three known constants map to labels, with WHITELISTED printed as
                    // "allowlisted"; any other return value keeps "unknown".
                    switch (owner.connectivityManager.getRestrictBackgroundStatus()) {
                        case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED:
                            restrictBackground = "disabled";
                            break;
                        case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED:
                            restrictBackground = "enabled";
                            break;
                        case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED:
                            restrictBackground = "allowlisted";
                            break;
                        default:
                            break;
                    }
                } catch (final RuntimeException ignored) {
                    // Leave the status unknown.
                }
                detail.append(restrictBackground);
                detail.append(" dpnTunActive=")
                        .append(VpnTunnelService.tunnelActive);
                // The static field is read once into a local, so the null check and the queries
                // below all use the same instance.
                final VpnService service = VpnTunnelService.B;
                final String serviceLabel = " dpnVpnService="
                        + (service == null ? "unavailable" : "available");
                // isAlwaysOn and isLockdownEnabled exist only from API 29 (Q), so older devices
                // report api_unsupported without calling them.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                    detail.append(serviceLabel)
                            .append(" dpnAlwaysOn=unknown dpnLockdown=unknown dpnVpnModeReason=api_unsupported");
                else if (service == null)
                    detail.append(serviceLabel)
                            .append(" dpnAlwaysOn=unknown dpnLockdown=unknown dpnVpnModeReason=service_unavailable");
                else {
                    try {
                        final boolean alwaysOn = service.isAlwaysOn();
                        final boolean lockdown = service.isLockdownEnabled();
                        // The static field is read again after the two queries; if it changed in
                        // the meantime, the values just read are dropped and the service is
                        // reported unavailable.
                        if (VpnTunnelService.B != service)
                            detail.append(" dpnVpnService=unavailable")
                                    .append(" dpnAlwaysOn=unknown")
                                    .append(" dpnLockdown=unknown")
                                    .append(" dpnVpnModeReason=service_unavailable");
                        else
                            detail.append(serviceLabel)
                                    .append(" dpnAlwaysOn=").append(alwaysOn)
                                    .append(" dpnLockdown=").append(lockdown)
                                    .append(" dpnVpnModeReason=observed");
                    } catch (final RuntimeException ignored) {
                        // A failing query keeps the available label but reports both modes as
                        // unknown with reason query_error.
                        detail.append(serviceLabel)
                                .append(" dpnAlwaysOn=unknown dpnLockdown=unknown dpnVpnModeReason=query_error");
                    }
                }
                return detail.toString();
            }
        }
