/*
 * Runs a local relay that accepts client sockets on one bound address, reads each client's first
 * byte to choose SOCKS5 or HTTP CONNECT handling in ProxyProtocols, and bridges client and
 * upstream with relay and pump. start binds the socket, then creates the worker pool and the
 * accept thread. stop tears these down and closes every socket in liveClients. That set is shared
 * with ProxyProtocols and relay, so stop can reach both client and upstream sockets. Outbound
 * sockets come from a Dialer; the default one resolves the host once and refuses non-public
 * addresses. start, rebind and stop are synchronized, so a restart never overlaps a teardown.
 */
package com.valvozo.arabamcebimde.phonelink.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Yerel geçiş sunucusu: HTTP CONNECT + SOCKS5. Protokol işleme
 * {@link ProxyProtocols}'e, yetkilendirme {@link ProxyAuthority}'e
 * devredilir. Çıkış bağlantıları {@link Dialer} üzerinden açılır; varsayılan
 * dikici yalnız genel (internet) adreslere bağlanır.
 *
 * <p>{@link #start} dinlemeyi ve worker havuzunu başlatır; her istemci
 * bağlantısı bir worker'a düşer. {@link #stop} dinlemeyi, tüm canlı
 * bağlantıları ve worker'ları kapatır. {@link #rebind} yeni adreste
 * yeniden başlatır.
 */
public final class CarosProxyServer {

    /** Hedefe çıkış bağlantısı açan kanca. */
    public interface Dialer {
        /**
         * Returns a connected socket or throws; the server always passes its own connectTimeoutMs
         * as timeoutMs.
         */
        Socket connect(String host, int port, int timeoutMs) throws IOException;
    }

    /** Yalnız genel (internet) IP'leri kabul eder: any-local, loopback,
     *  link-local, site-local, multicast, 0.0.0.0/8, 100.64/10 (CGNAT),
     *  198.18/15, 240+ ve fc00::/7 (ULA) reddedilir. */
    static boolean isPublic(InetAddress a) {
        // The built-in scope checks cover both IPv4 and IPv6; the byte checks below add ranges
        // these methods do not flag.
        if (a.isAnyLocalAddress() || a.isLoopbackAddress()
                || a.isLinkLocalAddress() || a.isSiteLocalAddress()
                || a.isMulticastAddress()) {
            return false;
        }
        byte[] b = a.getAddress();
        if (b.length == 4) {
            int o0 = b[0] & 0xFF;
            int o1 = b[1] & 0xFF;
            return o0 != 0                                     // 0.0.0.0/8
                    && !(o0 == 100 && o1 >= 64 && o1 < 128)    // 100.64/10 CGNAT
                    && !(o0 == 198 && (o1 == 18 || o1 == 19))  // 198.18/15 bench
                    && !(o0 >= 240);                            // rezerve (240+)
        }
        // Any other length is a 16-byte IPv6 address. Clearing the lowest bit of the first byte
        // matches both the fc and fd prefixes: 0xFD & 0xFE = 0xFC, so the address is rejected.
        return (b[0] & 0xFE) != 0xFC;                          // fc00::/7 ULA
    }
    private static final Dialer DEFAULT_DIALER =
            (host, port, timeout) -> {
                // Yalnız GENEL (internet) hedefler. Çözümleme burada yapılır ve
                // doğrulanan adrese bağlanılır → sonradan yeniden çözümleme
                // (DNS rebinding) muhafızı atlatamaz.
                InetAddress addr = InetAddress.getByName(host);
                if (!isPublic(addr)) {
                    throw new IOException("hedef yerel ağ");
                }
                Socket s = new Socket();
                s.connect(new InetSocketAddress(addr, port), timeout);
                return s;
            };

    private final ProxyAuthority authority;
    private final ProxyMetrics metrics;
    private final Dialer dialer;
    /**
     * Used both as the outbound connect timeout and as the client socket's read timeout; a value
     * of 0 means wait forever in both Socket calls.
     */
    private final int connectTimeoutMs;

    /**
     * Volatile because the accept thread reads it while start and stop write it on other threads.
     */
    private volatile boolean running = false;
    private volatile ServerSocket serverSocket;
    private volatile Thread acceptThread;
    /**
     * Replaced by each start and nulled by stop; acceptLoop treats null as shutdown.
     */
    private volatile ExecutorService workers;

    /**
     * Concurrent set because the accept thread, workers, relay threads and stop all add to it,
     * remove from it or iterate it at the same time.
     */
    private final Set<Socket> liveClients = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private volatile int boundPort = -1;
    private volatile InetAddress boundAddress;

    public CarosProxyServer(ProxyAuthority authority, ProxyMetrics metrics,
                            Dialer dialer, int connectTimeoutMs) {
        if (authority == null || metrics == null || dialer == null) {
            throw new IllegalArgumentException();
        }
        this.authority = authority;
        this.metrics = metrics;
        this.dialer = dialer;
        this.connectTimeoutMs = connectTimeoutMs;
    }

    public CarosProxyServer(ProxyAuthority authority, ProxyMetrics metrics) {
        // Uses the public-only default dialer with a 15 000 ms timeout.
        this(authority, metrics, DEFAULT_DIALER, 15_000);
    }

    /**
     * Dinlemeyi verilen adres + portta başlatır (varsa önceki dinleme
     * durdurulur). {@code port = 0} boş bir port seçer; bağlanılan port
     * döner.
     */
    public synchronized int start(InetAddress bindAddress, int port) throws IOException {
        if (bindAddress == null) {
            throw new IllegalArgumentException("bindAddress null");
        }
        // Releases the old socket, threads and clients before binding, so restarting on the same
        // address and port works.
        stop();
        ServerSocket ss = new ServerSocket();
        // Must be set before bind, so a port that was just closed can be bound again at once.
        ss.setReuseAddress(true);
        // 64 is the backlog of pending, not yet accepted connections.
        ss.bind(new InetSocketAddress(bindAddress, port), 64);
        this.serverSocket = ss;
        this.boundAddress = bindAddress;
        // Reads back the real port, which matters when port 0 asked the system to pick one.
        this.boundPort = ss.getLocalPort();
        // Set before the accept thread starts, so the loop condition holds on its first check.
        this.running = true;
        // One thread per concurrent client, reused when idle; the threads are daemons, so they
        // never keep the process alive.
        this.workers = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "caros-proxy-worker");
            t.setDaemon(true);
            return t;
        });
        Thread at = new Thread(this::acceptLoop, "caros-proxy-accept");
        at.setDaemon(true);
        this.acceptThread = at;
        at.start();
        return boundPort;
    }

    /** Yeni adreste yeniden kurar (mevcutsa kapatır). */
    public synchronized int rebind(InetAddress newAddress, int port) throws IOException {
        // Behaves exactly like start, which already stops any current listener first.
        return start(newAddress, port);
    }

    /** Dinlemeyi keser; accept thread'ini, tüm bağlantıları ve worker'ları
     *  kapatır. */
    public synchronized void stop() {
        // Cleared first so acceptLoop ends rather than accepting again.
        running = false;
        ServerSocket ss = serverSocket;
        serverSocket = null;
        if (ss != null) {
            // Closing the server socket makes a blocked accept() in acceptLoop throw, which ends
            // the loop.
            try { ss.close(); } catch (IOException ignored) { }
        }
        Thread at = acceptThread;
        acceptThread = null;
        if (at != null) {
            at.interrupt();
        }
        // Closing each socket makes blocked reads in workers and pump threads fail, which unwinds
        // their relays.
        for (Socket c : liveClients) {
            try { c.close(); } catch (IOException ignored) { }
        }
        liveClients.clear();
        if (workers != null) {
            // Interrupts running handlers and drops queued ones.
            workers.shutdownNow();
            workers = null;
        }
        boundPort = -1;
    }

    public boolean isRunning() { return running; }

    /** Bağlanılan port (çalışmıyorsa -1). */
    public int boundPort() { return boundPort; }

    /** Son bağlanılan arayüz adresi. */
    public InetAddress boundAddress() { return boundAddress; }

    // ---- accept + dispatch -------------------------------------------

    private void acceptLoop() {
        // Snapshot of the socket, so a later start that replaces serverSocket does not redirect
        // this loop; an old loop ends when its own socket closes.
        ServerSocket ss = serverSocket;
        while (running && ss != null && !ss.isClosed()) {
            Socket client;
            try {
                client = ss.accept();
            } catch (IOException e) {
                // Any accept error ends the loop, so nothing is accepted again until start runs.
                return; // stop() kapattı
            }
            // Registered before dispatch, so stop can close the socket even while its task is
            // still queued.
            liveClients.add(client);
            ExecutorService w = workers;
            // Null when stop ran between accept and this read.
            if (w == null) {
                closeQuiet(client);
                return; // stop() worker'ı da kapattı
            }
            try {
                w.submit(() -> handleClient(client));
            } catch (RejectedExecutionException e) {
                // stop shut the pool down after the read above.
                liveClients.remove(client);
                closeQuiet(client);
                return;
            }
        }
    }

    private void handleClient(Socket client) {
        try {
            // Bounds how long a silent client can hold a worker during the handshake.
            client.setSoTimeout(connectTimeoutMs);
            InputStream cin = client.getInputStream();
            // The first byte picks the protocol: 0x05 is SOCKS version 5. Any other byte is
            // treated as the start of an HTTP request line and passed on, so it is not lost.
            int first = cin.read();
            // The client closed without sending anything.
            if (first == -1) {
                return;
            }
            if (first == 0x05) {
                ProxyProtocols.handleSocks5(client, cin, authority, metrics, dialer, connectTimeoutMs, liveClients);
            } else {
                ProxyProtocols.handleHttpConnect(client, cin, first, authority, metrics, dialer, connectTimeoutMs, liveClients);
            }
        } catch (IOException e) {
            // istemci gürültüsü — kaydedilmez
        } finally {
            // Runs whatever the handler did, so the set never keeps finished clients.
            liveClients.remove(client);
            closeQuiet(client);
        }
    }

    // ---- taşıma helper'ları (paket-içi) -------------------------------

    static void closeQuiet(Socket s) {
        if (s != null) {
            try { s.close(); } catch (IOException ignored) { }
        }
    }

    /** İki soket arasında iki yönlü köprü; bitince upstream kapatılır. */
    static void relay(Socket client, Socket upstream, ProxyMetrics metrics,
                      Set<Socket> live) {
        // Registering the upstream lets stop close it too.
        live.add(upstream);
        metrics.onConnectionOpened();
        // The download direction gets its own thread; the upload direction runs in the calling
        // worker.
        Thread down = new Thread(
                () -> pump(upstream, client, metrics, true),
                "caros-proxy-down");
        down.setDaemon(true);
        down.start();
        // Returns on client EOF or error, after half-closing upstream's output.
        pump(client, upstream, metrics, false); // up-yön bu thread'de
        try {
            // Waits at most 2 s for the download side; upstream is then closed anyway, which makes
            // a still-running down pump fail and exit.
            down.join(2000);
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag that the catch cleared.
            Thread.currentThread().interrupt();
        }
        live.remove(upstream);
        closeQuiet(upstream);
        metrics.onConnectionClosed();
    }

    /** {@code from} → {@code to} akışı; bitince {@code to} yarı kapatılır.
     *  {@code down} ise baytlar indirme, değilse yükleme sayılır. */
    private static void pump(Socket from, Socket to, ProxyMetrics metrics, boolean down) {
        // A 16 KiB buffer is allocated per direction, per connection.
        byte[] buf = new byte[16 * 1024];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                // Each chunk is flushed at once, so small interactive writes are not held back.
                out.flush();
                // Counted after a successful write, so a chunk whose write fails is not counted.
                if (down) {
                    metrics.addDown(n);
                } else {
                    metrics.addUp(n);
                }
            }
        } catch (IOException ignored) {
            // bir taraf kapandı — aşağıda yarı-kapatılıyor
        } finally {
            try {
                // The half-close sends EOF to the peer, while the other direction can keep flowing
                // until it ends on its own.
                to.shutdownOutput();
            } catch (IOException ignored) {
                // zaten kapalı
            }
        }
    }

    /**
     * Characters outside US-ASCII are encoded as '?'.
     */
    static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }
}
