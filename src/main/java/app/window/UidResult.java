package app.window;

import java.util.Locale;

import app.vpn.ImageHelper;

/**
 * A scored set of socket owner uids, or for a parsed /proc/net row its port (score) and address
 * hex (uids).
 */
public final class UidResult {
    public final int score;
    public final Object uids;

    public UidResult(int score, Object uids) {
        this.score = score;
        this.uids = uids;
    }

    /**
     * Parses "HEXADDR:HEXPORT" as written in /proc/net. Null when the text is malformed.
     */
    public static UidResult parse(String field) {
        int colon = field.indexOf(':');
        if (colon < 0 || colon != field.lastIndexOf(':')) return null;
        String address = field.substring(0, colon).toUpperCase(Locale.ROOT);
        String port = field.substring(colon + 1);
        if ((address.length() != 8 && address.length() != 32) || !address.matches("[0-9A-F]+")
                || port.isEmpty() || port.length() > 4 || !port.matches("[0-9A-Fa-f]+")) {
            return null;
        }
        return new UidResult(Integer.parseInt(port, 16), address);
    }

    /**
     * 2 for the same address and port, 1 for the wildcard address on that port, 0 for an
     * unconnected UDP remote, -1 for no match.
     */
    public int matchScore(ImageHelper want, boolean dualStack, boolean udpRemote) {
        String address = (String) this.uids;
        boolean wildcard = address.matches("0+");
        if (udpRemote && wildcard && this.score == 0) return 0;
        String wanted = (String) (dualStack ? want.extra : want.target);
        if (wanted == null || this.score != want.mode) return -1;
        if (wanted.equals(address)) return 2;
        return wildcard ? 1 : -1;
    }
}
