/*
 * Drives CarosProxyServer over real loopback sockets in its two front ends: SOCKS5 with RFC 1929
 * username/password, and HTTP CONNECT with Basic proxy authorization. setUp binds a credential
 * built from a fixed token into a ProxyAuthority and starts a loopback echo server on its own
 * thread. It gives the proxy a dialer that records each requested host:port, then connects every
 * target to the echo server, except port 9, which fails as refused. Each test then checks relaying
 * by echo, the reply codes for refused dials, bad or missing credentials and unsupported requests,
 * and the ProxyMetrics counters. The last test uses the two-argument constructor, whose own dialer
 * must refuse a loopback target before any connection reaches the echo server.
 */
package com.valvozo.arabamcebimde.phonelink.proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ProxyProtocolsTest {
    /**
     * Both the proxy and the echo server bind here, so no test traffic leaves the machine.
     */
    private static final InetAddress LO = InetAddress.getLoopbackAddress();
    private final ProxyAuthority authority = new ProxyAuthority();
    private final ProxyMetrics metrics = new ProxyMetrics();
    /**
     * The dialer runs on the proxy's threads while the test thread reads the list, hence a
     * copy-on-write list.
     */
    private final List<String> dialed = new CopyOnWriteArrayList<>();
    /**
     * Counts connections the echo server accepted; only the default-dialer test reads it. JUnit
     * builds a new instance per test, so the count starts at zero each time.
     */
    private final AtomicInteger echoed = new AtomicInteger();
    private ServerSocket echo;
    private CarosProxyServer server;
    /**
     * The Base64 password the bound credential accepts, used for both SOCKS and HTTP Basic.
     */
    private String pass;

    @Before
    public void setUp() throws IOException {
        // The token is 32 bytes of value 7, so every test derives the same credential from it.
        byte[] tok = new byte[32];
        Arrays.fill(tok, (byte) 7);
        ProxyCredential c = ProxyCredential.fromToken(tok);
        pass = c.passwordBase64();
        // Binding the credential is what lets authenticate succeed; without it every auth below
        // would be rejected.
        authority.bindSession(c);
        // Port 0 lets the system pick a free port, read later with getLocalPort; the backlog is 8
        // and the socket binds to loopback only.
        echo = new ServerSocket(0, 8, LO);
        Thread t = new Thread(() -> {
            try {
                // Runs until tearDown closes echo; accept then throws and the catch ends the
                // thread.
                while (true) {
                    Socket s = echo.accept();
                    echoed.incrementAndGet();
                    // A relay thread whose client never closes ends by timeout after 5 s instead
                    // of blocking forever.
                    s.setSoTimeout(5000);
                    new Thread(() -> {
                        try (Socket x = s) {
                            // Copies every byte back until the client closes its side or the read
                            // times out.
                            x.getInputStream().transferTo(x.getOutputStream());
                        } catch (IOException ignored) { }
                    }).start();
                }
            } catch (IOException ignored) { }
        });
        // As a daemon, a thread still blocked in accept cannot keep the JVM alive after the tests.
        t.setDaemon(true);
        t.start();
        // Every target goes to the loopback echo server; the requested one is only recorded.
        server = new CarosProxyServer(authority, metrics, (h, p, to) -> {
            dialed.add(h + ":" + p);
            // The target is recorded before the refusal, so refused dials still show up in dialed.
            if (p == 9) throw new ConnectException("refused");
            Socket s = new Socket();
            s.connect(new InetSocketAddress(LO, echo.getLocalPort()), to);
            return s;
        }, 3000);
        // Port 0 again; tests connect through boundPort.
        server.start(LO, 0);
    }

    @After
    public void tearDown() throws IOException {
        // Stopping the proxy first closes its relays before their echo peers go away.
        server.stop();
        echo.close();
    }

    private Socket open(CarosProxyServer srv) throws IOException {
        Socket s = new Socket(LO, srv.boundPort());
        // A 3 s read timeout makes a missing reply fail the test rather than hang it.
        s.setSoTimeout(3000);
        return s;
    }

    private static byte[] read(Socket s, int n) throws IOException {
        byte[] b = new byte[n];
        // readFully blocks until exactly n bytes arrive and throws EOFException if the stream ends
        // sooner.
        new DataInputStream(s.getInputStream()).readFully(b);
        return b;
    }

    private static void assertEchoes(Socket s) throws IOException {
        s.getOutputStream().write("ping".getBytes(StandardCharsets.US_ASCII));
        assertEquals("ping", new String(read(s, 4), StandardCharsets.US_ASCII));
    }

    /** Greets with user/pass and authenticates; returns the RFC 1929 status byte. */
    private int socksAuth(Socket s, String pw) throws IOException {
        OutputStream o = s.getOutputStream();
        // Greeting: version 5 offering two methods, 0 (no auth) and 2 (username/password). The
        // proxy must pick 2, so the reply has to be {5, 2}.
        o.write(new byte[]{5, 2, 0, 2});
        assertArrayEquals(new byte[]{5, 2}, read(s, 2));
        byte[] u = ProxyCredential.USERNAME.getBytes(StandardCharsets.US_ASCII);
        byte[] p = pw.getBytes(StandardCharsets.US_ASCII);
        // Sub-negotiation version 1, then the length-prefixed username and password. write(int)
        // sends only the low byte, so each must be under 256 bytes.
        o.write(1);
        o.write(u.length);
        o.write(u);
        o.write(p.length);
        o.write(p);
        // The reply is version then status; 0 means accepted, anything else rejected.
        return read(s, 2)[1];
    }

    /** Sends a CONNECT request with ATYP + address and port; returns the REP byte. */
    private static int socksConnect(Socket s, byte[] atypAddr, int port) throws IOException {
        OutputStream o = s.getOutputStream();
        // VER 5, CMD 1 (CONNECT), RSV 0; the caller's bytes then give ATYP and address.
        o.write(new byte[]{5, 1, 0});
        o.write(atypAddr);
        // Port big-endian: 8123 becomes 0x1F, 0xBB.
        o.write(new byte[]{(byte) (port >> 8), (byte) port});
        byte[] head = read(s, 4);
        // Drains the bound address and port so the stream is positioned at relayed data. ATYP 4
        // means 16 IPv6 bytes; any other value is read as 4 IPv4 bytes, plus the 2 port bytes.
        read(s, (head[3] == 4 ? 16 : 4) + 2);
        return head[1];
    }

    /**
     * Reads one byte at a time so nothing past the blank line that ends the headers is consumed;
     * relayed bytes stay for assertEchoes. If the stream ends first, it returns what it got.
     */
    private static String http(Socket s, String req) throws IOException {
        s.getOutputStream().write(req.getBytes(StandardCharsets.US_ASCII));
        InputStream in = s.getInputStream();
        StringBuilder b = new StringBuilder();
        while (!b.toString().endsWith("\r\n\r\n")) {
            int c = in.read();
            if (c < 0) break;
            b.append((char) c);
        }
        return b.toString();
    }

    @Test
    public void socks5RelaysAllAddressTypesOnlyWithTheCredential() throws IOException {
        int ep = echo.getLocalPort();
        // ATYP 4 followed by 16 address bytes whose last is 1, that is ::1.
        byte[] v6 = new byte[17];
        v6[0] = 4;
        v6[16] = 1;
        // ATYP 3, a length byte of 9, then the nine letters of localhost.
        byte[] dom = {3, 9, 'l', 'o', 'c', 'a', 'l', 'h', 'o', 's', 't'};
        for (byte[] a : new byte[][]{{1, 127, 0, 0, 1}, dom, v6}) {
            try (Socket s = open(server)) {
                assertEquals(0, socksAuth(s, pass));
                assertEquals(0, socksConnect(s, a, ep));
                assertEchoes(s);
            }
        }
        // The dialer receives the host as sent: IPv4 as dotted text, the domain unresolved, and
        // IPv6 in Java's full textual form.
        assertEquals(Arrays.asList("127.0.0.1:" + ep, "localhost:" + ep, "0:0:0:0:0:0:0:1:" + ep),
                dialed);
        assertEquals(3, metrics.totalConnections());
        try (Socket s = open(server)) {
            assertEquals(0, socksAuth(s, pass));
            // The dialer throws for port 9, and the proxy must answer REP 5 (connection refused)
            // instead of relaying.
            assertEquals(5, socksConnect(s, new byte[]{1, 127, 0, 0, 1}, 9));
        }
        try (Socket s = open(server)) {
            assertEquals(1, socksAuth(s, "wrong"));
            // After a failed password the proxy closes, so the next read sees end of stream.
            assertEquals(-1, s.getInputStream().read());
        }
        try (Socket s = open(server)) {
            // Offers only method 0, without username/password; the proxy answers 0xFF (no
            // acceptable method) and closes.
            s.getOutputStream().write(new byte[]{5, 1, 0});
            assertArrayEquals(new byte[]{5, (byte) 0xFF}, read(s, 2));
            assertEquals(-1, s.getInputStream().read());
        }
        // Of the six connections four authenticated; the counters expect one rejected credential
        // and one challenge.
        assertEquals(1, metrics.rejectedAuth());
        assertEquals(1, metrics.challenged());
        // Three relays plus the refused port-9 dial; connections that failed authentication never
        // reach the dialer.
        assertEquals(4, dialed.size());
    }

    @Test
    public void httpConnectRelaysOnlyWithTheCredential() throws IOException {
        int ep = echo.getLocalPort();
        // The Basic value is Base64 of username:password.
        String basic = Base64.getEncoder().encodeToString(
                (ProxyCredential.USERNAME + ":" + pass).getBytes(StandardCharsets.US_ASCII));
        // An IPv6 literal in brackets; the headers are left open so each request appends its own
        // last lines.
        String req = "CONNECT [::1]:" + ep + " HTTP/1.1\r\nHost: x\r\n";
        try (Socket s = open(server)) {
            // A lowercase header name must still be recognized.
            String r = http(s, req + "proxy-authorization: Basic " + basic + "\r\n\r\n");
            assertTrue(r, r.startsWith("HTTP/1.1 200"));
            assertEchoes(s);
        }
        // The brackets are stripped before dialing, so the dialer sees ::1.
        assertEquals(Arrays.asList("::1:" + ep), dialed);
        try (Socket s = open(server)) {
            String r = http(s, "CONNECT 127.0.0.1:9 HTTP/1.1\r\nProxy-Authorization: Basic "
                    + basic + "\r\n\r\n");
            // A refused dial comes back as 502 Bad Gateway.
            assertTrue(r, r.startsWith("HTTP/1.1 502"));
        }
        try (Socket s = open(server)) {
            String r = http(s, req + "\r\n");
            // With no credential the proxy answers 407 with a Basic challenge.
            assertTrue(r, r.startsWith("HTTP/1.1 407") && r.contains("Proxy-Authenticate: Basic"));
        }
        try (Socket s = open(server)) {
            String bad = Base64.getEncoder().encodeToString(
                    (ProxyCredential.USERNAME + ":nope").getBytes(StandardCharsets.US_ASCII));
            String r = http(s, req + "Proxy-Authorization: Basic " + bad + "\r\n\r\n");
            // A wrong password also gets 407.
            assertTrue(r, r.startsWith("HTTP/1.1 407"));
        }
        try (Socket s = open(server)) {
            String r = http(s, "GET http://127.0.0.1:" + ep + "/ HTTP/1.1\r\nProxy-Authorization: "
                    + "Basic " + basic + "\r\n\r\n");
            // Even with a valid credential, a plain GET with an absolute URI is refused with 405;
            // only CONNECT is relayed.
            assertTrue(r, r.startsWith("HTTP/1.1 405"));
        }
        assertEquals(1, metrics.challenged());
        assertEquals(1, metrics.rejectedAuth());
        // Only the ::1 relay and the refused port 9 dialed; neither rejected requests nor the GET
        // reached the dialer.
        assertEquals(2, dialed.size());
    }

    @Test
    public void defaultDialerRefusesLoopbackTarget() throws IOException {
        // The two-argument constructor brings its own dialer rather than the recording one from
        // setUp.
        CarosProxyServer def = new CarosProxyServer(authority, metrics);
        def.start(LO, 0);
        try (Socket s = open(def)) {
            assertEquals(0, socksAuth(s, pass));
            // REP 2 (not allowed by ruleset) for a loopback target, even though the credential is
            // accepted.
            assertEquals(2, socksConnect(s, new byte[]{1, 127, 0, 0, 1}, echo.getLocalPort()));
        } finally {
            def.stop();
        }
        // Zero accepted connections shows the target was refused before any connection attempt.
        assertEquals(0, echoed.get());
    }
}
