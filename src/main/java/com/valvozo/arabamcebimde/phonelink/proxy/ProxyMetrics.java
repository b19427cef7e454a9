/*
 * Counters of the relay server: connections (total and open), clients refused for a wrong
 * credential, clients challenged for a missing one, and bytes relayed each way. CarosProxyServer.relay
 * raises the connection and byte counters, ProxyProtocols the refused and challenged ones, and
 * PhoneLinkClient.diagnosticsJson reads them all. Every counter is an atomic, because worker,
 * pump and UI threads touch them at once.
 */
package com.valvozo.arabamcebimde.phonelink.proxy;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Geçiş sunucusunun sayaçları (iş parçacığı güvenli).
 */
public final class ProxyMetrics {
    private final AtomicLong total = new AtomicLong();
    private final AtomicLong active = new AtomicLong();
    private final AtomicLong rejectedAuth = new AtomicLong();
    private final AtomicLong challenged = new AtomicLong();
    private final AtomicLong bytesUp = new AtomicLong();
    private final AtomicLong bytesDown = new AtomicLong();

    public long totalConnections() { return total.get(); }

    public long activeConnections() { return active.get(); }

    /** Yanlış kimlikle reddedilen istemciler. */
    public long rejectedAuth() { return rejectedAuth.get(); }

    /** Kimlik göstermediği için kimlik istenen istemciler. */
    public long challenged() { return challenged.get(); }

    /** İstemciden hedefe giden baytlar. */
    public long bytesUp() { return bytesUp.get(); }

    /** Hedeften istemciye gelen baytlar. */
    public long bytesDown() { return bytesDown.get(); }

    void onConnectionOpened() {
        total.incrementAndGet();
        active.incrementAndGet();
    }

    void onConnectionClosed() {
        // A relay that outlives reset() still closes later; the floor keeps it from going negative.
        active.updateAndGet(v -> v > 0 ? v - 1 : 0);
    }

    void onAuthRejected() { rejectedAuth.incrementAndGet(); }

    void onChallenged() { challenged.incrementAndGet(); }

    void addUp(int n) { bytesUp.addAndGet(n); }

    void addDown(int n) { bytesDown.addAndGet(n); }

    /** Tüm sayaçları sıfırlar. */
    public void reset() {
        total.set(0);
        active.set(0);
        rejectedAuth.set(0);
        challenged.set(0);
        bytesUp.set(0);
        bytesDown.set(0);
    }
}
