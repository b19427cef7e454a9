/*
 * One phone-hub link over a pair of streams, on either side (Config.serverSide: the car). start
 * sends the phone's HELLO (the car waits for it), starts a daemon reader thread and a timer, and
 * returns; every later step reaches the Listener from the session's own event thread, in order and
 * stamped with the session's generation.
 *
 * Wire: frames of [u8 type][u32 length][payload], the payload at most MAX_FRAME bytes. In the
 * clear: HELLO (phone: highest version, identity SPKI, ephemeral ECDH key, name, app version,
 * capabilities, invitation id) and SERVER_HELLO (car: chosen version, identity SPKI, ephemeral
 * key, name, app version, then its identity signature over the transcript hash of both hellos).
 * Byte strings are [u16 length][bytes], texts UTF-8 byte strings, lists [u8 count][texts]. From
 * then on both sides hold per-direction AES-GCM keys (HKDF of the ECDH secret, salted with the
 * transcript hash) and send RECORD frames: [u64 counter][ciphertext of kind byte + body], the
 * counter being both the nonce and the AAD. The phone's AUTH record carries its identity
 * signature and, for a first pairing, the invitation binding proof over the transcript hash; the
 * car answers FINISH (OK with its capabilities, or awaiting the user) or a CLOSE with the code
 * that refused it. A record whose counter is not above the last accepted one is a replay, one that
 * fails to decrypt was altered: both are dropped and counted. Once established, APP and HEARTBEAT
 * records flow both ways; the watchdog marks late inbound DEGRADED and long silence FAILED. A
 * plain CLOSE frame is only honoured before the peer's first authenticated record.
 */
package com.belranor.phonehub.protocol;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Telefon–araç bağlantı oturumu: el sıkışma, eşleşme, şifreli çerçeveler ve nabız.
 *
 * <p>Kimlik imzaları {@code SHA256withECDSA} ile EC (P-256) anahtarlarla atılır; bir
 * {@link LinkIdentitySigner} bu biçimde imza vermelidir.
 */
public final class LinkSession {

    public interface Clock {
        long nowMs();
    }

    /** Duvar saati; tanı zaman damgaları ve eşleşme kodu süresi için. */
    public static final Clock SYSTEM_CLOCK = System::currentTimeMillis;

    public enum State { IDLE, HANDSHAKING, AWAITING_USER_CONFIRM, CONNECTED, DEGRADED, FAILED, CLOSED }

    /** Geri çağrılar oturumun olay iş parçacığından, sırayla gelir. */
    public interface Listener {
        void onStateChanged(State state, long gen);

        /** Karşı tarafın bildirdiği yetenekler. */
        void onEstablished(List<String> grantedCapabilities, long gen);

        void onError(LinkErrorCode code, String safeDetails, long gen);

        /** Yalnız araç tarafında: tanınmayan telefon için gösterilecek kod. */
        void onPairingCodeReady(String code, long expiresAtMs, long gen);

        void onApplicationMessage(byte[] payload, long gen);
    }

    public static final class Config {
        /** true: araç tarafı (sunucu). */
        public boolean serverSide;
        public LinkIdentitySigner signer;
        public List<String> capabilities;
        public String appVersion;
        public String deviceName;
        /** Sürüm 2 (davet bağlama) destekleniyor mu; iki tarafta da açıksa 2, değilse 1. */
        public boolean phoneLinkV2;
        /**
         * Telefon: beklenen aracın parmak izi (zorunlu; başkası reddedilir). Araç: zaten güvendiği
         * telefon, yoksa null.
         */
        public String trustedPeerFingerprint;
        /** Telefon: ilk eşleşmenin QR daveti ya da null; gizli, oturum kurulurken kopyalanır. */
        public PairingInvitation invitation;
        /**
         * Araç: davet gizlilerinin bir kez alındığı kayıt. claim'e {@code System.nanoTime() /
         * 1_000_000} verilir; davetler de aynı saatle oluşturulmalıdır.
         */
        public InvitationRegistry invitations;
        /** Null olabilir. */
        public LinkDiagnosticBuffer diagnostics;
        public LinkDiagnosticEvent.Side side;
        public Listener listener;
        /** Kurulu oturumda nabız aralığı. */
        public long heartbeatIntervalMs = 5_000L;
        /** Bu kadar sessizlikten sonra DEGRADED. */
        public long degradeAfterMs = 12_000L;
        /** Bu kadar sessizlikten sonra FAILED (el sıkışma ve kullanıcı onayında da). */
        public long failAfterMs = 30_000L;
    }

    /** El sıkışmanın sonucu; oturumun alanlarına canlı bakar. */
    public final class Handshake {
        /** Anlaşılmadan önce 0. */
        public int negotiatedProtocolVersion() { return version; }

        public boolean invitationBound() { return invitationBound; }

        public boolean isEstablished() { return established; }

        /** Kimliği doğrulanmış karşı tarafın parmak izi; öncesinde null. */
        public String peerFingerprint() { return peerFingerprint; }
    }

    /** Uygulama mesajının en büyük boyu. */
    static final int MAX_MESSAGE = 64 * 1024;
    /** Counter, kind byte and GCM tag fit in the margin. */
    static final int MAX_FRAME = MAX_MESSAGE + 64;

    static final int T_HELLO = 1, T_SERVER_HELLO = 2, T_CLOSE = 3, T_RECORD = 4;
    private static final int R_AUTH = 1, R_FINISH = 2, R_APP = 3, R_HEARTBEAT = 4, R_CLOSE = 5;
    private static final int FINISH_OK = 0, FINISH_AWAIT_USER = 1;
    private static final int MAX_TEXT_CHARS = 256, MAX_LIST = 32;
    private static final long CLOSE_WRITE_WAIT_MS = 200L;

    private static final String L_TRANSCRIPT = "phonehub-link|transcript";
    private static final String L_CAR_SIG = "phonehub-link|car-sig|";
    private static final String L_PHONE_SIG = "phonehub-link|phone-sig|";
    private static final String L_KEYS = "phonehub-link|session-keys";
    private static final String L_CODE = "phonehub-link|pairing-code";

    /** Handshake steps, for the reader's checks and the snapshot. */
    private enum Step { START, HELLO_SENT, SERVER_HELLO_SENT, AUTH_SENT, AWAITING_USER, ESTABLISHED }

    private final Config cfg;
    private final long generation;
    private final Listener listener;
    private final LinkDiagnosticEvent.Side side;
    private final int maxVersion;
    private final Handshake handshake = new Handshake();
    private final ReentrantLock writeLock = new ReentrantLock();
    /** Delivers every callback in the order the state changed, off the session's locks. */
    private final ExecutorService events;
    /** Copied at construction, since the phone's caller wipes its invitation once start returns. */
    private final String inviteId;
    private volatile byte[] inviteSecret;

    private volatile State state = State.IDLE;
    private volatile Step step = Step.START;
    private volatile int version;
    private volatile boolean established;
    private volatile boolean invitationBound;
    private volatile String peerFingerprint;
    private volatile LinkErrorCode lastError;
    private volatile LinkErrorCode disconnectReason;

    private volatile DataInputStream in;
    private volatile OutputStream out;
    private volatile ScheduledExecutorService timer;

    // Handshake working state, touched only by start and then the reader thread.
    private byte[] helloPayload;
    private KeyPair ephemeral;
    private byte[] transcript;
    private byte[] peerSpki;
    private String peerInvitationId;
    private List<String> peerCapabilities = Collections.emptyList();
    private boolean proofSent;

    // Keys and counters: the send side under writeLock, the receive side on the reader thread.
    private Cipher sendCipher;
    private Cipher recvCipher;
    private volatile SecretKeySpec sendKey;
    private volatile SecretKeySpec recvKey;
    private long sendCounter;
    private long recvCounter;
    private volatile boolean peerAuthenticated;
    private volatile long lastInboundMono;

    private volatile long heartbeatsSent;
    private volatile long heartbeatsReceived;
    private volatile long framesSent;
    private volatile long framesReceived;
    private volatile long decryptFailures;
    private volatile long replayRejections;

    public LinkSession(Config cfg, long generation) {
        this.cfg = cfg;
        this.generation = generation;
        this.listener = cfg.listener;
        this.side = cfg.side != null ? cfg.side
                : cfg.serverSide ? LinkDiagnosticEvent.Side.CAR : LinkDiagnosticEvent.Side.PHONE;
        this.maxVersion = cfg.phoneLinkV2 ? 2 : 1;
        this.events = Executors.newSingleThreadExecutor(daemon("phonehub-link-events-" + generation));
        boolean invite = !cfg.serverSide && cfg.invitation != null;
        this.inviteId = invite ? cfg.invitation.invitationId() : null;
        this.inviteSecret = invite ? cfg.invitation.secretCopy() : null;
    }

    /**
     * Sends the phone's HELLO (the car sends nothing yet), then starts the reader and the timer and
     * returns at once; the handshake's outcome arrives through the listener. False when the
     * session was already started or closed, or no ephemeral key could be made.
     *
     * @throws IOException the HELLO could not be written; the session is then FAILED, silently
     */
    public boolean start(InputStream input, OutputStream output) throws IOException {
        synchronized (this) {
            if (state != State.IDLE) return false;
            state = State.HANDSHAKING;
        }
        in = new DataInputStream(input);
        out = output;
        lastInboundMono = monoMs();
        try {
            if (!cfg.serverSide) sendHello();
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            // No callbacks: the caller learns it from the exception or the false result.
            synchronized (this) {
                state = State.FAILED;
                lastError = LinkErrorCode.IO_ERROR;
                events.shutdown();
            }
            closeStreams();
            diag("hello", LinkErrorCode.IO_ERROR, LinkDiagnosticEvent.Severity.ERROR,
                    LinkDiagnosticEvent.Category.HANDSHAKE, e.getClass().getSimpleName());
            zeroInviteSecret();
            if (e instanceof IOException) throw (IOException) e;
            return false;
        }
        synchronized (this) {
            if (state == State.HANDSHAKING) post(() -> listener.onStateChanged(State.HANDSHAKING, generation));
        }
        ScheduledExecutorService t = Executors.newSingleThreadScheduledExecutor(
                daemon("phonehub-link-timer-" + generation));
        timer = t;
        long tick = Math.max(10L, Math.min(cfg.degradeAfterMs, cfg.failAfterMs) / 4);
        t.scheduleAtFixedRate(this::watchdog, tick, tick, TimeUnit.MILLISECONDS);
        long beat = Math.max(10L, cfg.heartbeatIntervalMs);
        t.scheduleAtFixedRate(this::heartbeat, beat, beat, TimeUnit.MILLISECONDS);
        Thread reader = daemon("phonehub-link-reader-" + generation).newThread(this::readLoop);
        reader.start();
        // A close racing with start may have run before the timer existed.
        if (isTerminal(state)) t.shutdown();
        return true;
    }

    /** Karşıya sebebi bildirir (elden geldiğince) ve CLOSED olur. */
    public void close(LinkErrorCode reason) {
        end(State.CLOSED, reason, false, true, "yerel kapatma");
    }

    /** Yalnız kurulu oturumda; boyut sınırı aşılırsa ya da yazılamazsa false. */
    public boolean sendApplicationMessage(byte[] payload) {
        State s = state;
        if (payload == null || payload.length > MAX_MESSAGE
                || (s != State.CONNECTED && s != State.DEGRADED)) {
            return false;
        }
        try {
            sendRecord(R_APP, payload);
            return true;
        } catch (IOException e) {
            fail(LinkErrorCode.IO_ERROR, "yazma: " + e.getClass().getSimpleName());
            return false;
        }
    }

    /** Oturumun kendi hatası (FAILED sebebi); yoksa null. */
    public LinkErrorCode lastError() { return lastError; }

    /** CLOSED sebebi: yerel close'un ya da karşının bildirdiği kod. */
    public LinkErrorCode disconnectReason() { return disconnectReason; }

    public Handshake handshake() { return handshake; }

    public LinkSessionSnapshot snapshot() {
        State s = state;
        return new LinkSessionSnapshot(s.name(), step.name(), version, sendKey != null,
                heartbeatsSent, heartbeatsReceived,
                s == State.IDLE ? -1L : monoMs() - lastInboundMono,
                framesSent, framesReceived, decryptFailures, replayRejections);
    }

    /**
     * Fingerprint of an identity key: the first 16 bytes of SHA-256 over its SPKI encoding, as 32
     * lower-hex characters (PairingInvitation.FINGERPRINT_HEX_CHARS). Both sides, the QR and the
     * trust stores use this one derivation.
     */
    public static String fingerprintOf(byte[] spki) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(spki);
            StringBuilder sb = new StringBuilder(PairingInvitation.FINGERPRINT_HEX_CHARS);
            for (int i = 0; i < PairingInvitation.FINGERPRINT_HEX_CHARS / 2; i++) {
                sb.append(Character.forDigit((h[i] >> 4) & 0xF, 16)).append(Character.forDigit(h[i] & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------------
    //  Handshake
    // ---------------------------------------------------------------------

    private void sendHello() throws IOException, GeneralSecurityException {
        ephemeral = newEphemeral();
        Writer w = new Writer();
        w.u8(maxVersion);
        w.bytes(cfg.signer.identityPublicKeySpki());
        w.bytes(ephemeral.getPublic().getEncoded());
        w.text(cfg.deviceName);
        w.text(cfg.appVersion);
        w.list(cfg.capabilities);
        w.text(inviteId);
        helloPayload = w.toByteArray();
        writeFrame(T_HELLO, helloPayload);
        step = Step.HELLO_SENT;
        diag("hello-sent", null, LinkDiagnosticEvent.Severity.INFO, LinkDiagnosticEvent.Category.HANDSHAKE,
                "v" + maxVersion + (inviteId != null ? " davetli" : ""));
    }

    /** Car: answers the phone's HELLO with its signed SERVER_HELLO and derives the keys. */
    private void onHello(byte[] payload) throws IOException, GeneralSecurityException, Refusal {
        Reader r = new Reader(payload);
        int peerMax = r.u8();
        byte[] spki = r.bytes();
        byte[] eph = r.bytes();
        String name = r.text();
        String app = r.text();
        List<String> caps = r.list();
        String inv = r.text();
        r.end();
        diag("hello-received", null, LinkDiagnosticEvent.Severity.INFO, LinkDiagnosticEvent.Category.HANDSHAKE,
                name + " " + app + " v" + peerMax);
        if (peerMax < 1) throw new Refusal(LinkErrorCode.VERSION_UNSUPPORTED, "karşı sürüm " + peerMax);
        PublicKey peerEph = decodeEc(eph);
        version = Math.min(peerMax, maxVersion);
        peerSpki = spki;
        peerCapabilities = caps;
        peerInvitationId = inv.isEmpty() ? null : inv;
        ephemeral = newEphemeral();
        Writer w = new Writer();
        w.u8(version);
        w.bytes(cfg.signer.identityPublicKeySpki());
        w.bytes(ephemeral.getPublic().getEncoded());
        w.text(cfg.deviceName);
        w.text(cfg.appVersion);
        byte[] body = w.toByteArray();
        transcript = transcriptHash(payload, body);
        w.bytes(cfg.signer.sign(concat(L_CAR_SIG, transcript)));
        deriveKeys(peerEph);
        writeFrame(T_SERVER_HELLO, w.toByteArray());
        step = Step.SERVER_HELLO_SENT;
        diag("server-hello-sent", null, LinkDiagnosticEvent.Severity.INFO, LinkDiagnosticEvent.Category.HANDSHAKE,
                "v" + version);
    }

    /** Phone: checks the car's identity, derives the keys and proves its own identity. */
    private void onServerHello(byte[] payload) throws IOException, GeneralSecurityException, Refusal {
        Reader r = new Reader(payload);
        int v = r.u8();
        byte[] spki = r.bytes();
        byte[] eph = r.bytes();
        String name = r.text();
        String app = r.text();
        int bodyEnd = r.position();
        byte[] sig = r.bytes();
        r.end();
        diag("server-hello-received", null, LinkDiagnosticEvent.Severity.INFO,
                LinkDiagnosticEvent.Category.HANDSHAKE, name + " " + app + " v" + v);
        if (v < 1 || v > maxVersion) throw new Refusal(LinkErrorCode.VERSION_UNSUPPORTED, "araç sürümü " + v);
        String fp = fingerprintOf(spki);
        if (!fp.equals(cfg.trustedPeerFingerprint)) {
            throw new Refusal(LinkErrorCode.FINGERPRINT_MISMATCH, "araç " + fp);
        }
        transcript = transcriptHash(helloPayload, Arrays.copyOf(payload, bodyEnd));
        if (!verify(spki, L_CAR_SIG, sig)) throw new Refusal(LinkErrorCode.IDENTITY_PROOF_INVALID, "araç imzası");
        version = v;
        peerFingerprint = fp;
        deriveKeys(decodeEc(eph));
        byte[] proof = new byte[0];
        byte[] secret = inviteSecret;
        // The binding is a version 2 feature; a version 1 car treats the phone as unbound.
        if (secret != null && v >= 2) {
            proof = PairingInvitation.bindingProof(secret, transcript);
            proofSent = true;
        }
        zeroInviteSecret();
        Writer w = new Writer();
        w.bytes(cfg.signer.sign(concat(L_PHONE_SIG, transcript)));
        w.bytes(proof);
        sendRecord(R_AUTH, w.toByteArray());
        step = Step.AUTH_SENT;
        diag("auth-sent", null, LinkDiagnosticEvent.Severity.INFO, LinkDiagnosticEvent.Category.HANDSHAKE,
                proofSent ? "davet kanıtıyla" : "kanıtsız");
    }

    /** Car: checks the phone's identity, then its invitation, or whether it is already trusted. */
    private void onAuth(byte[] body) throws IOException, GeneralSecurityException, Refusal {
        Reader r = new Reader(body);
        byte[] sig = r.bytes();
        byte[] proof = r.bytes();
        r.end();
        if (!verify(peerSpki, L_PHONE_SIG, sig)) {
            throw new Refusal(LinkErrorCode.IDENTITY_PROOF_INVALID, "telefon imzası");
        }
        String fp = fingerprintOf(peerSpki);
        peerFingerprint = fp;
        diag("auth-received", null, LinkDiagnosticEvent.Severity.INFO, LinkDiagnosticEvent.Category.HANDSHAKE, fp);
        if (version >= 2 && peerInvitationId != null) {
            checkInvitation(proof);
            invitationBound = true;
        } else if (!fp.equals(cfg.trustedPeerFingerprint)) {
            // An unknown phone without an invitation: only the user at the car could admit it.
            sendRecord(R_FINISH, new byte[]{FINISH_AWAIT_USER});
            step = Step.AWAITING_USER;
            byte[] c = HkdfSha256.derive(null, transcript, L_CODE, 4);
            String code = String.format(Locale.ROOT, "%06d", (ByteBuffer.wrap(c).getInt() & 0x7fffffff) % 1_000_000);
            long expiresAt = SYSTEM_CLOCK.nowMs() + cfg.failAfterMs;
            synchronized (this) {
                if (state != State.HANDSHAKING) return;
                state = State.AWAITING_USER_CONFIRM;
                post(() -> listener.onStateChanged(State.AWAITING_USER_CONFIRM, generation));
                post(() -> listener.onPairingCodeReady(code, expiresAt, generation));
            }
            diag("awaiting-user", null, LinkDiagnosticEvent.Severity.INFO, LinkDiagnosticEvent.Category.PAIRING, fp);
            return;
        }
        Writer w = new Writer();
        w.u8(FINISH_OK);
        w.list(cfg.capabilities);
        sendRecord(R_FINISH, w.toByteArray());
        establish();
    }

    /** Claims the invitation's secret once and checks the phone's proof against it. */
    private void checkInvitation(byte[] proof) throws Refusal {
        InvitationRegistry.Claim claim = cfg.invitations == null ? null
                : cfg.invitations.claim(peerInvitationId, System.nanoTime() / 1_000_000L);
        InvitationRegistry.ClaimStatus status = claim == null ? InvitationRegistry.ClaimStatus.UNKNOWN : claim.status;
        switch (status) {
            case OK -> { }
            case EXPIRED -> throw new Refusal(LinkErrorCode.INVITATION_EXPIRED, peerInvitationId);
            case USED -> throw new Refusal(LinkErrorCode.INVITATION_USED, peerInvitationId);
            default -> throw new Refusal(LinkErrorCode.INVITATION_UNKNOWN, peerInvitationId);
        }
        byte[] secret = claim.takeSecret();
        try {
            if (!PairingInvitation.verifyBindingProof(secret, transcript, proof)) {
                throw new Refusal(LinkErrorCode.INVITATION_PROOF_INVALID, peerInvitationId);
            }
        } finally {
            Arrays.fill(secret, (byte) 0);
        }
        diag("invitation-bound", null, LinkDiagnosticEvent.Severity.INFO, LinkDiagnosticEvent.Category.PAIRING,
                peerInvitationId);
    }

    /** Phone: the car's verdict on AUTH. */
    private void onFinish(byte[] body) throws Refusal {
        Reader r = new Reader(body);
        int status = r.u8();
        if (status == FINISH_AWAIT_USER) {
            r.end();
            step = Step.AWAITING_USER;
            synchronized (this) {
                if (state != State.HANDSHAKING) return;
                state = State.AWAITING_USER_CONFIRM;
                post(() -> listener.onStateChanged(State.AWAITING_USER_CONFIRM, generation));
            }
            diag("awaiting-user", null, LinkDiagnosticEvent.Severity.WARN, LinkDiagnosticEvent.Category.PAIRING,
                    "araç kullanıcı onayı istiyor");
            return;
        }
        if (status != FINISH_OK) throw new Refusal(LinkErrorCode.PROTOCOL_ERROR, "finish " + status);
        peerCapabilities = r.list();
        r.end();
        invitationBound = proofSent;
        establish();
    }

    private void establish() {
        step = Step.ESTABLISHED;
        established = true;
        List<String> caps = Collections.unmodifiableList(peerCapabilities);
        synchronized (this) {
            if (state != State.HANDSHAKING) return;
            state = State.CONNECTED;
            post(() -> listener.onStateChanged(State.CONNECTED, generation));
            post(() -> listener.onEstablished(caps, generation));
        }
        diag("established", null, LinkDiagnosticEvent.Severity.INFO, LinkDiagnosticEvent.Category.HANDSHAKE,
                "v" + version + (invitationBound ? " davetle" : "") + " " + peerFingerprint);
    }

    // ---------------------------------------------------------------------
    //  Reading
    // ---------------------------------------------------------------------

    private void readLoop() {
        try {
            while (!isTerminal(state)) {
                int type = in.read();
                if (type < 0) throw new EOFException();
                int len = in.readInt();
                if (len < 0 || len > MAX_FRAME) throw new Refusal(LinkErrorCode.PROTOCOL_ERROR, "çerçeve boyu " + len);
                byte[] payload = new byte[len];
                in.readFully(payload);
                framesReceived++;
                onFrame(type, payload);
            }
        } catch (Refusal e) {
            fail(e.code, e.getMessage());
        } catch (EOFException e) {
            fail(LinkErrorCode.SOCKET_CLOSED, "akış bitti");
        } catch (IOException e) {
            fail(LinkErrorCode.IO_ERROR, e.getClass().getSimpleName());
        } catch (GeneralSecurityException | RuntimeException e) {
            fail(LinkErrorCode.PROTOCOL_ERROR, e.getClass().getSimpleName());
        }
    }

    private void onFrame(int type, byte[] payload) throws IOException, GeneralSecurityException, Refusal {
        if (type == T_RECORD) {
            onRecord(payload);
            return;
        }
        lastInboundMono = monoMs();
        if (type == T_HELLO && cfg.serverSide && step == Step.START) {
            onHello(payload);
        } else if (type == T_SERVER_HELLO && !cfg.serverSide && step == Step.HELLO_SENT) {
            onServerHello(payload);
        } else if (type == T_CLOSE) {
            // Once the peer has spoken under the session keys, an unauthenticated close could be
            // anyone's.
            if (peerAuthenticated) {
                diag("plain-close-ignored", null, LinkDiagnosticEvent.Severity.WARN,
                        LinkDiagnosticEvent.Category.SESSION, "");
            } else {
                onPeerClose(payload);
            }
        } else {
            throw new Refusal(LinkErrorCode.PROTOCOL_ERROR, "beklenmeyen çerçeve " + type + " @" + step);
        }
    }

    private void onRecord(byte[] payload) throws IOException, GeneralSecurityException, Refusal {
        if (recvKey == null) throw new Refusal(LinkErrorCode.PROTOCOL_ERROR, "anahtarsız kayıt");
        // Too short to hold a counter, a kind byte and a tag: altered in transit.
        long n = payload.length >= 8 + 1 + 16 ? ByteBuffer.wrap(payload).getLong() : -1L;
        if (n >= 0 && n <= recvCounter) {
            replayRejections++;
            diag("replay-rejected", null, LinkDiagnosticEvent.Severity.WARN, LinkDiagnosticEvent.Category.SESSION,
                    "sayaç " + n + " <= " + recvCounter);
            return;
        }
        byte[] plain = null;
        if (n >= 0) {
            try {
                recvCipher.init(Cipher.DECRYPT_MODE, recvKey, new GCMParameterSpec(128, nonce(n)));
                recvCipher.updateAAD(payload, 0, 8);
                plain = recvCipher.doFinal(payload, 8, payload.length - 8);
            } catch (GeneralSecurityException e) {
                plain = null;
            }
        }
        if (plain == null) {
            // Dropped without moving the counter, so a forged record cannot block the real one.
            decryptFailures++;
            diag("decrypt-failed", null, LinkDiagnosticEvent.Severity.WARN, LinkDiagnosticEvent.Category.SESSION,
                    "sayaç " + n);
            return;
        }
        recvCounter = n;
        peerAuthenticated = true;
        lastInboundMono = monoMs();
        if (state == State.DEGRADED) move(State.DEGRADED, State.CONNECTED, "recovered");
        int kind = plain[0];
        byte[] body = Arrays.copyOfRange(plain, 1, plain.length);
        boolean live = step == Step.ESTABLISHED;
        if (kind == R_AUTH && cfg.serverSide && step == Step.SERVER_HELLO_SENT) {
            onAuth(body);
        } else if (kind == R_FINISH && !cfg.serverSide && step == Step.AUTH_SENT) {
            onFinish(body);
        } else if (kind == R_CLOSE) {
            onPeerClose(body);
        } else if (kind == R_HEARTBEAT && live) {
            heartbeatsReceived++;
        } else if (kind == R_APP && live) {
            if (!isTerminal(state)) post(() -> listener.onApplicationMessage(body, generation));
        } else {
            throw new Refusal(LinkErrorCode.PROTOCOL_ERROR, "beklenmeyen kayıt " + kind + " @" + step);
        }
    }

    private void onPeerClose(byte[] body) throws Refusal {
        Reader r = new Reader(body);
        String name = r.text();
        LinkErrorCode code = null;
        if (!name.isEmpty()) {
            try {
                code = LinkErrorCode.valueOf(name);
            } catch (IllegalArgumentException e) {
                code = LinkErrorCode.PROTOCOL_ERROR;
            }
        }
        // Before the handshake ends a close is the peer refusing us, so it is reported as an error.
        end(State.CLOSED, code, !established, false, "karşı taraf kapattı");
    }

    // ---------------------------------------------------------------------
    //  Timer
    // ---------------------------------------------------------------------

    private void watchdog() {
        long silent = monoMs() - lastInboundMono;
        State s = state;
        if (s == State.HANDSHAKING || s == State.AWAITING_USER_CONFIRM) {
            if (silent >= cfg.failAfterMs) fail(LinkErrorCode.HANDSHAKE_TIMEOUT, silent + " ms yanıt yok");
        } else if (s == State.CONNECTED || s == State.DEGRADED) {
            if (silent >= cfg.failAfterMs) {
                fail(LinkErrorCode.HEARTBEAT_TIMEOUT, silent + " ms sessiz");
            } else if (s == State.CONNECTED && silent >= cfg.degradeAfterMs) {
                move(State.CONNECTED, State.DEGRADED, "degraded");
            }
        }
    }

    private void heartbeat() {
        State s = state;
        if (s != State.CONNECTED && s != State.DEGRADED) return;
        try {
            sendRecord(R_HEARTBEAT, new byte[0]);
            heartbeatsSent++;
        } catch (IOException e) {
            fail(LinkErrorCode.IO_ERROR, "nabız: " + e.getClass().getSimpleName());
        }
    }

    // ---------------------------------------------------------------------
    //  State
    // ---------------------------------------------------------------------

    private void move(State from, State to, String stage) {
        synchronized (this) {
            if (state != from) return;
            state = to;
            post(() -> listener.onStateChanged(to, generation));
        }
        diag(stage, null, to == State.DEGRADED ? LinkDiagnosticEvent.Severity.WARN : LinkDiagnosticEvent.Severity.INFO,
                LinkDiagnosticEvent.Category.SESSION, "");
    }

    private void fail(LinkErrorCode code, String details) {
        end(State.FAILED, code, true, true, details);
    }

    /**
     * The one way into FAILED or CLOSED: records the code (lastError for FAILED, disconnectReason
     * for CLOSED), tells the peer when asked, closes the streams so the reader ends, and only then
     * reports, so the listener's teardown cannot cut off the close frame.
     */
    private void end(State terminal, LinkErrorCode code, boolean reportError, boolean tellPeer, String details) {
        boolean wasIdle;
        synchronized (this) {
            if (isTerminal(state)) return;
            wasIdle = state == State.IDLE;
            state = terminal;
            if (terminal == State.FAILED) lastError = code;
            else disconnectReason = code;
        }
        ScheduledExecutorService t = timer;
        // shutdown, not shutdownNow: the timer thread may be the one ending the session, and an
        // interrupt would cost it the close frame.
        if (t != null) t.shutdown();
        if (tellPeer && !wasIdle) sendClose(code);
        closeStreams();
        zeroInviteSecret();
        String safe = LinkDiagnosticBuffer.safe(details);
        diag(terminal == State.FAILED ? "failed" : tellPeer ? "closed" : "peer-closed", code,
                terminal == State.FAILED ? LinkDiagnosticEvent.Severity.ERROR : LinkDiagnosticEvent.Severity.INFO,
                established ? LinkDiagnosticEvent.Category.SESSION : LinkDiagnosticEvent.Category.HANDSHAKE, safe);
        synchronized (this) {
            if (reportError && code != null) post(() -> listener.onError(code, safe, generation));
            post(() -> listener.onStateChanged(terminal, generation));
            events.shutdown();
        }
    }

    /** Best effort: a writer stuck on a full pipe must not hold the closing thread. */
    private void sendClose(LinkErrorCode code) {
        if (out == null) return;
        try {
            if (!writeLock.tryLock(CLOSE_WRITE_WAIT_MS, TimeUnit.MILLISECONDS)) return;
            try {
                Writer w = new Writer();
                w.text(code == null ? "" : code.name());
                if (sendKey != null) sendRecord(R_CLOSE, w.toByteArray());
                else writeFrame(T_CLOSE, w.toByteArray());
            } finally {
                writeLock.unlock();
            }
        } catch (IOException ignored) {
            // The peer may already be gone; that is what the close is about.
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void closeStreams() {
        try {
            if (in != null) in.close();
        } catch (IOException ignored) {}
        try {
            if (out != null) out.close();
        } catch (IOException ignored) {}
    }

    private void zeroInviteSecret() {
        byte[] s = inviteSecret;
        inviteSecret = null;
        if (s != null) Arrays.fill(s, (byte) 0);
    }

    /**
     * State callbacks are posted under the session lock, so they keep the order of the state
     * changes; application messages come from the reader alone, in arrival order.
     */
    private void post(Runnable callback) {
        try {
            events.execute(callback);
        } catch (RejectedExecutionException ignored) {
            // The session has ended; nothing after its last state is delivered.
        }
    }

    private static boolean isTerminal(State s) {
        return s == State.FAILED || s == State.CLOSED;
    }

    // ---------------------------------------------------------------------
    //  Writing and crypto
    // ---------------------------------------------------------------------

    /** One write call per frame, under the lock, so frames from several threads never interleave. */
    private void writeFrame(int type, byte[] payload) throws IOException {
        writeLock.lock();
        try {
            byte[] frame = ByteBuffer.allocate(5 + payload.length)
                    .put((byte) type).putInt(payload.length).put(payload).array();
            out.write(frame);
            out.flush();
            framesSent++;
        } finally {
            writeLock.unlock();
        }
    }

    private void sendRecord(int kind, byte[] body) throws IOException {
        writeLock.lock();
        try {
            if (sendKey == null) throw new IOException("anahtar yok");
            long n = ++sendCounter;
            byte[] plain = new byte[1 + body.length];
            plain[0] = (byte) kind;
            System.arraycopy(body, 0, plain, 1, body.length);
            ByteBuffer rec = ByteBuffer.allocate(8 + plain.length + 16).putLong(n);
            try {
                sendCipher.init(Cipher.ENCRYPT_MODE, sendKey, new GCMParameterSpec(128, nonce(n)));
                sendCipher.updateAAD(rec.array(), 0, 8);
                rec.put(sendCipher.doFinal(plain));
            } catch (GeneralSecurityException e) {
                throw new IOException("şifreleme", e);
            }
            writeFrame(T_RECORD, rec.array());
        } finally {
            writeLock.unlock();
        }
    }

    /** HKDF over the ECDH secret, salted with the transcript: 32 bytes per direction. */
    private void deriveKeys(PublicKey peerEphemeral) throws GeneralSecurityException {
        KeyAgreement ka = KeyAgreement.getInstance("ECDH");
        ka.init(ephemeral.getPrivate());
        ka.doPhase(peerEphemeral, true);
        byte[] z = ka.generateSecret();
        byte[] okm = HkdfSha256.derive(transcript, z, L_KEYS, 64);
        try {
            SecretKeySpec phoneToCar = new SecretKeySpec(okm, 0, 32, "AES");
            SecretKeySpec carToPhone = new SecretKeySpec(okm, 32, 32, "AES");
            sendCipher = Cipher.getInstance("AES/GCM/NoPadding");
            recvCipher = Cipher.getInstance("AES/GCM/NoPadding");
            recvKey = cfg.serverSide ? phoneToCar : carToPhone;
            sendKey = cfg.serverSide ? carToPhone : phoneToCar;
        } finally {
            Arrays.fill(z, (byte) 0);
            Arrays.fill(okm, (byte) 0);
            ephemeral = null;
        }
    }

    private static byte[] nonce(long counter) {
        return ByteBuffer.allocate(12).putInt(0).putLong(counter).array();
    }

    private static KeyPair newEphemeral() throws GeneralSecurityException {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        return g.generateKeyPair();
    }

    private static PublicKey decodeEc(byte[] spki) throws Refusal {
        try {
            return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(spki));
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new Refusal(LinkErrorCode.PROTOCOL_ERROR, "EC anahtarı okunamadı");
        }
    }

    private boolean verify(byte[] spki, String label, byte[] signature) {
        try {
            Signature s = Signature.getInstance("SHA256withECDSA");
            s.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(spki)));
            s.update(concat(label, transcript));
            return s.verify(signature);
        } catch (GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }

    private static byte[] transcriptHash(byte[] hello, byte[] serverHelloBody) throws GeneralSecurityException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(L_TRANSCRIPT.getBytes(StandardCharsets.UTF_8));
        md.update(ByteBuffer.allocate(4).putInt(hello.length).array());
        md.update(hello);
        md.update(serverHelloBody);
        return md.digest();
    }

    private static byte[] concat(String label, byte[] data) {
        byte[] l = label.getBytes(StandardCharsets.UTF_8);
        byte[] o = Arrays.copyOf(l, l.length + data.length);
        System.arraycopy(data, 0, o, l.length, data.length);
        return o;
    }

    private long monoMs() {
        return System.nanoTime() / 1_000_000L;
    }

    private void diag(String stage, LinkErrorCode code, LinkDiagnosticEvent.Severity sev,
                      LinkDiagnosticEvent.Category cat, String details) {
        LinkDiagnosticBuffer d = cfg.diagnostics;
        if (d != null) d.record(SYSTEM_CLOCK.nowMs(), side, cat, stage, code, sev, generation, details);
    }

    private static ThreadFactory daemon(String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }

    // ---------------------------------------------------------------------
    //  Payload encoding
    // ---------------------------------------------------------------------

    /** A handshake step that refuses the peer, with the code it is refused with. */
    private static final class Refusal extends Exception {
        private static final long serialVersionUID = 1L;
        final LinkErrorCode code;

        Refusal(LinkErrorCode code, String details) {
            super(details, null, false, false);
            this.code = code;
        }
    }

    private static final class Writer {
        private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        private final DataOutputStream data = new DataOutputStream(buf);

        void u8(int v) throws IOException { data.writeByte(v); }

        void bytes(byte[] b) throws IOException {
            data.writeShort(b.length);
            data.write(b);
        }

        /** Texts are cut to MAX_TEXT_CHARS; null is empty. */
        void text(String s) throws IOException {
            String t = s == null ? "" : s.length() > MAX_TEXT_CHARS ? s.substring(0, MAX_TEXT_CHARS) : s;
            bytes(t.getBytes(StandardCharsets.UTF_8));
        }

        void list(List<String> items) throws IOException {
            List<String> l = items == null ? Collections.emptyList() : items;
            int n = Math.min(l.size(), MAX_LIST);
            u8(n);
            for (int i = 0; i < n; i++) text(l.get(i));
        }

        byte[] toByteArray() { return buf.toByteArray(); }
    }

    /** Bounds-checked reader; anything short or left over is a PROTOCOL_ERROR. */
    private static final class Reader {
        private final ByteBuffer b;

        Reader(byte[] a) { b = ByteBuffer.wrap(a); }

        int position() { return b.position(); }

        int u8() throws Refusal {
            need(1);
            return b.get() & 0xFF;
        }

        byte[] bytes() throws Refusal {
            need(2);
            int n = b.getShort() & 0xFFFF;
            need(n);
            byte[] o = new byte[n];
            b.get(o);
            return o;
        }

        String text() throws Refusal { return new String(bytes(), StandardCharsets.UTF_8); }

        List<String> list() throws Refusal {
            int n = u8();
            if (n > MAX_LIST) throw new Refusal(LinkErrorCode.PROTOCOL_ERROR, "liste " + n);
            List<String> o = new ArrayList<>(n);
            for (int i = 0; i < n; i++) o.add(text());
            return o;
        }

        void end() throws Refusal {
            if (b.hasRemaining()) throw new Refusal(LinkErrorCode.PROTOCOL_ERROR, "fazla bayt");
        }

        private void need(int n) throws Refusal {
            if (b.remaining() < n) throw new Refusal(LinkErrorCode.PROTOCOL_ERROR, "kısa yük");
        }
    }
}
