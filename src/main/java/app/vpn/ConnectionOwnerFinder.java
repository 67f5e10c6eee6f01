/*
 * Finds which app uid owns a TCP or UDP connection by scanning the Linux /proc/net tables. findUid
 * checks the protocol and ports, formats both endpoints through ImageHelper.fromInetAddress, scans
 * the IPv4 table and then its "6" IPv6 table with parseProcFile, and folds the two results
 * together with mergeResults. Each table row is scored against both endpoints, and only the uids
 * of the top-scoring rows are kept. A uid is returned only when exactly one uid holds the top
 * score; otherwise the result is -1.
 */
package app.vpn;

import app.window.UidResult;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

public abstract class ConnectionOwnerFinder {

    public static UidResult parseProcFile(
            String filePath,
            boolean dualStack,
            int protocol,
            ImageHelper local,
            ImageHelper remote) {
        // Starts at score -1 with no uids, so any row scoring 0 or more replaces it. The same
        // empty result is returned when the file can't be read.
        UidResult best = new UidResult(-1, new HashSet<Integer>());
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(filePath),
                        StandardCharsets.US_ASCII))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.trim().split("\\s+");
                // Skips header and malformed lines. A data row has at least eight
                // whitespace-separated fields and begins with an entry number ending in a colon,
                // such as "0:".
                if (parts.length < 8 || !parts[0].endsWith(":")) {
                    continue;
                }
                UidResult procLocal  = UidResult.parse(parts[1]);
                UidResult procRemote = UidResult.parse(parts[2]);
                // Field 1 is the local address, field 2 the remote address and field 7 the uid,
                // following the layout of the kernel's /proc/net tables.
                String uidStr = parts[7];
                int rowUid = -1;
                try {
                    rowUid = Integer.parseInt(uidStr);
                } catch (NumberFormatException ignored) {}
                // Rows whose addresses don't parse, or whose uid isn't a non-negative number, are
                // skipped.
                if (procLocal == null || procRemote == null || rowUid < 0) continue;
                int localScore = procLocal.matchScore(local, dualStack, false);
                if (localScore < 0) continue;
                // A negative score from either endpoint means the row doesn't match. Only the
                // remote comparison gets the extra flag, and it is set only for UDP (protocol 17).
                int remoteScore = procRemote.matchScore(remote, dualStack,
                        protocol == 17);
                if (remoteScore < 0) continue;
                int score = localScore + remoteScore;
                // A higher score replaces the uid set, and a tie adds the uid to a fresh copy of
                // it. For example, rows scoring 3, 5 and 5 with uids 10, 20 and 30 end with score
                // 5 and uids {20, 30}.
                if (score > best.score) {
                    Set<Integer> uids = new HashSet<>();
                    uids.add(rowUid);
                    best = new UidResult(score, uids);
                } else if (score == best.score) {
                    Set<Integer> uids = new HashSet<>((HashSet) best.uids);
                    uids.add(rowUid);
                    best = new UidResult(best.score, uids);
                }
            }
        } catch (IOException | SecurityException e) {
            // A read or permission failure discards any partial result.
            best = new UidResult(-1, new HashSet<Integer>());
        }
        return best;
    }

    /**
     * Keeps whichever result has the higher score. On equal non-negative scores the two uid sets
     * are joined into a new result; when both scores are negative, a is returned.
     */
    public static UidResult mergeResults(UidResult a, UidResult b) {
        if (b.score > a.score) return b;
        if (b.score < a.score || b.score < 0) return a;
        Set<Integer> merged = new HashSet<>((HashSet) a.uids);
        merged.addAll((HashSet) b.uids);
        return new UidResult(a.score, merged);
    }

    public static int findUid(
            int protocol,
            String sourceIp,
            int sourcePort,
            String destIp,
            int destPort) {
        // Only TCP (6) and UDP (17) are supported, and ports outside 0 to 65535 are rejected.
        if (protocol != 6 && protocol != 17) return -1;
        if (sourcePort < 0 || sourcePort > 65535) return -1;
        if (destPort   < 0 || destPort   > 65535) return -1;
        ImageHelper local;
        ImageHelper remote;
        String basePath;
        // An address that can't be resolved makes the lookup return -1 instead of throwing.
        try {
            local  = ImageHelper.fromInetAddress(sourcePort, sourceIp);
            remote = ImageHelper.fromInetAddress(destPort,   destIp);
            basePath = (protocol == 6) ? "/proc/net/tcp" : "/proc/net/udp";
        } catch (Exception e) {
            return -1;
        }
        UidResult result = new UidResult(-1, new HashSet<Integer>());
        result = mergeResults(result, parseProcFile(basePath,        false, protocol, local, remote));
        result = mergeResults(result, parseProcFile(basePath + "6", true,  protocol, local, remote));
        // Returns -1 when nothing matched or when several uids tie at the best score.
        if (result.score < 0 || ((HashSet) result.uids).size() != 1) return -1;
        return (Integer) ((HashSet) result.uids).iterator().next();
    }
}
