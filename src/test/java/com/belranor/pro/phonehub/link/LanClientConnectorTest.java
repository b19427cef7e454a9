/*
 * Exercises LanClientConnector's TCP connect and its beacon listening under
 * LanAddressPolicy.LOCAL_ONLY, plus the policy's isLocal rules. The binder counts every socket
 * handed to it in bound. A policy refusal, which comes before any socket exists, leaves the count
 * at zero, which tells it apart from a bind failure.
 */
package com.belranor.pro.phonehub.link;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class LanClientConnectorTest {
    /**
     * 32 hex digits, the fingerprint form LanBeacon.hintOf shortens to an 8-digit hint.
     */
    private static final String FP = "0123456789abcdef0123456789abcdef";
    private final InetAddress lo = InetAddress.getLoopbackAddress();
    /**
     * JUnit builds a new instance for each test method, so bound starts at zero in every test.
     */
    private int bound;

    /** Counts binds; when refuse is set it throws, so a socket that slipped past the policy never connects. */
    private LanClientConnector.NetworkBinder binder(boolean refuse) {
        return new LanClientConnector.NetworkBinder() {
            @Override public void bind(Socket s) throws IOException { b(); }
            @Override public void bind(DatagramSocket s) throws IOException { b(); }
            private void b() throws IOException {
                bound++;
                if (refuse) throw new IOException("bind");
            }
        };
    }

    @Test(timeout = 10_000)
    public void connectRefusesPublicHostBeforeAnySocketAndReachesLoopback() throws Exception {
        try {
            LanClientConnector.connect(InetAddress.getByName("203.0.113.7"), 47652, 1000,
                    LanAddressPolicy.LOCAL_ONLY, binder(true));
            fail();
        } catch (IOException e) {
            // binder(true) would throw on bind as well, so bound staying 0 shows the public host
            // was refused before any socket reached the binder.
            assertEquals(0, bound);
        }
        try (ServerSocket server = new ServerSocket(0, 1, lo)) {
            PhoneHubChannel ch = LanClientConnector.connect(lo, server.getLocalPort(), 2000,
                    LanAddressPolicy.LOCAL_ONLY, binder(false));
            // Exactly one bind for the loopback connect, and a byte written on the channel arrives
            // at the accepted peer.
            assertEquals(1, bound);
            try (Socket peer = server.accept()) {
                ch.output().write(42);
                ch.output().flush();
                assertEquals(42, peer.getInputStream().read());
            } finally {
                ch.closeQuietly();
            }
        }
    }

    @Test
    public void localAddressRules() throws Exception {
        // Accepted: loopback, the private IPv4 ranges including both ends of 172.16 to 172.31,
        // IPv4 and IPv6 link-local, and fc and fd unique-local IPv6.
        for (String a : new String[] {"127.0.0.1", "::1", "10.1.2.3", "172.16.0.1", "172.31.255.1",
                "192.168.49.1", "169.254.1.1", "fe80::1", "fd12::1", "fc00::1"}) {
            assertTrue(a, LanAddressPolicy.isLocal(InetAddress.getByName(a)));
        }
        // Refused: public, just past 172.31, 100.64, wildcard, multicast, documentation, and
        // fe00::1, which lies outside fe80 link-local.
        for (String a : new String[] {"8.8.8.8", "172.32.0.1", "100.64.0.1", "0.0.0.0", "::",
                "224.0.0.251", "ff02::1", "2001:db8::1", "fe00::1"}) {
            assertFalse(a, LanAddressPolicy.isLocal(InetAddress.getByName(a)));
        }
        assertFalse(LanAddressPolicy.isLocal(null));
    }

    @Test(timeout = 10_000)
    public void beaconOfOwnCarFoundOthersAndMalformedIgnored() throws Exception {
        try (DatagramSocket listen = LanClientConnector.openBeaconSocket(0, binder(false));
             DatagramSocket car = new DatagramSocket(0, lo)) {
            assertEquals(1, bound);
            String hint = LanBeacon.hintOf(FP);
            assertTrue(hint.matches("[0-9a-f]{8}"));
            int port = listen.getLocalPort();
            // Three decoys come before the real beacon: another car's hint, port 0 and an extra
            // trailing field; awaitBeacon must skip them and return the fourth.
            for (byte[] p : new byte[][] {
                    LanBeacon.payload(LanBeacon.hintOf("ffffffffffffffffffffffffffffffff"), 40001),
                    ("PHONEHUB1 " + hint + " 0").getBytes(StandardCharsets.US_ASCII),
                    ("PHONEHUB1 " + hint + " 47652 x").getBytes(StandardCharsets.US_ASCII),
                    LanBeacon.payload(hint, 47652)}) {
                car.send(new DatagramPacket(p, p.length, lo, port));
            }
            LanClientConnector.Found f = LanClientConnector.awaitBeacon(listen, 5000,
                    LanAddressPolicy.LOCAL_ONLY, hint);
            assertNotNull(f);
            assertEquals(lo, f.host);
            assertEquals(47652, f.port);
            assertEquals(hint, f.idHint);
            byte[] other = LanBeacon.payload(LanBeacon.hintOf("ffffffffffffffffffffffffffffffff"), 40001);
            car.send(new DatagramPacket(other, other.length, lo, port));
            long t0 = System.currentTimeMillis();
            // Only another car's beacon arrives, so awaitBeacon returns null when its 300 ms
            // window ends; the 3-second bound checks that it does not keep waiting.
            assertNull(LanClientConnector.awaitBeacon(listen, 300, LanAddressPolicy.LOCAL_ONLY, hint));
            assertTrue(System.currentTimeMillis() - t0 < 3000);
        }
    }
}
