/*
 * STAND-IN for the car's head unit, the phone's peer: a device, not rebuilt here. It plays the car
 * with the project's own library on the car's side: it listens on a TCP port of this machine and
 * runs LinkSession with serverSide for one phone at a time, prints a pairing QR text made by
 * InvitationRegistry and PairingInvitation.toUri whose lan= names itself, and sends its LanBeacon
 * every second to UDP 47653 of a set address. When told (typed commands in main, or calls from a
 * test) it offers a file (FileTransferEngine), sends link.ap and proxy.token (ProxyMessages), and
 * prints and keeps what the phone sends: NOTIFICATION_POST messages, files (saved in a folder) and
 * proxy.ready. Its defaults are loopback only: 127.0.0.1 for both the listener and the beacon.
 *
 * Run: mvn -o -q test-compile exec:java -Dexec.classpathScope=test
 *          -Dexec.mainClass=com.belranor.phonehub.car.CarStandIn
 * Settings (system properties): car.host (127.0.0.1), car.port (47652), car.beacon (127.0.0.1),
 * car.inbox (target/car-inbox).
 */
package com.belranor.phonehub.car;

import com.belranor.phonehub.file.FileTransferEngine;
import com.belranor.phonehub.file.FileTypes;
import com.belranor.phonehub.protocol.InvitationRegistry;
import com.belranor.phonehub.protocol.LinkDiagnosticBuffer;
import com.belranor.phonehub.protocol.LinkDiagnosticEvent;
import com.belranor.phonehub.protocol.LinkErrorCode;
import com.belranor.phonehub.protocol.LinkIdentitySigner;
import com.belranor.phonehub.protocol.LinkSession;
import com.belranor.phonehub.protocol.PairingInvitation;
import com.belranor.pro.phonehub.link.LanBeacon;
import com.valvozo.arabamcebimde.phonelink.proxy.ProxyMessages;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/** Araç ana ünitesi yerine geçen taraf: araç tarafı oturum, QR, beacon, dosya ve proxy mesajları. */
public final class CarStandIn implements LinkSession.Listener, FileTransferEngine.Listener, Closeable {

    /** Elle çalıştırmada QR ömrü: metni kopyalayıp uygulamayı Maven'la başlatmaya (~1 dk) yeter. */
    private static final long RUN_QR_TTL_MS = 10 * 60_000L;

    public final InvitationRegistry invitations = new InvitationRegistry();
    /** Telefondan gelenler, geliş sırasıyla. */
    public final List<String> notifications = new CopyOnWriteArrayList<>();
    public final List<String> proxyReady = new CopyOnWriteArrayList<>();
    public final List<File> received = new CopyOnWriteArrayList<>();

    private final KeyPair identity;
    private final String fingerprint;
    private final InetAddress host;
    private final ServerSocket server;
    private final DatagramSocket beaconSocket;
    private final InetSocketAddress beaconTo;
    private final File inbox;
    private final SecureRandom random = new SecureRandom();
    private final LinkDiagnosticBuffer diag = new LinkDiagnosticBuffer();
    private final AtomicLong generation = new AtomicLong();

    private volatile LinkSession session;
    private volatile LinkSession.State state;
    private volatile FileTransferEngine files;
    /** Davetle bağlanmış telefon; sonraki bağlantılarında davetsiz kabul edilir. */
    private volatile String trustedPhone;
    private volatile boolean closed;

    public CarStandIn(String listenHost, int tcpPort, String beaconHost, File inbox)
            throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        identity = g.generateKeyPair();
        fingerprint = LinkSession.fingerprintOf(identity.getPublic().getEncoded());
        host = InetAddress.getByName(listenHost);
        server = new ServerSocket(tcpPort, 4, host);
        beaconSocket = new DatagramSocket(0, host);
        beaconTo = new InetSocketAddress(InetAddress.getByName(beaconHost), LanBeacon.UDP_PORT);
        this.inbox = inbox;
        daemon("car-accept", this::acceptLoop);
        daemon("car-beacon", this::beaconLoop);
        say("dinliyor " + host.getHostAddress() + ":" + port() + ", kimlik " + fingerprint
                + ", beacon " + beaconHost + ":" + LanBeacon.UDP_PORT);
    }

    public int port() {
        return server.getLocalPort();
    }

    public String fingerprint() {
        return fingerprint;
    }

    /** Son oturumun durumu; henüz oturum yoksa null. */
    public LinkSession.State state() {
        return state;
    }

    /** Yeni bir eşleşme daveti; QR metni lan= ile bu aracı gösterir. */
    public String newQr(long ttlMs) {
        // The registry's clock is the one LinkSession claims with.
        PairingInvitation inv = invitations.create(fingerprint, host.getHostAddress(), port(),
                System.nanoTime() / 1_000_000L, System.currentTimeMillis(), ttlMs);
        String qr = inv.toUri();
        inv.wipe();
        say("QR: " + qr);
        return qr;
    }

    public boolean sendLinkAp(String ssid, String pass) {
        JSONObject o = new JSONObject();
        try {
            o.put("t", "link.ap").put("v", 1).put("ssid", ssid).put("pass", pass);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        return send(o.toString().getBytes(StandardCharsets.UTF_8), "link.ap");
    }

    public boolean sendProxyToken() {
        byte[] token = new byte[32];
        random.nextBytes(token);
        return send(ProxyMessages.token(token), "proxy.token");
    }

    /** Dosyayı telefona teklif eder; hata kodu ya da null. Tür dosyanın ilk baytlarından. */
    public String offerFile(File f) throws IOException {
        FileTransferEngine engine = files;
        if (engine == null) return "NO_SESSION";
        byte[] bytes = Files.readAllBytes(f.toPath());
        String sha;
        try {
            sha = FileTransferEngine.hex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        String err = engine.offer(FileTransferEngine.newId(random), f.getName(), bytes.length,
                FileTypes.sniff(bytes, bytes.length), sha, () -> new ByteArrayInputStream(bytes));
        say(err == null ? "dosya teklif edildi: " + f.getName() : "dosya gönderilemedi: " + err);
        return err;
    }

    /** Bağlantıyı aracın tarafından keser (ağ kopması gibi yeniden bağlanılabilir sebeple). */
    public void dropLink() {
        LinkSession s = session;
        if (s != null) s.close(LinkErrorCode.SOCKET_CLOSED);
    }

    @Override
    public void close() throws IOException {
        closed = true;
        dropLink();
        server.close();
        beaconSocket.close();
    }

    private boolean send(byte[] payload, String what) {
        LinkSession s = session;
        boolean ok = s != null && s.sendApplicationMessage(payload);
        say(what + (ok ? " gönderildi" : " gönderilemedi (bağlı telefon yok)"));
        return ok;
    }

    private void acceptLoop() {
        while (!closed) {
            Socket socket;
            try {
                socket = server.accept();
            } catch (IOException e) {
                continue;
            }
            // Tek telefon: yeni bağlantı eskisinin yerini alır.
            LinkSession old = session;
            if (old != null) old.close(LinkErrorCode.SOCKET_CLOSED);
            FileTransferEngine oldFiles = files;
            files = null;
            if (oldFiles != null) oldFiles.onSessionClosed();
            LinkSession.Config cfg = new LinkSession.Config();
            cfg.serverSide = true;
            cfg.signer = new Signer();
            cfg.capabilities = Collections.emptyList();
            cfg.appVersion = "car-stand-in";
            cfg.deviceName = "Araç";
            cfg.phoneLinkV2 = true;
            cfg.trustedPeerFingerprint = trustedPhone;
            cfg.invitations = invitations;
            cfg.diagnostics = diag;
            cfg.side = LinkDiagnosticEvent.Side.CAR;
            cfg.listener = this;
            LinkSession s = new LinkSession(cfg, generation.incrementAndGet());
            session = s;
            state = LinkSession.State.IDLE;
            say("telefon bağlanıyor: " + socket.getRemoteSocketAddress());
            try {
                s.start(socket.getInputStream(), socket.getOutputStream());
            } catch (IOException e) {
                say("oturum başlatılamadı");
            }
        }
    }

    private void beaconLoop() {
        byte[] b = LanBeacon.payload(LanBeacon.hintOf(fingerprint), port());
        while (!closed) {
            try {
                beaconSocket.send(new DatagramPacket(b, b.length, beaconTo));
                Thread.sleep(1000);
            } catch (IOException | InterruptedException e) {
                if (closed) return;
            }
        }
    }

    // --- LinkSession.Listener -------------------------------------------

    @Override
    public void onStateChanged(LinkSession.State st, long gen) {
        if (gen != generation.get()) return;
        state = st;
        say("oturum " + st);
        if (st == LinkSession.State.FAILED || st == LinkSession.State.CLOSED) {
            FileTransferEngine f = files;
            files = null;
            if (f != null) f.onSessionClosed();
        }
    }

    @Override
    public void onEstablished(List<String> grantedCapabilities, long gen) {
        LinkSession s = session;
        if (gen != generation.get() || s == null) return;
        trustedPhone = s.handshake().peerFingerprint();
        files = new FileTransferEngine(s::sendApplicationMessage, this);
        say("telefon bağlandı " + trustedPhone + " v" + s.handshake().negotiatedProtocolVersion()
                + (s.handshake().invitationBound() ? " (davetle)" : ""));
    }

    @Override
    public void onError(LinkErrorCode code, String safeDetails, long gen) {
        if (gen == generation.get()) say("hata " + code + ": " + safeDetails);
    }

    @Override
    public void onPairingCodeReady(String code, long expiresAtMs, long gen) {
        // Bu araçta onay düğmesi yok: tanınmayan telefon süre dolunca düşer.
        say("tanınmayan telefon, eşleşme kodu " + code + " (onaylanmaz; yeni QR okutun)");
    }

    @Override
    public void onApplicationMessage(byte[] payload, long gen) {
        if (gen != generation.get()) return;
        FileTransferEngine f = files;
        if (f != null && f.onMessage(payload)) {
            FileTransferEngine.Status s = f.status();
            // Gelen her teklif araç klasörüne kabul edilir.
            if (s.direction == FileTransferEngine.Direction.IN
                    && s.phase == FileTransferEngine.Phase.PENDING_ACCEPT) {
                f.accept(s.id, sinkFor(FileTransferEngine.displayName(s.name)));
            }
            return;
        }
        ProxyMessages.Parsed p = ProxyMessages.parse(payload);
        if (p != null && ProxyMessages.T_READY.equals(p.type)) {
            proxyReady.add(p.host + ":" + p.port);
            say("proxy.ready " + p.host + ":" + p.port);
            return;
        }
        String text = new String(payload, StandardCharsets.UTF_8);
        if ("NOTIFICATION_POST".equals(type(text))) {
            notifications.add(text);
            say("bildirim " + text);
        } else {
            say("bilinmeyen mesaj (" + payload.length + " bayt)");
        }
    }

    @Override
    public void changed(FileTransferEngine.Status s) {
        if (s.phase == FileTransferEngine.Phase.DONE || s.phase == FileTransferEngine.Phase.FAILED
                || s.phase == FileTransferEngine.Phase.REJECTED) {
            say("dosya " + s.direction + " " + s.name + ": " + s.phase
                    + (s.reason != null ? " " + s.reason : ""));
        }
    }

    private FileTransferEngine.Sink sinkFor(String name) {
        File part = new File(inbox, name + ".part");
        File done = new File(inbox, name);
        return new FileTransferEngine.Sink() {
            @Override
            public OutputStream open(long offset) throws IOException {
                inbox.mkdirs();
                return new FileOutputStream(part);
            }

            @Override
            public void commit() throws IOException {
                Files.move(part.toPath(), done.toPath(), StandardCopyOption.REPLACE_EXISTING);
                received.add(done);
                say("dosya alındı: " + done.getPath());
            }

            @Override
            public void discard() {
                part.delete();
            }
        };
    }

    private static String type(String json) {
        try {
            return new JSONObject(json).optString("type");
        } catch (org.json.JSONException e) {
            return null;
        }
    }

    private static void say(String line) {
        System.out.println("[araç] " + line);
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    /** Yazılım EC P-256 kimlik anahtarı: araç tarafında donanım anahtar deposu yok. */
    private final class Signer implements LinkIdentitySigner {
        @Override
        public byte[] identityPublicKeySpki() {
            return identity.getPublic().getEncoded();
        }

        @Override
        public boolean isHardwareBacked() {
            return false;
        }

        @Override
        public byte[] sign(byte[] data) {
            try {
                Signature s = Signature.getInstance("SHA256withECDSA");
                s.initSign(identity.getPrivate());
                s.update(data);
                return s.sign();
            } catch (java.security.GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        String host = System.getProperty("car.host", "127.0.0.1");
        int port = Integer.getInteger("car.port", 47652);
        String beacon = System.getProperty("car.beacon", "127.0.0.1");
        File inbox = new File(System.getProperty("car.inbox", "target/car-inbox"));
        try (CarStandIn car = new CarStandIn(host, port, beacon, inbox)) {
            say("komutlar: qr | ap <ssid> <parola> | token | file <yol> | drop | quit");
            car.newQr(RUN_QR_TTL_MS);
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                String[] w = line.trim().split("\\s+", 3);
                try {
                    switch (w[0]) {
                        case "qr" -> car.newQr(RUN_QR_TTL_MS);
                        case "ap" -> car.sendLinkAp(w.length > 1 ? w[1] : "", w.length > 2 ? w[2] : "");
                        case "token" -> car.sendProxyToken();
                        case "file" -> car.offerFile(new File(line.trim().substring(4).trim()));
                        case "drop" -> car.dropLink();
                        case "quit" -> { return; }
                        case "" -> { }
                        default -> say("bilinmeyen komut: " + w[0]);
                    }
                } catch (IOException e) {
                    say("dosya okunamadı: " + e.getMessage());
                }
            }
        }
    }
}
