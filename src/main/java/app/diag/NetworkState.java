/*
 * Holds one network path's state as display strings plus three timestamps, and renders them as a
 * key=value summary. Every text field starts as "unknown" (transport as "Unknown") until code sets
 * it. update fills the IPv4 and private DNS fields from LinkProperties, running all queries before
 * it assigns any field.
 */
package app.diag;

import android.net.LinkProperties;

public final class NetworkState {
        public String transport = "Unknown";
        public String validated = "unknown";
        public String captivePortal = "unknown";
        public String metered = "unknown";
        public String blocked = "unknown";
        public String ipv4Address = "unknown";
        public String ipv4DefaultRoute = "unknown";
        public String ipv4Dns = "unknown";
        public String privateDnsActive = "unknown";
        public String privateDnsServerNamePresent = "unknown";
        /**
         * Millisecond timestamps; 0 means never set and prints as "unknown".
         */
        public long capabilitiesAtMs;
        public long linkAtMs;
        public long blockedAtMs;

        public static String formatTimestamp(final long timestamp) {
            // Zero and negative values both print "unknown"; for example 0 gives "unknown" and
            // 1234 gives "1234".
            return timestamp > 0L ? Long.toString(timestamp) : "unknown";
        }

        /**
         * Each key gets the prefix, so prefix "physical" with path "wifi" starts "
         * physicalNetwork=wifi physicalTransport=…". The leading space lets the result be appended
         * straight onto another line.
         */
        public final String formatSummary(final String prefix, final String path) {
            return " " + prefix + "Network=" + path
                    + " " + prefix + "Transport=" + transport
                    + " " + prefix + "Validated=" + validated
                    + " " + prefix + "CaptivePortal=" + captivePortal
                    + " " + prefix + "Metered=" + metered
                    + " " + prefix + "Blocked=" + blocked
                    + " " + prefix + "Ipv4Address=" + ipv4Address
                    + " " + prefix + "Ipv4DefaultRoute=" + ipv4DefaultRoute
                    + " " + prefix + "Ipv4Dns=" + ipv4Dns
                    + " " + prefix + "PrivateDnsActive=" + privateDnsActive
                    + " " + prefix + "PrivateDnsServerNamePresent=" + privateDnsServerNamePresent
                    + " " + prefix + "CapabilitiesAtMs=" + formatTimestamp(capabilitiesAtMs)
                    + " " + prefix + "LinkAtMs=" + formatTimestamp(linkAtMs)
                    + " " + prefix + "BlockedAtMs=" + formatTimestamp(blockedAtMs);
        }

        public final void update(final LinkProperties properties, final long linkAtMs) {
            // Each anyMatch stops at the first matching element; an empty list yields "false", not
            // "unknown".
            final boolean ipv4 = properties
                    .getLinkAddresses()
                    .stream()
                    .anyMatch(new AddressPredicate(0));
            final boolean ipv4DefaultRoute = properties
                    .getRoutes()
                    .stream()
                    .anyMatch(new AddressPredicate(1));
            final boolean ipv4Dns = properties
                    .getDnsServers()
                    .stream()
                    .anyMatch(new AddressPredicate(2));
            final String privateDnsActive = Boolean.toString(properties.isPrivateDnsActive());
            // Only whether a server name is set is kept, never the name itself.
            final String privateDnsServerName =
                    Boolean.toString(properties.getPrivateDnsServerName() != null);
            // Fields are assigned only after every query has returned, so an exception from
            // LinkProperties leaves the previous values untouched.
            this.ipv4Address = Boolean.toString(ipv4);
            this.ipv4DefaultRoute = Boolean.toString(ipv4DefaultRoute);
            this.ipv4Dns = Boolean.toString(ipv4Dns);
            this.privateDnsActive = privateDnsActive;
            this.privateDnsServerNamePresent = privateDnsServerName;
            this.linkAtMs = linkAtMs;
        }
    }
