/*
 * Runs a phone-side and a car-side LinkSession against each other over a loopback TCP pair, and
 * checks the outcome through listener records, handshake results, error codes and snapshots. cfg
 * builds either side's config. run wires the sockets, the listeners and an optional Tamper on the
 * phone's output. await polls for the asynchronous state each test waits on. run may be called
 * more than once per test, and each call replaces phone, car, ps and cs.
 */
package com.belranor.phonehub.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belranor.phonehub.protocol.LinkSession.State;

import java.io.Closeable;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

public class LinkSessionTest {

    /**
     * In-memory EC identity; fp() is the fingerprint form the tests pass as trustedPeerFingerprint
     * and expect back from peerFingerprint().
     */
    static final class Key implements LinkIdentitySigner {
        final KeyPair kp;
        Key() throws Exception { kp = KeyPairGenerator.getInstance("EC").generateKeyPair(); }
        String fp() { return LinkSession.fingerprintOf(identityPublicKeySpki()); }
        public byte[] identityPublicKeySpki() { return kp.getPublic().getEncoded(); }
        public boolean isHardwareBacked() { return false; }
        public byte[] sign(byte[] d) {
            try {
                Signature s = Signature.getInstance("SHA256withECDSA");
                s.initSign(kp.getPrivate());
                s.update(d);
                return s.sign();
            } catch (Exception e) { throw new IllegalStateException(e); }
        }
    }

    static final class Rec implements LinkSession.Listener {
        /**
         * Thread-safe lists and a volatile field, because listener callbacks fill them while await
         * reads them on the test thread.
         */
        final List<State> states = new CopyOnWriteArrayList<>();
        final List<String> msgs = new CopyOnWriteArrayList<>();
        volatile List<String> caps;
        public void onStateChanged(State s, long g) { states.add(s); }
        public void onEstablished(List<String> c, long g) { caps = c; }
        public void onError(LinkErrorCode c, String d, long g) {}
        public void onPairingCodeReady(String c, long e, long g) {}
        public void onApplicationMessage(byte[] p, long g) { msgs.add(new String(p, StandardCharsets.UTF_8)); }
    }

    /** Sends the first record it is armed for as: an altered copy, the record, the record again. */
    static final class Tamper extends FilterOutputStream {
        /**
         * Volatile so that a flag set by the test is seen by whichever thread writes; while it is
         * false, every write passes through unchanged.
         */
        volatile boolean armed;
        /**
         * Built with no target so it can exist before run has a socket; wrap supplies the real
         * stream.
         */
        Tamper() { super(null); }
        OutputStream wrap(OutputStream o) { out = o; return this; }
        @Override public void write(byte[] b, int off, int len) throws IOException {
            // Only a bulk write whose first byte is the record type counts as a record, so a
            // record must arrive in one write that starts at that byte.
            if (armed && b[off] == LinkSession.T_RECORD) {
                armed = false;
                byte[] bad = java.util.Arrays.copyOfRange(b, off, off + len);
                // Flipping the low bit of the last byte gives a copy that the test expects to be
                // counted in decryptFailures.
                bad[len - 1] ^= 1;
                out.write(bad);
                // The untouched record follows, and the unconditional write below sends it a
                // second time as the replay.
                out.write(b, off, len);
            }
            out.write(b, off, len);
        }
    }

    final Key phoneKey, carKey;
    final InvitationRegistry registry = new InvitationRegistry();
    /**
     * Every socket run opens is closed in tearDown, even when a test fails.
     */
    final List<Closeable> open = new ArrayList<>();
    Rec phone, car;
    LinkSession ps, cs;

    public LinkSessionTest() throws Exception {
        phoneKey = new Key();
        carKey = new Key();
    }

    @After
    public void tearDown() throws IOException {
        for (Closeable c : open) c.close();
    }

    /**
     * The server side is the car: it signs with carKey, offers the files capability and holds
     * registry, while the phone offers nothing and has no registry; run replaces l in any case.
     */
    LinkSession.Config cfg(boolean server, String trusted, Rec l) {
        LinkSession.Config c = new LinkSession.Config();
        c.serverSide = server;
        c.signer = server ? carKey : phoneKey;
        c.capabilities = server ? List.of("files") : List.of();
        c.phoneLinkV2 = true;
        c.trustedPeerFingerprint = trusted;
        c.invitations = server ? registry : null;
        c.listener = l;
        return c;
    }

    void run(LinkSession.Config pc, LinkSession.Config cc, Tamper tamper) throws Exception {
        phone = new Rec();
        car = new Rec();
        pc.listener = phone;
        cc.listener = car;
        // A backlog of 1 on an ephemeral loopback port lets the connect complete before accept, so
        // one thread can build both ends.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Socket a = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
        Socket b = server.accept();
        open.add(server);
        open.add(a);
        open.add(b);
        // The car starts first, on the accepted socket; only the phone's output can be tampered
        // with, so only phone-to-car records are ever altered.
        cs = new LinkSession(cc, 1);
        ps = new LinkSession(pc, 1);
        assertTrue(cs.start(b.getInputStream(), b.getOutputStream()));
        OutputStream po = a.getOutputStream();
        if (tamper != null) po = tamper.wrap(po);
        assertTrue(ps.start(a.getInputStream(), po));
    }

    static void await(BooleanSupplier c) throws InterruptedException {
        // Five-second deadline on nanoTime, polled every 5 ms; a miss fails with "timed out"
        // instead of hanging.
        long end = System.nanoTime() + 5_000_000_000L;
        while (!c.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            Thread.sleep(5);
        }
    }

    @Test
    public void qrBoundFirstPairingConnectsOnV2AndCarriesMessages() throws Exception {
        // Millisecond reading from nanoTime, passed beside wall-clock time; the invitation then
        // goes through toUri and parse, as a scanned QR would.
        long mono = System.nanoTime() / 1_000_000L;
        PairingInvitation qr = PairingInvitation.parse(registry.create(carKey.fp(), "127.0.0.1", 47652, mono,
                System.currentTimeMillis(), 60_000).toUri()).invitation;
        LinkSession.Config pc = cfg(false, qr.serverFingerprint(), null);
        pc.invitation = qr;
        run(pc, cfg(true, null, null), null);
        qr.wipe();
        await(() -> phone.states.contains(State.CONNECTED) && car.states.contains(State.CONNECTED));
        // Both ends must agree on version 2 and report the handshake as bound to the invitation.
        for (LinkSession s : new LinkSession[]{ps, cs}) {
            assertEquals(2, s.handshake().negotiatedProtocolVersion());
            assertTrue(s.handshake().invitationBound());
        }
        assertEquals(carKey.fp(), ps.handshake().peerFingerprint());
        assertEquals(phoneKey.fp(), cs.handshake().peerFingerprint());
        assertEquals(List.of("files"), phone.caps);
        assertTrue(ps.sendApplicationMessage("to-car".getBytes(StandardCharsets.UTF_8)));
        assertTrue(cs.sendApplicationMessage("to-phone".getBytes(StandardCharsets.UTF_8)));
        await(() -> car.msgs.contains("to-car") && phone.msgs.contains("to-phone"));
    }

    @Test
    public void wrongCarFingerprintIsRefusedForGood() throws Exception {
        // The phone expects a key nobody holds, while the car trusts the real phone.
        run(cfg(false, new Key().fp(), null), cfg(true, phoneKey.fp(), null), null);
        // The phone, which refuses, ends FAILED with the code as lastError; the car only sees the
        // close, with the same code as disconnectReason.
        await(() -> phone.states.contains(State.FAILED) && car.states.contains(State.CLOSED));
        assertEquals(LinkErrorCode.FINGERPRINT_MISMATCH, ps.lastError());
        assertEquals(LinkErrorCode.FINGERPRINT_MISMATCH, cs.disconnectReason());
        assertFalse(ps.lastError().isReconnectable());
        assertFalse(ps.handshake().isEstablished());
    }

    @Test
    public void wrongProofThenReusedInvitationAreRefusedForGood() throws Exception {
        // Host null and port -1: this invitation is handed to the config directly, never through a
        // URI.
        PairingInvitation inv = registry.create(carKey.fp(), null, -1, System.nanoTime() / 1_000_000L,
                System.currentTimeMillis(), 60_000);
        // Same id and expiry as the real invitation but a different 32-byte value, so its proof
        // cannot match.
        PairingInvitation forged = PairingInvitation.of(carKey.fp(), inv.invitationId(), new byte[32],
                inv.expiresAtWallMs(), null, -1);
        // Order matters: the forged attempt runs first, and the genuine invitation is then
        // expected to fail as INVITATION_USED, so the refused attempt already spent it.
        for (PairingInvitation p : new PairingInvitation[]{forged, inv}) {
            LinkSession.Config pc = cfg(false, carKey.fp(), null);
            pc.invitation = p;
            run(pc, cfg(true, null, null), null);
            // Here the car refuses, so FAILED and CLOSED, and lastError and disconnectReason, swap
            // sides compared with the fingerprint test.
            await(() -> car.states.contains(State.FAILED) && phone.states.contains(State.CLOSED));
            LinkErrorCode want = p == forged ? LinkErrorCode.INVITATION_PROOF_INVALID : LinkErrorCode.INVITATION_USED;
            assertEquals(want, cs.lastError());
            assertEquals(want, ps.disconnectReason());
            assertFalse(want.isReconnectable());
        }
    }

    @Test
    public void replayedAndAlteredRecordsAreDroppedAndCounted() throws Exception {
        Tamper t = new Tamper();
        run(cfg(false, carKey.fp(), null), cfg(true, phoneKey.fp(), null), t);
        await(() -> phone.states.contains(State.CONNECTED) && car.states.contains(State.CONNECTED));
        // Armed only after CONNECTED, so handshake traffic passes untouched.
        t.armed = true;
        assertTrue(ps.sendApplicationMessage("once".getBytes(StandardCharsets.UTF_8)));
        // The altered copy counts as one decrypt failure, the second genuine copy as one replay,
        // and "once" is delivered a single time.
        await(() -> cs.snapshot().decryptFailures == 1 && cs.snapshot().replayRejections == 1 && car.msgs.size() == 1);
        assertTrue(ps.sendApplicationMessage("after".getBytes(StandardCharsets.UTF_8)));
        await(() -> car.msgs.size() == 2);
        // The bad records do not end the session: later traffic arrives in order and the state
        // stays CONNECTED.
        assertEquals(List.of("once", "after"), car.msgs);
        assertEquals("CONNECTED", cs.snapshot().state);
    }

    @Test
    public void silentPeerDegradesThenFails() throws Exception {
        LinkSession.Config pc = cfg(false, carKey.fp(), null);
        // The phone heartbeats every 50 ms, degrades at 250 ms and fails at 1200 ms; the car's
        // 60-second interval keeps it silent within await's five seconds.
        pc.heartbeatIntervalMs = 50;
        pc.degradeAfterMs = 250;
        pc.failAfterMs = 1200;
        LinkSession.Config cc = cfg(true, phoneKey.fp(), null);
        cc.heartbeatIntervalMs = 60_000;
        run(pc, cc, null);
        await(() -> phone.states.contains(State.FAILED));
        // indexOf gives -1 for a missing state, so if DEGRADED never appeared the ordering check
        // fails instead of passing.
        int degraded = phone.states.indexOf(State.DEGRADED);
        assertTrue(phone.states.toString(), phone.states.indexOf(State.CONNECTED) < degraded
                && degraded < phone.states.indexOf(State.FAILED));
        assertEquals(LinkErrorCode.HEARTBEAT_TIMEOUT, ps.lastError());
        assertTrue(ps.lastError().isReconnectable());
        assertTrue(ps.snapshot().heartbeatsSent > 0);
    }
}
