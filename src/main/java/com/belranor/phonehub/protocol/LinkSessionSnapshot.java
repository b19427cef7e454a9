/*
 * An immutable view of one LinkSession's counters and stage at the moment snapshot() was called,
 * for the diagnostics screen. All fields are plain values, so it can be read from any thread.
 */
package com.belranor.phonehub.protocol;

/** Oturum sayaçlarının anlık görüntüsü. */
public final class LinkSessionSnapshot {
    /** {@link LinkSession.State} adı. */
    public final String state;
    /** El sıkışmanın vardığı adım. */
    public final String handshakeStage;
    /** Anlaşılan sürüm; anlaşılmadan 0. */
    public final int protocolVersion;
    /** Oturum anahtarları kuruldu mu. */
    public final boolean encryptionActive;
    public final long heartbeatsSent;
    public final long heartbeatsReceived;
    /** Son geçerli gelen çerçeveden beri geçen süre; başlamamış oturumda -1. */
    public final long lastInboundAgeMs;
    public final long framesSent;
    public final long framesReceived;
    /** Çözülemeyen (bozulmuş) ve düşürülen kayıtlar. */
    public final long decryptFailures;
    /** Sayacı eski olduğu için düşürülen (tekrar) kayıtlar. */
    public final long replayRejections;

    LinkSessionSnapshot(String state, String handshakeStage, int protocolVersion,
                        boolean encryptionActive, long heartbeatsSent, long heartbeatsReceived,
                        long lastInboundAgeMs, long framesSent, long framesReceived,
                        long decryptFailures, long replayRejections) {
        this.state = state;
        this.handshakeStage = handshakeStage;
        this.protocolVersion = protocolVersion;
        this.encryptionActive = encryptionActive;
        this.heartbeatsSent = heartbeatsSent;
        this.heartbeatsReceived = heartbeatsReceived;
        this.lastInboundAgeMs = lastInboundAgeMs;
        this.framesSent = framesSent;
        this.framesReceived = framesReceived;
        this.decryptFailures = decryptFailures;
        this.replayRejections = replayRejections;
    }
}
