/*
 * Opens real loopback sockets and checks that ConnectionOwnerFinder.findUid reports this process's
 * uid from /proc/self/status, or -1 when nothing matches. findUid takes a protocol number plus a
 * local and a remote address and port, and the test needs a Linux host with /proc.
 */
package app.vpn;

import static org.junit.Assert.assertEquals;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** Looks up real sockets of this process in this machine's /proc/net tables. */
public class ConnectionOwnerFinderTest {
    private static int myUid() throws Exception {
        // The Uid line lists the real, effective, saved and filesystem uids, so the second
        // whitespace-separated field is the real uid.
        for (String line : Files.readAllLines(Paths.get("/proc/self/status"))) {
            if (line.startsWith("Uid:")) return Integer.parseInt(line.split("\\s+")[1]);
        }
        throw new AssertionError("no Uid line");
    }

    @Test
    public void findsTheOwnerOfATcpConnection() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        try (ServerSocket server = new ServerSocket(0, 1, loopback);
             Socket client = new Socket(loopback, server.getLocalPort());
             Socket accepted = server.accept()) {
            int local = client.getLocalPort();
            int remote = server.getLocalPort();
            // Protocol 6 is TCP. Port 70000 lies past the 65535 port range, and protocol 1 is
            // ICMP, so both lookups give -1.
            assertEquals(myUid(), ConnectionOwnerFinder.findUid(6, "127.0.0.1", local, "127.0.0.1", remote));
            assertEquals(-1, ConnectionOwnerFinder.findUid(6, "127.0.0.1", 70000, "127.0.0.1", remote));
            assertEquals(-1, ConnectionOwnerFinder.findUid(1, "127.0.0.1", local, "127.0.0.1", remote));
        }
    }

    @Test
    public void anUnconnectedUdpSocketMatchesAnyRemote() throws Exception {
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0))) {
            int port = socket.getLocalPort();
            // Protocol 17 is UDP. The socket was never connected, yet a lookup with remote port
            // 5353 still finds it.
            assertEquals(myUid(), ConnectionOwnerFinder.findUid(17, "127.0.0.1", port, "127.0.0.1", 5353));
            // The same port over TCP has no socket.
            assertEquals(-1, ConnectionOwnerFinder.findUid(6, "127.0.0.1", port, "127.0.0.1", 5353));
        }
    }
}
